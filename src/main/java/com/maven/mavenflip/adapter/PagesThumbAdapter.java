/*
 * Feeds a list or grid with one thumbnail cell per Page, loading each thumbnail image from a file
 * under the app's files directory with Picasso. getView reuses recycled cells through the view tag
 * and sizes each image to its page's aspect ratio, keeping the height the layout gives it. It also
 * alternates the side margins by position. Pages whose type is Zip or Html get a fixed placeholder
 * drawable instead of a file load.
 */
package com.maven.mavenflip.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PagesThumbAdapter extends BaseAdapter{  
    private Context    ctx; 
    private ArrayList<Page>  pages; // Paginas a serem exibidas 
    private ViewPager control;
    private boolean landscape;
    private boolean tap;
    private ImageLoader carregadorImagem = new ImageLoader();
 
    // Construtor onde passa o contexto e a lista de paginas  
    public PagesThumbAdapter(Context c, ArrayList<Page> pages, ViewPager control, boolean landscape) {  
        this.ctx=c;  
        this.pages = pages; 
        this.control = control;
        this.landscape = landscape;
    }
 
    // Retorna quantos itens tem na lista de paginas  
    public int getCount() {  
        return pages.size();  
    }  
 
    public Object getItem(int position) {  
        return null;  
    }  
 
    public long getItemId(int position) {  
        return 0;  
    }  
 
    // Retorna a visualizacao da miniatura da pagina na determinada posicao  
    public View getView(int position, View convertView, ViewGroup parent) { 
        final Page page = pages.get(position); 
        ImageView mImageView;
        
        Log.d("Pagesthumb", "Loading position: " + position);

        if (convertView == null) {  
            LayoutInflater inflater = LayoutInflater.from(ctx); 
            convertView = inflater.inflate(R.layout.view_thumb, parent, false);  

            mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
            // The ImageView is kept as the tag so a recycled cell skips findViewById; the else
            // branch depends on every inflated cell having its tag set here.
            convertView.setTag(mImageView);
        } else {
            mImageView = (ImageView) convertView.getTag();
        }
        // Both sides are cast to float so the division keeps its fraction; a page of 800 by 1000
        // gives 0.8, where integer division would give 0.
        Float ratio = (float) page.getWidth() / (float) page.getHeight(); 
 
        // Caminho local da miniatura da pagina
        String url = ctx.getFilesDir()+"/"+page.getCd()+"/"+page.getEd()+"/";
        // The finished path has the form filesDir/cd/ed/ followed by the page id and THUMB, with
        // no file extension.
        url += page.getPageId()+"THUMB";
 
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mImageView.getLayoutParams();
        // The layout's fixed height sets the width; with a height of 200 and a ratio of 0.8 the
        // width becomes 160.
        params.width = (int) (params.height * ratio);

        // Even positions get an 11 pixel gap on the right and odd positions get it on the left,
        // with 20 above and below in both cases.
        if (position%2==0){
            params.setMargins(0, 20, 11, 20);
        }
        else {
            params.setMargins(11, 20, 0, 20);            
        }
        mImageView.setLayoutParams(params);


        // The type match ignores case, so zip and ZIP are treated the same as Zip.
        if ((!page.getType().equalsIgnoreCase("Zip") && (!page.getType().equalsIgnoreCase("Html")))) {
            File file = new  File(url);
            // Carrega a imagem que será exibida  
            Picasso.with(ctx).load(file).noFade().into(mImageView);
        }
        else {
            Picasso.with(ctx).cancelRequest(mImageView); // a recycled cell's pending load
            mImageView.setImageResource(R.drawable.thumb_page_esp);
        }


        return convertView;  
    }  
  
}
