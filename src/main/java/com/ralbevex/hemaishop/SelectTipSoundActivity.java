/*
 * Lists tip sounds vertically and records the one the user picks in a SelectTipSoundViewModel. The
 * view model comes from ViewModelProviders scoped to this activity, so it outlives configuration
 * changes. Its sound-list LiveData feeds the adapter through swapList. Taps reach
 * onTipSoundSelected because each view holder is given this activity, which implements
 * OnTipSoundSelectedListener. initView must run before the observers are registered, since the
 * list observer dereferences tipSoundAdapter.
 */
package com.ralbevex.hemaishop;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralbevex.bean.TipSound;
import com.ralbevex.ui.SelectTipSoundViewModel;

import java.util.List;

public class SelectTipSoundActivity extends BaseActivity implements OnTipSoundSelectedListener {
    RecyclerView rvTipSound;
    TipSoundAdapter tipSoundAdapter;
    SelectTipSoundViewModel viewModel;

    /**
     * A null context is ignored without starting anything or throwing.
     */
    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, SelectTipSoundActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tip_sound);
        initView();
        this.viewModel = ViewModelProviders.of(this).get(SelectTipSoundViewModel.class);
        this.viewModel.getSelectedTipSound().observe(this, tipSound -> {

        });
        this.viewModel.getSoundList().observe(this, tipSounds -> {
            this.tipSoundAdapter.swapList(tipSounds);
        });
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(view -> {
            finish();
        });
        this.rvTipSound = findViewById(R.id.rv_tip_sound);
        this.tipSoundAdapter = new TipSoundAdapter();
        this.rvTipSound.setLayoutManager(new LinearLayoutManager(this));
        this.rvTipSound.setAdapter(tipSoundAdapter);
    }

    @Override
    public void onTipSoundSelected(TipSound tipSound) {
        // The selection is only stored in the view model; this screen stays open.
        this.viewModel.setSelectedTipSound(tipSound);
    }

    class TipSoundAdapter extends RecyclerView.Adapter<TipSoundViewHolder> {
        private List<TipSound> tipSoundList;

        @NonNull
        @Override
        public TipSoundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = getLayoutInflater().inflate(R.layout.rv_item_tip_sound, parent, false);
            // The activity itself is passed to every holder as its selection listener, which
            // routes taps to onTipSoundSelected.
            return new TipSoundViewHolder(root, SelectTipSoundActivity.this);
        }

        @Override
        public void onBindViewHolder(@NonNull TipSoundViewHolder holder, int position) {
            holder.bind(this.tipSoundList.get(position));
        }

        @Override
        public int getItemCount() {
            // Before the first list arrives, tipSoundList is null, so the count is 0 and
            // onBindViewHolder is never called.
            return this.tipSoundList == null ? 0 : this.tipSoundList.size();
        }

        public void swapList(List<TipSound> tipSoundList) {
            // This swaps in the reference rather than copying it. notifyDataSetChanged redraws
            // every row because no diff is computed.
            this.tipSoundList = tipSoundList;
            notifyDataSetChanged();
        }
    }
}
