// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): a pull-to-refresh ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The inner ListView has one empty, unselectable header row, so the first item is at position 1, and
 * an empty footer row from the first setAdapter on (both count in getCount()).
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    private boolean footerAdded;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            getRefreshableView().addFooterView(new FrameLayout(getContext()), null, false);
            footerAdded = true;
        }
        super.setAdapter(adapter);
    }
}
