/*
 * Holds the app's fixed values: the server base address and the operation path segments appended
 * to it, request header names, JSON field keys, notification type names, screen origin codes and
 * image size limits. Every field is static final and set when the class loads; there is no other
 * state or logic. Other code reads these values by name, so changing a string changes what is sent
 * to the server or matched against what comes back. Some constants in separate groups hold the
 * same string, so they stand for the same field on the wire.
 */
package com.zenlerel.encouragingbible.common;

public class Constants {
    /**
     * Ends with a slash, and none of the sub-URI constants below starts with one, so joining this
     * base with a sub-URI gives a path with exactly one separator; dropping this slash would fuse
     * the last base segment with the operation name.
     */
    public static final String BASE_URI = "https://api.example/bn/";
    /**
     * Only the header names are kept here; the authorization header's value is
     * HEADER_AUTHORIZATION_VALUE.
     */
    public static final String HEADER_AUTHORIZATION_KEY = "auth";
    public static final String HEADER_VERSION_KEY = "ver";
    public static final String HEADER_AUTHORIZATION_VALUE = "XXXYYYZZZ";
    public static final String APP_TITLE_KEY = "APP_TITLE";
    public static final String NOTIFY_TEXT_KEY = "NOTIFY_TEXT";
    public static final String CHECK_USER_NAME_SUB_URI = "checkUserName";
    public static final String CREATE_USER_SUB_URI = "createUser";
    public static final String CREATE_POST_SUB_URI="createPost";
    public static final String LOGIN_USER_SUB_URI = "loginUser";
    public static final String DELETE_POST_SUB_URI = "deletePost";
    public static final String LIKE_POST_SUB_URI = "likePost";
    public static final String GET_POSTS_SUB_URI = "getRecentPosts";
    public static final String GET_FOLLOWED_POSTS_SUB_URI = "getFollowedPosts";
    public static final String GET_MY_POSTS_SUB_URI = "getMyPosts";
    public static final String GET_LIKERS_SUB_URI = "getLikers";
    public static final String GET_FOLLOWERS_SUB_URI = "getFollowers";
    public static final String GET_FOLLOWING_SUB_URI = "getFollowingUsers";
    public static final String GET_PROFILE_SUB_URI = "getProfile";
    public static final String EDIT_PROFILE_SUB_URI = "editProfile";
    public static final String GET_COMMENTS_SUB_URI = "getComments";
    public static final String CREATE_COMMENT_SUB_URI = "createComment";
    public static final String GET_IMAGE_TOKEN_SUB_URI = "getImageToken";
    public static final String DELETE_COMMENT_SUB_URI = "deleteComment";
    /**
     * Its last path segment is the same text as BLOB_CONTAINER, so renaming the container means
     * editing both constants; the trailing slash lets a name be appended with no extra separator.
     */
    public static final String BASE_BLOB_URI = "https://storage.example/bnuser/";
    public static final String BLOB_CONTAINER = "bnuser";
    public static final String REPORT_POST_SUB_URI = "reportPostByUser";
    public static final String GET_POST_SUB_URI = "getPost";
    public static final String REPORT_USER_SUB_URI = "reportUser";
    public static final String FOLLOW_USER_SUB_URI = "followUser";

    /**
     * In SimpleDateFormat pattern syntax, the quoted 'T' and 'Z' are literal characters, so Z is
     * written as a fixed letter and is not read as a zone offset; the formatter's own time zone
     * decides which clock the digits follow. The output has a four-digit year and millisecond
     * precision.
     */
    public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * At 3001 this value lies outside the FROM_* range of 201 to 215, so the two kinds of code
     * cannot be mistaken for each other if they are compared in one place.
     */
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 3001;

