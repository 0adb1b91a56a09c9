/*
 * Scans for BLE devices for SCAN_PERIOD and lists at most five named devices, with RailwayBand
 * devices kept first in descending signal strength. The user picks one, and the connection goes
 * through the bound BluetoothService. Clicking a RailwayBand or DfuTarg entry stops the scan,
 * calls gattConnect, shows a loading dialog and arms a 30-second timer that closes the screen.
 * Success comes back as a local UART.ACTION_GATT_CONNECTED broadcast, heard only between onStart
 * and onStop, which saves the device address as PREF_BLUETOOTH_MAC and finishes. onStop ends the
 * scan and empties the list, and onRestart scans again.
 */
package com.talmevan.railways.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.talmevan.railways.R;
import com.talmevan.railways.adapter.BluetoothListAdapter;
import com.talmevan.railways.manager.SharedPrefsManager;
import com.talmevan.railways.service.BluetoothService;
import com.talmevan.railways.utils.BLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothActivity extends BaseActivity {
	private static final String TAG = "BluetoothActivity";
	/**
	 * Set when the user clicks a device and read by connectReceiver to save the connected address.
	 */
	private String deviceAddress;
	public final String DEVICE_NAME = "RailwayBand";
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Null until onServiceConnected runs, so a device click relies on the service being bound by
	 * then.
	 */
	private BluetoothService.BluetoothBinder binder = null;
	/**
	 * One timer for the connect time-out; onDestroy cancels it, after which it accepts no new
	 * tasks.
	 */
	private Timer timer = new Timer();
	private Handler scanHandler = new Handler();
	/**
	 * RailwayBand entries sit in front, ordered by RSSI from strongest; other devices follow in
	 * discovery order.
	 */
	private LinkedList<BluetoothDevice> deviceList;
	/**
	 * RSSI from the first sighting, keyed by MAC address; entries are overwritten when a device is
	 * rediscovered but are never removed.
	 */
	private Map<String, Integer> devRssiValues;
	private BluetoothListAdapter listAdapter;

	private RecyclerView bluetoothListView;
	private MyServiceConn myServiceConn;

	/**
	 * Milliseconds the scan runs before the time-out check in scanLeDevice.
	 */
	private static final long SCAN_PERIOD = 10000;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		initView();

		// Bound before the support checks, so onDestroy can unbind even when the activity closes
		// early.
		myServiceConn = new MyServiceConn();
		bindService(new Intent(this, BluetoothService.class),
				myServiceConn, Context.BIND_AUTO_CREATE);

		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			BLog.i(TAG, "该设备不支持蓝牙");
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (bluetoothAdapter == null) {
			BLog.i(TAG, "bluetoothAdapter is null");
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
			// Returning here skips populateList, so no list is built and no scan starts.
			return;
		}

		populateList();
	}

	private void initView() {
		bluetoothListView = findViewById(R.id.bluetooth_list);
	}

	private void populateList() {
		// Initialize device list container and device scanning
		deviceList = new LinkedList<BluetoothDevice>();

		listAdapter = new BluetoothListAdapter(deviceList);
		devRssiValues = new HashMap<String, Integer>();
		listAdapter.setOnItemClickListener(onItemClickListener);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
		bluetoothListView.setLayoutManager(mLayoutManager);
		bluetoothListView.setAdapter(listAdapter);
		scanLeDevice();
	}

	private void scanLeDevice() {
		// After SCAN_PERIOD the scan stops. Because bands sort to the front, a first entry with
		// another name means no band was found. Example: [PhoneX] closes the screen, while
		// [RailwayBand, PhoneX] stays open.
		scanHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bluetoothAdapter.stopLeScan(mLeScanCallback);
				if (deviceList.isEmpty() || (deviceList.get(0).getName() != null && !deviceList.get(0).getName().equals(DEVICE_NAME))) {
					BLog.i(TAG, "没有搜索到设备");
					showToastMessage("没有搜索到设备，请重新搜索");
					finish();
				}
			}
		}, SCAN_PERIOD);

		// Results arrive through mLeScanCallback until stopLeScan is called.
		bluetoothAdapter.startLeScan(mLeScanCallback);
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
					BLog.d(TAG, "onLeScan()");
					// The callback is not on the UI thread; the list and adapter are changed only
					// there. Devices without a name are dropped.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (device.getName() != null) {
								addDevice(device, rssi);
							}
						}
					});
				}
			};

	private void addDevice(BluetoothDevice device, int rssi) {
		boolean deviceFound = false;

		// Duplicates are matched by MAC address, so later sightings of a listed device change
		// neither its place nor its stored RSSI.
		for (BluetoothDevice listDev : deviceList) {
			if (listDev.getAddress().equals(device.getAddress())) {
				deviceFound = true;
				break;
			}
		}
		if (!deviceFound) {
			// A band is always inserted, even into a full list. The surplus last entry is then
			// dropped: a non-band device, or, when all five are bands, the weakest band, possibly
			// the new one.
			if (device.getName().equals(DEVICE_NAME)){
				devRssiValues.put(device.getAddress(), rssi);
				BLog.i(TAG, "Railway device found! rssi = " + rssi + " mac = " + device.getAddress());
				addDeviceToList(device, rssi);
				if (deviceList.size() > 5) {
					deviceList.pollLast();
				}
			}else {
				// Other devices are added only while the list holds fewer than five.
				if (deviceList.size() < 5) {
					devRssiValues.put(device.getAddress(), rssi);
					BLog.i(TAG, "device found! rssi = " + rssi + " mac = " + device.getAddress());
					deviceList.add(device);
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Inserts before the first band with a lower stored RSSI, else right after the last band,
	 * which relies on the bands being contiguous at the front. Example: bands -50 and -70 then
	 * PhoneX; a new -60 lands at index 1, while a new -80 reaches count 2 and lands at index 2.
	 * Equal RSSI goes after the existing entry.
	 */
	private void addDeviceToList(BluetoothDevice device, int rssi) {
		int count=0;
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i).getName() != null && deviceList.get(i).getName().equals(DEVICE_NAME)) {
				count++;
				// Every listed band has a map entry, because addDevice puts the RSSI before
				// calling here.
				if (rssi > devRssiValues.get(deviceList.get(i).getAddress())) {
					deviceList.add(i, device);
					return;
				}
			}
		}
		deviceList.add(count, device);
	}

	private BluetoothListAdapter.BluetoothDeviceClickListener onItemClickListener = new BluetoothListAdapter.BluetoothDeviceClickListener() {
		@Override
		public void onDeviceItemClick(View view, int arrayPos) {
			BLog.d(TAG, "item click ! position = " + arrayPos);
			if (deviceList == null) return;
			BluetoothDevice device = deviceList.get(arrayPos);
			// A nameless entry turns Bluetooth on and closes the screen if the adapter is off;
			// otherwise the click does nothing.
			if (device.getName() == null) {
				if (!bluetoothAdapter.isEnabled()) {
					bluetoothAdapter.enable();
					finish();
				}
			}else if (device.getName().equals(DEVICE_NAME) || device.getName().equals("DfuTarg")) {
				BLog.i(TAG, "click! rssi = " + devRssiValues.get(device.getAddress()));
				bluetoothAdapter.stopLeScan(mLeScanCallback);
				deviceAddress = deviceList.get(arrayPos).getAddress();
				// Create GATT object
				binder.getService().gattConnect(deviceAddress);
				showLoading("蓝牙连接中");
				// Fires after 30000 ms on the timer thread; UI work goes through runOnUiThread. A
				// successful connect finishes the activity, and timer.cancel() in onDestroy then
				// drops the task if it has not run yet.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								BLog.d(TAG, "连接设备失败，请重新搜索设备");
								hideLoading();
								showToastMessage("连接设备失败，请重新搜索设备");
							}
						});
						finish();
					}
				}, 30000);
			} else {
				BLog.d(TAG, "请连接名为" + DEVICE_NAME + "的设备");
				showToastMessage("请连接名为" + DEVICE_NAME + "的设备");
			}
		}
	};


	/**
	 * Tracks the service binder for the lifetime of the binding made in onCreate.
	 */
	private class MyServiceConn implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (BluetoothService.BluetoothBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}


	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the unregister in onStop, so the broadcast is only heard while the activity
		// is started.
		LocalBroadcastManager.getInstance(this).
				registerReceiver(connectReceiver, new IntentFilter("UART.ACTION_GATT_CONNECTED"));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop() ended the scan and emptied the list: scan again
		scanLeDevice();
	}

	@Override
	protected void onStop() {
		bluetoothAdapter.stopLeScan(mLeScanCallback);
		// the scan's time-out goes with the scan; onRestart() starts both again
		scanHandler.removeCallbacksAndMessages(null);
		// The RSSI map is kept, and entries are overwritten when devices are found again.
		deviceList.clear();
		listAdapter.notifyDataSetChanged();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectReceiver);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The adapter is null when onCreate returned early.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		// A pending 30-second connect time-out will not fire after the activity is gone.
		timer.cancel();
		if (myServiceConn != null) {
			unbindService(myServiceConn);
		}
		super.onDestroy();
	}

	private BroadcastReceiver connectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BLog.v(TAG, "connectReceiver onReceive");
			// The dialog is hidden for any broadcast this receiver gets, before its action is
			// checked.
			hideLoading();
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("UART.ACTION_GATT_CONNECTED")) {
					BLog.i(TAG, "connected! mac = " + deviceAddress);
					String preBtMac = SharedPrefsManager.getStringPreference(BluetoothActivity.this, "PREF_BLUETOOTH_MAC");
					// A clicked address is saved. Without a click but with an earlier saved MAC, a
					// reconnect is only logged. With neither, the screen stays open.
					if (deviceAddress != null && !deviceAddress.equals("")) {
						SharedPrefsManager.setStringPreference(BluetoothActivity.this, "PREF_BLUETOOTH_MAC", deviceAddress);
					} else if (preBtMac != null && !preBtMac.equals("")) {
						BLog.i(TAG, "重连成功！");
					} else {
						BLog.i(TAG, "what the hell");
						return;
					}
					finish();
				}
			}
		}
	};
}
