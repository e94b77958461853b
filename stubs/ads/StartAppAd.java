/*
 * Stand-in for the StartApp network (see StandInAd), set up with its network's config.
 */
package ads;

import android.app.Activity;

import com.garvolix.creatures.pokecraft.mods.datamodel.MyAds;

public class StartAppAd extends StandInAd {

    public StartAppAd(Activity activity, MyAds config) {
        super(activity, config.getNetworkName());
    }
}
