/*
 * Lists bonded Bluetooth printers, plus an entry for adding a new one, in a single RecyclerView
 * built from a list of typed items. onStart rebuilds the shared items list each time the screen
 * becomes visible: a title, one printer item per bonded device, another title and a Bluetooth
 * printer-type item, after passing the bonded set to PrinterManager.updatePrinters. The adapter
 * holds that same list, turns each item's ItemType ordinal into a view type to inflate a matching
 * view holder, and lets the item bind itself. Tapping a printer row opens PrinterDetailActivity
 * for that device; tapping the type row opens PrinterBluetoothAddActivity.
 */
package com.ralbevex.hemaishop;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralbevex.bean.Printer;
import com.ralbevex.manager.PrinterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class PrinterManagerActivity extends BaseActivity
  {

    /**
     * Does nothing when context is null, so callers may pass a context that might be gone.
     */
    public static void start(final @Nullable Context context)
      {
        if (context != null) {
            final Intent starter = new Intent(context, PrinterManagerActivity.class);
            context.startActivity(starter);
          }
      }

    private RecyclerView rvPrinterSetting;

    /**
     * Shared by reference with the adapter, so onStart changes it in place and then calls
     * notifyDataSetChanged instead of handing the adapter a new list.
     */
    private List<PrinterSettingBaseItem> items = new ArrayList<>();

    private PrinterSettingAdapter printerSettingAdapter;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState)
      {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_manager);
        initView();
        initListener();
      }


    private void initView()
      {
        rvPrinterSetting = findViewById(R.id.rv_printer_setting);
        // Built over the still-empty list; rows appear once onStart fills it.
        printerSettingAdapter = new PrinterSettingAdapter(this.items);
        rvPrinterSetting.setLayoutManager(new LinearLayoutManager(this));
        rvPrinterSetting.setAdapter(printerSettingAdapter);
      }

    private void initListener()
      {
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
      }

    /**
     * Because the list is rebuilt here rather than in onCreate, returning from the detail or add
     * screen shows a changed alias, activation or bonding. Clearing first keeps the items from
     * being appended a second time.
     */
    @Override
    protected void onStart()
      {
        super.onStart();
        items.clear();
        items.add(new PrinterSettingTitleItem("已经连接的打印机"));
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, and so no bonded printers.
        final Set<BluetoothDevice> bondedDevices = bluetoothAdapter == null ? null : bluetoothAdapter.getBondedDevices();
        // With no adapter or no bonded set, only the first title shows and the add-printer section
        // is left out too. Two bonded devices give five items: title, two printers, title, type
        // row.
        if (bondedDevices != null) {
            // Called before notifyDataSetChanged, so the rows bound afterward read PrinterManager
            // after this update.
            PrinterManager.getInstance().updatePrinters(bondedDevices);
            for (BluetoothDevice bondedDevice : bondedDevices) {
                items.add(new PrinterSettingBluetoothPrinterItem(bondedDevice));
              }
            items.add(new PrinterSettingTitleItem("添加新打印机"));
            items.add(new PrinterSettingPrinterTypeItem(PrinterType.BLUETOOTH));
          }
        printerSettingAdapter.notifyDataSetChanged();
      }

    /**
     * Rows are chosen by item type and filled by the item itself, so a new row kind needs a new
     * ItemType, item class and branch in onCreateViewHolder.
     */
    class PrinterSettingAdapter extends RecyclerView.Adapter
      {
        private List<PrinterSettingBaseItem> printerSettingBaseItems;

        public PrinterSettingAdapter(final List<PrinterSettingBaseItem> printerSettingBaseItems)
          {
            this.printerSettingBaseItems = printerSettingBaseItems;
          }

        @Override
        public int getItemCount()
          {
            // A null list counts as empty rather than failing.
            return printerSettingBaseItems == null ? 0 : printerSettingBaseItems.size();
          }

        @Override
        public int getItemViewType(int position)
          {
            // The view type is the ordinal of the item's ItemType; onCreateViewHolder compares
            // against the same ordinals, so the two sides stay consistent if the enum is
            // reordered.
            return printerSettingBaseItems.get(position).getItemViewType();
          }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
          {
            if (viewType == PrinterSettingBaseItem.ItemType.TITLE.ordinal()) {
                final View view = getLayoutInflater().inflate(R.layout.rv_item_printer_setting_title, parent, false);
                return new PrinterSettingTitleViewHolder(view);
              } else if (viewType == PrinterSettingBaseItem.ItemType.PRINTER.ordinal()) {
                final View view = getLayoutInflater().inflate(R.layout.rv_item_printer_setting_printer, parent, false);
                return new PrinterSettingBluetoothPrinterViewHolder(view);
              } else {
                final View view = getLayoutInflater().inflate(R.layout.rv_item_printer_setting_printer_type, parent, false);
                return new PrinterSettingPrinterTypeViewHolder(view);
              }
          }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position)
          {
            final PrinterSettingBaseItem printerSettingBaseItem = printerSettingBaseItems.get(position);
            // Binding is delegated to the item; each item checks the holder's class and does
            // nothing if it doesn't match.
            printerSettingBaseItem.bind(holder);
          }
      }

    enum PrinterType
      {
        BLUETOOTH
      }

    static class PrinterSettingTitleViewHolder extends RecyclerView.ViewHolder
      {
        TextView tvTitle;

        PrinterSettingTitleViewHolder(final View itemView)
          {
            super(itemView);
            this.tvTitle = itemView.findViewById(R.id.tv_title);
          }
      }

    static class PrinterSettingPrinterTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
      {
        TextView tvPrinterType;

        /**
         * Null until an item binds this holder through setPrinterType; onClick switches on it.
         */
        PrinterType printerType;

        PrinterSettingPrinterTypeViewHolder(@NonNull final View itemView)
          {
            super(itemView);
            this.tvPrinterType = itemView.findViewById(R.id.tv_printer_type);
            itemView.setOnClickListener(this);
          }


        void setPrinterType(final PrinterType printerType)
          {
            this.printerType = printerType;
          }

        @Override
        public void onClick(final View v)
          {
            // Only BLUETOOTH is handled; the row's text view supplies the context that starts the
            // add screen.
            switch (this.printerType) {
                case BLUETOOTH:
                    //蓝牙类型的打印机
                    PrinterBluetoothAddActivity.start(this.tvPrinterType.getContext());
                    break;
              }
          }
      }

    static class PrinterSettingBluetoothPrinterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
      {
        /**
         * Set on every bind, so a recycled holder opens the device of the row it currently shows.
         */
        PrinterSettingBluetoothPrinterItem item;
        TextView tvPrinterName;
        TextView tvPrinterActivated;

        PrinterSettingBluetoothPrinterViewHolder(@NonNull final View itemView)
          {
            super(itemView);
            tvPrinterName = itemView.findViewById(R.id.tv_printer_name);
            tvPrinterActivated = itemView.findViewById(R.id.tv_printer_activated);
            itemView.setOnClickListener(this);
          }

        void setPrinter(PrinterSettingBluetoothPrinterItem item)
          {
            this.item = item;
          }

        @Override
        public void onClick(final View v)
          {
            // The device is read straight from the item's private field, which is reachable
            // because both classes are nested in this activity.
            switch (item.getPrinterType()) {
                case BLUETOOTH:
                    //蓝牙类型的打印机
                    PrinterDetailActivity.start(this.tvPrinterName.getContext(), item.device);
                    break;
              }
          }
      }

    /**
     * Each concrete item fixes its ItemType in its constructor; that type decides the view type
     * and so which holder its bind receives.
     */
    abstract static class PrinterSettingBaseItem
      {
        enum ItemType
          {
            TITLE,
            PRINTER,
            PRINTER_TYPE
          }

        private ItemType itemType;

        PrinterSettingBaseItem(final ItemType itemType)
          {
            this.itemType = itemType;
          }

        int getItemViewType()
          {
            return itemType.ordinal();
          }

        public abstract void bind(RecyclerView.ViewHolder viewHolder);
      }

    static class PrinterSettingTitleItem extends PrinterSettingBaseItem
      {
        private String title;

        PrinterSettingTitleItem(String title)
          {
            super(ItemType.TITLE);
            this.title = title;
          }


        @Override
        public void bind(final RecyclerView.ViewHolder viewHolder)
          {
            // The instanceof guard makes a mismatched holder a no-op instead of a cast failure.
            if (viewHolder instanceof PrinterSettingTitleViewHolder) {
                final PrinterSettingTitleViewHolder printerSettingTitleViewHolder = (PrinterSettingTitleViewHolder) viewHolder;
                printerSettingTitleViewHolder.tvTitle.setText(title);
              }
          }
      }


    static class PrinterSettingBluetoothPrinterItem extends PrinterSettingBaseItem
      {
        private BluetoothDevice device;

        PrinterSettingBluetoothPrinterItem(final BluetoothDevice device)
          {
            super(ItemType.PRINTER);
            this.device = device;
          }

        /**
         * Always BLUETOOTH; the holder's onClick switches on it.
         */
        public PrinterType getPrinterType()
          {
            return PrinterType.BLUETOOTH;
          }

        @Override
        public void bind(final RecyclerView.ViewHolder viewHolder)
          {
            if (viewHolder instanceof PrinterSettingBluetoothPrinterViewHolder) {
                final PrinterSettingBluetoothPrinterViewHolder printerSettingPrinterViewHolder = (PrinterSettingBluetoothPrinterViewHolder) viewHolder;
                final Printer activatedPrinter = PrinterManager.getInstance().getActivatedPrinter();
                // The activated printer shows its own alias with the activated marker visible.
                // Other rows use the stored alias for the address when PrinterManager has one,
                // else the device's Bluetooth name: a device with no stored record, named N with
                // address A, shows as N[A] with the marker hidden.
                if (activatedPrinter != null && Objects.equals(activatedPrinter.getAddress(), this.device.getAddress())) {
                    printerSettingPrinterViewHolder.tvPrinterName.setText(String.format("%s[%s]", activatedPrinter.getAliasName(), activatedPrinter.getAddress()));
                    printerSettingPrinterViewHolder.tvPrinterActivated.setVisibility(View.VISIBLE);
                  } else {
                    final Printer printer = PrinterManager.getInstance().getPrinter(this.device.getAddress());
                    final String aliasName = printer == null ? this.device.getName() : printer.getAliasName();
                    printerSettingPrinterViewHolder.tvPrinterName.setText(String.format("%s[%s]", aliasName, this.device.getAddress()));
                    // INVISIBLE keeps the marker's layout space, so rows keep the same layout
                    // whether or not they are activated.
                    printerSettingPrinterViewHolder.tvPrinterActivated.setVisibility(View.INVISIBLE);
                  }
                // The holder keeps this item so its click knows which device to open.
                printerSettingPrinterViewHolder.setPrinter(this);
              }
          }
      }

    static class PrinterSettingPrinterTypeItem extends PrinterSettingBaseItem
      {
        private PrinterType printerType;

        PrinterSettingPrinterTypeItem(final PrinterType printerType)
          {
            super(ItemType.PRINTER_TYPE);
            this.printerType = printerType;
          }

        @Override
        public void bind(final RecyclerView.ViewHolder viewHolder)
          {
            if (viewHolder instanceof PrinterSettingPrinterTypeViewHolder) {
                final PrinterSettingPrinterTypeViewHolder printerSettingPrinterTypeViewHolder = (PrinterSettingPrinterTypeViewHolder) viewHolder;
                // Only BLUETOOTH sets the label and the holder's type; another type would leave a
                // recycled holder's previous values in place.
                if (this.printerType == PrinterType.BLUETOOTH) {
                    printerSettingPrinterTypeViewHolder.tvPrinterType.setText("蓝牙打印机");
                    printerSettingPrinterTypeViewHolder.setPrinterType(PrinterType.BLUETOOTH);
                  }
              }
          }
      }
  }
