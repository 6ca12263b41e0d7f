/*
 * Holds one row of a tip-sound list. bind stores the sound and shows its name and a check mark,
 * and a tap anywhere on the row reports the most recently bound sound to the listener supplied at
 * construction.
 */
package com.ralbevex.hemaishop;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbevex.bean.TipSound;

class TipSoundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView tvTipSoundName;
    private final ImageView ivSelected;
    private TipSound tipSound;
    private OnTipSoundSelectedListener onTipSoundSelectedListener;

    TipSoundViewHolder(View itemView, OnTipSoundSelectedListener onTipSoundSelectedListener) {
        super(itemView);
        tvTipSoundName = itemView.findViewById(R.id.tv_tip_sound_name);
        ivSelected = itemView.findViewById(R.id.iv_selected);
        itemView.setOnClickListener(this);
        this.onTipSoundSelectedListener = onTipSoundSelectedListener;
    }

    public void bind(TipSound tipSound) {
        this.tipSound = tipSound;
        tvTipSoundName.setText(tipSound.getName());
        // INVISIBLE rather than GONE keeps the icon's space, so rows keep the same layout whether
        // or not they are selected.
        ivSelected.setVisibility(tipSound.isSelected() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // This reports the sound from the latest bind; a tap before any bind passes null.
        onTipSoundSelectedListener.onTipSoundSelected(tipSound);
    }
}
