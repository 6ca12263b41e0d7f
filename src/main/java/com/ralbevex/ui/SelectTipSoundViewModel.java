/*
 * Builds a fixed two-entry list of tip sounds under external storage and marks the entry whose
 * path equals the path MerchantManager has saved. The UI can then pick another entry. Picking
 * moves the selected flag, persists the choice and re-emits the list so observers redraw. It also
 * plays the sound through a single MediaPlayer that is reused across picks and released when the
 * ViewModel is cleared.
 */
package com.ralbevex.ui;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.ralbevex.bean.TipSound;
import com.ralbevex.manager.MerchantManager;
import com.ralbevex.utils.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SelectTipSoundViewModel extends AndroidViewModel {
    private MutableLiveData<TipSound> selectedTipSound;
    private MutableLiveData<List<TipSound>> tipSoundList;
    private MediaPlayer mediaPlayer;

    public SelectTipSoundViewModel(@NonNull Application application) {
        super(application);

        selectedTipSound = new MutableLiveData<>();
        tipSoundList = new MutableLiveData<>();

        // Only the paths are built here; whether the files exist shows up only when playback is
        // attempted.
        String familyMartPath = Environment.getExternalStorageDirectory()
                + File.separator
                + "com.ralbevex.hemaishop"
                + File.separator
                + "tipsound"
                + File.separator
                + "familymart.mp3";

        String dingDongPath = Environment.getExternalStorageDirectory()
                + File.separator
                + "com.ralbevex.hemaishop"
                + File.separator
                + "tipsound"
                + File.separator
                + "dingdong.wav";

        List<TipSound> list = new ArrayList<>();
        // Compared with Objects.equals, so a null saved path marks neither entry.
        String selectedPath = MerchantManager.getInstance().loadTipSoundPath();
        list.add(new TipSound("Family Mart", familyMartPath, Objects.equals(familyMartPath, selectedPath)));
        list.add(new TipSound("Ding Dong", dingDongPath, Objects.equals(dingDongPath, selectedPath)));

        tipSoundList.setValue(list);

        // If no entry matched, selectedTipSound keeps no value; if both matched, the later one is
        // the one set.
        for (int i = 0; i < list.size(); i++) {
            TipSound sound = list.get(i);
            if (sound.isSelected()) {
                selectedTipSound.setValue(sound);
            }
        }
    }

    public LiveData<TipSound> getSelectedTipSound() {
        return selectedTipSound;
    }

    public void setSelectedTipSound(TipSound sound) {
        // A null pick is ignored and leaves the current selection as it was.
        if (sound == null) {
            return;
        }

        TipSound oldSound = selectedTipSound.getValue();
        if (oldSound != null) {
            // Flags live on the TipSound objects shared with the list, so clearing the old one
            // here is what keeps at most one entry marked.
            oldSound.setSelected(false);
        }
        sound.setSelected(true);
        selectedTipSound.setValue(sound);
        MerchantManager.getInstance().saveTipSoundPath(sound);
        // Setting the same list instance again notifies observers, because the entries were
        // changed in place rather than replaced.
        tipSoundList.setValue(tipSoundList.getValue());

        try {
            // An existing player is stopped and reset to its idle state before a new data source
            // is set; prepare() blocks until the file is ready.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(sound.getPath());
                mediaPlayer.prepare();
            } else {
                // MediaPlayer.create returns an already prepared player, or null when it fails,
                // hence the null check before start.
                mediaPlayer = MediaPlayer.create(getApplication(), Uri.fromFile(new File(sound.getPath())));
            }
            if (mediaPlayer != null) mediaPlayer.start();
        } catch (Exception e) {
            // Playback errors are only logged; by this point the selection and the saved path have
            // already changed.
            LogUtils.d("[MediaPlayer]SelectedTipSoundViewModel", "setSelectedTipSound", e);
        }
    }

    public LiveData<List<TipSound>> getSoundList() {
        return tipSoundList;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Releases the player's native resources when the ViewModel is destroyed, so a later pick
        // cannot reuse it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
