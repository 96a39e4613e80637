/*
 * A dialog fragment that shows a login form, with a background drawable from the application
 * object chosen by orientation. On OK, an AsyncTask POSTs the form-encoded user and password to
 * the URL in the loginWebservice string resource and reads the whole reply. A trimmed reply of "1"
 * or "true" in any letter case counts as success; anything else, including errors, counts as
 * failure. The result and credentials go to the hosting MavenFlipBaseActivity's Login method. The
 * context may arrive through the constructor, or from getActivity when the framework rebuilds the
 * fragment.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Lint is silenced because the fragment declares a constructor with arguments next to the
 * no-argument one.
 */
@SuppressLint("ValidFragment")

public class LoginDialog extends DialogFragment {
	private MavenFlipApp App;
	/**
	 * Used when the framework recreates the fragment; context and App are then filled in by
	 * onCreateDialog.
	 */
	public LoginDialog() {
	}
	public LoginDialog(Context _context) {
		context = _context;
		App = (MavenFlipApp) _context.getApplicationContext();		
	}
    private Context context;
    private EditText textUser;
    private EditText textPassword;
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null) { // made again by the framework, as after a rotation
        	context = getActivity();
        	App = (MavenFlipApp) context.getApplicationContext();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View npView = inflater.inflate(R.layout.fragment_login, null);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
        // Backgrounds are applied only above API 15 (ICE_CREAM_SANDWICH_MR1); a null drawable
        // leaves the layout's own image.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
        	if(!isLandscape){
        		if(App.background!=null) ((ImageView)npView.findViewById(R.id.fundo)).setImageDrawable(App.background);
        	}else{
        		if(App.backgroundLand!=null) ((ImageView)npView.findViewById(R.id.fundo)).setImageDrawable(App.backgroundLand);
        	}
        }
		
       
        textUser = (EditText)npView.findViewById(R.id.editLogin);
        textPassword = (EditText)npView.findViewById(R.id.editPassword);

        // OK reads both fields and starts the login task; the dialog closes on either button, and
        // Cancel does nothing else.
        return new AlertDialog.Builder(getActivity())
               .setTitle(R.string.loginMsg)
                .setView(npView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	new loginASync(context, textUser.getText().toString() , textPassword.getText().toString()).execute();

                    }
                }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        /* User clicked cancel */
                    }
                }
                )
               .create();
    }
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground on a worker thread
	 * returning the success flag.
	 */
	private class loginASync extends AsyncTask <String, Void, Boolean>{
    		Context context;
    		String password;
    		String user;
    		ProgressDialog progressDialog;
    	public loginASync(Context _context, String _login, String _password){
	        context = _context;
	        password = _password;
	        user = _login;
	    }
    	@Override
    	protected void onPreExecute() {
        	// Not cancelable, so the wait indicator stays until onPostExecute dismisses it.
        	progressDialog= new ProgressDialog(context);
            progressDialog.setTitle(R.string.processing);
        	progressDialog.setMessage(LoginDialog.this.getResources().getString(R.string.pleaseWait));
        	progressDialog.setCancelable(false);
        	progressDialog.setIndeterminate(true);
        	progressDialog.show();

  		}
    	@Override
  		protected Boolean doInBackground(final String... args) {
    		try {
    			String URLwebservice = context.getResources().getString(R.string.loginWebservice);
       			URL url = new URL(URLwebservice);
          		URLConnection conn = url.openConnection();
          	    // Waits up to 15 s to connect and 10 s per read; a timeout throws and the task
          	    // returns false.
          	    conn.setReadTimeout(10000 /* milliseconds */);
          	    conn.setConnectTimeout(15000 /* milliseconds */);
          	    conn.setDoOutput(true);
          	    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          	    conn.connect();
          	    // The user and password go in the POST body, out of the URL
          	    conn.getOutputStream().write(("username="+URLEncoder.encode(user, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
             	InputStream stream = conn.getInputStream();	
             	BufferedReader reader = new BufferedReader(new InputStreamReader(
						stream));

				StringBuilder sb = new StringBuilder();

				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						// The extra newline is removed by the trim below, so a one-line reply
						// still compares exactly.
						sb.append(line + "\n");
					}
				} catch (IOException e) {

					e.printStackTrace();
				} finally {
					try {
						stream.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
				String response = sb.toString().trim();
				// A reply body of "TRUE\n" trims to "TRUE" and passes equalsIgnoreCase; "0" or an
				// error page returns false.
				if(response.equals("1") || response.equals("True") || response.equalsIgnoreCase("true")){
					return true;
				}
          	       	
			} catch (Exception e) {
				// A failure in URL, connection, write or read ends here, and the task returns
				// false.
				e.printStackTrace();
			}
    		return false;
  		}
	    @Override
	    protected void onPostExecute(final Boolean complete) {
	        if(progressDialog!=null) progressDialog.dismiss();
	        // The result is delivered only when the context is a MavenFlipBaseActivity; otherwise
	        // it is dropped.
	        if (context instanceof MavenFlipBaseActivity) {
            	((MavenFlipBaseActivity)context).Login(complete,user,password);
				
			}
	    }
  	}
}
