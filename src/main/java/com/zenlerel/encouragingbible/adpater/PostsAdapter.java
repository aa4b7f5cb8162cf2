/*
 * Feeds a RecyclerView with a list of posts, optionally preceded by one header row (a
 * verse-and-pictures card or a user profile card) and joined by at most one status row for
 * loading, error or empty state. getItemCount and getItemViewType lay out the rows from the header
 * type, the post list, the current notify type and the isBottom flag. onCreateViewHolder inflates
 * a layout for each row type, and onBindViewHolder fills it, using getRespectivePosition to map a
 * row back to an index in the post list. Most setters change this shared state and then refresh
 * every row, and row clicks are routed back to the hosting MainActivity or ProfileActivity.
 * Deleting through the overflow menu removes a post at once and puts it back if the server reports
 * failure.
 */
package com.zenlerel.encouragingbible.adpater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.activity.BrowserActivity;
import com.zenlerel.encouragingbible.activity.DetailActivity;
import com.zenlerel.encouragingbible.activity.MainActivity;
import com.zenlerel.encouragingbible.activity.ProfileActivity;
import com.zenlerel.encouragingbible.activity.ProfilePictureActivity;
import com.zenlerel.encouragingbible.activity.UsersActivity;
import com.zenlerel.encouragingbible.common.Constants;
import com.zenlerel.encouragingbible.common.DataManager;
import com.zenlerel.encouragingbible.common.SessionManager;
import com.zenlerel.encouragingbible.common.Utilities;
import com.zenlerel.encouragingbible.model.Photo;
import com.zenlerel.encouragingbible.model.Post;
import com.zenlerel.encouragingbible.model.Quotes;
import com.zenlerel.encouragingbible.model.ServiceException;
import com.zenlerel.encouragingbible.model.User;
import com.zenlerel.encouragingbible.view.LinkClickableSpan;
import com.zenlerel.encouragingbible.viewholder.ErrorViewHolder;
import com.zenlerel.encouragingbible.viewholder.LoadingViewHolder;
import com.zenlerel.encouragingbible.viewholder.PostViewHolder;
import com.zenlerel.encouragingbible.viewholder.ProfileViewHolder;
import com.zenlerel.encouragingbible.viewholder.QuoteViewHolder;
import com.zenlerel.encouragingbible.viewholder.TextViewHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each constant is both the value getItemViewType returns and the key onCreateViewHolder
     * switches on; binding instead branches on the holder's class.
     */
    private static final int ROW_TYPE_POST = 1;
    private static final int ROW_TYPE_LOADING = 2;
    private static final int ROW_TYPE_ERROR = 3;
    private static final int ROW_TYPE_NO_ITEMS = 5;
    private static final int ROW_TYPE_QUOTE = 0;
    private static final int ROW_TYPE_PROFILE = 4;
    /**
     * The quote header picks one of these ten icons when the adapter is built, so its icon stays
     * the same for the adapter's whole lifetime.
     */
    private static final int[] ICON_RESOURCES = {
            R.drawable.ic_quote1,
            R.drawable.ic_quote2,
            R.drawable.ic_quote3,
            R.drawable.ic_quote4,
            R.drawable.ic_quote5,
            R.drawable.ic_quote6,
            R.drawable.ic_quote7,
            R.drawable.ic_quote8,
            R.drawable.ic_quote9,
            R.drawable.ic_quote10,
    };

    private Context mContext;
    /**
     * The same list object the caller passed, or a new empty one for null; the adapter removes and
     * reinserts posts in it directly, so the caller sees those changes.
     */
    private ArrayList<Post> mPosts;
    /**
     * Only the quote header reads this, and setting it does not refresh rows, so a new quote
     * appears on the next bind.
     */
    private Quotes mQuote;
    private User mUser;
    /**
     * The two pictures of the quote header; when both are null the whole picture section is
     * hidden.
     */
    private Photo mPicture1;
    private Photo mPicture2;

    /**
     * True places the status row after all posts; false places it right after the header and ahead
     * of the posts, which then shift down by one row (see getRespectivePosition).
     */
    private boolean isBottom;
    /**
     * Only one status row can exist at a time; NONE means getItemCount counts no status row.
     */
    private Constants.RowNotifyType notifyType = Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;

    /**
     * Decides whether row 0 is a header and which kind; with NONE the posts start at row 0.
     */
    private HeaderType mHeaderType;
    /**
     * Index into ICON_RESOURCES, from 0 to 9.
     */
    private int mIconIndex;
    private SessionManager mSessionManager;

    /**
     * Handlers that start activities for a result cast this context to Activity, while the others
     * act only when it is a MainActivity or ProfileActivity.
     */
    public PostsAdapter(Context context, ArrayList<Post> posts, HeaderType headerType) {
        this.mContext = context;
        this.mPosts = posts;
        // A null list is replaced by an empty one, so getItemCount and the update loops never meet
        // null.
        if (mPosts == null) {
            mPosts = new ArrayList<>();
        }
        this.mHeaderType = headerType;
        // nextInt with the array length of 10 yields 0 to 9, which is a valid index for every
        // entry.
        mIconIndex = new Random().nextInt(ICON_RESOURCES.length);
        // Supplies the app language, the signed-in username and user, and the stored post count
        // that binding and deletion read.
        mSessionManager = new SessionManager(context);
    }

    /**
     * Maps each row type from getItemViewType to its layout and holder. The no-items row reuses
     * TextViewHolder, tagged with the no-items text type. A value outside the six row types leaves
     * the holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if (viewType == ROW_TYPE_QUOTE) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_quote, parent, false);
            holder = new QuoteViewHolder(view);
        } else if (viewType == ROW_TYPE_PROFILE) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_profile, parent, false);
            holder = new ProfileViewHolder(view);
        } else if (viewType == ROW_TYPE_POST) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_post, parent, false);
            holder = new PostViewHolder(view);
        } else if (viewType == ROW_TYPE_LOADING) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_loading, parent, false);
            holder = new LoadingViewHolder(view);
        } else if (viewType == ROW_TYPE_NO_ITEMS) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_no_items, parent, false);
            holder = new TextViewHolder(view, Constants.TextRowType.TEXT_ROW_TYPE_NO_ITEMS);
        } else if (viewType == ROW_TYPE_ERROR) {
            view = LayoutInflater.from(mContext).inflate(R.layout.row_error, parent, false);
            holder = new ErrorViewHolder(view);
        }
        return holder;
    }


    /**
     * Branches on the holder's class, not on the view type. Only post rows use the position,
     * through getRespectivePosition; header and status rows read adapter fields. Holders are
     * recycled, so each branch sets both the shown and the hidden state of its views and rebinds
     * every listener.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuoteViewHolder) {
            final QuoteViewHolder viewHolder = (QuoteViewHolder) holder;

            // The same icon appears on every bind because mIconIndex is fixed per adapter.
            viewHolder.mVerseIconView.setImageResource(ICON_RESOURCES[mIconIndex]);
            viewHolder.mVerseTitleTextView.setText(R.string.verse_title);
            viewHolder.mVerseInfoTextView.setText(R.string.info_text);
            viewHolder.mPicturesTitleTextView.setText(R.string.pictures_title);
            viewHolder.mPicturesInfoTextView.setText(R.string.pictures_info_text);
            // The verse text comes from the quote's author-name field; with no quote set, the text
            // view is left as it is.
            if (mQuote != null) {
                viewHolder.mVerseTextView.setText(mQuote.getAuthorName());
            }

            // Both picture listeners read mPicture1 and mPicture2 when clicked, not when bound, so
            // they pass whichever picture is current at that moment.
            viewHolder.mPictureImageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).openPicture(mPicture1);
                    }
                }
            });

            viewHolder.mPictureImageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).openPicture(mPicture2);
                    }
                }
            });

            // If both pictures are missing, the whole picture section is hidden; otherwise the
            // titles show, and each image and its frame show only for a picture that exists.
            if (mPicture1 == null && mPicture2 == null) {
                viewHolder.mPicturesTitleTextView.setVisibility(View.GONE);
                viewHolder.mPicturesInfoTextView.setVisibility(View.GONE);
                viewHolder.mPictureImageView1.setVisibility(View.GONE);
                viewHolder.mFrameImageView1.setVisibility(View.GONE);
                viewHolder.mPictureImageView2.setVisibility(View.GONE);
                viewHolder.mFrameImageView2.setVisibility(View.GONE);
            } else {
                viewHolder.mPicturesTitleTextView.setVisibility(View.VISIBLE);
                viewHolder.mPicturesInfoTextView.setVisibility(View.VISIBLE);
                if (mPicture1 != null) {
                    int placeHolder = R.drawable.quote_place_holder;
                    int error = R.drawable.quote_error;
                    // The first picture uses the quote placeholder and error images only when the
                    // app language is "en"; any other language, a null value included, uses the
                    // wall images, which the second picture always uses.
                    if (!"en".equals(mSessionManager.getAppLanguage())) {
                        placeHolder = R.drawable.wall_place_holder;
                        error = R.drawable.wall_error;
                    }
                    Glide.with(mContext)
                            .load(mPicture1.PhotoUri() + "_n.jpg")
                            .placeholder(placeHolder)
                            .error(error)
                            .into(viewHolder.mPictureImageView1);
                    viewHolder.mPictureImageView1.setVisibility(View.VISIBLE);
                    viewHolder.mFrameImageView1.setVisibility(View.VISIBLE);
                }
                if (mPicture2 != null) {
                    Glide.with(mContext)
                            .load(mPicture2.PhotoUri() + "_n.jpg")
                            .placeholder(R.drawable.wall_place_holder)
                            .error(R.drawable.wall_error)
                            .into(viewHolder.mPictureImageView2);
                    viewHolder.mPictureImageView2.setVisibility(View.VISIBLE);
                    viewHolder.mFrameImageView2.setVisibility(View.VISIBLE);
                }
            }

            // Tapping the verse area asks MainActivity to open the quote; on any other host the
            // tap does nothing.
            viewHolder.mVerseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).openQuote();
                    }
                }
            });

        } else if (holder instanceof ProfileViewHolder) {
            // The profile row reads mUser directly, so setUser must have given a non-null user
            // before this row binds.
            final ProfileViewHolder viewHolder = (ProfileViewHolder) holder;
            // While the user is loading, only a placeholder image shows. It is sized to the full
            // screen width at a 1.8 to 1 ratio: a 1080-pixel-wide screen gives 1080 / 1.8 = 600
            // pixels of height, cut to an int.
            if (mUser.isLoading) {
                viewHolder.placeHolderImageView.setVisibility(View.VISIBLE);
                viewHolder.profileLyt.setVisibility(View.GONE);
                viewHolder.retryLyt.setVisibility(View.GONE);
                int imgWidth = Utilities.sizeOfScreen(mContext).x;
                int imgHeight = (int) (imgWidth / 1.8);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
                viewHolder.placeHolderImageView.setLayoutParams(params);
            } else {
                viewHolder.placeHolderImageView.setVisibility(View.GONE);
                viewHolder.profileLyt.setVisibility(View.VISIBLE);
                viewHolder.retryLyt.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.GONE);
                // The more button stays hidden and gets an empty listener, which replaces any
                // listener a recycled view might still hold.
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                // When the signed-in user views their own profile, an empty location or link
                // becomes a tappable prompt that calls editProfile, each with its own code. The
                // update banner can appear, and the follow button turns into an edit button.
                if (mSessionManager.getUsername().equals(mUser.getUserName())) {
                    if (mUser.getLocation() != null && !mUser.getLocation().isEmpty()) {
                        viewHolder.locationLayout.setVisibility(View.VISIBLE);
                        viewHolder.locationTextView.setText(mUser.getLocation());
                        // The listener is cleared because a recycled view might still hold the
                        // add-location listener from an earlier bind.
                        viewHolder.locationTextView.setOnClickListener(null);
                    } else {
                        viewHolder.locationLayout.setVisibility(View.VISIBLE);
                        viewHolder.locationTextView.setText(R.string.add_location);
                        viewHolder.locationTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).editProfile(102);
                                }
                            }
                        });
                    }

                    if (mUser.getLink() != null && !mUser.getLink().isEmpty()) {
                        viewHolder.linkLayout.setVisibility(View.VISIBLE);
                        viewHolder.linkTextView.setText(mUser.getLink());
                        viewHolder.linkTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                        viewHolder.linkTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The stored link goes through Utilities.getActualUrl before it is
                                // parsed, and the view intent lets the system choose an app to
                                // open it.
                                String link = Utilities.getActualUrl(mUser.getLink());
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                mContext.startActivity(browserIntent);
                            }
                        });
                    } else {
                        viewHolder.linkLayout.setVisibility(View.VISIBLE);
                        viewHolder.linkTextView.setText(R.string.add_link);
                        // Black sets the add-link prompt apart from a real link, which is drawn in
                        // the dark primary color.
                        viewHolder.linkTextView.setTextColor(Color.BLACK);
                        viewHolder.linkTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).editProfile(103);
                                }
                            }
                        });
                    }

                    // The update banner appears when any of name, email or bio is null or empty;
                    // for example, a user with a name and an email but no bio still sees it.
                    boolean showUpdate = false;
                    if (mUser.getName() == null || mUser.getName().isEmpty() ||
                            mUser.getEmail() == null || mUser.getEmail().isEmpty() ||
                            mUser.getBio() == null || mUser.getBio().isEmpty()) {
                        showUpdate = true;
                    }

                    viewHolder.updateLayout.setVisibility(showUpdate ? View.VISIBLE : View.GONE);
                    if (showUpdate) {
                        viewHolder.updateLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).editProfile(104);
                                }
                            }
                        });
                    }

                    viewHolder.followButton.setImageResource(R.drawable.ic_edit_profile);
                    viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mContext instanceof ProfileActivity) {
                                ((ProfileActivity) mContext).editProfile(101);
                            }
                        }
                    });
                } else {
                    // Other users' profiles show no edit prompts: the update banner is hidden, and
                    // location and link appear only when they are set.
                    viewHolder.moreButton.setVisibility(View.GONE);
                    viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

                    viewHolder.updateLayout.setVisibility(View.GONE);

                    if (mUser.getLocation() != null && !mUser.getLocation().isEmpty()) {
                        viewHolder.locationLayout.setVisibility(View.VISIBLE);
                        viewHolder.locationTextView.setText(mUser.getLocation());
                    } else {
                        viewHolder.locationLayout.setVisibility(View.GONE);
                    }

                    if (mUser.getLink() != null && !mUser.getLink().isEmpty()) {
                        viewHolder.linkLayout.setVisibility(View.VISIBLE);
                        viewHolder.linkTextView.setText(mUser.getLink());
                        viewHolder.linkTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                        viewHolder.linkTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String link = Utilities.getActualUrl(mUser.getLink());
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                mContext.startActivity(browserIntent);
                            }
                        });

                        // With a link but no location, the location slot turns INVISIBLE rather
                        // than GONE, so it still takes up its space in the layout.
                        if (mUser.getLocation() == null || mUser.getLocation().isEmpty()) {
                            viewHolder.locationLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        viewHolder.linkLayout.setVisibility(View.GONE);
                    }

                    // The icon follows getUserFollowed, and the tap calls unfollowUser or
                    // followUser on ProfileActivity. The adapter does not flip the state itself,
                    // so the icon changes only after the user object changes and the row is bound
                    // again.
                    if (mUser.getUserFollowed()) {
                        viewHolder.followButton.setImageResource(R.drawable.ic_followed_accent);
                        viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).unfollowUser();
                                }
                            }
                        });
                    } else {
                        viewHolder.followButton.setImageResource(R.drawable.ic_follow_accent);
                        viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mContext instanceof ProfileActivity) {
                                    ((ProfileActivity) mContext).followUser();
                                }
                            }
                        });
                    }
                }

                // The one-letter initial starts as "U". It is replaced by the first letter of the
                // username when there is one, and then by the upper-cased first letter of the
                // display name when there is one. The display name also overrides the capitalized
                // username in the name view.
                String availableName = "U";
                if (mUser.getUserName() != null && !mUser.getUserName().isEmpty()) {
                    viewHolder.usernameTextView.setText("@" + mUser.getUserName());
                    viewHolder.nameTextView.setText(Utilities.capitalizeByWord(mUser.getUserName()));
                    availableName = mUser.getUserName().substring(0, 1);
                }

                if (mUser.getName() != null && !mUser.getName().isEmpty()) {
                    availableName = mUser.getName().substring(0, 1).toUpperCase();
                    viewHolder.nameTextView.setText(Utilities.capitalizeByWord(mUser.getName()));
                }

                viewHolder.identifierTextView.setText(Utilities.capitalizeByWord(availableName));
                viewHolder.identifierTextView.setVisibility(View.VISIBLE);
                // The initial shows until the profile picture loads; only a successful load swaps
                // it for the image, so after a failed load the initial stays.
                viewHolder.profileImageView.setVisibility(View.INVISIBLE);
                Utilities.displayImage(mContext, "https://assets.example/bnuser/"
                        + mUser.getUserName() + ".jpg", viewHolder.profileImageView, new Utilities.OnLoadingCompleteListener() {
                    @Override
                    public void onLoadingCompleted(boolean loaded) {
                        if (loaded) {
                            viewHolder.identifierTextView.setVisibility(View.INVISIBLE);
                            viewHolder.profileImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // The initial stands in for a missing picture, so it opens the picture screen too.
                View.OnClickListener openProfilePicture = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent profilePicIntent = new Intent(mContext, ProfilePictureActivity.class);
                        profilePicIntent.putExtra("un", mUser.getUserName());
                        mContext.startActivity(profilePicIntent);
                    }
                };
                viewHolder.profileImageView.setOnClickListener(openProfilePicture);
                viewHolder.identifierTextView.setOnClickListener(openProfilePicture);

                if (mUser.getBio() != null && !mUser.getBio().isEmpty()) {
                    viewHolder.bioTextView.setVisibility(View.VISIBLE);
                    viewHolder.bioTextView.setText(mUser.getBio());
                } else {
                    viewHolder.bioTextView.setVisibility(View.GONE);
                }

                // Each count is wrapped in bold tags and parsed as HTML, so only the number is
                // drawn in bold.
                viewHolder.followersTextView.setText(Html.fromHtml("<b>" + mUser.getFollowersCount() + "</b> followers"));
                viewHolder.followingTextView.setText(Html.fromHtml("<b>" + mUser.getFollowingCount() + "</b> following"));

                viewHolder.followersTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The followers and following lists are requested only when their count is
                        // above zero, so tapping "0 followers" does nothing.
                        if (mUser.getFollowersCount() > 0) {
                            if (mContext instanceof ProfileActivity) {
                                ((ProfileActivity) mContext).getFollowers();
                            }
                        }
                    }
                });

                viewHolder.followingTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mUser.getFollowingCount() > 0) {
                            if (mContext instanceof ProfileActivity) {
                                ((ProfileActivity) mContext).getFollowing();
                            }
                        }
                    }
                });

                // When retryFlag is set, the follow button and both counts are hidden while the
                // rest of the profile stays visible.
                if (mUser.retryFlag) {
                    viewHolder.followButton.setVisibility(View.GONE);
                    viewHolder.followersTextView.setVisibility(View.GONE);
                    viewHolder.followingTextView.setVisibility(View.GONE);
                } else {
                    viewHolder.followButton.setVisibility(View.VISIBLE);
                    viewHolder.followersTextView.setVisibility(View.VISIBLE);
                    viewHolder.followingTextView.setVisibility(View.VISIBLE);
                }
            }
        } else if (holder instanceof PostViewHolder) {
            final PostViewHolder viewHolder = (PostViewHolder) holder;
            // The post index is the row position minus the rows shown above the posts; see
            // getRespectivePosition.
            final Post post = mPosts.get(getRespectivePosition(position));

            // Read once per bind and captured by the overflow and delete handlers below, which
            // compare its username with the post author.
            final User sessionUser = mSessionManager.getUser();
            String authorName;
            // The display name prefers the author's name and falls back to the author id; both go
            // through capitalizeByWord.
            if (post.getAuthorName() != null && !post.getAuthorName().isEmpty()) {
                authorName = Utilities.capitalizeByWord(post.getAuthorName());
            } else {
                authorName = Utilities.capitalizeByWord(post.getAuthor());
            }

            // A null or blank name gives an empty initial instead of a substring call on empty
            // text.
            if (authorName != null && !authorName.trim().equals("")) {
                viewHolder.identifierTextView.setText(authorName.substring(0, 1).toUpperCase());
            } else {
                viewHolder.identifierTextView.setText("");
            }

            // Tapping the author header opens that author's posts in MainActivity, passing both
            // the author id and the display name.
            viewHolder.authorLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).openUserPosts(post.getAuthor(), post.getAuthorName());
                    }
                }
            });

            // As in the profile row, the initial shows first and is replaced by the picture only
            // when displayImage reports a successful load.
            viewHolder.identifierTextView.setVisibility(View.VISIBLE);
            viewHolder.profilePic.setVisibility(View.INVISIBLE);
            viewHolder.nameTextView.setText(authorName);
            viewHolder.timeTextView.setText(Utilities.timeSince(mContext, post.getCreatedTime()));
            // The like count and the likes link appear only above zero. Tapping the link opens
            // UsersActivity in liked-users mode for this post, and the Activity cast means the
            // context has to be an Activity.
            if (post.getLikes() > 0) {
                viewHolder.likeCountTextView.setVisibility(View.VISIBLE);
                viewHolder.likeCountTextView.setText("" + post.getLikes());
                viewHolder.likesLayout.setVisibility(View.VISIBLE);
                viewHolder.likesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, UsersActivity.class);
                        intent.putExtra("type", UsersActivity.VIEW_LIKED_USERS);
                        intent.putExtra("post", post.getId());
                        ((Activity) mContext).startActivityForResult(intent, Constants.FROM_USERS);
                    }
                });
            } else {
                viewHolder.likeCountTextView.setVisibility(View.GONE);
                viewHolder.likesLayout.setVisibility(View.GONE);
            }
            // The comment count text is always set but shown only when it is above zero.
            viewHolder.commentCountTextView.setVisibility(post.getCommentsCount() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.commentCountTextView.setText("" + post.getCommentsCount());
            viewHolder.likeImageView.setImageResource(post.getUserLikedStatus() ? R.drawable.ic_liked : R.drawable.ic_like);

            // All three state views are hidden first and one is shown for the post type, so a
            // recycled row never keeps an earlier post's state; a type outside the three cases
            // leaves all of them hidden.
            viewHolder.buttonsLyt.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.errorLyt.setVisibility(View.GONE);
            switch (post.mPostType) {
                case POST_TYPE_NORMAL:
                    viewHolder.buttonsLyt.setVisibility(View.VISIBLE);
                    break;
                case POST_TYPE_CREATING:
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case POST_TYPE_ERROR:
                    viewHolder.errorLyt.setVisibility(View.VISIBLE);
                    break;
            }

            // Retry resends the post only while it is in the error state; the like, comment and
            // share buttons below likewise act only on normal posts.
            viewHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (post.mPostType == Post.PostType.POST_TYPE_ERROR) {
                        post.createIt(mContext);
                    }
                }
            });

            // After the user confirms, this path removes the post from the list, tells
            // MainActivity, and refreshes all rows.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(mContext)
                            .setIcon(R.drawable.ic_delete)
                            .setTitle(R.string.delete_text)
                            .setMessage(R.string.delete_confirmation)
                            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mPosts.remove(post);
                                    if (mContext instanceof MainActivity) {
                                        ((MainActivity) mContext).postRemoved();
                                    }
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.cancel_title, null).show();
                }
            });

            viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (post.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                        post.likeIt(mContext);
                    }
                }
            });

            viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (post.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                        Intent commentIntent = new Intent(mContext, DetailActivity.class);
                        // The whole post travels in the intent. The keyboard extra is true here
                        // and false in the see-more handler, and both use the FROM_COMMENTS
                        // request code.
                        commentIntent.putExtra("post", post);
                        commentIntent.putExtra("keyboard", true);
                        ((Activity) mContext).startActivityForResult(commentIntent, Constants.FROM_COMMENTS);
                    }
                }
            });

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (post.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                        // The shared text is the post body, followed by a space and the link when
                        // there is one.
                        String shareBody = post.getPost();
                        if (post.getLink() != null && !post.getLink().isEmpty()) {
                            shareBody += " " + post.getLink();
                        }
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                        mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.share_using)));
                    }
                }
            });

            // See more starts hidden; isTruncated decides it later, once the text and the line
            // limit are set.
            viewHolder.seeMoreButton.setVisibility(View.GONE);

            if (post.getPost() != null && !post.getPost().isEmpty()) {
                viewHolder.contentTextView.setVisibility(View.VISIBLE);

                // The trimmed text is scanned for URLs. If the post has no link, the first URL
                // found becomes its link, which changes the post itself, so the link card below is
                // then shown for it.
                String currentPost = post.getPost().trim();
                ArrayList<String> links = Utilities.getUrlFromText(currentPost);
                if (links.size() > 0) {
                    String linkText = links.get(0);
                    if (post.getLink() == null || post.getLink().isEmpty()) {
                        post.setLink(linkText);
                    }
                    // A trailing copy of the post's link is removed from the text, because the
                    // link card already shows it. Example: for "Look at L", whose first URL L
                    // resolves through getActualUrl to the post link and ends the text, the text
                    // becomes "Look at " and L is dropped from the list. If L appears first in the
                    // middle of the text, it stays.
                    if (Utilities.getActualUrl(linkText).equals(post.getLink())) {
                        int index = currentPost.indexOf(linkText);
                        if ((index + linkText.length()) == currentPost.length()) {
                            currentPost = currentPost.replace(linkText, "");
                            links.remove(0);
                        }
                    }

                    // If the text held only the link, nothing is left, so the content view is
                    // hidden.
                    if (currentPost.isEmpty()) {
                        viewHolder.contentTextView.setVisibility(View.GONE);
                        viewHolder.seeMoreButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.contentTextView.setVisibility(View.VISIBLE);
                        SpannableString spannableText = new SpannableString(currentPost);
                        // Each remaining URL gets a click span. For normal posts only, it opens
                        // BrowserActivity with the post and that exact link and logs a "Link
                        // Clicked" event through Answers.
                        for (int i = 0; i < links.size(); i++) {
                            final String myLink = links.get(i);
                            LinkClickableSpan clickableSpan = new LinkClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    super.onClick(widget);
                                    if (post.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                                        Intent browserIntent = new Intent(mContext, BrowserActivity.class);
                                        browserIntent.putExtra("post", post);
                                        browserIntent.putExtra("link", myLink);
                                        ((Activity) mContext).startActivityForResult(browserIntent, Constants.FROM_BROWSER);

                                        CustomEvent event = new CustomEvent("Link Clicked");
                                        Answers.getInstance().logCustom(event);
                                    }
                                }
                            };
                            // The search runs on the text as already rewritten for earlier links
                            // and finds this URL's first occurrence there; a URL that is not found
                            // gets no span.
                            int index = spannableText.toString().indexOf(myLink);
                            if (index != -1) {
                                spannableText.setSpan(clickableSpan, index, index + myLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                SpannableStringBuilder ssb = new SpannableStringBuilder();
                                ssb.append(spannableText, 0, spannableText.length());

                                try {
                                    String hostName = new URL(myLink).getHost().replace("www.", "") + "/...";
                                    ssb.replace(index, index + myLink.length(), hostName);
                                    spannableText = SpannableString.valueOf(ssb);
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // LinkMovementMethod is what makes the click spans respond to taps.
                        viewHolder.contentTextView.setText(spannableText, TextView.BufferType.SPANNABLE);
                        viewHolder.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } else {
                    // Text with no URLs is set as plain text, with no spans.
                    viewHolder.contentTextView.setText(currentPost);
                }

                // The overflow menu appears only on normal posts written by the signed-in user.
                if (post.mPostType == Post.PostType.POST_TYPE_NORMAL && sessionUser.getUserName().equals(post.getAuthor())) {
                    viewHolder.overflowButton.setVisibility(View.VISIBLE);
                    viewHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
                                                        // The deletion is optimistic. The post leaves the
                                                        // list and the host is told at once, its index is
                                                        // remembered, and the server call runs afterwards.
                                                        // If the server reports failure, the post goes back
                                                        // at that same index and the host is told a post was
                                                        // added. On success the stored post count drops by
                                                        // one and a deleted broadcast goes out. A post no
                                                        // longer in the list skips all of this.
                                                        final int index = mPosts.indexOf(post);
                                                        if (index > -1) {
                                                            mPosts.remove(post);
                                                            if (mContext instanceof MainActivity) {
                                                                ((MainActivity) mContext).postRemoved();
                                                            }
                                                            if (mContext instanceof ProfileActivity) {
                                                                ((ProfileActivity) mContext).postRemoved();
                                                            }
                                                            notifyDataSetChanged();
                                                            DataManager.deletePost(mContext, post.getId(), sessionUser.getUserName(), new DataManager.OnDeletePostCompleteListener() {
                                                                @Override
                                                                public void onDeletePostComplete(boolean deleted, boolean isUpdate, ServiceException ex) {
                                                                    if (!deleted) {
                                                                        mPosts.add(index, post);
                                                                        if (mContext instanceof MainActivity) {
                                                                            ((MainActivity) mContext).postAdded();
                                                                        }
                                                                        if (mContext instanceof ProfileActivity) {
                                                                            ((ProfileActivity) mContext).postAdded();
                                                                        }
                                                                        notifyDataSetChanged();
                                                                    } else {
                                                                        mSessionManager.setPostsCount(mSessionManager.getPostsCount() - 1);
                                                                        sendDeletedBroadCast(post);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel_title, null).show();
                                    }
                                    // Returning false reports the menu click as not handled.
                                    return false;
                                }
                            });
                            popup.show();
                        }
                    });
                } else {
                    viewHolder.overflowButton.setVisibility(View.GONE);
                }

                // See more opens the detail screen with the keyboard extra set to false, and only
                // for normal posts.
                viewHolder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (post.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                            Intent commentIntent = new Intent(mContext, DetailActivity.class);
                            commentIntent.putExtra("post", post);
                            commentIntent.putExtra("keyboard", false);
                            ((Activity) mContext).startActivityForResult(commentIntent, Constants.FROM_COMMENTS);
                        }
                    }
                });
            } else {
                viewHolder.contentTextView.setVisibility(View.GONE);
                viewHolder.seeMoreButton.setVisibility(View.GONE);
            }

            // With a link, the card shows the link title if there is one, otherwise the raw link,
            // along with a thumbnail or none and the host; the body is then cut at 3 lines instead
            // of 6.
            if (post.getLink() != null && !post.getLink().isEmpty()) {
                viewHolder.linkLayout.setVisibility(View.VISIBLE);
                viewHolder.linkTitleView.setText(post.getLink());

                viewHolder.contentTextView.setMaxLines(3);
                viewHolder.contentTextView.setEllipsize(TextUtils.TruncateAt.END);

                if (post.getLinkTitle() != null && !post.getLinkTitle().isEmpty()) {
                    viewHolder.linkTitleView.setText(post.getLinkTitle());
                }

                if (post.getLinkThumbnail() != null && !post.getLinkThumbnail().isEmpty()) {
                    Glide.with(mContext)
                            .load(post.getLinkThumbnail())
                            .placeholder(R.drawable.wall_place_holder)
                            .dontAnimate()
                            .into(viewHolder.linkImageView);
                } else {
                    // Clearing the image stops a recycled card from showing another post's
                    // thumbnail.
                    viewHolder.linkImageView.setImageDrawable(null);
                }

                // If the host cannot be parsed, the host text is blanked and binding goes on.
                try {
                    viewHolder.linkUrlView.setVisibility(View.VISIBLE);
                    viewHolder.linkUrlView.setText(new URL(post.getLink()).getHost().replace("www.", ""));
                } catch (Exception ex) {
                    viewHolder.linkUrlView.setText("");
                    ex.printStackTrace();
                }

                // The card opens BrowserActivity with the post only and no link extra, unlike the
                // in-text spans, which pass their own link.
                viewHolder.linkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (post.mPostType == Post.PostType.POST_TYPE_NORMAL) {
                            Intent browserIntent = new Intent(mContext, BrowserActivity.class);
                            browserIntent.putExtra("post", post);
                            ((Activity) mContext).startActivityForResult(browserIntent, Constants.FROM_BROWSER);
                            CustomEvent event = new CustomEvent("Link Clicked");
                            Answers.getInstance().logCustom(event);
                        }
                    }
                });

                // The separator shows under the link card only when the post has likes; without a
                // link card it always shows.
                if (post.getLikes() > 0) {
                    viewHolder.separatorLyt.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.separatorLyt.setVisibility(View.GONE);
                }
                // isTruncated reads the view's current layout. Before any layout exists it returns
                // false, and See more stays hidden.
                viewHolder.seeMoreButton.setVisibility(isTruncated(viewHolder.contentTextView, 3) ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.contentTextView.setMaxLines(6);
                viewHolder.contentTextView.setEllipsize(TextUtils.TruncateAt.END);

                viewHolder.linkLayout.setVisibility(View.GONE);
                viewHolder.separatorLyt.setVisibility(View.VISIBLE);
                viewHolder.seeMoreButton.setVisibility(isTruncated(viewHolder.contentTextView, 6) ? View.VISIBLE : View.GONE);
            }

            // Loads the author's picture by author id, with the same swap from initial to picture
            // as in the profile header.
            Utilities.displayImage(mContext, "https://assets.example/bnuser/"
                    + post.getAuthor() + ".jpg", viewHolder.profilePic, new Utilities.OnLoadingCompleteListener() {
                @Override
                public void onLoadingCompleted(boolean loaded) {
                    if (loaded) {
                        viewHolder.identifierTextView.setVisibility(View.INVISIBLE);
                        viewHolder.profilePic.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (holder instanceof ErrorViewHolder) {
            // Tapping anywhere on the error row asks whichever host it is, MainActivity or
            // ProfileActivity, to retry its service calls.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).retryServices();
                    }
                    if (mContext instanceof ProfileActivity) {
                        ((ProfileActivity) mContext).retryServices();
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
            // Tints the indeterminate spinner with the primary color.
            viewHolder.mProgressBar.getIndeterminateDrawable().setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        } else if (holder instanceof TextViewHolder) {
            TextViewHolder viewHolder = (TextViewHolder) holder;
            viewHolder.contentTextView.setText(R.string.no_posts_text);
        }
    }

    /**
     * Reports whether the text view is cut off at the given line limit. A view set to GONE, or one
     * not laid out yet, returns false. For spannable text it compares the layout's line count with
     * the limit, so 4 lines against a limit of 3 counts as truncated. For other text it compares
     * the layout's text with the view's text, ignoring case, and any difference counts as
     * truncated.
     */
    public boolean isTruncated(TextView textView, int lines) {
        boolean isTruncated = false;
        if (textView.getVisibility() != View.GONE) {
            Layout layout = textView.getLayout();
            if (layout != null) {
                if (textView.getText() instanceof Spannable) {
                    int lineCount = layout.getLineCount();
                    if (lineCount > lines) {
                        isTruncated = true;
                    }
                } else {
                    final String actualText = layout.getText().toString();
                    final String ellipsizedText = textView.getText().toString();
                    isTruncated = !actualText.equalsIgnoreCase(ellipsizedText);
                }
            }
        }
        return isTruncated;
    }

    /**
     * Each status setter replaces the single notify type, so turning one off also clears whatever
     * state was on; for example, setLoading(false, ...) after setHasError(true, ...) removes the
     * error row too. setNoItems leaves isBottom as it was.
     */
    public void setHasError(boolean hasError, boolean isBottom) {
        this.isBottom = isBottom;
        notifyType = hasError ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_ERROR : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void setNoItems(boolean isEmpty) {
        notifyType = isEmpty ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_NO_ITEMS : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    public void setLoading(boolean isLoading, boolean isBottom) {
        this.isBottom = isBottom;
        notifyType = isLoading ? Constants.RowNotifyType.ROW_NOTIFY_TYPE_LOADING : Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE;
        notifyDataSetChanged();
    }

    /**
     * Posts, plus one header row when a header type is set, plus one status row when a notify type
     * is set; 10 posts with a quote header while loading give 12 rows.
     */
    @Override
    public int getItemCount() {
        return mPosts.size() +
                (mHeaderType != HeaderType.HEADER_TYPE_NONE ? 1 : 0) +
                (notifyType == Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE ? 0 : 1);
    }

    /**
     * Row 0 is the header when there is one. The status row sits at header + (isBottom ? post
     * count : 0). Example: 10 posts, a quote header and an error at the bottom put the error row
     * at 11; with isBottom false it sits at 1 and the posts fill rows 2 to 11. Every other row is
     * a post.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = ROW_TYPE_POST;
        if (position == 0 && mHeaderType != HeaderType.HEADER_TYPE_NONE) {
            if (mHeaderType == HeaderType.HEADER_TYPE_QUOTE)
                viewType = ROW_TYPE_QUOTE;
            else
                viewType = ROW_TYPE_PROFILE;
        } else {
            int bottom = isBottom ? mPosts.size() : 0;
            int header = (mHeaderType != HeaderType.HEADER_TYPE_NONE ? 1 : 0);

            if (position == bottom + header
                    && notifyType != Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE) {
                if (notifyType == Constants.RowNotifyType.ROW_NOTIFY_TYPE_ERROR) {
                    viewType = ROW_TYPE_ERROR;
                } else if (notifyType == Constants.RowNotifyType.ROW_NOTIFY_TYPE_NO_ITEMS) {
                    viewType = ROW_TYPE_NO_ITEMS;
                } else {
                    viewType = ROW_TYPE_LOADING;
                }
            } else {
                viewType = ROW_TYPE_POST;
            }
        }
        return viewType;
    }

    /**
     * Stores the quote without refreshing any rows, so the caller has to trigger a refresh for the
     * header to change.
     */
    public void setQuote(Quotes quote) {
        this.mQuote = quote;
    }

    /**
     * Stores the profile user without refreshing; the profile header reads it on every bind and
     * needs it to be non-null.
     */
    public void setUser(User user) {
        mUser = user;
    }

    /**
     * Each picture setter refreshes all rows so that the header's picture section is worked out
     * again.
     */
    public void setPicture1(Photo picture) {
        this.mPicture1 = picture;
        notifyDataSetChanged();
    }

    public void setPicture2(Photo picture) {
        this.mPicture2 = picture;
        notifyDataSetChanged();
    }

    /**
     * This returns the post position as in list.
     * @param listPosition Position of holder
     * @return Original position item
     */
    private int getRespectivePosition(int listPosition) {
        // Example: a quote header and a loading row at the top give listStart 2, so row 2 maps to
        // post 0; with the loading row at the bottom listStart is 1, so row 1 maps to post 0.
        int listStart = (mHeaderType != HeaderType.HEADER_TYPE_NONE ? 1 : 0) + (
                (notifyType == Constants.RowNotifyType.ROW_NOTIFY_TYPE_NONE || isBottom) ? 0 : 1);
        // A notify row at the bottom comes after all posts, so it does not shift them
        return listPosition - listStart;
    }

    /**
     * Updates every post with a matching id, so duplicates all change, and refreshes all rows even
     * when no id matched. The liking flag is stored on the post as given.
     */
    public void updateLikes(String postId, int likeCount, boolean isLiked, boolean isLiking) {
        for (Post post : mPosts) {
            if (post.getId().equals(postId)) {
                post.setLikes(likeCount);
                post.setUserLiked(isLiked);
                post.isLiking = isLiking;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the same matching and refresh as updateLikes, for the comment count.
     */
    public void updateComments(String postId, int commentsCount) {
        for (Post post : mPosts) {
            if (post.getId().equals(postId)) {
                post.setComments(commentsCount);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The broadcast uses the "local_broadcast" action and carries the type "post_deleted" and the
     * deleted post. It is sent through LocalBroadcastManager, so it stays inside the app.
     */
    private void sendDeletedBroadCast(Post post) {
        Intent intent = new Intent(
                "local_broadcast");
        intent.putExtra("type", "post_deleted");
        intent.putExtra("post", post);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * NONE leaves out the header row; QUOTE and PROFILE choose the row type used at position 0.
     */
    public enum HeaderType {
        HEADER_TYPE_NONE,
        HEADER_TYPE_QUOTE,
        HEADER_TYPE_PROFILE
    }
}
