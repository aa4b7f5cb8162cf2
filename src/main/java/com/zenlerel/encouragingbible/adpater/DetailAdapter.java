/*
 * Shows one post's detail screen as a RecyclerView list with three kinds of rows: an optional post
 * row at the top, at most one status row (loading, error, no items or load more), and one row per
 * comment. When the post row is shown, the status row sits at position 1, before the comments;
 * otherwise it follows the last comment. getItemCount, getItemViewType and getRespectivePosition
 * all read doesShowPost and notifyType, so they must agree on this layout. The host screen is
 * reached through instanceof checks on the context, for DetailActivity or BrowserActivity. Comment
 * deletions change the list and count at once and are reported through local broadcasts.
 */
package com.zenlerel.encouragingbible.adpater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.BrowserActivity;
import com.zenlerel.encouragingbible.activity.DetailActivity;
import com.zenlerel.encouragingbible.activity.UsersActivity;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.Comment;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;
import com.zenlerel.encouragingbible.view.LinkClickableSpan;
import com.zenlerel.encouragingbible.viewholder.CommentViewHolder;
import com.zenlerel.encouragingbible.viewholder.ErrorViewHolder;
import com.zenlerel.encouragingbible.viewholder.LoadingViewHolder;
import com.zenlerel.encouragingbible.viewholder.PostViewHolder;
import com.zenlerel.encouragingbible.viewholder.TextViewHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The comment list is the caller's own ArrayList reference, not a copy. Removals and re-insertions
 * made here therefore also change the caller's list.
 */
