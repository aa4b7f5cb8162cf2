/*
 * Holds a RecyclerView row and keeps a direct reference to its ad card.
 */
package com.zenlerel.encouragingbible.viewholder;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlerel.encouragingbible.R;

public class AdViewHolder extends RecyclerView.ViewHolder {

    public CardView container;

    public AdViewHolder(View itemView) {
        super(itemView);
        // Throws ClassCastException here if the card_ad view is not a CardView.
        container = (CardView) itemView.findViewById(R.id.card_ad);
    }
}
