// Stand-in for Google Mobile Ads' AdView, which no registry here serves. A plain View that
// shows no ad and makes no network call; it only keeps what the app hands it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;
    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No network here, so a load that starts never completes. */
    public void loadAd(AdRequest request) {
        loading = request != null;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Empty here, unlike the real view, which pauses ad refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loading = false;
        adListener = null;
    }
}
