/*
 * A plain holder that Gson fills. Every field except index has only a getter, and index is the one
 * value set after parsing, through setIndex.
 */
package com.garvolix.creatures.pokecraft.mods.datamodel;

/**
 * One content item of the configuration. Picture and url are handed through AesDecryptor before use;
 * a description starting with "http" is the address of an HTML page.
 */
public class MyContent {
    private String title;
    private String description;
    /**
     * Stored encrypted; ContentListFragment decrypts it with the image key before Picasso loads
     * it.
     */
    private String picture;
    private String url;
    private MyContentFormat format;
    private boolean premium;
    private int index;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPicture() {
        return picture;
    }

    public String getUrl() {
        return url;
    }

    public MyContentFormat getFormat() {
        return format;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