public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and mapped to layouts in onCreateViewHolder; they
     * must stay distinct.
     */
    private static final int ROW_TYPE_POST = 0;
    private static final int ROW_TYPE_COMMENTS = 1;
    private static final int ROW_TYPE_LOADING = 2;
    private static final int ROW_TYPE_ERROR = 3;
    private static final int ROW_TYPE_NO_ITEMS = 4;
    private static final int ROW_TYPE_LOAD_MORE = 5;

    private final Context mContext;
    /**
     * Decides whether position 0 is the post row, and also whether the status row comes before or
     * after the comments.
     */
    private final boolean doesShowPost;
    private ArrayList<Comment> mComments;
    private Post mPost;
    private SessionManager mSessionManager;
    /**
     * Which status row is shown, if any. Each setter below replaces it, so at most one status row
     * exists at a time.
     */
    private Constants.RowNotifyType notifyType = Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;

    /**
     * Creates a new {@code DetailAdapter}
     */
    public DetailAdapter(Context context, Post post, ArrayList<Comment> comments, boolean showPost) {
        mContext = context;
        mComments = comments;
        // A null list becomes empty so that size() and get() in the counting and binding code
        // never see null.
        if (mComments == null)
            mComments = new ArrayList<>();
        doesShowPost = showPost;
        mPost = post;
        // Read on each bind to get the current user for the owner and logged-in checks.
        mSessionManager = new SessionManager(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type not listed below leaves the holder null.
        RecyclerView.ViewHolder holder = null;
        if (viewType == ROW_TYPE_COMMENTS) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_comment, parent, false);
            holder = new CommentViewHolder(view);
        }
        else if (viewType == ROW_TYPE_POST) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_post, parent, false);
            holder = new PostViewHolder(view);
        }
        else if (viewType == ROW_TYPE_LOADING) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_loading, parent, false);
            holder = new LoadingViewHolder(view);
        }
        else if (viewType == ROW_TYPE_ERROR) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_error, parent, false);
            holder = new ErrorViewHolder(view);
        }
        else if (viewType == ROW_TYPE_NO_ITEMS) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_no_items, parent, false);
            // Both text rows share TextViewHolder; the row type tag passed here is what
            // onBindViewHolder checks to choose the click behavior.
            holder = new TextViewHolder(view, Constants.TextRowType.TEXT_ROW_TYPE_NO_ITEMS);
        }
        else if (viewType == ROW_TYPE_LOAD_MORE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.row_load_more, parent, false);
            holder = new TextViewHolder(view, Constants.TextRowType.TEXT_ROW_TYPE_VIEW_MORE);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Binding dispatches on the holder's class, not on the view type, so each branch trusts
        // onCreateViewHolder's mapping.
        if (holder instanceof PostViewHolder){
            final PostViewHolder viewHolder = (PostViewHolder) holder;
            User user = mSessionManager.getUser();

            String displayName;
            // Prefers the author's display name and falls back to the author's username; either is
            // capitalized per word.
            if(mPost.getAuthorName() != null && !mPost.getAuthorName().isEmpty())
                displayName = Utilities.capitalizeByWord(mPost.getAuthorName());
            else
                displayName = Utilities.capitalizeByWord(mPost.getAuthor());

            // The first letter serves as a placeholder avatar, e.g. "mary ann" becomes "Mary Ann"
            // and shows "M". A blank name shows nothing.
            if (displayName != null && !displayName.trim().equals("")) {
                viewHolder.identifierTextView.setText(displayName.substring(0, 1).toUpperCase());
            } else {
                viewHolder.identifierTextView.setText("");
            }

            viewHolder.authorLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof DetailActivity)
                        ((DetailActivity) mContext).openUserPosts(mPost.getAuthor(), mPost.getAuthorName());
                }
            });

            // Holders are reused, so the placeholder is restored and the picture hidden on every
            // bind; only a successful image load below swaps them.
            viewHolder.identifierTextView.setVisibility(View.VISIBLE);
            viewHolder.profilePic.setVisibility(View.INVISIBLE);
            viewHolder.nameTextView.setText(displayName);
            viewHolder.timeTextView.setText(Utilities.timeSince(mContext, mPost.getCreatedTime()));

            // The likes row exists only for a positive count. Tapping it opens the list of users
            // who liked the post, for a result coded FROM_USERS.
            if (mPost.getLikes() > 0){
                viewHolder.likeCountTextView.setVisibility(View.VISIBLE);
                viewHolder.likeCountTextView.setText(mPost.getLikes() + "");
                viewHolder.likesLayout.setVisibility(View.VISIBLE);

                viewHolder.likesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, UsersActivity.class);
                        intent.putExtra("type", UsersActivity.VIEW_LIKED_USERS);
                        intent.putExtra("post", mPost.getId());

                        ((Activity)mContext).startActivityForResult(intent, Constants.FROM_USERS);
                    }
                });
            }
            else{
                viewHolder.likeCountTextView.setVisibility(View.GONE);
                viewHolder.likesLayout.setVisibility(View.GONE);
            }

            viewHolder.likeCountTextView.setText(mPost.getLikes() + "");
            // A zero comment count is hidden, though its text is still set.
            viewHolder.commentCountTextView.setVisibility(mPost.getCommentsCount() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.commentCountTextView.setText(mPost.getCommentsCount() + "");
            viewHolder.likeImageView.setImageResource(
                    mPost.getUserLikedStatus() ?
                            R.drawable.ic_liked : R.drawable.ic_like
            );

            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter only delegates the like; the icon is set from getUserLikedStatus
                    // on the next bind.
                    mPost.likeIt(mContext);
                }
            });

            viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof DetailActivity)
                        ((DetailActivity)mContext).comment();
                }
            });

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shared text is the post text, plus a space and the link when one is set;
                    // e.g. text "Hi" with link L gives "Hi L".
                    String shareBody = mPost.getPost();
                    if (mPost.getLink() != null && !mPost.getLink().isEmpty())
                        shareBody = shareBody + " " + mPost.getLink();
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.share_using)));
                }
            });

            // The see-more button is hidden in every case this adapter binds.
            viewHolder.seeMoreButton.setVisibility(View.GONE);
            if (mPost.getPost() != null && !mPost.getPost().isEmpty()) {
                viewHolder.contentTextView.setVisibility(View.VISIBLE);
                String postText = mPost.getPost().trim();
                // URLs are found in the trimmed text. When the post has no link yet, the first URL
                // becomes its link, which then drives the link card and sharing.
                ArrayList<String> links = Utilities.getUrlFromText(postText);
                if (links.size() > 0) {
                    String link = links.get(0);
                    if(mPost.getLink() == null || mPost.getLink().isEmpty())
                        mPost.setLink(link);
                    String actualLink = Utilities.getActualUrl(link);
                    // The URL is cut from the text only when it resolves to the post's link and
                    // ends the text. The link card below shows it instead. replace() removes every
                    // occurrence, but only the first entry of links is dropped.
                    if (actualLink.equals(mPost.getLink())) {
                        int index = postText.indexOf(link);
                        // The URL must end the text: e.g. in a 30-character text, a 12-character
                        // URL at index 18 gives 18 + 12 = 30 and is cut, while one at index 10
                        // gives 22 and is kept.
                        if(link.length() + index == postText.length()) {
                            postText = postText.replace(link, "");
                            links.remove(0);
                        }
                    }
                    // When the text held only the cut URL, it is now empty and the content view is
                    // hidden.
                    if(postText.isEmpty()){
                        viewHolder.contentTextView.setVisibility(View.GONE);
                        viewHolder.seeMoreButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.contentTextView.setVisibility(View.VISIBLE);
                        SpannableString spannablePost = new SpannableString(postText);
                        for (int k = 0; k < links.size(); k++) {
                            final String myLink = links.get(k);
                            LinkClickableSpan clickableSpan = new LinkClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    super.onClick(widget);
                                    // The span's own click handling runs first; only normal posts
                                    // then open the browser screen with this link, and log a "Link
                                    // Clicked" event.
                                    if (mPost.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                                        Intent browserIntent = new Intent(mContext, BrowserActivity.class);
                                        browserIntent.putExtra("post", mPost);
                                        browserIntent.putExtra("link", myLink);
                                        ((Activity)mContext).startActivityForResult(browserIntent, Constants.FROM_BROWSER);
                                        CustomEvent myEvent = new CustomEvent("Link Clicked");
                                        Answers.getInstance().logCustom(myEvent);
                                    }
                                }
                            };
                            // The search runs on the current text, where earlier links may already
                            // be shortened. Only the first occurrence is found, and a link that is
                            // not found (-1) gets no span.
                            int index = spannablePost.toString().indexOf(myLink);
                            if (index != -1) {
                                spannablePost.setSpan(clickableSpan, index, index + myLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                SpannableStringBuilder builder = new SpannableStringBuilder();
                                builder.append(spannablePost, 0, spannablePost.length());
                                try {
                                    String replaceString = new URL(myLink).getHost().replace("www.", "") + "/...";
                                    builder.replace(index, index + myLink.length(), replaceString);
                                    spannablePost = SpannableString.valueOf(builder);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        viewHolder.contentTextView.setText(spannablePost, TextView.BufferType.SPANNABLE);
                        // Without LinkMovementMethod, taps on ClickableSpan text are not
                        // delivered.
                        viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else
                    viewHolder.contentTextView.setText(postText);
            } else {
                viewHolder.contentTextView.setVisibility(View.GONE);
            }

            // Only the post's author sees the overflow menu. Its delete item asks for confirmation
            // before calling the host's deletePost.
            if (user.getUserName().equals(mPost.getAuthor())) {
                viewHolder.overflowButton.setVisibility(View.VISIBLE);
                viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mContext, viewHolder.overflowButton);
                        popup.getMenuInflater().inflate(R.menu.menu_popup, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.action_delete) {
                                    new AlertDialog.Builder(mContext)
                                            .setIcon(R.drawable.ic_delete)
                                            .setTitle(R.string.delete_text)
                                            .setMessage(R.string.delete_confirmation)
                                            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (mContext instanceof DetailActivity)
                                                        ((DetailActivity)mContext).deletePost();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel_title, null)
                                            .show();
                                }
                                // Reports the menu click as not handled; by then the dialog, if
                                // any, is already shown.
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
            } else {
                viewHolder.overflowButton.setVisibility(View.GONE);
            }

            // The link card appears when a link is set, including one taken from the text above.
            // Its title falls back to the URL itself when there is no link title.
            if (mPost.getLink() != null && !mPost.getLink().isEmpty()) {
                viewHolder.linkLayout.setVisibility(View.VISIBLE);
                viewHolder.linkTitleView.setText(mPost.getLink());
                if (mPost.getLinkTitle() != null && !mPost.getLinkTitle().isEmpty()) {
                    viewHolder.linkTitleView.setText(mPost.getLinkTitle());
                }
                if (mPost.getLinkThumbnail() != null && !mPost.getLinkThumbnail().isEmpty()) {
                    Glide.with(mContext)
                            .load(mPost.getLinkThumbnail())
                            .placeholder(R.drawable.wall_place_holder)
                            .dontAnimate()
                            .into(viewHolder.linkImageView);
                } else {
                    // Clears the image so a recycled holder does not keep another post's
                    // thumbnail.
                    viewHolder.linkImageView.setImageDrawable(null);
                }
                try {
                    viewHolder.linkUrlView.setText(new URL(mPost.getLink()).getHost().replace("www.", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a link card, the separator follows the likes row; without one, the
                // separator is always shown.
                if (mPost.getLikes() > 0)
                    viewHolder.separatorLyt.setVisibility(View.VISIBLE);
                else
                    viewHolder.separatorLyt.setVisibility(View.GONE);
            } else {
                viewHolder.linkLayout.setVisibility(View.GONE);
                viewHolder.separatorLyt.setVisibility(View.VISIBLE);
            }

            // Set even when the card is hidden. Unlike a span click, it sends the post with no
            // "link" extra and does not check the post type.
            viewHolder.linkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(mContext, BrowserActivity.class);
                    browserIntent.putExtra("post", mPost);
                    ((Activity)mContext).startActivityForResult(browserIntent, Constants.FROM_BROWSER);
                    CustomEvent myEvent = new CustomEvent("Link Clicked");
                    Answers.getInstance().logCustom(myEvent);
                }
            });

            // The profile picture URL is built from the author's username. Only success swaps the
            // placeholder for the picture; on failure the letter stays.
            Utilities.displayImage(
                    mContext,
                    "https://storage.example/bnuser/" + mPost.getAuthor() + ".jpg",
                    viewHolder.profilePic,
                    new Utilities.OnLoadingCompleteListener() {
                        @Override
                        public void onLoadingCompleted(boolean success) {
                            if (success){
                                viewHolder.identifierTextView.setVisibility(View.INVISIBLE);
                                viewHolder.profilePic.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            );
        }
        else if (holder instanceof CommentViewHolder){
            final CommentViewHolder viewHolder = (CommentViewHolder) holder;
            // Converts the adapter position to a list index; e.g. with the post row and a status
            // row shown, position 2 is comment 0.
            final Comment comment = mComments.get(getRespectivePosition(position));
            // A reply is prefixed "@name " and the prefix is made clickable; e.g. repliedTo "ann"
            // with "hi" gives "@ann hi", with the span on characters 0 to 4.
            if (comment.getRepliedTo() != null && !comment.getRepliedTo().trim().isEmpty()) {
                String mention = "@" + comment.getRepliedTo();
                Spannable spannable = new SpannableString(mention + " " + comment.getComment());
                ClickableSpan clickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Taps are ignored while the comment is still being created.
                        if (!comment.isCreating && mContext instanceof DetailActivity)
                            ((DetailActivity)mContext).openUserPosts(comment.getRepliedTo(), "");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        // The mention is drawn in the primary color and without the default
                        // underline.
                        ds.setColor(mContext.getResources().getColor(R.color.colorPrimary));
                    }
                };
                spannable.setSpan(clickSpan, 0, mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.commentTextView.setText(spannable, TextView.BufferType.SPANNABLE);
                viewHolder.commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else viewHolder.commentTextView.setText(comment.getComment());
            viewHolder.authorTextView.setText("@" + comment.getUsername());
            viewHolder.timeSinceTextView.setText(Utilities.timeSince(mContext, comment.getCreatedTime()));
            String title = comment.getName();
            // The title falls back to the username when the name is blank, and it also feeds the
            // placeholder letter and the author name.
            if (title == null || title.trim().equals("")) title = comment.getUsername();
            if (title != null && !title.trim().equals("")) {
                viewHolder.identifierTextView.setText(title.substring(0, 1).toUpperCase());
            } else {
                viewHolder.identifierTextView.setText("");
            }

            viewHolder.profileImageView.setVisibility(View.INVISIBLE);
            viewHolder.identifierTextView.setVisibility(View.VISIBLE);

            Utilities.displayImage(
                    mContext,
                    "https://storage.example/bnuser/" + comment.getUsername() + ".jpg",
                    viewHolder.profileImageView,
                    new Utilities.OnLoadingCompleteListener() {
                        @Override
                        public void onLoadingCompleted(boolean success) {
                            if (success) {
                                viewHolder.identifierTextView.setVisibility(View.INVISIBLE);
                                viewHolder.profileImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            );

            viewHolder.authorNameTextView.setText(Utilities.capitalizeByWord(title));

            // There are three states. Creating shows only progress; failed shows retry and delete;
            // a stored comment shows reply only to a logged-in user.
            if (comment.isCreating) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.retryButton.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.replyButton.setVisibility(View.GONE);
            }
            else if (comment.isFailed) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.retryButton.setVisibility(View.VISIBLE);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                viewHolder.replyButton.setVisibility(View.GONE);
            }
            else {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.retryButton.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.GONE);
                viewHolder.replyButton.setVisibility(mSessionManager.getUser().getLoggedIn() ? View.VISIBLE : View.GONE);
            }

            // Tapping a comment only hides the soft keyboard, on either host.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof DetailActivity)
                        ((DetailActivity)mContext).hideSoftKeyboard();
                    if (mContext instanceof BrowserActivity)
                        ((BrowserActivity)mContext).hideSoftKeyboard();
                }
            });

            viewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.isFailed) {
                        // Retry acts only while the comment is marked failed, and re-sends it
                        // against this post.
                        comment.createIt(mContext, mPost);
                    }
                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.isFailed) {
                        // A failed comment was never stored on the server, so deleting it only
                        // removes it from the list.
                        mComments.remove(comment);
                        DetailAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof DetailActivity)
                        ((DetailActivity)mContext).reply(comment.getUsername(), comment.getCommentId());
                    else if (mContext instanceof BrowserActivity)
                        ((BrowserActivity)mContext).reply(comment.getUsername(), comment.getCommentId());
                }
            });

            viewHolder.authorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!comment.isCreating && mContext instanceof DetailActivity)
                        ((DetailActivity)mContext).openUserPosts(comment.getUsername(), comment.getName());
                }
            });

            // Each bind calls addUpdateListener, and every update callback refreshes the whole
            // list.
            comment.addUpdateListener(new Comment.OnUpdateListener() {
                @Override
                public void onUpdateRequired(boolean completed) {
                    DetailAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mContext instanceof DetailActivity)
                        ((DetailActivity)mContext).hideSoftKeyboard();
                    if (mContext instanceof BrowserActivity)
                        ((BrowserActivity)mContext).hideSoftKeyboard();
                    // The long-press menu is offered only for stored comments. Copy is always item
                    // 0; delete is item 1, and only for the comment's author or the post's author.
                    if(!comment.isCreating && !comment.isFailed) {
                        final User user = mSessionManager.getUser();
                        CharSequence list[];
                        if(user.getUserName().equals(comment.getUsername()) || user.getUserName().equals(mPost.getAuthor())){
                            list = new CharSequence[]{
                                    mContext.getResources().getString(R.string.copy_text),
                                    mContext.getResources().getString(R.string.delete_text)
                            };
                        }
                        else{
                            list = new CharSequence[]{
                                    mContext.getResources().getString(R.string.copy_text)
                            };
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("");
                        builder.setItems(list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setPrimaryClip(ClipData.newPlainText("Copied Comment", comment.getComment()));
                                }
                                else if(which == 1) {
                                    // Ownership is checked again before deleting, with the same
                                    // rule that built the menu.
                                    if(user.getUserName().equals(comment.getUsername()) || user.getUserName().equals(mPost.getAuthor())) {
                                        // The index is saved before removal so that a failed
                                        // delete can put the comment back in place.
                                        final int index = mComments.indexOf(comment);
                                        mComments.remove(comment);
                                        // The list and count change before the server answers. The
                                        // broadcast with deleted false shares the lowered count
                                        // right away.
                                        mPost.setComments(mPost.getCommentsCount() - 1);
                                        DetailAdapter.this.notifyDataSetChanged();
                                        sendBroadCast(comment, false);
                                        // Tells DataManager whether the user deleting is the
                                        // post's author rather than the comment's author.
                                        boolean isPostAuthor = user.getUserName().equals(mPost.getAuthor());
                                        DataManager.deleteComment(
                                                mContext,
                                                comment.getCommentId(),
                                                mPost.getId(),
                                                user.getUserName(),
                                                isPostAuthor,
                                                new DataManager.OnDeleteCommentCompleteListener() {
                                                    @Override
                                                    public void onDeleteCommentComplete(boolean completed, boolean create, ServiceException serviceException) {
                                                        if (serviceException != null) {
                                                            // On failure the comment goes back where it was
                                                            // when deleted, or last if the list has shrunk. The
                                                            // count is restored and broadcast again.
                                                            mComments.add(Math.min(index, mComments.size()), comment);
                                                            mPost.setComments(mPost.getCommentsCount() + 1);
                                                            DetailAdapter.this.notifyDataSetChanged();
                                                            sendBroadCast(comment, false);
                                                        }
                                                        else {
                                                            // After a confirmed delete, the host is told and a
                                                            // "comment_deleted" broadcast follows.
                                                            if (mContext instanceof DetailActivity)
                                                                ((DetailActivity)mContext).commentDeleted();
                                                            if (mContext instanceof BrowserActivity)
                                                                ((BrowserActivity)mContext).commentDeleted();
                                                            sendBroadCast(comment, true);
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                        });
                        builder.show();
                    }
                    // Returning true consumes the long press, so the row's click listener is not
                    // also fired.
                    return true;
                }
            });
        }
        else if (holder instanceof ErrorViewHolder) {
            // Tapping the error row asks the host to load the comments again.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof DetailActivity)
                        ((DetailActivity)mContext).loadComments();
                    if (mContext instanceof BrowserActivity)
                        ((BrowserActivity)mContext).loadComments();
                }
            });
        }
        else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
            // Tints the spinner with the primary color.
            viewHolder.mProgressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
        else if (holder instanceof TextViewHolder) {
            TextViewHolder viewHolder = (TextViewHolder) holder;
            // The load-more row asks the host for more comments. The no-items row clears its
            // listener so a reused holder does nothing on tap.
            if (viewHolder.rowType == Constants.TextRowType.TEXT_ROW_TYPE_VIEW_MORE) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mContext instanceof DetailActivity)
                            ((DetailActivity)mContext).loadComments();
                        if (mContext instanceof BrowserActivity)
                            ((BrowserActivity)mContext).loadComments();
                    }
                });
            }
            else if (viewHolder.rowType == Constants.TextRowType.TEXT_ROW_TYPE_NO_ITEMS) {
                holder.itemView.setOnClickListener(null);
            }
        }
    }

    /**
     * With deleted false, sends the current comment count and the comment as "comments_changed".
     * With true, sends the comment as "comment_deleted". Both use the "local_broadcast" action
     * through LocalBroadcastManager.
     */
    private void sendBroadCast(Comment comment, boolean deleted) {
        if (!deleted) {
            Intent intent = new Intent("local_broadcast");
            intent.putExtra("type", "comments_changed");
            // Receivers read the keys "type", "pid", "cms" and "cm"; renaming one here breaks
            // them.
            intent.putExtra("pid", mPost.getId());
            intent.putExtra("cms", mPost.getCommentsCount());
            intent.putExtra("cm", comment);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("local_broadcast");
            intent.putExtra("type", "comment_deleted");
            intent.putExtra("cm", comment);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    private int getRespectivePosition(int position) {
        // Subtracts the post row and, only when the post is shown, the status row that then
        // precedes the comments. With the post hidden, the status row follows the comments, so
        // e.g. position 3 stays index 3.
        return position - (doesShowPost ? 1 : 0) - (doesShowPost && notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        // The sum of comments, post row and status row; e.g. 5 comments with the post shown while
        // loading gives 7 rows.
        return mComments.size() + (doesShowPost ? 1 : 0) + (notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With the post shown: position 0 is the post, position 1 is the status row when there is
        // one, and every later position is a comment.
        if (doesShowPost) {
            if (position == 0)
                return ROW_TYPE_POST;
            else if (notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE && position == 1) {
                switch (notifyType){
                    case ROW_NOTIFY_TYPE_LOADING:
                        return ROW_TYPE_LOADING;
                    case ROW_NOTIFY_TYPE_ERROR:
                        return ROW_TYPE_ERROR;
                    case ROW_NOTIFY_TYPE_NO_ITEMS:
                        return ROW_TYPE_NO_ITEMS;
                    case ROW_NOTIFY_TYPE_LOAD_MORE:
                        return ROW_TYPE_LOAD_MORE;
                    default:
                        // Any other status maps to the no-items row.
                        return ROW_TYPE_NO_ITEMS;
                }
            }
            else
                return ROW_TYPE_COMMENTS;
        }
        else if (position < mComments.size())
            return ROW_TYPE_COMMENTS;
        else if (notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE) {
            switch (notifyType){
                case ROW_NOTIFY_TYPE_LOADING:
                    return ROW_TYPE_LOADING;
                case ROW_NOTIFY_TYPE_ERROR:
                    return ROW_TYPE_ERROR;
                case ROW_NOTIFY_TYPE_NO_ITEMS:
                    return ROW_TYPE_NO_ITEMS;
                case ROW_NOTIFY_TYPE_LOAD_MORE:
                    return ROW_TYPE_LOAD_MORE;
                default:
                    return ROW_TYPE_NO_ITEMS;
            }
        }
        // Falls back to a comment row for any position not matched above.
        return ROW_TYPE_COMMENTS;
    }

    /**
     * Each setter replaces notifyType, so passing false clears any status row, even one set by
     * another setter. For example, setLoading(true) then setHasError(false) leaves no status row.
     * Each then redraws the whole list.
     */
    public void setHasError(boolean error) {
        notifyType = error ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_ERROR : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        notifyType = loading ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_LOADING : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void setViewMore(boolean viewMore) {
        notifyType = viewMore ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_LOAD_MORE : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void setNoItems(boolean noItems) {
        notifyType = noItems ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_NO_ITEMS : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }
}
