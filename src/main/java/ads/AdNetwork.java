/*
 * Names the networks that configuration entries are matched against, by exact name.
 */
package ads;

/**
 * The ad networks a configuration may name. Any other name counts as DEFAULT and adds no ad.
 */
public enum AdNetwork {
    ADMOB,
    STARTAPP,
    DEFAULT
}
