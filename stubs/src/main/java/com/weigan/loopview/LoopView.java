// Stand-in for the LoopView library (com.weigan.loopview): a wheel picker over a list of strings.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected item sits in the middle row. Dragging turns the wheel one item per row height; when the
 * finger lifts the wheel settles on the middle item and the listener is told its index. It wraps
 * around unless setNotLoop() was called.
 */
public class LoopView extends View {

    private static final int VISIBLE_ROWS = 7;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final float rowHeight;
    private List<String> items = new ArrayList<>();
    private int selectedItem;
    private boolean loop = true;
    private OnItemSelectedListener listener;
    private float dragOffset;
    private float lastY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.LTGRAY);
        rowHeight = textSize * 2.5f;
    }

    public void setNotLoop() {
        loop = false;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = new ArrayList<>(items);
        selectedItem = Math.max(0, Math.min(selectedItem, this.items.size() - 1));
        dragOffset = 0;
        invalidate();
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        if (position >= 0 && position < items.size()) {
            selectedItem = position;
            invalidate();
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, linePaint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, linePaint);
        int size = items.size();
        for (int row = -VISIBLE_ROWS / 2 - 1; row <= VISIBLE_ROWS / 2 + 1 && size > 0; row++) {
            int index = selectedItem + row;
            if (loop) {
                index = ((index % size) + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            float y = centerY + row * rowHeight + dragOffset;
            textPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(items.get(index), centerX, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // dragging down brings the items above into the middle
                while (dragOffset > rowHeight / 2) {
                    if (!turn(-1)) {
                        dragOffset = rowHeight / 2;
                        break;
                    }
                    dragOffset -= rowHeight;
                }
                while (dragOffset < -rowHeight / 2) {
                    if (!turn(1)) {
                        dragOffset = -rowHeight / 2;
                        break;
                    }
                    dragOffset += rowHeight;
                }
                invalidate();
                return true;
            // When the finger lifts, the wheel snaps at once to the middle item and reports it,
            // with no fling. The library's LoopView keeps scrolling with inertia and reports the
            // item only after it stops.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                if (listener != null && !items.isEmpty()) {
                    listener.onItemSelected(selectedItem);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private boolean turn(int step) {
        int size = items.size();
        int index = selectedItem + step;
        if (loop && size > 0) {
            index = ((index % size) + size) % size;
        }
        if (index < 0 || index >= size) {
            return false;
        }
        selectedItem = index;
        return true;
    }
}