    //Separate service types for different network calls
    public enum ServiceType {
        /**
         * Several constants match a sub-URI string above by name, such as
         * SERVICE_TYPE_FOLLOWED_POSTS and GET_FOLLOWED_POSTS_SUB_URI, but the enum holds no
         * reference to those strings. Adding a network call therefore means adding both the enum
         * constant and its path segment.
         */
        SERVICE_TYPE_CHECK_USERNAME,SERVICE_TYPE_CREATE_USER,SERVICE_TYPE_CREATE_POST,
        SERVICE_TYPE_LOGIN_USER,SERVICE_TYPE_DELETE_POST,SERVICE_TYPE_LIKE_POST,
        SERVICE_TYPE_GET_POSTS,SERVICE_TYPE_GET_MY_POSTS, SERVICE_TYPE_GET_LIKERS,
        SERVICE_TYPE_GET_PROFILE,SERVICE_TYPE_EDIT_POSTS, SERVICE_TYPE_EDIT_PROFILE,
        SERVICE_TYPE_GET_COMMENTS, SERVICE_TYPE_CREATE_COMMENT,
        SERVICE_TYPE_DELETE_COMMENT, SERVICE_TYPE_GET_IMAGE_TOKEN,
        SERVICE_TYPE_UPLOAD_PHOTO, SERVICE_TYPE_REPORT_POST, SERVICE_TYPE_GET_POST,
        SERVICE_TYPE_REPORT_USER, SERVICE_TYPE_FOLLOW_USER, SERVICE_TYPE_FOLLOWED_POSTS, SERVICE_TYPE_GET_FOLLOWERS,SERVICE_TYPE_GET_FOLLOWING
    }

    /**
     * ROW_NOTIFY_TYPE_NONE gives code a non-null value for the case where the row shows no state.
     */
    public enum RowNotifyType {
        ROW_NOTIFY_TYPE_LOADING, ROW_NOTIFY_TYPE_ERROR,ROW_NOTIFY_TYPE_NO_ITEMS,ROW_NOTIFY_TYPE_LOAD_MORE
        ,ROW_NOTIFY_TYPE_NONE
    }

    /**
     * Only two row kinds are defined, so a switch over this enum is complete with two cases.
     */
    public enum TextRowType{
        TEXT_ROW_TYPE_VIEW_MORE,TEXT_ROW_TYPE_NO_ITEMS
    }



    public interface OnGetEmailId {
        /**
         * The interface has a single abstract method, so a lambda taking the email id string can
         * implement it.
         */
        void onGetEmail(String emailId);
    }

    //local notifications
    public static final String LOCAL_BROADCAST = "local_broadcast";
    /**
     * The local notification names are all distinct from one another and from the NOTIFICATION_*
     * values, so a receiver can tell them apart by string equality alone.
     */
    public static final String LOCAL_NOTIFICATION_LOGGED_IN = "logged_in";
    /**
     * These short type names are all distinct, so each one picks out exactly one notification
     * kind.
     */
    public static final String NOTIFICATION_NEW_TALE = "new";
    public static final String NOTIFICATION_LIKE = "like";
    public static final String NOTIFICATION_COMMENT = "comment";
    public static final String NOTIFICATION_FOLLOW = "follow";
    public static final String NOTIFICATION_SUGGESTION = "sug";
    public static final String NOTIFICATION_LOGOUT = "logout";
    public static final String NOTIFICATION_MESSAGE = "message";
    public static final String NOTIFICATION_COMMON = "notif";
    public static final String NOTIFICATION_UPDATE = "update";

    public static final String LOCAL_NOTIFICATION_TALE_EDITED = "post_edited";
    public static final String LOCAL_NOTIFICATION_DP_CHANGED = "dp_changed";
    public static final String LOCAL_NOTIFICATION_COMMENT_DELETED = "comment_deleted";
    public static final String LOCAL_NOTIFICATION_COMMENTS_ADDED = "comments_added";
    public static final String LOCAL_NOTIFICATION_COMMENTS_CHANGED = "comments_changed";
    public static final String LOCAL_NOTIFICATION_POST_ADDED = "post_added";
    public static final String LOCAL_NOTIFICATION_POST_DELETED = "post_deleted";
    public static final String LOCAL_NOTIFICATION_FOLLOW_CHANGED = "follow_changed";
    public static final String LOCAL_NOTIFICATION_LIKE_CHANGED = "like_changed";
    public static final String LOCAL_NOTIFICATION_LINK_EXTRACTED = "link_extracted";


