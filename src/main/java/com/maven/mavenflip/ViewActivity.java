/*
 * Displays one magazine issue as a swipeable page pager with a thumbnail strip, favourite toggles,
 * page audio, banner pop-ups, index and media screens, go-to-page and sharing. onCreate loads the
 * issue and its pages from the repository into the shared App fields when they are empty, and
 * reuses them after a rotation. It then builds the page and thumb adapters on that list and jumps
 * to the requested page or to the last page read. Each page selection refreshes the favourite and
 * sound buttons, saves the last-read page and may open a banner dialog. In landscape a pager item
 * is a two-page spread, so the thumb click, the go-to dialog and onResume convert between spreads
 * and single pages. The layers counter controls the toolbar and action bar, and a timer redraws
 * the pager every second while the issue is still downloading.
 */
package com.maven.mavenflip;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TimingLogger;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SearchView;

import com.devsmart.android.ui.HorizontalListView;
import com.maven.mavenflip.adapter.PagesAdapter;
import com.maven.mavenflip.adapter.PagesThumbAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Banner;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * App and viewBackground are not declared here and are inherited from MavenFlipBaseActivity; App
 * carries the page list and issue shared between instances.
 */
public class ViewActivity extends MavenFlipBaseActivity {

	// INNER CLASS DE GoToPage: static with an empty constructor, so the framework can make it
	// again, as after a rotation
	public static class GoToDialogFragment extends DialogFragment {
		private NumberPicker mShiftPicker;
		private int count;
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The host is cast to ViewActivity, so the fragment works only when shown from this
			// activity; as a nested class it reads the private landscape and viewPager fields
			// directly.
			final ViewActivity activity = (ViewActivity) getActivity();
			final boolean landscape = activity.landscape;
			/*
			 * In landscape each pager item is a spread: item p shows real pages p*2-1 and p*2, item 0
			 * has no left page, so the picker ranges over the issue's pages, not the spreads.
			 */
			if (landscape)
				this.count = activity.App.pages.size();
			else
				this.count = activity.viewPager.getAdapter().getCount();
	        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

	        // Pass null as the parent view because its going in the dialog layout
	        final View npView = inflater.inflate(R.layout.fragment_goto, null);
	        mShiftPicker = (NumberPicker) npView.findViewById(R.id.numberPicker);
	        // Picker values are 1-based page numbers from 1 to count; gotoPageNumber turns them
	        // back into zero-based pager items.
	        mShiftPicker.setMinValue(1);
	        mShiftPicker.setMaxValue(count);
	        
