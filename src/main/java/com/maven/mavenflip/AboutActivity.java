/*
 * Fills the about screen from the running package: the app label from its application info, the
 * version name formatted into R.string.about_version, and the fixed about text, with an up arrow
 * in the action bar.
 */
package com.maven.mavenflip;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

/**
 * App name, version name and a short text about the app.
 */
public class AboutActivity extends MavenFlipBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		viewBackground = findViewById(R.id.linearLayout);

		((TextView) findViewById(R.id.aboutName)).setText(getApplicationInfo().loadLabel(getPackageManager()));

		// Starts empty so that a failed package lookup still formats the version line, just
		// without a number.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName may be null when none is declared, and formatting null would print the word
		// "null".
		if (version == null) version = "";
		((TextView) findViewById(R.id.aboutVersion)).setText(getResources().getString(R.string.about_version, version));
		((TextView) findViewById(R.id.aboutText)).setText(R.string.about_text);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
