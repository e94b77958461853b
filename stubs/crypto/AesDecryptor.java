/*
 * Stand-in: the app hides its own strings behind this class. It decodes nothing and hands its text on
 * as it is; the strings it is handed (config_url, backup_config_url, the keys, the items' addresses)
 * are this project's own plain settings and data, pointing at this machine.
 */
package crypto;

public class AesDecryptor {

    public AesDecryptor(String key) {
    }

    public String decrypt(String text) {
        return text;
    }
}
