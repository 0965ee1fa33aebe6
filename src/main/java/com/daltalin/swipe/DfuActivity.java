/*
 * Runs a Bluetooth LE firmware update for the left shoe and then the right one, using the Nordic
 * DFU library. On creation it puts BlueModel in update mode, reads version info from the
 * update.json asset on a worker thread and enables the button once that version differs from
 * either stored shoe version. A button press checks both batteries, switches the connected shoe
 * into DFU through BlueModel and scans for a device named SDFU00, which is handed to
 * DfuServiceInitiator. DFU progress callbacks write their state into the matching shoe's label.
 * When the first device completes, message 3 repeats the process for the second, which then
 * finishes the activity; message 101 is a 30-second watchdog that calls fail() unless a connection
 * cancels it.
 */
package com.daltalin.swipe;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.daltalin.swipe.data.Version;
import com.daltalin.swipe.dialog.CustomDialog;
import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.Constant;
import com.daltalin.swipe.model.HttpModel;
import com.daltalin.swipe.model.StringUtils;
import com.daltalin.swipe.model.Tools;
import com.daltalin.swipe.service.DfuLeftService;
import com.daltalin.swipe.service.DfuRightService;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Dfu功能
 * 
 */
public class DfuActivity extends BaseActivity {

	/**
	 * Updates two shoes one after the other. currentShoes SHOE_LEFT uses device1, DfuLeftService and
	 * the first progress view; SHOE_RIGHT uses device2, DfuRightService and the second. Both receive
	 * the bundled R.raw.energy zip.
	 */
	Handler mHandler;
	/**
	 * Taken from BluetoothManager in initView; scanLeDevice does nothing while it is null.
	 */
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * The SDFU00 devices found for the first and second update; callbacks reach a label only when
	 * their address matches one of these.
	 */
	BluetoothDevice device1, device2;
	/**
	 * True between startLeScan and the next stop, so scanLeDevice can stop a running scan before
	 * it starts another.
	 */
	boolean mScanning = false;
	/**
	 * Chooses the label, device slot and DFU service used next; a mS click resets it to SHOE_LEFT,
	 * and it moves to SHOE_RIGHT once the first DFU starts.
	 */
	int currentShoes = Constant.SHOE_LEFT;
	/**
	 * initiator drives the first device through DfuLeftService and initiator2 the second through
	 * DfuRightService.
	 */
	DfuServiceInitiator initiator, initiator2;
	/**
	 * handleMessage ignores every message while model is null, so getVersion creates it before its
	 * thread posts message 1.
	 */
	HttpModel model;
	String file;
	private final static String TAG = "DfuActivity";
	String assetsName = "update.json";
	String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.daltalin.swipe/";
	private File saveFile;
	/**
	 * Parsed from the asset on a worker thread; the progress callbacks and update() read it, and
	 * onDeviceDisconnected dereferences it without a null check.
	 */
	Version version;
	/**
	 * Set once isOk() has armed a scan, so startUpdate() then only relabels progress instead of
	 * scanning again. start() and fail() clear it.
	 */
	private boolean isReady = false;
	/**
	 * True from the moment an SDFU00 device is found until completion or fail(); while it is set,
	 * back presses and the cancel label do nothing.
	 */
	private boolean isUpDating = false;

