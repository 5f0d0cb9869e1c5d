/*
 * Builds analytics hits for the ATTag library. Each method fills an ATParams with a page name, a
 * level2 value and optional custom criteria, then sends it with xt_sendTag. Most methods first
 * call ATTag.init with the log and site ids, set the log domain and store the tracker in the
 * shared static attag. tagClicks, tagSearch and tagSearchWithResult skip that step. The sendTag
 * that takes only a Context reads its page, level and criteria from static fields of BaseFragment,
 * so those fields must be set before it is called.
 */
package sg.peltetia.soshiok_android.networking;

import android.content.Context;
import android.util.Log;

import com.at.ATParams;
import com.at.ATTag;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;

import sg.peltetia.soshiok_android.fragment.base.BaseFragment;

/**
 * Track visitors' journey through multiple features of a website
 * 
 */
public class ATTagging {
	private static final String TAG = "ATTagging";
	/**
	 * Replaced by every method that calls ATTag.init; only the most recent tracker is kept.
	 */
	private static ATTag attag = null;

	public static void sendTag(Context c, String Page, String Level2, boolean check) {
		attag = ATTag.init(c, "YOUR_AT_LOG_ID", "YOUR_AT_SITE_ID");
		attag.setLogDomain(".ati-host.net");
		attag.getUniqueId();
		ATParams atp = new ATParams();
		atp.setPage(Page);
		Log.v("attag", "attag at or an");
		// Level2 goes into the visitor-identification call here. The level2 field itself is set to
		// "2" only when check is true; otherwise it stays unset.
		atp.setVisitorIdentified(false, " ", Level2);
		if (check)
			atp.setLevel2("2");
		atp.xt_sendTag();
	}

	public static void sendTag(Context c) {
		attag = ATTag.init(c, "YOUR_AT_LOG_ID", "YOUR_AT_SITE_ID");
		attag.setLogDomain(".ati-host.net");
		ATParams atp = new ATParams();
		// pageAT must be non-null, because contains is called on it directly.
		String pageTagging = BaseFragment.pageAT;
		// keep only the last two levels of a "::" separated page path
		if (pageTagging.contains("::")) {
			String[] temp = BaseFragment.pageAT.split("::");
			// split drops trailing empty strings, so "a::" yields one element and the page stays
			// "a::". "home::food::detail" becomes "food::detail".
			if (temp.length > 1) {
				pageTagging = temp[temp.length - 2] + "::" + temp[temp.length - 1];
			}
		}
		atp.setPage(pageTagging);
		atp.setLevel2(BaseFragment.levelAT);
		Log.d("TaggingAt", BaseFragment.pageAT + "---" + BaseFragment.levelAT);

		// Each name/value pair becomes one custom criterion. A null or empty list sends the hit
		// with none.
		if (BaseFragment.paramsAT != null && BaseFragment.paramsAT.size() > 0) {
			for (NameValuePair nameValuePair : BaseFragment.paramsAT) {
				atp.setCustomCritera(nameValuePair.getName(), nameValuePair.getValue());
				Log.d("TaggingAt", nameValuePair.getName() + "---" + nameValuePair.getValue());
			}
		}

		atp.xt_sendTag();
	}

	public static void tagPage(Context c, String page, String Level2) {
		attag = ATTag.init(c, "YOUR_AT_LOG_ID", "YOUR_AT_SITE_ID");
		attag.setLogDomain(".ati-host.net");
		ATParams atp = new ATParams();
		atp.setPage(page);
		// A null Level2 leaves level2 unset instead of sending a null value.
		if (Level2 != null) {
			atp.setLevel2(Level2);
		}
		atp.xt_sendTag();
	}

	public static void tagCustomVariableWithPageNumber(Context c, String page, String articleName, String levelId, String author,
			String url, String contentType, boolean isFreeUser, boolean isFreeContent) {
		Map<String, String> dictionary = new HashMap<String, String>();
		// articleName must be non-null. Criterion 1 gets only the text after the last "::", so
		// "Recipes::Laksa" sends "Laksa". setPage below still receives the full "Recipes::Laksa".
		if (articleName.contains("::")) {
			dictionary.put("1", articleName.substring(articleName.lastIndexOf("::") + 2));
		} else {
			dictionary.put("1", articleName);
		}
		dictionary.put("2", url);
		dictionary.put("3", contentType);
		dictionary.put("4", page);
		dictionary.put("5", author);
		// Each boolean is sent as "1" for true and "2" for false.
		dictionary.put("6", isFreeUser ? "1" : "2");
		dictionary.put("7", isFreeContent ? "1" : "2");
		attag = ATTag.init(c, "YOUR_AT_LOG_ID", "YOUR_AT_SITE_ID");
		attag.setLogDomain(".ati-host.net");
		ATParams atp = new ATParams();
		atp.setPage(articleName);
		atp.setVisitorIdentified(false, " ", "");
		// HashMap iteration order is unspecified, so the seven criteria are set in no fixed order.
		for (String key : dictionary.keySet()) {
			atp.setCustomCritera(key, dictionary.get(key));
		}
		atp.setLevel2(levelId);
		atp.xt_sendTag();
	}

	public static void tagCustomVariable(Context c, String articleName, String levelId, String author, String url, String contentType,
			boolean isFreeUser, boolean isFreeContent) {
		Map<String, String> dictionary = new HashMap<String, String>();
		if (articleName.contains("::")) {
			dictionary.put("1", articleName.substring(articleName.lastIndexOf("::") + 2));
		} else {
			dictionary.put("1", articleName);
		}
		dictionary.put("2", url);
		dictionary.put("3", contentType);
		// Otherwise the same as tagCustomVariableWithPageNumber, except that criterion 4 is always
		// "1" instead of the page argument.
		dictionary.put("4", "1");
		dictionary.put("5", author);
		dictionary.put("6", isFreeUser ? "1" : "2");
		dictionary.put("7", isFreeContent ? "1" : "2");
		attag = ATTag.init(c, "YOUR_AT_LOG_ID", "YOUR_AT_SITE_ID");
		attag.setLogDomain(".ati-host.net");
		ATParams atp = new ATParams();
		atp.setPage(articleName);
		atp.setVisitorIdentified(false, " ", "");
		for (String key : dictionary.keySet()) {
			atp.setCustomCritera(key, dictionary.get(key));
		}
		atp.setLevel2(levelId);
		atp.xt_sendTag();
	}

	public static String createPage(String pre, String page) {
		return page;
	}

	public static void tagClicks(Context c, String page, String Level2, String Chapter, ATParams.clicType type) {
		Level2 = "18";
		ATParams atp = new ATParams();
		atp.xt_click(Level2, Chapter + " " + page, type);
		atp.xt_sendTag();
	}

	public static void tagSearch(Context c, String page, String Level2, String Chapter, ATParams.clicType type) {
		ATParams atp = new ATParams();
		// The second argument is fixed at "10" here; tagSearchWithResult passes pageResult in that
		// slot instead.
		atp.setSearchEngineKeywords(page, "10");
		atp.setLevel2(Level2);
		atp.xt_sendTag();
	}

	public static void tagSearchWithResult(Context c, String page, String pageResult, String Level2, String Chapter,
			ATParams.clicType type) {
		ATParams atp = new ATParams();
		atp.setSearchEngineKeywords(page, pageResult);
		atp.setLevel2(Level2);
		atp.xt_sendTag();
	}

}
