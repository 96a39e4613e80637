/*
 * Downloads one magazine issue for offline reading as an Android AsyncTask, and reports progress
 * through a single system notification. The task asks the DownloaderController for the issue to
 * fetch. If the database holds no pages for it yet, the task first fetches and stores the issue's
 * page XML. It then fetches every page's thumbnail, then every full image with its extra media,
 * then every page's text and text-item XML. Per-page flags and the issue's download counters are
 * written through the Repository as each file lands, so a later run skips finished work. Fields
 * set at the start of doInBackground (cd, ed, path, issue, mTotalMaxProgress, id_notification) are
 * read by all the helper methods and inner tasks, so those helpers must only run after that setup.
 */
package com.maven.mavenflip.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.app.Notification;
import android.util.Log;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.SplashActivity;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Pic;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.TextItem;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.parser.PagesXmlParser;
import com.maven.mavenflip.parser.TextItemXmlParser;
import com.maven.mavenflip.util.Decompress;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Runs the whole issue download on a background thread and returns no page list: doInBackground
 * always returns null. The controller is told the task has ended from onPostExecute or
 * onCancelled.
 */
public class ImagePagesDownloader extends AsyncTask<Void, Void, ArrayList<Page>> {


    /**
     * Upper bound of the notification progress bar, set to pages.size() * totalPageProgress before
     * any page is fetched; every later setProgress call reuses it. For 24 pages it is 240.
     */
    private int mTotalMaxProgress;
    /**
     * Set to the issue's database id, so every notify call for this issue replaces the same
     * notification instead of stacking new ones.
     */
    public int id_notification;
    Resources res;
    /**
     * Weight of one page in the progress total; the thumb, big and text shares below add up to
     * this value.
     */
    private int totalPageProgress = 10;
    private int totalThumbProgress = 2;
    private int totalTextProgress = 1;
    private int totalBigProgress = 7;
    private MavenFlipApp App;
    private Issue issue;
    Publish publish;
    Context context;
    Repository datasource;
    /**
     * Edition code of the issue; together with cd it names the folder files/<cd>/<ed>/ that holds
     * every file of the issue.
     */
    String ed;
    /**
     * Publication code read from the Publish record of the issue.
     */
    String cd;
    /**
     * Absolute issue folder ending in a slash, built in doInBackground; DownloadPageFile appends
     * the page id and size to it.
     */
    private String path;
    NotificationManager mNotifyManager;
    Notification.Builder mBuilder;
    private DownloaderController mDownloaderController;

