/*
 * Persists the signed-in user state in the app's SharedPreferences: three user models stored as
 * raw JSON strings under separate keys, plus a Facebook token. Setters write the string as given
 * and commit synchronously, and getters read it back and parse it with Gson. The login checks call
 * those getters and test for null. logoutUser ends the Facebook session, blanks every stored key
 * and edits the saved menu list so the app returns to a logged-out state.
 */
package sg.peltetia.soshiok_android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Session;
import com.facebook.internal.Utility;
import com.google.gson.Gson;

import sg.peltetia.soshiok_android.model.MGMUser;
import sg.peltetia.soshiok_android.model.MMKUser;
import sg.peltetia.soshiok_android.model.MUser;

public class UserUtility
{
    /**
     * Stores jsonUser without parsing it, so invalid JSON only surfaces when getUser parses it.
     */
    static public void setUser(Context mContext, String jsonUser)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("saved_user", jsonUser);
        editor.commit();
    }

    static public MUser getUser(Context mContext)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);
        // A missing key yields "", which Gson parses to null, so getUser returns null when no user
        // is saved or after logoutUser.
        String json = settings.getString("saved_user", "");
        Gson gson = new Gson();
        MUser mUser = gson.fromJson(json, MUser.class);
        return mUser;
    }
    
    static public void setMGMUser(Context mContext, String jsonMGMUser)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("saved_mgmuser", jsonMGMUser);
        editor.commit();
    }
    
    static public MGMUser getMGMUser(Context mContext)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);
        String json = settings.getString("saved_mgmuser", "");
        Gson gson = new Gson();
        MGMUser mGMUser = gson.fromJson(json, MGMUser.class);
        return mGMUser;
    }
    
    static public void setMMKUser(Context mContext, String jsonMMKUser)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("saved_mmkuser", jsonMMKUser);
        editor.commit();
    }
    
    static public MMKUser getMMKUser(Context mContext)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);
        String json = settings.getString("saved_mmkuser", "");
        Gson gson = new Gson();
        MMKUser mmkUser = gson.fromJson(json, MMKUser.class);
        return mmkUser;
    }

    static public void setFacebookToken(Context mContext, String facebookToken)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("facebook_token", facebookToken);
        editor.commit();
    }

    static public String getFacebookToken(Context mContext)
    {
        SharedPreferences settings = AppSharedPreferences.getAppSharedPrerences(mContext);
        String facebookToken = settings.getString("facebook_token", "");
        return facebookToken;
    }

    /**
     * True when an MMKUser can be parsed from storage; logoutUser blanks that key, so this turns
     * false after logout.
     */
    public static boolean isMakankakiLogin(Context mContext)
    {
        if (getMMKUser(mContext) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isLogin(Context mContext)
    {
        if (getUser(mContext) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	public static void logoutUser(Context mContext)
    {
        Log.v("logout", "logout user");
        // clear facebook session
        Session session = Session.getActiveSession();
        // An open active session is closed and its token cleared, while an active session that
        // exists but is not open is left as it is.
        if (session != null && session.isOpened())
        {
            session.closeAndClearTokenInformation();
        }
        else if (session == null)
        {
            // With no active session, this tries to restore one from cache without showing login
            // UI, so that a cached token can still be cleared. This branch requires mContext to be
            // an Activity.
            session = Session.openActiveSession((Activity) mContext, false, null);
            if (session != null)
            {
                session.closeAndClearTokenInformation();
            }
        }

        SharedPreferences saveFacebookToken = AppSharedPreferences.getAppSharedPrerences(mContext);
        SharedPreferences.Editor editor = saveFacebookToken.edit();
        editor.putString("facebook_token", "");
        editor.putString("saved_user", "");
        editor.putString("saved_mgmuser", "");
        editor.putString("saved_mmkuser", "");
        // The saved menu list is a plain string; every "Logout" in it becomes "Login" so the menu
        // shows the logged-out entry.
        String list_menu = saveFacebookToken.getString("list_menu", "").replace("Logout", "Login");
        editor.putString("list_menu", list_menu);
        editor.commit();
        // Cleared after the commit so that later calls to getActiveSession find no session.
        Session.setActiveSession(null);

        Utility.clearFacebookCookies(mContext);

        // Removing logged in dates
        if (saveFacebookToken.getString("loggedin_dates", "") != null
        && !saveFacebookToken.getString("loggedin_dates", "").equalsIgnoreCase(""))
        {
            // loggedin_dates is removed only when it holds a non-empty value, with a second commit
            // on the same editor.
            editor.remove("loggedin_dates").commit();
        }
        
    }
}
