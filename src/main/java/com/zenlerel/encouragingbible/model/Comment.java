/*
 * Models a comment on a post and drives its creation through DataManager, keeping the post's
 * comment count and other screens in step through local broadcasts. A comment is built from server
 * JSON, from a Parcel, or empty and then filled with setters, as send does. createIt raises the
 * post's count at once and notifies listeners. When the service replies, it either copies the
 * server's version into this object or rolls the count back. writeToParcel and the Parcel
 * constructor share one field order, so the comment can travel inside a broadcast Intent.
 */
package com.zenlerel.encouragingbible.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable{
	private String commentId;
	private String comment;
	private String author;
	private String createdTime;
	private String name;
	private String username;
	private String postId;
	private String repliedTo;
	private String repliedToCommentId;

    /**
     * isCreating is true from the start of createIt until the service replies, and it blocks a
     * second send in that time; isFailed is set only when the reply carries an error.
     */
    public boolean isCreating;
    public boolean isFailed;
    public String className;
    /**
     * Created lazily by addUpdateListener and not written to the parcel, so a comment read back
     * from a Parcel has no listeners.
     */
    public ArrayList<OnUpdateListener> onUpdateListeners;



    /**
     * Reads the fields in exactly the order writeToParcel writes them, with the two flags as
     * single bytes where any nonzero byte means true; changing one order without the other shifts
     * every later field.
     */
    protected Comment(Parcel in) {
        commentId = in.readString();
        comment = in.readString();
        postId = in.readString();
        username = in.readString();
        name = in.readString();
        author = in.readString();
        repliedTo = in.readString();
        repliedToCommentId = in.readString();
        createdTime = in.readString();
        isCreating = in.readByte() != 0;
        isFailed = in.readByte() != 0;
        className = in.readString();
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    public String getCommentId() {
		return commentId;
	}

    public String getAuthor() {
		return author;
	}

    public String getComment() {
		return comment;
	}

    public String getName() {
		return name;
	}

    public String getUsername() {
		return username;
	}

    public String getPostId() {
		return postId;
	}

    public String getRepliedTo() {
		return repliedTo;
	}

    public String getRepliedToCommentId() {
		return repliedToCommentId;
	}

    public String getCreatedTime() {
		return createdTime;
	}

    public void setCommentId(String _commentId) {
		commentId = _commentId;
	}
	public void setComment(String _comment) {
		comment = _comment;
	}

    public void setAuthor(String _author) {
		author = _author;
	}
	public void setCreatedTime(String _createdTime) {
		createdTime = _createdTime;
	}
	public void setName(String _name) {
		name = _name;
	}

	public void setUsername(String _username) {
		username = _username;
	}

	public void setPostId(String _postId) {
		postId = _postId;
	}

	public void setRepliedTo(String _repliedTo) {
		repliedTo = _repliedTo;
	}

	public void setRepliedToCommentId(String _repliedToCommentId) {
		repliedToCommentId = _repliedToCommentId;
	}
	
	/**
	 * The same instance is always equal. Otherwise two comments are equal only when this one has a
	 * non-null commentId that matches the other's, so unsaved comments with null ids never match.
	 * Comments parsed without an _id get an empty id, so any two of those do match.
	 */
	public boolean equals (Object obj) {
		
		if (obj instanceof Comment) {
			Comment other = (Comment)obj;
			
			if (super.equals(obj))
				return true;
			
			// compare by comment id when this comment has one
			if (commentId != null) {
				return commentId.equals(other.commentId);
			}
			
		}
		
		return false;
	}

    public Comment() {

    }

    /**
     * Absent keys become empty strings rather than null; a JSONException stops parsing at that key
     * and leaves the remaining fields null.
     */
    public Comment(JSONObject jsonObject) {
        try {
            this.commentId = jsonObject.has("_id") ? jsonObject.getString("_id") : "";
            this.comment = jsonObject.has("cm") ? jsonObject.getString("cm") : "";
            this.author = jsonObject.has("au") ? jsonObject.getString("au") : "";
            this.createdTime = jsonObject.has("ct") ? jsonObject.getString("ct") : "";
            this.name = jsonObject.has("nm") ? jsonObject.getString("nm") : "";
            this.username = jsonObject.has("un") ? jsonObject.getString("un") : "";
            this.postId = jsonObject.has("pid") ? jsonObject.getString("pid") : "";
            this.repliedTo = jsonObject.has("rto") ? jsonObject.getString("rto") : "";
            this.repliedToCommentId = jsonObject.has("rcid") ? jsonObject.getString("rcid") : "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addUpdateListener(OnUpdateListener onUpdate) {
        if (onUpdateListeners == null) {
            onUpdateListeners = new ArrayList<>();
        }

        onUpdateListeners.add(onUpdate);
    }

    /**
     * A call made while isCreating is true does nothing, but a call made after a failure runs the
     * whole send again.
     */
    public void createIt(final Context context, final Post post) {
        if (!isCreating) {
            isFailed = false;
            isCreating = true;
            // The count goes up before the service call, so the comments_changed broadcast and the
            // listeners see the new total at once; for example, 4 becomes 5, and it drops back to
            // 4 if the call fails.
            post.setComments(post.getCommentsCount() + 1);
            sendBroadCast(context, post);
            if (onUpdateListeners != null) {
                for (OnUpdateListener onUpdate : onUpdateListeners) {
                    onUpdate.onUpdateRequired(false);
                }
            }

            DataManager.createComment(context, comment, author, username, name, postId, repliedTo, repliedToCommentId, new DataManager.OnCreateCommentCompleteListener() {
                @Override
                public void onCreateCommentComplete(Comment comment, boolean status, ServiceException er) {
                    // Success is judged only by er being null.
                    boolean isCreated = false;
                    if (er == null) {
                        isCreated = true;
                    }
                    isCreating = false;
                    if (isCreated) {
                        // Copies the server's fields, including its commentId and createdTime,
                        // into this same object, so existing references see the saved values;
                        // sendBroadCast with a null post then emits comments_added carrying this
                        // comment.
                        copyComment(comment);
                        sendBroadCast(context, null);

                    } else {
                        isFailed = true;
                        // Undoes the earlier increment and broadcasts again, so screens show the
                        // restored count.
                        post.setComments(post.getCommentsCount() - 1);
                        sendBroadCast(context, post);
                    }

                    if (onUpdateListeners != null) {
                        for (OnUpdateListener onUpdate : onUpdateListeners) {
                            onUpdate.onUpdateRequired(true);
                        }
                    }
                }
            });

        }
    }

    /**
     * The logged-in user's comment on the post, sent at once with createIt. className is the
     * sending screen's, so that screen skips the comments_added broadcast of its own comment.
     */
    public static Comment send(Context context, Post post, String comment, String repliedTo, String repliedToCommentId) {
        SessionManager sessionManager = new SessionManager(context);
        Comment tempComment = new Comment();
        tempComment.setAuthor(post.getAuthor());
        tempComment.setUsername(sessionManager.getUsername());
        tempComment.setName(sessionManager.getName());
        tempComment.setPostId(post.getId());
        tempComment.setComment(comment);
        tempComment.setRepliedTo(repliedTo);
        tempComment.setRepliedToCommentId(repliedToCommentId);
        tempComment.className = context.getClass().getSimpleName();
        tempComment.createIt(context, post);
        return tempComment;
    }

    /**
     * Copies only the nine data fields; the flags, className and listeners of this object keep
     * their values.
     */
    public void copyComment(Comment comment) {
        this.commentId = comment.commentId;
        this.comment = comment.comment;
        this.postId = comment.postId;
        this.username = comment.username;
        this.name = comment.name;
        this.author = comment.author;
        this.repliedTo = comment.repliedTo;
        this.repliedToCommentId = comment.repliedToCommentId;
        this.createdTime = comment.createdTime;
    }

    /**
     * With a post, it sends comments_changed with this comment's postId and the post's current
     * count. With null, it sends comments_added with the whole comment as a Parcelable extra,
     * which relies on writeToParcel.
     */
    private void sendBroadCast(Context context, Post post) {
        if (post != null) {
            Intent intent = new Intent("local_broadcast");
            intent.putExtra("type", "comments_changed");
            intent.putExtra("pid", postId);
            intent.putExtra("cms", post.getCommentsCount());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("local_broadcast");
            intent.putExtra("type", "comments_added");
            intent.putExtra("cm", this);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(commentId);
        parcel.writeString(comment);
        parcel.writeString(postId);
        parcel.writeString(username);
        parcel.writeString(name);
        parcel.writeString(author);
        parcel.writeString(repliedTo);
        parcel.writeString(repliedToCommentId);
        parcel.writeString(createdTime);
        // Each boolean goes as one byte, 1 or 0, which the Parcel constructor reads back.
        parcel.writeByte((byte) (isCreating ? 1 : 0));
        parcel.writeByte((byte) (isFailed ? 1 : 0));
        parcel.writeString(className);
    }

    /**
     * serviceCall is false for the local update at the start of createIt and true after the
     * service reply, whether it succeeded or failed.
     */
    public interface OnUpdateListener {
	    void onUpdateRequired(boolean serviceCall);
    }
}
