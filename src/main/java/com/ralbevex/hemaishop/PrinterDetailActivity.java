/*
 * Shows one Bluetooth printer passed in through start(), and lets the user rename it, make it the
 * activated printer and send a fixed test receipt. initView reads the device, then asks
 * PrinterManager for its stored record and for the activated printer to fill the name, alias and
 * switch. When the adapter is enabled, tapping the test row hands a PrintRunnable to the networkIO
 * executor and shows a progress dialog. The runnable connects an RFCOMM socket, stores its output
 * stream in a shared field and calls send(), which points PrintUtils at that stream, writes the
 * receipt through print() and dismisses the dialog on the main thread.
 */
package com.ralbevex.hemaishop;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbevex.bean.Printer;
import com.ralbevex.manager.DialogManager;
import com.ralbevex.manager.PrinterManager;
import com.ralbevex.manager.ToastManager;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.PrintUtils;
import com.ralbevex.utils.log.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

public class PrinterDetailActivity extends BaseActivity
  {
    /**
     * Does nothing when context is null; otherwise passes the device as a parcelable extra under
     * the key "device", which onCreate reads back.
     */
    public static void start(final @Nullable Context context, final BluetoothDevice device)
      {
        if (context != null) {
            final Intent intent = new Intent(context, PrinterDetailActivity.class);
            intent.putExtra("device", device);
            context.startActivity(intent);
          }
      }

    /**
     * Device this screen is about, read from the "device" extra in onCreate; lookups, the
     * activated check and the print connection all key on its address.
     */
    private BluetoothDevice device;

    private LinearLayout llPrinterTest;
    private SwitchCompat swSelectPrinter;
    private TextView tvName;
    private ConstraintLayout clPrinterRename;
    private TextView tvAliasName;

    /**
     * Assigned by PrintRunnable on the worker thread after connecting and then used by send() on
     * that same thread, where PrintUtils is given it to write through.
     */
    private OutputStream outputStream;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created on the main thread when a test print starts and dismissed from the connect-failure,
     * print-success and print-failure paths alike.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_bluetooth_detail);
        // Must be read before initView, which uses the device's name and address.
        this.device = getIntent().getParcelableExtra("device");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initView();
        initListener();
      }

    private void initView()
      {
        llPrinterTest = findViewById(R.id.ll_printer_test);
        swSelectPrinter = findViewById(R.id.sw_select_printer);
        tvName = findViewById(R.id.tv_name);
        clPrinterRename = findViewById(R.id.cl_printer_rename);
        tvAliasName = findViewById(R.id.tv_alias_name);

        if (device != null) {
            tvName.setText(String.format("%s[%s]", device.getName(), device.getAddress()));
          }

        // Stored record for this address, if any; its alias fills the alias row, and this same
        // instance is handed to the rename dialog.
        final Printer printer = PrinterManager.getInstance().getPrinter(this.device.getAddress());
        if (printer != null) {
            this.tvAliasName.setText(printer.getAliasName());
          }
        final Printer activatedPrinter = PrinterManager.getInstance().getActivatedPrinter();
        // The switch starts checked only when an activated printer exists and its address equals
        // this device's; every other case unchecks it.
        if (activatedPrinter != null && device != null && Objects.equals(activatedPrinter.getAddress(), device.getAddress())) {
            swSelectPrinter.setChecked(true);
          } else {
            swSelectPrinter.setChecked(false);
          }
        // Only the positive button refreshes the alias; the negative callback leaves the screen as
        // it was.
        this.clPrinterRename.setOnClickListener(v -> DialogManager.getInstance().showPrinterRenameDialog(this, printer, new DialogManager.OnDialogClickListener() {
            @Override
            public void onPositiveClick()
              {
                reloadPrinter();
              }


            @Override
            public void onNegativeClick()
              {

              }
          }));
      }

    /**
     * Looks the record up again after a rename so the alias row shows the newly saved name rather
     * than the value read in initView.
     */
    private void reloadPrinter()
      {
        final Printer printer = PrinterManager.getInstance().getPrinter(this.device.getAddress());
        this.tvAliasName.setText(printer.getAliasName());
      }


    private void initListener()
      {
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        llPrinterTest.setOnClickListener(v -> {
            // The connection and writes run off the main thread on the networkIO executor; the
            // device is fetched again from the adapter by its address.
            if (bluetoothAdapter.isEnabled()) {
                AppExecutors.getInstance().networkIO(new PrintRunnable(bluetoothAdapter.getRemoteDevice(device.getAddress())));
                progressDialog = ProgressDialog.show(PrinterDetailActivity.this, "提示", "正在打印...", true);
              } else {
                ToastManager.getInstance().showToast("蓝牙没有打开");
              }
          });
        // Only switching on saves this device as the activated printer; switching off saves
        // nothing.
        swSelectPrinter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                PrinterManager.getInstance().saveActivatedPrinter(new Printer(device));
              }
          });
      }


    /**
     * Writes a fixed sample receipt through PrintUtils, which must already hold an output stream
     * from setOutputStream. Each selectCommand changes the alignment, size or weight used for the
     * text printed after it, so the order of commands and text lines decides the layout; the
     * receipt ends with blank lines.
     */
    private void print()
      {
        PrintUtils.selectCommand(PrintUtils.RESET);
        PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
        PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT);
        PrintUtils.printText("预订：2018-11-18 13:59\n\n");
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
        PrintUtils.printText("示例菜铺");
        PrintUtils.printText("#363\n\n");
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
        PrintUtils.printText("--------------------------------\n");
        PrintUtils.selectCommand(PrintUtils.BOLD);
        PrintUtils.printText(PrintUtils.printThreeData("菜品名称", "数量", "金额", false));
        PrintUtils.printText("--------------------------------\n");
        PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT);
        PrintUtils.printText(PrintUtils.printThreeData("日本南瓜", "1件", "12.00", true));
        PrintUtils.printText(PrintUtils.printThreeData("西兰花", "1.4斤", "6.00", true));
        PrintUtils.printText(PrintUtils.printThreeData("空心菜", "2.00斤", "26.00", true));
        PrintUtils.printText(PrintUtils.printThreeData("新鲜小土豆", "23.00斤", "126.00", true));
        PrintUtils.printText(PrintUtils.printThreeData("正宗羊肉卷（涮锅，炒大葱）","10.00斤","226.00", true));
        PrintUtils.printText(PrintUtils.printThreeData("牛筋骨（烧高汤，烧面，火锅底）","888件","886.00", true));
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.printText("--------------------------------\n");
        PrintUtils.printText(PrintUtils.printTwoData("合计", "53.50\n"));
        PrintUtils.printText("--------------------------------\n");
        PrintUtils.printText(PrintUtils.printTwoData("下单时间：", "2018-08-14 17:40\n"));
        PrintUtils.printText(PrintUtils.printTwoData("订单号：", "HM2018081417408586\n"));
        PrintUtils.printText(PrintUtils.printTwoData("注册手机号：","13800000000\n"));
        PrintUtils.printText(PrintUtils.printTwoData("收货手机号：","13800000001\n"));
        PrintUtils.printText(PrintUtils.printTwoData("收货人：","示例先生\n"));
        PrintUtils.printText("收货地址：\n");
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
        PrintUtils.printText("示例区示例路示例市场100号\n");
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
        PrintUtils.printText("备注：\n");
        PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
        PrintUtils.printText("不要葱，不要辣，不要蒜，不要香菜\n");
        PrintUtils.selectCommand(PrintUtils.NORMAL);
        PrintUtils.printText("\n\n\n\n\n");
      }

    /**
     * Created on the main thread when the test row is tapped and run on the networkIO executor, so
     * the blocking connect and all writes stay off the UI thread.
     */
    private class PrintRunnable implements Runnable
      {
        BluetoothSocket socket;

        /**
         * Service UUID the RFCOMM socket is created for.
         */
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        public PrintRunnable(final BluetoothDevice bluetoothDevice)
          {
            try {
                // Only creates the socket; the connection itself is made later in run().
                this.socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
              } catch (IOException e) {
                e.printStackTrace();
              }
          }

        @Override
        public void run()
          {
            //提高连接速度，关闭搜索
            bluetoothAdapter.cancelDiscovery();
            // If connecting or opening the stream throws, the user is told, the dialog is
            // dismissed and the socket is closed; write failures inside send() are caught there
            // instead.
            try {
                //连接
                socket.connect();
                outputStream = socket.getOutputStream();
                send();
              } catch (Exception e) {
                Log.e("test", "连接失败");
                ToastManager.getInstance().showToast("连接失败");
                // The dialog is a UI object, so it is dismissed through the main-thread executor
                // rather than from this worker thread.
                AppExecutors.getInstance().mainThread(() -> progressDialog.dismiss());
                try {
                    socket.close();
                  } catch (Exception e1) {
                    e1.printStackTrace();
                  }
              }
          }
      }

    /**
     * Runs on the PrintRunnable worker thread. On success the stream is flushed and closed; on an
     * IOException the user is told and the stream is still closed. Either way the dialog is
     * dismissed on the main thread.
     */
    public void send()
      {
        try {
            //开始打印
            PrintUtils.setOutputStream(outputStream);
            print();
            // Flushing before close pushes any buffered receipt bytes out to the printer.
            outputStream.flush();
            outputStream.close();
            AppExecutors.getInstance().mainThread(() -> progressDialog.dismiss());
          } catch (IOException e) {
            LogUtils.d("PrinterTest", "打印失败");
            ToastManager.getInstance().showToast("打印失败");
            AppExecutors.getInstance().mainThread(() -> progressDialog.dismiss());
            // Closing the socket's stream closes the socket as well.
            try {
                outputStream.close();
              } catch (IOException e1) {
                e1.printStackTrace();
              }
          }
      }
  }
