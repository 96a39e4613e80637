package com.maven.mavenflip.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask for an EditText: '#' takes one digit, any other character is copied as it is.
 * When altMask is not empty and more digits are typed than mask has places, altMask is used.
 */
public abstract class Mask {

	public static String unmask(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	private static int places(String mask) {
		int n = 0;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == '#') n++;
		}
		return n;
	}

	public static String format(String mask, String altMask, String text) {
		String digits = unmask(text);
		String m = mask;
		if (altMask != null && altMask.length() > 0 && digits.length() > places(mask)) {
			m = altMask;
		}
		StringBuilder out = new StringBuilder();
		int d = 0;
		for (int i = 0; i < m.length() && d < digits.length(); i++) {
			char c = m.charAt(i);
			if (c == '#') {
				out.append(digits.charAt(d++));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static TextWatcher insert(final String mask, final String altMask, final EditText field) {
		return new TextWatcher() {
			private boolean isUpdating;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isUpdating) return;
				String formatted = format(mask, altMask, s.toString());
				if (formatted.equals(s.toString())) return;
				isUpdating = true;
				field.setText(formatted);
				field.setSelection(formatted.length());
				isUpdating = false;
			}
		};
	}
}
