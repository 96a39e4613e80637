/*
 * Shows a login dialog built from a custom layout, with a background image from the application
 * object that depends on screen orientation, and wires its controls to background network tasks.
 * The login button starts loginASync, which POSTs the credentials to a URL taken from string
 * resources and reports success or failure to the hosting activity's Login method. The
 * forgot-password link starts forgetASync, which sends the user name and locale language as a GET
 * query and shows the raw response in an alert. The register button opens a RegisterDialog on the
 * same fragment manager. The context and app fields are set by the constructor or, failing that,
 * in onCreateDialog, and the tasks depend on that context.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public class LoginDialogNew extends DialogFragment{
	private Button btLogin,btCadastrar;
    private TextView txtForget;
	private Context context;
	private EditText textUser,textPassword;
	private MavenFlipApp app;
	
	/**
	 * The no-argument constructor only tries to take the activity; when context is still null,
	 * onCreateDialog resolves it again.
	 */
	public LoginDialogNew(){
		context=this.getActivity();
	}
	@SuppressLint("ValidFragment")
	public LoginDialogNew(Context context){
		this.context=context;
		this.app=(MavenFlipApp) context.getApplicationContext();
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		if (this.context == null){
			context=getActivity();
			app=(MavenFlipApp) context.getApplicationContext();
		}
		
		AlertDialog dialog=null;
		// Without any context the method returns null instead of a dialog.
		if (this.context!=null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View npView = inflater.inflate(R.layout.fragment_login_new, null);
	
			// Only landscape selects backgroundLand; portrait and any other orientation value use
			// background.
			int orientation = getResources().getConfiguration().orientation;
			boolean landscape=false;
			switch(orientation) {
			   case Configuration.ORIENTATION_LANDSCAPE:
			      landscape=true;
			      break;
			   case Configuration.ORIENTATION_PORTRAIT:
			      landscape=false;
			      break;
			   default:
				   landscape=false;
			}
			// Backgrounds are applied only above API 15; on older versions, or when the chosen
			// drawable is null, the layout's own image stays.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//JELLY BEAN 
	            if (!landscape)
	            {
	                if (app.background!=null){
	                    ImageView imageView = (ImageView)npView.findViewById(R.id.fundo);
	                    imageView.setImageDrawable(app.background);
	                }
	            }else{
	                if (app.backgroundLand!=null){
	                    ImageView imageView = (ImageView)npView.findViewById(R.id.fundo);
	                    imageView.setImageDrawable(app.backgroundLand);
	                }
	            }
	        }
	
			textUser=(EditText)npView.findViewById(R.id.editLogin);
			textPassword=(EditText)npView.findViewById(R.id.editPassword);
			btLogin=(Button)npView.findViewById(R.id.login);
			btCadastrar=(Button)npView.findViewById(R.id.register);
	        
			MavenFlipApp app=(MavenFlipApp)context.getApplicationContext();
			 txtForget=(TextView)npView.findViewById(R.id.txtForget);
			// INVISIBLE hides the register and forgot-password controls but keeps their layout
			// space.
			if (!app.allowRegister)
				this.btCadastrar.setVisibility(View.INVISIBLE);
			if (!app.allowForget)
				this.txtForget.setVisibility(View.INVISIBLE);
			else {
				this.txtForget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The user name is read when the link is clicked, so the current text of
						// the login field is sent.
						new forgetASync(context, textUser.getText().toString()).execute();
					}
				});
			}
	        
	
			btLogin.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// execute() runs onPreExecute at once, and that step calls the fragment's
			    	// getResources(), so the task must start before dismiss().
			    	new loginASync(context, textUser.getText().toString(), textPassword.getText().toString()).execute();
			    	dismiss();
			    }
			});
			btCadastrar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					 DialogFragment newFragment = new RegisterDialog(context);
			    	 newFragment.show(getFragmentManager(), "register");					 
				}
				
			});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setView(npView);
	
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * The credentials come from the constructor; the varargs params of doInBackground are not
	 * used.
	 */
	private class loginASync extends AsyncTask<String, Void, Boolean> {
		Context context;
		String user,password;
		ProgressDialog progressDialog;
		public loginASync(Context context,String user,String password){
			this.context=context;
			this.password=password;
			this.user=user;
		}
		protected void onPreExecute() {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
            // A non-cancelable progress dialog blocks input until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
		
		@Override 
		protected Boolean doInBackground(String... params) { 
			Boolean retorno=false;
			try { 
			    String URLwebservice = this.context.getResources().getString(R.string.loginWebservice);
	         
	            URL url = new URL(URLwebservice);

	            URLConnection conn = url.openConnection();

				// Read timeout 10 s and connect timeout 15 s; exceeding either throws and is
				// caught below, so the result is false.
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				// Enabling output makes the connection send a request body, which HTTP sends as a
				// POST.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.connect();
				// The user and password go in the POST body, out of the URL
				conn.getOutputStream().write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" +  URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
				StringBuilder sb = new StringBuilder();
				InputStream is=conn.getInputStream();
			    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			    
			
			    String line;

			    try {
			        // Each line gets a trailing newline; the trim below removes it, so "true\n"
			        // becomes "true".
			        while ((line = reader.readLine()) != null) {
			            sb.append(line + "\n");
			        }
			    } catch (IOException e) {
					e.printStackTrace();
				} finally {
			        try {
			            is.close();
			        } catch (IOException e) {
						e.printStackTrace();
			        }
			    }

	            String possibleLogin=sb.toString().trim();
	            	// Accepts "1" or "true" in any letter case, such as "TRUE"; anything else,
	            	// including an error page or an empty body, gives false.
	            	if ((possibleLogin.equals("1"))
		            		||(possibleLogin.equals("True")) 
		            		||(possibleLogin.equalsIgnoreCase("true"))    	
		            	)
	            {
	            	retorno=true;		            	
	            }
	             else {
	            	retorno=false;		            		
	            }	        
	        } catch (Exception e) {
	        	// Any failure (bad URL, timeout, I/O) leaves retorno false, so the host sees a
	        	// failed login.
	        	e.printStackTrace();
	            
	        }
			return retorno; 
		} 
		@Override 
		protected void onPostExecute(Boolean logado) { 
			if (progressDialog!=null)
	        	progressDialog.dismiss();
			
			// An IssueDetailActivity gets Login and then update(); other MavenFlipBaseActivity
			// hosts get only Login, and any other context ignores the result.
			if (this.context instanceof IssueDetailActivity){
				((MavenFlipBaseActivity)this.context).Login(logado,user,password);
				((IssueDetailActivity)this.context).update();
			}
	    	else {
	    		if (this.context instanceof MavenFlipBaseActivity)
	    			((MavenFlipBaseActivity)this.context).Login(logado,user,password);
	    	}
	    }
	}	
	/**
	 * Returns the raw response text of the forgot-password request, or an empty string when the
	 * request fails.
	 */
	private class forgetASync extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		Context context;
		String user;
		public forgetASync(Context context, String user){
			this.context = context;
			this.user=user;
		}

		protected void onPreExecute() {
				progressDialog = new ProgressDialog(this.context);
				progressDialog.setTitle(R.string.processing);
				progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			String retorno="";
			try {
				// The configured forgetUrl gets a "?" so the query parameters can follow directly.
				String furl=((MavenFlipApp) getActivity().getApplication()).getDatasourcereadonly().getConfig("forgetUrl") + "?";

				Configuration conf = getResources().getConfiguration();
				Locale current = conf.locale;
				String encodedUser = URLEncoder.encode(user, "UTF-8");

				String URLwebservice = "";
				// The cd parameter is added if its string resource is non-empty, else ep if
				// non-empty, else neither; for user "a@b" with cd set the URL ends in
				// "?username=a%40b&lang=en&cd=" followed by the cd string.
				if (!getResources().getString(R.string.cd).equals(""))
					URLwebservice= furl + "username="+encodedUser+"&lang="+ current.getLanguage()+"&cd="+getResources().getString(R.string.cd);
				else if (!getResources().getString(R.string.ep).equals(""))
					URLwebservice= furl + "username="+encodedUser+"&lang="+ current.getLanguage()+"&ep="+getResources().getString(R.string.ep);
				else
					URLwebservice= furl + "username="+encodedUser+"&lang="+ current.getLanguage();

				URL url = new URL(URLwebservice);
				URLConnection conn = url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.connect();
				StringBuilder sb = new StringBuilder();
				InputStream is=conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				String line;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				String s=sb.toString();
				// Prints the response to standard output.
				System.out.println("RETORNO DA SENHA: "+ s);
				return s;
			} catch (Exception e) {
				e.printStackTrace();

			}
			// Reached only after an exception, so the alert then shows an empty message.
			return retorno;
		}
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
				dialogBuilder.setTitle(R.string.processing);
				// The response is shown as-is, including the newline appended after each line.
				dialogBuilder.setMessage(result);
				// The OK button only closes the alert.
				dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dialogBuilder.show(); //mostra a caixa de diálogo.
		}
	}
}
