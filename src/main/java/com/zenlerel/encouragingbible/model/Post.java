/*
 * Models one feed post: it is built from server JSON (singly, or in bulk with liked flags), passed
 * between components as a Parcelable, and drives two asynchronous actions through DataManager.
 * createIt and likeIt each change local state first, then call the server, then correct that state
 * in the callback and announce the change through local broadcasts with action "local_broadcast".
 * The mutable flags mPostType and isLiking are shared between the caller and these callbacks.
 * While a request is pending they block a second create or like on the same post.
 */
package com.zenlerel.encouragingbible.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.LoginActivity;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable{

    /**
     * Called twice per createIt run: once when the post enters the creating state and again when
     * the server reply arrives, whether it succeeded or failed.
     */
    public interface OnCreate {
        void onCreateCompleted();
    }

    public enum FollowStatus{
        FOLLOW,
        FOLLOWED,
        WAIT
    }

    /**
     * Each code is the int written to the parcel, and the Parcel constructor maps 0, 1 and 2 back,
     * so a new constant needs a matching case there.
     */
    public enum PostType {
        POST_TYPE_NORMAL(0),
        POST_TYPE_CREATING(1),
        POST_TYPE_ERROR(2);

        private final int code;

        PostType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private String _postId;
    private String _author;
    private String _authorName;
    private String _postText;
    private String _link;
    private int _likes;
    private int _comments;
    /**
     * Whether the current user likes this post; likeIt flips it before the server answers and
     * flips it back if the request fails.
     */
    private boolean userLiked = false;
    private String _language;
    public boolean meteTagRetrieved;
    private String _linkThumbnail;
    private String _linkTitle;
    /**
     * Ids read from the "ru" array; stays null when the post is built with the field-based
     * constructor.
     */
    private ArrayList<String> _reported;
    /**
     * Not written to the parcel, so a copy rebuilt from a parcel always starts as FOLLOW.
     */
    public FollowStatus followStatus = FollowStatus.FOLLOW;
    /**
     * True while a like request is in flight; likeIt refuses new taps until the callback clears
     * it.
     */
    public boolean isLiking = false;
    private String _createdTime;
    /**
     * Only CREATING blocks a new createIt call, so a post left in ERROR can be sent again.
     */
    public PostType mPostType = PostType.POST_TYPE_NORMAL;
    /**
     * Not parcelled, so a copy rebuilt from a parcel has no listener.
     */
    public OnCreate onCreateListener;

    public Post(){
    }

    /**
     * Builds a post not yet on the server: the comment count starts at 0, the reported list stays
     * null, and createIt later fills in the server id and created time.
     */
    public Post(String id, String uname, String name, String tale, String link,String language){
        _postId = id;
        _author = uname;
        _authorName = name;
        _postText = tale;
        _link = link;
        _likes = 0;
        _language = language;
    }

    /**
     * Missing keys fall back to an empty string or 0. A JSONException, such as a non-numeric "lk",
     * stops parsing at that key, so every later field keeps its default (null strings, 0 counts,
     * null reported list).
     */
    public Post(JSONObject jObj){
        try {
            _postId = jObj.has("_id") ? jObj.getString("_id") : "";
            _author = jObj.has("un") ? jObj.getString("un") : "";
            _postText = jObj.has("txt") ? jObj.getString("txt") : "";
            _link = jObj.has("lnk") ? jObj.getString("lnk") : "";
            _authorName = jObj.has("nm") ? jObj.getString("nm") : "";
            _likes = jObj.has("lk") ? jObj.getInt("lk") : 0;
            _comments = jObj.has("cm") ? jObj.getInt("cm") : 0;
            _createdTime = jObj.has("ct") ? jObj.getString("ct") : "";
            _language = jObj.has("ln") ? jObj.getString("ln") : "";
            _reported = new ArrayList<>();
            JSONArray jArray = (jObj.has("ru")) ? jObj.getJSONArray("ru") : new JSONArray();
            for(int i = 0; i < jArray.length();i++){
                _reported.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    protected Post(Parcel in) {
        _postId = in.readString();
        _author = in.readString();
        _authorName = in.readString();
        _postText = in.readString();
        _link = in.readString();
        _language = in.readString();
        _reported = in.createStringArrayList();
        _likes = in.readInt();
        _comments = in.readInt();
        userLiked = in.readByte() != 0;
        isLiking = in.readByte() != 0;
        _createdTime = in.readString();
        _linkTitle = in.readString();
        _linkThumbnail = in.readString();
        meteTagRetrieved = in.readByte() != 0;
        // An unknown code leaves mPostType at its field default, POST_TYPE_NORMAL.
        switch (in.readInt()){
            case 0:
                mPostType = PostType.POST_TYPE_NORMAL;
                break;
            case 1:
                mPostType = PostType.POST_TYPE_CREATING;
                break;
            case 2:
                mPostType = PostType.POST_TYPE_ERROR;
                break;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_postId);
        dest.writeString(_author);
        dest.writeString(_authorName);
        dest.writeString(_postText);
        dest.writeString(_link);
        dest.writeString(_language);
        dest.writeStringList(_reported);
        dest.writeInt(_likes);
        dest.writeInt(_comments);
        dest.writeByte((byte) (userLiked ? 1 : 0));
        dest.writeByte((byte) (isLiking ? 1 : 0));
        dest.writeString(_createdTime);
        dest.writeString(_linkTitle);
        dest.writeString(_linkThumbnail);
        dest.writeByte((byte) (meteTagRetrieved ? 1 : 0));
        // Written as the enum's own code rather than its ordinal or name, and read back by the
        // switch in the Parcel constructor.
        dest.writeInt(mPostType.getCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public String getCreatedTime() {
        return _createdTime;
    }

    public String getAuthorName() {
        return _authorName;
    }

    public ArrayList<String> getReportedUsers(){
        return _reported;
    }

    public String getId() {
        return _postId;
    }

    public String getAuthor(){
        return _author;
    }

    public String getPost(){
        return _postText;
    }

    public String getLink(){
        return _link;
    }

    public String getLanguage(){       return _language;
    }

    public int getCommentsCount() {
        return _comments;
    }

    public int getLikes(){
        return _likes;
    }

    public boolean getUserLikedStatus(){
        return userLiked;
    }

    public void setAuthor(String _author) {
        this._author = _author;
    }

    public void setPost(String _postText) {
        this._postText = _postText;
    }

    public void setAuthorName(String _authorName) {
        this._authorName = _authorName;
    }

    public void setLanguage(String _language) {
        this._language = _language;
    }

    public void setUserLiked(boolean status) {
        userLiked = status;
    }

    public void setLikes(int likes) {
        _likes = likes;
    }

    public void setComments(int comments) {
        _comments= comments;
    }

    public void setCreatedTime(String createdTime) {
        _createdTime = createdTime;
    }

    public void setLink(String link) {
        _link = link;
    }

    public String getLinkTitle(){
        return _linkTitle;
    }

    public String getLinkThumbnail(){
        return _linkThumbnail;
    }

    public void setLinkTitle(String title){
        _linkTitle = title;
    }

    public void setLinkThumbnail(String thumbnail){
        _linkThumbnail = thumbnail;
    }

    /**
     * Copies the server-side content and the liked flag only; this object keeps its own reported
     * list, link title and thumbnail, meteTagRetrieved, follow status, post type, isLiking and
     * listener.
     */
    public void copyPost(Post post){
        this._postId = post._postId;
        this._author = post._author;
        this._postText = post._postText;
        this._link = post._link;
        this._authorName = post._authorName;
        this._likes = post._likes;
        this._comments= post._comments;
        this._createdTime = post._createdTime;
        this._language= post._language;
        this.userLiked = post.userLiked;
    }

    /**
     * Builds posts from JSON, marking those whose ids appear in the liked list.
     */
    public static ArrayList<Post> getPosts(JSONArray jArray, JSONArray jArrayLikes){
        ArrayList<String> likedPosts = new ArrayList<>();
        ArrayList<String> postIds = new ArrayList<>();

        // A liked id that cannot be read as a string is skipped; the other ids still count.
        for(int i = 0; i < jArrayLikes.length(); i++){
            try {
                likedPosts.add(jArrayLikes.getString(i));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        ArrayList<Post> posts = new ArrayList<>();
        // An element that fails to parse is logged and left out, so the result can be shorter than
        // jArray.
        for (int i = 0; i < jArray.length(); i++) {
            try {
                Post post = new Post(jArray.getJSONObject(i));
                postIds.add(post.getId());
                // Linear lookup per post: with likes ["a","c"], posts a, b and c come out liked,
                // not liked and liked.
                post.setUserLiked((likedPosts.indexOf(post._postId) != -1));
                posts.add(post);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return posts;
    }

    /**
     * Does nothing while a create is already pending. Otherwise it marks the post CREATING and
     * tells the listener before the request goes out.
     */
    public void createIt(final Context context){
        if(mPostType != PostType.POST_TYPE_CREATING) {
            mPostType = PostType.POST_TYPE_CREATING;
            if(onCreateListener != null){
                onCreateListener.onCreateCompleted();
            }
            DataManager.createPost(context, _postText, _link, _author, _authorName, _language, new DataManager.OnCreatePostCompleteListener() {
                @Override
                public void onCreatePostComplete(Post post, boolean isNewUser, ServiceException ex) {
                    // On success the post turns NORMAL and takes the server's id and created time
                    // before post_added is broadcast, so receivers see the real id. On failure it
                    // turns ERROR and keeps its text, so a later createIt can resend it.
                    boolean isCreated = ex == null;
                    mPostType = isCreated ? PostType.POST_TYPE_NORMAL : PostType.POST_TYPE_ERROR;
                    if (ex == null) {
                        _postId = post._postId;
                        _createdTime = post._createdTime;
                        sendCreatedBroadCast(context);
                    }
                    if(onCreateListener != null){
                        onCreateListener.onCreateCompleted();
                    }
                }
            });
        }
    }

    /**
     * @param context activity context
     */
    public void likeIt(final Context context) {
        // Only one like request runs at a time; a tap while isLiking is set shows a wait toast
        // instead.
        if (!isLiking) {
            final SessionManager session = new SessionManager(context);
            // Logged-out users are sent to LoginActivity with this post's id under "post_to_like".
            // The context must be an Activity here because it is cast for startActivityForResult.
            if(session.getUser().getLoggedIn()) {
                isLiking = true;
                // Optimistic update: a post with 5 likes that the user has not liked shows liked
                // with 6 before the server replies, and the broadcast lets other views show it at
                // once.
                final boolean isLiked = userLiked;
                userLiked = !userLiked;
                _likes = _likes + (isLiked ? -1 : 1);
                sendLikedBroadCast(context);
                // Sends the state from before the tap together with the user's like key, which is
                // the username or, when that is empty, the device id.
                DataManager.likePost(context, isLiked, session.getUser().getIdToLike(), getId(), new DataManager.OnLikeTaleCompleteListener() {
                    @Override
                    public void onLikeTaleComplete(boolean isSuccess, boolean update, ServiceException ex) {
                        // On failure the flip is undone, so the example goes back to 5 and not
                        // liked. The second broadcast sends the final state with isLiking false in
                        // either case.
                        isLiking = false;
                        if (!isSuccess) {
                            // revert the optimistic change
                            userLiked = !userLiked;
                            _likes = _likes + (isLiked ? 1 : -1);
                        }
                        sendLikedBroadCast(context);
                    }
                });
            }
            else {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("from", Constants.FROM_LIKE_POST);
                intent.putExtra("title", context.getResources().getString(R.string.to_like_post));
                intent.putExtra("post_to_like", _postId);
                ((Activity)context).startActivityForResult(intent, Constants.FROM_LOGIN);
            }
        } else {
            Toast.makeText(context, R.string.please_wait, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance always matches. Otherwise posts match by id, or by link when this id
        // is null. When both are null, the result is false.
        if (obj instanceof Post) {
            Post postObject = (Post) obj;
            if(super.equals(obj)) {
                return true;
            }

            if (_postId != null) {
                return _postId.equals(postObject._postId);
            } else if (_link != null) {
                return _link.equals(postObject._link);
            }
        }

        return false;
    }

    private void sendLikedBroadCast(Context context){
        // Sent in-app through LocalBroadcastManager with action "local_broadcast". Receivers
        // tell events apart by the "type" extra.
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "like_changed");
        // The extras carry the id, like count, liked flag and in-flight flag, so receivers can
        // update any view of this post without holding the object.
        intent.putExtra("pid", _postId);
        intent.putExtra("lks", _likes);
        intent.putExtra("lkd", userLiked);
        intent.putExtra("lkg", isLiking);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendCreatedBroadCast(Context context){
        Intent intent = new Intent("local_broadcast");
        intent.putExtra("type", "post_added");
        // Carries this post as a Parcelable under "post".
        intent.putExtra("post", this);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