    //Some of the values needed for api calls
    public static final String FOLLOWERS_COUNT_VALUE = "10";
    /**
     * Counts and day spans are kept as strings, not ints, so code that needs arithmetic on them
     * has to parse them first.
     */
    public static final String LIKERS_COUNT_VALUE = "10";
    public static final String HOME_SCREEN_COUNT_VALUE = "5";
    public static final String MORE_TALES_COUNT_VALUE = "10";
    public static final String MORE_TALES_DAYS_VALUE = "1";
    public static final String MY_TALES_COUNT_VALUE = "10";

    //Post and user related details
    public static final String POST_PRIVILEGE = "post privilege";
    public static final String POST = "post";
    /**
     * Same value as kPosts ("posts"), so either constant names the same field.
     */
    public static final String POSTS = "posts";
    public static final String USER = "user";
    public static final String LINK = "link";
    public static final String POST_TO_LIKE = "post_to_like";
    public static final String deleted_tale = "deleted_tale";
    public static final String TITLE = "title";
    public static final String TO_FOLLOW = "to_follow";
    public static final String USERNAME = "username";
    public static final String DESTINATION = "destination";
    public static final String FLAG = "flag";
    public static final String SOURCE = "source";
    public static final String NAME = "name";
    public static final String VERSE_TEXT = "verse_text";
    public static final String VERSE_NAME = "verse_name";
    public static final String VERSE_ID = "verse_id";

    /**
     * Like the other count values, this is a string; it parses to 15.
     */
    public static final String THREADS_COUNT_VALUE = "15";
    public static final String UNDEFINED = "undefined";

    public static final String FROM = "from";

    //from what screen the request came
    public static final int FROM_LIKE_POST = 201;
    public static final int FROM_NEW_POST = 202;
    public static final int FROM_FOLLOW_USER = 203;
    public static final int FROM_USER_POSTS = 204;
    public static final int FROM_DRAWER_HEADER = 205;
    public static final int FROM_LOGIN = 206;
    public static final int FROM_COMMENTS = 207;
    public static final int FROM_USERS = 208;
    public static final int FROM_POST_BUTTON = 209;
    public static final int FROM_BROWSER = 210;
    public static final int FROM_PICK_IMAGE = 211;
    public static final int FROM_CROPPER = 212;
    public static final int FROM_EDIT_PROFILE = 213;
    public static final int FROM_IMAGE_ACTIVITY = 214;
    public static final int FROM_QUOTE_ACTIVITY = 215;

    public static final String KEYBOARD = "keyboard";

    public static final String ENGLISH_LANGUAGE_CODE ="en";

    /**
     * With DESIRED_HEIGHT equal to this value, the target is a 200 by 200 square.
     */
    public static final int DESIRED_WIDTH=200;
    public static final int DESIRED_HEIGHT=200;
    /**
     * Evaluates to 20 × 1024 = 20480, a constant computed at compile time.
     */
    public static final int DESIRED_SIZE = 20*1024;

    public static final String IMAGE_SUFFIX = ".jpg";

    /**
     * Holds lowercase two-letter codes, the same form as ENGLISH_LANGUAGE_CODE, so any lookup has
     * to use matching case. Final fixes only the array reference, and every reader shares this one
     * array.
     */
    public static final String[] LANGUAGES_FROM_RIGHT = {"ar","he","ur"};


