/*
 * A single callback, made once the fetched configuration has been parsed.
 */
package callbacks;

/**
 * Told by MainActivity's ConfigTask once a configuration has been fetched and parsed.
 */
public interface ConfigListener {
    void onConfigReady();
}
