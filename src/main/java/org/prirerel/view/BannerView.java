/*
 * A frame that creates one AdView in code, adds it as its child and requests an ad right away.
 * pause, resume and destroyAds forward to that AdView when it exists, for the host to call from
 * its own lifecycle.
 */
package org.prirerel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerView extends FrameLayout {
    private AdView adView;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adView = new AdView(context);
        addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        if (adView != null) adView.pause();
    }

    public void resume() {
        if (adView != null) adView.resume();
    }

    public void destroyAds() {
        if (adView != null) adView.destroy();
    }

    protected BannerView() {
        super(null);
    }
}
