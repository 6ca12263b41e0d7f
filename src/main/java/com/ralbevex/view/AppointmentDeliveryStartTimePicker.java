/*
 * Picks a delivery start time on three wheels (day, hour, minute), today or tomorrow, with hours
 * limited to 08 through 17. init must run after the layout is inflated, because it looks up the
 * wheels by id; it fills them from the given date and then attaches the listeners. Changing the
 * day wheel rebuilds the hour list through setWheel. getCalendar turns the current selections into
 * a Calendar built on the present clock.
 */
package com.ralbevex.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.ralbevex.hemaishop.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppointmentDeliveryStartTimePicker extends ConstraintLayout {
    /**
     * Shared by all instances and filled once in the static block; init and the listeners only
     * take subList views of these lists.
     */
    private static final List<String> DATE_LIST = new ArrayList<>();
    private static final List<String> HOUR_LIST = new ArrayList<>();
    private static final List<String> MINUTE_LIST = new ArrayList<>();
    private WheelView wheelDate;
    private WheelView wheelHour;
    private WheelView wheelMinute;
    /**
     * Hour of the date given to init. Today's hours are counted from it whenever today is chosen,
     * so they stay those init offered.
     */
    private int startHour;

    static {
        DATE_LIST.add("今天");
        DATE_LIST.add("明天");
        for (int i = 0; i < 24; i++) {
            // Two-digit strings such as "08", so that getCalendar can parse the selected item back
            // to an int.
            HOUR_LIST.add(String.format(Locale.getDefault(), "%02d", i));
        }
        for (int i = 0; i < 60; i++) {
            MINUTE_LIST.add(String.format(Locale.getDefault(), "%02d", i));
        }
    }

    public AppointmentDeliveryStartTimePicker(Context context) {
        super(context);

    }

    public AppointmentDeliveryStartTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppointmentDeliveryStartTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void init(Date date) {
        //根据小时数重置 时间列表 判断今天是否可选择
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        startHour = hour;
        List<String> dateList;
        List<String> hourList;
        // At 17:00 or later today is dropped and tomorrow gets the full window; for example, 17:30
        // gives only tomorrow with hours "08" to "17".
        if (hour >= 17) {
            dateList = DATE_LIST.subList(1, 2);
            hourList = HOUR_LIST.subList(8, 18);
        } else {
            dateList = DATE_LIST;
            // Offers the hours after the given one but not before 08; the end index 18 excludes
            // "18". For hour 10 this gives "11" to "17", for hour 3 "08" to "17", and for hour 16
            // only "17".
            hourList = HOUR_LIST.subList(Math.max(hour + 1, 8), 18);
        }
        wheelDate = findViewById(R.id.wheel_date);
        wheelDate.setOffset(2);
        wheelDate.setItems(dateList);
        wheelDate.setSeletion(0);

        wheelHour = findViewById(R.id.wheel_hour);
        wheelHour.setOffset(2);
        wheelHour.setItems(hourList);
        wheelHour.setSeletion(0);

        wheelMinute = findViewById(R.id.wheel_minute);
        wheelMinute.setOffset(2);
        wheelMinute.setItems(MINUTE_LIST);
        wheelMinute.setSeletion(0);

        // The listeners depend on all three wheel fields, so they must be attached after the
        // lookups above.
        initListener();
    }

    /**
     * Replaces the hour items and moves both the hour and minute wheels back to their first entry,
     * so a change of day never keeps an out-of-range selection.
     */
    private void setWheel(List<String> hour_data) {
        //刷新视图
        wheelHour = findViewById(R.id.wheel_hour);
        wheelHour.setItems(hour_data);
        wheelHour.setSeletion(0);

        wheelMinute = findViewById(R.id.wheel_minute);
        wheelMinute.setItems(MINUTE_LIST);
        wheelMinute.setSeletion(0);
    }

    private void initListener() {
        wheelDate.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                List<String> hour_data;
                getCalendar();
                if ("今天".equals(wheelDate.getSeletedItem())) {
                    // This reads the date passed to init, not the current clock, which may have
                    // passed 17:00 since; today is offered only when init's hour is before 17.
                    hour_data = HOUR_LIST.subList(Math.max(startHour + 1, 8), 18);
                    setWheel(hour_data);
                } else if ("明天".equals(wheelDate.getSeletedItem())) {
                    // Tomorrow always has the full 08 to 17 window, whatever the time given to
                    // init.
                    hour_data = HOUR_LIST.subList(8, 18);
                    setWheel(hour_data);
                }
            }
        });
        wheelHour.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                getCalendar();
            }
        });
        wheelMinute.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                getCalendar();
            }
        });
    }

    /**
     * Starts from the current clock, adds one day when tomorrow is selected, then overwrites the
     * hour and minute; seconds and milliseconds stay those of the moment of the call. Before init
     * the wheels are null, so the result is simply now. Picking "09" and "30" on tomorrow yields
     * tomorrow at 09:30.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (wheelDate != null) {
            if ("今天".equals(wheelDate.getSeletedItem())) {
            } else if ("明天".equals(wheelDate.getSeletedItem())) {
                calendar.add(Calendar.DATE, 1);
            }
        }
        if (wheelHour != null) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(wheelHour.getSeletedItem()));
        }
        if (wheelMinute != null) {
            calendar.set(Calendar.MINUTE, Integer.valueOf(wheelMinute.getSeletedItem()));
        }
        return calendar;
    }

    /**
     * Callbacks for cancelling the choice or confirming it with the chosen Calendar; nothing in
     * this class calls them.
     */
    public interface TimePickerListener {
        void onCancelSelectedTime();

        void onConfirmSelectedTime(Calendar calendar);
    }
}
