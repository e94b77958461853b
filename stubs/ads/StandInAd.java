/*
 * Stand-in for an ad network's SDK, shared by AdmobAd and StartAppAd: a plain banner view labelled
 * with its network and a plain interstitial dialog. A unit is ready once its config has been set and
 * it has been loaded.
 */
package ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvolix.creatures.pokecraft.mods.datamodel.MyAds;

abstract class StandInAd implements AdUnit {

    private final Activity activity;
    private final String network;
    private MyAds bannerConfig;
    private MyAds interstitialConfig;
    private TextView banner;
    private boolean interstitialLoaded;

    StandInAd(Activity activity, String network) {
        this.activity = activity;
        this.network = network;
    }

    /** Whether the network still offers ads to this app. */
    protected boolean offering() {
        return true;
    }

    protected void onBannerClicked() {
    }

    @Override
    public void setBannerConfig(MyAds config) {
        bannerConfig = config;
    }

    @Override
    public void loadBanner() {
        if (bannerConfig != null && banner == null) {
            banner = new TextView(activity);
            banner.setText(network + " banner");
            banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            banner.setGravity(Gravity.CENTER);
            banner.setPadding(0, 24, 0, 24);
            banner.setBackgroundColor(Color.rgb(255, 236, 179));
            banner.setTextColor(Color.BLACK);
            banner.setOnClickListener(v -> onBannerClicked());
        }
    }

    @Override
    public boolean isBannerReady() {
        return banner != null && offering();
    }

    @Override
    public View getView() {
        return banner;
    }

    @Override
    public void setInterstitialConfig(MyAds config) {
        interstitialConfig = config;
    }

    @Override
    public void loadInterstitial() {
        interstitialLoaded = interstitialConfig != null;
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitialLoaded && offering();
    }

    @Override
    public void showInterstitial() {
        new AlertDialog.Builder(activity)
                .setTitle(network + " interstitial")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
