/*
 * Drives the merchant app's order screens end to end under Robolectric, against a backend the base
 * class provides. Each test logs in, opens an activity, waits for the asynchronous requests to
 * fill the views, then clicks rows, popups, calendar cells and pull-to-refresh gestures. It checks
 * texts, toasts, notifications, media players and the bytes written to a shadowed Bluetooth
 * printer. Orders are created and read on the server through placeOrder and listOrder, which both
 * go through call and fail the test on any non-zero result code. Network loss is produced by
 * stopping the server in the middle of a test.
 */
package com.ralbevex.hemaishop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.nimlib.sdk.NIMHost;
import com.ralbevex.ShopTestBase;
import com.ralbevex.bean.Order;
import com.ralbevex.bean.Printer;
import com.ralbevex.manager.PrinterManager;
import com.ralbevex.message.CustomAttachParser;
import com.ralbevex.message.server.ServerOrderAttachment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Orders: J26–J34 (today's, appointment, history, search, calendar, not credited, new-order push). */
public class OrderJobsTest extends ShopTestBase {

    /**
     * Bluetooth address shared by activatePrinter and printerSocket, so the device the app is told
     * to print to is the same one whose socket output the test reads.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * The captured printer bytes are decoded with this charset before the ticket is searched for
     * Chinese text, amounts and the order number.
     */
    private static final Charset GBK = Charset.forName("GBK");

    // J26
    @Test
    public void todaysOrdersByStatusRefreshLoadMoreAndDetail() {
        // The counts awaited below rely on the merchant's starting orders: two incoming, one
        // delivering and one completed; every later count is derived from these.
        loginApproved();
        MainActivity main = open(MainActivity.class);
        TextView incoming = main.findViewById(R.id.tv_incoming_order);
        // the three counts come from three requests
        waitFor(() -> "待配货(2)".equals(incoming.getText().toString())
                && "配送中(1)".equals(text(main, R.id.tv_delivery_order))
                && "已完成(1)".equals(text(main, R.id.tv_completed_order)));
        // The tab click only has to move the pager to index 2; the rows checked afterwards are
        // read from the pager's first child view.
        main.findViewById(R.id.tv_completed_order).performClick();
        ViewPager pager = main.findViewById(R.id.vp_order_list_container);
        assertEquals(2, pager.getCurrentItem());
        ListView list = listOf(pager.getChildAt(0));
        // Position 1, not 0, because the pull-to-refresh list keeps a header row at position 0,
        // the same row that rows() leaves out of its count.
        View row = row(list, 1);
        assertEquals("订单待配货", ((TextView) row.findViewById(R.id.tv_item_to_status)).getText().toString());
        // The 00:30 order: two goods, a remark.
        View remarked = row(list, 2);
        assertEquals("小白菜+土豆", ((TextView) remarked.findViewById(R.id.tv_item_to_goods)).getText().toString());
        assertEquals("14.50元", ((TextView) remarked.findViewById(R.id.tv_item_to_total)).getText().toString());
        // A row click shows a toast and the detail popup; the popup's recycler holds one item per
        // good, so an order of two goods gives a count of 2.
        list.performItemClick(remarked, 2, 0);
        assertEquals("可按返回键退出弹框", latestToast());
        View popup = latestPopup().getContentView();
        assertEquals("备注：要嫩一点的", ((TextView) popup.findViewById(R.id.tv_remark)).getText().toString());
        assertEquals(2, ((RecyclerView) popup.findViewById(R.id.recycler_pop_order))
                .getAdapter().getItemCount());
        // The popup is dismissed so that later latestPopup calls cannot return this stale window.
        latestPopup().dismiss();

        // 19 new orders: pull down shows the first 20 of 21, pull up brings the last.
        for (int i = 0; i < 19; i++) {
            placeOrder("1002:1", "");
        }
        // The refreshable ListView's parent is the pull-to-refresh wrapper that accepts the
        // simulated gestures.
        PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
        assertTrue(pull.performPull(Mode.PULL_FROM_START));
        waitFor(() -> "待配货(21)".equals(incoming.getText().toString()));
        assertEquals(20, rows(list));
        assertTrue(pull.performPull(Mode.PULL_FROM_END));
        waitFor(() -> rows(list) == 21);
        // With all 21 rows loaded the list no longer takes a pull up, so performPull returns
        // false.
        assertFalse(pull.performPull(Mode.PULL_FROM_END));
    }

    // J27
    @Test
    public void printTodaysOrderOnServerAndBluetoothPrinter() throws Exception {
        loginApproved();
        // The printer is activated before the screen opens, and printerOutput is started before
        // the print, so the app finds an active printer and the test is already reading when bytes
        // arrive.
        activatePrinter();
        CompletableFuture<byte[]> printed = printerOutput();
        // Two goods in the same comma-separated form the other tests use; the ticket is later
        // expected to show 10.00元 as this order's amount.
        String sn = placeOrder("1001:2,1005:1.5", "");
        MainActivity main = open(MainActivity.class);
        // Three incoming orders means the two starting ones plus the new one have loaded.
        waitFor(() -> "待配货(3)".equals(text(main, R.id.tv_incoming_order)));
        ListView list = listOf(((ViewPager) main.findViewById(R.id.vp_order_list_container)).getChildAt(0));
        // The row is found by order number rather than position, since the test does not rely on
        // where the new order is sorted.
        clickOrder(list, sn);
        latestPopup().getContentView().findViewById(R.id.btn_pop_order_unpaid).performClick();
        waitFor(() -> "打印订单成功！".equals(latestToast()));
        // Waits at most five seconds for the stream to close; a print that never closes it makes
        // this line throw a timeout.
        String ticket = new String(printed.get(5, TimeUnit.SECONDS), GBK);
        assertTrue(ticket.startsWith("\u001b@"));
        assertTrue(ticket.contains("菜场到家#"));
        assertTrue(ticket.contains(sn));
        assertTrue(ticket.contains("10.00元"));
        // Printing also marks the order confirmed on the server, checked here through the
        // merchant's history list.
        assertEquals("1", listOrder(sn).get("is_confirm").getAsString());
    }

    // J27: no printer, printer not reachable, no network; only today's incoming orders print.
    @Test
    public void printTodaysOrderFailures() throws Exception {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        // Waiting for the delivering count ensures the second page's list is filled before its
        // first row is clicked.
        waitFor(() -> "配送中(1)".equals(text(main, R.id.tv_delivery_order)));
        ViewPager pager = (ViewPager) main.findViewById(R.id.vp_order_list_container);
        ListView delivering = listOf(pager.getChildAt(1));
        delivering.performItemClick(row(delivering, 1), 1, 0);
        // A delivering order's popup keeps its print button only as invisible, not gone, so the
        // layout is unchanged.
        assertEquals(View.INVISIBLE, latestPopup().getContentView().findViewById(R.id.btn_pop_order_unpaid).getVisibility());
        latestPopup().dismiss();

        ListView incoming = listOf(pager.getChildAt(0));
        // printFromPopup opens row 1, so the incoming list must have at least one order first.
        waitFor(() -> rows(incoming) > 0);
        printFromPopup(incoming);
        // With no activated printer the failure toast is shown at once, so it is read without
        // waiting.
        assertEquals("打印订单失败，打印机未连接", latestToast());

        activatePrinter();
        // Closing the test's socket for the device leaves the app's write with no reader, which
        // must end in the generic print failure toast.
        printerSocket().close(); // the printer does not answer
        printFromPopup(incoming);
        waitFor(() -> "打印订单失败！".equals(latestToast()));

        // With the server stopped the print request cannot reach the backend, and the
        // network-specific failure toast is awaited.
        server.stop();
        printFromPopup(incoming);
        waitFor(() -> "网络不给力，打印订单失败！".equals(latestToast()));
    }

    // J27: the printer is dropped while the print data is on its way: the print fails.
    @Test
    public void printTodaysOrderFailsWhenPrinterIsDropped() {
        loginApproved();
        activatePrinter();
        MainActivity main = open(MainActivity.class);
        waitFor(() -> "待配货(2)".equals(text(main, R.id.tv_incoming_order)));
        printFromPopup(listOf(((ViewPager) main.findViewById(R.id.vp_order_list_container)).getChildAt(0)));
        // The printer is removed right after the print button is pressed, while the print is under
        // way, and the failure toast must still appear.
        PrinterManager.getInstance().removePrinter(PRINTER); // as the printer list does once it is unpaired
        waitFor(() -> "打印订单失败！".equals(latestToast()));
    }

    // J28
    @Test
    public void appointmentOrdersAndBadge() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        TextView badge = main.findViewById(R.id.tv_appointment_order_count);
        // The main screen badge shows the number of appointment orders still to print, two at the
        // start.
        waitFor(() -> "2".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        main.findViewById(R.id.tv_appointment_order).performClick();
        // The started intent is reused to open the next activity, so any extras it carries reach
        // the screen under test.
        Intent next = nextStarted(main);
        assertEquals(AppointmentOrderActivity.class.getName(), next.getComponent().getClassName());

        AppointmentOrderActivity appointments = open(AppointmentOrderActivity.class, next).get();
        // Appointment orders have a fourth tab, the to-print one, before the usual three; at the
        // start they count 2, 1, 0 and 0.
        waitFor(() -> "待打印(2)".equals(text(appointments, R.id.tv_printing_order))
                && "待配货(1)".equals(text(appointments, R.id.tv_incoming_order))
                && "配送中(0)".equals(text(appointments, R.id.tv_delivery_order))
                && "已完成(0)".equals(text(appointments, R.id.tv_completed_order)));
        ViewPager pager = appointments.findViewById(R.id.vp_order_list_container);
        ListView printing = listOf(pager.getChildAt(0));
        View row = row(printing, 1);
        assertEquals("订单待打印", ((TextView) row.findViewById(R.id.tv_item_to_status)).getText().toString());
        printing.performItemClick(row, 1, 0);
        TextView serviceTime = latestPopup().getContentView().findViewById(R.id.tv_appointment_order_time);
        // The popup of an appointment order shows its booked delivery time, which the ticket later
        // repeats.
        assertEquals("预约送达时间：明天 09:00", serviceTime.getText().toString());
        // Unlike a delivering order, an order waiting to be printed keeps its print button
        // visible.
        assertEquals(View.VISIBLE, latestPopup().getContentView().findViewById(R.id.btn_pop_order_unpaid).getVisibility());
    }

    // J29
    @Test
    public void printAndConfirmAppointmentOrder() throws Exception {
        loginApproved();
        activatePrinter();
        CompletableFuture<byte[]> printed = printerOutput();
        AppointmentOrderActivity appointments = open(AppointmentOrderActivity.class);
        waitFor(() -> "待打印(2)".equals(text(appointments, R.id.tv_printing_order)));
        ListView printing = listOf(((ViewPager) appointments.findViewById(R.id.vp_order_list_container)).getChildAt(0));
        // The first appointment order is printed from its popup, with the printer active and the
        // output being read.
        printFromPopup(printing);
        waitFor(() -> "订单打印成功".equals(latestToast()));
        // A printed appointment order moves from the to-print tab to the incoming tab: 2 becomes 1
        // and 1 becomes 2.
        waitFor(() -> "待打印(1)".equals(text(appointments, R.id.tv_printing_order))
                && "待配货(2)".equals(text(appointments, R.id.tv_incoming_order)));
        String ticket = new String(printed.get(5, TimeUnit.SECONDS), GBK);
        // The ticket carries the appointment line and the customer name from the backend's
        // starting data.
        assertTrue(ticket.contains("预约单:明天 09:00"));
        assertTrue(ticket.contains("吴十"));
    }

    // J29: without a printer the order is still confirmed; with none left to print the badge hides.
    @Test
    public void confirmAppointmentOrdersWithoutPrinter() {
        loginApproved();
        AppointmentOrderActivity appointments = open(AppointmentOrderActivity.class);
        waitFor(() -> "待打印(2)".equals(text(appointments, R.id.tv_printing_order)));
        ListView printing = listOf(((ViewPager) appointments.findViewById(R.id.vp_order_list_container)).getChildAt(0));
        printFromPopup(printing);
        // Without a printer the failure toast is shown, yet the order is still confirmed and
        // leaves the to-print tab.
        assertEquals("打印订单失败，打印机未连接", latestToast());
        waitFor(() -> "待打印(1)".equals(text(appointments, R.id.tv_printing_order)));
        printFromPopup(printing);
        // After both are confirmed the to-print tab is 0 and the incoming tab holds the first
        // incoming order plus the two confirmed ones, 3.
        waitFor(() -> "待打印(0)".equals(text(appointments, R.id.tv_printing_order)));
        waitFor(() -> "待配货(3)".equals(text(appointments, R.id.tv_incoming_order)));

        // The main screen is reopened so its badge is loaded anew; with nothing left to print it
        // must be gone, not just empty.
        MainActivity main = open(MainActivity.class);
        TextView badge = main.findViewById(R.id.tv_appointment_order_count);
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    // J30
    @Test
    public void orderHistoryByMonth() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        // The order-list tab's views appear only after its fragment is attached, hence the wait
        // before clicking into the history.
        main.findViewById(R.id.tv_main_orderList).performClick();
        waitFor(() -> main.findViewById(R.id.tv_orders) != null);
        main.findViewById(R.id.tv_orders).performClick();
        Intent next = nextStarted(main);
        assertEquals(OrdersActivity.class.getName(), next.getComponent().getClassName());

        OrdersActivity orders = open(OrdersActivity.class, next).get();
        PullToRefreshListView pull = orders.findViewById(R.id.plv_fragment_order);
        ListView months = pull.getRefreshableView();
        List<String> expected = new ArrayList<>();
        // One month row is expected per distinct month among today, yesterday, two days ago and 35
        // days ago. On the 2nd of a month, for example, the first two fall in the current month,
        // the third in the previous one and the last two months back, giving three rows.
        for (int day : new int[] {0, -1, -2, -35}) {
            // The first seven characters of an ISO date are the year and month, as the month rows
            // show them.
            String month = LocalDate.now().plusDays(day).toString().substring(0, 7);
            if (!expected.contains(month)) {
                expected.add(month);
            }
        }
        waitFor(() -> rows(months) == expected.size());
        assertEquals(View.GONE, orders.findViewById(R.id.tv_empty).getVisibility());
        String timedOut = LocalDate.now().minusDays(2).toString().substring(0, 7);
        // Adding 1 to the month's index skips the list's header row.
        View monthRow = row(months, 1 + expected.indexOf(timedOut));
        assertEquals(timedOut, ((TextView) monthRow.findViewById(R.id.tv_item_months_bill_time)).getText().toString());
        ListView inner = monthRow.findViewById(R.id.slv_item_months_bill);
        // The inner list of the month two days back is scanned for the timed-out order; if several
        // match, the popup of the last one clicked is the one checked.
        for (int i = 0; i < inner.getAdapter().getCount(); i++) {
            View order = inner.getAdapter().getView(i, null, inner);
            if ("支付超时".equals(((TextView) order.findViewById(R.id.tv_item_to_status)).getText().toString())) {
                inner.performItemClick(order, i, 0);
            }
        }
        View popup = latestPopup().getContentView();
        assertEquals("订单超时", ((TextView) popup.findViewById(R.id.tv_pop_order)).getText().toString());
        assertEquals("4.00元", ((TextView) popup.findViewById(R.id.tv_pop_order_total1)).getText().toString());
    }

    // J30: a pull up ends its refresh, also without network; coming back from the search screen shows the first page.
    @Test
    public void orderHistoryPullUpEndsAndReturnShowsFirstPage() {
        loginApproved();
        // The server is stopped before the screen opens, so the first load and the pull up both
        // fail.
        server.stop();
        ActivityController<OrdersActivity> controller = open(OrdersActivity.class, new Intent(app, OrdersActivity.class));
        PullToRefreshListView pull = controller.get().findViewById(R.id.plv_fragment_order);
        assertTrue(pull.performPull(Mode.PULL_FROM_END));
        // The pull must end its refresh even when the request fails, or this wait would time out.
        waitFor(() -> !pull.isRefreshing());
        assertEquals("网络不给力", latestToast());

        // With the backend back, a second pull up must also end, and then the search button is
        // pressed.
        startBackend();
        assertTrue(pull.performPull(Mode.PULL_FROM_END));
        waitFor(() -> !pull.isRefreshing());
        controller.get().findViewById(R.id.iv_main_search).performClick();
        // Leaving for the search screen and coming back is replayed as pause, stop, restart and
        // resume; the list must have an adapter again and the empty view must stay gone.
        controller.pause().stop().restart().resume();
        waitFor(() -> pull.getRefreshableView().getAdapter() != null);
        assertEquals(View.GONE, controller.get().findViewById(R.id.tv_empty).getVisibility());
    }

    // J31
    @Test
    public void searchOrderByNumber() {
        loginApproved();
        OrdersActivity orders = open(OrdersActivity.class);
        orders.findViewById(R.id.iv_main_search).performClick();
        Intent next = nextStarted(orders);
        assertEquals(SearchOrderActivity.class.getName(), next.getComponent().getClassName());
        // The order is placed after the search screen is started but before it opens, so it exists
        // on the server by the time it is searched for.
        String sn = placeOrder("1004:2", "");

        SearchOrderActivity search = open(SearchOrderActivity.class, next).get();
        EditText field = search.findViewById(R.id.et_searcha_order);
        View button = search.findViewById(R.id.tv_search_order_search);
        // An empty field is refused at once with a toast, without any request.
        button.performClick();
        assertEquals("请输入订单后搜索", latestToast());
        // A number that matches no order yields a toast after the request, and the result area
        // stays hidden.
        field.setText("1999");
        button.performClick();
        waitFor(() -> "无可查询订单".equals(latestToast()));
        assertEquals(View.GONE, search.findViewById(R.id.ll_search_order_result).getVisibility());

        field.setText(sn);
        button.performClick();
        waitFor(() -> search.findViewById(R.id.ll_search_order_result).getVisibility() == View.VISIBLE);
        ListView months = ((PullToRefreshListView) search.findViewById(R.id.lv_search_order)).getRefreshableView();
        // A found order is shown inside a single month row, with exactly one order in that month's
        // inner list.
        waitFor(() -> rows(months) == 1);
        ListView inner = row(months, 1).findViewById(R.id.slv_item_months_bill);
        assertEquals(1, inner.getAdapter().getCount());
        View order = inner.getAdapter().getView(0, null, inner);
        assertEquals(sn, ((TextView) order.findViewById(R.id.tv_item_to_id)).getText().toString());
        assertEquals("5.00元", ((TextView) order.findViewById(R.id.tv_item_to_total)).getText().toString());
    }

    // J32
    @Test
    public void oneDaysOrdersFromCalendar() {
        loginApproved();
        OrdersActivity orders = open(OrdersActivity.class);
        orders.findViewById(R.id.tv_select_date).performClick();
        LocalDate today = LocalDate.now();
        // The calendar popup opened by the date button is searched for today's cell, which is
        // clicked like a tap.
        clickDay(latestPopup(), today);
        Intent next = nextStarted(orders);
        assertEquals(CalendarSearchOrderActivity.class.getName(), next.getComponent().getClassName());
        // The chosen day is passed to the next screen as an ISO date in the time extra.
        assertEquals(today.toString(), next.getStringExtra("time"));

        CalendarSearchOrderActivity day = open(CalendarSearchOrderActivity.class, next).get();
        assertEquals(today.toString(), text(day, R.id.tv_calendar_title));
        ListView list = day.findViewById(R.id.lv_calendar_search_order);
        // This list is a plain ListView without a header, so the seven orders of today fill
        // positions 0 to 6.
        assertEquals(7, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("订单完成", ((TextView) latestPopup().getContentView().findViewById(R.id.tv_pop_order)).getText().toString());
        latestPopup().dismiss();

        // Picking again refreshes in place: a day of the same year without orders.
        LocalDate other = today.getDayOfYear() < today.lengthOfYear() ? today.plusDays(1) : today.minusDays(3);
        // other is tomorrow unless today is the year's last day, in which case it is three days
        // back; on day 365 of a 365-day year it is day 362, so the pick stays in the same year.
        // Picking it in the popup reopened from this screen must refresh the title and list in
        // place.
        day.findViewById(R.id.iv_calendar_search).performClick();
        clickDay(latestPopup(), other);
        waitFor(() -> other.toString().equals(text(day, R.id.tv_calendar_title)));
        assertEquals(0, list.getAdapter().getCount());
    }

    // J33
    @Test
    public void ordersNotYetCredited() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        // The mine tab's fragment views appear only after it is attached, hence the wait for the
        // amount row.
        main.findViewById(R.id.tv_main_mine).performClick();
        waitFor(() -> main.findViewById(R.id.rl_in_processing_amount) != null);
        main.findViewById(R.id.rl_in_processing_amount).performClick();
        Intent next = nextStarted(main);
        assertEquals(DeliveringOrderActivity.class.getName(), next.getComponent().getClassName());

        DeliveringOrderActivity delivering = open(DeliveringOrderActivity.class, next).get();
        assertEquals("未到账", text(delivering, R.id.tv_title));
        ListView list = ((PullToRefreshListView) delivering.findViewById(R.id.plv_mine_order)).getRefreshableView();
        // Six orders are not yet credited at the start.
        waitFor(() -> rows(list) == 6);
        // While the list has rows, the empty view is invisible.
        assertEquals(View.INVISIBLE, delivering.findViewById(R.id.ll_empty).getVisibility());
        // Every delivering row is clicked in turn, so the popup checked next is the one of the
        // last delivering row.
        for (int i = 1; i <= 6; i++) {
            View row = row(list, i);
            if ("配送中".equals(((TextView) row.findViewById(R.id.tv_item_to_status)).getText().toString())) {
                list.performItemClick(row, i, 0);
            }
        }
        assertEquals("订单配送中", ((TextView) latestPopup().getContentView().findViewById(R.id.btn_pop_order_unpaid))
                .getText().toString());
        latestPopup().dismiss();

        // Once every order is delivered, a pull down leaves the empty view.
        for (int i = 1; i <= 6; i++) {
            // Positions 1 to 6 skip the header row; each order is moved to status "3" directly on
            // the server, which the app only sees after the next pull.
            call("Order.UpdateOrderStatus", "order_sn", ((Order) list.getAdapter().getItem(i)).getOrder_sn(), "status", "3");
        }
        assertTrue(((PullToRefreshListView) list.getParent()).performPull(Mode.PULL_FROM_START));
        // After the pull down the list has no rows left and the empty view becomes visible.
        waitFor(() -> rows(list) == 0);
        assertEquals(View.VISIBLE, delivering.findViewById(R.id.ll_empty).getVisibility());
    }

    // J33: a pull down without network ends its refresh.
    @Test
    public void ordersNotYetCreditedWithoutNetwork() {
        loginApproved();
        PullToRefreshListView pull = open(DeliveringOrderActivity.class).findViewById(R.id.plv_mine_order);
        // The full load is awaited before the server stops, so the pull down runs with rows
        // already shown.
        waitFor(() -> rows(pull.getRefreshableView()) == 6);
        server.stop();
        assertTrue(pull.performPull(Mode.PULL_FROM_START));
        // A failed pull down must end its refresh and show the network toast.
        waitFor(() -> !pull.isRefreshing());
        assertEquals("网络不给力", latestToast());
    }

    // J34
    @Test
    public void newOrderPushRingsNotifiesRefreshesAndPrints() throws Exception {
        // Every media source reports a 500 ms duration with no preparation delay, so the ring can
        // be prepared and played right away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The shadow of each MediaPlayer the app creates is collected, so the test can count
        // players and inspect their source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        loginApproved();
        activatePrinter();
        CompletableFuture<byte[]> printed = printerOutput();
        MainActivity main = open(MainActivity.class);
        waitFor(() -> "待配货(2)".equals(text(main, R.id.tv_incoming_order)));

        String sn = placeOrder("1002:2", "");
        // The push is stamped with the current time; a push older than that is dropped, as the
        // push rules test shows.
        NIMHost.receiveMessage("server", push("0", sn), System.currentTimeMillis());
        waitFor(() -> "待配货(3)".equals(text(main, R.id.tv_incoming_order)));
        // Exactly one player is created for the push, and it plays the app's raw notification
        // sound.
        assertEquals(1, players.size());
        assertEquals(R.raw.notification, players.get(0).getSourceResId());
        // The notification is looked up by the id the app posts new-order notices under; its text
        // and the activity its tap opens are checked.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0x3e8);
        assertEquals("您有新订单了", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A type "0" push also prints the new order on its own, without any click.
        waitFor(() -> "打印订单成功！".equals(latestToast()));
        assertTrue(new String(printed.get(5, TimeUnit.SECONDS), GBK).contains(sn));
    }

    // J34: a ring that fails with a player error is let go, and the app stays up.
    @Test
    public void newOrderPushRingErrorReleasesPlayer() {
        ShadowMediaPlayer.MediaInfo ring = new ShadowMediaPlayer.MediaInfo(500, 0);
        // The player fails with an unknown error 100 ms into the 500 ms ring.
        ring.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> ring);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        loginApproved();
        NIMHost.receiveMessage("server", push("1", placeOrder("1002:2", "")), System.currentTimeMillis());
        // Idling the main looper runs the push handling, so the player exists before its shadow is
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        // as on a device, a call that the player's state does not allow throws
        players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Idling past both the error offset and the full duration lets the error path run; the
        // player must end released, the END state reached after release.
        idleFor(1000);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    // J34: a stale push is dropped; a push of type "1" refreshes the lists and the badge but prints nothing.
    @Test
    public void newOrderPushRules() {
        loginApproved();
        MainActivity main = open(MainActivity.class);
        TextView badge = main.findViewById(R.id.tv_appointment_order_count);
        waitFor(() -> "2".equals(badge.getText().toString()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        String sn = placeOrder("1004:1", "明天 10:00");
        // The push is stamped a minute in the past, so it is dropped: no notification, and the
        // badge stays at 2.
        NIMHost.receiveMessage("server", push("1", sn), System.currentTimeMillis() - 60_000);
        // Idling first lets any pending handling run before the absence of effects is asserted.
        idleFor(1000);
        assertNull(shadowOf(manager).getNotification(0x3e8));
        assertEquals("2", badge.getText().toString());

        // The same push with the current time is handled: the badge becomes 3 and the notification
        // is posted.
        NIMHost.receiveMessage("server", push("1", sn), System.currentTimeMillis());
        waitFor(() -> "3".equals(badge.getText().toString()));
        assertTrue(shadowOf(manager).getNotification(0x3e8) != null);
        // A type "1" push prints nothing, so the order stays unconfirmed on the server.
        assertEquals("0", listOrder(sn).get("is_confirm").getAsString());
        // The order message writes itself back with its own type, so it reads back as an order.
        CustomAttachParser parser = new CustomAttachParser();
        // The push is parsed, written back to JSON and parsed again; the second result must still
        // be an order attachment.
        assertTrue(parser.parse(parser.parse(push("1", sn)).toJson(false)) instanceof ServerOrderAttachment);
    }

    // J26, J28: the lists tell of a lost network.
    @Test
    public void orderListsWithoutNetwork() {
        loginApproved();
        AppointmentOrderActivity appointments = open(AppointmentOrderActivity.class);
        waitFor(() -> "待打印(2)".equals(text(appointments, R.id.tv_printing_order)));
        // The server stops only after the first load, so two rows are already on screen.
        server.stop();
        ListView list = listOf(((ViewPager) appointments.findViewById(R.id.vp_order_list_container)).getChildAt(0));
        PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
        assertTrue(pull.performPull(Mode.PULL_FROM_START));
        waitFor(() -> "网络不给力".equals(latestToast()));
        // By the time the network toast shows, the refresh has ended and the two earlier rows are
        // kept.
        assertFalse(pull.isRefreshing());
        assertEquals(2, rows(list));
    }

    // J26, J28: after a first load lost to the network only a pull down is offered, and it lists the orders
    @Test
    public void orderListsAfterAFirstLoadWithoutNetwork() {
        loginApproved();
        // The screen is opened with its first load lost to the network, so the list has not been
        // filled yet.
        AppointmentOrderActivity appointments = openOffline(AppointmentOrderActivity.class);
        ListView list = listOf(((ViewPager) appointments.findViewById(R.id.vp_order_list_container)).getChildAt(0));
        PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
        // A pull up is refused while a pull down is accepted, and it fills the list with the two
        // orders to print.
        assertFalse(pull.performPull(Mode.PULL_FROM_END));
        assertTrue(pull.performPull(Mode.PULL_FROM_START));
        waitFor(() -> rows(list) == 2);
    }

    // ---- helpers ----

    private static ListView listOf(View orderListView) {
        // Each order page holds a pull-to-refresh view with id list_view; the returned ListView is
        // the one whose adapter has the rows, header and footer included.
        return ((PullToRefreshListView) orderListView.findViewById(R.id.list_view)).getRefreshableView();
    }

    /** Rows of a pull-to-refresh list, its empty header and footer rows left out. */
    private static int rows(ListView list) {
        // A null adapter, as before a first load, counts as 0 rows; otherwise an adapter of 22
        // with one header and one footer counts as 20.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int position) {
        // A fresh view is built from the adapter with no convertView, so positions include the
        // header; it carries the same bound texts as the row on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private void clickOrder(ListView list, String sn) {
        // Every adapter position is checked; header and footer items are not Order objects and are
        // skipped, the first match is clicked, and a missing number fails with an error naming it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Order && sn.equals(((Order) item).getOrder_sn())) {
                list.performItemClick(row(list, i), i, 0);
                return;
            }
        }
        throw new AssertionError("no row for " + sn);
    }

    /** Opens the first row's detail popup and presses its print button. */
    private void printFromPopup(ListView list) {
        // Position 1 is the first order after the header.
        list.performItemClick(row(list, 1), 1, 0);
        latestPopup().getContentView().findViewById(R.id.btn_pop_order_unpaid).performClick();
    }

    private PopupWindow latestPopup() {
        // Idling the main looper first lets a popup posted by the previous click be shown before
        // the latest window is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Clicks the calendar's cell of the day, as a finger would. */
    private static void clickDay(PopupWindow popup, LocalDate date) {
        // A missing or disabled cell for the date fails the test rather than clicking nothing.
        View cell = findDay(popup.getContentView(), date);
        if (cell == null) {
            throw new AssertionError("no cell for " + date);
        }
        cell.performClick();
        // Idling runs the click's handlers, such as starting the next activity or reloading the
        // list, before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findDay(View view, LocalDate date) {
        // Day cells are recognised by their simple class name; each one's date is read by
        // reflection through getDate, then getYear, getMonth and getDay.
        if (view.getClass().getSimpleName().equals("DayView")) {
            Object day = ReflectionHelpers.callInstanceMethod(view, "getDate");
            int year = ReflectionHelpers.callInstanceMethod(day, "getYear");
            int month = ReflectionHelpers.callInstanceMethod(day, "getMonth");
            int dayOfMonth = ReflectionHelpers.callInstanceMethod(day, "getDay");
            // The cell's month is compared after adding 1, so a cell month of 0 matches a date
            // month value of 1; a disabled cell with the right date gives null, so the search goes
            // on.
            return year == date.getYear() && month + 1 == date.getMonthValue() && dayOfMonth == date.getDayOfMonth()
                    && view.isEnabled() ? view : null;
        }
        // The search is depth-first over the children, and the first matching cell found is
        // returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The seeded printer paired and chosen, as the printer screens leave it. */
    private void activatePrinter() {
        // Both Bluetooth permissions are granted so the app's permission checks for connecting and
        // scanning pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Printer printer = new Printer(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER));
        PrinterManager.getInstance().savePrinter(printer);
        // The printer is both saved to the list and set as the activated one; the print paths look
        // for the activated printer.
        PrinterManager.getInstance().saveActivatedPrinter(printer);
    }

    private static BluetoothSocket printerSocket() throws IOException {
        // The socket is built for the printer's address with a fixed service UUID, and its shadow
        // exposes what is written to it.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Everything the app writes to the printer's socket, until it closes the stream. */
    private static CompletableFuture<byte[]> printerOutput() throws IOException {
        // The sink yields the bytes written to the socket's output stream, read on a separate
        // thread because a read blocks until data or the end of the stream.
        InputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        CompletableFuture<byte[]> bytes = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            try {
                // Reading stops only at -1, the end of the stream, so the future completes only
                // after the writer closes it.
                for (int n; (n = sink.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                bytes.complete(out.toByteArray());
            } catch (IOException e) {
                // A read error completes the future exceptionally, so the caller's get throws
                // instead of waiting for its timeout.
                bytes.completeExceptionally(e);
            }
        });
        // The reader is a daemon, so one still blocked at the end of a test does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }

    private static String push(String type, String sn) {
        // For example, push("0", "123") gives a message of type 1000 whose data holds type "0" and
        // order_sn "123".
        return "{\"type\":1000,\"data\":{\"type\":\"" + type + "\",\"order_sn\":\"" + sn + "\"}}";
    }

    /** A customer orders from merchant 1 (the backend's customer side); answers the order number. */
    private String placeOrder(String goods, String serviceTime) {
        // The service time is empty for an order to deliver now and holds a text such as 明天 10:00
        // for an appointment; the call's info is the new order number.
        return call("Order.PlaceOrder", "pid", "1", "goods", goods, "service_time", serviceTime).getAsString();
    }

    /** The order as merchant 1's order history on the server shows it. */
    private JsonObject listOrder(String sn) {
        // Only the first page of 20 is read; its list holds months, each with its own list of
        // orders, and an order not found there fails the test.
        for (JsonElement month : call("Order.GetListOrder", "pid", "1", "page", "1", "limit", "20")
                .getAsJsonObject().getAsJsonArray("list")) {
            for (JsonElement order : month.getAsJsonObject().getAsJsonArray("list")) {
                if (sn.equals(order.getAsJsonObject().get("order_sn").getAsString())) {
                    return order.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no order " + sn);
    }

    private JsonElement call(String service, String... params) {
        JsonObject data = backend(service, params);
        // The whole response is used as the failure message, so a non-zero code shows what the
        // backend answered.
        assertEquals(data.toString(), 0, data.get("code").getAsInt());
        return data.get("info");
    }
}
