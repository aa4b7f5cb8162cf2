/*
 * Acts as the single static gateway between the app's screens and its data: it reads bundled raw
 * JSON resources for languages and wallpapers, and talks to the remote service through
 * ConnectionManager, turning responses into model objects handed to per-operation listener
 * interfaces. Most network methods share one shape: check connectivity, build a JSON body or a
 * header map from defaultHeaders plus optional user fields, resolve the endpoint with
 * getUriForService, then either parse the response or pass the ServiceException to
 * Utilities.handleErrors with a lambda that delivers the failure values. The wallpaper read runs
 * on an AsyncTask, while the language read and the notification-time helpers run on the caller's
 * thread, the latter keeping their state in SessionManager.
 */
package com.zenlerel.encouragingbible.common;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.model.AppModel;
import com.zenlerel.encouragingbible.model.Comment;
import com.zenlerel.encouragingbible.model.Config;
import com.zenlerel.encouragingbible.model.Language;
import com.zenlerel.encouragingbible.model.Photo;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    private static String TRANSLATION_STRING = null;

    /**
     * Starts DoFetchWallpapers with the context and the listener as the two varargs;
     * doInBackground casts them back by position, so this argument order must match objects[0] and
     * objects[1] there. The call returns at once, and the listener is invoked later from
     * onPostExecute on the main thread.
     */
    public static void getImages(Context context, final OnGetImagesCompleteListener listener) {
        new DoFetchWallpapers().execute(context, listener);
    }

    /**
     * Reads the bundled raw resource named lan_lw in full, parses it as a JSON array of Language
     * entries and reports the list synchronously, before this method returns. The error argument
     * passed to the listener is null on both paths, so a parse failure shows up only as a null
     * list, which callers must tell apart from an empty but valid array.
     */
    public static void getLanguages(Context context, OnGetLanguagesCompleteListener listener) {
        // The raw file is located through its name string via Utilities.getResIdFromName rather
        // than through an R constant.
        int resFile = Utilities.getResIdFromName(context, "lan_lw", "raw");
        InputStream is = context.getResources().openRawResource(resFile);
        Writer writer = new StringWriter();
        // Copies the stream in chunks of up to 1024 chars; read returns the count actually filled,
        // which can be smaller than the buffer, so only the first n chars of each chunk are
        // written, and -1 marks the end of the stream.
        char[] buffer = new char[1024];
        try {
            // Decoding is fixed to UTF-8 so the file is read the same way regardless of the
            // device's default charset.
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the resource stream on both the success and the failure
            // path of the copy loop.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An empty resource gives an empty string here, which JSONArray rejects, so that case also
        // ends in the null-list branch.
        String jsonString = writer.toString();
        try {
            JSONArray response = new JSONArray(jsonString);
            ArrayList<Language> languages = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);
                Language language = new Language(obj);
                boolean skipLanguage = false;
                // The flag is checked per entry: when hebrew_enabled is false, only entries whose
                // code equals he are skipped and the rest keep their file order. getLanguageCode
                // must not return null, since equals is called on its result.
                if (!context.getResources().getBoolean(R.bool.hebrew_enabled)) {
                    if (language.getLanguageCode().equals("he")) {
                        skipLanguage = true;
                    }
                }
                if (!skipLanguage) {
                    languages.add(language);
                }
            }
            listener.OnGetLanguagesComplete(languages, null);
        } catch (JSONException e) {
            listener.OnGetLanguagesComplete(null, null);
            e.printStackTrace();
        }
    }

    /**
     * Fetches the remote app configuration and wraps it in Config. Unlike the methods further
     * down, it sends no headers (a null map) and reports failures straight to the listener instead
     * of through Utilities.handleErrors; offline it fails at once with the no-connection message
     * and the code -1009.
     */
    public static void checkAppStatus(Context context, final OnAppStatusCheckCompleteListener listener) {
        if(!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            listener.OnAppCheckStatusCheckComplete(null, error);
        } else {
            ConnectionManager connManager = new ConnectionManager(context);
            // The regex class matches dots and hyphens, so every one of them is removed; a package
            // name such as com.sample-app.x becomes comsampleappx before it is substituted into
            // the app_status_uri resource by String.format.
            String packageName = context.getPackageName().replaceAll("[.-]", "");
            connManager.createGetHttpConnection(null, String.format(context.getResources().getString(R.string.app_status_uri), packageName), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    // A null response counts as failure even when no error was given; in that case
                    // the listener receives a null config and a null error.
                    if (error == null && response != null) {
                        Config config = new Config(response);
                        listener.OnAppCheckStatusCheckComplete(config, null);
                    } else {
                        listener.OnAppCheckStatusCheckComplete(null, error);
                    }
                }
            });
        }
    }

    /**
     * Loads the catalogue of other apps and filters it by this build's app_tag string resource.
     * The listener gets the matching apps plus one promoted app, which may be null; offline it
     * fails at once with code -1009, again without Utilities.handleErrors.
     */
    public static void getMoreApps(Context context, final OnGetMoreAppsCompleteListener listener) {
        if(!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            listener.OnGetMoreAppsComplete(null, null, error);
        } else {
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetHttpConnection(null, context.getResources().getString(R.string.apps_uri), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        ArrayList<AppModel> apps = new ArrayList<>();
                        AppModel promoted = null;
                        try {
                            JSONArray jArray;
                            // A response without an entries key yields an empty list and a null
                            // promoted app rather than an error.
                            if (response.has("entries")) {
                                jArray = response.getJSONArray("entries");
                            } else {
                                jArray = new JSONArray();
                            }

                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject jobj = jArray.getJSONObject(i);
                                AppModel app = new AppModel(jobj);
                                // An app is listed when its tags contain the app_tag resource
                                // string, and separately chosen as promoted when its proTags
                                // contain it, so one app can be both. When several apps match
                                // proTags, the last one in the array wins, because promoted is
                                // overwritten on each match.
                                if (app.tags != null && app.tags.contains(context.getResources().getString(R.string.app_tag))) {
                                    apps.add(app);
                                }
                                if (app.proTags != null && app.proTags.contains(context.getResources().getString(R.string.app_tag))) {
                                    promoted = app;
                                }
                            }
                            listener.OnGetMoreAppsComplete(apps, promoted, null);
                        } catch (JSONException e) {
                            // A JSON failure discards the apps gathered so far and reports code
                            // -1008 with the parser's message, distinct from the -1009 used for a
                            // missing connection.
                            listener.OnGetMoreAppsComplete(null, null, new ServiceException(e.getLocalizedMessage(), -1008));
                            e.printStackTrace();
                        }
                    } else {
                        // Covers both a transport error and a null response; in the latter case
                        // the error passed on is null.
                        listener.OnGetMoreAppsComplete(null, null, error);
                    }
                }
            });
        }
    }

    /**
     * Computes the next 07:00 local time strictly after now, in epoch seconds, and returns false
     * once SessionManager's stored wp time is at or past it, true otherwise. For example at 05:30
     * the target is 07:00 today and at 08:30 it is 07:00 tomorrow, so a value stored for 07:00
     * today stops counting after 07:00.
     */
    public static boolean hasNotification(Context context) {
        Calendar calendar = Calendar.getInstance();
        boolean hadNotification = true;
        // Hours 0 through 6 keep today's date; from 07:00 onward the date moves one day ahead, so
        // the target always lies in the future. Adding to DAY_OF_WEEK advances the date by one
        // day, rolling across month and year ends.
        if(calendar.get(Calendar.HOUR_OF_DAY) > 6) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The division converts milliseconds to whole seconds, the same unit setWpNotificationTime
        // stores, so the comparison below is between like values.
        long date = calendar.getTimeInMillis()/1000;
        SessionManager sessionManager = new SessionManager(context);
        if(sessionManager.getWpTime() >= date) {
            hadNotification = false;
        }
        return hadNotification;
    }

    /**
     * Stores the next 07:00 (same computation as hasNotification) only while hasNotification is
     * true, that is while the stored value is still earlier than that target. After one store,
     * further calls before 07:00 change nothing and hasNotification returns false; once the clock
     * passes 07:00 the target moves a day ahead and both turn true again. The calendar steps here
     * must stay identical to those in hasNotification.
     */
    public static void setWpNotificationTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        if(calendar.get(Calendar.HOUR_OF_DAY) > 6) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long date = calendar.getTimeInMillis()/1000;
        SessionManager sessionManager = new SessionManager(context);
        if(hasNotification(context)) {
            sessionManager.setWpTime(date);
        }
    }

    /**
     * Parses the bundled wallpapers resource on a background thread, picks one photo per album for
     * the current day and shuffles the two parsed lists. The fields carry results from
     * doInBackground to onPostExecute; AsyncTask runs the latter on the main thread after the
     * former returns, so the listener sees the values written here.
     */
    static class DoFetchWallpapers extends AsyncTask<Object, Integer, Void> {
        /**
         * Parsed entries of set1 and set2 in file order until the shuffle at the end of
         * doInBackground; these lists are what the listener receives.
         */
        private ArrayList<Photo> mSet1;
        private ArrayList<Photo> mSet2;
        /**
         * The day's picks from the two albums; they stay null when parsing fails before they are
         * assigned.
         */
        private Photo mPicture1;
        private Photo mPicture2;
        private OnGetImagesCompleteListener mListener;
        private Context mContext;

        @Override
        protected Void doInBackground(Object... objects) {
            // Positions match the execute call in getImages: context first, listener second.
            mContext = (Context) objects[0];
            mListener = (OnGetImagesCompleteListener) objects[1];
            int resFile = Utilities.getResIdFromName(mContext, "wallpapers", "raw");
            InputStream is = mContext.getResources().openRawResource(resFile);
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String jsonString = writer.toString();
            try {
                // The resource is a single object with optional set1 and set2 arrays; a missing
                // key gives an empty list instead of a failure.
                JSONObject data = new JSONObject(jsonString);
                JSONArray jsonArray1;
                if(data.has("set1")) {
                    jsonArray1 = data.getJSONArray("set1");
                } else {
                    jsonArray1 = new JSONArray();
                }
                mSet1 = new ArrayList<>();
                for (int i = 0; i < jsonArray1.length(); i++) {
                    JSONObject obj = jsonArray1.getJSONObject(i);
                    // An entry is kept only when id, owner, server, secret and a nonzero farm are
                    // all present; anything incomplete is skipped without notice, so a set can
                    // hold fewer photos than its array.
                    String id = null, owner = null, server = null, secret = null;
                    int farm = 0;
                    if(obj.has("id")) {
                        id = obj.getString("id");
                    }
                    if(obj.has("owner")) {
                        owner = obj.getString("owner");
                    }
                    if(obj.has("server")) {
                        server = obj.getString("server");
                    }
                    if(obj.has("secret")) {
                        secret = obj.getString("secret");
                    }
                    if(obj.has("farm")) {
                        farm = obj.getInt("farm");
                    }
                    if(id != null && owner != null && server != null && secret != null && farm != 0) {
                        Photo photo = new Photo();
                        // With farm 5, server 100, id 9 and secret ab, the image URI points at
                        // /100/9_ab on the farm5 static host and the page URI ends in
                        // /photos/<owner>/9; no size suffix or extension is added here.
                        photo.setPhotoUri("https://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret);
                        photo.setFlickrUri("https://www.flickr.com/photos/" + owner + "/" + id);
                        mSet1.add(photo);
                    }
                }

                JSONArray jsonArray2;
                if(data.has("set2")) {
                    jsonArray2 = data.getJSONArray("set2");
                } else {
                    jsonArray2 = new JSONArray();
                }
                mSet2 = new ArrayList<>();
                // Parses set2 with the same field rules as set1, so a change to those rules must
                // be made in both loops.
                for (int i = 0; i < jsonArray2.length(); i++) {
                    JSONObject obj = jsonArray2.getJSONObject(i);
                    String id = null, owner = null, server = null, secret = null;
                    int farm = 0;
                    if(obj.has("id")) {
                        id = obj.getString("id");
                    }
                    if(obj.has("owner")) {
                        owner = obj.getString("owner");
                    }
                    if(obj.has("server")) {
                        server = obj.getString("server");
                    }
                    if(obj.has("secret")) {
                        secret = obj.getString("secret");
                    }
                    if(obj.has("farm")) {
                        farm = obj.getInt("farm");
                    }
                    if(id != null && owner != null && server != null && secret != null && farm != 0) {
                        Photo photo = new Photo();
                        photo.setPhotoUri("https://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret);
                        photo.setFlickrUri("https://www.flickr.com/photos/" + owner + "/" + id);
                        mSet2.add(photo);
                    }
                }

                SessionManager sessionManager = new SessionManager(mContext);
                ArrayList<Photo> album1;
                ArrayList<Photo> album2;
                // For any stored app language other than en, both albums come from set2 alone,
                // split by position: even indices go to album1 and odd ones to album2. A set2 of
                // five photos gives album1 indices 0, 2, 4 and album2 indices 1, 3. A null
                // language takes the English branch.
                if(sessionManager.getAppLanguage()!= null && !sessionManager.getAppLanguage().equals("en")) {
                    // desired language is not English
                    album1 = new ArrayList<>();
                    album2 = new ArrayList<>();
                    for(int i=0;i<mSet2.size();i++) {
                        if(i%2==0) {
                            album1.add(mSet2.get(i));
                        } else {
                            album2.add(mSet2.get(i));
                        }
                    }
                } else {
                    // For English or an unset language, album1 copies set1 and album2 copies set2.
                    album1 = new ArrayList<>(mSet1);
                    album2 = new ArrayList<>(mSet2);
                }

                // Before 06:00 the previous day is used, so the picks change at 06:00 rather than
                // at midnight; at 03:00 on January 1 the day of year is that of December 31.
                Calendar rightNow = Calendar.getInstance();
                int hour = rightNow.get(Calendar.HOUR_OF_DAY);
                if(hour < 6) {
                    rightNow.add(Calendar.DAY_OF_YEAR, -1);
                }
                // The day of year modulo the album size cycles through the album; day 45 with ten
                // photos gives index 5 and day 46 index 6. Both albums must be non-empty here,
                // since a zero size makes the remainder throw ArithmeticException, which the
                // JSONException handler does not catch.
                int index1 = rightNow.get(Calendar.DAY_OF_YEAR) % album1.size();
                int index2 = rightNow.get(Calendar.DAY_OF_YEAR) % album2.size();

                mPicture1 = null;
                mPicture2 = null;

                if(index1 < album1.size()) {
                    mPicture1 = album1.get(index1);
                }
                if(index2 < album2.size()) {
                    mPicture2 = album2.get(index2);
                }
                // Both lists are shuffled with Random instances built from the same seed, so two
                // lists of equal length receive the same permutation and their positions stay
                // paired. The day's picks were taken before the shuffle and are not affected by
                // it.
                long seed = System.nanoTime();
                Collections.shuffle(mSet1, new Random(seed));
                Collections.shuffle(mSet2, new Random(seed));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mListener.OnGetImagesComplete(mSet1, mSet2, mPicture1, mPicture2, null);
        }
    }

    /**
     * Builds a fresh map on each call, so callers can add their own un or unam entries without
     * affecting other requests; the ver value comes from the server_ver string resource.
     */
    private static HashMap<String, String> defaultHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("auth", "XXXYYYZZZ");
        headers.put("ver", context.getResources().getString(R.string.server_ver));
        return headers;
    }

    /**
     * Receives the created post with a null error, or a null post with the error; update is passed
     * through unchanged from ConnectionManager's callback, and false on the offline path.
     */
    public interface OnCreatePostCompleteListener {
        void onCreatePostComplete(Post post, boolean update, ServiceException error);
    }

    /**
     * Posts a new entry as JSON: txt, lnk, un and ln always, nm only when the author name has
     * non-blank text. The result is parsed from the whole response into a Post.
     */
    public static void createPost(Context context, String post, String link, String uname, String authorName, String language, OnCreatePostCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            // The listener call is wrapped in a lambda for Utilities.handleErrors, so whether and
            // when the caller hears about the failure is decided there; the same pattern guards
            // every failure path below that uses handleErrors.
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CREATE_POST, () -> listener.onCreatePostComplete(null, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                // With Android's JSONObject, putting a null value removes the key, so a null text,
                // link, username or language is simply left out of the body.
                input.put("txt", post);
                input.put("lnk", link);
                input.put("un", uname);
                input.put("ln", language);
                // A name of only spaces fails the trimmed-length test and is omitted rather than
                // sent.
                if(authorName != null && authorName.trim().length() != 0)
                    input.put("nm", authorName);
            } catch (JSONException e) {
                // A put failure is only printed; the body below is still built from the keys added
                // before it and sent.
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_CREATE_POST), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    // Both conditions are required: a null response without an error is routed to
                    // handleErrors with a null error.
                    if (error == null && response != null) {
                        Post post = new Post(response);
                        listener.onCreatePostComplete(post, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CREATE_POST, () -> listener.onCreatePostComplete(null, update, error));
                    }
                }
            });
        }
    }

    /**
     * Receives the server's done flag; false accompanies every failure.
     */
    public interface OnLikeTaleCompleteListener {
        void onLikeTaleComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * Sends un, pid and the liked flag as JSON; liked is the state the caller wants to set, passed
     * as is.
     */
    public static void likePost(final Context context, boolean liked, String username, String postId, OnLikeTaleCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_LIKE_POST, () -> listener.onLikeTaleComplete(false, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("pid", postId);
                input.put("liked", liked);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_LIKE_POST), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean done = false;
                        try {
                            // A missing done field, or one that getBoolean cannot read, leaves
                            // done false while the error stays null, so the listener cannot tell a
                            // refusal from an unreadable reply.
                            if(response.has("done")) {
                                done = response.getBoolean("done");
                            } else {
                                done = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onLikeTaleComplete(done, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_LIKE_POST, () -> listener.onLikeTaleComplete(false, update, error));
                    }
                }
            });
        }
    }

    public interface OnCreateCommentCompleteListener {
        void onCreateCommentComplete(Comment comment, boolean update, ServiceException error);
    }

    /**
     * Posts a comment on a post; pid, un, cm and au are always put, while nm, rto and rcid are
     * added only when non-blank, so a top-level comment sends neither reply field.
     */
    public static void createComment(Context context, String comment, String author, String username, String name, String postId, String repliedTo, String repliedToCommentId, OnCreateCommentCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CREATE_COMMENT, () -> listener.onCreateCommentComplete(null, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("pid", postId);
                input.put("un", username);
                input.put("cm", comment);
                input.put("au", author);
                if(name != null && name.trim().length() != 0) {
                    input.put("nm", name);
                }
                if(repliedTo != null && repliedTo.trim().length() != 0) {
                    input.put("rto", repliedTo);
                }
                if(repliedToCommentId != null && repliedToCommentId.trim().length() != 0) {
                    input.put("rcid", repliedToCommentId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_CREATE_COMMENT), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        // The created comment is parsed from the whole response body.
                        Comment comment = new Comment(response);
                        listener.onCreateCommentComplete(comment, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CREATE_COMMENT, () -> listener.onCreateCommentComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnCheckUserNameCompleteListener {
        void onCheckUserNameComplete(boolean available, boolean update, ServiceException error);
    }

    /**
     * Asks the server whether a username is free with a GET request; the name is URL-encoded into
     * the query by getUriForService.
     */
    public static void checkUserName(Context context, String userName, OnCheckUserNameCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CHECK_USERNAME, () -> listener.onCheckUserNameComplete(false, false, error));
        } else {
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_CHECK_USERNAME, userName), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean available = false;
                        try {
                            // An absent av field reads as unavailable, the same as an explicit
                            // false.
                            if (response.has("av")) {
                                available = response.getBoolean("av");
                            } else {
                                available = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onCheckUserNameComplete(available, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CHECK_USERNAME, () -> listener.onCheckUserNameComplete(false, update, error));
                    }
                }
            });
        }
    }

    public interface OnCreateUserCompleteListener {
        void onCreateUserComplete(User user, boolean update, ServiceException error);
    }

    /**
     * Registers an account with un and pw, plus nm when non-blank, em when non-blank and accepted
     * by Utilities.isValidEmail, and did when SessionManager holds a non-blank device id. The User
     * is built from the whole response.
     */
    public static void createUser(Context context, String userName, String pwd, String name, String email, OnCreateUserCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CREATE_USER, () -> listener.onCreateUserComplete(null, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", userName);
                input.put("pw", pwd);
                if(name != null && !name.trim().equals("")) {
                    input.put("nm", name);
                }
                // An email that fails validation is dropped from the body without an error, so the
                // account is created without it.
                if(email != null && !email.trim().equals("") && Utilities.isValidEmail(email)) {
                    input.put("em", email);
                }
                SessionManager sessionManager = new SessionManager(context);
                String deviceId = sessionManager.getDeviceId();
                if(deviceId != null && !deviceId.trim().equals("")) {
                    input.put("did", deviceId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager conn = new ConnectionManager(context);
            conn.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_CREATE_USER), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        User user = new User(response, false);
                        listener.onCreateUserComplete(user, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_CREATE_USER, () -> listener.onCreateUserComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnLoginUserCompleteListener {
        void onLoginUserComplete(User user, boolean update, ServiceException error);
    }

    /**
     * Logs in with un and pw, adding did when SessionManager holds a non-blank device id; the User
     * is built from the whole response, as in createUser.
     */
    public static void loginUser(Context context, String username, String pwd, OnLoginUserCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_LOGIN_USER, () -> listener.onLoginUserComplete(null, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("pw", pwd);
                SessionManager sessionManager = new SessionManager(context);
                String deviceId = sessionManager.getDeviceId();
                if(deviceId != null && !deviceId.trim().equals("")) {
                    input.put("did", deviceId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_LOGIN_USER), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        User user = new User(response, false);
                        listener.onLoginUserComplete(user, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_LOGIN_USER, () -> listener.onLoginUserComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetProfileCompleteListener {
        void onGetProfileComplete(User user, boolean update, ServiceException error);
    }

    /**
     * Loads the profile named by username, placed in the URI, while the un header carries
     * getIdToLike of the session's stored user. SessionManager.getUser must return a non-null user
     * here.
     */
    public static void getProfile(Context context, String username, OnGetProfileCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_PROFILE, () -> listener.onGetProfileComplete(null, false, error));
        } else {
            HashMap<String, String> headers = defaultHeaders(context);
            headers.put("un", new SessionManager(context).getUser().getIdToLike());
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_PROFILE, username), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        User user = new User(response, false);
                        listener.onGetProfileComplete(user, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_PROFILE, () -> listener.onGetProfileComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetRecentPostsCompleteListener {
        void onGetRecentPostsComplete(ArrayList<Post> posts, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten recent posts in the requested language, skipping skip posts, with un
     * as a header. The device's locale language is sent as a second language filter unless it
     * equals the requested one or the requested language is listed in
     * Constants.LANGUAGES_FROM_RIGHT.
     */
    public static void getRecentPosts(Context context, String username, String language, int skip, OnGetRecentPostsCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_POSTS, () -> listener.onGetRecentPostsComplete(null, false, error));
        } else {
            String defaultLanguage = "";
            if(Locale.getDefault().getLanguage() != null) {
                defaultLanguage = Locale.getDefault().getLanguage();
                // language must not be null, since equals is called on it. For example, a request
                // for es on a device set to en keeps en as the extra language, while a request for
                // en on the same device clears it.
                if(language.equals(defaultLanguage) || Arrays.asList(Constants.LANGUAGES_FROM_RIGHT).contains(language)) {
                    defaultLanguage = "";
                }
            }
            HashMap<String, String> headers = defaultHeaders(context);
            headers.put("un", username);
            ConnectionManager connManager = new ConnectionManager(context);
            // The varargs order must match getUriForService's GET_POSTS case: language, extra
            // language, count, skip. With es, en, 10 and 20 the query becomes
            // ln=es&ln=en&count=10&skip=20.
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_POSTS, language, defaultLanguage, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        try {
                            JSONArray likedIds;
                            if(response.has("likes")) {
                                likedIds = response.getJSONArray("likes");
                            } else {
                                likedIds = new JSONArray();
                            }
                            JSONArray postsArray;
                            if(response.has("posts")) {
                                postsArray = response.getJSONArray("posts");
                            } else {
                                postsArray = new JSONArray();
                            }
                            // Post.getPosts receives the posts together with the ids in likes. If
                            // reading either array throws, the exception is printed and the
                            // listener is not called on that path.
                            ArrayList<Post> posts = Post.getPosts(postsArray, likedIds);
                            listener.onGetRecentPostsComplete(posts, update, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_POSTS, () -> listener.onGetRecentPostsComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnDeleteCommentCompleteListener {
        void onDeleteCommentComplete(boolean deleted, boolean update, ServiceException error);
    }

    /**
     * Deletes a comment by sending un, pid, the comment id under the _id key and the au flag from
     * isAuthor; the result is read from the deleted field.
     */
    public static void deleteComment(final Context context, String commentId, String postId, String username, boolean isAuthor, OnDeleteCommentCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_DELETE_COMMENT, () -> listener.onDeleteCommentComplete(false, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("pid", postId);
                input.put("_id", commentId);
                input.put("au", isAuthor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_DELETE_COMMENT), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean deleted = false;
                        try {
                            // An absent or unreadable deleted field counts as not deleted while
                            // the error stays null.
                            if(response.has("deleted")) {
                                deleted = response.getBoolean("deleted");
                            } else {
                                deleted = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onDeleteCommentComplete(deleted, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_DELETE_COMMENT, () -> listener.onDeleteCommentComplete(false, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetCommentsCompleteListener {
        void onGetCommentsComplete(ArrayList<Comment> comments, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten comments for the post id in taleId, skipping skip comments; default
     * headers only, with no username.
     */
    public static void getComments(Context context, String taleId, int skip, OnGetCommentsCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_COMMENTS, () -> listener.onGetCommentsComplete(null, false, error));
        } else {
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_COMMENTS, taleId, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        ArrayList<Comment> comments = new ArrayList<>();
                        try {
                            JSONArray commentsArray;
                            if(response.has("comments")) {
                                commentsArray = response.getJSONArray("comments");
                            } else {
                                commentsArray = new JSONArray();
                            }
                            // If one entry fails to parse, the loop stops there, but the listener
                            // below still receives the comments parsed before it, with a null
                            // error.
                            for (int i = 0; i < commentsArray.length(); i++) {
                                Comment comment = new Comment(commentsArray.getJSONObject(i));
                                comments.add(comment);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onGetCommentsComplete(comments, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_COMMENTS, () -> listener.onGetCommentsComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetPostCompleteListener {
        void onGetPostComplete(Post post, boolean update, ServiceException error);
    }

    /**
     * Loads a single post by id with un as a header, then sets the post's liked state from the
     * liked field, defaulting to false when that field is missing or unreadable.
     */
    public static void getPost(Context context, String postId, String username, OnGetPostCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_POST, () -> listener.onGetPostComplete(null, false, error));
        } else {
            HashMap<String, String> headers = defaultHeaders(context);
            headers.put("un", username);
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_POST, postId), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        Post tale = new Post(response);
                        try {
                            tale.setUserLiked(response.has("liked") ? response.getBoolean("liked") : false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onGetPostComplete(tale, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_POST, () -> listener.onGetPostComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnEditProfileCompleteListener {
        void onEditProfileComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * Sends a free-text request under the ur key to the editProfile endpoint, reusing the
     * profile-edit listener and service type; the result is the done field, false when absent.
     */
    public static void request(Context context, String username, String request, OnEditProfileCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE, () -> listener.onEditProfileComplete(false, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("ur", request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean done = false;
                        try {
                            if(response.has("done")) {
                                done = response.getBoolean("done");
                            } else {
                                done = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onEditProfileComplete(done, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE, () -> listener.onEditProfileComplete(false, update, error));
                    }
                }
            });
        }
    }

    public interface OnDeletePostCompleteListener {
        void onDeletePostComplete(boolean deleted, boolean update, ServiceException error);
    }

    /**
     * Deletes a post by sending un and pid; unlike deleteComment, this endpoint reports success in
     * a field named del.
     */
    public static void deletePost(final Context context, String postId, String username, OnDeletePostCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_DELETE_POST, () -> listener.onDeletePostComplete(false, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("pid", postId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_DELETE_POST), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean deleted = false;
                        try {
                            // An absent or unreadable del field counts as not deleted while the
                            // error stays null.
                            if(response.has("del")) {
                                deleted = response.getBoolean("del");
                            } else {
                                deleted = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onDeletePostComplete(deleted, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_DELETE_POST, () -> {
                            listener.onDeletePostComplete(false, update, error);
                        });
                    }
                }
            });
        }
    }

    public interface OnGetUserPostsCompleteListener {
        void onGetUserPostsComplete(ArrayList<Post> posts, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten of the posts of the user named in the un header, skipping skip posts.
     */
    public static void getUserPosts(Context context, String username, int skip, OnGetUserPostsCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_MY_POSTS, () -> listener.onGetUserPostsComplete(null, false, error));
        } else {
            HashMap<String, String> headers = defaultHeaders(context);
            headers.put("un", username);
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_MY_POSTS, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        // Both arrays start empty before the try, so a parse failure still reaches
                        // the listener with an empty or partial list instead of skipping the call
                        // as getRecentPosts does.
                        JSONArray likedIds = new JSONArray();
                        JSONArray postsArray = new JSONArray();
                        try {
                            if(response.has("likes")) {
                                likedIds = response.getJSONArray("likes");
                            } else {
                                likedIds = new JSONArray();
                            }
                            if(response.has("posts")) {
                                postsArray = response.getJSONArray("posts");
                            } else {
                                postsArray = new JSONArray();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<Post> tales = Post.getPosts(postsArray, likedIds);
                        listener.onGetUserPostsComplete(tales, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_MY_POSTS, () -> listener.onGetUserPostsComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetImageTokenCompleteListener {
        void onGetImageTokenComplete(String imageUri, String imageToken, boolean update, ServiceException error);
    }

    /**
     * Requests an image URI and token for the given user, using a fixed type value in the query.
     * Either value is null when its field is absent, and both may be null together with a null
     * error.
     */
    public static void getImageToken(Context context, String userName, OnGetImageTokenCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_IMAGE_TOKEN, () -> listener.onGetImageTokenComplete(null, null, false, error));
        } else {
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_IMAGE_TOKEN, "bnuser", userName), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        String imageUri = null, imageToken = null;
                        try {
                            if (response.has("uri")) {
                                imageUri = response.getString("uri");
                            } else {
                                imageUri = null;
                            }
                            if (response.has("token")) {
                                imageToken = response.getString("token");
                            } else {
                                imageToken = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onGetImageTokenComplete(imageUri, imageToken, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_IMAGE_TOKEN, () -> listener.onGetImageTokenComplete(null, null, false, error));
                    }

                }
            });
        }
    }

    public interface OnUploadPhotoCompleteListener {
        void onUploadPhotoComplete(Boolean success, ServiceException error);
    }

    /**
     * Uploads the raw bytes with a PUT to the URI the caller passes, not one from
     * getUriForService, and without default headers. Success is judged only by the absence of an
     * error; the response body is ignored and may be null.
     */
    public static void uploadPhoto(Context context, String uploadUri, byte[] byteArray, OnUploadPhotoCompleteListener listener) {
        if(!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_UPLOAD_PHOTO, () -> listener.onUploadPhotoComplete(false, error));
        } else {
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createPutConnection(uploadUri, byteArray, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if(error == null) {
                        listener.onUploadPhotoComplete(true, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_UPLOAD_PHOTO, () -> listener.onUploadPhotoComplete(false, error));
                    }
                }
            });
        }
    }

    /**
     * Posts un and the dp flag to the editProfile endpoint to record whether the profile picture
     * changed; the result is the done field.
     */
    public static void updateProfilePic(Context context, String username, boolean updated, OnEditProfileCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE, () -> listener.onEditProfileComplete(false, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("dp", updated);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean done = false;
                        try {
                            if(response.has("done")) {
                                done = response.getBoolean("done");
                            } else {
                                done = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onEditProfileComplete(done, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE, () -> listener.onEditProfileComplete(false, update, error));
                    }
                }
            });
        }
    }

    /**
     * Sends only the profile fields that are non-null: a null name, bio, link, location or email
     * is omitted, while an empty string is sent as is. This differs from createPost and
     * createComment, which drop blank values.
     */
    public static void editProfile(Context context, String username, String name, String bio, String location, String link, String email, OnEditProfileCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE, () -> listener.onEditProfileComplete(false, false, error));
        } else {
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                if (name != null) {
                    input.put("nm", name);
                }
                if (bio != null) {
                    input.put("bio", bio);
                }
                if (link != null) {
                    input.put("lnk", link);
                }
                if (location != null) {
                    input.put("loc", location);
                }
                if (email != null) {
                    input.put("em", email);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean done = false;
                        try {
                            if(response.has("done")) {
                                done = response.getBoolean("done");
                            } else {
                                done = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onEditProfileComplete(done, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_EDIT_PROFILE, () -> listener.onEditProfileComplete(false, update, error));
                    }
                }
            });
        }
    }

    public interface OnFollowUserCompleteListener {
        void onFollowUserComplete(boolean done, boolean update, ServiceException error);
    }

    /**
     * Sends un for the target user, fwr for the session username and fwd holding the negation of
     * follow, so follow true sends fwd false. The session's display name goes in nm when it is
     * non-null and non-empty; it is not trimmed.
     */
    public static void followUser(Context context, String username, boolean follow, OnFollowUserCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_FOLLOW_USER, () -> listener.onFollowUserComplete(false, false, error));
        } else {
            SessionManager sessionManager = new SessionManager(context);
            JSONObject input = new JSONObject();
            try {
                input.put("un", username);
                input.put("fwr", sessionManager.getUsername());
                input.put("fwd", !follow);
                if (sessionManager.getName() != null && !sessionManager.getName().equals("")) {
                    input.put("nm", sessionManager.getName());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String body = input.toString();
            ConnectionManager connectionManager = new ConnectionManager(context);
            connectionManager.createPostConnection(defaultHeaders(context), getUriForService(Constants.ServiceType.SERVICE_TYPE_FOLLOW_USER), body, new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        boolean done = false;
                        try {
                            // An absent or unreadable done field reports false with a null error.
                            if(response.has("done")) {
                                done = response.getBoolean("done");
                            } else {
                                done = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onFollowUserComplete(done, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_FOLLOW_USER, () -> listener.onFollowUserComplete(false, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetFollowedPostsCompleteListener {
        void onGetFollowedPostsComplete(ArrayList<Post> posts, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten posts from users followed by the user in the un header, skipping skip
     * posts. As in getUserPosts, parse failures still reach the listener with empty or partial
     * arrays.
     */
    public static void getFollowedPosts(Context context, String username, int skip, OnGetFollowedPostsCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_FOLLOWED_POSTS, () -> listener.onGetFollowedPostsComplete(null, false, error));
        } else {
            HashMap<String, String> headers = defaultHeaders(context);
            headers.put("un", username);
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_FOLLOWED_POSTS, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        JSONArray likedIds = new JSONArray();
                        JSONArray talesArray = new JSONArray();
                        try {
                            if (response.has("likes")) {
                                likedIds = response.getJSONArray("likes");
                            } else {
                                likedIds = new JSONArray();
                            }
                            if (response.has("posts")) {
                                talesArray = response.getJSONArray("posts");
                            } else {
                                talesArray = new JSONArray();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<Post> tales = Post.getPosts(talesArray, likedIds);
                        listener.onGetFollowedPostsComplete(tales, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_FOLLOWED_POSTS, () -> listener.onGetFollowedPostsComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetLikersCompleteListener {
        void onGetLikersComplete(ArrayList<User> users, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten users who liked the post id in taleId, adding the session's username
     * as the un header only when the stored user is logged in. SessionManager.getUser must return
     * a non-null user here.
     */
    public static void getLikers(Context context, String taleId, int skip, OnGetLikersCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_LIKERS, () -> listener.onGetLikersComplete(null, false, error));
        } else {
            SessionManager sessionManager = new SessionManager(context);
            User user = sessionManager.getUser();
            HashMap<String, String> headers = defaultHeaders(context);
            if(user.getLoggedIn()) {
                headers.put("un", user.getUserName());
            }
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_LIKERS, taleId, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        JSONArray userArray = new JSONArray();
                        JSONArray followedUsers = new JSONArray();
                        try {
                            if(response.has("users")) {
                                userArray = response.getJSONArray("users");
                            } else {
                                userArray = new JSONArray();
                            }
                            if(response.has("followed")) {
                                followedUsers = response.getJSONArray("followed");
                            } else {
                                followedUsers = new JSONArray();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The followed array lists usernames the viewer already follows; entries
                        // that cannot be read as strings are skipped one by one.
                        ArrayList<String> usernames = new ArrayList<>();
                        for(int i=0;i<followedUsers.length();i++) {
                            try {
                                usernames.add(followedUsers.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ArrayList<User> users = new ArrayList<>();
                        for(int i=0;i<userArray.length();i++) {
                            try {
                                User user = new User(userArray.getJSONObject(i), false);
                                // A user is marked followed when its username appears in that
                                // list: with followed holding a and c and users a, b, c, only a
                                // and c are marked. Users whose objects fail to parse are skipped
                                // individually.
                                user.setUserFollowed(usernames.contains(user.getUserName()));
                                users.add(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onGetLikersComplete(users, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_LIKERS, () -> listener.onGetLikersComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetFollowersCompleteListener {
        void onGetFollowersComplete(ArrayList<User> users, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten followers of username, sent as un, and adds the session username as
     * unam only when logged in so the server can report whom the viewer follows. Followed marking
     * works as in getLikers.
     */
    public static void getFollowers(Context context, String username, int skip, OnGetFollowersCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_FOLLOWERS, () -> listener.onGetFollowersComplete(null, false, error));
        } else {
            HashMap<String, String> headers = defaultHeaders(context);
            headers.put("un", username);
            SessionManager sessionManager = new SessionManager(context);
            if(sessionManager.getUser().getLoggedIn()) {
                headers.put("unam", sessionManager.getUsername());
            }
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_FOLLOWERS, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        JSONArray userArray = new JSONArray();
                        JSONArray followedUsers = new JSONArray();
                        try {
                            if(response.has("users")) {
                                userArray = response.getJSONArray("users");
                            } else {
                                userArray = new JSONArray();
                            }
                            if(response.has("followed")) {
                                followedUsers = response.getJSONArray("followed");
                            } else {
                                followedUsers = new JSONArray();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<String> usernames = new ArrayList<>();
                        for(int i=0;i<followedUsers.length();i++) {
                            try {
                                usernames.add(followedUsers.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ArrayList<User> users = new ArrayList<>();
                        for(int i=0;i<userArray.length();i++) {
                            try {
                                User user = new User(userArray.getJSONObject(i), false);
                                user.setUserFollowed(usernames.contains(user.getUserName()));
                                users.add(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onGetFollowersComplete(users, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_FOLLOWERS, () -> listener.onGetFollowersComplete(null, update, error));
                    }
                }
            });
        }
    }

    public interface OnGetFollowingCompleteListener {
        void onGetFollowingComplete(ArrayList<User> users, boolean update, ServiceException error);
    }

    /**
     * Loads one page of ten users that username follows, with the same header pair and followed
     * marking as getFollowers.
     */
    public static void getFollowing(Context context, String username, int skip, OnGetFollowingCompleteListener listener) {
        if (!Utilities.checkInternet(context)) {
            ServiceException error = new ServiceException(context.getResources().getString(R.string.no_intenet_connection), -1009);
            Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_FOLLOWING, () -> listener.onGetFollowingComplete(null, false, error));
        } else {
            HashMap<String, String> headers = defaultHeaders(context);
            SessionManager sessionManager = new SessionManager(context);
            headers.put("un", username);
            if(sessionManager.getUser().getLoggedIn()) {
                headers.put("unam", sessionManager.getUsername());
            }
            ConnectionManager connManager = new ConnectionManager(context);
            connManager.createGetConnection(headers, getUriForService(Constants.ServiceType.SERVICE_TYPE_GET_FOLLOWING, "10", "" + skip), new ConnectionManager.OnConnectionCompleteListener() {
                @Override
                public void onConnectionComplete(JSONObject response, boolean update, ServiceException error) {
                    if (error == null && response != null) {
                        JSONArray userArray = new JSONArray();
                        JSONArray followedUsers = new JSONArray();
                        try {
                            if(response.has("users")) {
                                userArray = response.getJSONArray("users");
                            } else {
                                userArray = new JSONArray();
                            }
                            if(response.has("followed")) {
                                followedUsers = response.getJSONArray("followed");
                            } else {
                                followedUsers = new JSONArray();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ArrayList<String> usernames = new ArrayList<>();
                        for(int i=0;i<followedUsers.length();i++) {
                            try {
                                usernames.add(followedUsers.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ArrayList<User> users = new ArrayList<>();
                        for(int i=0;i<userArray.length();i++) {
                            try {
                                User user = new User(userArray.getJSONObject(i), false);
                                user.setUserFollowed(usernames.contains(user.getUserName()));
                                users.add(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onGetFollowingComplete(users, update, null);
                    } else {
                        Utilities.handleErrors(context, error, Constants.ServiceType.SERVICE_TYPE_GET_FOLLOWING, () -> listener.onGetFollowingComplete(null, update, error));
                    }
                }
            });
        }
    }

    /**
     * Appends the endpoint for the given service type to the fixed base URI, filling query values
     * from params by position, so each caller's varargs order must match its case here. Only the
     * username for CHECK_USERNAME goes through Uri.encode; the other values are appended as given.
     * A type with no case returns the base URI unchanged.
     */
    private static String getUriForService(Constants.ServiceType serviceType, String... params) {
        String serviceUri = "https://bnet.api.example/bn/";
        String subUri;
        switch (serviceType) {
            case SERVICE_TYPE_CHECK_USERNAME:
                subUri = "checkUserName?uname=" + Uri.encode(params[0]);
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_CREATE_USER:
                serviceUri = serviceUri + "createUser";
                break;
            case SERVICE_TYPE_CREATE_POST:
                serviceUri = serviceUri + "createPost";
                break;
            case SERVICE_TYPE_LOGIN_USER:
                serviceUri = serviceUri + "loginUser";
                break;
            case SERVICE_TYPE_DELETE_POST:
                serviceUri = serviceUri + "deletePost";
                break;
            case SERVICE_TYPE_LIKE_POST:
                serviceUri = serviceUri + "likePost";
                break;
            case SERVICE_TYPE_GET_POST:
                subUri = "getPost?pid=" + params[0];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_GET_POSTS:
                // The trailing ampersand lets the optional second ln sit between the first ln and
                // count; an empty or null second language gives ln=fr&count=10&skip=0 for fr, 10
                // and 0.
                subUri = "getRecentPosts?ln=" + params[0] + "&";
                if(params[1] != null && !params[1].isEmpty()) {
                    subUri = subUri + "ln=" + params[1] + "&";
                }
                subUri = subUri + "count=" + params[2] + "&skip=" + params[3];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_GET_MY_POSTS:
                subUri = "getMyPosts?count=" + params[0] + "&skip=" + params[1];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_GET_LIKERS:
                subUri = "getLikers?pid=" + params[0] + "&count=" + params[1] + "&skip=" + params[2];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_GET_PROFILE:
                subUri = "getProfile?profile=" + params[0];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_EDIT_PROFILE:
                serviceUri = serviceUri + "editProfile";
                break;
            case SERVICE_TYPE_GET_COMMENTS:
                // For p1, 10 and 20 this yields getComments?pid=p1&count=10&skip=20 after the base
                // URI.
                subUri = "getComments?pid=" + params[0] + "&count=" + params[1] + "&skip=" + params[2];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_CREATE_COMMENT:
                serviceUri = serviceUri + "createComment";
                break;
            case SERVICE_TYPE_DELETE_COMMENT:
                serviceUri = serviceUri + "deleteComment";
                break;
            case SERVICE_TYPE_GET_IMAGE_TOKEN:
                // params[0] is the fixed type and params[1] the username, in the order
                // getImageToken passes them.
                subUri = "getImageToken?type=" + params[0] + "&un=" + params[1];
                serviceUri = serviceUri + subUri;
                break;
            case SERVICE_TYPE_REPORT_POST:
                serviceUri = serviceUri + "reportPostByUser";
                break;
            case SERVICE_TYPE_REPORT_USER:
                serviceUri = serviceUri + "reportUser";
                break;
            case SERVICE_TYPE_FOLLOW_USER:
                serviceUri = serviceUri + "followUser";
                break;
            case SERVICE_TYPE_FOLLOWED_POSTS:
                serviceUri = serviceUri + "getFollowedPosts?count=" + params[0] + "&skip=" + params[1];
                break;
            case SERVICE_TYPE_GET_FOLLOWERS:
                serviceUri = serviceUri + "getFollowers?count=" + params[0] + "&skip=" + params[1];
                break;
            case SERVICE_TYPE_GET_FOLLOWING:
                serviceUri = serviceUri + "getFollowingUsers?count=" + params[0] + "&skip=" + params[1];
                break;
            default:
                break;
        }
        return serviceUri;
    }

    /**
     * Receives the filtered apps and the promoted app, which may be null; on failure both lists
     * are null and the error may also be null when the response was empty.
     */
    public interface OnGetMoreAppsCompleteListener {
        void OnGetMoreAppsComplete(ArrayList<AppModel> apps, AppModel promoted, ServiceException error);
    }

    /**
     * Receives a Config on success, or null with an error that can itself be null when the
     * response was empty.
     */
    public interface OnAppStatusCheckCompleteListener {
        void OnAppCheckStatusCheckComplete(Config config, ServiceException error);
    }

    /**
     * Receives the language list, or null when the file could not be parsed; the error argument is
     * always null from getLanguages.
     */
    public interface OnGetLanguagesCompleteListener {
        void OnGetLanguagesComplete(ArrayList<Language> languages, ServiceException error);
    }

    /**
     * Receives the two shuffled sets and the day's picks for album1 and album2; any of them can be
     * null after a parse failure, and the error is always null from DoFetchWallpapers.
     */
    public interface OnGetImagesCompleteListener {
        void OnGetImagesComplete(ArrayList<Photo> set1, ArrayList<Photo> set2, Photo picture1, Photo picture2, ServiceException error);
    }
}
