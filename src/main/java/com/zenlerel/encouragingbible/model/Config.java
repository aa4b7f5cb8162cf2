/*
 * Parses a remote settings JSON into ConfigParam fields for app relocation, the minimum and
 * current versions, the update and relocation alert texts, and whether to show a banner ad. Every
 * field gets a fresh ConfigParam first, so callers meet default values rather than null fields.
 * Most settings come from the status object under "st", whose nested alert objects each carry a
 * title key and a text key.
 */
package com.zenlerel.encouragingbible.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    private final String kStatus	 = "st";
    private final String kFreq		 = "f";
    private final String kMinVer	 = "mi";
    private final String kCurrVer	 = "pv";
    private final String kMoved		 = "im";
    private final String kMovedUri	 = "mo";
    private final String kSuspended	 = "su";
    private final String kName		 = "na";
    private final String kCompulsory = "co";
    private final String kOptional	 = "op";
    private final String kPath		 = "pa";
    private final String kOrder		 = "or";
    private final String kRepeat	 = "re";
    private final String kTitle		 = "tt";
    private final String kText		 = "t";
    private final String kDuration	 = "du";
    private final String kDownload	 = "do";
    private final String kShare		 = "s";
    private final String kRate		 = "r";
    private final String kPer		 = "pe";
    private final String kCases		 = "c";
    private final String kOpenings	 = "o";
    private final String kNotification= "n";
    private final String kChange	 = "ch";
    private final String kAd		 = "ad";
    private final String kShow		 = "sh";
    private final String kAndroid	 = "a";
    private final String kValue		 = "v";
    private final String kApps		 = "ap";
    private final String kPopUp		 = "p";
    private final String kExtInterstitial = "ei";
    private final String kExtBanner	 = "eb";
    private final String kTime		 = "ti";

    public ConfigParam appMoved;
    public ConfigParam appMinVer;
    public ConfigParam appCurrVer;
    public ConfigParam movedUri;
    public ConfigParam movedAlertTitle;
    public ConfigParam movedAlertMessage;
    public ConfigParam compulsoryUpdateAlertTitle;
    public ConfigParam compulsoryUpdateAlertMessage;
    public ConfigParam optionalUpdateAlertTitle;
    public ConfigParam optionalUpdateAlertMessage;
    public ConfigParam showBannerAd;

    public Config(JSONObject jsonObject) {
        appMoved = new ConfigParam();
        appMinVer = new ConfigParam();
        appCurrVer = new ConfigParam();
        movedUri = new ConfigParam();
        movedAlertTitle = new ConfigParam();
        movedAlertMessage = new ConfigParam();
        compulsoryUpdateAlertTitle = new ConfigParam();
        compulsoryUpdateAlertMessage = new ConfigParam();
        optionalUpdateAlertTitle = new ConfigParam();
        optionalUpdateAlertMessage = new ConfigParam();
        showBannerAd = new ConfigParam();


        // A JSONException, such as a key that holds the wrong type, ends parsing at that point;
        // fields set before it keep their values and the rest keep their defaults.
        try {
            JSONObject obj = jsonObject.has(kStatus) ? jsonObject.getJSONObject(kStatus) : null;
            if (obj != null) {
                // Each value falls back to false, 0 or "" when its key is missing.
                this.appMoved.boolValue = obj.has(kMoved) ? obj.getBoolean(kMoved) : false;

                this.appMinVer.longValue = obj.has(kMinVer) ? obj.getLong(kMinVer) : 0;
                this.appCurrVer.longValue = obj.has(kCurrVer) ? obj.getLong(kCurrVer) : 0;
                this.movedUri.stringValue = obj.has(kMovedUri) ? obj.getString(kMovedUri) : "";

                // Alert texts become "" when a nested object is present without the key, but stay
                // null when the nested object itself is absent, since stringValue starts null; for
                // example, {"st":{"co":{"tt":"Update"}}} gives the compulsory title "Update", the
                // compulsory message "", and null for both optional texts.
                JSONObject sub = obj.has(kSuspended) ? obj.getJSONObject(kSuspended) : null;
                if (sub != null) {
                    this.movedAlertTitle.stringValue = sub.has(kTitle) ? sub.getString(kTitle) : "";
                    this.movedAlertMessage.stringValue = sub.has(kText) ? sub.getString(kText) : "";
                }

                sub = obj.has(kCompulsory) ? obj.getJSONObject(kCompulsory) : null;
                if (sub != null) {
                    this.compulsoryUpdateAlertTitle.stringValue = sub.has(kTitle) ? sub.getString(kTitle) : "";
                    this.compulsoryUpdateAlertMessage.stringValue = sub.has(kText) ? sub.getString(kText) : "";
                }

                sub = obj.has(kOptional) ? obj.getJSONObject(kOptional) : null;
                if (sub != null) {
                    this.optionalUpdateAlertTitle.stringValue = sub.has(kTitle) ? sub.getString(kTitle) : "";
                    this.optionalUpdateAlertMessage.stringValue = sub.has(kText) ? sub.getString(kText) : "";
                }

                // The "ad" object sits at the top level beside "st", yet it is read only inside
                // the status branch, so without "st" showBannerAd stays false.
                obj = jsonObject.has(kAd) ? jsonObject.getJSONObject(kAd) : null;
                if (obj != null) {
                    sub = obj.has(kExtBanner) ? obj.getJSONObject(kExtBanner) : null;
                    if (sub != null) {
                        // Only the "sh" flag inside the "eb" object is read.
                        this.showBannerAd.boolValue = sub.has(kShow) ? sub.getBoolean(kShow) : false;
                    }
                }
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
