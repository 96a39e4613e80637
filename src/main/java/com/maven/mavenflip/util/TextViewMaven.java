/*
 * A TextView whose three constructors each set the text color as soon as the view is built. If the
 * MavenFlipApp application object holds a mavenTheme that has a font color, that color is used;
 * otherwise the text_color resource is used. The application context is cast to MavenFlipApp, so
 * the app must run as that class.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;

public class TextViewMaven extends TextView {

    /**
     * Constructor for views created in code; it applies the same theme-or-resource color rule as
     * the other two.
     */
    public TextViewMaven(Context context) {
    	super(context);

        if(((MavenFlipApp)context.getApplicationContext()).mavenTheme != null &&
                ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorFontColor()) {
            setTextColor(((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorFontColor());
        } else {
            setTextColor(getResources().getColor(R.color.text_color));
        }
    }

    /**
     * Constructor for XML inflation. setTextColor runs after super has applied the attributes, so
     * any textColor set in the layout is replaced.
     */
    public TextViewMaven(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(((MavenFlipApp)context.getApplicationContext()).mavenTheme != null &&
                ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorFontColor()) {
            setTextColor(((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorFontColor());
        } else {
            setTextColor(getResources().getColor(R.color.text_color));
        }
    }

    /**
     * Same as the attribute constructor, with a default style; the color chosen here again
     * overrides that style's text color.
     */
    public TextViewMaven(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

        if(((MavenFlipApp)context.getApplicationContext()).mavenTheme != null &&
                ((MavenFlipApp)context.getApplicationContext()).mavenTheme.hasColorFontColor()) {
            setTextColor(((MavenFlipApp)context.getApplicationContext()).mavenTheme.getColorFontColor());
        } else {
            setTextColor(getResources().getColor(R.color.text_color));
        }
    }
}