    /**
     * Four of these keys have the same values as JSON keys below: KEY_TYPE and kType are "type",
     * KEY_POST_ID and kPostId are "pid", KEY_COMMENT and kComment are "cm", and KEY_FOLLOWED and
     * kFollowed are "fwd". Changing one of a pair without the other makes them name different
     * fields.
     */
    public static final String KEY_LIKES = "lks";
    public static final String KEY_TYPE = "type";
    public static final String KEY_POST_ID = "pid";
    public static final String KEY_COMMENT = "cm";
    public static final String KEY_LIKING = "lkg";
    public static final String KEY_FOLLOWEE = "fwe";
    public static final String KEY_FOLLOWED = "fwd";
    public static final String KEY_COMMENTS = "cms";
    public static final String KEY_LIKED = "lkd";

    //JSON keys

    public static final String k_Id = "_id";
    /**
     * Differs from k_Id ("_id") only by the underscore; the two are separate JSON fields and must
     * not be swapped.
     */
    public static final String kId = "id";
    public static final String kAuthor = "au";
    public static final String kAuthorName = "an";
    public static final String kPost = "txt";
    public static final String kTimeStamp = "ts";
    /**
     * Three like-related keys are distinct: "lk" here, "likes" in kLikes and "lks" in KEY_LIKES.
     */
    public static final String kNoOfLikes = "lk";
    public static final String kLiked = "liked";
    public static final String kLikes = "likes";
    public static final String kCreatedTime = "ct";
    /**
     * "del" here and "deleted" in kDeleted_ are different keys despite the similar names.
     */
    public static final String kDeleted = "del";

    public static final String kProfile = "profile";
    /**
     * The three user-name keys hold "un", "uname" and "unam", which are separate fields; the
     * trailing underscores in the names are the only thing that tells them apart.
     */
    public static final String kUserName = "un";
    public static final String kBio = "bio";
    public static final String kDisplayPic = "dp";
    public static final String kToken = "token";
    public static final String kLanguage = "ln";
    public static final String kPhoto = "photo";
    /**
     * Same value as KEY_FOLLOWED; kFollowed_ is a different key, "followed".
     */
    public static final String kFollowed = "fwd";
    public static final String kFollower = "fwr";
    public static final String kFollowing = "fwg";
    public static final String kUsers = "users";
    public static final String kFollowed_ = "followed";
    public static final String kQuery = "q";
    public static final String kLocation = "loc";
    public static final String kSet1 = "set1";
    public static final String kSet2 = "set2";
    public static final String kThreads = "threads";
    public static final String kOthers = "others";
    public static final String kOwner = "owner";
    public static final String kUri = "uri";
    public static final String kEntries = "entries";
    public static final String kCount = "count";
    public static final String kPostCounts = "pc";
    public static final String kSkip = "skip";
    public static final String kServer = "server";
    public static final String kUserName_ = "uname";
    public static final String kUserName__ = "unam";
    public static final String kSecret = "secret";
    public static final String kLink = "lnk";
    public static final String kComments = "comments";

    /**
     * Holds "nm", which is a different field from the NAME constant ("name").
     */
    public static final String kName = "nm";
    public static final String kEmail = "em";
    public static final String kPassword = "pw";
    public static final String kFarm = "farm";
    public static final String kLoggedIn = "loggedIn";
    public static final String kDone = "done";
    public static final String kLastDay = "last";
    public static final String kToday = "today";
    public static final String kDeleted_ = "deleted";
    public static final String kUrl = "url";
    public static final String kUserRequested = "ur";
    public static final String kReportedUsers = "ru";
    public static final String kAvailable = "av";
    public static final String kDeviceId = "did";
    public static final String kType = "type";
    public static final String kTimeZone = "tz";
    public static final String kPosts = "posts";
    public static final String kPostId = "pid";
    public static final String kComment = "cm";
    /**
     * "rcid" and "rto" are separate fields, one for the id of the comment being replied to and one
     * for the reply target.
     */
    public static final String kRepliedToCommentId = "rcid";
    public static final String kRepliedTo = "rto";

}
