/*
 * Makes one of two server calls on a worker thread, chosen by a mode extra. Mode "1" registers
 * this device's messaging token along with phone number, device id and app version; mode "2" looks
 * up details by device id alone. Callers build the intent with newIntent or newIntent2 and start
 * the service, and onHandleIntent runs the matching request. It records the outcome in
 * QueryPreferences and posts MessageEvents through EventBus for listeners. Both requests send a
 * form-encoded POST, parse the body as JSON and branch on its "ret_c" field, storing seat and
 * driver details on success. A successful registration also subscribes to a messaging topic.
 */
package tw.garrivan.mdn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegAppServer";
    private static final String[] TOPICS = {"global"};
    /**
     * This extra carries the mode: "1" for full registration, "2" for the details lookup.
     */
    private static final String EXTRA_SRT_C = "EXTRA_SRT_C";
    private static final String EXTRA_MOB_NO = "EXTRA_MOB_NO";
    private static final String EXTRA_IMEID = "EXTRA_IMEID";
    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";

    /**
     * Builds a mode "1" intent with all three values. newIntent2 sets only mode "2" and the device
     * id, so token and phone number read as null on that path.
     */
    public static Intent newIntent(Context context, String mob_no, String imeid,  String token) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra(EXTRA_SRT_C, "1");
        intent.putExtra(EXTRA_MOB_NO, mob_no);
        intent.putExtra(EXTRA_IMEID, imeid);
        intent.putExtra(EXTRA_TOKEN, token);
        return intent;
    }
    public static Intent newIntent2(Context context, String imeid) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra(EXTRA_SRT_C, "2");
        intent.putExtra(EXTRA_IMEID, imeid);
        return intent;
    }
    public RegistrationIntentService() {
        super("RegAppServer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the mode extra is missing, srt_c is null and the equals call below throws
        // NullPointerException. The generic catch reports that as "Fail!".
        String srt_c=intent.getStringExtra(EXTRA_SRT_C);
        String token=intent.getStringExtra(EXTRA_TOKEN);
        String imeid=intent.getStringExtra(EXTRA_IMEID);
        String mob_no=intent.getStringExtra(EXTRA_MOB_NO);
        try {
            // Any mode other than "2" takes the registration branch.
            if (srt_c.equals("2")) {
                int reg=getEmpInfo(imeid);

                // getEmpInfo returns 0 only when ret_c starts with "OK". By then it has already
                // posted event 2 and stored the details, so this line only keeps the registered
                // flag consistent with the result.
                if (reg != 0) {
                    Log.d(TAG, "Failed to get emp info");
                    QueryPreferences.setSitRegOk(MyApplication.getAppContext(), false);
                } else QueryPreferences.setSitRegOk(MyApplication.getAppContext(), true);

            } else {
                int reg = sendRegistrationToServer2(mob_no, imeid, token);


                // Each nonzero code maps to an event-1 text: 1 and 2 come from server replies ERR1
                // and ERR2, -1 means offline or a failed request, and any other value (3) means an
                // unrecognised ret_c.
                if (reg != 0) {
                    Log.d(TAG, "Failed to complete token refresh");
                    QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
                    if (reg == 1) {
                        EventBus.getDefault().post(new MessageEvent(1, "手機號碼尚未登錄!"));
                    } else if (reg == 2) {
                        EventBus.getDefault().post(new MessageEvent(1, "IMEI_ID不符!"));
                    } else if (reg == -1) {
                        EventBus.getDefault().post(new MessageEvent(1, "註冊APP SERVER失敗!"));
                    } else {
                        EventBus.getDefault().post(new MessageEvent(1, "註冊APP SERVER失敗!(3)"));
                    }


                } else {
                    // subscribeToTopic only starts the subscription and does not wait for it, so
                    // the flag and event 0 follow without knowing whether it finished.
                    subscribeTopics(token);
                    QueryPreferences.setAppServerOk(MyApplication.getAppContext(), true);
                    EventBus.getDefault().post(new MessageEvent(0, "OK!"));
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage(),e);
            QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
            EventBus.getDefault().post(new MessageEvent(1,"Fail!"));

        } catch (IOException e) {
            Log.e(TAG, "Error HttpPost: " + e.getMessage(),e);
            QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
            EventBus.getDefault().post(new MessageEvent(1,"Fail!"));

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
            EventBus.getDefault().post(new MessageEvent(1,"Fail!"));

        }
    }

    /**
     * Posts the device id as IME_NO and returns 0 when ret_c starts with "OK", otherwise -1. Being
     * offline, a non-200 status, unparseable JSON, a missing ret_c or any other exception all give
     * -1.
     */
    private int getEmpInfo( String imei) throws IOException {
        if (!isNetworkAvailableAndConnected()) return -1;
        int r=-1;
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("IME_NO", imei);

        String ServerURL = "https://www.vendor.example/gcm/getEMPINFO.aspx";
        URL url = null;

        String response = "";
        try {
            url = new URL(ServerURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15000 ms, so connecting and waiting for data are each capped at 15
            // seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The form body must be written and its stream closed before getResponseCode, which
            // completes the request and waits for the status.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } else {
                // A non-200 status leaves an empty string, which JSONObject rejects with a
                // JSONException, so r stays -1.
                response = "";
            }
            conn.disconnect();

            JSONObject jo = new JSONObject(response);
            if (jo.getString("ret_c").startsWith("OK")) {
                // r is set to 0 before the fields are read. If drv_no or a later field is missing,
                // the method still returns 0 with only some details stored; a missing sit_no or
                // drv_na throws earlier, before anything is stored.
                r=0;
                String msg=jo.getString("sit_no")+" "+jo.getString("drv_na");
                EventBus.getDefault().post(new MessageEvent(2, msg));
                QueryPreferences.setSitRegOk(MyApplication.getAppContext(),true);
                QueryPreferences.setDrvNo(MyApplication.getAppContext(),jo.getString("drv_no"));
                QueryPreferences.setDrvNa(MyApplication.getAppContext(),jo.getString("drv_na"));
                QueryPreferences.setSitNo(MyApplication.getAppContext(),jo.getString("sit_no"));


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    /**
     * Returns 0 for a ret_c starting with "OK0", 1 for "ERR1", 2 for "ERR2", 3 for any other
     * ret_c, and -1 when offline or when the request or JSON parsing throws.
     */
    private int sendRegistrationToServer2( String mobno, String imei, String token) throws IOException {
        if (!isNetworkAvailableAndConnected()) return -1;
        int r=0;
        // Ver stays "0" when the package lookup throws NameNotFoundException.
        String Ver = "0";
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("tw.garrivan.mdn", 0);
            Ver = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // HashMap gives no fixed iteration order, so the form fields may be sent in any order.
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("APP_ID", "008");
        postDataParams.put("IME_NO", imei);
        postDataParams.put("TOKEN", token);
        postDataParams.put("PACKAGE_NAME", "tw.garrivan.mdn");
        postDataParams.put("APP_VER", Ver);
        postDataParams.put("MOB_NO", mobno);
        String ServerURL = "https://www.vendor.example/gcm/regTOKEN5.aspx";
        URL url = null;

        String response = "";
        try {
            url = new URL(ServerURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // URLEncoder.encode throws on a null value, such as a missing phone number or token.
            // The outer catch turns that into -1.
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } else {
                response = "";
            }
            conn.disconnect();

            JSONObject jo = new JSONObject(response);
            // This check requires "OK0", which is stricter than the "OK" prefix accepted by
            // getEmpInfo.
            if (jo.getString("ret_c").startsWith("OK0")) {
                r = 0;
                // Registration itself succeeded; a failure while storing the details still counts as success
                try {
                    String msg=jo.getString("sit_no")+" "+jo.getString("drv_na");
                    EventBus.getDefault().post(new MessageEvent(2, msg));
                    QueryPreferences.setSitRegOk(MyApplication.getAppContext(),true);
                    QueryPreferences.setDrvNo(MyApplication.getAppContext(),jo.getString("drv_no"));
                    QueryPreferences.setDrvNa(MyApplication.getAppContext(),jo.getString("drv_na"));
                    QueryPreferences.setSitNo(MyApplication.getAppContext(),jo.getString("sit_no"));
                    QueryPreferences.setMobNo(MyApplication.getAppContext(),mobno);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // A rejection clears the stored driver, seat and phone details to "" and the
                // registered flag to false, then picks the code. For example, "ERR2x" gives 2 and
                // "FAIL" gives 3.
                EventBus.getDefault().post(new MessageEvent(2, "未註冊"));
                QueryPreferences.setSitRegOk(MyApplication.getAppContext(),false);
                QueryPreferences.setDrvNo(MyApplication.getAppContext(),"");
                QueryPreferences.setDrvNa(MyApplication.getAppContext(),"");
                QueryPreferences.setSitNo(MyApplication.getAppContext(),"");
                QueryPreferences.setMobNo(MyApplication.getAppContext(),"");
                r=3;
                if (jo.getString("ret_c").startsWith("ERR1")) r=1;
                if (jo.getString("ret_c").startsWith("ERR2")) r=2;
            }
        } catch (Exception e) {
            // Network, HTTP and JSON errors all end up as -1, which onHandleIntent reports as a
            // generic registration failure.
            r=-1;
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Builds a form body by URL-encoding each key and value as UTF-8 and joining the pairs with
     * "&". For example, IME_NO mapped to "a b" becomes "IME_NO=a+b"; an empty map gives "".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }




    /**
     * Subscribes to the fixed topic "mytopic" whatever token is passed; the call returns before
     * the subscription completes.
     */
    private void subscribeTopics(String token) throws IOException {
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
    }

    /**
     * Same connectivity test as in the version service: true only for an active network that
     * reports itself connected.
     */
    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();
        return isNetworkConnected;
    }
}
