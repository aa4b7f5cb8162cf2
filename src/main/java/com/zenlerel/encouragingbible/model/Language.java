/*
 * Represents a language by its code and display text, and keeps the list fetched through
 * DataManager in a static cache that all callers share.
 */
package com.zenlerel.encouragingbible.model;

import android.content.Context;

import com.zenlerel.encouragingbible.common.DataManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Language {
	/**
	 * Null until the first successful fetch; after that, getLanguages answers from it without a
	 * service call.
	 */
	private static ArrayList<Language> mLanguages = null;
	private String lanCode;
	private String lanText;

	private static final String kLanCodeKey 	= "ln";
	private static final String kLanTextKey 	= "tx";
	
	public String getLanguageCode() {
		return lanCode;
	}
	
	public String getLanguageText() {
		return lanText;
	}
	
	public void setLanguageCode(String _lanCode) {
		lanCode = _lanCode;
	}
	
	
	/**
	 * Starts from identity and replaces it with a code comparison when the argument is a Language
	 * and this code is non-null, so two separate objects with "en" are equal.
	 */
	public boolean equals(Object obj) {
		boolean lReturn = super.equals(obj);
		
		if (obj instanceof Language) {
			Language other = (Language)obj;
			if (lanCode != null) {
				lReturn = lanCode.equals(other.lanCode);
			}
		}
		
		return lReturn;
	}

	public Language(JSONObject jsonObject) {
		try {
			// Missing keys default to code "en" with text "English".
			this.lanCode = jsonObject.has(kLanCodeKey) ? jsonObject.getString(kLanCodeKey) : "en";
			this.lanText = jsonObject.has(kLanTextKey) ? jsonObject.getString(kLanTextKey) : "English";

		} catch (JSONException e) {
			e.printStackTrace();

			// fall back to the default language if parsing fails
			this.lanCode = "en";
			this.lanText = "English";
		}
	}
	
	public Language() {
		
	}

	public static void getLanguages(Context context, final OnFetchLanguagesComplete listener) {
		if (mLanguages == null) {
			DataManager.getLanguages(context, new DataManager.OnGetLanguagesCompleteListener() {
				@Override
				public void OnGetLanguagesComplete(ArrayList<Language> languages, ServiceException er) {
					// A failed fetch leaves the cache null, so the next call tries the service
					// again; in that case the listener gets null rather than an empty list.
					if (er == null) {
						mLanguages = languages;
						if (listener != null) {
							listener.onComplete(mLanguages);
						}
					} else {
						if (listener != null) {
							listener.onComplete(null);
						}
					}
				}
			});
			
		} else {
			if (listener != null) {
				listener.onComplete(mLanguages);
			}
		}
	}

	public interface OnFetchLanguagesComplete {
		void onComplete(ArrayList<Language> languages);
	}
}
