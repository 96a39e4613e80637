/*
 * Binds a list of issues to view_issue rows, each row standing for the first page of its issue. A
 * row shows that page's locally stored thumbnail, the issue title and edition line, a view button
 * and a favourite icon. The button and icon carry their Issue as a tag, and the shared listeners
 * read it back to act on page zero. The favourite listener reloads that page from the repository
 * and writes its flipped flag back. The view button asks the hosting MavenFlipBaseActivity to open
 * the issue together with that page's id.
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

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FavPagesAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<Issue> issues;
	private Repository datasource;

	public FavPagesAdapter(Context c,ArrayList<Issue> issues) {
		this.ctx=c;
		this.issues=issues;
		// The application object must be a MavenFlipApp or this cast throws; the repository kept
		// here is what the favourite listener reads and updates pages through.
		datasource=((MavenFlipApp) c.getApplicationContext()).getDatasourcereadonly();
	}

	public interface CustomListListener {
		void onIssueClick(Issue issue);
		void onButtonClick(Issue issue);
		void onFavClick(Issue issue);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Issue actualIssue = issues.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.view_issue, parent,false);
		}
		TextView bt=(TextView)convertView.findViewById(R.id.button);
		bt.setText( ctx.getResources().getText(R.string.view) );
		bt.setBackgroundResource(R.drawable.tag_ver);
		
		TextView tx = ((TextView)convertView.findViewById(R.id.title));
		
		if(actualIssue.getDataText()!=null && actualIssue.getDataText().length()>0){
			((TextView)convertView.findViewById(R.id.ed_data)).setText("Ed. "+actualIssue.getNumero()+" | "+actualIssue.getDataText());
			convertView.findViewById(R.id.ed_data).setVisibility(View.VISIBLE); // a recycled row may have hidden it
			}
		else{
			((TextView)convertView.findViewById(R.id.ed_data)).setVisibility(View.INVISIBLE);
			}
		// thumbnail of the first favourite page, stored under <filesDir>/<cd>/<ed>/
		String path=this.ctx.getFilesDir()+"/"+actualIssue.getCd()+"/"+actualIssue.getEd()+"/";
		// Every issue must hold at least one page, because the path, the favourite toggle and the
		// view button all use page zero. For cd "a", ed "b" and page id 7 the file read is
		// <filesDir>/a/b/7THUMB.
		path+=actualIssue.getPages().get(0).getPageId()+"THUMB";
		File file = new File(path);
		
		
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
		
		Picasso.with(ctx).
		load(file).
		into(mImageView);
		

		tx.setText(actualIssue.getTitulo());
		if(this.ctx instanceof NewsStandActivity || this.ctx instanceof MyDownloadsActivity){
			convertView.setBackgroundColor(Color.parseColor("#00000000"));
		}
		convertView.setTag(actualIssue.getDbId());
						
	
		ImageView fav = (ImageView) convertView.findViewById(R.id.fav);
		// The icon is reset to the favourited drawable on every bind, whatever the page's stored
		// flag; only a tap changes it.
		fav.setImageResource(R.drawable.botaofavoritarrevista);
		fav.setOnClickListener(mButtonFav);
		fav.setTag(actualIssue);

		bt.setTag(actualIssue);
		bt.setOnClickListener(mButtonButton);

		return convertView;
	}

	public View.OnClickListener mButtonIssue	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue=(Issue)v.getTag();

			((MavenFlipBaseActivity)ctx).openIssue(issue.getDbId());

		}
	};

	public View.OnClickListener mButtonFav 		= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Issue issue=(Issue)v.getTag();

			// Reloads the page by database id so the flag flipped is the stored one rather than
			// the copy inside the issue. Flag 0 becomes 1 with the favourited drawable, and any
			// other value becomes 0 with the dimmed one, before the page is written back.
			Page page = datasource.getPage( issue.getPages().get(0).getDbId() );
			if(page.getFavority()==0){
				((ImageView)v).setImageResource(R.drawable.botaofavoritarrevista);
				page.setFavority(1);
			}else{
				((ImageView)v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
				page.setFavority(0);
			}

			datasource.updatePage(page);

		}
	};

	/**
	 * Passes the first page's id along with the issue id, so the opened issue is tied to the page
	 * this row stands for.
	 */
	public View.OnClickListener mButtonButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue=(Issue)v.getTag();
			((MavenFlipBaseActivity) ctx).openIssue(issue.getDbId(), issue.getPages().get(0).getPageId() );
		}
	};

}
