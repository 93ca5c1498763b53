/*
 * Builds two full-screen views in code: a lock screen whose button runs a caller-supplied
 * callback, and a splash that is added to a caller's parent, fades in piece by piece, then removes
 * itself and runs a completion callback. The static helpers convert dp to pixels and make the
 * centred text and diagonal gradient backgrounds that both screens share. No state is kept between
 * calls.
 */
package com.dorledor.dronebook;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Launcher intro and themed lock screen.
 */
public final class UIOverlays {
    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast, e.g. 30 dp at density 2.75
     * gives 82.5 + 0.5 = 83.
     */
    static int dp(Activity a, int v) { return (int)(v*a.getResources().getDisplayMetrics().density+.5f); }
    static TextView text(Activity a,String s,int sp,int color){TextView t=new TextView(a);t.setText(s);t.setTextSize(sp);t.setTextColor(color);t.setGravity(Gravity.CENTER);return t;}
    /**
     * The gradient runs from top-left to bottom-right; r is a corner radius in pixels, so 0 gives
     * the square corners of the lock background.
     */
    static GradientDrawable rounded(int a,int b,int r){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{a,b});d.setCornerRadius(r);return d;}

    /**
     * Returns an unattached view for the caller to place; unlock runs on each button tap.
     */
    public static View lock(Activity a, Runnable unlock) {
        FrameLayout root=new FrameLayout(a); root.setBackground(rounded(0xfff4f8ff,0xffe6effb,0));
        LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); box.setPadding(dp(a,30),dp(a,30),dp(a,30),dp(a,30));
        FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER); root.addView(box,bp);
        TextView brand=text(a,"My Exposing",27,0xff1a3c70); brand.setTypeface(null,Typeface.BOLD); box.addView(brand);
        // Draws in a 200-unit space scaled by width/200 on both axes, so proportions hold only in
        // the square 190 dp slot; the shackle is a half-circle arc starting at 180° and sweeping
        // 180°, plus two straight legs.
        View logo=new View(a){Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); @Override protected void onDraw(Canvas c){super.onDraw(c);float s=getWidth()/200f;c.save();c.scale(s,s);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(14);p.setShader(new LinearGradient(65,20,135,100,new int[]{0xff8ca9ce,0xffffffff,0xff698dbd},null,Shader.TileMode.CLAMP));c.drawArc(new RectF(63,26,137,118),180,180,false,p);c.drawLine(63,72,63,111,p);c.drawLine(137,72,137,111,p);
            // The body gets a drop shadow, which is cleared along with the shader before the
            // keyhole circle and slot, so those draw flat in one colour.
            p.setStyle(Paint.Style.FILL);p.setShader(new LinearGradient(60,88,150,175,new int[]{0xff77b1ff,0xff2864d8,0xff1847a9},null,Shader.TileMode.CLAMP));p.setShadowLayer(13,0,9,0x34446fa2);c.drawRoundRect(new RectF(43,87,157,174),20,20,p);p.clearShadowLayer();p.setShader(null);p.setColor(0xffeaf4ff);c.drawCircle(100,124,9,p);c.drawRoundRect(new RectF(96,126,104,145),4,4,p);c.restore();}};
        logo.setLayerType(View.LAYER_TYPE_SOFTWARE,null); LinearLayout.LayoutParams lg=new LinearLayout.LayoutParams(dp(a,190),dp(a,190));lg.topMargin=dp(a,24);box.addView(logo,lg);
        TextView title=text(a,"App locked",26,0xff142441); box.addView(title);
        TextView sub=text(a,"Your bookings and payments are protected.",14,0xff6d809b); LinearLayout.LayoutParams sl=new LinearLayout.LayoutParams(-1,-2);sl.topMargin=dp(a,12);sl.bottomMargin=dp(a,25);box.addView(sub,sl);
        Button b=new Button(a); b.setText("Unlock My Exposing"); b.setAllCaps(false); b.setTextSize(17); b.setTextColor(0xffffffff); b.setBackground(rounded(0xff4c8bf4,0xff245bc8,dp(a,17))); b.setElevation(dp(a,7));b.setOnClickListener(v->unlock.run()); box.addView(b,new LinearLayout.LayoutParams(-1,dp(a,56)));
        // Added to root rather than the centred box, so it stays pinned to the bottom edge.
        TextView creator=text(a,"Created & Designed by\nJordan Avery",12,0xff6d809b); FrameLayout.LayoutParams cr=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); cr.bottomMargin=dp(a,22); root.addView(creator,cr);
        return root;
    }

    /**
     * The splash is added last, so it covers parent's earlier children; 3200 ms later, through a
     * post on the splash view, it is removed and done runs.
     */
    public static void intro(Activity a, FrameLayout parent, Runnable done) {
        FrameLayout splash=new FrameLayout(a); splash.setBackgroundColor(0xff060e1d);
        LinearLayout box=new LinearLayout(a);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER); splash.addView(box,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
        // The span covers characters 3 up to 11 of this 11-character text, recolouring only the
        // second word; the indices depend on the exact string.
        TextView t=text(a,"My Exposing",43,0xffffffff); SpannableString ss=new SpannableString("My Exposing"); ss.setSpan(new ForegroundColorSpan(0xff66b4ff),3,11,0); t.setText(ss); t.setTypeface(null,Typeface.BOLD); box.addView(t);
        View line=new View(a); line.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0x0066b4ff,0xff75bbff,0x0066b4ff})); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(a,220),dp(a,3));lp.topMargin=dp(a,13); box.addView(line,lp);
        TextView features=text(a,"SHOOT • BOOKING • PAYMENTS",16,0xffb0c2db); LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(-1,-2);fp.topMargin=dp(a,24); box.addView(features,fp);
        TextView credit=text(a,"Created & Designed by\nJordan Avery",15,0xffe7f0ff); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2);cp.topMargin=dp(a,43); box.addView(credit,cp);
        parent.addView(splash,new FrameLayout.LayoutParams(-1,-1));
        // Start states are set before animating; scaleX 0 makes the line grow outward from its
        // centre, which is the default pivot.
        t.setAlpha(0); t.setTranslationY(dp(a,10)); line.setScaleX(0); features.setAlpha(0); credit.setAlpha(0);
        t.animate().alpha(1).translationY(0).setDuration(650).start(); line.animate().scaleX(1).setStartDelay(250).setDuration(700).start();
        features.animate().alpha(1).setStartDelay(450).setDuration(700).start();credit.animate().alpha(1).setStartDelay(750).setDuration(650).start();
        splash.postDelayed(()->{parent.removeView(splash);done.run();},3200);
    }
}
