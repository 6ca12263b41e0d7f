/*
 * Callback receiving the TipSound chosen by the user.
 */
package com.ralbevex.hemaishop;

import com.ralbevex.bean.TipSound;

interface OnTipSoundSelectedListener {
    void onTipSoundSelected(TipSound tipSound);
}
