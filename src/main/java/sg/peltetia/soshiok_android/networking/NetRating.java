/*
 * Reports a screen visit in two ways: a GET to the NetRatings measurement url and a Flurry event
 * of the same name. The url carries the device id, a fixed cg value and the report name. The
 * device id is read from the app's shared preferences. On first use it is taken from the Android
 * ID and stored there, so later reports reuse it. The report names are the string constants of the
 * nested Report class, passed in by callers.
 */
package sg.peltetia.soshiok_android.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.flurry.android.FlurryAgent;

import sg.peltetia.soshiok_android.utility.AppSharedPreferences;

/**
 * Send statistic for netrating
 * 
 * 
 */
public class NetRating {
    /**
     * Log tag for both the built url and the request status.
     */
    private static final String TAG = "NetRating";
    /**
     * Fills the cg slot of every tracking url; it is the same for all reports.
     */
    private static final String sPhoneCGValue = "A1-FE-ANDROID-SP-FEED";
    /**
     * Shared-preferences key under which the device id is kept between launches.
     */
    private static final String sKeyDeviceID = "device-id";

    /**
     * Send statistic
     * 
     * @param report
     *            Activity State
     * 
     * @param context
     *            Application context
     */
    public static void trackingEvent(String report, Context context) {

        AQuery mAQuery = new AQuery(context);
        // Three %s slots are filled by the format call below.
        String mUrl = "http://secure-sg.imrworldwide.com/priv-bin/m?id=%s&ci=YOUR_NETRATINGS_CLIENT_ID&cg=%s&si=%s";
        // The slots are filled in order: the device id as id, the cg constant as cg, and the
        // report name as si.
        mUrl = String.format(mUrl, getDeviceId(context), sPhoneCGValue, report);
        Log.e(TAG, mUrl);
        // AQuery sends the request and later calls back with the body as a String. The callback
        // only logs, so a failed hit is neither retried nor reported to the caller.
        mAQuery.ajax(mUrl, String.class, new AjaxCallback<String>() {

            @Override
            public void callback(String url, String object, AjaxStatus status) {
                Log.e(TAG, "status code: " + status.getCode());
                // NETWORK_ERROR marks a request that got no HTTP answer; it is logged in addition
                // to the raw status code.
                if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
                    Log.e(TAG, "Network error");
                }
            }
        });
        // This call sits outside the callback, so the Flurry event is logged whatever the HTTP
        // result turns out to be.
        FlurryAgent.logEvent(report);

    }

    /**
     * Returns the stored id when there is one; otherwise it creates the id and stores it first.
     */
    private static String getDeviceId(Context context) {
        String mDeviceId = new String();

        mDeviceId = AppSharedPreferences.getAppSharedPrerences(context).getString(sKeyDeviceID, "");
        // TextUtils.isEmpty treats a missing key and an empty stored value alike, so either one
        // leads to a new id.
        if (TextUtils.isEmpty(mDeviceId)) {
            mDeviceId = generateDeviceId(context);
            // Saving before returning makes every later call take the stored branch and report the
            // same id.
            saveDeviceId(context, mDeviceId);
        }

        return mDeviceId;
    }

    private static void saveDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = AppSharedPreferences.getAppSharedPrerences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(sKeyDeviceID, deviceId);
        // commit writes to disk synchronously and returns a success flag, which is not checked
        // here.
        editor.commit();
    }

    private static String generateDeviceId(Context context) {
        String mDeviceId = new String();
        // Reads the system's ANDROID_ID setting. The value is fetched only when nothing is stored
        // yet; after that the preferences copy is used.
        mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("mDeviceId", mDeviceId);
        return mDeviceId;
    }

    /**
     * Each constant is passed as report to trackingEvent, where it is both the si value and the
     * Flurry event name. Changing a string therefore changes the name under which visits are
     * counted. Because these are compile-time constants, they are read as NetRating.Report.NAME
     * without an instance of this inner class.
     */
    public class Report {
        public static final String ENTER_HOME = "Enter Home_View";
        public static final String ENTER_SPLASH = "Enter Splash_View";
        public static final String ENTER_MENU_SIDE = "Enter Menu_Side_View";
        public static final String ENTER_SEARCH_GLOBAL = "Enter Search_Global_View";
        public static final String ENTER_READERSCHOICE_REVIEW = "Enter ReadersChoice_Review_View";
        public static final String ENTER_READERSCHOICE_SEARCH_LOCATION = "Enter ReadersChoice_Search_Location_View";
        public static final String ENTER_READERSCHOICE_CREATE_EDIT_INFO = "Enter ReadersChoice_Create_Edit_Info_View";
        public static final String ENTER_READERSCHOICE_RESTAURANT_DETAILS = "Enter ReadersChoice_Restaurant_Details_View";
        public static final String ENTER_READERSCHOICE_DETAILS = "Enter ReadersChoice_Details_View";
        public static final String ENTER_READERSCHOICE_CREATE = "Enter ReadersChoice_Create_View";
        public static final String ENTER_READERSCHOICE_COMMENT = "Enter ReadersChoice_Comment_View";
        public static final String ENTER_READERSCHOICE_LISTING = "Enter ReadersChoice_Listing_View";
        public static final String ENTER_BOOKMARK = "Enter Bookmark_View";
        public static final String ENTER_SERVER_OFFLINE_MAKANKAKI = "Enter Server_Offline_Makankaki_View";
        public static final String ENTER_INACTIVE_MAKANKAKI = "Enter Inactive_Makankaki_View";
        public static final String ENTER_SETTINGS_MAKANKAKI = "Enter Settings_Makankaki_View";
        public static final String ENTER_TIPS_MAKANKAKI = "Enter Tips_Makankaki_View";
        public static final String ENTER_USER_PROFILE = "Enter User_Profile_View";
        public static final String ENTER_PROFILE = "Enter Profile_View";
        public static final String ENTER_ABOUT_MAKAN_KAKI = "Enter About_Makankaki_View";
        public static final String ENTER_REVIEWS_DESCRIPTIONS = "Enter Reviews_Descriptions_View";
        public static final String ENTER_INTRO_MAKANKAKI = "Enter Intro_Makankaki_View";
        public static final String ENTER_REVIEWS_RESTAURANT_DETAILS = "Enter Reviews_Restaurant_Details_View";
        public static final String ENTER_INVITE_MAKANKAKI = "Enter Invite_Makankaki_View";
        public static final String ENTER_MULTI_SELECT_MAKANKAKI = "Enter Multi_Select_Makankaki_View";
        public static final String ENTER_RECIPIENT_MAKANKAKI = "Enter Recipient_Makankaki_View";
        public static final String ENTER_COMMENT_LIST_MAKANKAKI = "Enter Comment_List_Makankaki_View";
        public static final String ENTER_INVITE_LIST_MAKANKAKI = "Enter Invite_List_Makankaki_View";
        public static final String ENTER_INVITE_DETAIL_MAKANKAKI = "Enter Invite_Detail_Makankaki_View";
        public static final String ENTER_RESTAURANT_COMMENTS = "Enter Restaurant_Comments_View";
        /**
         * This is the only name in the class that ends in "_In_App" instead of "_View".
         */
        public static final String ENTER_LOGIN_POPUP_IN = "Enter Login_PopUp_In_App";
        public static final String ENTER_REWARDS = "Enter Rewards_View";
        public static final String ENTER_BADGES_VIEW = "Enter Bagdes_View";
        public static final String ENTER_LEADERBOARD = "Enter Leaderboard_View";
        public static final String ENTER_RECENT_ACTIVITIES = "Enter Recent_Activities_View";
        public static final String ENTER_RESTAURANT_LISTING = "Enter Restaurant_Listing_View";
        public static final String ENTER_RESTAURANT_DETAILS = "Enter Restaurant_Details_View";
        public static final String ENTER_CUISINE_DETAILS = "Enter Cuisine_Details_View";
        public static final String ENTER_REVIEWS_LISTING = "Enter Reviews_Listing_View";
        public static final String ENTER_WIN_PRIZE = "Enter Win_Prize_View";
        public static final String ENTER_FOODIE_FILTER = "Enter Foodie_Filter_View";
        public static final String ENTER_REVIEWS_DETAILS = "Enter Reviews_Details_View";
        public static final String ENTER_RATING_POPUP = "Enter Rating_Popup_View";
        public static final String ENTER_REVIEWS_COMMENTS = "Enter Reviews_Comments_View";
        public static final String ENTER_FOODIE_WHEEL = "Enter Foodie_Wheel_View";
        public static final String ENTER_FULLMAP = "Enter FullMap_View";
        public static final String ENTER_LOG_OUT = "Enter Log_Out_View";
        public static final String ENTER_DISH_DETAILS = "Enter Dish_Details_View";
        public static final String ENTER_LANDING_PAGE_ADS = "Enter Landing_Page_Ads_View";
        public static final String ENTER_LOGIN_TOUR = "Enter Login_Tour_View";
        public static final String ENTER_GAMES_LISTING = "Enter Games_Listing_View";

        // Recipes & Games
        public static final String ENTER_RECIPE_LISTING = "Enter Recipe_Listing_View";
        /**
         * The values follow the same pattern as above: "Enter ", then the screen name, then
         * "_View".
         */
        public static final String ENTER_RECIPE_DETAILS = "Enter Recipe_Details_View";
        public static final String ENTER_RECIPE_INTRODUCTION = "Enter Recipe_Introduction_View";
        public static final String ENTER_RECIPE_INGREDIENT = "Enter Recipe_Ingredient_View";
        public static final String ENTER_RECIPE_METHOD = "Enter Recipe_Method_View";
        public static final String ENTER_RECIPE_SHOWIMAGEMETHOD = "Enter Recipe_ShowImageMethod_View";
        public static final String ENTER_RECIPE_NOTE = "Enter Recipe_Note_View";
        public static final String ENTER_RECIPE_COMMENT = "Enter Recipe_Comment_View";
        public static final String ENTER_CHEATSHEET_LISTING = "Enter CheatSheet_Listing_View";
        public static final String ENTER_CHEATSHEET_CARD = "Enter CheatSheet_Card_View";
        public static final String ENTER_RECIPE_GROUPS_LISTING = "Enter Recipe_Groups_Listing_View";

        /**
         * News screens: comments, details and listing.
         */
        public static final String ENTER_NEWS_COMMENTS = "Enter News_Comments_View";
        public static final String ENTER_NEWS_DETAILS = "Enter News_Details_View";
        public static final String ENTER_NEWS_LISTING = "Enter News_Listing_View";

        // Challenges
        public static final String ENTER_STANDARD_CHALLENGE = "Enter Standard_Challenge_View";
        /**
         * One name per challenge kind, plus the challenge listing, the photo gallery and the
         * challenge photo listing.
         */
        public static final String ENTER_CHALLENGES_LISTING = "Enter Challenges_Listing_View";
        public static final String ENTER_PREDICTION_CHALLENGE = "Enter Prediction_Challenge_View";
        public static final String ENTER_QUIZ_CHALLENGE = "Enter Quiz_Challenge_View";
        public static final String ENTER_QR_CODE_CHALLENGE = "Enter QR_Code_Challenge_View";
        public static final String ENTER_TWITTER_CHALLENGE = "Enter Twitter_Challenge_View";
        public static final String ENTER_PHOTO_CHALLENGE = "Enter Photo_Challenge_View";
        public static final String ENTER_COMMENT_CHALLENGE = "Enter Comment_Challenge_View";
        public static final String ENTER_PHOTO_GALLERY = "Enter Photo_Gallery_View";
        public static final String ENTER_CHALLENGE_PHOTO_LISTING = "Enter Challenge_Photo_Listing_View";

        // Reservations & Deliveries
        public static final String ENTER_RESERVATIONS_LISTING = "Enter Reservations_Listing_View";
        /**
         * Reservations and deliveries each have the same four screens: listing, details, comment
         * and order.
         */
        public static final String ENTER_RESERVATIONS_DETAILS = "Enter Reservations_Details_View";
        public static final String ENTER_RESERVATIONS_COMMENT = "Enter Reservations_Comment_View";
        public static final String ENTER_RESERVATIONS_ORDER = "Enter Reservations_Order_View";
        public static final String ENTER_DELIVERIES_LISTING = "Enter Deliveries_Listing_View";
        public static final String ENTER_DELIVERIES_DETAILS = "Enter Deliveries_Details_View";
        public static final String ENTER_DELIVERIES_COMMENT = "Enter Deliveries_Comment_View";
        public static final String ENTER_DELIVERIES_ORDER = "Enter Deliveries_Order_View";
    }
}
