/*
 * Makes a frame layout that the user drags around inside its parent by touch. A touch that is
 * released within the system touch slop of where it went down is turned into a click.
 * onFinishInflate fills the static slop value, which all instances share, and onTouchEvent keeps
 * per-gesture offsets in fields between ACTION_DOWN, ACTION_MOVE and ACTION_UP.
 */
package com.ralbevex.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralbevex.utils.ScreenUtils;

public class DraggableView extends FrameLayout{

    private static float TOUCH_SLOP;
    private static int NAV_BAR_HEIGHT ;

    public DraggableView(@NonNull Context context) {
        super(context);
    }

    public DraggableView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Static, so the last inflated instance sets it for all of them. Before any inflation it
        // is 0, and only a release at exactly the down point counts as a click.
        TOUCH_SLOP = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        NAV_BAR_HEIGHT = ScreenUtils.getNavigationBarHeight(getContext());
    }

    /**
     * dX and dY hold the offset from the finger to the view's position during a drag, and on
     * release they are reused for the finger's displacement. origX and origY hold the raw down
     * point.
     */
    private float dX;
    private float dY;
    private float origX;
    private float origY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because event coordinates relative to this view
                // shift as the view moves. For example, with the view at x 100 and the finger at
                // raw 150, dX is -50; once the finger reaches raw 200, setX gives 150.
                dX = getX() - ev.getRawX();
                dY = getY() - ev.getRawY();
                origX = ev.getRawX();
                origY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Compares squared distances to avoid a square root. For example, with a slop of
                // 8, a release 5 right and 6 down gives 25 + 36 = 61, which is at most 64, so it
                // counts as a click.
                dX = origX - ev.getRawX();
                dY = origY - ev.getRawY();
                if (dX * dX + dY * dY <= TOUCH_SLOP * TOUCH_SLOP){
                    this.performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                ViewGroup parent = (ViewGroup) getParent();
                // Without a parent there are no bounds, so the view follows the finger freely.
                if (parent == null){
                    setX(ev.getRawX() + dX);
                    setY(ev.getRawY() + dY);
                    break;
                }

                // Each axis is checked on its own, so a drag blocked horizontally still moves
                // vertically. A move that would come within 20 of a parent edge leaves that
                // coordinate unchanged instead of clamping it. For example, with a parent width of
                // 1000 and a view width of 200, x must stay above 20 and below 780.
                if (ev.getRawX() + dX > 20&& ev.getRawX() + getWidth() + dX < parent.getWidth() - 20){
                    setX(ev.getRawX() + dX);
                }
                if (ev.getRawY() + dY > 20 && ev.getRawY() + getHeight() + dY  < parent.getHeight() -  20){
                    setY(ev.getRawY() + dY);
                }
                break;
            default:
                // Every action, including ones not handled here, is consumed so the view keeps
                // receiving the rest of the gesture.
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
