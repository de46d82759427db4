/*
 * Static helpers that each read or write one value in the app's default SharedPreferences, with
 * one key constant per value. Every getter reads directly and returns a fixed default when the key
 * is absent. Every setter writes one key with apply(), which updates the in-memory copy at once
 * and persists in the background, so a read right after a write in the same process sees the new
 * value. RegistrationIntentService stores registration flags and driver and seat details here, and
 * MyChkVerIntentService stores the last version it received. The class holds no state of its own.
 */
package tw.garrivan.mdn;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

public class QueryPreferences {

    /**
     * These strings are the stored keys; renaming one leaves values saved under the old key
     * unreadable.
     */
    private static final String PREF_MOB_OK = "mobok";
    private static final String PREF_IMEI_OK = "imeiok";
    private static final String PREF_DRV_NO = "DrvNo";
    private static final String PREF_DRV_NA = "DrvNa";
    private static final String PREF_CAR_NO = "CarNo";
    private static final String PREF_SIT_NO = "SitNo";
    private static final String PREF_SIT_REG_OK = "SitRegOk";
    private static final String PREF_MOB_NO = "mobNo";
    private static final String PREF_IMEI_ID = "imeiid";
    private static final String PREF_APPSERVER_OK = "appServerOk";

    /**
     * Notification fields and the last version string default to "" rather than null when absent.
     */
    private static final String NOTY_MESSAGE = "message";
    private static final String NOTY_TITLE = "title";
    private static final String NOTY_URL = "url";
    private static final String NOTY_LAST_VER = "lasterVer";

    /**
     * Reads false until a value is stored. RegistrationIntentService sets it true only after the
     * server accepts the registration and false on every failure path.
     */
    @NonNull
    public static Boolean getAppServerOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_APPSERVER_OK, false);
    }
    public static void setAppServerOk(Context context, Boolean ok) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_APPSERVER_OK, ok)
                .apply();
    }

    @NonNull
    public static Boolean getSitRegOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_SIT_REG_OK, false);
    }
    public static void setSitRegOk(Context context, Boolean ok) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_SIT_REG_OK, ok)
                .apply();
    }
    /**
     * Returns null when the key was never written, but after a rejected registration it holds "",
     * so callers can see either.
     */
    public static  String getDrvNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DRV_NO, null);
    }
    public  static void setDrvNo(Context context, String DrvNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_DRV_NO, DrvNo)
                .apply();
    }
    /**
     * Same defaults as the driver number: null before any write, "" after a rejected registration.
     */
    public  static String getDrvNa(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DRV_NA, null);
    }
    public  static void setDrvNa(Context context, String DrvNa) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_DRV_NA, DrvNa)
                .apply();
    }

    public  static String getCarNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_CAR_NO, null);
    }
    public  static void setCarNo(Context context, String CarNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_CAR_NO, CarNo)
                .apply();
    }
    @NonNull
    public static String getSitNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SIT_NO, null);
    }
    @NonNull
    public static void  setSitNo(Context context, String SitNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_SIT_NO, SitNo)
                .apply();
    }
    /**
     * A missing key reads as false.
     */
    @NonNull
    public static Boolean getMobOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_MOB_OK, false);
    }
    @NonNull
    public static void setMobOk(Context context, Boolean MobOk) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_MOB_OK, MobOk)
                .apply();
    }
    /**
     * Defaults to "", and a rejected registration resets it to "" as well.
     */
    @NonNull
    public static String getMobNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_MOB_NO, "");
    }

    @NonNull
    public static void setMobNo(Context context, String MobNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_MOB_NO, MobNo)
                .apply();
    }

    /**
     * Notification message, title and link all fall back to "" when nothing is stored.
     */
    @NonNull
    public static String getNotyMessage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_MESSAGE, "");
    }

    @NonNull
    public static void setNotyMessage(Context context, String NotyMessage) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_MESSAGE, NotyMessage)
                .apply();
    }

    @NonNull
    public static String getNotyTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_TITLE, "");
    }

    @NonNull
    public static void setNotyTitle(Context context, String NotyTitle) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_TITLE, NotyTitle)
                .apply();
    }

    @NonNull
    public static String getNotyUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_URL, "");
    }

    @NonNull
    public static void setNotyUrl(Context context, String NotyUrl) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_URL, NotyUrl)
                .apply();
    }

    /**
     * Holds the first response line from the version check, written only when that line does not
     * start with "ERR". It stays "" until the first successful check.
     */
    @NonNull
    public static String getNotyLastVer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_LAST_VER, "");
    }

    /**
     * apply() persists in the background and reports no errors, so a write cannot be confirmed
     * from here.
     */
    @NonNull
    public static void setNotyLastVer(Context context, String NotyLastVer) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_LAST_VER, NotyLastVer)
                .apply();
    }
}
