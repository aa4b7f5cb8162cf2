/*
 * Caches the text and progress bar of a loading row for a RecyclerView, found once in the
 * constructor.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public TextView mTitleTextView;
    public ProgressBar mProgressBar;

    public LoadingViewHolder(View itemView) {
        super(itemView);
        // An id missing from the inflated layout leaves the field null rather than failing here.
        mTitleTextView = (TextView) itemView.findViewById(R.id.loading_text);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
    }
}
