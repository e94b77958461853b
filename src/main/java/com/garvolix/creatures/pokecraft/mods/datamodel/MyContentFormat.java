/*
 * The kinds of item. The tutorial differs by kind: skins show two steps and others three, and a
 * video call's button opens the call.
 */
package com.garvolix.creatures.pokecraft.mods.datamodel;

/**
 * What a content item is: a skin, an add-on that the game imports, or a staged video call.
 */
public enum MyContentFormat {
    SKIN,
    ADDON,
    VIDEOCALL
}