	        return new AlertDialog.Builder(getActivity())
	            .setTitle(R.string.gotopage)
	            .setView(npView)
	            .setPositiveButton(R.string.gotopage,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
							// clearFocus makes the picker take in a value typed into its text
							// field before getValue is read.
							mShiftPicker.clearFocus();
							// In landscape the page number is mapped to a spread: value 5 gives
							// 5/2+1 = 3, and gotoPageNumber then selects item 2; value 1 gives
							// item 0.
							if (landscape)
								((ViewActivity) getActivity()).gotoPageNumber(mShiftPicker.getValue() / 2 + 1);
							else
								((ViewActivity) getActivity()).gotoPageNumber(mShiftPicker.getValue());
	                }
	            }
	        )
	        .create();
	    }

	}
	private final static String LOG_TAG = ViewActivity.class.getSimpleName();

	/**
	 * Request code used by both the index and the media screens; onActivityResult handles their
	 * results the same way.
	 */
	static final private int CHOOSE_INDEX = 1;
	/**
	 * btFav toggles the right page of a spread, or the only page in portrait, and btFavOdd the
	 * left page of a spread; updateLayers also sets their visibility.
	 */
	public ImageView btFav;
	public ImageView btFavOdd;
	public ImageView btPlaySound;
	private HorizontalListView navigationBar;

	private LinearLayout toolView;
	private ActionBar actionBar;
	private Repository datasource;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Issue id from the intent, replaced by the issue's database id when pages are loaded in
	 * onCreate; passed to IndexActivity, MediaActivity and the index and media queries.
	 */
	private int id_issue;
	/**
	 * Download progress from the intent; a value below 30 starts the refresh timer, and the value
	 * is handed to PagesAdapter.
	 */
	private int downloadStatus;
	private Issue actualIssue;
	/**
	 * Set only while the issue is downloading; cancelled in onDestroy.
	 */
	private Timer timer;
	private ArrayList<View> mPostits;
	/**
	 * Read from the configuration in onCreate; decides whether pager items are single pages or
	 * two-page spreads.
	 */
	private boolean landscape;
	/**
	 * Fixed pool built by createThreadPoolExecutor as the last step of onCreate; null before that.
	 */
	public ExecutorService executorService;
	/**
	 * Created in onCreate after the pager setup and released in onDestroy; pauseMusic toggles it,
	 * and onPageSelected keeps the play button visible while it plays.
	 */
	public MediaPlayer mediaPlayer;

	/**
	 * Button images decoded once in onCreate and exposed as public fields.
	 */
	public Bitmap btLink;
	public Bitmap btPlay;
	public Bitmap btAudio;
	public Bitmap btVejaMais;
	public Bitmap btGaleria;
	
	/**
	 * Visibility level that toogleLayers cycles through 0, 1 and 2; only level 2 shows the action
	 * bar, tool view and favourite buttons. It is saved under "layers" across recreation.
	 */
	private int layers = 2;
	
	private ArrayList<Index> indexes = null;

	/**
	 * Seta o posicionamento da lista de 
	 * thumbnal, quando troca entre as variacoes landscape / portrait
	 * 2 - vai ser reiniciada a lista
	 * 1 - era landscape
	 * 0 - era portrait
	 */
	private int lastPositionLandscape = 2;
	
	/**
	 * Guarda a pagina atual, quando entra em modo landscape
	 */
	private int actualPageItem;
	
	private String DEBUGTAG = "VIEW REVISTA:";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// TimingLogger writes its splits only when its tag is enabled for verbose logging;
		// dumpToLog at the end of onCreate prints them.
		TimingLogger timings = new TimingLogger("MavenFlipAppSpeedUp", "preparePicturesFromList");

		Log.i(LOG_TAG, "onCreate: savedInstanceState = "
				+ ((savedInstanceState == null) ? "NULL" : "Not NULL"));

		// Restores what onSaveInstanceState wrote; onResume uses lastPositionLandscape and
		// actualPageItem to keep the same page across an orientation change.
		if (savedInstanceState != null) {
			setLayers(savedInstanceState.getInt("layers"));
			lastPositionLandscape = savedInstanceState.getInt("landscape");
			actualPageItem = savedInstanceState.getInt("actualpageitem", 0);
		}

		// TODO Verificar se tem book mark e se tem se pegar a pagina atual
		mPostits = new ArrayList<View>();
		// requestFeature has to run before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (landscape) {
			setContentView(R.layout.activity_view);// TODO: activity_view_landscape
		} else {
			setContentView(R.layout.activity_view);
		}
		viewBackground = findViewById(R.id.activity_view);
	
		Bundle extras = getIntent().getExtras();
		// getExtras is used without a null check, so the starting intent must carry extras; a
		// missing int key reads as 0.
		id_issue = extras.getInt("id_issue");
		downloadStatus = extras.getInt("download");
		int id_page = extras.getInt("id_page");
		actionBar = getActionBar();
		toolView = (LinearLayout) findViewById(R.id.toolView);

		viewPager = (ViewPager) findViewById(R.id.pager);
		navigationBar = (HorizontalListView) findViewById(R.id.gridView);
		btFavOdd = (ImageView) findViewById(R.id.btFavOdd);
		btFav = (ImageView) findViewById(R.id.btFav);
		btPlaySound = (ImageView) findViewById(R.id.play);
		// Initial visibility from the layer level; updateLayers near the end of onCreate sets the
		// final state of the same views.
		if (getLayers() == 2) {
			actionBar.hide();
			toolView.setVisibility(View.INVISIBLE);
		} else {
			toolView.setVisibility(View.VISIBLE);
		}
		if (App.mavenTheme.getSystemBarWhite()) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarLight)));
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarLight)));
		} else {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarDark)));
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarDark)));
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		timings.addSplit("Load");
		
		// Every repository call below goes through this read-only datasource, including the page
		// and issue updates.
		datasource = App.getDatasourcereadonly();
		try {
			// App.pages and App.actualIssue are shared state filled from the database only while
			// App.pages is null, so after a rotation the cached list is reused and the issue is
			// not read again.
			if (App.pages == null) {
                actualIssue = datasource.getIssue(id_issue);
                App.actualIssue = actualIssue;
                // The publication is read only so that its cd value can be copied onto every
                // loaded page.
                Publish publish = datasource.getPublish(actualIssue.getIdPublish());
                
                // Usa o id da issue no banco
                id_issue = actualIssue.getDbId();
                
                //Carrega todas paginas ☻
                App.pages = datasource.getAllPage(actualIssue.getDbId(), false);
                //Seta a CD
                for (Page page : App.pages)
                    page.setCd(publish.getCd());

            } else
                actualIssue = App.actualIssue;
            // Caso exista algo baixando (again after a rotation, as onDestroy cancels it)
            if (downloadStatus < 30) {
                // The task first fires after one second and then every second, and it redraws the
                // pager on the UI thread while the download runs.
                timer = new Timer();
                timer.scheduleAtFixedRate(new UpdatePageTask(), 1000, 1000);
            }
            timings.addSplit("Load Pages from database");
			// Keeps the favourite, sound and banner state in line with the page being shown and
			// records that page as the last one read.
			pageChangeListener = new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					// Set from the left page first and then overwritten by the right page, so in
					// landscape a right-page banner wins over a left-page one.
					Banner lastBanner = null;
					// Position vai ta em funcao do tipo de apresentacao
					((PagesAdapter) viewPager.getAdapter()).setPosition(position);
					// Stays 0 when no page applies; in landscape the left page's id is kept, and
					// the right page's id is used only when the left gave none.
					int pageid = 0;
					// In landscape the play button starts hidden, and either side of the spread
					// may turn it back on.
					if (landscape) {
						btPlaySound.setVisibility(View.INVISIBLE);
						// Spread 3 has its left page at real position 5; spread 0 gives -1, so the
						// first spread has no left page.
						if (viewPager.getCurrentItem() * 2 - 1 > 0) {
							Page leftPage = ((PagesAdapter) viewPager
									.getAdapter()).PageOfPositionReal(viewPager
									.getCurrentItem() * 2 - 1);

							if (leftPage.getFavority() == 1) {
								btFavOdd.setImageResource(R.drawable.botaofavoritarrevista);
							} else {
								btFavOdd.setImageResource(R.drawable.botaofavoritarrevistaapagado);
							}
							// The favourite button is only made visible at layer 2, matching
							// updateLayers; at other levels only its image changes.
							if (layers == 2) {
								btFavOdd.setVisibility(View.VISIBLE);
							}
							// The play button also stays visible while audio is playing, even when
							// this page has no sound of its own.
							if ((leftPage.getSounds() != null && leftPage.getSounds().size() > 0)
									|| (mediaPlayer!= null && mediaPlayer.isPlaying()) ) {
								btPlaySound.setVisibility(View.VISIBLE);
							}
							if (leftPage.getBanners().size() > 0) {
								lastBanner = leftPage.getBanners().get(0);
							}
							pageid = leftPage.getPageId();
						} else {
							btFavOdd.setVisibility(View.GONE);
						}
						// The last spread of an even page count has no right page, so its
						// favourite button is hidden.
						if (viewPager.getCurrentItem() * 2 < App.pages.size()) {
							Page rightPage = ((PagesAdapter) viewPager
									.getAdapter()).PageOfPositionReal(viewPager
									.getCurrentItem() * 2);
							if (rightPage.getFavority() == 1) {

								btFav.setImageResource(R.drawable.botaofavoritarrevista);
							} else {
								btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
							}
							if (layers == 2) {
								btFav.setVisibility(View.VISIBLE);
							}
							if (rightPage.getSounds().size() > 0 || (mediaPlayer!= null && mediaPlayer.isPlaying())) {
								btPlaySound.setVisibility(View.VISIBLE);
							}
							// Only the first item reads its page again from the database by its db
							// id, so its banners come from there and not from the cached page
							// list.
							if (position == 0) {
								rightPage = datasource.getPage(rightPage.getDbId());
							}

							if (rightPage.getBanners().size() > 0) {
								lastBanner = rightPage.getBanners().get(0);
							}
							if (pageid <= 0) {
								pageid = rightPage.getPageId();
							}
						} else {
							btFav.setVisibility(View.GONE);
						}
					} else {
						Page page = ((PagesAdapter) viewPager.getAdapter()).PageOfPositionReal(viewPager.getCurrentItem());
						if (page.getFavority() == 1) {
							btFav.setImageResource(R.drawable.botaofavoritarrevista);
						} else {
							btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
						}
						if (position == 0) {
							page = datasource.getPage(page.getDbId());
						}
						if (page.getBanners().size() > 0) {
							lastBanner = page.getBanners().get(0);
						}
						// Unlike landscape, portrait sets the play button's visibility in both
						// branches.
						if (page.getSounds().size() > 0 || (mediaPlayer!= null && mediaPlayer.isPlaying())) {
							btPlaySound.setVisibility(View.VISIBLE);
						} else {
							btPlaySound.setVisibility(View.INVISIBLE);
						}
						pageid = page.getPageId();
					}
					// The last-read page is written to the database on every selection; onCreate
					// later reopens the issue at that page.
					if (actualIssue != null) {
						actualIssue.setLastreadpage(pageid);
						datasource.updateIssueLastreadpage(actualIssue);
					}

					// A new dialog opens on every selection of a page that has a banner, so
					// returning to the page shows it again.
					if (lastBanner != null) {

						// Todo carregar o banner novamente
						AlertDialog.Builder dialog = new AlertDialog.Builder(ViewActivity.this);
						// The WebView is built for every banner but used only for Html media; any
						// other media type gives a dialog with just the close button.
						WebView webView = new WebView(ViewActivity.this);
						// Media types are matched by exact, case-sensitive strings.
						if (lastBanner.getMedia().equals("Imagem")) {

                            final String link = lastBanner.getLink();
                            View bannerView = getLayoutInflater().inflate(R.layout.view_image, null);

                            ImageView imageView = (ImageView) bannerView
                                    .findViewById(R.id.imageView);
                            dialog.setView(bannerView);
                            imageView.setMinimumHeight(300);

                            // Picasso loads the image asynchronously, so the view may still be
                            // empty when the dialog first appears.
                            Picasso.with(App).load(lastBanner.getSrc())
                                    .into(imageView);

                            // An empty link leaves the image without a click handler; a non-empty
                            // one is opened through ACTION_VIEW.
                            if (!link.isEmpty()) {
                                imageView
                                        .setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent browserIntent = new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(link));
                                                startActivity(browserIntent);
                                            }
                                        });

                            }

                        } else if (lastBanner.getMedia().equals("Html")) {
                            // Html banners load their src in the WebView with JavaScript enabled.
                            webView.loadUrl(lastBanner.getSrc());

                            // Enable Javascript
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptEnabled(true);

                            dialog.setView(webView);
                        }
                        dialog.setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        dialog.show();
                    }

                }

            };
            //Carrega todas as paginas
            viewPager.setAdapter(new PagesAdapter(this, App.pages, downloadStatus, landscape));
            // The listener is attached before the starting page is chosen, so the jump below
            // reaches it; both adapters are built on App.pages.
            viewPager.setOnPageChangeListener(pageChangeListener);

            // Carrega todas paginas thumbs
            navigationBar.setAdapter(new PagesThumbAdapter(this, App.pages, viewPager, landscape));
            // Thumb positions are single pages; in landscape thumb 4 maps to spread (4+1)/2 = 2
            // and thumb 0 to spread 0.
            navigationBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,
						long id) {
					Log.i("Click : ", " go to page" + position);
					if (landscape) {
						viewPager.setCurrentItem((position + 1) / 2, true);
					} else {
						viewPager.setCurrentItem(position);
					}
				}
			});

            timings.addSplit("Load Pages nav thumbs");
            // The index entries here only decide whether the index button is shown; openIndex
            // shows the entries in IndexActivity.
            indexes = datasource.getAllIndex(id_issue);

            // if have index...
            ImageView indexImg = (ImageView) findViewById(R.id.indexImg);
            if (indexes.size() > 0)
                indexImg.setVisibility(View.VISIBLE);
            else
                indexImg.setVisibility(View.GONE);
            timings.addSplit("Load Index from database");
            // The media button is hidden when the issue has no media.
            if (!datasource.haveMidias(id_issue))
                findViewById(R.id.goToMedia).setVisibility(View.GONE);

            // Post-its are portrait only; the postit resource further down can show the button
            // again, but only when not in landscape.
            if (landscape)
                findViewById(R.id.newPostIt).setVisibility(View.GONE);

            // An id_page from the intent takes priority over the stored last-read page; both are
            // page ids that positionOfID turns into pager positions.
            if (id_page > 0) {
                viewPager.setCurrentItem(((PagesAdapter) viewPager.getAdapter()).positionOfID(id_page));
            } else if (actualIssue.getLastreadpage() > 0) {
                // A failure to place the last-read page is only logged, and the pager stays on its
                // first item.
                try {
                    int position = ((PagesAdapter) viewPager.getAdapter()).positionOfID(actualIssue.getLastreadpage());
                    viewPager.setCurrentItem(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // ViewPager calls onPageSelected only when the item changes, so staying on item 0
            // needs a direct call to set up its buttons and banner.
            if (viewPager.getCurrentItem() == 0) {
                pageChangeListener.onPageSelected(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		mediaPlayer = new MediaPlayer();
		// On completion the player is stopped and reset, which returns it to the idle state; it
		// needs a new data source before it can play again.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		});
		// The post-it button is shown only when the postit string resource reads "true", in any
		// case, and only in portrait.
		if (getResources().getString(R.string.postit).equalsIgnoreCase("true") && !landscape) {
		    findViewById(R.id.newPostIt).setVisibility(View.VISIBLE);
        }
        if (!landscape) {
        	btFavOdd.setVisibility(View.GONE);
        }
		// Flips the page's favourite flag between 0 and 1, saves it with updatePage and swaps the
		// icon to match.
		btFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (landscape) {
					// In landscape this is the right page of the spread: spread 3 gives real
					// position 6.
					Page rightPage = ((PagesAdapter) viewPager.getAdapter()).PageOfPositionReal(viewPager
							.getCurrentItem() * 2);
					if (rightPage.getFavority() == 1) {
						rightPage.setFavority(0);
						datasource.updatePage(rightPage);
						btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
					} else {
						rightPage.setFavority(1);
						datasource.updatePage(rightPage);
						btFav.setImageResource(R.drawable.botaofavoritarrevista);
					}

				} else {
					Page page = ((PagesAdapter) viewPager.getAdapter()).PageOfPositionReal(viewPager
							.getCurrentItem());
					if (page.getFavority() == 1) {
						page.setFavority(0);
						datasource.updatePage(page);
						btFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
					} else {
						page.setFavority(1);
						datasource.updatePage(page);
						btFav.setImageResource(R.drawable.botaofavoritarrevista);
					}
				}

			}
		});
		// Left-page counterpart of btFav; outside landscape the button is hidden, so this only
		// acts on spreads.
		btFavOdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Page leftPage = ((PagesAdapter) viewPager.getAdapter()).PageOfPositionReal(viewPager
						.getCurrentItem() * 2 - 1);
				if (leftPage.getFavority() == 1) {
					leftPage.setFavority(0);
					datasource.updatePage(leftPage);
					btFavOdd.setImageResource(R.drawable.botaofavoritarrevistaapagado);
				} else {
					leftPage.setFavority(1);
					datasource.updatePage(leftPage);
					btFavOdd.setImageResource(R.drawable.botaofavoritarrevista);
				}

			}
		});
		
		timings.addSplit("Config Favoritos");
		
		
		btLink = BitmapFactory.decodeResource(getResources(), R.drawable.bt_link);
		btAudio = BitmapFactory.decodeResource(getResources(), R.drawable.bt_audio);
		btGaleria = BitmapFactory.decodeResource(getResources(), R.drawable.bt_galeria);
		btPlay = BitmapFactory.decodeResource(getResources(), R.drawable.bt_play);
		btVejaMais = BitmapFactory.decodeResource(getResources(), R.drawable.bt_veja_mais);
		
		// Applies the layer level to the action bar, tool view and favourite buttons once they
		// have all been set up.
		updateLayers();
		
		timings.addSplit("Loading bitmaps");
		// Executor service
		createThreadPoolExecutor();

		timings.dumpToLog();
	}
	
	/**
	 * Crie o Pool de threads para execuccao
	 * assicrona
	 */
	private void createThreadPoolExecutor() {
		// The pool size is twice the CPU count and at least 1: four cores give eight threads.
		double scaleFactor = 2;
		int cpus = Runtime.getRuntime().availableProcessors();
		int maxThreads = (int) (cpus * scaleFactor);
		
		if ( maxThreads <= 0 ) 
			maxThreads = 1;
		
		// Core and maximum sizes are equal, so the pool never grows and the one-minute keep-alive
		// has no effect. The fair queue holds as many waiting tasks as there are threads; once
		// threads and queue are full, CallerRunsPolicy runs the next task on the submitting thread
		// instead of rejecting it, so with eight threads the seventeenth pending task runs on the
		// caller.
		executorService = new ThreadPoolExecutor(maxThreads, maxThreads, 1, TimeUnit.MINUTES,
					new ArrayBlockingQueue<Runnable>(maxThreads, true),
					new ThreadPoolExecutor.CallerRunsPolicy());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reposicionar a lista / viewPager
		if (lastPositionLandscape != 2) {
			// lastPositionLandscape 2 means a fresh start with nothing to convert. Going from
			// landscape to portrait, spread 3 becomes item 3*2-1 = 5; going from portrait to
			// landscape, item 5 becomes 5/2 + 5%2 = 3 and item 4 becomes 2. Spread 0 maps to -1,
			// which ViewPager clamps to 0.
			if ((lastPositionLandscape ==  1) && !landscape) {
				viewPager.setCurrentItem(actualPageItem * 2 - 1);
			} else if ((lastPositionLandscape == 0) && landscape) {
				viewPager.setCurrentItem((actualPageItem / 2) + (actualPageItem % 2));
			}
		}
		// Records the current orientation, so a resume without a rotation converts nothing and the
		// next recreation knows the units of the saved item.
		lastPositionLandscape = (!landscape) ? 0 : 1;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view, menu);
		// Connects the SearchView to the searchable configuration declared for this activity's
		// component.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView =
				(SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		
		// The comments and social menus are hidden unless their string resources read "true", in
		// any case.
		if (!getResources().getString(R.string.showComments).equalsIgnoreCase("true")) {
			menu.findItem(R.id.menuComment).setVisible(false);
	    }
		if (!getResources().getString(R.string.showSocial).equalsIgnoreCase("true")) {
			menu.findItem(R.id.subMenuSocial).setVisible(false);
	    }
		return true;
	}

	/**
	 * Cycles the level 0 → 1 → 2 → 0 by adding one and taking the remainder modulo 3, then applies
	 * the new level.
	 */
	public void toogleLayers() {
		
		setLayers(this.getLayers() + 1); 
		setLayers(this.getLayers() % 3);
		updateLayers();
	}

	public void updateLayers() {
		// Level 2 shows everything, while levels 0 and 1 both hide the tools, the action bar and
		// the favourite buttons. In landscape this method only shows favourite buttons;
		// onPageSelected hides the sides a spread lacks.
		toolView.setVisibility((getLayers() == 2) ? View.VISIBLE : View.INVISIBLE);
		if (getLayers() == 2) {
			actionBar.show();
			if (!landscape) {
				btFav.setVisibility(View.VISIBLE);
			} else {
				// Same rule as onPageSelected: no left page on spread 0 and no right page on the
				// last spread of an even page count.
				if (viewPager.getCurrentItem() != 0) {
					btFavOdd.setVisibility(View.VISIBLE);
				}
				if (viewPager.getCurrentItem() * 2 < App.pages.size()) {
					btFav.setVisibility(View.VISIBLE);
				}
			}
		} else {
			actionBar.hide();
			btFav.setVisibility(View.INVISIBLE);
			btFavOdd.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("layers", this.getLayers());
		outState.putInt("landscape", lastPositionLandscape);
		// The saved item is in the units of the current orientation, a spread index in landscape;
		// onResume converts it after recreation.
		outState.putInt("actualpageitem", viewPager.getCurrentItem());
	}

	/**
	 * Takes a page id, not a position; positionOfID maps it before the animated jump.
	 */
	public void gotoPage(int pageId) {
		int position = ((PagesAdapter) viewPager.getAdapter()).positionOfID(pageId);
		viewPager.setCurrentItem(position, true);
	}

	/**
	 * Returns the raw pager item, which is a spread index in landscape.
	 */
	public int PosView() {
		return viewPager.getCurrentItem();
	}

	
	/**
	 * Opens IndexActivity for this issue; the chosen page id comes back through onActivityResult.
	 */
	public void openIndex(View v) {
		Intent intent = new Intent(this, IndexActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id", id_issue);
		intent.putExtras(bundle);
		startActivityForResult(intent, CHOOSE_INDEX);

	}

    /**
     * Pauses or resumes playback from the current position and swaps the button icon to match.
     */
    public void pauseMusic(View v) {
        // talvez pausar e reproduzir dps o som voltando do ponto
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btPlaySound.setImageResource(R.drawable.bt_sound_play);
        } else {
            mediaPlayer.start();
            btPlaySound.setImageResource(R.drawable.bt_sound_pause);
        }
    }

    // TODO quando botao post it estiver na tela resolver
    public void newPostIt(View v) {
        ((PagesAdapter) viewPager.getAdapter()).AddPostIt(viewPager.getCurrentItem());
    }

    /**
     * Uses the same request code as openIndex, so a result from the media screen is also read as a
     * page id in numberPage.
     */
    public void openMedia(View v) {
        Intent intent = new Intent(this, MediaActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id_issue);
        intent.putExtras(bundle);
        startActivityForResult(intent, CHOOSE_INDEX);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_CANCELED jumps to a page; the long numberPage extra is
		// narrowed to int and used as a page id, or 0 if it is absent.
		switch (requestCode) {
		case CHOOSE_INDEX:
			// Make sure the request was successful
			if (resultCode != RESULT_CANCELED) {
				this.gotoPage((int) data.getLongExtra("numberPage", 0));
			}
			break;
		}
	}

	// GO TO PAGE
	public void firstPage(View v) {
		viewPager.setCurrentItem(0, true);
	}

	public void lastPage(View v) {
		// getCount is one past the last index, and ViewPager clamps it to the last item.
		int last = viewPager.getAdapter().getCount();
		viewPager.setCurrentItem(last, true);
	}

	public void gotoPage(View v) {
		// Shown under the tag gotoPage; on confirm the fragment calls gotoPageNumber on whichever
		// ViewActivity hosts it at that moment.
		DialogFragment newFragment = new GoToDialogFragment();
		newFragment.show(getFragmentManager(), "gotoPage");
	}

	public void gotoPageNumber(int position) {
		// Converts a 1-based number to a zero-based item: 3 selects item 2.
		viewPager.setCurrentItem(position - 1, true);
	}

	// -------------------- SOCIAL -----------------------------------------//
	public void openFacebook(MenuItem item) {
		Page page = ((PagesAdapter) viewPager.getAdapter()).PageOfPosition(viewPager
				.getCurrentItem());
		// The shared link is the issue's linkshare with the page id appended as the ipg parameter:
		// page id 42 adds &ipg=42.
		String shareBody = actualIssue.getLinkshare() + "&ipg=" + page.getPageId();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

		PackageManager pm = getPackageManager();
		// Only activities from a package starting with com.facebook.katana qualify; the first
		// match gets the intent restricted to its package, and no match shows the error dialog.
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) {
			if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				shareIntent.setPackage(app.activityInfo.packageName);
				startActivity(shareIntent);
				return;
			}
		}
		errorSocial("Facebook");
	}

	public void openGoogle(MenuItem item) {
		try {
			Page page = ((PagesAdapter) viewPager.getAdapter()).PageOfPosition(viewPager
					.getCurrentItem());
			String shareBody = actualIssue.getLinkshare() + "&ipg=" + page.getPageId();

			// setPackage targets the Google+ app directly; if it is not installed, startActivity
			// throws and the catch shows the error dialog.
			Intent shareIntent = ShareCompat.IntentBuilder
					.from(this)
					.setText(getResources().getString(R.string.googlePlusMsg) + " " + shareBody)
					.setType("text/plain").getIntent()
					.setPackage("com.google.android.apps.plus");

			startActivity(shareIntent);
		} catch (Exception e) {
			errorSocial("Google Plus");
		}

	}

	public void openShare(MenuItem item) {
		Page page = ((PagesAdapter) viewPager.getAdapter()).PageOfPosition(viewPager
				.getCurrentItem());
		String shareBody = actualIssue.getLinkshare() + "&ipg=" + page.getPageId();

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		// The chooser lets the user pick any app that handles plain text.
		startActivity(Intent.createChooser(sharingIntent, "Share using generico"));
	}

	public void openComment(MenuItem item) {
		WebView webView = new WebView(this);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // Links abertos dentro do proprio WebView
        webView.setWebViewClient(new WebViewClient()
        {
            // Loading the URL here and returning false keeps navigation inside the dialog's
            // WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return false;
            }
        }); 

		dialog.setView(webView);
		
		// Opens the issue's share page at its comments anchor.
		webView.loadUrl(actualIssue.getLinkshare() + "#comments");
		dialog.setTitle(R.string.app_name);
		dialog.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	public void openTwitter(MenuItem item) {
		Page page = ((PagesAdapter) viewPager.getAdapter()).PageOfPosition(viewPager
				.getCurrentItem());
		String shareBody = actualIssue.getLinkshare() + "&ipg=" + page.getPageId();
		String msg = this.getResources().getString(R.string.twitterMsg);
		// twitterMsg is a format string filled with the issue's title and number, followed by the
		// share link.
		msg = String.format(msg,actualIssue.getTitulo(),actualIssue.getNumero()) + " " + shareBody;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

		final PackageManager pm = getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
		for (final ResolveInfo app : activityList) {
			// Matches on an activity class name containing "twitter", case-sensitive, and starts
			// that exact component in a new task.
			if ((app.activityInfo.name).contains("twitter")) {
				final ActivityInfo activity = app.activityInfo;
				final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
				shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				shareIntent.setComponent(name);
				startActivity(shareIntent);
				return;
			}
		}
		errorSocial("Twitter");
	}

	public void errorSocial(String social) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getResources().getString(R.string.socialError);
		// socialError is a format string that takes the network name; the resulting dialog has no
		// buttons and is closed with back.
		msg = String.format(msg, social);
		builder.setMessage(msg)
				.setTitle(R.string.socialError_title);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// ----------------------FIM DA SOCIAL ------------------------------------//
	class UpdatePageTask extends TimerTask {
		
		@Override
		public void run() {
						
			// Timer runs its tasks on its own background thread, so the adapter refresh is posted
			// to the UI thread.
			ViewActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
                    viewPager.getAdapter().notifyDataSetChanged();
				}
			});
		}

	}

	@Override
	protected void onPause() {
		// Playback is paused rather than stopped, so pauseMusic can resume it after the activity
		// comes back.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		// After release the player cannot be used again; the timer is cancelled so no further
		// refresh is posted to this destroyed activity.
		mediaPlayer.release();
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	public int getLayers() {
		return layers;
	}

	public void setLayers(int layers) {
		this.layers = layers;
	}
	
}
