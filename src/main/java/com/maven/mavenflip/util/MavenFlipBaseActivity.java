/*
 * Provides a shared Activity base that the app's screens extend. onCreate caches the application
 * object and its read-only repository, records whether the screen started in landscape, and may
 * switch to a light theme. onStart paints the matching background onto viewBackground, which
 * subclasses must assign before onStart runs, and sends an analytics screen view. The
 * application's current-activity pointer is set in onResume and cleared on pause or destroy only
 * while it still points here. Menu and click handlers open other screens, show a paged help
 * overlay, handle login, logout and language, and route an issue to its detail screen, the reader
 * or a purchase, with purchase results returning through onActivityResult under request code 1001.
 */
package com.maven.mavenflip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.AboutActivity;
import com.maven.mavenflip.CategoriesActivity;
import com.maven.mavenflip.CategoryActivity;
import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.IssueDetailActivity;
import com.maven.mavenflip.LanguageDialog;
import com.maven.mavenflip.LoginDialogNew;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.PublishActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.adapter.HelpAdapter;
import com.maven.mavenflip.adapter.IssueAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Help;
import com.maven.mavenflip.model.Issue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MavenFlipBaseActivity extends Activity {
    /**
     * Orientation captured once in onCreate; onStart uses it to choose between App.background and
     * App.backgroundLand, so a later rotation does not change the choice.
     */
    public boolean landscapeStart;
    public static Tracker easyTracker;
    /**
     * Subclasses set this after setContentView in their own onCreate; if it is still null when
     * onStart runs, no background is applied.
     */
    public View viewBackground;
    private ViewPager vHelpPager;
    /**
     * The page indicator currently drawn as selected; page changes and indicator taps dim it
     * before moving the selection to the new indicator.
     */
    private ImageView lastHelpPage;
    private Repository datasource;
    protected MavenFlipApp App;
    private View selectView;
    private int selectPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App = (MavenFlipApp) getApplicationContext();
        // Kept for the activity's lifetime; the language, issue-opening and purchase methods below
        // read and write through it.
        datasource = App.getDatasourcereadonly();

        int orientation = getResources().getConfiguration().orientation;

        landscapeStart = orientation == Configuration.ORIENTATION_LANDSCAPE;

        // getThemeResId is looked up by reflection; if the method is absent or the call fails, the
        // exception is printed and the current theme is kept.
        try {
            Method m = ContextThemeWrapper.class.getMethod("getThemeResId");
            m.setAccessible(true);

            // Switch to the light theme when the white system bar is requested on the default app theme
            if (App.mavenTheme != null &&
                    App.mavenTheme.getSystemBarWhite() &&
                    (Integer) m.invoke(this) == R.style.AppTheme) {
                // Because this runs inside onCreate, before a subclass calls setContentView, views
                // inflated afterward use the light theme.
                setTheme(android.R.style.Theme_Holo_Light);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        // View.setBackground exists only from API 16 (Jelly Bean), so on older releases no
        // background is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!landscapeStart) {
                if (App.background != null && viewBackground != null)
                    viewBackground.setBackground(App.background);
            } else {
                if (App.backgroundLand != null && viewBackground != null)
                    viewBackground.setBackground(App.backgroundLand);
            }

        }
        super.onStart();
        // Send a screen view when the Activity is displayed to the user.

        try {
            // The screen name is the runtime subclass's simple name, e.g. PhotosActivity; any
            // failure getting or sending the hit is printed and ignored so the screen still
            // starts.
            Tracker t = App.getTracker(MavenFlipApp.TrackerName.APP_TRACKER);
            t.setScreenName(getClass().getSimpleName());
            t.send(new HitBuilders.ScreenViewBuilder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login's background task later reads this pointer to refresh an IssueDetailActivity that
        // is on screen.
        App.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        clearReferences();
        super.onDestroy();
    }

    /**
     * Clears the app-wide pointer only when it still refers to this instance, so when this
     * activity is destroyed after another one has resumed and registered itself, that registration
     * is kept.
     */
    private void clearReferences() {
        Activity currActivity = App.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            App.setCurrentActivity(null);
    }

    public void openAbout(MenuItem item) {

        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);

    }

    public void openNews(MenuItem item) {

        Intent intent = new Intent(this, NewsActivity.class);
        startActivity(intent);

    }


    /**
     * Reads a static int field named variableName from class c by reflection, e.g.
     * getResId("page3", R.id.class) returns the value of R.id.page3; returns -1 when no such field
     * exists or it cannot be read.
     */
    public static int getResId(String variableName, Class<?> c) {

        int resId = -1;

        try {
            Field idField = c.getDeclaredField(variableName);
            resId = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resId;
    }

    public void openHelp(MenuItem item) {
        // With a non-null root, inflate attaches the help layout to activity_view and returns that
        // root, so the lookups below search the whole container.
        View v = getLayoutInflater().inflate(R.layout.help_newsstand, (ViewGroup) findViewById(R.id.activity_view));

        // News stand, publish and issue-list screens get the store help pages; every other screen
        // gets the reader help pages.
        if ((this instanceof NewsStandActivity) || (this instanceof PublishActivity) ||
                (this instanceof IssueActivity)) {
            RelativeLayout helpLayout = (RelativeLayout) v.findViewById(R.id.help);
            lastHelpPage = (ImageView) v.findViewById(R.id.page1);

            ArrayList<Help> ArrayHelp = new ArrayList<Help>();
            ArrayHelp.add(new Help(1, getResources().getString(R.string.help_title_1), 0,
                    R.drawable.help_back_01, getResources().getString(R.string.help_text_1)));
            ArrayHelp.add(new Help(2, getResources().getString(R.string.help_title_2), R.drawable.help_iconprocura,
                    R.drawable.help_back_02, getResources().getString(R.string.help_text_2)));
            ArrayHelp.add(new Help(3, getResources().getString(R.string.help_title_3), R.drawable.help_iconmeusdownloads,
                    R.drawable.help_back_03, getResources().getString(R.string.help_text_3)));
            ArrayHelp.add(new Help(4, getResources().getString(R.string.help_title_4), R.drawable.help_iconajuda,
                    R.drawable.help_back_04, getResources().getString(R.string.help_text_4)));

            ((View) v.findViewById(R.id.page5).getParent()).setVisibility(View.GONE);
            ((View) v.findViewById(R.id.page6).getParent()).setVisibility(View.GONE);
            ((View) v.findViewById(R.id.page7).getParent()).setVisibility(View.GONE);

            // With both flags set there are six pages (5 login, 6 news); with only one flag, its
            // single page is numbered 5 to line up with the fifth indicator, and the news-only
            // page reuses help_back_05.
            if (App.loginOn && App.newsOn) {
                ((View) v.findViewById(R.id.page5).getParent()).setVisibility(View.VISIBLE);
                ((View) v.findViewById(R.id.page6).getParent()).setVisibility(View.VISIBLE);
                ArrayHelp.add(new Help(5, getResources().getString(R.string.help_title_5), R.drawable.help_iconlogin,
                        R.drawable.help_back_05, getResources().getString(R.string.help_text_5)));
                ArrayHelp.add(new Help(6, getResources().getString(R.string.help_title_6), R.drawable.help_iconnoticia,
                        R.drawable.help_back_06, getResources().getString(R.string.help_text_6)));
            } else if (App.loginOn) {
                ((View) v.findViewById(R.id.page5).getParent()).setVisibility(View.VISIBLE);
                ArrayHelp.add(new Help(5, getResources().getString(R.string.help_title_5), R.drawable.help_iconlogin,
                        R.drawable.help_back_05, getResources().getString(R.string.help_text_5)));
            } else if (App.newsOn) {
                ((View) v.findViewById(R.id.page5).getParent()).setVisibility(View.VISIBLE);
                ArrayHelp.add(new Help(5, getResources().getString(R.string.help_title_6), R.drawable.help_iconnoticia,
                        R.drawable.help_back_05, getResources().getString(R.string.help_text_6)));
            }

            // On layouts whose tablet string is not "true", every page's background is replaced by
            // the single help_back drawable.
            if (!getResources().getString(R.string.tablet).equalsIgnoreCase("true")) {
                for (int h = 0; h < ArrayHelp.size(); h++) {
                    Help help = ArrayHelp.get(h);
                    help.setBackground(R.drawable.help_back);
                    ArrayHelp.set(h, help);
                }
            }

            // The pager sits inside the help layout, so its parent also holds the pageN indicators
            // that onPageSelected looks up.
            vHelpPager = (ViewPager) helpLayout.findViewById(R.id.pager);
            vHelpPager.setAdapter(new HelpAdapter(this, ArrayHelp));

        } else {
            RelativeLayout helpLayout = (RelativeLayout) v.findViewById(R.id.help);
            lastHelpPage = (ImageView) v.findViewById(R.id.page1);


            ArrayList<Help> ArrayHelp = new ArrayList<Help>();
            // Reader help always has seven pages, matching indicators page1 to page7, so none are
            // hidden here.
            ArrayHelp.add(new Help(1, getResources().getString(R.string.help_v_title_1), 0, R.drawable.help_back_ext_01, getResources().getString(R.string.help_v_text_1)));
            ArrayHelp.add(new Help(2, getResources().getString(R.string.help_v_title_2), 0, R.drawable.help_back_ext_02, getResources().getString(R.string.help_v_text_2)));
            ArrayHelp.add(new Help(3, getResources().getString(R.string.help_v_title_3), R.drawable.help_iconnotas, R.drawable.help_back_03, getResources().getString(R.string.help_v_text_3)));
            ArrayHelp.add(new Help(4, getResources().getString(R.string.help_v_title_4), R.drawable.help_iconmidias, R.drawable.help_back_04, getResources().getString(R.string.help_v_text_4)));
            ArrayHelp.add(new Help(5, getResources().getString(R.string.help_v_title_5), R.drawable.help_iconplay, R.drawable.help_back_05, getResources().getString(R.string.help_v_text_5)));
            ArrayHelp.add(new Help(6, getResources().getString(R.string.help_v_title_6), R.drawable.help_iconindice, R.drawable.help_back_06, getResources().getString(R.string.help_v_text_6)));
            ArrayHelp.add(new Help(7, getResources().getString(R.string.help_v_title_7), R.drawable.help_iconirpara, R.drawable.help_back_07, getResources().getString(R.string.help_v_text_7)));


            if (!getResources().getString(R.string.tablet).equalsIgnoreCase("true")) {
                for (int h = 0; h < ArrayHelp.size(); h++) {
                    Help help = ArrayHelp.get(h);
                    // The first two pages keep an ext-style background on phones, while the rest
                    // use help_back.
                    if (h < 2)
                        help.setBackground(R.drawable.help_back_ext);
                    else
                        help.setBackground(R.drawable.help_back);

                    ArrayHelp.set(h, help);
                }
            }

            vHelpPager = (ViewPager) helpLayout.findViewById(R.id.pager);
            vHelpPager.setAdapter(new HelpAdapter(this, ArrayHelp));
        }

        vHelpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the zero-based position to the one-based indicator id, e.g. position 2
                // gives "page3"; it lights the new indicator, dims the previous one, then
                // remembers the new one. If the indicator is not found, the exception is printed
                // and lastHelpPage keeps its old value.
                try {
                    ((ImageView) ((ViewGroup) vHelpPager.getParent())
                            .findViewById(getResId("page" + (position + 1), R.id.class)))
                            .setImageResource(R.drawable.help_picker);

                    lastHelpPage.setImageResource(R.drawable.help_pickerdesativado);
                    lastHelpPage = (ImageView) ((ViewGroup) vHelpPager.getParent())
                            .findViewById(getResId("page" + (position + 1), R.id.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    public void closeHelp(View v) {
        // Detaches the help overlay from its parent; this is the handler for the overlay's close
        // control.
        View help = findViewById(R.id.help);
        ((ViewGroup) help.getParent()).removeView(help);
    }

    public void clickHelp(View v) {
        // Indicator views carry their one-based page number as a String tag, e.g. tag "4" moves
        // the pager to index 3; a non-numeric tag throws NumberFormatException.
        int page = Integer.valueOf((String) v.getTag());
        vHelpPager.setCurrentItem(page - 1, true);
        lastHelpPage.setImageResource(R.drawable.help_pickerdesativado);
        ((ImageView) v).setImageResource(R.drawable.help_picker);
        lastHelpPage = (ImageView) v;
    }

    public void openMyDownloads(MenuItem item) {
        Intent intent = new Intent(this, MyDownloadsActivity.class);
        startActivity(intent);

    }

    /**
     * Builds a full-screen HTML page that scales the image to 100% of the width in portrait or of
     * the height in landscape; an empty link gives a plain centred image, any other link wraps the
     * image in an anchor. link must not be null, since equals is called on it.
     */
    public String HtmlBanner(String image, String link, boolean landscape) {
        String proportion = "width";
        if (landscape)
            proportion = "height";
        if (link.equals("")) {
            return "<html><body style='margin:0px'><div style='max-width: 100%;max-height: 100%;bottom: 0;left: 0;margin: auto;overflow: auto;position: fixed;right: 0;top: 0;'>" +
                    "<img style=\"display:block;top:50%;margin:-50%;\" src='" + image + "' " + proportion + "='100%' />" +
                    "</div></body></html>";
        } else
            return "<html><body style='margin:0px' width=100%><div style='max-width: 100%;max-height: 100%;bottom: 0;left: 0;margin: auto;overflow: auto;position: fixed;right: 0;top: 0;'>" +
                    "<a href='" + link + "'><img src='" + image + "' " + proportion + "=100% ></a></div></body></html>";
    }

    public void openLogin(MenuItem item) {

        // Passing this activity lets the dialog report its result back through Login.
        DialogFragment newFragment = new LoginDialogNew(this);
        newFragment.show(getFragmentManager(), "login");

    }

    public void openLanguage(MenuItem item) {
        DialogFragment newFragment = new LanguageDialog(this);
        newFragment.show(getFragmentManager(), "language");

    }

    public void saveLanguage(String language) {
        // Stores the choice under the LANGUAGE config key, then relaunches this activity with its
        // original intent.
        datasource.setConfig("LANGUAGE", language);
        restartActivity();
    }


    /**
     * Receives the login dialog's result. On failure an alert is shown whose OK button reopens the
     * login dialog; on success the credentials are saved and download permissions are refreshed
     * off the UI thread.
     */
    public void Login(boolean result, final String user, final String password) {

        if (!result) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    this).create();

            // Setting Dialog Title
            alertDialog.setTitle(R.string.loginError);

            // Setting Dialog Message
            alertDialog.setMessage(getResources().getString(R.string.loginErrorMsg));

            // Setting OK Button
            alertDialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DialogFragment newFragment = new LoginDialogNew(MavenFlipBaseActivity.this);
                    newFragment.show(
                            MavenFlipBaseActivity.this.getFragmentManager(), "login");
                }
            });

            // Showing Alert Message
            alertDialog.show();

        } else {

            // The LOGIN flag, user and password are written on the calling thread before the
            // background refresh starts.
            App.getDatasourcereadonly().setConfig("LOGIN", "TRUE");
            App.isLogin = true;
            App.getDatasourcereadonly().setConfig("USER", user);
            App.getDatasourcereadonly().setConfig("PASSWORD", password);
            // onPostExecute runs on the UI thread once DownloadPermission returns, refreshing this
            // activity's login view, an issue detail screen that is current, and, on list screens,
            // every issue in the grid adapter.
            new AsyncTask() {
                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    updateLogin();
                    if (App.getCurrentActivity() instanceof IssueDetailActivity) {
                        ((IssueDetailActivity) App.getCurrentActivity()).update();
                    }
                    if (MavenFlipBaseActivity.this instanceof ListIssueActivity)
                        ((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).gridViewIssue.getAdapter()).updateAllIssues();

                }

                @Override
                protected Object doInBackground(Object... params) {
                    App.DownloadPermission(getApplicationContext());
                    return null;
                }
            }.execute(null, null, null);

            // The menu and login view are refreshed at once and again after permissions load, so
            // the screen changes before the network work ends.
            invalidateOptionsMenu();
            updateLogin();

        }
    }

    /**
     * Empty hook for subclasses to show login state; Login calls it twice and openLogout once.
     */
    public void updateLogin() {
    }

    public void openLogout(MenuItem item) {

        // Cleared at once so the menu rebuilt by invalidateOptionsMenu already sees the logged-out
        // state, while stored credentials are blanked and permissions reset on a background
        // thread.
        App.isLogin = false;

        new AsyncTask() {
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (MavenFlipBaseActivity.this instanceof ListIssueActivity)
                    ((IssueAdapter) ((ListIssueActivity) MavenFlipBaseActivity.this).gridViewIssue.getAdapter()).updateAllIssues();

            }

            @Override
            protected Object doInBackground(Object... params) {
                App.getDatasourcereadonly().setConfig("LOGIN", "FALSE");
                App.getDatasourcereadonly().setConfig("USER", "");
                App.getDatasourcereadonly().setConfig("PASSWORD", "");
                App.getDatasourcereadonly().updatePermissionLogout();
                return null;
            }
        }.execute(null, null, null);


        invalidateOptionsMenu();
        updateLogin();
    }

    /**
     * Finishing and relaunching with the same intent keeps extras such as id_issue or cd for the
     * new instance.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    public void openPublishs(View v) {
        Intent intent = new Intent(this, PublishActivity.class);
        startActivity(intent);
    }

    public void openCategories(View v) {
        Intent intent = new Intent(this, CategoriesActivity.class);
        startActivity(intent);

    }

    public void openCategory(int id_cat) {
        Intent intent = new Intent(this, CategoryActivity.class);
        Bundle b = new Bundle();
        b.putInt("id_cat", id_cat); //Your id
        intent.putExtras(b); //Put your id to your next Intent
        startActivity(intent);

    }


    public void openpublish(String cd) {

        Intent intent = new Intent(this, IssueActivity.class);
        Bundle b = new Bundle();
        b.putString("cd", cd); //Your id
        intent.putExtras(b); //Put your id to your next Intent
        startActivity(intent);
    }


    public void openIssue(AdapterView<?> parent, View view, int position, long id) {

        // App.pages is cleared first so the next screen does not reuse pages loaded for another
        // issue.
        App.pages = null;
        Issue actualIssue = (Issue) parent.getItemAtPosition(position);
        final TextView view1 = (TextView) view.findViewById(R.id.button);
        selectView = view;
        selectPosition = position;

        // A download status of 0 goes to the detail screen; any other status is handed to
        // openViewIssue.
        if (actualIssue.getDownloadStatus() == 0) {
            Intent intent = new Intent(this, IssueDetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("id_issue", actualIssue.getDbId()); //Your id
            intent.putExtras(b); //Put your id to your next Intent
            stopUpdate();
            startActivity(intent);
        } else {
            openViewIssue(actualIssue.getDbId());

        }
    }


    public void openIssue(int id_issue) {

        App.pages = null;


        // getIssue must find the issue, since its result is used without a null check.
        Issue actualIssue = datasource.getIssue(id_issue);

        if (actualIssue.getDownloadStatus() == 0) {
            Intent intent = new Intent(this, IssueDetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("id_issue", actualIssue.getDbId()); //Your id
            intent.putExtras(b); //Put your id to your next Intent
            stopUpdate();
            startActivity(intent);
        } else {
            openViewIssue(actualIssue.getDbId());

        }
    }

    public void openIssue(int id_issue, int id_page) {

        App.pages = null;


        Issue actualIssue = datasource.getIssue(id_issue);

        // Like openIssue(int), but a non-zero status forwards id_page so the reader can open at
        // that page.
        if (actualIssue.getDownloadStatus() == 0) {
            Intent intent = new Intent(this, IssueDetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("id_issue", actualIssue.getDbId()); //Your id
            intent.putExtras(b); //Put your id to your next Intent
            stopUpdate();
            startActivity(intent);
        } else {
            openViewIssue(actualIssue.getDbId(), id_page);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The action bar's home button behaves like the back key; every other item goes to the
            // platform handler.
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public void openIssueDetail(AdapterView<?> parent, View view, int position, long id) {

        App.pages = null;
        Issue actualIssue = (Issue) parent.getItemAtPosition(position);
        final TextView view1 = (TextView) view.findViewById(R.id.button);
        selectView = view;
        selectPosition = position;


        // Access type is compared in lower case. Example: "Pago" with getBuy() 0 and no login
        // starts a purchase; "assinante" opens only when logged in and otherwise shows the login
        // dialog; anything else, including a paid issue while logged in, opens the reader.
        if ((actualIssue.getAcesso().toLowerCase().equals("pago")) && (actualIssue.getBuy() != 1)
            && !App.isLogin) {
            openIssueBuy(actualIssue.getDbId());
        } else if (actualIssue.getAcesso().toLowerCase().equals("assinante")) {
            if (App.isLogin)
                openViewIssue(actualIssue.getDbId());
            else {
                DialogFragment newFragment = new LoginDialogNew(this);
                newFragment.show(getFragmentManager(), "login");
            }

        } else {
            openViewIssue(actualIssue.getDbId());

        }
    }


    /**
     * Empty; openViewIssue calls it before choosing a screen, and stopUpdate just before each
     * launch.
     */
    private void startUpdate() {

    }

    private void stopUpdate() {

    }

    /**
     * Page 0 means no particular page, so no id_page extra is added.
     */
    public void openViewIssue(int id_issue) {
        openViewIssue(id_issue, 0);
    }

    public void openViewIssue(int id_issue, int id_page) {

        App.pages = null;
        Issue issue = datasource.getIssue(id_issue);

        startUpdate();

        // Status 0 goes to the detail screen; status 30 or more than 20% downloaded opens the
        // reader. Example: 25 of 100 gives 0.25 and opens it, while exactly 20 of 100 gives 0.2
        // and starts nothing. With a maximum of 0, a positive count gives Infinity and opens the
        // reader, and 0/0 gives NaN and does not.
        if (issue.getDownloadStatus() == 0) {
            Intent intent = new Intent(this, IssueDetailActivity.class);
            Bundle b = new Bundle();
            b.putInt("id_issue", issue.getDbId()); //Your id
            intent.putExtras(b); //Put your id to your next Intent
            stopUpdate();
            startActivity(intent);
        } else if (issue.getDownloadStatus() == 30 ||
                ((float) issue.getDownloadActual() / (float) issue.getDownloadMax()) > 0.2) {

            Intent intent = new Intent(this, ViewActivity.class);
            Bundle b = new Bundle();
            b.putInt("id_issue", issue.getDbId()); //Your id
            b.putInt("download", issue.getDownloadStatus()); //Your id
            if (id_page != 0)
                b.putInt("id_page", id_page); //Your id
            intent.putExtras(b); //Put your id to your next Intent
            stopUpdate();
            startActivity(intent);
        }
    }

    /**
     * Asks the billing service for the issue's SKU details; for each entry returned it requests a
     * buy intent and launches it under request code 1001. A non-zero response code or a missing
     * list does nothing, and remote or JSON failures are printed.
     */
    public void openIssueBuy(int id_issue) {
        Issue temp = datasource.getIssue(id_issue);

        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(temp.getSku());
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails;
        try {
            skuDetails = App.mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        object.getString("price");

                        Bundle buyIntentBundle = App.mService.getBuyIntent(3, getPackageName(),
                                sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                        // If the bundle has no BUY_INTENT, the null pending intent throws on the
                        // next line and ends in the generic catch.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), Integer.valueOf(0),
                                Integer.valueOf(0), Integer.valueOf(0));
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the purchase flow's request 1001 is handled; on RESULT_OK the purchased productId
        // is read from INAPP_PURCHASE_DATA, the issue with that SKU is marked bought and saved,
        // then opened in the reader. Other results are ignored.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Issue iTemp = datasource.getIssueBySku(sku);
                    iTemp.setBuy(1);

                    datasource.updateIssuePricePlayBySku(iTemp);
                    openViewIssue(iTemp.getDbId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
