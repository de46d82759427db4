/*
 * Runs two background jobs: a version check that reads one line from a fixed server address, and a
 * download that saves a package file into the public Downloads folder. Callers queue work through
 * the two static starters, which only set the intent action. onHandleIntent then picks the handler
 * by that action and reports the outcome through EventBus MessageEvents: codes 4 and 5 for the
 * check, 6 and 7 for the download. A successful check also saves the returned version through
 * QueryPreferences. Both handlers first confirm an active network connection and return a failure
 * value without it.
 */
package tw.garrivan.mdn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class MyChkVerIntentService extends IntentService {
    private static final String TAG="MyChkVerIntentService";

    /**
     * onHandleIntent compares these action strings: ACTION_CHK_VER selects the version check and
     * ACTION_GET selects the download.
     */
    private static final String ACTION_CHK_VER = "tw.garrivan.fcm.action.FOO";
    private static final String ACTION_GET = "tw.garrivan.fcm.action.BAZ";

    private static final String EXTRA_OLDVER = "tw.garrivan.fcm.extra.OLDVER";
    private static final String EXTRA_PARAM2 = "tw.garrivan.fcm.extra.PARAM2";


    /**
     * Queues the download. IntentService runs queued intents one at a time on its worker thread,
     * so this returns at once.
     */
    public static void startActionGET(Context context) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_GET);
        context.startService(intent);
    }


    public MyChkVerIntentService() {
        super("MyChkVerIntentService");
    }


    /**
     * Queues the version check by setting ACTION_CHK_VER; the work happens later in
     * handleActionChkVer.
     */
    public static void startActionBaz(Context context) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_CHK_VER);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that are null, have no action or have an unknown action are ignored without
        // posting any event.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHK_VER.equals(action)) {
                // r starts as "ERR" so that when the handler throws, the check below still posts
                // the failure event and r is never null.
                String r="ERR";
                try {
                    r = handleActionChkVer();
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(),e);
                } catch (IOException e) {
                    Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
                }
                // Any result starting with "ERR" means failure, whether it is the default or the
                // handler's own value. Otherwise r is the server's version line, saved as the last
                // known version before code 5 carries it to listeners.
                if (r.startsWith("ERR")) {
                    EventBus.getDefault().post(new MessageEvent(4, "新版檢查失敗，請稍候再試!"));
                } else {
                    QueryPreferences.setNotyLastVer(MyApplication.getAppContext(), r);
                    EventBus.getDefault().post(new MessageEvent(5, r));
                }
            } else if (ACTION_GET.equals(action)) {
                // downloaded stays false when the handler throws, so event 6 covers exceptions as
                // well as a false return. The success event, code 7, is posted inside
                // handleActionGET.
                boolean downloaded = false;
                try {
                    downloaded = handleActionGET();
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(),e);
                } catch (IOException e) {
                    Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
                }
                if (!downloaded) {
                    EventBus.getDefault().post(new MessageEvent(6, "下載新版失敗，請稍候再試!"));
                }
            }
        }
    }


    /**
     * Returns the first response line as the version string. It returns "ERR" when offline, when
     * the body is empty, or when that line itself starts with "ERR". Connection and read errors
     * propagate as IOException to onHandleIntent.
     */
    private String handleActionChkVer() throws IOException {
        if (!isNetworkAvailableAndConnected()) return "ERR";
        String r="ERR";
        String ServerURL = "https://www.vendor.example/gcm/chkAppVer.aspx?APP_ID=005";
        URL url = new URL(ServerURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        // disconnect runs in finally, so the connection is released even when reading throws.
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Only the first line counts; a body of "1.2.3" followed by more lines yields "1.2.3".
            String result=reader.readLine();
            if (result != null && !result.startsWith("ERR")) r=result;
        } finally {
            urlConnection.disconnect();
        }


        return r;
    }

    /**
     * Returns true only after the whole body has been written to a file in Downloads. It returns
     * false when offline, when the server answers with a text content type, or after a file,
     * permission or I/O error is caught and logged.
     */
    private boolean handleActionGET() throws IOException {
        if (!isNetworkAvailableAndConnected()) return false;

        String ServerURL = "https://dl.vendor.example/getAPK.aspx?APP_ID=005";
        URL url = new URL(ServerURL);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        // This default name applies when the response has no Content-Disposition header containing
        // "=".
        String apkname="fcm.apk";

        try {
            File paths=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // If the directory already exists, mkdirs just returns false. A real failure to create
            // it shows up as FileNotFoundException from the file stream and is caught below.
            paths.mkdirs();
            String recv_ct=urlConnection.getContentType();
            // A non-text response is the APK itself; a text response is read and dropped
            if (recv_ct == null || !recv_ct.startsWith("text")) {
                String disposition = urlConnection.getHeaderField("Content-Disposition");
                if (disposition != null && disposition.indexOf("=") != -1) {
                    // Takes the text between the first and second "=". For example, "attachment;
                    // filename=app.apk" gives "app.apk"; quotes around the name are kept as part
                    // of it.
                    apkname = disposition.split("=")[1];
                }
                File apk=new File(paths, apkname);
                // try-with-resources closes the file even if a read fails; the network stream is
                // released by disconnect in finally.
                try (FileOutputStream output = new FileOutputStream(apk)) {
                    InputStream input = urlConnection.getInputStream();
                    // Copies in 1024-byte chunks until read signals end of stream with -1.
                    byte[] buffer = new byte[1024];
                    int c;
                    while ((c = input.read(buffer)) > 0) {
                        output.write(buffer, 0, c);
                    }
                }
                // Event 7 carries the saved file name. Returning true afterwards keeps
                // onHandleIntent from also posting failure event 6.
                EventBus.getDefault().post(new MessageEvent(7, apkname));
                return true;
            } else {
                // A text body is read only for its first line and then dropped. This path falls
                // through to return false, so failure event 6 follows.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                reader.readLine();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage(),e);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException: " + e.getMessage(),e);
        } catch (IOException e) {
            Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including the early return true after a successful save.
            urlConnection.disconnect();
        }
        return false;
    }


    private void handleActionBaz(String param1, String param2) {

        throw new UnsupportedOperationException("Not yet implemented");
    }


    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the result is false.
     */
    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();
        return isNetworkConnected;
    }
}
