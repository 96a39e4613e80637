/*
 * Shows a registration form as a dialog, fills its dropdowns from a remote service and posts the
 * completed form. The country, education and profession lists load when the dialog is built.
 * Picking a country whose name contains "brasil" reveals the CPF, region and city rows and loads
 * regions, and picking a region then loads its cities. Each list download is cached in a private
 * file keyed by list type and parent id, then parsed, with a placeholder row put first. The OK
 * button posts the fields to the configured register URL and shows the reply, and a separate login
 * task posts credentials and hands its result to the hosting activity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.maven.mavenflip.adapter.SpinAdapter;
import com.maven.mavenflip.model.Field;
import com.maven.mavenflip.parser.FieldXmlParser;
import com.maven.mavenflip.util.Mask;
import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The ValidFragment lint warning is silenced because the class keeps a constructor that takes a
 * Context; when the framework recreates the fragment it uses the empty constructor, which is why
 * onCreateDialog falls back to the activity when context is null.
 */
@SuppressLint("ValidFragment")
public class RegisterDialog extends DialogFragment {

    /**
     * Bound in onCreateDialog; postRegister reads their text when the form is sent, so they must
     * be set before OK can be pressed.
     */
    private EditText txtName, txtEmail, txtPassword, txtCPF, txtDateBorn, txtPhone;
    /**
     * The region and city rows are shown or hidden by the country listener, and that visibility
     * also decides whether their values are sent.
     */
    private Spinner spinnerCountry, spinnerEducation, spinnerCity, spinnerRegion, spinnerProfession;
    /**
     * Application object that supplies the stored backgrounds and, through getDatasourcereadonly,
     * the register URL.
     */
    private MavenFlipApp App;
    private Context context;

    public RegisterDialog() {
    }

