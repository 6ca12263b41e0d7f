/*
 * Lets the user turn Bluetooth on or off, scan for nearby devices and pair with one by tapping its
 * row. One BroadcastReceiver drives the screen. It is registered for four actions in onCreate and
 * unregistered in onDestroy. Discovery start clears the results and shows the progress bar, each
 * found device is added once, a bond change redraws the rows, and discovery end restores the
 * search button. The row list is shared by reference with the RecyclerView adapter, so the
 * receiver edits it and then notifies the adapter.
 */
package com.ralbevex.hemaishop;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbevex.bean.Printer;
import com.ralbevex.manager.PrinterManager;
import com.ralbevex.manager.ToastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrinterBluetoothAddActivity extends BaseActivity {
    /**
     * Request code that ties the system's enable-Bluetooth dialog to onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    public static void start(Context context){
        if(context != null){
            context.startActivity(new Intent(context,PrinterBluetoothAddActivity.class));
        }
    }

    private BluetoothAdapter bluetoothAdapter;
    private RecyclerView rvBluetoothDevices;
    private SwitchCompat swBluetooth;
    private ProgressBar pbBluetoothSearch;
    private TextView tvPrinterSearch;
    /**
     * Devices already shown in this scan, used only to drop repeat reports; BluetoothDevice
     * equality is by hardware address.
     */
    private Set<BluetoothDevice> foundBluetoothDevices = new HashSet<>();
    /**
     * Rows in the order found; the adapter holds this same list object.
     */
    private ArrayList<BluetoothDeviceItem> bluetoothDeviceItems = new ArrayList<>();
    private BluetoothDeviceAdapter adapter;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_bluetooth_add);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initView();
        initListener();
        // The same receiver is registered once per action with four filters; the single
        // unregisterReceiver in onDestroy removes all of them.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(mReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private void initView(){
        pbBluetoothSearch = findViewById(R.id.pb_bluetooth_search);
        pbBluetoothSearch.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.MULTIPLY);
        tvPrinterSearch = findViewById(R.id.tv_printer_search);
        rvBluetoothDevices = findViewById(R.id.rv_bluetooth_devices);
        swBluetooth = findViewById(R.id.sw_bluetooth);
        // The switch takes the current Bluetooth state before initListener attaches its listener,
        // so this first setChecked does not open the enable dialog.
        swBluetooth.setChecked(bluetoothAdapter.isEnabled());
        rvBluetoothDevices.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BluetoothDeviceAdapter(bluetoothDeviceItems);
        rvBluetoothDevices.setAdapter(adapter);
    }

    private void initListener(){
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        // Starts discovery only when Bluetooth is on and no scan is running, otherwise shows a
        // toast; the button and progress bar change later, when the discovery broadcasts arrive.
        tvPrinterSearch.setOnClickListener(v -> {
            if(bluetoothAdapter.isEnabled()){
                if(bluetoothAdapter.isDiscovering()){
                    ToastManager.getInstance().showToast("正在搜索设备...");
                }else {
                    bluetoothAdapter.startDiscovery();
                }
            }else{
                ToastManager.getInstance().showToast("请先打开蓝牙");
            }
        });
        // Switching on asks the system to enable Bluetooth through its dialog; switching off
        // disables the adapter directly.
        swBluetooth.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                enableBluetooth();
            }else{
                bluetoothAdapter.disable();
            }
        });
    }

    /**
     * The result of this request returns to onActivityResult under REQUEST_ENABLE_BT.
     */
    private void enableBluetooth(){
        Intent enableIntent =
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        startActivityForResult(enableIntent,REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined dialog leaves Bluetooth off, so the switch goes back to off.
        if(requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK){
            swBluetooth.setChecked(false);
        }
    }

    /**
     * Runs on the main thread for each registered action and keeps the row list, the set and the
     * search controls in step with the Bluetooth stack.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device reported twice leaves the set size unchanged, so only its first report
                // adds a row: with 3 devices known, a new address makes 4 and adds a row, while a
                // repeat keeps 3 and adds nothing.
                int knownDeviceCount = foundBluetoothDevices.size();
                foundBluetoothDevices.add(device);
                if (foundBluetoothDevices.size() > knownDeviceCount) {
                    bluetoothDeviceItems.add(new BluetoothDeviceItem(device));
                    adapter.notifyDataSetChanged();
                }
            }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Finds the row for the device whose bond changed, swaps in the broadcast's
                // instance and redraws, so bind reads the new bond state.
                for(int i=0; i < bluetoothDeviceItems.size(); i++){
                    if(bluetoothDevice.equals(bluetoothDeviceItems.get(i).device)){
                        bluetoothDeviceItems.get(i).device = bluetoothDevice;
                        adapter.notifyDataSetChanged();
                    }
                }
            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                finishBluetoothDiscovery();
            }else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                // A new scan starts from an empty list; clearing the set as well lets devices from
                // the last scan be added again.
                foundBluetoothDevices.clear();
                bluetoothDeviceItems.clear();
                adapter.notifyDataSetChanged();
                startBluetoothDiscovery();
            }
        }
    };

    /**
     * While the scan runs, the search button is disabled with a busy label and the progress bar is
     * shown.
     */
    private void startBluetoothDiscovery(){
        tvPrinterSearch.setText("搜索中...");
        tvPrinterSearch.setEnabled(false);
        pbBluetoothSearch.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables the search button and hides the progress bar while keeping its space in the
     * layout.
     */
    private void finishBluetoothDiscovery(){
        tvPrinterSearch.setText("搜索设备");
        tvPrinterSearch.setEnabled(true);
        pbBluetoothSearch.setVisibility(View.INVISIBLE);
    }

    /**
     * Adapter over the activity's row list; each position's BluetoothDeviceItem fills the recycled
     * holder.
     */
    class BluetoothDeviceAdapter extends RecyclerView.Adapter{

        private List<BluetoothDeviceItem> bluetoothDeviceItems;
        public BluetoothDeviceAdapter(List<BluetoothDeviceItem> bluetoothDeviceItems){
            this.bluetoothDeviceItems = bluetoothDeviceItems;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return bluetoothDeviceItems == null ? 0 : bluetoothDeviceItems.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.rv_item_bluetooth_device,parent,false);
            return new BluetoothDeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bluetoothDeviceItems.get(position).bind((BluetoothDeviceViewHolder)holder);
        }
    }

    /**
     * Holds a row's views and the device from its last bind; rows are recycled, so setDevice on
     * each bind keeps a tap pointing at the device now shown.
     */
    static class BluetoothDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View viewIcon;
        TextView tvName;
        TextView tvPaired;
        TextView tvDeviceType;
        TextView tvDeviceAddress;
        BluetoothDevice device;
        public BluetoothDeviceViewHolder(View itemView) {
            super(itemView);
            viewIcon = itemView.findViewById(R.id.view_icon);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPaired = itemView.findViewById(R.id.tv_paired);
            tvDeviceType = itemView.findViewById(R.id.tv_device_type);
            tvDeviceAddress = itemView.findViewById(R.id.tv_device_address);
            itemView.setOnClickListener(this);
        }

        public void setDevice(BluetoothDevice device){
            this.device = device;
        }

        /**
         * Asks the system to pair with this row's device; the outcome arrives as
         * ACTION_BOND_STATE_CHANGED in the receiver.
         */
        @Override
        public void onClick(View view) {
            device.createBond();
        }
    }
    /**
     * Wraps one found device and fills a row from that device's current state each time the row is
     * bound.
     */
    static class BluetoothDeviceItem {
        BluetoothDevice device;
        public BluetoothDeviceItem(@NonNull BluetoothDevice device){
            this.device = device;
        }
        public void bind(@NonNull BluetoothDeviceViewHolder holder){
            holder.viewIcon.setBackgroundResource(getTypeIcon(device.getBluetoothClass().getDeviceClass()));
            // Bonded devices show the alias that PrinterManager stores for their address, when
            // there is one; every other device shows the name it reports.
            if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                Printer printer = PrinterManager.getInstance().getPrinter(device.getAddress());
                if(printer!=null){
                    holder.tvName.setText(printer.getAliasName());
                }else{
                    holder.tvName.setText(device.getName());
                }
            }else{
                holder.tvName.setText(device.getName());
            }
            // The label and its selected state both follow the bond state: bonded shows the
            // connected text unselected, while any other state, bonding included, shows the
            // not-connected text selected.
            holder.tvPaired.setText(device.getBondState() == BluetoothDevice.BOND_BONDED ? "已连接":"未连接");
            holder.tvPaired.setSelected(device.getBondState() != BluetoothDevice.BOND_BONDED);
            // 1664 equals 0x0680 in getTypeIcon, so the devices labelled as printing devices are
            // exactly those given the print-shop icon.
            holder.tvDeviceType.setText(device.getBluetoothClass().getDeviceClass() == 1664 ?"打印设备" : "非打印设备");
            holder.tvDeviceAddress.setText(device.getAddress());
            holder.setDevice(device);
        }

        /**
         * Picks the row icon from the device class: desktop computer, the 0x0680 class,
         * smartphone, or a fallback icon for every other class.
         */
        public int getTypeIcon(int bluetoothClass){
           if(bluetoothClass == BluetoothClass.Device.COMPUTER_DESKTOP){
               return R.drawable.ic_computer_black_24dp;
           }else if(bluetoothClass == 0x0680){
               return R.drawable.ic_local_printshop_black_24dp;
           }else if(bluetoothClass == BluetoothClass.Device.PHONE_SMART){
               return R.drawable.ic_phone_android_black_24dp;
           }else{
               return R.drawable.ic_issue;
           }
        }
    }
}
