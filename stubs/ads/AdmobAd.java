/*
 * Stand-in for the AdMob network (see StandInAd). It stops offering ads once its banner has been
 * clicked maxClicks times.
 */
package ads;

import android.app.Activity;

public class AdmobAd extends StandInAd {

    private final int maxClicks;
    private int clicks = 0;

    public AdmobAd(Activity activity, int maxClicks) {
        super(activity, AdNetwork.ADMOB.name());
        this.maxClicks = maxClicks;
    }

    @Override
    protected void onBannerClicked() {
        clicks++;
    }

    @Override
    protected boolean offering() {
        return clicks < maxClicks;
    }
}