	CustomDialog batteryLowDialog;
	/**
	 * Only mS is handled; each press restarts from the left shoe.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.mS:
					currentShoes = Constant.SHOE_LEFT;
					startUpdate();
					break;
				default:
					break;
			}
		}
	};

	TextView mTVCancel;

	/**
	 * Posted by scanLeDevice to end a scan 30000 ms after it starts when no SDFU00 device turned
	 * up.
	 */
	private Runnable runnable = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device == null) {
				return;
			}

			// Matches the advertised name without regard to case; devices with no name are
			// skipped.
			if (!TextUtils.isEmpty(device.getName()) && device.getName().equalsIgnoreCase("SDFU00")) {
				// Discovery restarts the 101 watchdog, giving the DFU connection a fresh 30
				// seconds.
				handler.removeMessages(101);
				handler.sendEmptyMessageDelayed(101, 30000);
				isUpDating = true;
				start(device);
				// Stopping the scan here keeps later advertisements from the same device from
				// starting a second DFU.
				scanLeDevice(false);
				return;
			}
		}
	};

	/**
	 * Passed as the packet receipt notification value for both initiators, which also turn those
	 * notifications off.
	 */
	int numberOfPackets = 12;

	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dfu);
		initView();


	}

	private void initView() {

		// Cleared again in onDestroy and in onError.
		BlueModel.getInstance().setUpdate(true);

		mHandler = new Handler();
		mBluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		mName1 = (TextView)findViewById(R.id.mTVDeviceName);
		mS = (Button)findViewById(R.id.mS);

		mTVUpdateProgres1 = (TextView)findViewById(R.id.mTVUpdateProgres);
		mTVUpdateProgres2 = (TextView)findViewById(R.id.mTVUpdateProgres2);

		mTVCurrentVersion1 = (TextView)findViewById(R.id.mCurrentVersion1);
		mTVCurrentVersion2 = (TextView)findViewById(R.id.mCurrentVersion2);

		mTVUpdateVersion1 = (TextView)findViewById(R.id.mUpdateVersion1);
		mTVUpdateVersion2 = (TextView)findViewById(R.id.mUpdateVersion2);

		mTVCancel = (TextView)findViewById(R.id.mTVCancel);

		mS.setOnClickListener(this.mOnClick);

		// One listener serves both DFU services; it is unregistered in onDestroy.
		DfuServiceListenerHelper.registerProgressListener(this, this.dfuProgressListener);

		// Stored versions come from Tools; the target version shows as unknown until the asset has
		// been read.
		mTVCurrentVersion1.setText(String.format(getString(R.string.ver_type),
			Tools.getVersionLeft(), "zip"));
		mTVCurrentVersion2.setText(String.format(getString(R.string.ver_type),
			Tools.getVersionRight(), "zip"));

		mTVUpdateVersion1.setText(String.format(getString(R.string.ver_type_size),
				getString(R.string.unkown), "zip", getString(R.string.unkown)));
		mTVUpdateVersion2.setText(String.format(getString(R.string.ver_type_size),
				getString(R.string.unkown), "zip", getString(R.string.unkown)));

		mTVCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// The button starts grey and unclickable; update() enables it only after the version
		// check.
		update(false);
		getVersion();
	}

	@Override
	public void onBackPressed() {
		// The cancel label calls this as well, so it too does nothing during an update.
		if (!isUpDating) {
			super.onBackPressed();
		}
	}

	/**
	 * true shows, enables and whitens mS; false greys it and makes it unclickable but leaves its
	 * visibility unchanged.
	 */
	private void update(boolean visual) {
		if (visual) {
			mS.setVisibility(View.VISIBLE);
			mS.setClickable(visual);
			mS.setTextColor(getResources().getColor(R.color.white));
			mS.setBackgroundResource(R.drawable.shape_white);
		} else {
			mS.setClickable(visual);
			mS.setTextColor(getResources().getColor(R.color.gray));
			mS.setBackgroundResource(R.drawable.shape_gray);
		}
	}


	/**
	 * Acts only when the current shoe is connected; otherwise it changes nothing. It returns true
	 * on every path, and startUpdate ignores the result.
	 */
	protected boolean isOk() {
			if (BlueModel.isConnect(currentShoes)) {
				ready();
				isReady = true;
				BlueModel.getInstance().setDFUModel(currentShoes);  //设为后台更新模式

				// Arms the 101 watchdog: if no device is found and connected within 30000 ms,
				// fail() runs.
				handler.sendEmptyMessageDelayed(101, 30000);
				scanLeDevice(true);
				mS.setText(R.string.Updating);
			}

			return true;
	}

	protected void startUpdate() {
		// Both batteries must be above 5, e.g. left 6 and right 40 proceeds, while left 5 and
		// right 80 shows the low-battery dialog.
		if (Tools.getBatteryLeft() > 5 && Tools.getBatteryRight() > 5) {
			setEnabled(false);
			// isReady means an earlier isOk() already armed a scan, so only the progress label is
			// reset.
			if (isReady) {
				ready();
			} else {
				isOk();
			}
		} else {
			batteryLow();
		}
	}

	private void batteryLow() {
		// The dialog is built once and reused, and it is shown only when not already visible, so
		// repeated taps never stack dialogs.
		if (batteryLowDialog == null) {
			batteryLowDialog = new CustomDialog(this).setMessage(getString(R.string.low_battery)).setNeutralButton(getString(android.R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					batteryLowDialog.dismiss();
					Tools.soundsPlay();
				}
			});
		}

		if (!batteryLowDialog.isShowing()) {
			batteryLowDialog.show();
		}

	}



	/**
	 * Affects only the cancel label, not mS.
	 */
	private void setEnabled(boolean b) {
		if (b) {
			mTVCancel.setTextColor(getResources().getColor(R.color.white));
		} else {
			mTVCancel.setTextColor(getResources().getColor(R.color.white_uncheck11));
		}
		mTVCancel.setClickable(b);
	}

	private void ready() {
		if (currentShoes == Constant.SHOE_LEFT) {

			mTVUpdateProgres1.setText(R.string.ready);
		} else {
			mTVUpdateProgres2.setText(R.string.ready);
		}
	}

	private void waiting() {
		if (currentShoes == Constant.SHOE_LEFT) {
			mTVUpdateProgres1.setText("wait...");
		} else {
			mTVUpdateProgres2.setText("wait...");
		}
	}

	/**
	 * true restarts the 30-second stop timer, halting any scan already running first; false stops
	 * the scan at once.
	 */
	private void scanLeDevice(boolean enable) {
		if (mBluetoothAdapter == null)
		{
			return;
		}

		if (enable) {
			if (mHandler != null) {
				mHandler.removeCallbacks(runnable);
				if (mScanning) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
				mHandler.postDelayed(runnable, 30000);
			}
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}




	/**
	 * 开启更新服务
	 * 
	 * @param device
	 *            设备
	 */
	private void start(BluetoothDevice device) {
		// Clearing isReady makes the next startUpdate() call isOk() and scan again for the second
		// device.
		isReady = false;
		if (currentShoes == Constant.SHOE_LEFT) {
			device1 = device;
			// The DFU target is the address and name of the scanned SDFU00 device, not the shoe's
			// normal address.
			initiator = new DfuServiceInitiator(device.getAddress()).setDeviceName(device.getName());
			initiator.setKeepBond(false).setPacketsReceiptNotificationsEnabled(false)
					.setPacketsReceiptNotificationsValue(numberOfPackets)
					.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false).setDisableNotification(false)
					.setRestoreBond(true);

			// This later call overrides the false set in the chain above it, so buttonless secure
			// DFU ends up enabled for the first device.
			initiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

			// Both devices get the firmware bundled as a raw resource, not a file from storage.
			initiator.setZip(R.raw.energy);

			initiator.setForceDfu(false);
			initiator.start(this, DfuLeftService.class);
		} else {
			device2 = device;
			// The second device sets fewer options than the first, so restore bond, force DFU,
			// notifications and buttonless mode stay at the library defaults.
			initiator2 = new DfuServiceInitiator(device.getAddress()).setDeviceName(device.getName());
			initiator2.setKeepBond(false).setPacketsReceiptNotificationsEnabled(false)
					.setPacketsReceiptNotificationsValue(numberOfPackets)
					.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false);


			initiator2.setZip(R.raw.energy);

			initiator2.start(this, DfuRightService.class);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is unregistered first so no further callbacks reach views during teardown.
		DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
		BlueModel.getInstance().setUpdate(false);
		scanLeDevice(false);
		// Removes the pending scan timeout and every queued handler message, including 3 and 101,
		// so nothing runs after the activity is gone.
		mHandler.removeCallbacks(runnable);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 升级进度监听器
	 */
	private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {

		/**
		 * Method called when connecting to the remote device is started.
		 * 
		 * @param deviceAddress
		 *            address of the bluetooth device that is being updated
		 */
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
			changeState(deviceAddress, getString(R.string.Connecting));

		}

		/**
		 * 连接到设备的方法
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDeviceConnected(final String deviceAddress) {
			// A successful connection cancels the 101 watchdog.
			handler.removeMessages(101);
			changeState(deviceAddress, getString(R.string.Connected));
		}

		/**
		 * 此方法在已连接设备被确认并打开DFU进程时被调用
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			// The next startUpdate(), posted after shoe 1 completes, must target the right shoe, so
			// the index moves on as soon as DFU starts.
			if (currentShoes == Constant.SHOE_LEFT) {
				currentShoes = Constant.SHOE_RIGHT;
			}
		}

		/**
		 * 此方法在DFU Bootloader确认连接到目标设备时被调用。
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDfuProcessStarted(final String deviceAddress) {
			changeState(deviceAddress, getString(R.string.Started));
		}

		/**
		 * 在向DFU Bootloader发送命令以启用DFU模式时调用此方法
		 * 
		 * @param deviceAddress
		 *            The target device address.
		 */
		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
		}

		/**
		 * 此方法在进度变化时通知此方法
		 * 
		 * @param deviceAddress
		 *            地址
		 * @param percent
		 *            报告的进度
		 * @param speed
		 *            当前速度
		 * @param avgSpeed
		 *            从开始到现在的平均速度
		 * @param currentPart
		 *            当前部分在多部分/双部分升级
		 * @param partsTotal
		 *            部件总数
		 */
		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
				final float avgSpeed, final int currentPart, final int partsTotal) {
			changeState(deviceAddress, percent + "%");
		}

		/**
		 * 固件验证时调用
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onFirmwareValidating(final String deviceAddress) {
			Log.e("DfuActivity","固件验证");
			changeState(deviceAddress, getString(R.string.firmwarevalidating));
		}

		/**
		 * 此方法在与远程设备断开连接时调用
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDeviceDisconnecting(final String deviceAddress) {
			changeState(deviceAddress, getString(R.string.disconnecting));
		}

		/**
		 * 与设备断开连接后调用
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDeviceDisconnected(final String deviceAddress) {
			changeState(deviceAddress, getString(R.string.Disconnected));

			// A disconnect of device1 counts as a failure when the asset version differs from
			// Tools.getVersionRight(), and a disconnect of device2 when it differs from
			// getVersionLeft().
			if (getDeviceIndex(deviceAddress) == 1) {

				if (!version.getVersion().equalsIgnoreCase(Tools.getVersionRight())) {

					fail();
				}

			} else if (getDeviceIndex(deviceAddress) == 2) {

				if (!version.getVersion().equalsIgnoreCase(Tools.getVersionLeft())) {

					fail();
				}
			}

		}

		/**
		 * 该方法在DFU处理成功结束后调用
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDfuCompleted(final String deviceAddress) {
			changeState(deviceAddress, getString(R.string.Completed));

			// After the left shoe, store its version. Then, after 10 * 1000 = 10000 ms, message 3
			// runs startUpdate() again for the right shoe, which again needs both batteries above 5.
			if (getDeviceIndex(deviceAddress) == 1) {
				// Stops the left service before the right one is started.
				stopService(new Intent(DfuActivity.this, DfuLeftService.class));
				currentShoes = Constant.SHOE_RIGHT;
				if (version != null) {
					if (!TextUtils.isEmpty(version.getVersion())) {
						Tools.setVersionLeft(version.getVersion());
					}

				}
				// The second shoe's label shows Wait while message 3 is pending.
				mTVUpdateProgres2.setText(R.string.Wait);
				handler.sendEmptyMessageDelayed(3, 10 * 1000);
			} else {

				stopService(new Intent(DfuActivity.this, DfuRightService.class));
				mS.setText(getString(R.string.Completed));

				if (version != null) {
					if (!TextUtils.isEmpty(version.getVersion())) {
						Tools.setVersionRight(version.getVersion());
					}
				}
				// Clearing the flags and re-enabling cancel is needed before finish(), because
				// onBackPressed is blocked while isUpDating is true.
				isUpDating = false;
				setEnabled(true);

				finish();
			}
		}

		/**
		 * 此方法在DFU进程上设置中止标志后被调用。
		 * 
		 * @param deviceAddress
		 *            地址
		 */
		@Override
		public void onDfuAborted(final String deviceAddress) {
			changeState(deviceAddress, "Aborted");
		}

		/**
		 * 此方法在错误发生时被调用。
		 * 
		 * @param deviceAddress
		 *            The target device address.
		 * @param error
		 *            错误码
		 * @param errorType
		 *            错误的类型
		 * @param message
		 *            相应的错误消息。
		 */
		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			// Leaves BlueModel's update mode, the same as onDestroy does.
			BlueModel.getInstance().setUpdate(false);

			changeState(deviceAddress, message);

			fail();

			Log.e("DfuActivity", "ERROR" + error + "message" + message);

		}
	};

	/**
	 * 获取设备序号
	 * 
	 * @param deviceAddress
	 *            地址
	 * @return 1为device1，2为device2，否则为0
	 */
	private int getDeviceIndex(String deviceAddress) {

		// Returns 1 for device1, 2 for device2 and 0 when the address matches neither or neither
		// is set.
		if (device1 != null && deviceAddress.equalsIgnoreCase(device1.getAddress())) {
			return 1;
		}
		if (device2 != null && deviceAddress.equalsIgnoreCase(device2.getAddress())) {
			return 2;
		}
		return 0;
	}

	/**
	 * @param deviceAddress
	 *            地址
	 * @param state
	 *            状态
	 */

	private void changeState(String deviceAddress, String state) {
		// Both checks run independently, so an address matching both devices updates both labels.
		if (device1 != null && deviceAddress.equalsIgnoreCase(device1.getAddress())) {
			mTVUpdateProgres1.setText(state);
		}

		if (device2 != null && deviceAddress.equalsIgnoreCase(device2.getAddress())) {

			mTVUpdateProgres2.setText(state);
		}

	}

	/**
	 * Resets both flags, so the next press scans anew; mS keeps whatever text and state it had.
	 */
	private void fail() {
		isUpDating = false;
		isReady = false;
		Toast.makeText(this, R.string.upgrade_fail, Toast.LENGTH_SHORT).show();
		setEnabled(true);
	}

	private void update() {

		// The size shown is the fixed text 37.7KB, not a measured size.
		String s = String.format(getString(R.string.ver_type_size),
				version.getVersion(), "zip", "37.7KB");
		mTVUpdateVersion1.setText(s);
		mTVUpdateVersion2.setText(s);

		// Enables the button when either stored version differs, e.g. asset 1.2, left 1.2 and
		// right 1.1 enables it; it stays grey only when both equal the asset version.
		if (!version.getVersion().equalsIgnoreCase(Tools.getVersionRight())
				|| !version.getVersion().equalsIgnoreCase(Tools.getVersionLeft())) {// 版本需要升级

			update(true);
		}
	}

	private void download() {

		// Creates model first so the handler will act on the message 2 posted afterwards.
		if (model == null) {
			model = new HttpModel(DfuActivity.this);
		}

		if (version != null) {

			if (!TextUtils.isEmpty(version.getVersion())) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						// The copy runs on a worker thread; message 2 then makes the main thread
						// check the file.
						StringUtils.copyBigDataToSD(DfuActivity.this,
								"", path + "/dfu"
										+ version.getVersion() + ".zip");

						handler.sendEmptyMessage(2);
					}
				}).start();
			}
		}
	}

	/**
	 * 从assets读取版本信息
	 */
	public void getVersion() {
		if (model == null) {
			model = new HttpModel(DfuActivity.this);
		}

		// Reading and parsing the asset happens off the main thread; message 1 carries the result
		// back through the version field.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = StringUtils.getJsonFromAssets(assetsName);
				version = JSONObject.parseObject(json, Version.class);
				handler.sendEmptyMessage(1);

			}
		}).start();
	}

	/**
	 * Created during field initialisation on the main thread, so messages run there: 1 means the
	 * version was read, 2 the file was copied, 3 the next shoe should start, and 101 the watchdog
	 * expired.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e("handleMessage","what="+msg.what);
			if (model != null) {
				if (msg.what == 1 && version != null) {
					update();

				} else if (msg.what == 2) {
					saveFile = new File(path + "/dfu/" + version.getVersion() + ".zip");
					// update() runs only for an existing file with a length above zero.
					if (saveFile.exists()) {
						if (saveFile.length() > 0) {
							update();
						}
					}
				}else if (msg.what == 3) {
					startUpdate();
				} else if (msg.what == 101) {
					fail();
				}

			}
		}

	};

	TextView mName1;
	/**
	 * mS is the main action button; its text switches to Updating and then to Completed.
	 */
	Button mS;
	/**
	 * Progress labels for the first and second shoe; ready(), changeState() and the completion
	 * code write here.
	 */
	TextView mTVUpdateProgres1;
	TextView mTVUpdateProgres2;
	TextView mTVCurrentVersion1;
	TextView mTVCurrentVersion2;
	TextView mTVUpdateVersion1;
	TextView mTVUpdateVersion2;
}
