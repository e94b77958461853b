/*
 * Gson sets the private fields from the JSON, and the getters hand back the lists as they are. The
 * two by-network lookups scan banners or interstitials for the entry whose name matches a network.
 */
package com.garvolix.creatures.pokecraft.mods.datamodel;

import java.util.List;

import ads.AdNetwork;

/**
 * The configuration that MainActivity fetches at start, filled by Gson from its JSON.
 */
public class MyAppConfiguration {
    private List<MyAds> banners;
    private List<MyAds> interstitials;
    private int maxAdsClicksForBan;
    private List<MyContent> myContentList;

    public List<MyAds> getBanners() {
        return banners;
    }

    public List<MyAds> getInterstitials() {
        return interstitials;
    }

    public int getMaxAdsClicksForBan() {
        return maxAdsClicksForBan;
    }

    public List<MyContent> getMyContentList() {
        return myContentList;
    }

    public MyAds getBannerByNetwork(AdNetwork network) {
        return byNetwork(banners, network);
    }

    public MyAds getInterstitialByNetwork(AdNetwork network) {
        return byNetwork(interstitials, network);
    }

    /** The first entry of the list whose network name is the network's, or null. */
    private static MyAds byNetwork(List<MyAds> ads, AdNetwork network) {
        // Matching is exact and case-sensitive: a lower-case name never matches its constant. Of
        // two entries with the same name, the earlier one wins. A null list throws
        // NullPointerException here.
        for (MyAds ad : ads) {
            // equals is called on the constant's name, so an entry with no network name does not
            // throw; it just does not match.
            if (network.name().equals(ad.getNetworkName()))
                return ad;
        }
        return null;
    }
}
