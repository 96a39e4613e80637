/*
 * Supplies the pages of a ViewPager for an edition. In portrait each item is one page; in
 * landscape each item is a two-page spread. Before a page is drawn it may be reloaded from the
 * Repository, and it is then shown in one of three ways: as inline HTML in a WebView, as an
 * unpacked Zip's index.htm, or as a BIG or THUMB image file under the files directory. Taps on an
 * image are turned into fractions of the page size and matched against links, videos, galleries
 * and sounds; a tap that hits none of these toggles the activity's layers. Post-it notes are drawn
 * over image pages and can be dragged, edited and deleted, with each change written to the
 * Repository. The note handlers rely on setPosition having been called for the current page, and
 * every cast of ctx requires the context to be a ViewActivity.
 */
package com.maven.mavenflip.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.maven.mavenflip.GalleryActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.VideoActivity;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.PostIt;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TouchImageViewSubsampling;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PagesAdapter extends PagerAdapter {

    /**
     * Page list shared with the caller. Entries are replaced in place when a page is reloaded or
     * its notes change, and it is indexed by page, not by landscape spread.
     */
    private ArrayList<Page> pages;
    private Context ctx;
    private final MavenFlipApp App;
    private boolean landscape;

    /**
     * Repository used for every page and post-it read and write in this adapter, taken from the
     * application object.
     */
    private Repository datasource;
    /**
     * View of the item the ViewPager currently reports as primary.
     */
    private View mCurrentView;

    /**
     * Copy of the application's maximum GL texture size as it stood when the adapter was built.
     */
    private int maxtexturesize;

    /**
     * Construtor.
     * @param c Contexto da activity que chamou.
     */
    public PagesAdapter(Context c, ArrayList<Page> pages, int downloadStatus, boolean land) {
        // The context is later cast to ViewActivity, MavenFlipBaseActivity and Activity, so it
        // must be an activity of all those types.
        ctx = c;
        this.pages = pages;


        datasource = ((MavenFlipApp)ctx.getApplicationContext()).getDatasourcereadonly();

        // Asks GL for the texture size limit. If nothing is written, for example with no current
        // GL context, the array stays 0, the application keeps the value it already had, and that
        // value is copied into maxtexturesize below.
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

        if (maxTextureSize[0] > 0) {
            ((MavenFlipApp)ctx.getApplicationContext()).maxTextureSize = maxTextureSize[0];

            Log.i("MAX resolution:", " "+maxTextureSize[0]);
        }

        maxtexturesize = ((MavenFlipApp)ctx.getApplicationContext()).maxTextureSize;

        landscape = land;

        App = ((MavenFlipApp)ctx.getApplicationContext());
    }

    /**
     * Função requerida para popular a galeria.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view as its key object, so a match means
        // identity. The cast requires both inflated layouts to have a LinearLayout root.
        return view == ((LinearLayout)object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called by the ViewPager each time the shown item settles.
            mCurrentView = (View)object;
    }

    /**
     * ViewPager asks this after notifyDataSetChanged. Only views tagged "<dbId> thumb" were built
     * from a thumbnail. When the Repository now reports download 2 for that page, POSITION_NONE
     * makes the pager destroy the view and rebuild it with the BIG image. For example, the tag "57
     * thumb" becomes "57", and getPage(57) is checked. Views tagged "big", a missing tag, or an
     * unparsable id all leave the position unchanged, because the exception is caught.
     */
    @Override
    public int getItemPosition(Object object){
        int position = POSITION_UNCHANGED;

        if (object != null) {
            try {
                String tag = (String) ((View) object).getTag();

                if (tag.contains(" thumb")) {
                    tag = tag.replace(" thumb", "");

                    Page page = datasource.getPage(Integer.valueOf(tag));

                    if (page.getDownload() == 2)
                        position = POSITION_NONE;

                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return position;
    }

    /**
     * Retorna o numero de elementos a conter nas views
     */
    @Override
    public int getCount() {
        if (landscape) {
            // In landscape each item is a two-page spread: item p shows page 2p-1 on the left and
            // page 2p on the right, so item 0 holds only the first page. With 4 pages this gives
            // 4/2 + 1 = 3 items: (-,0), (1,2), (3,-); with 5 pages, (-,0), (1,2), (3,4).
            return (pages.size() / 2) + 1; //divide by 2
        } else {
            return pages.size();
        }
    }

    /**
     * Drag state shared by every post-it of this adapter. ACTION_DOWN fills the deltas and
     * ACTION_MOVE reads them, so only one note can be dragged at a time.
     */
    int _xDelta;
    int _yDelta;
    int startX;
    int startY;

    /**
     * Instancia as views para ser mostradas no viewPager.
     */
    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        // Builds the view for one pager item, adds it to the pager and returns the view itself as
        // the key. Landscape fills both halves of a spread here; portrait delegates to makePage on
        // the calling thread.
        View convertView = null;

        if (landscape) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.view_viewdualpage, parent, false);
            // Starts as "big". An image side that only has a thumbnail overwrites the tag below,
            // and getItemPosition uses that tag to rebuild the spread later.
            convertView.setTag("big");

            Page page = null;
            Page page2 = null;

                // The left page of spread p is index 2p-1. For p = 0 that is -1, so the first
                // spread has no left page; the size check leaves the left side empty past the end.
                if (position * 2 - 1 > -1 && pages.size() > (position * 2) - 1) {
                    page = pages.get((position * 2) - 1);

                    // Pages not fully downloaded (download below 2) or not lazy-loaded are re-read
                    // from the Repository. The cd of the list entry is copied over because file
                    // paths are built from it, and the list is updated so later lookups see the
                    // fresh page.
                    if (page.getDownload() < 2 || !page.isLazyload()) {
                        String cd = page.getCd();
                        page = datasource.getPage(page.getDbId());
                        page.setCd(cd);

                        pages.set((position * 2) - 1, page);
                    }
                }
                // The right page of spread p is index 2p, and it is present while 2p is still a
                // valid index.
                if (position * 2 <= pages.size() - 1) {
                    page2 = pages.get((position * 2));

                    if (page2.getDownload() < 2 || !page2.isLazyload()) {
                        String cd = page2.getCd();
                        page2 = datasource.getPage(page2.getDbId());
                        page2.setCd(cd);

                        pages.set(position * 2, page2);
                    }
                }

                //landscape
                final TouchImageViewSubsampling imageViewLand = (TouchImageViewSubsampling) convertView.findViewById(R.id.imageView);

                String path = "";
                String path2 = "";

                // Once the spread image is ready, draws the stored notes of the page that is
                // passed back. Only pages given through setPage or setPage2, which happens for BIG
                // images, are set on the view.
                imageViewLand.setImagereadyListener(new TouchImageViewSubsampling.OnImageReadyListener() {
                    @Override
                    public void onImageReady(Page page) {


                        if (page != null && page.getPostIt() != null) {
                            for (PostIt tPostIt : page.getPostIt()) {
                                //Muda o offset dos postits dependendo dos novos valores
                                createPostIt(tPostIt, (RelativeLayout) imageViewLand.getParent(), imageViewLand, -1, -1, page);
                            }
                        }
                    }
                });


                // Each side shows either a web view or an image path. A side that is not an image
                // leaves its path empty, so the image view below shows only the other side.
                if (page != null) {

                    if (page.getType().equals("Html")) {
                        String data = page.getHtml();

                        WebView webview = (WebView) convertView.findViewById(R.id.webViewPair);
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ViewActivity)ctx).toogleLayers();
                            }
                        });

                    } else if (page.getType().equals("Zip")) {
                        // Zip pages are read from the unpacked archive at
                        // files/cd/ed/Zip/pageId/index.htm.
                        String pathZip = ctx.getFilesDir()+"/"+page.getCd()+"/"+page.getEd()+"/Zip/"+page.getPageId()+"/index.htm";
                        WebView webview = (WebView) convertView.findViewById(R.id.webViewPair);
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.loadUrl("file:///"+pathZip);
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ViewActivity)ctx).toogleLayers();
                            }
                        });
                    } else if (page.getType().equals("Image")) {

                        // Image files live under files/cd/ed/. Download 2 selects the "BIG" file
                        // and registers the page on the image view for taps and notes; any other
                        // value falls back to the "THUMB" file.
                        path = ctx.getFilesDir()+"/"+page.getCd()+"/"+page.getEd()+"/";

                        //elemento actual
                        if ((page.getDownload() == 2)) {
                            path += page.getPageId() + "BIG";

                            imageViewLand.setPage(page);
                        } else {
                            path += page.getPageId() + "THUMB";

                            convertView.setTag(page.getDbId()+" thumb");
                        }
                    }
                }
                // The right side repeats the left side's logic, using webViewOdd and setPage2.
                if (page2 != null) {
                    if (page2.getType().equals("Html")) {
                        String data = page2.getHtml();

                        WebView webview = (WebView) convertView.findViewById(R.id.webViewOdd);
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ViewActivity)ctx).toogleLayers();
                            }
                        });
                    }else if (page2.getType().equals("Zip")) {
                        String pathZip = ctx.getFilesDir()+"/"+page2.getCd()+"/"+page2.getEd()+"/Zip/"+page2.getPageId()+"/index.htm";
                        WebView webview = (WebView) convertView.findViewById(R.id.webViewOdd);
                        webview.setVisibility(View.VISIBLE);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.loadUrl("file:///"+pathZip);
                        webview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((ViewActivity)ctx).toogleLayers();
                            }
                        });
                    } else if (page2.getType().equals("Image")) {
                        path2 = ctx.getFilesDir()+"/"+page2.getCd()+"/"+page2.getEd()+"/";

                        //elemento actual
                        if ((page2.getDownload() == 2)) {
                            path2 += page2.getPageId() + "BIG";

                            imageViewLand.setPage2(page2);
                        } else {
                            path2 += page2.getPageId() + "THUMB";
                            convertView.setTag(page2.getDbId()+" thumb");
                        }
                    }
                }

            // Shows the image view only when at least one side is an image; otherwise it is hidden
            // below.
            if ((page2 != null && page2.getType().equals("Image")) || (page != null && page.getType().equals("Image"))) {

                // With two image sides, both files are merged into one cached file named after the
                // spread position inside page2's cd/ed folder. For example, spread 3 with two BIG
                // files gives ".../landTemp3", and with any thumb it gives ".../landTemp3THUMB".
                if (!path.equals("") && !path2.equals("")) {
                    String pathRed = ctx.getFilesDir()+"/"+page2.getCd()+"/"+page2.getEd()+"/landTemp"+position;
                    // a merge of thumbnails is kept apart, so the full images get their own
                    if (path.endsWith("THUMB") || path2.endsWith("THUMB"))
                        pathRed += "THUMB";

                    // The merge decodes and encodes bitmaps, so it runs on the activity's
                    // executorService instead of the UI thread.
                    new CreatePage(imageViewLand).executeOnExecutor(((ViewActivity)ctx).executorService, new String[]{pathRed, path, path2});
                } else {
                    // Only one side is an image, so its own file is shown directly without a
                    // merge.
                    if (path.equals("")) {

                        imageViewLand.setImageFile(path2);

                    } else {
                        imageViewLand.setImageFile(path);
                    }
                }

                // Maps a tap to page fractions. For example, with a 2000x1400 spread showing both
                // pages, a tap at source (1500,700) goes to page2 and is shifted to x = 500; that
                // gives 500/1000 = 0.5 and 700/1400 = 0.5.
                imageViewLand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageViewLand != null) {
                            PointF region = imageViewLand.viewToSourceCoord(imageViewLand.getLastClick());
                            Page pageClicked = null;

                            // The region is in source pixels of the combined spread. When both
                            // pages are shown, the right half belongs to page2 and is shifted left
                            // by half the width, so both pages use coordinates starting at 0; a
                            // single page fills the whole image.
                            if (imageViewLand.getPage() != null && imageViewLand.getPage2() != null
                                    && region.x > imageViewLand.getSWidth() / 2) {
                                pageClicked = imageViewLand.getPage2();

                                region.x-=imageViewLand.getSWidth() / 2;

                            } else {
                                pageClicked = imageViewLand.getPage();

                                if (pageClicked == null) {
                                    pageClicked = imageViewLand.getPage2();
                                }
                            }

                            // Divides by a single page's width when both pages share the image, so
                            // TapHandle always receives 0..1 fractions of one page.
                            if (imageViewLand.getPage() != null && imageViewLand.getPage2() != null) {
                                region.set(region.x/(imageViewLand.getSWidth() / 2), region.y/imageViewLand.getSHeight());
                            } else {
                                region.set(region.x/imageViewLand.getSWidth(), region.y/imageViewLand.getSHeight());
                            }


                            // A tap that hits no hotspot toggles the activity's layers and mirrors
                            // the new layer state onto the image view.
                            if (!TapHandle(pageClicked, region.x, region.y)) {
                                ((ViewActivity)ctx).toogleLayers();
                                imageViewLand.setLayer(((ViewActivity)ctx).getLayers() != 0);
                                if (imageViewLand != null)
                                    imageViewLand.setLayer(((ViewActivity)ctx).getLayers() != 0);
                            }
                        }
                    }
                });
            } else {
                // Neither side is an image, so the image view is hidden and only the web views are
                // visible.
                imageViewLand.setVisibility(View.GONE);
            }
        } else {
            // Portrait uses the HTML layout for Html and Zip pages and the image layout for every
            // other type.
            final Page page = pages.get(position);

            if (page.getType().equals("Html") || page.getType().equals("Zip")) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.view_viewpage_html, parent, false);
            } else {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.view_viewpage, parent, false);
            }

            // makePage reads the layout and the list index from this holder, the same holder
            // ViewPageTask carries to a background thread.
            PageToPaint toPaint = new PageToPaint();
            toPaint.position = position;
            toPaint.view = convertView;

            makePage(toPaint);
        }

        ((ViewPager) parent).addView(convertView);

        // The view doubles as the key object that isViewFromObject, destroyItem and
        // getItemPosition receive.
        return convertView;
    }

    /**
     * Acção executada quando se clica nos links das paginas
     * @param page Page onde se premiu
     * @param x Posição x onde premiu na imagem
     * @param y Posição y onde premiu na imagem
     * @return Se ouve alguma acção para fazer
     */
    private boolean TapHandle(Page page, float x, float y) {
        // Every link, video, gallery and sound whose rectangle (scaled through getRectPer with the
        // page size) contains the fraction point fires, so one tap can trigger several actions.
        // Returns whether any hotspot matched.
        boolean haslink = false;

        // Closes the soft keyboard first, so a note being edited loses its keyboard when the page
        // is tapped.
        MavenFlipApp.hideSoftKeyboard(((MavenFlipBaseActivity) ctx));

        if (page != null && page.getLinks() != null) {
            for (Link l : page.getLinks()) {
                if (l.getRectPer(page.getWidth(), page.getHeight()).contains(x, y)) {
                    haslink = true;

                    // An href starting with "anch" is an in-edition jump: "anch12" calls
                    // gotoPage(12) with the digits after the prefix.
                    if (l.getHref().substring(0, 4).equals("anch")) {
                        ((ViewActivity) ctx).gotoPage(Integer.valueOf(l.getHref().substring(4, l.getHref().length())));
                    } else if (l.getType() != null && !l.getType().equals("V")) {
                        // A link with a type other than "V" opens an external viewer through
                        // ACTION_VIEW, but only when URLUtil accepts the href. An invalid href is
                        // just logged.
                        if (URLUtil.isValidUrl(l.getHref())) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(l.getHref()));
                            ctx.startActivity(browserIntent);
                        } else {
                            Log.e("URL INVALID:", "Url inválida em TapHandle.");
                        }
                    } else {
                        // A link of type "V", or one with no type, is shown inside a dialog
                        // holding its own WebView.
                        WebView webView = new WebView(ctx);

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                        dialog.setView(webView);

                        // Loading each followed URL in the same view and returning false keeps
                        // navigation inside the dialog instead of leaving the app.
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);

                                return false;
                            }
                        });

                        webView.loadUrl(l.getHref());

                        dialog.setTitle(R.string.readMore);


                        dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                }
            }

            // A hit video opens VideoActivity with its id, the page's cd and ed, the video id,
            // online flag and href in the extras.
            for (Video video : page.getVideos()) {
                if (video.getRectPer(page.getWidth(), page.getHeight()).contains(x, y)) {
                    haslink = true;

                    Intent intent = new Intent(ctx, VideoActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id_video", video.getDbId());
                    b.putString("cd", page.getCd());
                    b.putString("ed", page.getEd());
                    b.putString("video_id", video.getVideo_id());
                    b.putInt("online", video.getOnline());
                    b.putString("href", video.getHref());
                    intent.putExtras(b); //video object
                    ctx.startActivity(intent);
                }
            }

            // A hit gallery opens GalleryActivity with the gallery id and the page's cd and ed.
            for (Gallery g : page.getGalleries()) {
                if (g.getRectPer(page.getWidth(), page.getHeight()).contains(x, y)) {
                    haslink = true;


                    Intent intent = new Intent(ctx, GalleryActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("id_gallery", g.getDbId());
                    b.putString("cd", page.getCd());
                    b.putString("ed", page.getEd());
                    intent.putExtras(b);
                    ctx.startActivity(intent);
                }
            }

            for (Sound s : page.getSounds()) {
                if (s.getRectPer(page.getWidth(), page.getHeight()).contains(x, y)) {
                    haslink = true;

                    // Sound files are stored at files/cd/ed/s/<sound dbId> and are played through
                    // the activity's shared mediaPlayer.
                    String path = ctx.getFilesDir() + "/" + page.getCd() + "/" + page.getEd() + "/s/" + s.getDbId();
                    File sound = new File(path);

                    // The player is stopped if it is playing and then reset, because setDataSource
                    // needs the idle state. prepare() blocks until ready, and the activity's sound
                    // button is switched to its pause image. Any failure is only printed.
                    try {
                        if (((ViewActivity) ctx).mediaPlayer.isPlaying()) {
                            ((ViewActivity) ctx).mediaPlayer.stop();
                        }

                        ((ViewActivity) ctx).mediaPlayer.reset();
                        ((ViewActivity) ctx).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        ((ViewActivity) ctx).mediaPlayer.setDataSource(path);
                        ((ViewActivity) ctx).mediaPlayer.prepare(); // might take long! (for buffering, etc)
                        ((ViewActivity) ctx).mediaPlayer.start();
                        ((ViewActivity) ctx).btPlaySound.setImageResource(R.drawable.bt_sound_pause);
                        ((ViewActivity) ctx).btPlaySound.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // False tells the caller to toggle the layers instead.
        return haslink;
    }

    /**
     * Clears the view held by the list entry at this index and removes the item's view from the
     * pager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        Page page = pages.get(position);

        page.setView(null);

        pages.set(position, page);

        ((ViewPager) container).removeView((LinearLayout)object);
    }

    /**
     * Cria um postit na pagina especificada
     * @param newPost Postit que possui o novo texto
     * @param parent Rootviex
     * @param imageView Imagem a que pertence postit
     * @param x pos x se quiser fora de uma imagem
     * @param y pos y se quiser fora de uma imagem
     * @param page Pagina a que pertence
     */
    public PostIt createPostIt(PostIt newPost, ViewGroup parent, TouchImageViewSubsampling imageView, float x, float y, Page page) {
        // Inflates a note view and links it to the PostIt. With x = -1 the note is placed from its
        // stored source coordinates; otherwise it is placed at the given screen point, which is
        // stored as source coordinates. Returns the same PostIt.
        final View postItView = ((ViewActivity)ctx).getLayoutInflater().inflate(R.layout.postit, null);
        newPost.setViewPostIt(postItView);


        // An x of -1 means "place from the stored coordinates". Any other x is a screen position
        // for a new note, stored in page pixels as a dragged note is.
        if (x != -1) {

            PointF sourcePoint = imageView.viewToSourceCoord(x, y);

            Log.d("MATRIX", "ponto dentro do img: "+sourcePoint.toString());

            postItView.setX(x);
            postItView.setY(y);

            newPost.setX(sourcePoint.x);
            newPost.setY(sourcePoint.y);
        } else {
            // Stored coordinates are in image source pixels, so they are mapped back to view
            // pixels for the current zoom and pan.
            PointF point = imageView.sourceToViewCoord(newPost.getX(), newPost.getY());

            postItView.setX(point.x);
            postItView.setY(point.y);
        }

        // The db id in the tag is how the delete, drag and text handlers find the note again.
        // AddPostIt replaces it once the insert returns an id.
        postItView.setTag(newPost.getDbId());

        LinearLayout button = (LinearLayout) postItView.findViewById(R.id.buttonPostit);
        // Delete: hides the note view (the button's grandparent), removes the row by the id in its
        // tag, and drops the matching entry from the notes of the page at positionAdapter.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent().getParent()).setVisibility(View.INVISIBLE);

                PostIt toDelete = new PostIt();
                toDelete.setDbId((int) ((View) v.getParent().getParent()).getTag());

                datasource.deletePostIt(toDelete);

                // Uses positionAdapter, so setPosition must reflect the page currently shown or
                // the wrong page's list is searched.
                Page currentPage = pages.get(positionAdapter);
                List<PostIt> posts = currentPage.getPostIt();
                for (int r = 0; r < posts.size(); r++) {
                    PostIt pagePostIt = posts.get(r);
                    if (pagePostIt.getDbId() == (int) ((View) v.getParent().getParent()).getTag()) {
                        posts.remove(r);
                        break;
                    }
                }
                pages.set(positionAdapter, currentPage);
            }
        });

        // Drag handler. DOWN stores the offset between the raw touch point and the margins, MOVE
        // moves the note by margins, and UP saves the new place.
        postItView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Looks up the image view among the note's siblings, because coordinates must be
                // converted against the image the note lies on.
                TouchImageViewSubsampling tempImage = (TouchImageViewSubsampling)((RelativeLayout)v.getParent()).findViewById(R.id.imageView);

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent .ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        break;


                    case MotionEvent.ACTION_UP:
                        startX=0;
                        startY=0;

                        // Reads the row again by the tag's id and stores the note's new top-left
                        // corner, converted to source pixels, so that zoom and pan do not change
                        // the saved place.
                        PostIt post = datasource.getPostIt((int) v.getTag());

                        PointF point = tempImage.viewToSourceCoord(v.getX(),v.getY());

                        post.setX(point.x);
                        post.setY(point.y);

                        // Updates the matching note on the page at positionAdapter, which again
                        // relies on setPosition.
                        Page currentPage = pages.get(positionAdapter);
                        List<PostIt> posts = currentPage.getPostIt();
                        for (int r =0; r < posts.size(); r++) {
                            PostIt pagePostIt = posts.get(r);
                            if (pagePostIt.getDbId() == (int) v.getTag()) {
                                pagePostIt.setX(v.getX());
                                pagePostIt.setY(v.getY());
                                posts.set(r, pagePostIt);
                                currentPage.setPostIt(posts);
                                break;
                            }
                        }
                        pages.set(positionAdapter, currentPage);

                        datasource.updatePostIt(post);
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        layoutParams.leftMargin = X - _xDelta;
                        layoutParams.topMargin = Y - _yDelta;
                        // Negative right and bottom margins let the RelativeLayout child keep its
                        // size when it is dragged near or past the parent's right or bottom edge.
                        layoutParams.rightMargin = -250;
                        layoutParams.bottomMargin = -250;
                        v.setLayoutParams(layoutParams);

                        startX = (int)event.getX();
                        startY = (int)event.getY();


                        break;
                }

                // Consuming every event keeps the drag gesture routed to this note.
                return true;
            }
        });

        // Each text change is written straight to the Repository.
        final EditText edit = (EditText) postItView.findViewById(R.id.edit);
        final int postitid = newPost.getDbId();
        edit.setText(newPost.getText());
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                    int nPostitid = postitid;
                    // An id of 0 means the note was created before its row existed, as in
                    // AddPostIt. The id is then read from the tag AddPostIt later puts on the note
                    // view, the edit's parent.
                    if (nPostitid == 0) {
                        nPostitid = (int) ((View) edit.getParent()).getTag();
                    }

                    String text = edit.getText().toString();
                    datasource.updatePostItText(nPostitid, text);


            }
        });

        postItView.setVisibility(View.VISIBLE);


        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("UI thread", "I am the UI thread");
                parent.addView(postItView);
            }
        });

        return newPost;
    }

    /**
     * Retorna a posição do adapter de uma determinada página
     * @param pageId Id da página
     * @return position da página
     */
    public int positionOfID(int pageId) {
        // Linear search by page id. When nothing matches, r ends as pages.size().
        int r = 0;
        for (r = 0; r < pages.size(); r++){
            if (pages.get(r).getPageId() == pageId) {
                break;
            }
        }

        // Turns a list index into a spread index that matches getCount. For example, index 0 gives
        // 0, index 3 gives (3+1)/2 = 2, and index 4 gives 5/2 = 2, since spread 2 holds indexes 3
        // and 4.
        if (landscape) {
            //divide by 2
            if ((r * 2) - 1 > -1) {
                r = (r+1)/2;
            } else if (r * 2 <= pages.size() - 1) {
                r /= 2;
            }
        }

        return r;
    }

    /**
     * Retorna uma página da posição do adapter
     * @param position Posição do adapter da página
     * @return Página
     */
    public Page PageOfPosition(int position) {
        Page page;

        if (landscape) {
            // Returns page 2p, the right-hand page of the spread, or the left one on a last
            // spread that has no right page.
            page = pages.get(Math.min(position * 2, pages.size() - 1));
        } else {
            page = pages.get(position);
        }

        return page;
    }

    /**
     * Retorna uma página da posição da galeria
     * @param position Posição da galeria da página, valores na galeria podem estar trocados em relação ao adapter
     * @return Página
     */
    public Page PageOfPositionReal(int position) {
        Page page;


        // Clamps to the last page. An empty list makes the fallback index -1.
        if (position < pages.size()) {
            page = pages.get(position);
        } else {
            page = pages.get(pages.size()-1);
        }

        return page;
    }

    /**
     * Guarda a posição onde está
     * @param position Posição
     */
    public void setPosition(int position){
        // Must be called with the shown page's list index, because the delete, drag and note-list
        // updates in createPostIt all read positionAdapter.
        positionAdapter = position;
    }


    /**
     * List index of the page that post-it edits apply to; it starts at the first page.
     */
    private int positionAdapter = 0;

    /**
     * Adiciona postit no landscape
     * @param pos Posição da página onde adicionar postit
     */
    public void AddPostIt(int pos) {
        // A new note is placed at the middle of the display.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Page page = pages.get(pos);

        // page.getView() is set by makePage, so the page must already have been built.
        TouchImageViewSubsampling imageView = ((TouchImageViewSubsampling)page.getView().findViewById(R.id.imageView));
        // Html and Zip pages have no image to hold a note.
        if (imageView == null) return;

        ViewGroup viewgroup = (RelativeLayout) imageView.getParent();

        PostIt newPost = new PostIt();
        // The note view is created before the database insert, so its id is 0 at first; the text
        // watcher handles that case by reading the tag set below.
        newPost = createPostIt(newPost, viewgroup, imageView, width/2, height/2, page);
        newPost.setText("");
        newPost.setIdPage(page.getDbId());

        // The inserted row supplies the real id, which is then put on both the PostIt and the tag
        // of its view.
        PostIt novo = datasource.createPostIt(newPost);

        // Hands the new note and the page's page id to the application's sendPostit.
        App.sendPostit(novo, page.getPageId());

        newPost.setDbId(novo.getDbId());
        newPost.getViewPostIt().setTag(novo.getDbId());
        newPost.getViewPostIt().setVisibility(View.VISIBLE);

        // Keeps the page's in-memory notes in step with the database.
        page.addPostIt(newPost);

        pages.set(pos, page);
    }

    /**
     * Cria uma página
     * @param toPaint Objecto contentor para a view
     */
    private void makePage(PageToPaint toPaint) {
        // Fills one portrait page view. It may run on the UI thread from instantiateItem or in the
        // background from ViewPageTask, which is why the view changes below are posted with
        // runOnUiThread.
        View convertView = toPaint.view;
        Page page = pages.get(toPaint.position);

        // Same reload rule as the landscape spread: pages not fully downloaded or not lazy-loaded
        // are re-read, keeping the list's cd.
        if (page.getDownload() < 2 || !page.isLazyload()) {
            String cd = page.getCd();
            page = datasource.getPage(page.getDbId());
            page.setCd(cd);

            pages.set(toPaint.position, page);
        }

        if (page.getType().equals("Html")) {
            final String data = page.getHtml();

            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView webview = (WebView) toPaint.view.findViewById(R.id.webView);
                    webview.setVisibility(View.VISIBLE);
                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
                    webview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ViewActivity) ctx).toogleLayers();
                        }
                    });
                }
            });
        } else if (page.getType().equals("Zip")) {
            final String path = ctx.getFilesDir()+"/"+page.getCd()+"/"+page.getEd()+"/Zip/"+page.getPageId()+"/index.htm";

            final WebView webview = (WebView) convertView.findViewById(R.id.webView);
            ((Activity)ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview.setVisibility(View.VISIBLE);
                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.loadUrl("file:///" + path);
                    webview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ViewActivity) ctx).toogleLayers();
                        }
                    });
                }
            });
        } else {
            // Tagged "big" by default. A thumbnail page retags the view as "<dbId> thumb" so
            // getItemPosition can rebuild it once the BIG file is ready.
            convertView.setTag("big");

            final TouchImageViewSubsampling imageView = (TouchImageViewSubsampling) convertView.findViewById(R.id.imageView);
            final LinearLayout loading = (LinearLayout) convertView.findViewById(R.id.loading);



            String path = ctx.getFilesDir()+"/"+page.getCd()+"/"+page.getEd()+"/";

            //elemento actual
            if ((page.getDownload() == 2)) {
                // Only the BIG image gets the page set on it, which enables tap mapping and the
                // drawing of notes.
                path += page.getPageId() + "BIG";

                imageView.setPage(page);
            } else {
                ((Activity)ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading panel is shown only while a thumbnail stands in for the full
                        // image.
                        loading.setVisibility(View.VISIBLE);
                    }
                });

                path += page.getPageId() + "THUMB";

                convertView.setTag(page.getDbId()+" thumb");
            }

            // The listener draws the page's post-its once the image is ready (none on a thumbnail,
            // which has no page set); they are loaded from the database further down.
            imageView.setImagereadyListener(new TouchImageViewSubsampling.OnImageReadyListener() {
                @Override
                public void onImageReady(Page page) {
                    if (page == null)
                        return;
                    for (PostIt tPostIt : page.getPostIt()) {
                        //Muda o offset dos postits dependendo dos novos valores
                        createPostIt(tPostIt, (RelativeLayout) imageView.getParent(), imageView, -1, -1, page);
                    }
                }
            });

            // The image view is given the file path here; the ready listener set above then reacts
            // once it reports the image as ready.
            imageView.setImageFile(path);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageView != null) {
                        PointF region = imageView.viewToSourceCoord(imageView.getLastClick());
                        Page pageClicked = imageView.getPage();


                        // Converts the tap into 0..1 fractions of the single page. For example,
                        // (600,900) on a 1200x1800 image gives (0.5,0.5).
                        region.set(region.x / imageView.getSWidth(), region.y / imageView.getSHeight());

                        if (!TapHandle(pageClicked, region.x, region.y)) {

                            ((ViewActivity) ctx).toogleLayers();
                            imageView.setLayer(((ViewActivity) ctx).getLayers() != 0);
                            if (imageView != null)
                                imageView.setLayer(((ViewActivity) ctx).getLayers() != 0);
                        }
                    }
                }
            });

            //PostIts
                    // Post-its are re-read on every build of the page, so a rebuilt view shows the
                    // current notes.
                    page.setPostIt(datasource.getAllPostIts(page.getDbId()));

                    pages.set(toPaint.position, page);
        }
        // The view is kept on the page for AddPostIt, and destroyItem clears it again.
        page.setView(convertView);
    }

    /**
     * Runs makePage off the UI thread. The result is always null, since the page's view changes
     * reach the screen through runOnUiThread.
     */
    private class ViewPageTask extends AsyncTask<PageToPaint, Integer, PageToPaint> {
        @Override
        protected PageToPaint doInBackground(PageToPaint... params) {
            PageToPaint toPaint = params[0];

            makePage(toPaint);

            return null;
        }
    }

    /**
     * Holds the list index and inflated view that makePage works on.
     */
    private class PageToPaint {
        public Integer position;
        public View view;
    }

    /**
     * Junta 2 bitmaps no mesmo canvas para fazer apenas a função de zoom uma vez
     * @param bitmap Bitmaps a combinar
     * @return Bitmap já combinado
     */
    private Bitmap combineImageIntoOne(ArrayList<Bitmap> bitmap)
    {
        // The width is the sum of every non-null bitmap; the height is the taller of each adjacent
        // non-null pair, with the last pair deciding. For example, 800x1200 and 900x1100 give
        // 1700x1200.
        int w = 0, h = 0;

        for (int i = 0; i < bitmap.size(); i++) {
            if (i < bitmap.size() - 1) {
                if (bitmap.get(i) != null && bitmap.get(i + 1) != null) {
                    if (bitmap.get(i).getHeight() > bitmap.get(i + 1).getHeight()) {
                        h = bitmap.get(i).getHeight();
                    } else {
                        h = bitmap.get(i + 1).getHeight();
                    }
                }
            }

            if (bitmap.get(i) != null) {
                w += bitmap.get(i).getWidth();
            }
        }

        // A null bitmap leaves the height at 0, and createBitmap then throws; CreatePage catches
        // that.
        Bitmap combined = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        // Bitmaps are drawn left to right, aligned to the top, each starting where the previous
        // one ended.
        int left = 0;
        for (int i = 0; i < bitmap.size(); i++)
        {
            if (bitmap.get(i) != null) {
                Log.d("HTML", "Combine: " + i + "/" + bitmap.size() + "1");
                canvas.drawBitmap(bitmap.get(i), left, 0f, null);
                // next bitmap goes right after the ones already drawn
                left += bitmap.get(i).getWidth();
            }
        }
        return combined;
    }

    /**
     * Builds or reuses the merged spread image for a landscape item from three paths: the cache
     * file, the left page and the right page.
     */
    private class CreatePage extends AsyncTask<String, Void, Bitmap> {
        final TouchImageViewSubsampling imageView;

        CreatePage(TouchImageViewSubsampling imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            final String pathRed = params[0];
            String path = params[1];
            String path2 = params[2];



            // When the cache file already exists it is shown directly, so each spread is merged
            // only once per BIG or THUMB variant.
            final File Redu = new File(pathRed);
            if (Redu.exists()) {
                if (imageView != null)
                    ((Activity)ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageFile(pathRed);
                        }
                    });
            } else {
                // Both pages are decoded at full size and drawn side by side.
                Bitmap bm1 = BitmapFactory.decodeFile(path);
                Bitmap bm2 = BitmapFactory.decodeFile(path2);
                ArrayList<Bitmap> bitmaps = new ArrayList<>();

                bitmaps.add(bm1);
                bitmaps.add(bm2);

                try {
                    Bitmap combined = combineImageIntoOne(bitmaps);

                    // The merged image is saved as JPEG at quality 70 and then shown from that
                    // file on the UI thread. Any exception only prints, and the image view is left
                    // without a picture.
                    FileOutputStream out = new FileOutputStream(Redu);
                    combined.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    out.flush();
                    out.close();

                    if (imageView != null)
                        ((Activity)ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageFile(pathRed);
                            }
                        });

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


            // The image is delivered through runOnUiThread, so no result is passed to
            // onPostExecute.
            return null;
        }
    }


    /**
     * Scales uniformly by the smaller of the two ratios, so the result fits inside newWidth by
     * newHeight with its shape kept; note the height argument comes first. For example, 2000x1000
     * into 500x500 uses min(0.25, 0.5) = 0.25, giving 500x250.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        float scale = Math.min(scaleHeight, scaleWidth);

        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scale, scale);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

}
