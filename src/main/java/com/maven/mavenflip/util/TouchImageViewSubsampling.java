/*
 * A zoomable, subsampled image view that paints overlays on top of the page image for up to two
 * pages shown side by side. Each page's galleries, videos, sounds and links get an outline and a
 * square icon. An icon is decoded from a per-item file under the app files directory, keyed by the
 * page's cd and ed and the item's db id, or it is taken from shared bitmaps held by the hosting
 * ViewActivity. Callers set the pages with setPage and setPage2, and the layer flag decides
 * whether overlays are drawn. When the library reports the image ready, the first page is
 * forwarded to a registered listener.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.model.Gallery;
import com.maven.mavenflip.model.Link;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Sound;
import com.maven.mavenflip.model.Video;

public class TouchImageViewSubsampling extends SubsamplingScaleImageView {

    static final int CLICK = 3;
    /**
     * True by default, so overlays are drawn until setLayer(false) is called.
     */
    private boolean layer = true;
    private Page page;
    /**
     * The second page, drawn to the right of the first. When it is null, only one page gets
     * overlays.
     */
    private Page page2;
    /**
     * Kept to reach resources, the files directory and, through a cast, the ViewActivity's shared
     * icon bitmaps.
     */
    private Context context;
    /**
     * When this is null, onImageReady only runs the library's own handling.
     */
    private OnImageReadyListener mListener;

    public TouchImageViewSubsampling(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TouchImageViewSubsampling(Context context) {
        super(context);
        this.context = context;
        this.mListener = null;
    }

    /**
     * Only stores the page; no redraw is requested here, unlike setLayer.
     */
    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The library draws the image tiles first, so the outlines and icons below land on top of
        // them.
        super.onDraw(canvas);

        int x = 0;
        // Two passes: the first page, then the second page offset by the first page's width
        for (int i =0 ; i < 2; i ++){
            Page actualPage = null;

            if (i== 0){
                actualPage = page;
                x = 0;
            } else {
                // x is passed to getRectF for the second page's items. With a first page 800 wide,
                // x is 800; with no first page, it stays 0.
                if (page != null)
                    x = page.getWidth();

                actualPage = page2;
            }

            // A pass is skipped when its page is missing or overlays are switched off.
            if (actualPage != null && layer) {

                // This outer catch stops a faulty page from breaking the whole draw; it logs the
                // error instead.
                try {
                    int diametro;
                    final Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.STROKE);
                    // Stroke style with width 2 draws only the outline of each area, leaving the
                    // image inside visible.
                    paint.setStrokeWidth(2);
                    RectF rectF = new RectF();

                    // One outline color from the base_color resource is shared by all four kinds
                    // of item.
                    paint.setColor(context.getResources().getColor(R.color.base_color));
                    for (Gallery g : actualPage.getGalleries()) {
                        try {
                            // sourceToViewRect maps source-image coordinates to the current view,
                            // so the boxes follow zoom and pan.
                            rectF = sourceToViewRect(g.getRectF(1, x));
                            canvas.drawRect(rectF, paint);

                            // The icon side is the smaller of the box height and 50. A box 30 high
                            // gets a 30x30 icon; one 120 high gets 50x50, anchored at its top-left
                            // corner.
                            if (rectF.height() < 50) {
                                diametro = (int) rectF.height();
                            } else {
                                diametro = 50;
                            }
                            RectF rect = new RectF(rectF.left, rectF.top, rectF.left + diametro, rectF.top + diametro);
                            // An empty icon name uses the activity's shared gallery bitmap.
                            // Otherwise the file under icong/<dbId> is decoded, and nothing is
                            // drawn if decoding returns null.
                            if (g.getIcon().isEmpty()) {
                                canvas.drawBitmap(((ViewActivity)context).btGaleria, null, rect, new Paint());
                            } else {
                                Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + actualPage.getCd() + "/" + actualPage.getEd() + "/icong/" + g.getDbId());
                                if (icon != null) {
                                    canvas.drawBitmap(icon, null, rect, new Paint());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar galeria na pagina");
                        }
                    }

                    for (Video v : actualPage.getVideos()) {
                        try {
                            rectF = sourceToViewRect(v.getRectF(1, x));
                            canvas.drawRect(rectF, paint);

                            if (rectF.height() < 50) {
                                diametro = (int) rectF.height();
                            } else {
                                diametro = 50;
                            }
                            RectF rect = new RectF(rectF.left, rectF.top, rectF.left + diametro, rectF.top + diametro);

                            // Videos follow the gallery pattern, with the play bitmap and the
                            // iconv folder.
                            if (v.getIcon().isEmpty()) {
                                canvas.drawBitmap(((ViewActivity)context).btPlay, null, rect, new Paint());
                            } else {
                                Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + actualPage.getCd() + "/" + actualPage.getEd() + "/iconv/" + v.getDbId());
                                if (icon != null) {
                                    canvas.drawBitmap(icon, null, rect, new Paint());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar videos na pagina");
                        }
                    }

                    for (Sound s : actualPage.getSounds()) {
                        try {
                            rectF = sourceToViewRect(s.getRectF(1, x));
                            canvas.drawRect(rectF, paint);
                            if (rectF.height() < 50) {
                                diametro = (int) rectF.height();
                            } else {
                                diametro = 50;
                            }
                            RectF rect = new RectF(rectF.left, rectF.top, rectF.left + diametro, rectF.top + diametro);
                            // Sounds follow the same pattern, with the audio bitmap and the icons
                            // folder.
                            if (s.getIcon().isEmpty()) {
                                canvas.drawBitmap(((ViewActivity)context).btAudio, null, rect, new Paint());
                            } else {
                                Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + actualPage.getCd() + "/" + actualPage.getEd() + "/icons/" + s.getDbId());
                                if (icon != null) {
                                    canvas.drawBitmap(icon, null, rect, new Paint());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar sons na pagina");
                        }
                    }

                    for (Link l : actualPage.getLinks()) {
                        try {
                            rectF = sourceToViewRect(l.getRectF(1, x));
                            canvas.drawRect(rectF, paint);

                            if (rectF.height() < 50) {
                                diametro = (int) rectF.height();
                            } else {
                                diametro = 50;
                            }
                            RectF rect = new RectF(rectF.left, rectF.top, rectF.left + diametro, rectF.top + diametro);
                            if (l.getIcon().isEmpty()) {
                                // A link of type "V" gets the veja-mais bitmap. Any other link
                                // gets the link bitmap unless the iconLink string resource is
                                // "false" (in any case), which leaves only its outline.
                                if (l.getType() != null && l.getType().equals("V")) {
                                    canvas.drawBitmap(((ViewActivity)context).btVejaMais, null, rect, new Paint());
                                }else if(!getResources().getString(R.string.iconLink).equalsIgnoreCase("false")) {
                                    canvas.drawBitmap(((ViewActivity)context).btLink, null, rect, new Paint());
                                }
                            } else {
                                // This inner catch logs the failing icon path under its own tag
                                // instead of the generic link message.
                                try {
                                    Bitmap icon = BitmapFactory.decodeFile(context.getFilesDir() + "/" + actualPage.getCd() + "/" + actualPage.getEd() + "/iconl/" + l.getDbId());
                                    if (icon != null) {
                                        canvas.drawBitmap(icon, null, rect, new Paint());
                                    }
                                } catch (Exception ex) {
                                    Log.e("ICON COM ERRO", context.getFilesDir() + "/" + actualPage.getCd() + "/" + actualPage.getEd() + "/iconl/" + l.getDbId());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                            System.out.println("mavenflip - Erro ao colocar links na pagina");
                        }
                    }

                } catch (Exception ex) {
                    // The message is null-checked before Log.e, which needs a non-null message.
                    if (ex.getMessage() != null)
                        Log.e("Erro", ex.getMessage());

                    ex.printStackTrace(System.out);
                }

            }

        }
    }

    public boolean isLayer() {
        return layer;
    }

    /**
     * invalidate forces a redraw, so the overlay appears or disappears at once.
     */
    public void setLayer(boolean layer) {
        this.layer = layer;
        invalidate();
    }

    public Page getPage2() {
        return page2;
    }

    /**
     * Like setPage, this does not trigger a redraw by itself.
     */
    public void setPage2(Page page2) {
        this.page2 = page2;
    }

    @Override
    protected void onImageReady() {
        super.onImageReady();
        if(this.mListener != null){
            this.mListener.onImageReady(this.getPage());
        }
    }

    /**
     * The callback through which a caller learns which page's image has finished loading.
     */
    public interface OnImageReadyListener{
        void onImageReady(Page page);
    }

    /**
     * Holds a single listener: a new call replaces the earlier one, and null stops the forwarding.
     */
    public void setImagereadyListener(OnImageReadyListener eventListener){
        this.mListener = eventListener;
    }
}