    /**
     * The context must be the MavenFlipApp application object, because it is cast to that type
     * twice. Any other Context makes the constructor throw ClassCastException.
     */
    public ImagePagesDownloader(Context context, DownloaderController downloaderController) {
        super();
        this.context = context;
        this.res = context.getResources();
        this.App = (MavenFlipApp) context;
        // Writable repository shared by every step; all page flags and issue counters go through
        // it.
        this.datasource = ((MavenFlipApp) context).getDatasourceWrite();
        mNotifyManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this.context);
        mDownloaderController = downloaderController;
    }


    /**
     * Without an issue from the controller the task does nothing and returns null. onPostExecute
     * then passes a null issue to finishDownload. Otherwise the steps run in a fixed order (page
     * list, thumbs, big images, texts), and each phase checks isCancelled between pages.
     */
    @Override
    protected ArrayList<Page> doInBackground(Void... params) {

        Log.i(mDownloaderController.TagDownload, "mavenflip INICIANDO DOWNLOAD: ");
        long tempo;
        long inicio;

        // pega issue para fazer o download
        issue = mDownloaderController.getIssueToDownload();


        // issue is also read by onCancelled and onPostExecute, so it must be assigned before
        // either can run.
        if (issue != null) {
            inicio = System.currentTimeMillis();
            ed = issue.getEd();
            publish = datasource.getPublish(issue.getIdPublish());
            cd = publish.getCd();
            // Example: cd "abc" and ed "12" give <filesDir>/abc/12/ as the folder for all page
            // files of this issue.
            path = context.getFilesDir() + "/" + cd + "/" + ed + "/";
            File mydir = new File(path);
            if (!mydir.exists()) {
                mydir.mkdirs();
            }
            // The second argument is passed through to the repository unchanged; an empty list
            // means the page list has not been stored yet.
            ArrayList<Page> pages = datasource.getAllPage(issue.getDbId(), true);

            tempo = System.currentTimeMillis() - inicio;
            inicio = System.currentTimeMillis();

            Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Calculando em : " + tempo);

            // Only a first run fetches the page XML; a resumed download already has its pages in
            // the database.
            if (pages.isEmpty() && !isCancelled()) {
                try {
                    downloadAllpages(cd, ed);
                    // Reloading reads back the pages that downloadAllpages just inserted, with
                    // their ids and flags.
                    pages = datasource.getAllPage(issue.getDbId(), true);
                } catch (Exception e) {
                    // A failure while fetching or storing the page list resets the issue's
                    // download status to 0 and removes the issue through the app. pages stays
                    // empty in that case, so the page phases below are skipped.
                    try {
                        issue.setDownloadStatus(0);
                        datasource.updateIssueDownload(issue);
                        App.deleteIssue(issue.getDbId());
                    } catch (Exception ee) {
                        System.out.println("mavenflip - Erro ao cancelar download errado:" + ee.getMessage());
                        ee.printStackTrace(System.out);
                    }
                }
            }
            tempo = System.currentTimeMillis() - inicio;
            inicio = System.currentTimeMillis();
            // The notification is posted even when pages is empty, so a failed page-list fetch
            // still shows a title with a page count of 0.
            mBuilder.setContentTitle(res.getText(R.string.app_name) + " - " + issue.getNumero() + " - " + issue.getTitulo())
                    .setContentText(res.getText(R.string.download_in_progress) + " - " + pages.size() + res.getText(R.string.paginas))
                    .setSmallIcon(android.R.drawable.stat_sys_download);

            id_notification = issue.getDbId();
            // If building the content intent throws, the exception is printed and the notification
            // is posted without a tap action.
            try {
                Intent notificationIntent = new Intent(context, SplashActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                mBuilder.setContentIntent(intent);
            }catch (Exception e){
                e.printStackTrace(System.out);
            }

            mNotifyManager.notify(id_notification, mBuilder.build());
            Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Iniciando em : " + tempo);
            // Every page phase below needs a non-empty page list; with none, only the first
            // notification is shown.
            if (!pages.isEmpty()) {
                mTotalMaxProgress = pages.size() * totalPageProgress;
                // The maximum and the status value 20 are stored before any file is fetched, so
                // the stored issue shows the download in progress from the start.
                issue.setDownloadMax(mTotalMaxProgress);
                issue.setDownloadStatus(20);
                // The bar starts from the issue's stored current count rather than zero, so a
                // resumed download continues where it stopped.
                mBuilder.setProgress(mTotalMaxProgress, issue.getDownloadActual(), false);
                mNotifyManager.notify(id_notification, mBuilder.build());
                datasource.updateIssueDownload(issue);
                // Thumbs come first for every page, then full images, then texts. Each phase loops
                // over all pages before the next phase starts.
                download(pages, "THUMB");
                tempo = System.currentTimeMillis() - inicio;
                inicio = System.currentTimeMillis();
                Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Baixou thumbs em : " + tempo);

                download(pages, "BIG");
                tempo = System.currentTimeMillis() - inicio;
                inicio = System.currentTimeMillis();
                Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Baixou maiores em : " + tempo);

                downloadText(pages);
                tempo = System.currentTimeMillis() - inicio;
                inicio = System.currentTimeMillis();
                Log.i(mDownloaderController.TagDownload, "mavenflip - DebugDownload - Baixou textos em : " + tempo);
                // Cancellation is checked once more here because each phase only stops at a page
                // boundary. A cancelled task resets the status to 0 and deletes the issue instead
                // of marking it 30.
                if (!isCancelled()) {
                    issue.setDownloadStatus(30);
                    datasource.updateIssueDownload(issue);
                    mBuilder.setContentText(res.getText(R.string.download_complete))
                            // Removes the progress bar
                            .setProgress(0, 0, false)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done);
                    mNotifyManager.notify(id_notification, mBuilder.build());
                } else {
                    issue.setDownloadStatus(0);
                    datasource.updateIssueDownload(issue);
                    App.deleteIssue(issue.getDbId());
                }
            }

        }


        return null;
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so finishDownload runs
     * once on either path. This updates the existing notification to the cancelled state using the
     * same id.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        mBuilder.setContentText(res.getText(R.string.download_canceled))
                // Removes the progress bar
                .setProgress(0, 0, false)
                .setSmallIcon(android.R.drawable.ic_menu_close_clear_cancel);
        mNotifyManager.notify(id_notification, mBuilder.build());
        mDownloaderController.finishDownload(issue);
    }

    /**
     * The result is always null here, so only the issue field matters to the controller.
     */
    @Override
    protected void onPostExecute(ArrayList<Page> result) {
        mDownloaderController.finishDownload(issue);
    }

    /**
     * Fetches one size ("THUMB" or "BIG") for every page whose flag for that size is not yet 2. It
     * stops at the first page boundary after cancellation.
     */
    private void download(ArrayList<Page> pages, String size) {
        Log.i(mDownloaderController.TagDownload, "mavenflip Inicio download " + size + ":");
        // big selects which flag is tested: the full-image flag for BIG, the thumb flag for any
        // other size.
        Boolean big = false;

        if (size == "BIG") big = true;
        for (Page page : pages) {
            if (isCancelled()) break;
            if ((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big)) {

                Log.d(mDownloaderController.TagDownload, "mavenflip Page: " + page.getPageNumber());

                DownloadPageFile(page, size);

            }
        }
    }

    // baixa texto e itens de texto de cada pagina
    private void downloadText(ArrayList<Page> pages) {
        // Texts are fetched one page at a time in list order. DownloadText skips pages whose text
        // flag is already 2.
        for (Page page : pages) {
            if (isCancelled()) break;
            DownloadText(page);
        }
    }

    /**
     * Fetches the issue's page list XML into a local file, parses it, and stores the parsed
     * details with insertIssueDetail. Any download, parse or insert failure is rethrown to
     * doInBackground, which then resets and deletes the issue.
     */
    private Issue downloadAllpages(String cd, String ed) throws Exception {
        InputStream is = null;
        Issue webServiceIssue;
        try {

            PagesXmlParser parser = new PagesXmlParser();
            try {
                try {
                    // The request URL is the publish web-service resource with cd and ed added as
                    // query parameters.
                    String xmlurl = context.getResources().getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed;
                    // The XML is saved directly in the app files folder as pages-<cd>-<ed>.xml,
                    // which is the name openFileInput reads back below.
                    String page = context.getFilesDir() + "/pages-" + cd + "-" + ed + ".xml";
                    Log.i(mDownloaderController.TagDownload, "mavenflip Baixando XML de paginas URL: " + xmlurl + " page: " + page);
                    // downloadFile returns true on failure, so a failed or cancelled fetch becomes
                    // an exception here.
                    if (downloadFile(xmlurl, page)) {
                        throw new Exception("Download do XML nao concluiu com sucesso");
                    }

                } catch (Exception e) {
                    Log.d("mavenflip", "Erro ao baixar xml no ImagePagesDownloader: " + e.getMessage());
                    e.printStackTrace(System.out);
                    throw e;
                }
                is = context.openFileInput("pages-" + cd + "-" + ed + ".xml");
                webServiceIssue = parser.parseXml(is);
            } catch (Exception e) {
                Log.d("mavenflip", "Erro no parse do xml " + e.getMessage());
                e.printStackTrace(System.out);
                throw e;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }

        Issue issueFinal;
        try {
            issueFinal = datasource.insertIssueDetail(cd, ed, webServiceIssue);
        } catch (Exception e) {
            Log.e("DOWNLOAD", "No download do XML");
            e.printStackTrace();
            throw e;
        }
        // The caller ignores this return value: it reloads the pages from the database instead.
        if (issueFinal != null) {
            return webServiceIssue;
        } else {
            return null;

        }
    }

    /**
     * Starts a separate DownloadAFileOLD task for each sound, gallery picture, offline video and
     * media icon of the page, and does not wait for them. Each file is saved under a subfolder of
     * the issue folder, named by the item's database id. The page is marked done by the caller as
     * soon as these tasks are started, and their success or failure changes no flag.
     */
    private void downloadOthersMedias(Page page) {
        // Download de Sound
        for (Sound sound : page.getSounds()) {

            if (isCancelled()) break;

            // mkdirs returns false when the folder already exists, so the result is not needed to
            // continue.
            File dir = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/s/");
            Boolean dirCreated = dir.mkdirs();

            new DownloadAFileOLD(sound.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/s/" + sound.getDbId()).execute();

            // Icons are fetched only when an icon URL is given; sound icons go to icons/.
            if (!sound.getIcon().isEmpty()) {

                File dirIcon = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icons/");
                Boolean dirCreated_ = dirIcon.mkdirs();

                new DownloadAFileOLD(sound.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/icons/" + sound.getDbId()).execute();

            }

        }


        for (Gallery gallery : page.getGalleries()) {

            if (isCancelled()) break;

            // Gallery pictures are read from the repository by gallery id rather than from the
            // page object; they go to p/ and gallery icons to icong/.
            ArrayList<Pic> Pics = datasource.getAllPic(gallery.getDbId());

            for (Pic pic : Pics) {
                File dir = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/p/");
                Boolean dirCreated = dir.mkdirs();

                new DownloadAFileOLD(pic.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/p/" + pic.getDbId()).execute();
            }


            if (!gallery.getIcon().isEmpty()) {

                File dirIcon = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/icong/");
                Boolean dirCreated_ = dirIcon.mkdirs();

                new DownloadAFileOLD(gallery.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/icong/" + gallery.getDbId()).execute();

            }

        }

        for (Video video : page.getVideos()) {

            if (isCancelled()) break;
            // Only videos whose online value is 0 are stored locally in v/. Every video with an
            // icon still gets its icon saved in iconv/.
            if (video.getOnline() == 0) {
                File dir = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/v/");
                Boolean dirCreated = dir.mkdirs();

                new DownloadAFileOLD(video.getHref(), context.getFilesDir() + "/" + cd + "/" + ed + "/v/" + video.getDbId()).execute();
            }

            if (!video.getIcon().isEmpty()) {

                File dirIcon = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/");
                Boolean dirCreated_ = dirIcon.exists();
                if (!dirCreated_) {
                    dirCreated_ = dirIcon.mkdirs();
                }

                new DownloadAFileOLD(video.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/iconv/" + video.getDbId()).execute();


            }
        }


        // Links have no file of their own; only their icons are stored, in iconl/.
        for (Link link : page.getLinks()) {

            if (isCancelled()) break;
            if (!link.getIcon().isEmpty()) {

                File dirIcon = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/");
                Boolean dirCreated_ = dirIcon.mkdirs();

                new DownloadAFileOLD(link.getIcon(), context.getFilesDir() + "/" + cd + "/" + ed + "/iconl/" + link.getDbId()).execute();

            }
        }
    }

    /**
     * Copies a URL into local in 64 KB chunks. The output is opened in append mode, so any bytes
     * already in local are kept and the new ones are added after them. Exceptions are printed and
     * the loop condition is tested again.
     */
    private void downloadFile2(String fileLink, String local) {
        Boolean errorDownload = true;
        int trys = 0;
        while (errorDownload && trys < 3 && !isCancelled()) {
            try {
                URL url = new URL(fileLink);
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conn.connect();
                // download the file
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new BufferedOutputStream(new FileOutputStream(local, true));

                byte data[] = new byte[65536];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);

                }

                output.flush();
                output.close();
                input.close();
                errorDownload = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // fazer download utilizando http comum.
    // retorna true se o download falhou
    private boolean downloadFile(String fileLink, String local) {

        // The streams are declared outside the retry loop so that both finally blocks can close
        // whatever the last attempt opened. Close errors are swallowed, including on a stream that
        // was never opened.
        InputStream input = null;
        OutputStream output = null;
        try {
            Boolean errorDownload = true;
            int trys = 0;
            // Up to 10 attempts with a 100 ms pause between them. A cancel ends the loop early,
            // and the method then returns true, the same as a failure.
            while (errorDownload && trys < 10 && !isCancelled()) {
                if (trys > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                }
                try {
                    File dest_file = new File(local);
                    System.out.println("mavenflip - Baixando " + fileLink);
                    URL myFileUrl = new URL(fileLink);
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    // Any status other than 200 writes nothing and leaves errorDownload true, so
                    // the request is tried again.
                    int status = conn.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        // create the parent path
                        if (!dest_file.getParentFile().exists())
                            dest_file.getParentFile().mkdirs();

                        // download the file
                        input = new BufferedInputStream(conn.getInputStream());
                        // append is false, so each successful attempt replaces the whole file
                        // rather than adding to a partial copy from an earlier try.
                        output = new BufferedOutputStream(new FileOutputStream(dest_file, false));

                        byte data[] = new byte[51200];
                        long total = 0;
                        int count;

                        while ((count = input.read(data)) != -1) {
                            total += count;
                            output.write(data, 0, count);

                        }

                        output.flush();
                        output.close();
                        input.close();
                        errorDownload = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    Log.e("DOWNLOAD", "mavenflip TRY " + trys + " ERRO AO TENTAR BAIXAR: " + fileLink + " - " + e.getMessage());
                } finally {
                    try {
                        output.close();
                    } catch (Exception e) {

                    }
                    try {
                        input.close();
                    } catch (Exception e) {

                    }
                    // The attempt count grows in finally, so thrown errors and non-200 replies
                    // both use up one of the 10 tries.
                    trys++;
                }
            }
            // true means no attempt finished a full copy; callers treat that as failure.
            return errorDownload;
        } finally {
            try {
                output.close();
            } catch (Exception e) {

            }
            try {
                input.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Fetches one page image of the given size, and only if that size's flag is not yet 2. On
     * success it sets the flag to 2, saves the page and advances the issue counter and the
     * notification bar. A failed download or any exception leaves the flag unchanged, so a later
     * run fetches the page again.
     */
    private void DownloadPageFile(Page page, String size) {
        Boolean big;

        long starttime;

        long stoptime1 = 0;

        long stoptime2 = 0;

        starttime = System.currentTimeMillis();

        try {


            big = (size == "BIG");
            if (!((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big))) {
                return;
            }
            String strPage;
            // Zip pages fetch the same archive for both sizes. Other pages use the thumb URL for
            // thumbs, and for BIG a variant of the image name picked by the foto_size resource:
            // "normal" in any letter case selects NORMAL, any other value selects BIG.
            if (page.getType().equals("Zip")) {

                strPage = page.getImage();

            } else if (!big) {
                strPage = page.getThumb();
            } else {
                // teste foto_size
                if (context.getResources().getString(R.string.foto_size).equalsIgnoreCase("normal") & big) {
                    strPage = ImageFileName.getFileNameMavenFlip(page.getImage(), "NORMAL");
                } else {
                    strPage = ImageFileName.getFileNameMavenFlip(page.getImage(), "BIG");
                }
            }
            // Example: page id 57 with size BIG under folder <filesDir>/abc/12/ is saved as
            // <filesDir>/abc/12/57BIG.
            String local = path + page.getPageId() + size;
            // downloadFile returns true when it failed: the page keeps its flag, to be fetched again
            if (downloadFile(strPage, local)) {
                return;
            }


            stoptime1 = System.currentTimeMillis();
            if (size == "BIG") {
                // For a Zip page the saved archive, at the same path as local, is unpacked into
                // Zip/<pageId>/ inside the issue folder.
                if (page.getType().equals("Zip")) {

                    File mydirZip = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/Zip/" + page.getPageId() + "/");
                    if (!mydirZip.exists()) {
                        mydirZip.mkdirs();
                    }

                    new Decompress(context.getFilesDir() + "/" + cd + "/" + ed + "/" + page.getPageId() + size, mydirZip.getPath() + "/").unzip();

                }

                // Extra media are started only once, with the full image, and before the flag is
                // set. A thumb-only run never starts them.
                downloadOthersMedias(page);
                page.setDownload(2);
            } else {
                page.setDownloadThumb(2);
            }

            datasource.updatePage(page);
            // The repository returns the new current count for the issue, which drives the bar out
            // of mTotalMaxProgress.
            int downloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());

            mBuilder.setProgress(mTotalMaxProgress, downloadActual, false);
            mNotifyManager.notify(id_notification, mBuilder.build());

            stoptime2 = System.currentTimeMillis();
            long elapsedTime = stoptime1 - starttime;

            long elapsedTime2 = stoptime2 - stoptime1;

            Log.d(mDownloaderController.TagDownload, "Download time : " + elapsedTime + " ms Update time : " + elapsedTime2 + " Page :" + ImageFileName.getFileNameMavenFlip(page.getImage(), size) + " /n" + "Local path: " + local);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    //inclusao de funçäo de download para textos complementares a pagina
    //Funçäo: Download Text
    public void DownloadText(Page page) {
        // Runs only while the text flag is below 2. The flag is set to 1 and saved before any
        // request; it becomes 2 only after the text-item step runs without throwing.
        if (page.getDownloadText() < 2) {


            InputStream is = null;
            long starttime;
            long stoptime1;
            long stoptime2;
            long stoptime3;

            starttime = System.currentTimeMillis();
            try {
                page.setDownloadText(1);
                datasource.updatePage(page);
                URL url = new URL(page.getTextURL());
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conn.connect();

                is = conn.getInputStream();
                // The text is decoded as ISO-8859-1, and each line is stored followed by "\n", so
                // the stored text always ends with a newline when it has any lines.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                page.setTextContent(sb.toString());
                datasource.updatePageText(page);
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
                // the text flag stays 1, so the page is fetched again on the next run
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            stoptime1 = System.currentTimeMillis();

            //inserçäo no banco, dividido em três blocos de xml download,arquivo de leitura, parse e inserçäo
            ArrayList<TextItem> txtItens = new ArrayList<TextItem>();
            // The XML goes through a temporary file named tempxmlpages-<pageId>.xml in the files
            // folder, and is then parsed from that file.
            URL url;
            URLConnection conn;
            OutputStream output = null;
            InputStream input = null;

            //xml download
            try {
                url = new URL(page.getXmlURL());
                conn = url.openConnection();
                conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conn.connect();

                input = new BufferedInputStream(conn.getInputStream());
                output = new BufferedOutputStream(context.openFileOutput("tempxmlpages-" + page.getPageId() + ".xml", Context.MODE_PRIVATE));
                byte data[] = new byte[51200];

                int count;
                long total = 0;

                while ((count = input.read(data)) != -1) {

                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                // Streams are set to null after a normal close, so the finally block does not
                // close them a second time.
                output = null;
                input.close();
                input = null;

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            //leitura arquivo

            try {
                File fileXml = new File(context.getFilesDir(), "tempxmlpages-" + page.getPageId() + ".xml");
                // The parse runs only if the temp file exists. If it does not, txtItens stays
                // empty and the text flag is still set to 2 below.
                if (fileXml.exists()) {

                    input = context.openFileInput(fileXml.getName());
                    try {
                        TextItemXmlParser parser = new TextItemXmlParser();
                        txtItens = parser.parseXml(input);

                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                // The flag is set to 2 and the issue counter advanced only if opening and parsing
                // the file did not throw; a parse error leaves the flag at 1.
                page.setDownloadText(2);
                datasource.updatePage(page);
                int downloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());
                mBuilder.setProgress(mTotalMaxProgress, downloadActual, false);
                mNotifyManager.notify(id_notification, mBuilder.build());

            } catch (Exception e) {
                e.printStackTrace();

            }
            stoptime2 = System.currentTimeMillis();
            // Text items are inserted only when the parser returned any, and only after the page
            // flag and progress have been saved.
            if (txtItens.size() > 0) datasource.createTextItensS(txtItens, page.getDbId());
            stoptime3 = System.currentTimeMillis();
            long elapsedTime = stoptime1 - starttime;
            long elapsedTime2 = stoptime2 - stoptime1;
            long elapsedTime3 = stoptime3 - stoptime2;
            Log.d(mDownloaderController.TagDownload, "Download XML time : " + elapsedTime + " ms Parse time : " + elapsedTime2 + " Update time : " + elapsedTime3 + " Page :" + page.getPageNumber());

        }


    }


    /**
     * Lays the bitmaps side by side on one ARGB_8888 canvas. The width is the sum of the widths of
     * the non-null bitmaps. The height is taken from the taller bitmap of the last adjacent pair
     * where both are non-null. With no such pair, the height stays 0 and createBitmap throws.
     */
    private Bitmap combineImageIntoOne(ArrayList<Bitmap> bitmap) {
        int w = 0, h = 0;

        for (int i = 0; i < bitmap.size(); i++) {

            if (i < bitmap.size() - 1) {
                if (bitmap.get(i) != null && bitmap.get(i + 1) != null) {
                    if (bitmap.get(i).getHeight() > bitmap.get(i + 1).getHeight()) {
                        h = bitmap.get(i).getHeight();
                    } else {
                        h = bitmap.get(i + 1).getHeight();
                    }
                }
            }

            if (bitmap.get(i) != null) {
                w += bitmap.get(i).getWidth();
            }
        }
        // Example for the size: bitmaps of 600x800 and 600x900 give a 1200x900 canvas.
        Bitmap combined = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        int width = 0;
        for (int i = 0; i < bitmap.size(); i++) {
            if (bitmap.get(i) != null) {
                Log.d("HTML", "Combine: " + i + "/" + bitmap.size() + "1");
                if (i == 0) {
                    width = 0;
                } else {
                    width += bitmap.get(i).getWidth();
                }
                canvas.drawBitmap(bitmap.get(i), width, 0f, null);
            }
        }


        return combined;
    }

    /**
     * Joins two stored page images into one JPEG file, once, skipping the work if the output file
     * already exists. The result is always null; any image work is only the file written to disk.
     */
    private class CreatePage extends AsyncTask<String, Void, Bitmap> {

        TouchImageViewSubsampling imageView;

        CreatePage(TouchImageViewSubsampling imageView) {
            super();
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // params[0] is the output file and params[1] and params[2] are the two source images,
            // in left-to-right order.
            String pathRed = params[0];
            String path = params[1];
            String path2 = params[2];

            Bitmap combined;
            File Redu = new File(pathRed);
            // BitmapFactory.decodeFile returns null for a file it cannot read, and
            // combineImageIntoOne skips null entries in its width sum.
            if (!Redu.exists()) {
                Bitmap bm1 = BitmapFactory.decodeFile(path);
                Bitmap bm2 = BitmapFactory.decodeFile(path2);

                ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                bitmaps.add(bm1);
                bitmaps.add(bm2);
                FileOutputStream out;
                try {
                    combined = combineImageIntoOne(bitmaps);
                    out = new FileOutputStream(Redu);
                    // JPEG quality 70 of 100; the file stream is flushed and closed only when
                    // compression did not throw.
                    combined.compress(Bitmap.CompressFormat.JPEG, 70, out);

                    out.flush();
                    out.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


    }

    // Fazer download de arquivos sem editar o banco
    private class DownloadAFileOLD extends AsyncTask<Void, Void, String> {

        /**
         * Fetches one URL to one path through downloadFile. The boolean result is not used, and no
         * page or issue record is touched.
         */
        String href;
        String local;

        public DownloadAFileOLD(String href, String local) {
            super();
            this.href = href;
            this.local = local;
        }

        /**
         * Runs on its own AsyncTask, so callers continue as soon as execute() returns.
         */
        protected String doInBackground(Void... params) {
            downloadFile(href, local);

            return null;
        }


    }


    /**
     * Fetches one page size as a task of its own, and reports the end of the issue to the
     * controller from onPostExecute. It reads cd, ed, mBuilder and mTotalMaxProgress from the
     * outer task, so that task must have set them first.
     */
    private class DownloadAPageFile extends AsyncTask<Void, Void, String> {

        Page page;
        Boolean big;
        String size;

        public DownloadAPageFile(Page page, String size) {
            super();
            this.page = page;
            this.big = (size == "BIG");
            this.size = size;
        }


        @Override
        protected String doInBackground(Void... params) {

            long starttime = System.currentTimeMillis();

            // The same flag test as DownloadPageFile: pages already marked 2 for this size are
            // skipped, and onPostExecute still calls finishDownload.
            if ((page.getDownload() != 2 && big) || (page.getDownloadThumb() != 2 && !big)) {

                try {

                    String strPage;
                    String local;
                    if (page.getType().equals("Zip")) {

                        strPage = page.getImage();

                    } else {
                        // teste foto_size
                        if (context.getResources().getString(R.string.foto_size).equalsIgnoreCase("normal") & big) {
                            strPage = ImageFileName.getFileNameMavenFlip(page.getImage(), "NORMAL");
                        } else {
                            strPage = ImageFileName.getFileNameMavenFlip(page.getImage(), "BIG");
                        }
                    }


                    String dir = context.getFilesDir() + "/" + cd + "/" + ed + "/";
                    File mydir = new File(dir);
                    mydir.mkdirs();
                    local = dir + page.getPageId() + size;
                    // The result of downloadFile is not checked here. Once the call returns
                    // without throwing, the flag for this size is set to 2 and progress advances.
                    downloadFile(strPage, local);


                    long stoptime1 = System.currentTimeMillis();
                    if (size == "BIG") {
                        if (page.getType().equals("Zip")) {

                            File mydirZip = new File(context.getFilesDir() + "/" + cd + "/" + ed + "/Zip/" + page.getPageId() + "/");
                            mydirZip.mkdirs();

                            new Decompress(context.getFilesDir() + "/" + cd + "/" + ed + "/" + page.getPageId() + size, mydirZip.getPath() + "/").unzip();

                        }

                        downloadOthersMedias(page);
                        page.setDownload(2);
                    } else {
                        page.setDownloadThumb(2);
                    }

                    // Each successful page moves the shared issue counter and the outer task's
                    // notification bar, using the outer id_notification.
                    datasource.updatePage(page);
                    int downloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());

                    mBuilder.setProgress(mTotalMaxProgress, downloadActual, false);
                    mNotifyManager.notify(id_notification, mBuilder.build());

                    long stoptime2 = System.currentTimeMillis();
                    long elapsedTime = stoptime1 - starttime;

                    long elapsedTime2 = stoptime2 - stoptime1;

                    Log.i(mDownloaderController.TagDownload, "mavenflip Download time : " + elapsedTime + " ms Update time : " + elapsedTime2 + " Page :" + ImageFileName.getFileNameMavenFlip(page.getImage(), size));

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Every instance calls finishDownload for the outer task's issue when it ends, whether
            // or not the page was fetched.
            mDownloaderController.finishDownload(issue);
        }
    }

    /**
     * Fetches one page's text and text-item XML as a task of its own. It follows the same flag
     * steps as DownloadText: 1 before the request, 2 after the XML parses.
     */
    private class DownloadAText extends AsyncTask<Void, Void, String> {
        Page page;

        String local;

        public DownloadAText(Page page) {
            super();
            this.page = page;
        }

        protected String doInBackground(Void... params) {
            InputStream is = null;

            try {
                page.setDownloadText(1);
                datasource.updatePage(page);
                URL url = new URL(page.getTextURL());
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                conn.connect();

                is = url.openStream();
                // The text is opened through url.openStream rather than the configured connection,
                // and decoded as ISO-8859-1 with "\n" after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                page.setTextContent(sb.toString());
                datasource.updatePageText(page);
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //inserçäo no banco, dividido em três blocos de xml download,arquivo de leitura, parse e inserçäo
            ArrayList<TextItem> txtItens = new ArrayList<TextItem>();
            URL url;
            URLConnection conn;
            OutputStream output = null;
            InputStream input = null;

            try {

                //xml download
                try {
                    url = new URL(page.getXmlURL());
                    conn = url.openConnection();
                    conn.setReadTimeout(context.getResources().getInteger(R.integer.readtimeout));
                    conn.setConnectTimeout(context.getResources().getInteger(R.integer.conntimeout));
                    conn.connect();

                    // The XML download errors are printed, and the finally block then closes both
                    // streams. An exception from close goes to the outer catch and skips the
                    // parse.
                    input = new BufferedInputStream(url.openStream());
                    output = context.openFileOutput("tempxmlpages-" + page.getPageId() + ".xml", Context.MODE_PRIVATE);
                    byte data[] = new byte[51200];

                    int count;
                    long total = 0;

                    while ((count = input.read(data)) != -1) {

                        total += count;
                        output.write(data, 0, count);
                    }

                    output.flush();


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
                //leitura arquivo

                input = context.openFileInput("tempxmlpages-" + page.getPageId() + ".xml");
                // The temp file is parsed even if the download above failed. A missing or
                // unreadable file throws, and the flag then stays at 1.
                TextItemXmlParser parser = new TextItemXmlParser();
                txtItens = parser.parseXml(input);

                // The flag moves to 2 and the issue counter advances only after a successful
                // parse.
                page.setDownloadText(2);
                datasource.updatePage(page);
                int downloadActual = datasource.updateIssueDownloadActual(page.getIdIssue());
                mBuilder.setProgress(mTotalMaxProgress, downloadActual, false);
                mNotifyManager.notify(id_notification, mBuilder.build());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {

                    }
                }
            }

            // Items go in through createTextItens here, whereas DownloadText uses
            // createTextItensS. They are inserted only when the parser returned any.
            if (txtItens.size() > 0) datasource.createTextItens(txtItens, page.getDbId());
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // As with DownloadAPageFile, each text task reports the outer issue to the controller
            // when it ends.
            mDownloaderController.finishDownload(issue);
        }
    }

}
