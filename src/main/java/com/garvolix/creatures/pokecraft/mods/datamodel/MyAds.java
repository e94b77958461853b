/*
 * Holds only the network name, which Gson fills and byNetwork compares with an AdNetwork
 * constant's name.
 */
package com.garvolix.creatures.pokecraft.mods.datamodel;

/**
 * One ad unit of the configuration, named by its network (an ads.AdNetwork name).
 */
public class MyAds {
    private String networkName;

    public String getNetworkName() {
        return networkName;
    }
}