    /**
     * Used when the caller builds the dialog directly; it caches the context and application so
     * onCreateDialog can skip the lookup.
     */
    @SuppressLint("ValidFragment")
    public RegisterDialog(Context ctx) {
        this.context = ctx;
        App = (MavenFlipApp) ctx.getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null) { // made again by the framework, as after a rotation
            context = getActivity();
            App = (MavenFlipApp) context.getApplicationContext();
        }
        //Get the layout inflator
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_register, null);

        // Portrait uses App.background and landscape uses App.backgroundLand, and either is
        // skipped when null, leaving the layout's own image; the swap only runs above API level
        // 15.
        int orientation = this.getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (!landscape) {
                if (App.background != null) {
                    ((ImageView) v.findViewById(R.id.fundo)).setImageDrawable(App.background);
                }
            } else {
                if (App.backgroundLand != null) {
                    ((ImageView) v.findViewById(R.id.fundo)).setImageDrawable(App.backgroundLand);
                }
            }
        }

        spinnerCountry = (Spinner) v.findViewById(R.id.spinnerCountry);
        spinnerEducation = (Spinner) v.findViewById(R.id.spinnerEducation);
        spinnerRegion = (Spinner) v.findViewById(R.id.spinnerRegion);
        spinnerCity = (Spinner) v.findViewById(R.id.spinnerCity);
        spinnerProfession = (Spinner) v.findViewById(R.id.spinnerProfession);

        txtName = (EditText) v.findViewById(R.id.editName);
        txtEmail = (EditText) v.findViewById(R.id.editEmail);
        txtPassword = (EditText) v.findViewById(R.id.editPassword);
        txtCPF = (EditText) v.findViewById(R.id.editCpf);
        txtDateBorn = (EditText) v.findViewById(R.id.editDateBorn);
        txtPhone = (EditText) v.findViewById(R.id.editPhone);

        // Each mask is a listener that runs on every text change; the CPF field gets a second
        // pattern, while phone and date pass an empty one.
        txtCPF.addTextChangedListener(Mask.insert("###.###.###-##", "##.###.###/####-##", txtCPF));
        txtPhone.addTextChangedListener(Mask.insert("(##)####-#####", "", txtPhone));
        txtDateBorn.addTextChangedListener(Mask.insert("##/##/####", "", txtDateBorn));

        Button btOk = (Button) v.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the form in the background; the reply is shown in an alert from the task's
                // onPostExecute.
                new postRegister(context).execute();
            }
        });

        Button btCancel = (Button) v.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterDialog.this.dismiss();
            }
        });

        // The three top-level lists have no parent, so they pass id 0, which makes the task leave
        // param out of the URL and cache to files such as field-PAISES-0.xml.
        new loadingComboOptions(context, "PAISES", 0, spinnerCountry, R.string.country).execute();
        new loadingComboOptions(context, "ESCOLARIDADES", 0, spinnerEducation, R.string.education).execute();
        new loadingComboOptions(context, "PROFISSOES", 0, spinnerProfession, R.string.profession).execute();

        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The match is a lowercase substring test on the selected item's name, so "Brasil"
                // and "BRASIL" both qualify; any other name hides the rows again, which also drops
                // their values from the POST.
                if (((Field) parent.getAdapter().getItem(position)).getName().toLowerCase().contains("brasil")) {
                    ((LinearLayout) txtCPF.getParent()).setVisibility(View.VISIBLE);
                    ((LinearLayout) spinnerCity.getParent()).setVisibility(View.VISIBLE);
                    ((LinearLayout) spinnerRegion.getParent()).setVisibility(View.VISIBLE);
                    // Regions are fetched with the adapter's id for the chosen country as parent,
                    // e.g. id 30 gives tipo=ESTADOS&param=30 and a cache file
                    // field-ESTADOS-30.xml.
                    new loadingComboOptions(context, "ESTADOS", (int) id, spinnerRegion, R.string.region).execute();
                } else {
                    ((LinearLayout) txtCPF.getParent()).setVisibility(View.GONE);
                    ((LinearLayout) spinnerCity.getParent()).setVisibility(View.GONE);
                    ((LinearLayout) spinnerRegion.getParent()).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cities reload on each region pick, keyed by the region item's id, and the city
                // spinner's adapter is replaced when the task finishes; an id of zero or below
                // drops param from the URL.
                new loadingComboOptions(context, "CIDADES", (int) id, spinnerCity, R.string.city).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(v).create();
    }

    /**
     * Posts a user and password to the login webservice URL from resources and reports true or
     * false to the hosting activity; the progress dialog from onPreExecute cannot be cancelled and
     * stays until onPostExecute dismisses it.
     */
    private class loginASync extends AsyncTask<String, Void, Boolean> {
        Context context;
        ProgressDialog progressDialog;
        String user, password;

        public loginASync(Context context, String user, String password) {
            this.context = context;
            this.password = password;
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean resposta = false;
            try {
                String URLwebservice = context.getResources().getString(R.string.loginWebservice);
                URL url = new URL(URLwebservice);

                URLConnection conn = url.openConnection();
                // Read timeout 10 s and connect timeout 15 s; a timeout throws into the outer
                // catch, giving false.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.connect();
                // The user and password go in the POST body, out of the URL
                conn.getOutputStream().write(("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));

                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                try {
                    String line = null;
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

                // Lines are joined with "\n" and then trimmed, so surrounding whitespace is
                // ignored; "1" or any case of "true" counts as success, e.g. " TRUE\n" trims to
                // "TRUE" and passes.
                String response = sb.toString().trim();
                if (response.equals("1") || response.equals("True") || response.equalsIgnoreCase("true")) {
                    resposta = true;
                } else {
                    resposta = false;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    resposta = false;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return resposta;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // The result is delivered only when the task was given a MavenFlipBaseActivity; with
            // any other context the outcome is dropped after the progress dialog closes.
            if (context instanceof MavenFlipBaseActivity)
                ((MavenFlipBaseActivity) context).Login(result, user, password);
        }
    }

    /**
     * Downloads one option list into a private file, parses it and installs it in the given
     * spinner with a placeholder first; rSelected is the string resource for that placeholder's
     * text.
     */
    private class loadingComboOptions extends AsyncTask<Void, Void, ArrayList<Field>> {

        String type;
        int id, rSelected;
        Context context;
        Spinner combo;

        public loadingComboOptions(Context context, String type, int id, Spinner combo, int rSelected) {
            this.context = context;
            this.type = type;
            this.id = id;
            this.combo = combo;
            this.rSelected = rSelected;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<Field> doInBackground(Void... params) {
            ArrayList<Field> fields = null;
            try {
                int count;
                URL url;
                // An id above 0 filters the list by parent; 0 or a negative id fetches the list
                // without param.
                if (id > 0) {
                    url = new URL("http://www.publisher.example/app/campos.jsp?tipo=" + type + "&param=" + id);
                } else {
                    url = new URL("http://www.publisher.example/app/campos.jsp?tipo=" + type);
                }
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.connect();
                InputStream input = new BufferedInputStream(conn.getInputStream());
                // The file name comes from type and id, so each parent id has its own cache, and a
                // new download of the same list overwrites the old file.
                OutputStream output = context.openFileOutput("field-" + type + "-" + id + ".xml", Context.MODE_PRIVATE);

                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Parse the cached file, which may be from an earlier download if this one failed
            try {
                // If the file is missing or parsing throws, fields stays null or without the
                // placeholder, and onPostExecute leaves the spinner unchanged when it is null.
                InputStream fileInputStream = context.openFileInput("field-" + type + "-" + id + ".xml");
                FieldXmlParser parse = new FieldXmlParser();
                fields = parse.parseXml(fileInputStream);

                // The placeholder gets id -1 and the same resource text in all three name fields,
                // so it reads the same whatever name the adapter shows.
                Field placeholder = new Field();
                placeholder.setName(getResources().getString(rSelected));
                placeholder.setNameEs(getResources().getString(rSelected));
                placeholder.setNameEn(getResources().getString(rSelected));
                placeholder.setId(-1);
                fields.add(0, placeholder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fields;
        }

        @Override
        protected void onPostExecute(ArrayList<Field> result) {
            // i starts at 0, the placeholder, and is not reset between the three locale checks, so
            // a check that finds no matching row selects the previous match or the placeholder.
            int i = 0;
            if (combo != null && result != null) {
                Field options[] = result.toArray(new Field[result.size()]);
                combo.setAdapter(new SpinAdapter(context, android.R.layout.simple_spinner_item,
                        options));
                // Only the country list gets a default; the locale string is tested by substring,
                // e.g. "pt_BR" lowercased to "pt_br" matches only the "pt" branch and selects
                // "brasil", while "en_US" selects "united states". Within each loop the last
                // matching row wins.
                if (type.equalsIgnoreCase("PAISES")) {
                    Locale locale = getResources().getConfiguration().locale;
                    if (locale.toString().toLowerCase().contains("pt")) {
                        for (int r = 0; r < options.length; r++) {
                            if (options[r].getName().equalsIgnoreCase("brasil")) {
                                i = r;
                            }
                        }
                        combo.setSelection(i);
                    }
                    if (locale.toString().toLowerCase().contains("es")) {
                        for (int r = 0; r < options.length; r++) {
                            if (options[r].getName().equalsIgnoreCase("espanha")) {
                                i = r;
                            }
                        }
                        combo.setSelection(i);
                    }
                    if (locale.toString().toLowerCase().contains("en")) {
                        for (int r = 0; r < options.length; r++) {
                            if (options[r].getName().equalsIgnoreCase("united states")) {
                                i = r;
                            }
                        }
                        combo.setSelection(i);
                    }
                }
            }
        }
    }

    /**
     * Collects the form into URL-encoded POST fields, sends them to the register URL from the
     * app's read-only datasource config, and returns the response body, or "ERRO" if anything
     * throws.
     */
    private class postRegister extends AsyncTask<Void, Void, String> {

        String type;
        int id;
        Context context;
        Spinner combo;
        MavenFlipApp App;

        public postRegister(Context context) {
            this.context = context;
            this.App = RegisterDialog.this.App;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            String xml = "ERRO";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                // The URL is read from config each time the form is sent.
                String url = App.getDatasourcereadonly().getConfig("registerUrl");
                HttpPost httppost = new HttpPost(url);
                // The 2 is only the initial capacity; the list grows to hold every field added
                // below.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                Locale locale = getResources().getConfiguration().locale;
                nameValuePairs.add(new BasicNameValuePair("idioma", locale.getLanguage()));
                nameValuePairs.add(new BasicNameValuePair("cd", getResources().getString(R.string.cd)));
                nameValuePairs.add(new BasicNameValuePair("ep", getResources().getString(R.string.ep)));
                nameValuePairs.add(new BasicNameValuePair("nome", txtName.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("email", txtEmail.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("senha", txtPassword.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("dataNascimento", txtDateBorn.getText().toString()));
                // CPF or CNPJ, region and city are sent only when their rows are visible, which
                // the country listener allows only for a name containing "brasil".
                if(((LinearLayout) txtCPF.getParent()).getVisibility() == View.VISIBLE)
                    nameValuePairs.add(new BasicNameValuePair("cpfCnpj", txtCPF.getText().toString()));
                // Spinner choices are sent as the selected item ids from their adapters, written
                // as decimal strings.
                nameValuePairs.add(new BasicNameValuePair("idProfissao", String.valueOf(spinnerProfession.getSelectedItemId())));
                nameValuePairs.add(new BasicNameValuePair("idEscolaridade", String.valueOf(spinnerEducation.getSelectedItemId())));
                nameValuePairs.add(new BasicNameValuePair("idPais", String.valueOf(spinnerCountry.getSelectedItemId())));
                if(((LinearLayout) spinnerRegion.getParent()).getVisibility() == View.VISIBLE)
                    nameValuePairs.add(new BasicNameValuePair("idEstado", String.valueOf(spinnerRegion.getSelectedItemId())));
                if(((LinearLayout) spinnerCity.getParent()).getVisibility() == View.VISIBLE)
                    nameValuePairs.add(new BasicNameValuePair("idCidade", String.valueOf(spinnerCity.getSelectedItemId())));
                String phone = txtPhone.getText().toString();
                // Phone is masked as "(##)####-#####": the two digits in parentheses are the area code
                // An empty or partly typed phone, too short for the mask, is sent empty
                nameValuePairs.add(new BasicNameValuePair("dddTelefone", phone.length() < 4 ? "" : phone.substring(1, 3)));
                nameValuePairs.add(new BasicNameValuePair("telefone", phone.length() < 4 ? "" : phone.substring(4, phone.length())));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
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
                System.out.println("RETORNO DA CRIACAO: "+ sb.toString());
                // The body keeps a "\n" after each line, untrimmed; onPostExecute only searches
                // and strips markers in it.
                xml = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return xml;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success is a substring test, so "OK" anywhere in the reply closes the dialog once
            // the alert's button is pressed; e.g. "OK-welcome" shows "welcome" and closes, while
            // "ERRO:bad email" shows "bad email" and keeps the form open. The fallback "ERRO" has
            // no colon, so it is shown unchanged.
            final Boolean close = result.contains("OK");
            String message = result.replace("ERRO:", "").replace("OK-", "");
            new AlertDialog.Builder(context).setTitle(R.string.processing).setMessage(message).
            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(close) {
                                RegisterDialog.this.dismiss();
                            }
                        }
                    }
            ).show();
        }
    }
}
