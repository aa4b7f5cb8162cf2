/*
 * Caches the views of a verse-and-pictures row for a RecyclerView: title and info text for the
 * verse and for the pictures section, the verse text and icon, a layout wrapping the verse, and
 * two pictures each paired with a frame image. All lookups happen once in the constructor.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.view.SquareImageView;

public class QuoteViewHolder extends RecyclerView.ViewHolder {

    public TextView mVerseTitleTextView;
    public TextView mVerseInfoTextView;
    public TextView mPicturesTitleTextView;
    public TextView mPicturesInfoTextView;
    public TextView mVerseTextView;
    public ImageView mVerseIconView;
    /**
     * The two picture and two frame views use the project's SquareImageView class, and the casts
     * below require the layout to declare that class or a subclass of it.
     */
    public SquareImageView mPictureImageView1;
    public SquareImageView mPictureImageView2;
    public SquareImageView mFrameImageView1;
    public SquareImageView mFrameImageView2;
    public RelativeLayout mVerseLayout;

    public QuoteViewHolder(View itemView) {
        super(itemView);
        mVerseTitleTextView = (TextView) itemView.findViewById(R.id.verse_title);
        mVerseInfoTextView = (TextView) itemView.findViewById(R.id.verse_info);
        mPicturesTitleTextView = (TextView) itemView.findViewById(R.id.pictures_title);
        mPicturesInfoTextView = (TextView) itemView.findViewById(R.id.pictures_info);
        mVerseTextView = (TextView) itemView.findViewById(R.id.verse_text_view);
        mVerseIconView = (ImageView) itemView.findViewById(R.id.verse_image_view);
        mPictureImageView1 = (SquareImageView) itemView.findViewById(R.id.first_picture);
        mPictureImageView2 = (SquareImageView) itemView.findViewById(R.id.second_picture);
        mFrameImageView1 = (SquareImageView) itemView.findViewById(R.id.first_frame);
        mFrameImageView2 = (SquareImageView) itemView.findViewById(R.id.second_frame);
        // Only references are stored; no listeners or content are set here.
        mVerseLayout = (RelativeLayout) itemView.findViewById(R.id.verse_lyt);
    }
}
