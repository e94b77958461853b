/*
 * Hosts a single fragment container plus a banner strip, and on start downloads a JSON
 * configuration that decides which ad units load. onCreate shows a placeholder, decrypts the
 * configuration address with the key from string resources and runs ConfigTask off the main
 * thread. The task parses the reply with Gson into the shared config field, tries a backup address
 * when that fails, and then calls onConfigReady on success or fetchConfig to retry. onConfigReady
 * builds the banner and interstitial lists from config and, five seconds later, swaps in the
 * consent screen. Other screens use config, showFragment, getBannerView and showNextInterstitial.
 */
package com.garvolix.creatures.pokecraft.mods.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ads.AdNetwork;
import ads.AdUnit;
import ads.AdmobAd;
import ads.StartAppAd;

import callbacks.ConfigListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.datamodel.MyAds;
import com.garvolix.creatures.pokecraft.mods.datamodel.MyAppConfiguration;
import com.garvolix.creatures.pokecraft.mods.datamodel.MyContent;

import crypto.AesDecryptor;

import app.download.ui.ContentListFragment;
import app.download.ui.PlaceholderFragment;
import app.download.ui.PrivacyConsentFragment;

import network.NetworkUtils;

import org.jsoup.Jsoup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ConfigListener {

    /**
     * Counts failed fetches in a row; being static, it is shared by all instances and survives the
     * self-restart in showFragment. fetchConfig shows the retry dialog once it passes 2 and resets
     * it to 0.
     */
    private static int retryCount = 0;

    public MyContent content;
    /**
     * At most one unit per network is created, the first time onConfigReady needs it, and the same
     * instance serves both banners and interstitials.
     */
    public AdUnit admobAd;
    public AdUnit startAppAd;
    /**
     * Written by ConfigTask on its background thread; onConfigReady reads it after the task has
     * posted back to the main thread.
     */
    public MyAppConfiguration config;
    public RelativeLayout bannerContainer;
    /**
     * Built in onCreate, and every config address passes through it before a request, so it has to
     * exist before any fetch starts.
     */
    public AesDecryptor decoder;
    public boolean initialized = false;
    /**
     * Kept in the order the config lists them; the first ready unit wins in getBannerView and
     * showNextInterstitial.
     */
    private List<AdUnit> bannerAds;
    private List<AdUnit> interstitialAds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bannerContainer = findViewById(R.id.banner_container);

        // With false the banner strip is hidden, since no ad units exist until the config arrives.
        showFragment(new PlaceholderFragment(), false);

        this.decoder = new AesDecryptor(getString(R.string.decryption_key));

        this.bannerAds = new ArrayList<>();
        this.interstitialAds = new ArrayList<>();

        try {
            // A fetch starts only with a connection and no proxy set; otherwise fetchConfig counts
            // the failure and decides what to do.
            if (NetworkUtils.isNetworkAvailable(this) && !NetworkUtils.isProxyActive()) {
                String url = this.decoder.decrypt(getString(R.string.config_url));
                ConfigTask task = new ConfigTask();
                task.setListener(this);
                task.execute(url);
            } else {
                fetchConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback stays enabled, so Back replaces the current screen with the content list
        // and banner instead of leaving the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showFragment(new ContentListFragment(), true);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MAINACTIVITY", "on resume....");
    }

    /**
     * With retryCount from 0 to 2 it starts a new ConfigTask when a connection is usable, or
     * counts a failure and calls itself. Above 2 it resets the count and asks the user through a
     * dialog that cannot be dismissed. Offline from zero, the calls run with counts 0, 1, 2 and 3,
     * and the last one shows the dialog.
     */
    private void fetchConfig() {
        if (retryCount > 2) {
            retryCount = 0;
            new AlertDialog.Builder(this).setTitle(getString(R.string.retry_dialog_title)).setMessage(getString(R.string.retry_dialog_message)).setCancelable(false)
                    .setPositiveButton(getString(R.string.retry_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            try {
                                // The button tries once directly; if still offline, fetchConfig
                                // runs with the count already reset to 0, which starts a new round
                                // of three automatic checks.
                                if(NetworkUtils.isNetworkAvailable(MainActivity.this) && !NetworkUtils.isProxyActive()){
                                    String url = MainActivity.this.decoder.decrypt(getString(R.string.config_url));
                                    Log.d("SPLASH","Intentando REACCEDER a " + url);
                                    ConfigTask task = new ConfigTask();
                                    task.setListener(MainActivity.this);
                                    task.execute(url);
                                } else {
                                    fetchConfig();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).create().show();
        } else {
            Log.i("MAIN", "Automatic download json number: " + retryCount);
            if(NetworkUtils.isNetworkAvailable(this) && !NetworkUtils.isProxyActive()){
                String url = this.decoder.decrypt(getString(R.string.config_url));
                Log.d("SPLASH","Intentando TRI ACCEDER a " + url);
                ConfigTask task = new ConfigTask();
                task.setListener(this);
                task.execute(url);
            } else {
                retryCount++;
                fetchConfig();
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread; a null result
     * means both sources failed.
     */
    class ConfigTask extends AsyncTask<String, String, MyAppConfiguration> {
        private ConfigListener listener;

        /**
         * Must be called before execute, because onPostExecute calls the listener on success.
         */
        protected void setListener(ConfigListener listener) {
            this.listener = listener;
        }

        @Override
        protected MyAppConfiguration doInBackground(String... strings) {
            return loadConfig(strings);
        }

        private MyAppConfiguration loadConfig(String... strings) {
            try {
                // ignoreContentType lets a non-HTML reply through, and the timeout is 10000 ms (10
                // s). The body is parsed as a document, and its text is what Gson receives.
                String jsonContent = Jsoup.connect(strings[0]).ignoreContentType(true).timeout(10000).get().text();
                Type type = new TypeToken<MyAppConfiguration>() {
                }.getType();
                Gson gson = new Gson();
                // Being an inner class, the task stores the result in the activity's own config
                // field. Any network or parse exception here falls through to the backup source.
                config = gson.fromJson(jsonContent, type);
                return config;
            } catch (Exception e){
                try {
                    Log.e("ALAMIERDA", "Error parsean el JSON... "+e.getMessage());
                    // Fall back to the backup source, where the JSON follows a "#JSON#" marker
                    String[] arrayJson = Jsoup.connect(MainActivity.this.decoder.decrypt(getString(R.string.backup_config_url))).ignoreContentType(true).timeout(10000).get().text().split("#JSON#");
                    // Splitting on the marker turns "a#JSON#{...}" into ["a", "{...}"], and index
                    // 1 is the JSON. With no marker the array has one element, index 1 throws, and
                    // the task returns null.
                    String jsonContent = arrayJson[1];
                    Type type = new TypeToken<MyAppConfiguration>() {
                    }.getType();
                    Gson gson = new Gson();
                    config = gson.fromJson(jsonContent, type);
                    return config;
                } catch(Exception ex){
                    return null;
                }
            }

        }

        @Override
        protected void onPostExecute(MyAppConfiguration myAppConfiguration) {
            // A null result counts one failure and passes control to fetchConfig, which either
            // fetches again or shows the dialog.
            if (myAppConfiguration == null) {
                retryCount++;
                fetchConfig();
            } else {
                super.onPostExecute(myAppConfiguration);
                listener.onConfigReady();
            }
        }
    }

    @Override
    public void onConfigReady() {
        // A config that failed to build its ads comes back here, so each pass starts the lists anew.
        bannerAds.clear();
        interstitialAds.clear();
        try {
            for (MyAds bannerAd : config.getBanners()) {
                AdNetwork network;

                try {
                    // valueOf needs the exact constant name, case included. A name that matches no
                    // constant becomes DEFAULT and is skipped. A null name throws
                    // NullPointerException, which goes to the outer retry handler.
                    network = AdNetwork.valueOf(bannerAd.getNetworkName());
                } catch (IllegalArgumentException e) {
                    network = AdNetwork.DEFAULT;
                }
                switch (network) {
                    case ADMOB:
                        // The unit keeps the click limit from the config that first created it;
                        // only its banner settings are refreshed on each pass.
                        if (admobAd == null)
                            admobAd = new AdmobAd(this, config.getMaxAdsClicksForBan());
                        admobAd.setBannerConfig(config.getBannerByNetwork(AdNetwork.ADMOB));
                        admobAd.loadBanner();
                        bannerAds.add(admobAd);
                        break;
                    case STARTAPP:
                        if (startAppAd == null)
                            startAppAd = new StartAppAd(this, config.getBannerByNetwork(AdNetwork.STARTAPP));
                        startAppAd.setBannerConfig(config.getBannerByNetwork(AdNetwork.STARTAPP));
                        startAppAd.loadBanner();
                        bannerAds.add(startAppAd);
                    default:
                        break;
                }
            }

            for (MyAds interstitialAd : config.getInterstitials()) {
                AdNetwork network;

                try {
                    network = AdNetwork.valueOf(interstitialAd.getNetworkName());
                } catch (IllegalArgumentException e) {
                    network = AdNetwork.DEFAULT;
                }
                switch (network) {
                    case ADMOB:
                        if (admobAd == null)
                            admobAd = new AdmobAd(this, config.getMaxAdsClicksForBan());
                        admobAd.setInterstitialConfig(config.getInterstitialByNetwork(AdNetwork.ADMOB));
                        admobAd.loadInterstitial();
                        interstitialAds.add(admobAd);
                        break;
                    case STARTAPP:
                        if (startAppAd == null)
                            startAppAd = new StartAppAd(this, config.getInterstitialByNetwork(AdNetwork.STARTAPP));
                        startAppAd.setInterstitialConfig(config.getInterstitialByNetwork(AdNetwork.STARTAPP));
                        startAppAd.loadInterstitial();
                        interstitialAds.add(startAppAd);
                    default:
                        break;
                }
            }

            // The consent screen appears 5000 ms (5 s) after the lists are built. The wait runs on
            // a plain thread, and the fragment change is posted back with runOnUiThread because
            // fragment transactions run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFragment(new PrivacyConsentFragment(),false);
                        }
                    });
                }
            }).start();
        } catch(Exception e){
            // Any failure while building ads, such as a missing list in the config, counts as a
            // failed fetch and starts another, until fetchConfig's retry limit shows the dialog.
            try {
                retryCount++;
                // The count rises before the check, so a third failure goes to fetchConfig. For
                // example, 2 becomes 3, and fetchConfig then resets it and shows the dialog.
                if (retryCount <= 2 && NetworkUtils.isNetworkAvailable(this) && !NetworkUtils.isProxyActive()) {
                    String url = this.decoder.decrypt(getString(R.string.config_url));
                    Log.d("SPLASH", "Intentando acceder a " + url);
                    ConfigTask task = new ConfigTask();
                    task.setListener(this);
                    task.execute(url);
                } else {
                    fetchConfig();
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }

        try {
            // Numbers each content item by its position, starting at 0. This runs even after an ad
            // failure above; a missing list is only logged.
            for (int i = 0; i < config.getMyContentList().size(); i++) {
                config.getMyContentList().get(i).setIndex(i);
            }
        } catch (Exception e){
            Log.e("INDEXING", "Error adding index to the content list: "+e.getMessage());
        }
    }

    /**
     * Before onConfigReady the list is empty, so this returns null; it also returns null when no
     * unit's banner is ready.
     */
    public View getBannerView() {
        for (AdUnit ad : bannerAds) {
            if (ad.isBannerReady())
                return ad.getView();
        }
        return null;
    }

    /**
     * Shows at most one interstitial, taken from the first ready unit in list order, and does
     * nothing when none is ready.
     */
    public void showNextInterstitial() {
        for (AdUnit ad : interstitialAds) {
            if (ad.isInterstitialReady()) {
                ad.showInterstitial();
                break;
            }
        }
    }

    /**
     * Replaces whatever fragment is in the container. The commit is allowed after the activity has
     * saved its state, so a screen shown while the app is in the background is there on return. If
     * the transaction throws, the activity finishes and restarts itself with the same intent.
     */
    public void showFragment(Fragment fragment, boolean adBanner) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            // The new instance runs onCreate again and therefore fetches the config anew, while
            // the static retryCount keeps its value.
            finish();
            Intent intent = getIntent();
            startActivity(intent);
        }

        try {
            if (adBanner) {
                bannerContainer.setVisibility(View.VISIBLE);
                bannerContainer.removeAllViews();
                // ViewGroup.addView throws on a null child. When no banner is ready the error is
                // logged, and the strip stays visible but empty because removeAllViews already
                // ran.
                bannerContainer.addView(getBannerView());
            } else {
                bannerContainer.setVisibility(View.GONE);
            }
        } catch (Exception e){
            Log.e("MAINACTIVITY", "Error showing banner: "+e.getMessage());
        }
    }
}
