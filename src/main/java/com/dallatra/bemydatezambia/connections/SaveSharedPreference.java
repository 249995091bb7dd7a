/*
 * Stores and reads a small set of per-user values (msisdn, login name, flags and a token) in the
 * app's default SharedPreferences. Each setter opens an editor, writes one key and commits at
 * once. Getters return "" for a missing string and false for a missing flag.
 */
package com.dallatra.bemydatezambia.connections;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SaveSharedPreference {

    /**
     * These strings are the stored key names, so renaming one leaves values saved under the old
     * name unread.
     */
    static final String PREF_MSISDN = "msisdn";
    static final String PREF_LOGIN_NAME = "login_name";
    static final String PREF_VALID_MSISDN = "valid_msisdn";
    static final String PREF_VIP_STATUS = "vip_status";
    static final String PREF_COMING_BACK = "coming_back";
    static final String PREF_USER_LOGGEDIN_STATUS = "logged_in_status";
    static final String PREF_USER_TOKEN = "user_token";

    /**
     * The default preferences file is shared with any other code that uses PreferenceManager
     * defaults, so these keys must not clash with theirs.
     */
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setPrefMsisdn(Context ctx, String msisdn)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_MSISDN, msisdn);
        // commit writes to disk synchronously and returns a success flag that is ignored here.
        // Every setter below follows the same pattern.
        editor.commit();
    }

    public static String getPrefMsisdn(Context ctx)
    {
        // The "" default makes an unset value indistinguishable from a stored empty string.
        return getSharedPreferences(ctx).getString(PREF_MSISDN, "");
    }

    public static void setPrefLoginName(Context ctx, String login_name)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_LOGIN_NAME, login_name);
        editor.commit();
    }

    public static String getPrefLoginName(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_LOGIN_NAME, "");
    }

    public static void setPrefValidMsisdn(Context ctx, boolean valid_msisdn)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_VALID_MSISDN, valid_msisdn);
        editor.commit();
    }

    /**
     * The Boolean is autoboxed from getBoolean's primitive result, so it is never null.
     */
    public static Boolean getPrefValidMsisdn(Context ctx)
    {
        return getSharedPreferences(ctx).getBoolean(PREF_VALID_MSISDN,false);
    }

    public static void setPrefVipStatus(Context ctx, boolean vip_status)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_VIP_STATUS, vip_status);
        editor.commit();
    }

    public static Boolean getPrefVipStatus(Context ctx)
    {
        return getSharedPreferences(ctx).getBoolean(PREF_VIP_STATUS,false);
    }

    public static void setPrefComingBack(Context ctx, boolean coming_back)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_COMING_BACK, coming_back);
        editor.commit();
    }

    public static Boolean getPrefComingBack(Context ctx)
    {
        return getSharedPreferences(ctx).getBoolean(PREF_COMING_BACK,false);
    }

    /**
     * The setter and getPrefUserLoggedinStatus use different spellings but read and write the same
     * key.
     */
    public static void setUserLoggedInStatus(Context ctx, boolean loggedin_status)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_USER_LOGGEDIN_STATUS, loggedin_status);
        editor.commit();
    }

    public static Boolean getPrefUserLoggedinStatus(Context ctx)
    {
        return getSharedPreferences(ctx).getBoolean(PREF_USER_LOGGEDIN_STATUS,false);
    }

    public static void setPrefUserToken(Context ctx, String txt)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USER_TOKEN, txt);
        editor.commit();
    }

    public static String getPrefUserToken(Context ctx)
    {
        // Returns "" when no token has been saved.
        return getSharedPreferences(ctx).getString(PREF_USER_TOKEN, "");
    }
}
