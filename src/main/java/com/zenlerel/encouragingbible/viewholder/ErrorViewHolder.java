/*
 * Wraps an error row view without caching any of its child views.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ErrorViewHolder extends RecyclerView.ViewHolder {

    public ErrorViewHolder(View itemView) {
        super(itemView);
    }
}
