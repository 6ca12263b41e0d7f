// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library): the pull-to-refresh wrapper around a view.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical LinearLayout: a loading text, the refreshable view, a loading text. Pulling down at the top
 * (or up at the bottom) further than the pull distance and letting go performs a pull; so does
 * {@link #performPull(Mode)}. A pull the mode allows calls the listener at once, and the view stays
 * refreshing (no further pulls) until onRefreshComplete(). In XML the mode is the res-auto attribute
 * ptrMode (disabled, pullFromStart, pullFromEnd, both); the default is pullFromStart.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH
    }

    public interface OnRefreshListener<V extends View> {

        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView headerText;
    private final TextView footerText;
    private final Labels labels = new Labels();
    private final int touchSlop;
    private final float pullDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;
    private boolean refreshing;
    private Mode pulling;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * getResources().getDisplayMetrics().density;
        headerText = loadingText(context);
        footerText = loadingText(context);
        refreshableView = createRefreshableView(context, attrs);
        // the inner view took the layout's attributes: not its id and visibility
        refreshableView.setId(View.NO_ID);
        refreshableView.setVisibility(VISIBLE);
        addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int modeAttr = getResources().getIdentifier("ptrMode", "attr", context.getPackageName());
        if (attrs != null && modeAttr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{modeAttr});
            mode = Mode.values()[a.getInt(0, Mode.PULL_FROM_START.ordinal())];
            a.recycle();
        }
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return labels;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        headerText.setVisibility(GONE);
        footerText.setVisibility(GONE);
    }

    /**
     * Performs a finished pull from the start (a pull down at the top) or from the end (a pull up at
     * the bottom): with the mode allowing it and no refresh running, the view starts refreshing and the
     * listener is called (onRefresh, or onPullDownToRefresh / onPullUpToRefresh).
     *
     * @param direction PULL_FROM_START or PULL_FROM_END
     * @return whether the pull started a refresh
     */
    public final boolean performPull(Mode direction) {
        boolean fromStart = direction == Mode.PULL_FROM_START;
        if (refreshing || !allows(fromStart)) {
            return false;
        }
        refreshing = true;
        show(fromStart ? headerText : footerText, labels.refreshing);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null && fromStart) {
            onRefreshListener2.onPullDownToRefresh(this);
        } else if (onRefreshListener2 != null) {
            onRefreshListener2.onPullUpToRefresh(this);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return trackPull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return trackPull(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN && mode != Mode.DISABLED);
    }

    private boolean trackPull(MotionEvent event) {
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pulling == null && !refreshing && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && allows(true) && !refreshableView.canScrollVertically(-1)) {
                        pulling = Mode.PULL_FROM_START;
                    } else if (dy < 0 && allows(false) && !refreshableView.canScrollVertically(1)) {
                        pulling = Mode.PULL_FROM_END;
                    }
                }
                if (pulling != null) {
                    show(pulling == Mode.PULL_FROM_START ? headerText : footerText,
                            Math.abs(dy) > pullDistance ? labels.release : labels.pull);
                }
                return pulling != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling == null) {
                    return false;
                }
                Mode direction = pulling;
                pulling = null;
                onRefreshComplete();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dy) > pullDistance) {
                    performPull(direction);
                }
                return true;
            default:
                return pulling != null;
        }
    }

    private boolean allows(boolean fromStart) {
        return mode == Mode.BOTH || mode == (fromStart ? Mode.PULL_FROM_START : Mode.PULL_FROM_END);
    }

    private void show(TextView text, CharSequence label) {
        text.setText(labels.lastUpdated == null ? label : label + "\n" + labels.lastUpdated);
        text.setVisibility(VISIBLE);
    }

    private static TextView loadingText(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setVisibility(GONE);
        return text;
    }

    /**
     * The labels, shared by both loading texts.
     */
    private static final class Labels implements ILoadingLayout {

        CharSequence pull = "拉动刷新";
        CharSequence release = "松开刷新";
        CharSequence refreshing = "正在刷新...";
        CharSequence lastUpdated;

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdated = label;
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            pull = pullLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            refreshing = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            release = releaseLabel;
        }
    }
}
