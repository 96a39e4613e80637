/*
 * Lists issues that carry notes. Each cell shows the thumbnail of the page chosen by firstPage,
 * the issue title and a plural count from countNotes, and a tap asks the hosting
 * MavenFlipBaseActivity to open the issue at that page. Both helpers read the post-its already
 * attached to the issue's pages, as Repository.getAllPostIts loads them, so nothing is queried
 * here.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * One cell per issue with post-its: the thumbnail of its first page with post-its, the issue
 * title and the number of notes. A tap opens the issue at that page.
 */
public class PostItAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<Issue> issues;

	public PostItAdapter(Context c, ArrayList<Issue> issues) {
		this.ctx = c;
		this.issues = issues;
	}

	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int position) {
		return issues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return issues.get(position).getDbId();
	}

	/**
	 * Returns the first page in list order that has at least one note. If no page has notes it
	 * returns the first page, and it returns null when the issue has no pages.
	 */
	private static Page firstPage(Issue issue) {
		if (issue.getPages() == null) return null;
		for (Page page : issue.getPages()) {
			if (page.getPostIt() != null && page.getPostIt().size() > 0) return page;
		}
		return issue.getPages().size() > 0 ? issue.getPages().get(0) : null;
	}

	/**
	 * For example, pages with 2 notes, no list and 3 notes give 5; a null list counts as 0.
	 */
	private static int countNotes(Issue issue) {
		int n = 0;
		if (issue.getPages() == null) return n;
		for (Page page : issue.getPages()) {
			if (page.getPostIt() != null) n += page.getPostIt().size();
		}
		return n;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Issue issue = issues.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_postit, parent, false);
		}
		final Page page = firstPage(issue);

		ImageView mImageView = (ImageView) convertView.findViewById(R.id.postitThumb);
		if (page != null) {
			// For example, cd "abc", ed "4" and pageId 12 give <filesDir>/abc/4/12THUMB.
			File file = new File(ctx.getFilesDir() + "/" + issue.getCd() + "/" + issue.getEd() + "/" + page.getPageId() + "THUMB");
			Picasso.with(ctx).load(file).into(mImageView);
		} else {
			Picasso.with(ctx).cancelRequest(mImageView);
			mImageView.setImageResource(R.drawable.thumb_page_esp);
		}

		((TextView) convertView.findViewById(R.id.postitTitle)).setText(issue.getTitulo());
		// getQuantityString picks the plural form for notes and also formats notes into the text.
		int notes = countNotes(issue);
		((TextView) convertView.findViewById(R.id.postitCount)).setText(
				ctx.getResources().getQuantityString(R.plurals.postit_notes, notes, notes));

		convertView.setBackgroundColor(Color.TRANSPARENT);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a context that is not a MavenFlipBaseActivity, the tap does nothing.
				if (ctx instanceof MavenFlipBaseActivity) {
					if (page != null) {
						((MavenFlipBaseActivity) ctx).openIssue(issue.getDbId(), page.getPageId());
					} else {
						((MavenFlipBaseActivity) ctx).openIssue(issue.getDbId());
					}
				}
			}
		});
		return convertView;
	}
}
