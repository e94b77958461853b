/*
 * Shows one content item from the host MainActivity (title, picture and either a plain-text
 * description or an HTML description fetched from a URL) and downloads the item's file. The
 * install button first requires a network connection with no VPN active. It then either shows a
 * premium dialog or opens a folder picker, whose chosen tree URI is persisted and used by
 * FileSaveTask to stream the decrypted content URL into a new document there. ApkDownloadTask is a
 * second path, started when a storage permission is granted; it writes into the public Download
 * folder and turns the install button into an "open file" action. Both tasks share the fragment's
 * progress dialog, buttons and host activity, and onCreateView must run first because it creates
 * those objects and the folder picker launcher.
 */
package app.download.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garvolix.creatures.pokecraft.mods.R;
import com.garvolix.creatures.pokecraft.mods.datamodel.MyContentFormat;
import com.garvolix.creatures.pokecraft.mods.ui.activity.MainActivity;
import com.squareup.picasso.Picasso;

import crypto.AesDecryptor;
import network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Objects;

/**
 * The host must be a MainActivity: its content, decoder and initialized fields supply the shown
 * item, the content URL decryption and the flag that both lifts the premium gate and suppresses
 * interstitials.
 */
public class DownloadFragment extends Fragment {

    /**
     * Assigned in onAttach and again in onCreateView; every dialog, task and callback below reads
     * the current item and its state through this reference.
     */
    private MainActivity activity;

    private View rootView;
    private Button installButton;
    private Button downloadButton;




    /**
     * Created and configured in onCreateView as a non-cancelable spinner; each task shows it in
     * onPreExecute and dismisses it when it finishes, so it must exist before any task runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * constructed, as the Activity Result API requires; a grant starts ApkDownloadTask through
     * startApkDownload, a denial only shows a toast.
     */
    private ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(), isGranted -> {
                        if (isGranted) {
                            Log.e("TAG", "onActivityResult: PERMISSION GRANTED");
                            startApkDownload();
                        } else {
                            Log.e("TAG", "onActivityResult: PERMISSION DENIED");
                            Toast.makeText(activity, activity.getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                        }
                    }
            );

    /**
     * WebView used only when the description is a URL; filled asynchronously by loadDescription.
     */
    private WebView desView;


