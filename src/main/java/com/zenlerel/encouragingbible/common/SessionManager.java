/*
 * Keeps app settings, ad and launch timestamps, rating and promo counters, purchase flags and the
 * signed-in user's profile in one SharedPreferences file. Every getter reads straight from the
 * preferences with a fallback: 0 for numbers, false for flags, and null, an empty string or a
 * fixed price for strings. Each setter opens a new editor, writes its key and commits before
 * returning. getUser builds a User from six of the profile getters, so those keys must be filled
 * through the matching setters first.
 */
package com.zenlerel.encouragingbible.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.User;

/**
 * Holds no cached values of its own, so a value written through one instance is seen by the next
 * getter call on any instance backed by the same preferences.
 */
public class SessionManager {
    /**
     * These short strings are the keys on disk; renaming one leaves its stored value unreachable
     * and the getter falls back to its default.
     */
    private static final String USER_ID = "uid";
    private static final String USERNAME = "un";
    private static final String NAME = "nm";
    private static final String WP_TIME_KEY = "wp_time";
    private static final String APP_LANGUAGE_KEY = "app_language";
    private static final String TERMS_ACCEPTED = "terms_accepted";
    private static final String MONTHLY_PREMIUM_PRICE = "price_monthly";
    private static final String YEARLY_PREMIUM_PRICE = "price_yearly";
    private static final String ALARM_TIME = "alarm_time";
    private static final String AD_SHOWN_TIME = "ad_shown_time";
    private static final String FIRST_AD_TIME = "first_ad_time";
    private static final String LAST_AD_TIME = "last_ad_time";
    private static final String BADGE_TIME = "badge_time";
    private static final String LAUNCH_TIME = "launch_time";
    private static final String IS_ALARM_SET = "alarm_set";
    private static final String PREMIUM_PURCHASED = "premiumPurchased";
    private static final String BACK_BUTTON_COUNTER = "back_counter";
    private static final String DO_NOT_SHOW_RATE = "dont_show_again";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_first_launch";
    private static final String CROSS_DATE = "cross_date";
    private static final String CROSS_LAUNCH_COUNT = "cross_launch_count";
    private static final String DEVICE_ID = "did";
    private static final String EMAIL = "em";
    private static final String POSTS_COUNT = "posts";
    private static final String DP_REFRESH_TIME = "drt";
    private static final String DP_REFRESH_NEEDED = "dp_refresh";
    private static final String USER_UPDATED = "updated";
    private static final String RECENT_POSTS = "rps";
    private static final String MY_POSTS = "mps";
    private static final String COPIED_TIME = "c_t";

    /**
     * pref is fixed by the constructor; editor is replaced at the start of every setter and
     * carries nothing from one call to the next.
     */
    SharedPreferences pref;
    Context _context;
    /**
     * 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;
    SharedPreferences.Editor editor;

    /**
     * Returned by the price getters until a price has been stored.
     */
    private static final String MONTHLY_PRICE = "$0.49";
    private static final String YEARLY_PRICE = "$4.99";

    public SessionManager(Context context) {
        this._context = context;
        // The file name comes from the string resource session_pref, so changing that resource
        // makes every getter return its default.
        pref = _context.getSharedPreferences(context.getResources().getString(R.string.session_pref), PRIVATE_MODE);
    }

    ///WP TIME
    public long getWpTime() {
        return pref.getLong(WP_TIME_KEY, 0);
    }

    public void setWpTime(long set) {
        editor = pref.edit();
        editor.putLong(WP_TIME_KEY, set);
        // commit writes synchronously, unlike apply, so the value is on disk when the setter
        // returns.
        editor.commit();
    }

    public String getAppLanguage() {
        // Returns null until setAppLanguage has stored a value.
        return pref.getString(APP_LANGUAGE_KEY, null);
    }

    public void setAppLanguage(String set) {
        editor = pref.edit();
        editor.putString(APP_LANGUAGE_KEY, set);
        editor.commit();
    }

    //Alarm time
    public String getAlarmTime() {
        return pref.getString(ALARM_TIME, null);
    }

    public void setAlarmTime(String set) {
        editor = pref.edit();
        editor.putString(ALARM_TIME, set);
        editor.commit();
    }

    public long getAdShownTime() {
        return pref.getLong(AD_SHOWN_TIME, 0);
    }

    public void setAdShownTime(long set) {
        editor = pref.edit();
        editor.putLong(AD_SHOWN_TIME, set);
        editor.commit();
    }

