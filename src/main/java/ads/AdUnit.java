/*
 * Lets MainActivity drive any network's ads the same way. It hands a unit its configuration entry,
 * loads it and checks readiness, then shows the interstitial or places the banner's view.
 */
package ads;

import android.view.View;

import com.garvolix.creatures.pokecraft.mods.datamodel.MyAds;

/**
 * One ad network's banner and interstitial, as MainActivity drives them.
 */
public interface AdUnit {
    void setBannerConfig(MyAds config);

    void loadBanner();

    boolean isBannerReady();

    /** The banner's view, for MainActivity's banner container. */
    View getView();

    void setInterstitialConfig(MyAds config);

    void loadInterstitial();

    boolean isInterstitialReady();

    void showInterstitial();
}
