/*
 * Binds catalogue issues to view_issue rows, matching each row's button, progress bar, favourite
 * icon and cover to the issue's access type, purchase and login state, and download progress. Row
 * views carry their Issue as a tag, so the shared listeners work from the tapped view alone. A
 * cover tap opens the issue unless a favourite touch is under way, which the disabledClick flag
 * passes between them. updateIssues and updateAllIssues refresh download progress from the
 * repository, the latter posting its redraw to the UI thread. Inside MyDownloadsActivity, rows
 * also gain a long-press delete, and favourite changes refresh that activity's grids.
 */
package com.maven.mavenflip.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class IssueAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Issue> issues;
	private Repository datasource;
	private MavenFlipApp App;
	/**
	 * Raised while a finger is down on a favourite icon and cleared when it lifts, so the cover
	 * click listener skips opening the issue during that gesture.
	 */
	private boolean disabledClick=false;
	

	public IssueAdapter(Context c,ArrayList<Issue> issues) {
		this.context=c;
		this.issues=issues;
		// Both casts require the application object to be a MavenFlipApp; the repository comes
		// from its getDatasourcereadonly.
		App=((MavenFlipApp) c.getApplicationContext());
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
	
	public void setDisabledClick(boolean disabledClick){
		this.disabledClick=disabledClick;
	}
	
	public boolean isDisabledClick(){
		return this.disabledClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Issue actualIssue = issues.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_issue, parent,false);
		}
		ProgressBar Andamento =(ProgressBar)convertView.findViewById(R.id.progressBar);
		LinearLayout llDownload =(LinearLayout)convertView.findViewById(R.id.llDownload);
		TextView bt=(TextView)convertView.findViewById(R.id.button);
		ImageView btCancel=(ImageView)convertView.findViewById(R.id.btCancel);
		
		// Status 0 picks the button label and background from the access string, compared in lower
		// case: "free", then "assinante" split by App.isPermission, then "pago" split by getBuy().
		// Any other string leaves the button as the recycled row had it.
		if(actualIssue.getDownloadStatus()==0){

			if(actualIssue.getAcesso().toLowerCase().equals( "free" )){
				bt.setText( context.getResources().getText(R.string.priceFree) );
				bt.setBackgroundResource(R.drawable.tag_free);
			}else if(actualIssue.getAcesso().toLowerCase().equals("assinante") && App.isPermission==false){
				if(((MavenFlipApp)context.getApplicationContext()).isLogin){
					bt.setText( context.getResources().getText(R.string.download) );
					bt.setBackgroundResource(R.drawable.tag_comprada);
				}else{
					bt.setText( context.getResources().getText(R.string.priceAssinante) );
					bt.setBackgroundResource(R.drawable.tag_assinante);
				}	
				
			}else if(actualIssue.getAcesso().toLowerCase().equals("assinante") && App.isPermission==true){
					// With permission, only buy value 2 together with a login gives the download
					// label; anything else shows the subscriber price on the paid background.
					if(actualIssue.getBuy()==2 && App.isLogin){					
						bt.setText( context.getResources().getText(R.string.download) );
						bt.setBackgroundResource(R.drawable.tag_comprada);
					}else{
						bt.setText( context.getResources().getText(R.string.priceAssinante) );
						bt.setBackgroundResource(R.drawable.tag_paga);
					}
			}else if(actualIssue.getAcesso().toLowerCase().equals( "pago" ) && actualIssue.getBuy()!=1 ){
				if( ((MavenFlipApp)context.getApplicationContext()).isLogin){
					bt.setText( context.getResources().getText(R.string.download) );
					bt.setBackgroundResource(R.drawable.tag_comprada);
				}else{
					bt.setText( context.getResources().getText(R.string.pricePago) );
					bt.setBackgroundResource(R.drawable.tag_paga);
					if(actualIssue.getPricePlay()!=null	&& !actualIssue.getPricePlay().equals("")){
						bt.setText(actualIssue.getPricePlay());
					}else if(actualIssue.getPrice()!=null	&& !actualIssue.getPrice().equals("")){
						bt.setText(actualIssue.getPrice());
					}
				}
			}else if(actualIssue.getAcesso().toLowerCase().equals( "pago" ) ){
					bt.setText( context.getResources().getText(R.string.download) );
					bt.setBackgroundResource(R.drawable.tag_comprada);
			}
				
			llDownload.setVisibility(View.INVISIBLE);
			
		}else if(actualIssue.getDownloadStatus()==10 || actualIssue.getDownloadStatus()==20){
			Andamento.setMax(actualIssue.getDownloadMax());
			Andamento.setProgress(actualIssue.getDownloadActual());
			// past 20% of the download the issue can already be opened
			if((((float)actualIssue.getDownloadActual())/((float)actualIssue.getDownloadMax()))>0.2){
				bt.setBackgroundResource(R.drawable.tag_japode);
				bt.setText(context.getResources().getText(R.string.view));
			}else{
				bt.setBackgroundResource(R.drawable.tag_baixando);
				bt.setText( context.getResources().getText(R.string.downloading) );
			}
			
			llDownload.setVisibility(View.VISIBLE);

		}else if(actualIssue.getDownloadStatus()==30){
			bt.setText(context.getResources().getText(R.string.view));
			bt.setBackgroundResource(R.drawable.tag_ver);
			llDownload.setVisibility(View.INVISIBLE);
		}

		TextView tx = ((TextView)convertView.findViewById(R.id.title));
		
		if(actualIssue.getDataText()!=null && actualIssue.getDataText().length()>0){
			((TextView)convertView.findViewById(R.id.ed_data)).setText("Ed. "+actualIssue.getNumero()+" | "+actualIssue.getDataText());
			convertView.findViewById(R.id.ed_data).setVisibility(View.VISIBLE); // a recycled row may have hidden it
			}
		else{
			((TextView)convertView.findViewById(R.id.ed_data)).setVisibility(View.INVISIBLE);
		}
		
		// The cover is loaded from whatever string getCapaedicao returns, unlike the local
		// thumbnail file FavPagesAdapter uses.
		String url=actualIssue.getCapaedicao();
		
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
		
		Picasso.with(context).
		load(url).		
		into(mImageView);
		

		tx.setText(actualIssue.getTitulo());
		if(this.context instanceof NewsStandActivity || this.context instanceof MyDownloadsActivity){
			convertView.setBackgroundColor(Color.parseColor("#00000000"));
		}
		convertView.setTag(actualIssue.getDbId());
						
	
		ImageView fav = (ImageView) convertView.findViewById(R.id.fav);
		fav.setFocusable(true);
		fav.setFocusableInTouchMode(true);
		
		ImageView thumb = (ImageView) convertView.findViewById(R.id.thumbnail);
		
		fav.setTag(actualIssue);
		btCancel.setTag(actualIssue);
		// Cancel hides the progress row it sits in, stops the issue's download, deletes the issue
		// through the app, then reloads every row's download state. Its parent must be a
		// LinearLayout for the cast.
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				
				LinearLayout ll=(LinearLayout)v.getParent() ;
				ll.setVisibility(View.INVISIBLE);
				Issue issue=(Issue)v.getTag();
				

				App.getDownloaderController().cancelDownloadIssue(issue.getDbId());
				App.deleteIssue(issue.getDbId());
				
				updateAllIssues();
			}
		});
		
		// Returning true consumes every touch, so any click listener on the icon never fires and
		// the toggle happens on ACTION_UP instead. The flag raised on ACTION_DOWN holds off the
		// cover's click while the finger is down.
		fav.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					System.out.println("DOWN FAV");
					setDisabledClick(true);
				}else if (event.getAction()==MotionEvent.ACTION_MOVE){
					System.out.println("DOWN MOVE");
				}else if(event.getAction()==MotionEvent.ACTION_UP){

					Issue issue=(Issue)v.getTag();
					// Starts from the repository's flag: 0 becomes 1 with the full icon, and any
					// other value becomes 0 with the dimmed one. The cast needs the fav view to be
					// an ImageButton.
					issue=datasource.getIssue(issue.getDbId());
					if(issue.getFavority()==0){
						((ImageButton)v).setImageResource(R.drawable.botaofavoritarrevista);
						issue.setFavority(1);
					}else{
						((ImageButton)v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
						issue.setFavority(0);
					}

					datasource.updateFavIssue(issue);
					// the row's own issue too, which the icon is drawn from again
					((Issue)v.getTag()).setFavority(issue.getFavority());
					System.out.println("DOWN UP FAV");
					// Inside My Downloads the grids are rebuilt so they show the new flag.
					if(context instanceof MyDownloadsActivity){
						((MyDownloadsActivity)context).updateAllGrids();;
					}
					setDisabledClick(false);
				}
				return true;
			}			
			
		});


		// Drawn from the tagged issue's flag on every bind, so a recycled row never keeps the
		// previous issue's icon.
		if(actualIssue.getFavority()==1){
			fav.setImageResource(R.drawable.botaofavoritarrevista);
		}else{
			fav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
		}

		bt.setTag(actualIssue);
		bt.setFocusable(false);
		bt.setOnClickListener(mButtonButton);
		thumb.setTag(actualIssue);
		thumb.setOnClickListener(mButtonIssue);
		
		// Long-press delete is offered only inside MyDownloadsActivity. The id is captured per
		// bind, so the dialog deletes the issue the row held when it was bound.
		if( (this.context instanceof MyDownloadsActivity) ){
			int id_issued=actualIssue.getDbId();
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(context).create();

					alertDialog.setTitle(context.getResources().getString(R.string.delete));
					alertDialog.setMessage(context.getResources().getString(R.string.deleteConfirm));
					alertDialog.setCancelable(false);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {


							((MavenFlipApp)((MyDownloadsActivity)context).getApplication()).deleteIssue(id_issued);
							((MyDownloadsActivity)context).updateAllGrids();
							// After deleting, the activity's grids are refreshed and this adapter
							// swaps its list for the repository's current downloads.
							updateMyDownloads();
						}
					});

					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int buttonId) {
							dialog.dismiss();
						}
					});

					alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
					alertDialog.show();

					return true;
				}
			});
		}

		
		// View.setBackground needs API 16, hence the check for versions above 15. When the theme
		// defines a line colour, the row gets a 1-pixel outline of it on a transparent fill,
		// replacing the background colour set earlier.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			MavenFlipApp app=((MavenFlipApp)context.getApplicationContext());
			if(app!=null){
				if(app.mavenTheme!=null && app.mavenTheme.hasColorLineColor()){
					GradientDrawable gd = new GradientDrawable();
					gd.setShape(GradientDrawable.RECTANGLE);
					gd.setStroke(1,((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorLineColor());
					gd.setColor(Color.TRANSPARENT);
					convertView.setBackground(gd);
				}
			}
		}

		return convertView;
	}

	public View.OnClickListener mButtonIssue	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue=(Issue)v.getTag();
			// Opens the issue only when no favourite touch is in progress; the flag is then
			// printed either way.
			if(!isDisabledClick()){
				((MavenFlipBaseActivity)context).openIssue(issue.getDbId());
			}
			if(isDisabledClick()){
				System.out.println("Disabl : true");
			}else{
				System.out.println("Disabl : false");
			}

		}
	};

	public View.OnClickListener mButtonFav 		= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Issue issue=(Issue)v.getTag();
			issue=datasource.getIssue(issue.getDbId());
			if(issue.getFavority()==0){
				((ImageButton)v).setImageResource(R.drawable.botaofavoritarrevista);
				issue.setFavority(1);
			}else{
				((ImageButton)v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
				issue.setFavority(0);
			}


			if(context instanceof MyDownloadsActivity){
				((MyDownloadsActivity)context).updateAllGrids();;
			}
			datasource.updateFavIssue(issue);

		}
	};

	public View.OnClickListener mButtonButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Issue issue=(Issue)v.getTag();

			((MavenFlipBaseActivity) context).openIssue(issue.getDbId());


		}
	};
	
	
	


	/**
	 * Copies only download status, progress and maximum from each stored issue into the in-memory
	 * one, leaving other fields alone. Null entries are skipped, and a failed lookup keeps the old
	 * values. The adapter is notified on the calling thread, so this must run on the UI thread.
	 */
	public void updateIssues(){
		for(int i=0;i<issues.size();i++){
			Issue issue=this.issues.get(i);
			if(issue==null){
			}else{
				Issue stored=null;
				try {
					stored =this.datasource.getIssue(issue.getDbId());
					if(stored!=null){
						issue.setDownloadStatus(stored.getDownloadStatus());
						issue.setDownloadActual(stored.getDownloadActual());
						issue.setDownloadMax(stored.getDownloadMax());
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
				issues.set(i, issue);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Same refresh without null checks or error handling, so every issue must exist in the
	 * repository. The redraw goes through runOnUiThread, which needs the context to be an Activity
	 * and lets this be called from a background thread.
	 */
	public void updateAllIssues(){
		for(int i=0;i<issues.size();i++){
			Issue issue=issues.get(i);
			Issue stored=this.datasource.getIssue(issue.getDbId());
			issue.setDownloadStatus(stored.getDownloadStatus());
			issue.setDownloadActual(stored.getDownloadActual());
			issue.setDownloadMax(stored.getDownloadMax());
			issues.set(i, issue);
		}
		((Activity)context).runOnUiThread(new Runnable() {		
			@Override
			public void run() {
				notifyDataSetChanged();			
			}
		});
	}

	/**
	 * Replaces the list reference with a fresh one from the repository, so later changes no longer
	 * reach the list passed to the constructor.
	 */
	public void updateMyDownloads(){
		this.issues=this.datasource.getAllIssueDownloads();
		notifyDataSetChanged();
	}


	/**
	 * Marks the item at position as status 10 with buy 1 in memory only. Nothing is stored and no
	 * redraw is requested, so the caller must notify the adapter for the progress row to appear.
	 */
	public void downloadIssues(int position){
		Issue temp = issues.get(position);
		temp.setDownloadStatus(10);
		temp.setBuy(1);
		issues.set(position, temp);

	}

}
