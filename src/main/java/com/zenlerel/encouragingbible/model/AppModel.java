/*
 * Holds one app entry read from a JSON object, with each public string field taken from its own
 * key.
 */
package com.zenlerel.encouragingbible.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModel {
    private static final String kAppName		= "appName";
    private static final String kIconUrl		= "icon";
    private static final String kAppLink		= "appLink";
    private static final String kAppTag			= "appTags";
    private static final String kProTag			= "proTags";
    private static final String kDepending		= "depending";

    public String iconUri;
    public String tags;
    public String proTags;
    public String dependingApp;
    public String appName;
    public String appUri;
    /**
     * Not read from the JSON, so it stays false unless a caller sets it.
     */
    public boolean installed = false;

	/**
	 * Each absent key leaves its field null. A JSONException from getString stops parsing at that
	 * field, so the later fields stay null and the object is still built.
	 */
	public AppModel(JSONObject jsonObject) {
		try {
            this.iconUri = jsonObject.has(kIconUrl) ? jsonObject.getString(kIconUrl) : null;
            this.tags = jsonObject.has(kAppTag) ? jsonObject.getString(kAppTag) : null;
            this.proTags = jsonObject.has(kProTag) ? jsonObject.getString(kProTag) : null;
            this.dependingApp = jsonObject.has(kDepending) ? jsonObject.getString(kDepending) : null;
            this.appName = jsonObject.has(kAppName) ? jsonObject.getString(kAppName) : null;
            this.appUri = jsonObject.has(kAppLink) ? jsonObject.getString(kAppLink) : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
