/*
 * Keeps the paired Bluetooth printers and the chosen one in SharedPreferences, and prints order
 * receipts on the chosen printer. init must run before the instance methods, because the first
 * load and every save use the static preferences. Printers sit in a map keyed by device address.
 * The map is read lazily from JSON once and then cached, and every change writes the whole map
 * back as JSON with a synchronous commit. printOrder finds the activated printer by its stored
 * address and gives a PrintRunnable to a background executor, which opens an RFCOMM socket, writes
 * the receipt through PrintUtils and reports through PrinterCallback.
 */
package com.ralbevex.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.OrderPrintData;
import com.ralbevex.bean.OrderPrintGoods;
import com.ralbevex.bean.Printer;
import com.ralbevex.utils.AppExecutors;
import com.ralbevex.utils.PrintUtils;
import com.ralbevex.utils.log.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class PrinterManager {
    private static PrinterManager sInstance;
    private static SharedPreferences sharedPreferences;
    private static String PRINTER_PREFERENCES = "PRINTER_PREFERENCES";
    private static String PAIRED_PRINTER = "PAIRED_PRINTER";
    private static String ACTIVATED_PRINTER_ADDRESS = "ACTIVATED_PRINTER_ADDRESS";
    private Printer activatedPrinter;
    /**
     * Address-to-printer cache. It is null until the first loadPrinters call and is never read
     * from preferences again after that, so later outside writes to PAIRED_PRINTER are not seen.
     */
    private Map<String, Printer> printers;

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(PRINTER_PREFERENCES, Context.MODE_PRIVATE);
    }


    public static synchronized PrinterManager getInstance() {
        if (sInstance == null) {
            sInstance = new PrinterManager();
        }
        return sInstance;
    }

    /**
     * A null printer is stored as an empty address. commit writes synchronously, so the next
     * getActivatedPrinter already sees the new value.
     */
    public void saveActivatedPrinter(Printer printer) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ACTIVATED_PRINTER_ADDRESS, printer == null ? "" : printer.getAddress());
        editor.commit();
    }

    /**
     * The address is read on every call rather than cached, so a new saveActivatedPrinter takes
     * effect at once. An address with no entry in the map gives null.
     */
    public Printer getActivatedPrinter() {
        loadPrinters();
        String address = sharedPreferences.getString(ACTIVATED_PRINTER_ADDRESS, "");
        return printers.get(address);
    }

    public void removePrinter(String printerAddress) {
        // Going through getActivatedPrinter also loads printers, which the remove below needs to
        // be non-null. If the removed printer is the activated one, the stored choice is cleared
        // so no stale address remains.
        activatedPrinter = getActivatedPrinter();
        if (activatedPrinter != null && Objects.equals(activatedPrinter.getAddress(), printerAddress)) {
            saveActivatedPrinter(null);
        }
        printers.remove(printerAddress);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The whole remaining map replaces the stored JSON. Removing an unknown address still
        // rewrites it unchanged.
        editor.putString(PAIRED_PRINTER, GsonManager.getInstance().toJson(printers));
        editor.commit();
    }

    /**
     * PAIRED_PRINTER is deserialised only on the first call, and an absent or empty value starts
     * an empty HashMap. Later calls return the same cached map, so changes a caller makes to it
     * are shared.
     */
    public Map<String, Printer> loadPrinters() {
        if (printers == null) {
            String printerStr = sharedPreferences.getString(PAIRED_PRINTER, "");
            if (!TextUtils.isEmpty(printerStr)) {
                printers = GsonManager.getInstance().fromJson(printerStr, new TypeToken<Map<String, Printer>>() {
                }.getType());
            } else {
                printers = new HashMap<>();
            }
        }
        return printers;
    }

    /**
     * Makes the stored list match the paired set. For example, with A and B stored and B and C
     * paired, A is removed, B keeps its stored entry and C is added as a new Printer.
     */
    public void updatePrinters(Set<BluetoothDevice> pairedDevices) {
        Set<String> addressSet = new HashSet<>();
        for (BluetoothDevice device : pairedDevices) {
            addressSet.add(device.getAddress());
        }
        // Removals are collected first and done in a second loop because removePrinter changes
        // printers, and removing while iterating its keySet could throw
        // ConcurrentModificationException.
        Set<String> needRemovePrinter = new HashSet<>();
        loadPrinters();
        for (String address : printers.keySet()) {
            if (!addressSet.contains(address)) {
                needRemovePrinter.add(address);
            }
        }
        for (String needRemove : needRemovePrinter) {
            removePrinter(needRemove);
        }

        for (BluetoothDevice device : pairedDevices) {
            // Known addresses keep their stored Printer. Each new device costs one full rewrite of
            // the JSON.
            if (getPrinter(device.getAddress()) == null) {
                savePrinter(new Printer(device));
            }
        }
    }

    public Printer getPrinter(String address) {
        loadPrinters();
        // Covers the case where deserialising the stored JSON gave no map.
        if (printers == null) {
            return null;
        }
        return printers.get(address);
    }

    public void savePrinter(Printer printer) {
        loadPrinters();
        if (printers == null) {
            printers = new HashMap<>();
        }
        // An entry with the same address is replaced, then the full map is written back.
        printers.put(printer.getAddress(), printer);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PAIRED_PRINTER, GsonManager.getInstance().toJson(printers));
        editor.commit();
    }


    /**
     * Outcome of printOrder. printSuccess comes after the stream is flushed and closed; printFail
     * comes for a missing printer or any connect or write failure.
     */
    public interface PrinterCallback {
        void printSuccess();

        void printFail();
    }

    /**
     * The printer is resolved on the calling thread; without one, printFail is called there at
     * once. Connecting and writing run on the networkIO executor, so their callbacks arrive on
     * that background thread.
     */
    public void printOrder(OrderPrintData printData, PrinterCallback callback) {
        Printer printer = getActivatedPrinter();
        if (printer == null) {
            callback.printFail();
            return;
        }
        // A new runnable and socket are made for each call, and the constructor runs here on the
        // caller's thread.
        AppExecutors.getInstance().networkIO(new PrintRunnable(printer, printData, callback));
    }

    /**
     * One print job: the socket is created in the constructor, then connected, written and closed
     * in run on the executor thread.
     */
    private class PrintRunnable implements Runnable {
        /**
         * Service UUID the RFCOMM socket is created for. The printer must offer a matching service
         * or connect fails.
         */
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothAdapter bluetoothAdapter;
        BluetoothSocket socket;
        OutputStream outputStream;
        OrderPrintData printData;
        PrinterCallback callback;

        public PrintRunnable(Printer printer, OrderPrintData printData, PrinterCallback callback) {
            // Set first, so a socket that cannot be created still ends in printFail from run().
            this.printData = printData;
            this.callback = callback;
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                socket = bluetoothAdapter.getRemoteDevice(printer.getAddress()).createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            // Discovery is cancelled first because a running scan slows down the connection.
            bluetoothAdapter.cancelDiscovery();
            try {
                // connect blocks until the link is up or fails. Catching Exception also covers a
                // null socket from a failed constructor and any runtime error from print(), such
                // as a goods amount that BigDecimal cannot parse; all of these end in printFail
                // and a close attempt.
                socket.connect();
                outputStream = socket.getOutputStream();
                send();
            } catch (Exception e) {
                LogUtils.d("PrintOrder", "连接失败");
                callback.printFail();
                try {
                    socket.close();
                } catch (Exception e1) {
                    Log.d("PrinterOrder", "关闭socket失败");
                }
            }

        }

        public void send() {
            try {
                // PrintUtils writes through a statically set stream, so it must point at this
                // socket's stream before print() runs.
                PrintUtils.setOutputStream(outputStream);
                print();
                // Flushing pushes out buffered receipt bytes before close. printSuccess only means
                // the writes and close raised no IOException.
                outputStream.flush();
                outputStream.close();
                callback.printSuccess();
            } catch (IOException e) {
                LogUtils.d("PrintOrder", "打印失败");
                callback.printFail();
                try {
                    socket.close();
                } catch (IOException e1) {
                    Log.d("PrinterOrder", "关闭socket失败");
                }
            }
        }


        /**
         * Builds the receipt as a fixed sequence of mode commands and text, resetting size or bold
         * with NORMAL or BOLD_CANCEL before each new block.
         */
        private void print() {
            // RESET comes first so settings left over from an earlier job do not carry into this
            // receipt.
            PrintUtils.selectCommand(PrintUtils.RESET);
            PrintUtils.selectCommand(PrintUtils.LINE_SPACING_DEFAULT);
            PrintUtils.selectCommand(PrintUtils.ALIGN_CENTER);
            PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT);
            // The service-time header line is printed only when a special string is present.
            if (!TextUtils.isEmpty(printData.getSpecialStr())) {
                PrintUtils.printText(printData.getSpecialStr() + ":" + printData.getService_time() + "\n\n");
            }
            PrintUtils.selectCommand(PrintUtils.NORMAL);
            PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
            PrintUtils.printText(printData.getAppName() + "#" + printData.getUid() + "\n\n");
            PrintUtils.selectCommand(PrintUtils.NORMAL);
            PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.selectCommand(PrintUtils.BOLD);
            PrintUtils.printText(PrintUtils.printThreeData(printData.getGoodsTitle(), printData.getGoodsAmount(), printData.getGoodsPrice(), false));
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.selectCommand(PrintUtils.BOLD_CANCEL);
            PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT);
            // Each row prints the name, the amount with its unit, and a line total computed in
            // BigDecimal and formatted to two decimals. For example, amount 2 and price 3.5 give
            // 7.00, or 7,00 in locales whose decimal mark is a comma. A null goods list throws
            // here and ends in printFail.
            for (int i = 0; i < printData.getGoodsList().size(); i++) {
                OrderPrintGoods orderPrintGoods = printData.getGoodsList().get(i);
                BigDecimal goodsNumber = new BigDecimal(orderPrintGoods.getAmount());
                BigDecimal goodsPrice = new BigDecimal(orderPrintGoods.getPrice());
                PrintUtils.printText(PrintUtils.printThreeData(orderPrintGoods.getGname(), orderPrintGoods.getAmount() + orderPrintGoods.getUnit(), String.format(Locale.getDefault(), "%.2f", goodsNumber.multiply(goodsPrice)), true));
            }
            PrintUtils.selectCommand(PrintUtils.NORMAL);
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.printText(PrintUtils.printTwoData(printData.getTotalPrice_title(), printData.getTotalPrice_value() + "\n"));
            PrintUtils.printText("--------------------------------\n");
            PrintUtils.printText(PrintUtils.printTwoData(printData.getOrderTime_title(), printData.getOrderTime_value() + "\n"));
            PrintUtils.printText(PrintUtils.printTwoData(printData.getOrderSn_title(), printData.getOrderSn_value() + "\n"));
            PrintUtils.printText(PrintUtils.printTwoData(printData.getRegisterPhone_title(), printData.getRegisterPhone_value() + "\n"));
            PrintUtils.printText(PrintUtils.printTwoData(printData.getConsigneePhone_title(), printData.getConsigneePhone_value() + "\n"));
            PrintUtils.printText(PrintUtils.printTwoData(printData.getConsignee_title(), printData.getConsignee_value() + "\n"));

            // Address and remark titles stay normal size, while their values print at double
            // height and width.
            PrintUtils.printText(printData.getUserAddress_title() + "\n");
            PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
            PrintUtils.printText(printData.getUserAddress_value() + "\n");
            PrintUtils.selectCommand(PrintUtils.NORMAL);

            PrintUtils.selectCommand(PrintUtils.ALIGN_LEFT);
            PrintUtils.printText(printData.getRemark_title() + "\n");
            PrintUtils.selectCommand(PrintUtils.DOUBLE_HEIGHT_WIDTH);
            PrintUtils.printText(printData.getRemark_value() + "\n");
            PrintUtils.selectCommand(PrintUtils.NORMAL);

            PrintUtils.printText("\n\n\n\n\n"); //换行
        }
    }

}