    public long getFirstAdTime() {
        return pref.getLong(FIRST_AD_TIME, 0);
    }

    // Only stored once; later calls keep the first value.
    public void setFirstAdTime(long set) {
        // 0 counts as unset: a first call with 1000 stores 1000, and a later call with 2000 leaves
        // it. A call with 0 stores 0, so the next call still writes.
        if (getFirstAdTime() == 0) {
            editor = pref.edit();
            editor.putLong(FIRST_AD_TIME, set);
            editor.commit();
        }
    }

    public long getLastAdTime() {
        return pref.getLong(LAST_AD_TIME, 0);
    }

    public void setLastAdTime(long set) {
        editor = pref.edit();
        editor.putLong(LAST_AD_TIME, set);
        editor.commit();
    }

    public long getBadgeTime() {
        return pref.getLong(BADGE_TIME, 0);
    }

    public void setBadgeTime(long badgeTime) {
        editor = pref.edit();
        editor.putLong(BADGE_TIME, badgeTime);
        editor.commit();
    }


    public long getLaunchTime() {
        return pref.getLong(LAUNCH_TIME, 0);
    }

    public void setLaunchTime(long launchTime) {
        editor = pref.edit();
        editor.putLong(LAUNCH_TIME, launchTime);
        editor.commit();
    }

    ///Premium price
    public String getMonthlyPremiumPrice() {
        // Falls back to MONTHLY_PRICE, "$0.49", when no price has been stored.
        return pref.getString(MONTHLY_PREMIUM_PRICE, MONTHLY_PRICE);
    }

    public void setMonthlyPremiumPrice(String set) {
        editor = pref.edit();
        editor.putString(MONTHLY_PREMIUM_PRICE, set);
        editor.commit();
    }

    public String getYearlyPremiumPrice() {
        // Falls back to YEARLY_PRICE, "$4.99", when no price has been stored.
        return pref.getString(YEARLY_PREMIUM_PRICE, YEARLY_PRICE);
    }

    public void setYearlyPremiumPrice(String set) {
        editor = pref.edit();
        editor.putString(YEARLY_PREMIUM_PRICE, set);
        editor.commit();
    }

    public boolean termsAccepted() {
        return pref.getBoolean(TERMS_ACCEPTED, false);
    }

    public void setTermsAccepted(boolean set) {
        editor = pref.edit();
        editor.putBoolean(TERMS_ACCEPTED, set);
        editor.commit();
    }

    public boolean alarmSet() {
        return pref.getBoolean(IS_ALARM_SET, false);
    }

    public void setAlarmStatus(boolean set) {
        editor = pref.edit();
        editor.putBoolean(IS_ALARM_SET, set);
        editor.commit();
    }

    public boolean isPremiumPurchased() {
        return pref.getBoolean(PREMIUM_PURCHASED, false);
    }

    public void setPremiumPurchased(boolean set) {
        editor = pref.edit();
        editor.putBoolean(PREMIUM_PURCHASED, set);
        editor.commit();
    }

    public int getBackPressCount() {
        return pref.getInt(BACK_BUTTON_COUNTER, 0);
    }

    public void setBackPressCount(int count) {
        editor = pref.edit();
        editor.putInt(BACK_BUTTON_COUNTER, count);
        editor.commit();
    }

    //Rate Dialog
    public boolean getAutoRateStatus() {
        // Returns the DO_NOT_SHOW_RATE flag, so true means the rate dialog was turned off with
        // disableAutoRate(true); false is the default.
        return pref.getBoolean(DO_NOT_SHOW_RATE, false);
    }

    /**
     * The argument is stored as given, so passing false turns the prompt back on.
     */
    public void disableAutoRate(boolean set) {
        editor = pref.edit();
        editor.putBoolean(DO_NOT_SHOW_RATE, set);
        editor.commit();
    }

    public long noOfLaunches() {
        // Stored as a long, unlike the back-press and posts counters, which are ints.
        return pref.getLong(LAUNCH_COUNT, 0);
    }

    public void setNoOfLaunches(long count) {
        editor = pref.edit();
        editor.putLong(LAUNCH_COUNT, count);
        editor.commit();
    }

    public long firstLaunchTime() {
        return pref.getLong(DATE_FIRST_LAUNCH, 0);
    }

    public void setFirstLaunchTime(long epoch) {
        editor = pref.edit();
        editor.putLong(DATE_FIRST_LAUNCH, epoch);
        editor.commit();
    }

