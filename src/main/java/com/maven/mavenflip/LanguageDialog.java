/*
 * Builds a single-choice dialog from the codes in R.array.locale_array, naming each language in
 * that language and checking the one that matches the current configuration. The names and codes
 * arrays share indexes, so a tap maps straight back to its code, which goes to saveLanguage after
 * the dialog closes. The host activity comes from the constructor or, after a rebuild through the
 * empty constructor, from getActivity.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.Locale;

/**
 * Lists the languages of R.array.locale_array, each by its own name; a choice is handed to
 * the activity's saveLanguage.
 */
public class LanguageDialog extends DialogFragment {
	private MavenFlipBaseActivity activity;

	/**
	 * The framework recreates fragments through this constructor, which leaves activity null until
	 * onCreateDialog fills it.
	 */
	public LanguageDialog() {
	}

	@SuppressLint("ValidFragment")
	public LanguageDialog(MavenFlipBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (activity == null) {
			activity = (MavenFlipBaseActivity) getActivity();
		}
		final String[] codes = activity.getResources().getStringArray(R.array.locale_array);
		String current = activity.getResources().getConfiguration().locale.getLanguage();
		String[] names = new String[codes.length];
		// Stays -1, which checks no row, when the current language is not in the array.
		int checked = -1;
		for (int i = 0; i < codes.length; i++) {
			Locale locale = new Locale(codes[i]);
			String name = locale.getDisplayLanguage(locale);
			if (name.length() > 0) {
				// For example, code "es" gives the display name "español", which is shown as
				// "Español".
				name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
			}
			names[i] = name;
			if (locale.getLanguage().equals(current)) {
				checked = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.language_title);
		builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.saveLanguage(codes[which]);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}
}
