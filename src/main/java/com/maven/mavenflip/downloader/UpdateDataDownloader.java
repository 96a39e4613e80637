/*
 * Refreshes all server data in the background: it fetches the publish XML, stores the theme and
 * its zip, and writes configuration, publishes and banners inside one repository transaction. It
 * then fetches categories and each publish's issue XML, marks issues owned through Play in-app
 * purchases as bought, and loads permissions when logged in. Each download is written to a private
 * file and then reopened for parsing. The app's loadingPublishs and loadingIssues flags are
 * cleared on both the failure and success paths. Failures are caught and printed stage by stage,
 * so a failing later stage does not stop the other stages.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.URLUtil;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Theme;
import com.maven.mavenflip.parser.CategoriesXmlParser;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PublishsXmlParser;
import com.maven.mavenflip.util.Decompress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Classe de download que atualiza todos os dados a partir do servidor
 */
public class UpdateDataDownloader extends AsyncTask<Void, Void, Void>{

	Context context;
	Repository datasource;
    MavenFlipApp App;
	
	public UpdateDataDownloader(Context context){
		this.context = context;
        App = (MavenFlipApp)context.getApplicationContext();
		// The context passed in must be the MavenFlipApp object itself, because it is cast
		// directly here, while App goes through getApplicationContext.
		this.datasource = ((MavenFlipApp)context).getDatasourceWrite();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		ArrayList<Publish> publishs = null;
		try {
			URL url;
			
			// The query parameter is chosen in order: cd when its resource is non-empty, else ep,
			// else none; for example an empty cd and ep "x" gives "?ep=x".
			if (!context.getResources().getString(R.string.cd).equals(""))
				url = new URL(context.getResources().getString(R.string.urlWebservicePublish)+"?cd="+context.getResources().getString(R.string.cd));
			else if (!context.getResources().getString(R.string.ep).equals(""))
				url = new URL(context.getResources().getString(R.string.urlWebservicePublish)+"?ep="+context.getResources().getString(R.string.ep));
			else
				url = new URL(context.getResources().getString(R.string.urlWebservicePublish));
			Log.i("URLFLIP",url.toString());


			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both timeouts come from integer resources, the same values every download in this
			// class uses.
			conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
			conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
			conn.connect();
		    InputStream in = new BufferedInputStream(conn.getInputStream());

		    // MODE_PRIVATE overwrites the previous publish.xml, so the parse below always reads
		    // this response.
		    OutputStream output = context.openFileOutput("publish.xml", Context.MODE_PRIVATE);

		    byte data[] = new byte[50*1024];
		    long total = 0;
		    int count;
			while ((count = in.read(data)) != -1) {
			    total += count;
			    
			    output.write(data, 0, count);
			    
			}
			
			output.flush();
			output.close();
			in.close();
			conn.disconnect();
			
			InputStream inputStream = context.openFileInput ("publish.xml");
			
		    PublishsXmlParser parser = new PublishsXmlParser();
			publishs = parser.parseXml(inputStream);
			inputStream.close();

            ArrayList<Banner> banners = parser.getBanners();

            // The theme is replaced and saved before the transaction opens, so a later failure
            // does not undo it.
            App.mavenTheme = parser.getTheme();
            App.mavenTheme.saveTheme(context.getApplicationContext());
            // The zip download runs on this background thread, before any repository writes.
            DownloadZipTheme(parser.getTheme());
            try{
			// Every publish and banner write below happens between beginTran and the endTrans in
			// the finally block, which runs even when a write throws.
			datasource.beginTran();
			
			// Only the first publish supplies the configuration URLs; an empty list leaves the
			// stored configuration untouched.
			if (publishs.size() > 0){
                datasource.setConfig("installURL", publishs.get(0).getInstallUrl());
                datasource.setConfig("postIt", publishs.get(0).getPostItUrl());
                datasource.setConfig("pushURL", publishs.get(0).getPushUrl());
                datasource.setConfig("registerUrl" , publishs.get(0).getRegisterUrl());
                datasource.setConfig("permissionUrl" , publishs.get(0).getPermissionUrl());

                // A non-empty permission URL turns isPermission on; nothing here turns it back
                // off.
                if (!publishs.get(0).getPermissionUrl().equals(""))
                    App.isPermission = true;


                datasource.setConfig("forgetUrl" , publishs.get(0).getForgetUrl());
                // The two booleans are stored as the strings "true" or "false".
                datasource.setConfig("allowRegister" , publishs.get(0).getAllowRegister() ? "true" : "false");
                datasource.setConfig("allowForget" , publishs.get(0).getAllowForget() ? "true" : "false");

                App.allowRegister = publishs.get(0).getAllowRegister();
                App.allowForget = publishs.get(0).getAllowForget();
            }
			
			for (int i=0;i<publishs.size();i++) {
				// The returned publish replaces the parsed one, so later loops such as the issue
				// fetch use the object updatePublish returns, including its getDbId.
				publishs.set(i, datasource.updatePublish(publishs.get(i)));
				for (Banner b : publishs.get(i).getBanners())
					if (b.getMedia().equals("Zip"))
						DownloadZipBanner(b);
			}
			
			
			// App banners are wiped and re-created with place "App"; the object createBanner
			// returns is reassigned to b so the zip folder is named after that banner's getDbId.
			datasource.deleteAllAppBanners();
			for (Banner b : banners){
				b.setPlace("App");
                b = datasource.createBanner(b);
                if (b.getMedia().equals("Zip")) {
                    DownloadZipBanner(b);
                }
			}
			} finally{
            datasource.endTrans();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// publishs stays null only when the failure happens before parsing finishes; a failure
		// after parsing, say in the theme zip, still takes the else branch.
		if (publishs==null){
			
			((MavenFlipApp)context).loadingPublishs = false;
            ((MavenFlipApp)context).loadingIssues = false;
		}
		else{
            // Categories are loaded before loadingPublishs is cleared.
            DownloadCategories();
			((MavenFlipApp)context).loadingPublishs = false;
            ((MavenFlipApp)context).registerInstallMavenId();
            if (publishs!=null)
			for (Publish p : publishs){
				
				try {
					// Each publish is fetched by its own cd into issue-<cd>.xml, and a failure for
					// one publish is caught inside the loop so the rest continue.
					URL url = new URL(context.getResources().getString(R.string.urlWebservicePublish)+"?cd="+p.getCd());

					URLConnection conn = url.openConnection();
					conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
					conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
					conn.connect();
					InputStream in = new BufferedInputStream(conn.getInputStream());

					OutputStream output = context.openFileOutput("issue-"+p.getCd()+".xml", Context.MODE_PRIVATE);

					byte data[] = new byte[50*1024];
					long total = 0;
					int count;
					while ((count = in.read(data)) != -1) {
					    total += count;

					    output.write(data, 0, count);
					}

                    output.flush();
					output.close();
					in.close();

					InputStream inputStream = context.openFileInput ("issue-"+p.getCd()+".xml");

					IssuesXmlParser parser = new IssuesXmlParser();

					ArrayList<Issue> issues = parser.parseXml(inputStream);
					inputStream.close();

					// The parsed issues are written against the publish's database id.
					datasource.updateIssueFromXMLissues(p.getDbId(),issues);


				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			
			((MavenFlipApp)context).loadingIssues = false;
			
			if (((MavenFlipApp)context).mService!=null){
			
				try {
					// Asks the Play in-app billing service (API version 3) for owned "inapp"
					// items; a RESPONSE_CODE of 0 means the call succeeded.
					Bundle ownedItems =  ((MavenFlipApp)context).mService.getPurchases(3, ((MavenFlipApp)context).getPackageName(), "inapp", null);
					
					 int response = ownedItems.getInt("RESPONSE_CODE");
					 if (response == 0) {
					   ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					   ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
					   ownedItems.getString("INAPP_CONTINUATION_TOKEN");
					   
					   // The item and data lists are read as parallel lists, pairing each index i
					   // with the SKU at the same index.
					   for (int i = 0; i < purchaseDataList.size(); ++i) {
					      purchaseDataList.get(i);
					      String sku = ownedSkus.get(i);
					      
					      
					      // Each owned SKU that matches a stored issue is marked bought with value
					      // 1 and saved by SKU; unknown SKUs are skipped.
					      Issue temp = ((MavenFlipApp)context).getDatasourcereadonly().getIssueBySku(sku);
					      if (temp!=null){
					    	  temp.setBuy(1);
					    	  ((MavenFlipApp)context).getDatasourcereadonly().updateIssuePricePlayBySku(temp);
					      }
					      
					      
					   }
					 }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}

            // Permissions are fetched only for a logged-in user.
            if (App.isLogin){
                App.DownloadPermission(context);
            }
		}
		
		return null;
	}

    /**
     * Saves the banner zip as files/Zip/<id>/<id> and unzips it into files/Zip/<id>/; for id 7 the
     * archive lands at files/Zip/7/7 and its contents under files/Zip/7/. Callers only pass
     * banners whose media is "Zip".
     */
    private void DownloadZipBanner(Banner b) {
        try {
            URL url = null;
            if (b.getMedia().equals("Zip")) {
                url = new URL(b.getSrc());
            }
            URLConnection conn = url.openConnection();
            conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
            conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
            conn.connect();
            InputStream in = new BufferedInputStream(conn.getInputStream());

            String path = context.getFilesDir() + "/Zip/" + b.getDbId() + "/";
            File file = new File(path);
            // The folder must exist before FileOutputStream can create the archive inside it.
            file.mkdirs();
            path = path + b.getDbId();

            OutputStream myOutput = new BufferedOutputStream(new FileOutputStream(path));

            byte data[] = new byte[64 * 1024];
            long total = 0;
            int count;
            while ((count = in.read(data)) != -1) {
                total += count;
                myOutput.write(data, 0, count);
            }

            myOutput.flush();
            myOutput.close();
            in.close();

            File dir = new File(context.getFilesDir() + "/Zip/" + b.getDbId() + "/" + b.getDbId());
            dir.mkdirs();

            (new Decompress(path, context.getFilesDir() + "/Zip/" + b.getDbId() + "/")).unzip();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored categories with the server list, but only when parsing returns a
     * non-null list; any failure leaves the existing categories alone.
     */
    private void DownloadCategories(){
        try{
        URL url = new URL(context.getResources().getString(R.string.urlWebserviceCategory));

        URLConnection conn = url.openConnection();
        conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
        conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
        conn.connect();
        InputStream in = new BufferedInputStream(conn.getInputStream());

        OutputStream output = context.openFileOutput("category.xml", Context.MODE_PRIVATE);

        byte data[] = new byte[50*1024];
        long total = 0;
        int count;
        while ((count = in.read(data)) != -1) {
            total += count;

            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        in.close();

        InputStream inputStream = context.openFileInput ("category.xml");

        CategoriesXmlParser parser = new CategoriesXmlParser();

        ArrayList<Category> categories = parser.parseXml(inputStream);
        inputStream.close();

        if (categories != null){
            // This reassigns the shared datasource field, so the issue updates made later in
            // doInBackground also go through the read-only repository.
            datasource = ((MavenFlipApp)context).getDatasourcereadonly();
            datasource.deleteAllCategories();

            for (Category category : categories){
                datasource.createCategory(category);
            }

        }

        } catch(Exception e){
            e.printStackTrace();
    }
    }


    /**
     * Runs only when the theme URL is valid; the archive is saved as files/theme, the files
     * directly inside files/Theme/ are deleted, the archive is unzipped there, and the app reloads
     * its theme images.
     */
    private void DownloadZipTheme(Theme theme){
        try {
            if (URLUtil.isValidUrl(theme.getUrlTheme())) {
                URL url = new URL(theme.getUrlTheme());

                URLConnection conn = url.openConnection();
                conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conn.connect();
                InputStream in = new BufferedInputStream(conn.getInputStream());

                String path = context.getFilesDir() + "/";
                path = path + "theme";
                File f = new File(path);
                // The old archive is deleted first because the stream below opens in append mode;
                // without the delete, new bytes would be appended to the previous zip.
                f.delete();
                OutputStream myOutput = new BufferedOutputStream(new FileOutputStream(path, true));

                byte data[] = new byte[64 * 1024];
                long total = 0;
                int count;
                while ((count = in.read(data)) != -1) {
                    total += count;

                    myOutput.write(data, 0, count);
                }

                myOutput.flush();
                myOutput.close();
                in.close();

                File dir = new File(context.getFilesDir() + "/Theme/");
                dir.mkdirs();

                File[] files = dir.listFiles();
                for(File file: files) {
                    file.delete();
                }

                (new Decompress(path, context.getFilesDir() + "/Theme/")).unzip();
                // Images are reloaded only after unzipping finishes, so they come from the new
                // files.
                App.loadThemeImages();
            }
        } catch (MalformedURLException e) {
            Log.e("THEME", "Error on loading: " + theme.getUrlTheme());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
}
