/*
 * Stand-in for the AT Internet tagging SDK's ATParams (com.at), which no registry serves.
 * It collects a hit's parameters; xt_sendTag hands them to ATTag, which only records them.
 */
package com.at;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class ATParams {

	public enum clicType {
		navigation
	}

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void setPage(String page) {
		params.put("p", page);
	}

	public void setLevel2(String level2) {
		params.put("s2", level2);
	}

	public void setVisitorIdentified(boolean identified, String visitorId, String category) {
		params.put("an", identified ? visitorId : "");
		params.put("ac", category);
	}

	public void setCustomCritera(String index, String value) {
		params.put("x" + index, value);
	}

	public void setSearchEngineKeywords(String keywords, String resultPage) {
		params.put("mc", keywords);
		params.put("np", resultPage);
	}

	public void xt_click(String level2, String name, clicType type) {
		params.put("s2", level2);
		params.put("p", name);
		params.put("clic", type == clicType.navigation ? "N" : type.name());
		params.put("type", "click");
	}

	public void xt_sendTag() {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(e.getKey()).append('=').append(e.getValue() == null ? "" : Uri.encode(e.getValue()));
		}
		ATTag.record(query.toString());
	}
}