    /**
     * Non-cancelable dialog whose only button reruns the same network and VPN check as the install
     * button. If the check fails again it opens a fresh copy of itself, so the user stays in this
     * loop until the connection passes. An exception from the check is printed and the dialog
     * simply closes.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.no_internet_title));
        alertDialog.setMessage(activity.getString(R.string.no_internet_message));
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(activity.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (NetworkUtils.isNetworkAvailable(activity) && !NetworkUtils.isVpnActive()) {
                        checkPremiumAndDownload();

                    } else {
                        showConfirmDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        AlertDialog al = alertDialog.create();
        al.show();
    }

    /**
     * Downloads the URL in sUrl[0]; the String result is null on success or an error message
     * otherwise. On Android 11 and later doInBackground only enqueues a system download and the UI
     * update happens later in completionReceiver. Below that it copies the HTTP stream itself and
     * updates the UI in onPostExecute.
     */
    class ApkDownloadTask extends AsyncTask<String, Integer, String> {
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        private PowerManager.WakeLock wakeLock;
        /**
         * Holds only the bare file name on Android 11+ until completionReceiver prefixes the
         * folder; below that it becomes the full path once the copy finishes. openDownloadedFile
         * reads it.
         */
        private String fileName;

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // The system DownloadManager does the transfer on Android 11+, so this task
                // returns almost at once on that path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // modern method of creating download requests
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl[0]));
                    request.addRequestHeader("Accept", "application/*");

                    fileName = sUrl[0].split("/")[sUrl[0].split("/").length - 1];

                    request.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            fileName
                    );
                    // Registered before enqueue so that a download that finishes quickly cannot
                    // complete before anything is listening for the broadcast.
                    activity.registerReceiver(completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // enqueue returns without waiting, so doInBackground returns null and
                    // onPostExecute runs before the file exists; that is why onPostExecute leaves
                    // the success UI to the receiver on this path.
                    downloadManager.enqueue(request);
                } else {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    // download the file
                    input = connection.getInputStream();

                    // Same last-segment rule as on the Android 11+ path.
                    String name = sUrl[0].split("/")[sUrl[0].split("/").length - 1];

                    // Target is <external storage root>/Download/<name>, for example
                    // /storage/emulated/0/Download/pack.zip.
                    String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File folder = new File(storage + "/Download/");
                    String path = storage + "/Download/" + name;
                    // Creates the whole folder chain if it is missing, so FileOutputStream does
                    // not fail on an absent directory.
                    if (!folder.isDirectory()) {
                        folder.mkdirs();
                    }

                    output = new FileOutputStream(new File(path));

                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;
                    // Copies in 4096-byte chunks until read returns -1 at end of stream; a partial
                    // last chunk is written with its real count.
                    while ((count = input.read(data)) != -1) {
                        // stop if the task was cancelled
                        if (isCancelled()) {
                            // Cancellation stops the copy; the partly written file is left on
                            // disk.
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) { // only if total length is known
                            // Percent is computed in long arithmetic so total*100 cannot overflow
                            // an int on large files: 2048 bytes of 8192 gives 204800/8192 = 25;
                            // when the length is -1 or 0 no progress is published.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                    // Set only after the whole stream has been copied, so openDownloadedFile gets
                    // the full path only for a completed download.
                    fileName = path;
                }
            } catch (Exception e) {
                // Any failure (bad URL, I/O, storage) becomes its toString, which onPostExecute
                // appends to the failure toast below Android 11.
                return e.toString();
            } finally {
                // Closes output before input and ignores close errors, so the connection is still
                // disconnected even if a close throws.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Runs on the main thread when a DownloadManager completion broadcast arrives. It turns
         * the bare name into <storage>/Download/<name>, then on Android 11+ shows the completion
         * toast, rewires the install button to open the file and dismisses the progress dialog.
         */
        BroadcastReceiver completionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Point fileName at the file in the public Download folder and offer to install it
                String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
                fileName = storage + "/Download/" + fileName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Toast.makeText(activity, activity.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    installButton.setText(activity.getString(R.string.install));
                    installButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                openDownloadedFile();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    progressDialog.dismiss();
                }
            }
        };

        /**
         * Runs on the UI thread before doInBackground; the partial wake lock keeps the CPU running
         * during the transfer, has no timeout and is tagged with the task's class name, and
         * onPostExecute releases it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        /**
         * Published percentages are not shown; the dialog only stays an indeterminate spinner.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setIndeterminate(true);
        }

        /**
         * Releases the wake lock taken in onPreExecute. Below Android 11 it reports the result and
         * enables opening the file; on Android 11+ completionReceiver does that part. On both
         * paths it may show an interstitial and reveals the download button.
         */
        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (result != null)
                    Toast.makeText(activity, activity.getString(R.string.download_failed) + result, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, activity.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();

                // The install button is repurposed from starting a download to opening the
                // finished file; the toast above is shown even when the download failed.
                installButton.setText(activity.getString(R.string.install));
                installButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            openDownloadedFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                progressDialog.dismiss();
            }

            if (!activity.initialized)
                activity.showNextInterstitial();

            downloadButton.setVisibility(View.VISIBLE);
        }

        /**
         * Skin items only get an instructions toast. Other items below Android 11 are opened
         * through a custom-scheme import URI that carries the absolute file path, unencoded, in
         * its query. On Android 11+ the path is parsed as a Uri and handed to
         * NetworkUtils.saveToFolder with the third entry of NetworkUtils.folderPaths.
         */
        public void openDownloadedFile() {
            try {
                if (activity.content.getFormat().equals(MyContentFormat.SKIN)) {

                    Toast.makeText(activity, activity.getString(R.string.skin_install_info), Toast.LENGTH_LONG).show();

                } else {

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType("file/*");
                        Uri uri = Uri.parse("minecraft://?import=" + fileName);
                        intent.setData(uri);
                        // NEW_TASK starts the receiving app in its own task, and the read grant
                        // flag is added to the launch intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        NetworkUtils.saveToFolder(activity, NetworkUtils.folderPaths[2], Uri.parse(fileName));
                    }
                }
            } catch (ActivityNotFoundException e) {
                // Thrown when no installed app handles the import URI; the user is told and sent
                // back to the content list.
                Toast.makeText(activity, activity.getString(R.string.minecraft_not_found), Toast.LENGTH_LONG).show();
                activity.showFragment(new ContentListFragment(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Wraps launchFolderPicker so a failure, such as a NullPointerException when onCreateView has
     * not yet registered folderPickerLauncher, is only printed.
     */
    private void openFolderPicker() {
        try {
            launchFolderPicker();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onFolderSelected(DocumentFile documentFile) {
    }

    /**
     * Does nothing when offline or when a VPN is active; otherwise it decrypts the stored content
     * URL with the activity's decoder and starts ApkDownloadTask with it. Decryption errors are
     * printed.
     */
    private void startApkDownload() {
        try {
            if (NetworkUtils.isNetworkAvailable(activity) && !NetworkUtils.isVpnActive()) {
                // Download the file from the decrypted content URL
                new ApkDownloadTask().execute(activity.decoder.decrypt(activity.content.getUrl()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Premium items are blocked until activity.initialized is true; the dialog's only button opens
     * SubscriptionFragment, and closing it otherwise does nothing. All other items go to the
     * folder picker, which leads to FileSaveTask rather than ApkDownloadTask.
     */
    private void checkPremiumAndDownload() {
        if (activity.content.isPremium() && !activity.initialized) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(activity.getString(R.string.premium_title));
            alertDialog.setMessage(activity.getString(R.string.premium_message));
            alertDialog.setPositiveButton(activity.getString(R.string.go_premium), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.showFragment(new SubscriptionFragment(), false);
                }
            });
            AlertDialog al = alertDialog.create();
            al.show();
        } else {
            openFolderPicker();
        }
    }

    /**
     * Fetches the description URL with a new Volley queue on each call; the response body is
     * treated as an HTML fragment and rendered in desView. Errors are only logged, so the WebView
     * stays empty.
     */
    private void loadDescription(String url) {
        RequestQueue requestQueue = Volley.newRequestQueue(requireActivity());
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showHtml(response);
                    }


                    void showHtml(String description) {
                        String cssStyles = "<style type=\"text/css\">" +
                                "@font-face {" +
                                "font-family: FontView;" +
                                "src: url(\"file:///android_res/font/mollen_regular.otf\")" +
                                "}" +
                                "body,* {" +
                                "font-family: FontView;" +
                                "font-size: 15px;" +
                                "text-align: left;" +
                                "}" +
                                "img {" +
                                "max-width: 100%;" +
                                "height: auto;" +
                                "border-radius: 3px;" +
                                "}" +
                                "p {" +
                                "line-height: 20px;" +
                                "margin: 8px;" +
                                "margin-bottom: 1.2em;" +
                                "}" +
                                ".spoilertag {" +
                                "padding-left: 10px;" +
                                "padding-right: 10px;" +
                                "padding-bottom: 2px;" +
                                "}" +
                                ".accordion > input[type=\"checkbox\"] {" +
                                "position: absolute;" +
                                "left: -100vw;" +
                                "}" +
                                ".accordion .content {" +
                                "overflow-y: hidden;" +
                                "height: 0;" +
                                "transition: height 0.3s ease;" +
                                "}" +
                                ".accordion > input[type=\"checkbox\"]:checked ~ .content {" +
                                "height: auto;" +
                                "overflow: visible;" +
                                "}" +
                                ".accordion label {" +
                                "display: block;" +
                                "}" +
                                ".accordion {" +
                                "margin-bottom: 0.5em;" +
                                "border: 3px solid #000000;" +
                                "}" +
                                ".accordion > input[type=\"checkbox\"]:checked ~ .content {" +
                                "padding: 1px;" +
                                "background: #ffffff;" +
                                "border-top: 0;" +
                                "}" +
                                ".accordion .handle {" +
                                "margin: 0;" +
                                "}" +
                                ".accordion label {" +
                                "color: #333;" +
                                "padding: 10px;" +
                                "font-size: 1.1em;" +
                                "background: #FF9F66;" +
                                "}" +
                                ".accordion label:hover, " +
                                ".accordion label:focus {" +
                                "background: #FF9F66;" +
                                "}" +
                                ".accordion .handle label:before {" +
                                "content: \"" + "\u25B6" + "\";" +
                                "display: inline-block;" +
                                "margin-right: 10px;" +
                                "vertical-align: middle;" +
                                "}" +
                                ".accordion > input[type=\"checkbox\"]:checked ~ .handle label:before {" +
                                "transform: rotate(90deg);" +
                                "}" +
                                "</style>";

                        // The style block comes first so its rules apply to the whole fragment;
                        // the text is decoded as UTF-8.
                        desView.loadDataWithBaseURL(null, cssStyles + description, "text/html", "UTF-8", null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("TAG1234", "Error :" + error.toString());
            }
        });
        requestQueue.add(stringRequest);
    }

    /**
     * Takes the host as soon as the fragment is attached; the cast throws ClassCastException if
     * the host is not a MainActivity.
     */
    @Override
    public void onAttach(@NonNull Activity act) {
        super.onAttach(act);
        this.activity = (MainActivity) act;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Builds the detail screen from activity.content, wires both buttons and registers the folder
     * picker callback. If setup fails anywhere, the catch block restarts MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download, container, false);

        try {
            activity = (MainActivity) getActivity();

            // Without a selected content item nothing can be shown, so a new MainActivity is
            // started and this one is finished.
            if (activity==null || activity.content == null) {
                Intent i = new Intent(activity, MainActivity.class);
                startActivity(i);
                activity.finish();
                return rootView;
            }


            final ImageView imageView = rootView.findViewById(R.id.image_view);
            TextView textView = rootView.findViewById(R.id.title_text);
            TextView descriptionView = rootView.findViewById(R.id.description_text);
            desView = rootView.findViewById(R.id.description_web_view);
            desView.getSettings().setLoadWithOverviewMode(true);
            installButton = rootView.findViewById(R.id.install_button);
            downloadButton = rootView.findViewById(R.id.download_button);


            if (activity.content.getDescription() != null && activity.content.getDescription().startsWith("http")) {
                desView.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.INVISIBLE);
                loadDescription(activity.content.getDescription());
            } else {
                desView.setVisibility(View.INVISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
            }

            String title = activity.content.getTitle();
            String description = activity.content.getDescription();
            String url = activity.content.getPicture();

            // The picture URL is stored encrypted and is decrypted with a key from string
            // resources before Picasso loads it; this is a separate decryptor from
            // activity.decoder, which handles content URLs.
            AesDecryptor decrypt = new AesDecryptor(activity.getString(R.string.image_key));
            url = decrypt.decrypt(url);

            Picasso.get().load(url).into(imageView);

            // CENTER_INSIDE keeps the whole skin image visible instead of cropping it.
            if (activity.content.getFormat().equals(MyContentFormat.SKIN))
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            textView.setText(title);
            descriptionView.setText(description);

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.downloading));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);

            // This button navigates back to the content list; onPostExecute of both tasks makes it
            // visible after a download.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showFragment(new ContentListFragment(), true);
                }
            });

            // First action of the install button: connection check, then the premium gate or the
            // folder picker; ApkDownloadTask's onPostExecute can replace this listener.
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkAvailable(activity) && !NetworkUtils.isVpnActive()) {
                        checkPremiumAndDownload();
                    } else {
                        showConfirmDialog();
                    }
                }
            });

            // Handles the result of the folder picker. A cancelled picker does nothing. On
            // RESULT_OK the tree URI is kept for FileSaveTask and granted persistable read/write
            // access, so it stays usable after restarts. It is stored under "filestorageuri" in
            // preferences named after the package. The save starts only if the connection check
            // passes again.
            folderPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Must be set before FileSaveTask runs, since that task builds its
                        // DocumentFile from it.
                        storageUri = Objects.requireNonNull(result.getData()).getData();

                        activity.getContentResolver().takePersistableUriPermission(
                                result.getData().getData(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("filestorageuri", result.getData().getData().toString());
                        edit.apply();

                        if (NetworkUtils.isNetworkAvailable(activity) && !NetworkUtils.isVpnActive()) {
                            // Save the file from the decrypted content URL into the picked folder
                            new FileSaveTask().execute(activity.decoder.decrypt(activity.content.getUrl()));
                        }

                    }
                }
            });
        } catch (Exception e) {
            // Any setup failure sends the user to a fresh MainActivity, or shows a restart toast
            // when there is no activity to restart from.
            Log.e("DOWN_F","Error in Download Fragment");
            if(activity!=null)
            {
                Intent i = new Intent(activity, MainActivity.class);
                startActivity(i);
                activity.finish();
            }
            else
            {
                Toast.makeText(getContext(), "RESTART APP PLEASE", Toast.LENGTH_LONG).show();
            }


        }

        return rootView;
    }

    /**
     * Assigned in onCreateView; launchFolderPicker needs it to be non-null.
     */
    private ActivityResultLauncher<Intent> folderPickerLauncher;

    /**
     * Tree URI chosen in the folder picker; read by FileSaveTask in doInBackground.
     */
    private Uri storageUri;


    /**
     * ACTION_OPEN_DOCUMENT_TREE lets the user pick a directory; the result goes to the callback
     * registered in onCreateView.
     */
    public void launchFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        folderPickerLauncher.launch(intent);
    }

    /**
     * Downloads sUrl[0] into a new document inside the folder picked by the user, on every API
     * level. The String result is null on success or an error message otherwise; savedFile holds
     * the created document for onPostExecute.
     */
    class FileSaveTask extends AsyncTask<String, Integer, String> {
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        private PowerManager.WakeLock wakeLock;
        private DocumentFile savedFile;

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            HttpURLConnection connection = null;

            OutputStream output = null;

            try {

                String filename = sUrl[0].split("/")[sUrl[0].split("/").length - 1];

                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();

                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Creates the document only after the HTTP 200 check, so an error response leaves
                // no empty file in the folder.
                savedFile = DocumentFile.fromTreeUri(activity, storageUri).createFile("file/*", filename);

                // Opened read/write. The stream below writes through this descriptor and closes it
                // when it is closed.
                ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(savedFile.getUri(), "rw");

                output = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);

                byte[] data = new byte[4096];
                long total = 0;
                int count;

                // Only ProtocolException is caught here, and it gives the same kind of message as
                // the outer catch; every other exception from the copy reaches the outer handler.
                try {
                    while ((count = input.read(data)) != -1) {
                        // stop if the task was cancelled
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) { // only if total length is known
                            // Same long-based percent as in ApkDownloadTask: 4096 of 16384 bytes
                            // gives 25; skipped when the length is unknown.
                            publishProgress((int) (total * 100 / fileLength));
                        }
                        output.write(data, 0, count);
                    }
                } catch (ProtocolException e) {
                    return e.toString();
                }


            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    // Closing output also closes the file descriptor it wraps; close errors are
                    // ignored so disconnect still runs.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();

                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setIndeterminate(true);
        }

        /**
         * Releases the wake lock, then shows a failure toast without the error text or a success
         * toast and passes savedFile to onFolderSelected. The install button is hidden in both
         * cases and the dialog dismissed.
         */
        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();

            if (result != null)
                Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(activity, activity.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                onFolderSelected(savedFile);
            }

            installButton.setVisibility(View.GONE);
            progressDialog.dismiss();

            // When activity.initialized is false, the flag that also gates premium items, an
            // interstitial is shown after each attempt.
            if (!activity.initialized)
                activity.showNextInterstitial();

            downloadButton.setVisibility(View.VISIBLE);
        }
    }

}