    //Cross App
    public long launchTimeForPromo() {
        // Reads CROSS_DATE, the key setCrossLaunchEpoch writes; 0 until that has been called.
        return pref.getLong(CROSS_DATE, 0);
    }

    public void setCrossLaunchEpoch(long epoch) {
        editor = pref.edit();
        editor.putLong(CROSS_DATE, epoch);
        editor.commit();
    }

    public long launchCountForPromo() {
        return pref.getLong(CROSS_LAUNCH_COUNT, 0);
    }

    public void setLaunchCountForPromo(long count) {
        editor = pref.edit();
        editor.putLong(CROSS_LAUNCH_COUNT,count);
        editor.commit();
    }

    public User getUser(){
        // Argument order is id, username, name, email, device id, posts count. Strings never
        // stored come back as "" and the count as 0, except the device id, which uses the
        // Utilities fallback.
        return new User(getUserId(),getUsername(),getName(),getEmail(),getDeviceId(), getPostsCount());
    }
    public String getUserId() {
        return pref.getString(USER_ID, "");
    }

    public void setUserId(String userId) {
        editor = pref.edit();
        editor.putString(USER_ID, userId);
        editor.commit();
    }

    public String getUsername() {
        return pref.getString(USERNAME, "");
    }

    public void setUserName(String username) {
        editor = pref.edit();
        editor.putString(USERNAME, username);
        editor.commit();
    }

    public String getName() {
        return pref.getString(NAME, "");
    }

    public void setName(String name) {
        editor = pref.edit();
        editor.putString(NAME, name);
        editor.commit();
    }

    public String getDeviceId() {
        // Java evaluates the fallback argument first, so Utilities.getDeviceId runs on every call,
        // even when a device id is stored. The fallback is not saved, so until setDeviceId runs
        // each call gets whatever Utilities returns.
        return pref.getString(DEVICE_ID, Utilities.getDeviceId(_context));
    }

    public void setDeviceId(String deviceId) {
        editor = pref.edit();
        editor.putString(DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getEmail() {
        // Returns "" rather than null when no email is stored, like the other profile strings.
        return pref.getString(EMAIL, "");
    }

    public void setEmail(String email) {
        editor = pref.edit();
        editor.putString(EMAIL, email);
        editor.commit();
    }

    public int getPostsCount() {
        return pref.getInt(POSTS_COUNT, 0);
    }

    public void setPostsCount(int count) {
        editor = pref.edit();
        editor.putInt(POSTS_COUNT, count);
        editor.commit();
    }

    public boolean getUserUpdated() {
        // false until setUserUpdated(true) is called; the stored value is returned as is.
        return pref.getBoolean(USER_UPDATED, false);
    }

    public void setUserUpdated(boolean set) {
        editor = pref.edit();
        editor.putBoolean(USER_UPDATED, set);
        editor.commit();
    }

    /**
     * Only the RECENT_POSTS and MY_POSTS keys are removed, in one commit; profile, purchase and
     * timing values stay.
     */
    public void clearLocalData() {
        editor = pref.edit();
        editor.remove(RECENT_POSTS);
        editor.remove(MY_POSTS);
        editor.commit();
    }

    public long getDpRefreshTime() {
        return pref.getLong(DP_REFRESH_TIME, 0);
    }

    /**
     * Set to true by setDisplayRefreshNeeded; no method in this class sets it back to false.
     */
    public boolean isDisplayPictureRefreshNeeded() {
        return pref.getBoolean(DP_REFRESH_NEEDED, false);
    }

    /**
     * Stores the current wall-clock millis under DP_REFRESH_TIME, which getDpRefreshTime returns,
     * and sets the DP_REFRESH_NEEDED flag.
     */
    public void setDisplayRefreshNeeded() {
        editor = pref.edit();
        // The time and the flag go in one commit, so both are written together, with the time in
        // wall-clock milliseconds.
        editor.putLong(DP_REFRESH_TIME, System.currentTimeMillis());
        editor.putBoolean(DP_REFRESH_NEEDED, true);
        editor.commit();
    }

    public void setCopyTime(long copyTime) {
        editor = pref.edit();
        editor.putLong(COPIED_TIME, copyTime);
        editor.commit();
    }

    public long getCopyTime() {
        // Returns 0 until setCopyTime has been called.
        return pref.getLong(COPIED_TIME,0);
    }
}
