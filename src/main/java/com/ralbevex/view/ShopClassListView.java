package com.ralbevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List shown inside a row of another list: it measures all its rows, so the outer list scrolls
 * and this one never does.
 */
public class ShopClassListView extends ListView {

    public ShopClassListView(Context context) {
        super(context);
    }

    public ShopClassListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopClassListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST height makes the list measure every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
