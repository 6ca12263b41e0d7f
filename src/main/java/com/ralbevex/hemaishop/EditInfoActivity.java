/*
 * Edits a single text value in a full-screen form. Either start overload launches it with a field
 * code plus a starting text or a Category, and EditInfoViewModel.init reads those extras from the
 * intent. The view model then publishes edit info whose title, text, hint and maximum length set
 * up the form. Each text change goes back through input, and Save hands the current text to save
 * before closing. A network status event of SUCCESS shows a toast.
 */
package com.ralbevex.hemaishop;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.ralbevex.bean.Category;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.repository.Resource;
import com.ralbevex.repository.Status;
import com.ralbevex.ui.EditInfoViewModel;
import com.ralbevex.ui.EventObserver;
import com.ralbevex.utils.InputFilters;

import java.util.Locale;

public class EditInfoActivity extends BaseActivity {

    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvSave;
    private EditText etInput;
    private TextView tvLength;

    private EditInfoViewModel viewModel;

    /**
     * Puts the field code and starting text in the "field" and "text" extras; a null context
     * starts nothing.
     */
    public static void start(Context context, int field, String text) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EditInfoActivity.class);
        intent.putExtra("field", field);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * Works like the text overload but sends the category under "category" in place of "text", so
     * the view model receives one or the other.
     */
    public static void start(Context context, int field, Category category) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EditInfoActivity.class);
        intent.putExtra("field", field);
        intent.putExtra("category", category);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        // initView runs before viewModel is assigned. This works because its watcher reads
        // viewModel only on a text change, and the first change comes from the observer below.
        initView();
        viewModel = ViewModelProviders.of(this).get(EditInfoViewModel.class);
        viewModel.init(getIntent());
        viewModel.getEditInfo().observe(this, info -> {
            if (info == null) {
                return;
            }
            tvTitle.setText(info.getTitle());
            // The watcher from initView is already attached, so this setText also passes the
            // starting text to viewModel.input.
            etInput.setText(info.getText());
            // The cursor can only be placed after the last character once the new text is in
            // place, so this follows setText.
            etInput.setSelection(info.getText().length());
            etInput.setHint(info.getHint());
            etInput.setFocusable(true);
            etInput.setFocusableInTouchMode(true);
            // setFilters replaces any earlier filters, so the special-character filter and the
            // length cap taken from the edit info are set together.
            etInput.setFilters(new InputFilter[]{
                    InputFilters.SpecialCharacterFilter, new InputFilter.LengthFilter(info.getLength())
            });
            // Shows characters used against the cap, e.g. a 5-character text with length 20 shows
            // "5/20".
            tvLength.setText(String.format(Locale.getDefault(), "%d/%d", etInput.getText().toString().length(),
                    info.getLength()));
        });
        viewModel.getNetworkStatus().observe(this, new EventObserver<Resource<?>>() {
            @Override
            public void onEvent(@Nullable Resource<?> resource) {
                if (resource == null) {
                    return;
                }
                if (resource.status == Status.SUCCESS) {
                    ToastManager.getInstance().showToast("操作成功");
                }
            }
        });
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSave = findViewById(R.id.tv_save);
        etInput = findViewById(R.id.et_input);
        tvLength = findViewById(R.id.tv_length);

        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.input(s.toString());
            }
        });

        tvCancel.setOnClickListener(view -> finish());
        tvSave.setOnClickListener(view -> {
            // An empty input leaves the screen open and saves nothing.
            if (TextUtils.isEmpty(etInput.getText().toString())) {
                return;
            }
            viewModel.save(etInput.getText().toString());
            finish();
        });
    }
}
