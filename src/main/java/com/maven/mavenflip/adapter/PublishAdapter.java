package com.maven.mavenflip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.util.ImageFileName;
import com.maven.mavenflip.util.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for the publication list, showing each cover and title.
 */
public class PublishAdapter extends BaseAdapter {
    private Context          context;
    private ArrayList<Publish> publishs; // Revistas a serem exibidas
    private ImageLoader       carregadorImagem = new ImageLoader();

    // Construtor onde passa o contexto e a lista de revistas
    public PublishAdapter(Context c, ArrayList<Publish> publishs) {
        this.context = c;
        this.publishs = publishs;
    }

    // Retorna quantos itens tem na lista de revistas
    public int getCount() {
        return publishs.size();
    }

    // Retorna a revista na determinada posicao
    public Object getItem(int position) {
        // Unlike getItemId, which always returns 0, this returns the actual Publish.
        return publishs.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    // Retorna a visualizacao da revista na determinada posicao
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are, but their child views are looked up again on
        // every call.
        View v = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.view_publish, parent, false);
        }

        TextView tx = (TextView) v
                .findViewById(R.id.title);

        String url = ImageFileName.getFileNameMavenFlip(publishs.get(position).getCapa());
        ImageFileName.getFileNameMavenFlip(publishs.get(position).getCd());

        // Captura o imageview onde sera inserida a imagem
        ImageView mImageView = (ImageView) v.findViewById(R.id.thumbnail);

        // Carrega a imagem da capa
        Picasso.with(context).load(url).into(mImageView);

        tx.setText(publishs.get(position).getTitulo());

        // Gives a fully transparent background when the newsstand screen hosts the list.
        if (context instanceof NewsStandActivity) {
            v.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // setBackground needs API 16, the first level above ICE_CREAM_SANDWICH_MR1. Older devices
        // get no themed border.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // The application context must be a MavenFlipApp, or this cast throws.
            if (((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorLineColor()) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                // Draws a one-pixel border in the theme line color. The transparent fill leaves the
                // inside clear, and this background replaces the one set above.
                gd.setStroke(1,
                        ((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorLineColor());
                gd.setColor(Color.TRANSPARENT);
                v.setBackground(gd);
            }
        }

        return v;
    }

    /**
     * Swaps in the given list reference and redraws, so the caller's list is then shared with the
     * adapter.
     */
    public void updatePublishs(ArrayList<Publish> publishs) {
        this.publishs = publishs;
        this.notifyDataSetChanged();
    }
}
