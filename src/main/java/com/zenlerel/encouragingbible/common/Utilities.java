package com.zenlerel.encouragingbible.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.ServiceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class Utilities {

    private static final String TAG = "Utilities";

    public interface OnLoadingCompleteListener {
        void onLoadingCompleted(boolean loaded);
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Logs the failure of a service call, shows its message to the user (a general one when the
     * call gave no response and no error) and then always runs the callback, so the waiting
     * listener hears about it. DataManager calls it on the main thread.
     */
    public static void handleErrors(Context context, ServiceException error, Constants.ServiceType serviceType, Runnable callback) {
        String message = context.getString(R.string.service_error);
        if (error != null) {
            Log.e(TAG, serviceType + " failed (" + error.getCode() + "): " + error.getMessage());
            if (error.getMessage() != null && !error.getMessage().isEmpty())
                message = error.getMessage();
        } else {
            Log.e(TAG, serviceType + " failed with no response");
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.run();
        }
    }

    public static int getResIdFromName(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Needs the GET_ACCOUNTS permission. Returns the first Google account name that is an email
     * address, or null when there is none.
     */
    public static String getEmailAddress(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (isValidEmail(account.name)) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Trims the text and adds "http://" when it has no scheme, for example "www.site.com" gives
     * "http://www.site.com".
     */
    public static String getActualUrl(String url) {
        if (url == null) {
            return null;
        }
        String actualUrl = url.trim();
        if (!actualUrl.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            actualUrl = "http://" + actualUrl;
        }
        return actualUrl;
    }

    /**
     * Never returns null: a null or unparsable text gives the current time. The ISO pattern is
     * read as UTC.
     */
    public static Date convertToDate(String dateString, String pattern) {
        if (dateString == null || pattern == null) {
            return new Date();
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (Constants.ISO_FORMAT.equals(pattern)) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Upper-cases the first letter of each space-separated word and leaves the rest as given, so
     * "ann mcLee" gives "Ann McLee".
     */
    public static String capitalizeByWord(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = c == ' ';
        }
        return builder.toString();
    }

    public static Point sizeOfScreen(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * A short age for an ISO time: "just now" under a minute (also for a null, unparsable or
     * future time), then "5m", "3h", "2d", and the date itself from seven days on.
     */
    public static String timeSince(Context context, String isoTime) {
        Date date = convertToDate(isoTime, Constants.ISO_FORMAT);
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        if (seconds < 60) {
            return "just now";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "h";
        }
        long days = hours / 24;
        if (days < 7) {
            return days + "d";
        }
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date);
    }

    public static ArrayList<String> getUrlFromText(String text) {
        ArrayList<String> urls = new ArrayList<>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * dontAnimate is needed because the callers pass a CircleImageView, which cannot draw
     * Glide's cross-fade. The listener hears false on a failed load and true once it is shown.
     * The picture refresh time is the cache signature, so a changed profile picture is fetched again.
     */
    public static void displayImage(Context context, String url, ImageView imageView, final OnLoadingCompleteListener listener) {
        Glide.with(context)
                .load(url)
                .signature(new StringSignature(String.valueOf(new SessionManager(context).getDpRefreshTime())))
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onLoadingCompleted(false);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (listener != null) {
                            listener.onLoadingCompleted(true);
                        }
                        return false;
                    }
                })
                .into(imageView);
    }
}
