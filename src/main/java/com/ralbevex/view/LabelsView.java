/*
 * Lays out, measures and styles tappable text labels, keeping the selection as an index into its
 * child views, where -1 means none. setLabels rebuilds the children, tagging each with its list
 * index so onClick can hand that index to setCurrentSelect. setCurrentSelect then restyles every
 * child through updateLabel. onMeasure and onLayout must apply the same line-break rule, or labels
 * would be placed on lines other than those the height was measured for.
 */
package com.ralbevex.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.hemaishop.R;

import java.util.List;

/**
 * Labels laid out left to right, wrapping into new lines; at most one is selected. A tap selects
 * the label tapped. The label index is the index in the list given to setLabels.
 */
public class LabelsView extends ViewGroup implements View.OnClickListener {

    /**
     * Index of the selected child, or -1; always -1 or a valid child index after setCurrentSelect.
     */
    private int currentSelected = -1;
    /**
     * Gap in pixels both between labels on a line and between lines.
     */
    private final int space;

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        space = dp(8);
    }

    /**
     * Replaces all labels. The selected label stays selected when it is among the new ones (a
     * reloaded list); otherwise the selection is cleared. A null list gives no labels.
     */
    public void setLabels(List<String> labels) {
        // The selected text is read before removeAllViews, because afterwards that child no longer
        // exists.
        CharSequence selected = currentSelected >= 0 ? ((TextView) getChildAt(currentSelected)).getText() : null;
        removeAllViews();
        currentSelected = -1;
        if (labels == null) {
            return;
        }
        for (int i = 0; i < labels.size(); i++) {
            TextView label = new TextView(getContext());
            label.setText(labels.get(i));
            label.setTextSize(14);
            label.setGravity(Gravity.CENTER);
            // The tag carries the list index that onClick passes to setCurrentSelect.
            label.setTag(i);
            label.setOnClickListener(this);
            addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            updateLabel(label, false);
        }
        if (selected != null) {
            // indexOf finds the first equal string, so with duplicate labels the first copy is
            // selected; a missing text gives -1, which clears the selection.
            setCurrentSelect(labels.indexOf(selected.toString()));
        }
    }

    /**
     * @return the selected index, or -1 when none is selected
     */
    public int getCurrentSelectedLabel() {
        return currentSelected;
    }

    /**
     * An index outside the labels clears the selection.
     */
    public void setCurrentSelect(int position) {
        // Every child is restyled, so the one selected before loses its selected look.
        currentSelected = position >= 0 && position < getChildCount() ? position : -1;
        for (int i = 0; i < getChildCount(); i++) {
            updateLabel((TextView) getChildAt(i), i == currentSelected);
        }
    }

    public void clearAllSelect() {
        setCurrentSelect(-1);
    }

    @Override
    public void onClick(View v) {
        setCurrentSelect((Integer) v.getTag());
    }

    private void updateLabel(TextView label, boolean selected) {
        label.setSelected(selected);
        label.setBackgroundResource(selected ? R.drawable.button_bg_cc : R.drawable.shape_btn_gray_side);
        // After the background, which may bring a padding of its own.
        label.setPadding(dp(12), dp(6), dp(12), dp(6));
        label.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.white : R.color.textColor));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With UNSPECIFIED width there is no limit, so all labels stay on one line.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // Example with space 16 and maxWidth 200 and labels 80 wide: the second label gives
            // 80+16+80=176, which fits, but the third gives 176+16+80=272, so it wraps. lineWidth
            // > 0 keeps a label wider than maxWidth on its own line instead of opening an empty
            // one.
            if (lineWidth > 0 && lineWidth + space + w > maxWidth) {
                height += lineHeight + space;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? space : 0) + w;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            // The widest line, not maxWidth, becomes the wanted width, so a wrap_content view
            // shrinks to its labels.
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        height += lineHeight;
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x already includes the trailing space, so x + w > maxRight is the same test as
            // lineWidth + space + w > maxWidth in onMeasure.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + space;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + space;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: at density 1.75, dp(6) is 10.5 + 0.5 = 11.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
