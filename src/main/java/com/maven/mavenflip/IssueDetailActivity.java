/*
 * Shows one issue's details, loaded from the read-only repository by the "id_issue" intent extra:
 * texts, cover, preview thumbnails, favourite toggle and an orientation-dependent background. It
 * also drives one action button whose label and action depend on the issue's access type, buy
 * flag, login and permission flags and download status. Pressing it starts a purchase, shows a
 * login dialog, queues a download or opens the issue. While a download runs, a Timer re-reads the
 * issue every 3 seconds and redraws progress and button on the UI thread. onPause stops that timer
 * and onResume restarts it.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.PreviewThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Category;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.PhotosActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueDetailActivity extends MavenFlipBaseActivity {
    /**
     * Database id of the shown issue, read from the intent extras in onCreate; every later refresh
     * re-reads the issue by this id.
     */
    private int id_issue;
    private Repository datasource;
    /**
     * Current copy of the issue, replaced after cancel, favourite clicks, onResume and each timer
     * tick, so handlers work on a freshly read record.
     */
    private Issue actualIssue;
    private Category category;
    private ViewPager viewPager;
    private LinearLayout llDownload;
    private HorizontalListView navigationBar;
    private LinearLayout toolView;
    /**
     * Action button; its text and background are written by updateButton, the click handler and
     * the timer task.
     */
    TextView bt;
    /**
     * Progress bar inside llDownload, fed with the issue's download counters.
     */
    private ProgressBar Andamento;

    
    private int layers = 0;
    private ArrayList<Index> indexes = null;
    /**
     * Set once polling starts, so onResume restarts the timer when the screen comes back.
     */
    private boolean indownload;
    @SuppressWarnings("unused")
	private int lastPositionLandscape = 2;
    /**
     * Non-null only while polling. stopUpdate cancels and clears it so that startUpdate can build
     * a new Timer, since a cancelled Timer accepts no new tasks.
     */
    private Timer autoupdate;



    private static final int CHOOSE_INDEX = 1;
    private static final String LOG_TAG = IssueDetailActivity.class
            .getSimpleName();
    private ActionBar actionBar;
	private ImageView btCancel;
	private int downloadStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_issue_detail);

        viewBackground = findViewById(R.id.layoutPrimary);


        // getExtras() must be non-null here; if the key is missing, getInt returns 0.
        this.id_issue = this.getIntent().getExtras().getInt("id_issue");
        datasource = App.getDatasourcereadonly();
        // The issue, its publication and that publication's category are read in this order, each
        // id coming from the record before it.
        actualIssue = datasource.getIssue(id_issue);
        Publish actualPublish = datasource.getPublish(actualIssue.getIdPublish());
        category = datasource.getCategory(actualPublish.getCategoria());
		navigationBar = (HorizontalListView) findViewById(R.id.gridView);
		this.btCancel = (ImageView) findViewById(R.id.btCancel);
		// Cancel hides the progress row and stops polling. It cancels the queued download and
		// deletes the issue's data, then re-reads the issue so updateButton draws the state after
		// deletion.
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinearLayout)v.getParent()).setVisibility(LinearLayout.INVISIBLE);
				stopUpdate();
				App.getDownloaderController().cancelDownloadIssue(id_issue);
				App.deleteIssue(id_issue);
			    actualIssue = datasource.getIssue(id_issue);
				updateButton();
			}
		});
        // The edition line appears only when date text exists; number 12 gives "Ed. 12 | "
        // followed by the date text, otherwise the view is hidden.
        if (actualIssue.getDataText()!=null && actualIssue.getDataText().length() > 0){
            ((TextView) findViewById(R.id.detailIssueText)).setText("Ed. "+actualIssue.getNumero()+" | "+actualIssue.getDataText());
        }else{
            ((TextView) findViewById(R.id.detailIssueText)).setVisibility(View.INVISIBLE);
        }
        ((TextView) findViewById(R.id.detailIssueDescriptionText)).setText(actualIssue.getDescription());
        ((TextView) findViewById(R.id.detailIssueName)).setText(actualIssue.getTitulo());

        ((TextView) findViewById(R.id.detailClientName)).setText(actualPublish.getCliente());
        ((TextView) findViewById(R.id.detailPublishDescriptionText)).setText(actualPublish.getSobre());
        ((TextView) findViewById(R.id.detailPublishName)).setText(actualPublish.getTitulo());

        ((TextView) findViewById(R.id.detailPublishCategory)).setText(category.getTitle());
        // Picasso loads the cover path built by ImageFileName asynchronously into the image view.
        String url = ImageFileName.getFileNameMavenFlip(actualIssue.getCapaedicao());
        ImageView mImageView = (ImageView) findViewById(R.id.detailIssueImg);
        Picasso.with(this).load(url).into(mImageView);
        // Preview is one string of image names joined by ", "; for example "a.jpg, b.jpg" yields
        // two thumbnails. The same list goes to PhotosActivity along with the tapped position.
        final ArrayList<String> items =  new ArrayList<String>(Arrays.asList(actualIssue.getPreview().split(", ")));
        navigationBar.setAdapter(new PreviewThumbAdapter(this, items));
        navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(IssueDetailActivity.this, PhotosActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("pics", items);
                bundle.putInt("position", position);
                intent.putExtras(bundle);
                stopUpdate();
                startActivity(intent);

            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Andamento = (ProgressBar) findViewById(R.id.progressBar);
        llDownload = (LinearLayout) findViewById(R.id.llDownload);
        bt = (TextView) findViewById(R.id.button);
        // Called only after bt, Andamento and llDownload are looked up, because updateButton
        // writes to all three.
        updateButton();
        bt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                App.pages =null;

                TextView bt = (TextView) v.findViewById(R.id.button);
                // Order of checks: a "pago" issue with getBuy() != 1 and no login goes to
                // purchase. An "assinante" issue needs login plus either no permission flag or
                // getBuy() == 2; otherwise the login dialog opens. Every other case, including
                // "free", downloads or opens directly.
                if (actualIssue.getAcesso().toLowerCase().equals("pago")
                        && actualIssue.getBuy() != 1 && !App.isLogin) {
                    openIssueBuy(actualIssue.getDbId());
                } else if (actualIssue.getAcesso().toLowerCase()
                        .equals("assinante")) {
                    if (App.isLogin
                            && (!App.isPermission || actualIssue
                            .getBuy() == 2)) {
                        // With status 0 the issue is queued, the progress row shown and polling
                        // started; any other status opens the issue.
                        if (actualIssue.getDownloadStatus() == 0) {
                            bt.setText(getResources().getText(
                                    R.string.downloading));
                            bt.setBackgroundResource(R.drawable.tag_baixando);
                            App.getDownloaderController()
                                    .addIssueforDownload(actualIssue.getDbId());
                            llDownload.setVisibility(View.VISIBLE);
                            bt.setBackgroundResource(R.drawable.tag_baixando);
                            bt.setText(getResources().getText(
                                    R.string.downloading));
                            startUpdate();
                        } else {
                            openViewIssue(actualIssue.getDbId());
                        }
                    } else {
                        // The login dialog gets this activity as context so its result can come
                        // back here.
                        DialogFragment newFragment = new LoginDialogNew(IssueDetailActivity.this);
                        newFragment.show(getFragmentManager(), "login");
                    }
                } else {
                    if (actualIssue.getDownloadStatus() == 0) {
                        bt.setText(getResources().getText(
                                R.string.downloading));
                        bt.setBackgroundResource(R.drawable.tag_baixando);
                        App.getDownloaderController()
                                .addIssueforDownload(actualIssue.getDbId());
                        llDownload.setVisibility(View.VISIBLE);
                        bt.setBackgroundResource(R.drawable.tag_baixando);
                        bt.setText(getResources().getText(
                                R.string.downloading));
                        startUpdate();
                    } else {
                        openViewIssue(actualIssue.getDbId());
                    }
                }
            }
        });
        ImageView fav = ((ImageView) this.findViewById(R.id.fav));
        if (actualIssue != null) {
            // The tag carries the Issue to mButtonFav; the icon reflects whether getFavority() is
            // 1.
            fav.setTag(actualIssue);
            fav.setOnClickListener(mButtonFav);

            if (actualIssue.getFavority() == 1) {
                fav.setImageResource(R.drawable.botaofavoritarrevista);
            } else {
                fav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
            }
        }


        // The landscape or portrait background is picked by current orientation; a null or empty
        // URL loads nothing and leaves the layout's image.
        if (actualPublish != null) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                if (actualPublish.getBackgroundlandscape() != null
                        && !actualPublish.getBackgroundlandscape().isEmpty()) {
                    ImageView imgView = (ImageView) findViewById(R.id.imgFundo);
                    Picasso.with(this).load(actualPublish.getBackgroundlandscape())
                            .into(imgView);

                }
            } else {
                if (actualPublish.getBackgroundportrait() != null
                        && !actualPublish.getBackgroundportrait().isEmpty()) {
                    ImageView imgView = (ImageView) findViewById(R.id.imgFundo);
                    Picasso.with(this).load(actualPublish.getBackgroundportrait())
                            .into(imgView);
                }
            }
        }

    }

    
    /**
     * Status 0 picks a price or download label from access type, buy flag and login/permission
     * flags, and hides the progress row. Status 10 or 20 shows progress, starts polling and
     * switches to the view label past 20%. Status 30 shows the view label and hides the row. Any
     * other status leaves the button unchanged.
     */
    public void updateButton(){
    	
    	if(actualIssue.getDownloadStatus() == 0){
    		
    		if(actualIssue.getAcesso().toLowerCase().equals("free")){
    			 bt.setText(getResources().getText(R.string.priceFree));
                 bt.setBackgroundResource(R.drawable.tag_free);
    		}else if(actualIssue.getAcesso().toLowerCase().equals("assinante") && !App.isPermission){
    			if( ((MavenFlipApp) this.getApplicationContext())
                        .isLogin){
    			    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
    			}else{
    			    bt.setText(getResources().getText(R.string.priceAssinante));
                    bt.setBackgroundResource(R.drawable.tag_assinante);
    			}
    		}else if(actualIssue.getAcesso().toLowerCase().equals("assinante") && App.isPermission){
    			// With the permission flag, only getBuy() == 2 plus login offers download;
    			// otherwise the subscriber label is shown on the paid background.
    			if(actualIssue.getBuy() == 2 && App.isLogin){
    				bt.setText(getResources().getText(R.string.download));
	                bt.setBackgroundResource(R.drawable.tag_comprada);
    			}else{
	                
	                bt.setText(getResources().getText(R.string.priceAssinante));
                    bt.setBackgroundResource(R.drawable.tag_paga);
	              
    			}
    		}else 
    		if(actualIssue.getAcesso().toLowerCase().equals("pago") && actualIssue.getBuy() != 1){
    			if( ((MavenFlipApp) this.getApplicationContext())
                        .isLogin){
    			    bt.setText(getResources().getText(R.string.download));
                    bt.setBackgroundResource(R.drawable.tag_comprada);
    			}else{
	                
	                bt.setText(getResources().getText(R.string.pricePago));
                    bt.setBackgroundResource(R.drawable.tag_paga);
                    // For a logged-out user on an unbought "pago" issue, the label prefers
                    // getPricePlay, then getPrice, and keeps the pricePago string when both are
                    // null or empty.
                    if(actualIssue.getPricePlay()!=null && !actualIssue.getPricePlay().equals(""))
                        bt.setText(actualIssue.getPricePlay());
                    else if(actualIssue.getPrice()!=null &&  !actualIssue.getPrice().equals(""))
                        bt.setText(actualIssue.getPrice());

    			}
    		}else if(actualIssue.getAcesso().toLowerCase().equals("pago")){
    		    // Reached for "pago" issues with getBuy() == 1, which download without payment.
    		    bt.setText(getResources().getText(R.string.download));
                bt.setBackgroundResource(R.drawable.tag_comprada);
            }
    		// Runs for every status-0 case, so no progress row shows before a download starts.
    		llDownload.setVisibility(View.INVISIBLE);
    	}else if(actualIssue.getDownloadStatus() == 10 || actualIssue.getDownloadStatus() == 20){
    		Andamento.setMax(actualIssue.getDownloadMax());
	    	Andamento.setProgress(actualIssue.getDownloadActual());
            // Float division: max 50 with actual 11 gives 0.22, so the view label shows; actual 10
            // gives exactly 0.2, so downloading stays. Max 0 with actual 0 gives NaN, which
            // compares false.
            if((float) actualIssue.getDownloadActual()/actualIssue.getDownloadMax() >  0.2){
                bt.setBackgroundResource(R.drawable.tag_japode);
                bt.setText(getResources().getText(R.string.view));
            }else{
		        bt.setBackgroundResource(R.drawable.tag_baixando);
		        bt.setText(getResources().getText(R.string.downloading));
		    }
	    	llDownload.setVisibility(View.VISIBLE);
	    	// startUpdate does nothing while a timer exists, so repeated refreshes never stack
	    	// timers.
	    	startUpdate();
    		
    	}else if(actualIssue.getDownloadStatus() == 30){
    		bt.setText(getResources().getText(R.string.view));
            bt.setBackgroundResource(R.drawable.tag_ver);
            llDownload.setVisibility(View.INVISIBLE);
    		
    	}
    	
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the menu stays empty.
        return true;
    }

    /**
     * The handler re-reads the issue first so the flip starts from the stored value. It then
     * switches favority between 0 and 1, swaps the icon and writes the record back.
     */
    public View.OnClickListener mButtonFav = new View.OnClickListener() {
        public void onClick(View v) {

            actualIssue = datasource.getIssue(actualIssue.getDbId());
            if (actualIssue.getFavority() == 0) {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevista);
                actualIssue.setFavority(1);
            } else {
                ((ImageView) v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
                actualIssue.setFavority(0);

            }
            datasource.updateFavIssue(actualIssue);

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled. The returned purchase JSON supplies productId, the
        // SKU used to find the local issue.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data
                            .getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data
                            .getStringExtra("INAPP_DATA_SIGNATURE");
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    // The issue is marked with buy 1 and stored by SKU, then opened. An exception
                    // from any step, such as bad JSON or no matching issue, is caught and only
                    // printed.
                    Issue iTemp = datasource.getIssueBySku(sku);
                    iTemp.setBuy(1);
                    datasource.updateIssuePricePlayBySku(iTemp);

                    openViewIssue(iTemp.getDbId());
                } catch (JSONException e) {
                    System.out.print("Failed to parse purchase data.");
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.print("Failed.");
                    e.printStackTrace();
                }

            } else {
                System.out.print("maven - Ops, result nao ok");
            }

        }
    }

    public void openCat(View view) {
        // Opens the category of this issue's publication through the inherited openCategory.
        openCategory(category.getCategoryId());
    }

    private void startUpdate() {
        // The guard keeps at most one timer per activity.
        if (autoupdate == null) {
            autoupdate = new Timer();
            // first refresh after 2 s, then every 3 s
            autoupdate.scheduleAtFixedRate(new UpdateTimeTask(), 2000, 3000);
            indownload = true;
        }
    }
    
    @Override
	protected void onResume() {
	   super.onResume();
	   // The issue is re-read so the button matches changes made while another screen was shown.
	   actualIssue = datasource.getIssue(id_issue);
	   updateButton();
	   if (indownload)
       startUpdate();
	   
	}

    @Override
    protected void onPause() {
        super.onPause();
        // polling stops while the screen is away; onResume starts it again
        stopUpdate();
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks from the queue. Nulling the field
     * lets the next startUpdate create a fresh Timer.
     */
    private void stopUpdate() {
        if (autoupdate != null) {
            autoupdate.cancel();
            autoupdate.purge();
            autoupdate = null;
        }
    }

    // Refreshes the download progress and button state on the UI thread
    class UpdateTimeTask extends TimerTask {
        /**
         * Runs on the Timer's background thread; views are only touched inside runOnUiThread.
         */
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (id_issue > 0) {
                        try {
                            // If the read fails or returns null, the previous actualIssue is kept
                            // and the bars are drawn from its last values.
                            Issue stored = datasource.getIssue(id_issue);
                            if (stored != null) {
                                actualIssue = stored;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                        
                        // Progress is set again after setMax because ProgressBar clamps progress
                        // to the current max; old max 100, new max 500 and progress 300 would
                        // first clamp to 100.
                        Andamento.setProgress(actualIssue
                                .getDownloadActual());
                        Andamento.setMax(actualIssue.getDownloadMax());
                        Andamento.setProgress(actualIssue
                                .getDownloadActual());
                        // Once status reaches 30, the row hides, but the timer keeps ticking until
                        // stopUpdate runs.
                        if (actualIssue.getDownloadStatus() == 30) {
                            bt.setBackgroundResource(R.drawable.tag_ver);
                            bt.setText(getResources().getText(R.string.view));
                            llDownload.setVisibility(View.INVISIBLE);
                        } else {
                            if((float) actualIssue.getDownloadActual()/actualIssue.getDownloadMax() >  0.2){
                                bt.setBackgroundResource(R.drawable.tag_japode);
                                bt.setText(getResources().getText(R.string.view));
                            }else{
                                bt.setBackgroundResource(R.drawable.tag_baixando);
                                bt.setText(getResources().getText(R.string.downloading));
                            }
                        }
                    }
                }
            });
        }
    }

    public void update() {
        // Calls onResume directly to re-read the issue and redraw the button, restarting polling
        // if it had ever started.
        this.onResume();

    }
}
