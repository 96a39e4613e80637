/*
 * Result rows of the in-issue word search: a page label from R.string.word_page and the found text
 * run through highlight. The query is fixed at construction and used for every row, and item ids
 * are positions.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.TextItemSearch;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the in-issue word search: the page number and the found text with the query in bold.
 */
public class WordSearchListAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<TextItemSearch> items;
	private String query;

	public WordSearchListAdapter(Context c, ArrayList<TextItemSearch> items, String query) {
		this.ctx = c;
		this.items = items;
		this.query = query;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextItemSearch item = items.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_word, parent, false);
		}
		((TextView) convertView.findViewById(R.id.wordPage)).setText(
				ctx.getResources().getString(R.string.word_page, item.getPageNumber()));
		((TextView) convertView.findViewById(R.id.wordText)).setText(highlight(item.getText(), query));
		return convertView;
	}

	/**
	 * Marks every occurrence of query in text (ignoring case) in bold.
	 */
	public static SpannableString highlight(String text, String query) {
		if (text == null) text = "";
		SpannableString result = new SpannableString(text);
		// A null or blank query returns the text unstyled.
		if (query == null || query.trim().length() == 0) return result;
		String lowerText = text.toLowerCase(Locale.getDefault());
		// The query is trimmed, so "rio " matches like "rio".
		String lowerQuery = query.trim().toLowerCase(Locale.getDefault());
		// Lowercasing can change a string's length; for example, "İ" lowercases to two chars
		// outside a Turkish locale. Offsets in lowerText would then not line up with text, so
		// nothing is bolded.
		if (lowerText.length() != text.length()) return result;
		int start = lowerText.indexOf(lowerQuery);
		while (start >= 0) {
			int end = start + lowerQuery.length();
			result.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes at the end of each match, so matches never overlap. Text "Rio
			// rio" with query "rio" bolds [0,3) and [4,7), and text "aaa" with query "aa" bolds
			// only [0,2).
			start = lowerText.indexOf(lowerQuery, end);
		}
		return result;
	}
}
