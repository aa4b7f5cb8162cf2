/*
 * Models a user: the signed-in user returned by SessionManager, or another account. It is filled
 * from server JSON in one of two layouts, from a Parcel, or field by field, and copyUser refreshes
 * an existing instance in place. The logged-in flag is derived, not parsed: the full-profile
 * constructors and setFields set it true exactly when the username is non-empty. getIdToLike gives
 * the key that Post.likeIt sends, falling back to the device id when there is no username.
 */
package com.zenlerel.encouragingbible.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable{
    /**
     * Strings start empty rather than null, so getIdToLike and equals work on a User built with
     * the empty constructor.
     */
    private String _userId = "";
    private String _userName = "";
    /**
     * isUpdating, retryFlag and isLoading are public flags set by callers; they are parcelled and
     * copied but never read in this class.
     */
    public boolean isUpdating;
    public boolean retryFlag;
    public boolean isLoading;


    private String _name = "";
    private String _email = "";
    private String _deviceId = "";
    private String _link = "";
    private String _bio = "";
    private String _location = "";

    private boolean _loggedIn;
    private boolean _featured = false;
    private int _noOfPosts;
    private int _noOfLikes;
    private boolean _userFollowed;
    private int _noOfFollowing;
    private int _noOfFollowers;

    public User(){     }

    /**
     * _loggedIn is true only for a non-empty username: "alice" gives true, while "" or null gives
     * false.
     */
    public User(String id, String uname, String name, String em, String did, int posts){
        _userId = id;
        _userName = uname;
        _name = name;
        _email = em;
        _deviceId = did;
        _noOfPosts = posts;
        _loggedIn = !(_userName == null || _userName.equals(""));
    }

    /**
     * There are two layouts: a full profile keyed by "_id", "un", "nm" and related keys, or a
     * recommendation entry keyed by "au", "an" and "lk". A JSONException stops parsing at the
     * failing key, and later fields keep their defaults.
     */
    public User(JSONObject user, boolean isRecommendation){
        if(!isRecommendation) {
            try {
                _userId = user.has("_id") ? user.getString("_id") : "";
                _userName = user.has("un") ? user.getString("un") : "";
                _name = user.has("nm") ? user.getString("nm") : "";
                _noOfPosts = user.has("pc") ? user.getInt("pc") : 0;
                _email = user.has("em") ? user.getString("em") : "";
                _noOfFollowers = user.has("fwd") ? user.getInt("fwd") : 0;
                _noOfFollowing = user.has("fwg") ? user.getInt("fwg") : 0;
                _userFollowed = user.has("followed") && user.getBoolean("followed");
                _bio = user.has("bio") ? user.getString("bio") : "";
                _location = user.has("loc") ? user.getString("loc") : "";
                _link = user.has("url") ? user.getString("url") : "";
                _loggedIn = !(_userName == null || _userName.equals(""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Recommendation entries set only the username, name and like count; _loggedIn stays
            // false even when a username is present.
            try {
                _userName = user.has("au") ? user.getString("au") : "";
                _name = user.has("an") ? user.getString("an") : "";
                _noOfLikes = user.has("lk") ? user.getInt("lk") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must read fields in the same order writeToParcel writes them, so the two methods change
     * together field by field.
     */
    protected User(Parcel in) {
        _userId = in.readString();
        _userName = in.readString();
        _name = in.readString();
        _email = in.readString();
        _deviceId = in.readString();
        _link = in.readString();
        _bio = in.readString();
        _location = in.readString();
        _loggedIn = in.readByte() != 0;
        _featured = in.readByte() != 0;
        _noOfPosts = in.readInt();
        _noOfLikes = in.readInt();
        _userFollowed = in.readByte() != 0;
        _noOfFollowing = in.readInt();
        _noOfFollowers = in.readInt();
        isUpdating = in.readByte() != 0;
        retryFlag = in.readByte() != 0;
        isLoading = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_userId);
        dest.writeString(_userName);
        dest.writeString(_name);
        dest.writeString(_email);
        dest.writeString(_deviceId);
        dest.writeString(_link);
        dest.writeString(_bio);
        dest.writeString(_location);
        dest.writeByte((byte) (_loggedIn ? 1 : 0));
        dest.writeByte((byte) (_featured ? 1 : 0));
        dest.writeInt(_noOfPosts);
        dest.writeInt(_noOfLikes);
        dest.writeByte((byte) (_userFollowed ? 1 : 0));
        dest.writeInt(_noOfFollowing);
        dest.writeInt(_noOfFollowers);
        dest.writeByte((byte) (isUpdating ? 1 : 0));
        dest.writeByte((byte) (retryFlag ? 1 : 0));
        dest.writeByte((byte) (isLoading ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public boolean getLoggedIn() {
        return _loggedIn;
    }

    public boolean getUserFollowed() {
        return _userFollowed;
    }

    public String getId() {
        return _userId;
    }

    public void setId(String id) {
        this._userId = id;
    }

    public String getUserName() {
        return _userName;
    }

    public String getEmail() {
        return _email;
    }

    public int getPostsCount() {
        return _noOfPosts;
    }

    public int getLikesCount() {
        return _noOfLikes;
    }

    public int getFollowersCount(){return _noOfFollowers;}

    public int getFollowingCount(){return _noOfFollowing;}

    public String getDeviceId(){
        return _deviceId;
    }

    public String getName(){
        return _name;
    }

    public String getLink(){
        return _link;
    }

    public String getLocation(){
        return _location;
    }

    public String getBio(){
        return _bio;
    }

    /**
     * Autoboxes the primitive field, so it never returns null.
     */
    public Boolean getFeatured() {
        return _featured;
    }

    /**
     * Returns the username when it is non-empty, else the device id; a user with username "" and
     * device id "d1" likes as "d1".
     */
    public String getIdToLike(){
        return (_userName != null && !_userName.equals("")) ? _userName : _deviceId;
    }

    public void setUserFollowed(boolean userFollowed) {
        this._userFollowed = userFollowed;
    }

    public void setFeatured(boolean featured) {
        this._featured = featured;
    }

    public void setFollowersCount(int count){
        this._noOfFollowers = count;
    }

    public void setFollowingCount(int count){
        this._noOfFollowing = count;
    }

    public void setName(String name) {
        this._name = name;
    }

    public void setBio(String bio) {
        this._bio = bio;
    }

    public void setLocation(String location) {
        this._location = location;
    }

    public void setLink(String link) {
        this._link = link;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    /**
     * Recomputes _loggedIn from the new username, in the same way as the constructors.
     */
    public void setFields(String userName, String name, boolean userFollowed, int followersCount, int postCount){
        this._userName = userName;
        this._name = name;
        this._userFollowed = userFollowed;
        this._noOfFollowers = followersCount;
        this._noOfPosts = postCount;
        _loggedIn = !(_userName == null || _userName.equals(""));
    }

    /**
     * Copies every field except _featured, which keeps this object's value.
     */
    public void copyUser(User user){
        this._userId = user._userId;
        this._userName = user._userName;
        this._name = user._name;
        this._email = user._email;
        this._deviceId = user._deviceId;
        this._link = user._link;
        this._bio = user._bio;
        this._location = user._location;

        this._loggedIn = user._loggedIn;
        this._noOfPosts = user._noOfPosts;
        this._userFollowed = user._userFollowed;
        this._noOfFollowers = user._noOfFollowers;
        this._noOfFollowing = user._noOfFollowing;

        this.isUpdating = user.isUpdating;
        this.retryFlag = user.retryFlag;
        this.isLoading = user.isLoading;
        this._noOfLikes = user._noOfLikes;
    }

    /**
     * The same instance is equal. Otherwise another User with the same username is equal, even if
     * its id differs. When this username is null, only the same instance matches.
     */
    public boolean equals(Object o){
        boolean retVal = super.equals(o);
        if(!retVal && o != null && o instanceof User) {
            User user = (User) o;
            if (_userName != null) {
                retVal = _userName.equals(user._userName);
            }
        }
        return retVal;
    }
}
