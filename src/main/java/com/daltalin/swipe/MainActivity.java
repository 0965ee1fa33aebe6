/*
 * Hosts a five-page pager (lights, music, sound, shoes, settings) with its own tab bar, and binds
 * two Bluetooth LE services, one per shoe, handing each to the shared BlueModel singleton. Phone
 * call states pause or resume the music and sound pages and send call events to the shoes through
 * BlueModel. A broadcast receiver handles language changes, GATT service discovery, click-sound
 * requests and the adapter turning off. A handler loop runs every 5 seconds and reconnects any
 * shoe that is disconnected, using the saved MAC addresses. onCreate builds state in a fixed
 * order, and onDestroy undoes each registration and binding.
 */
package com.daltalin.swipe;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalin.swipe.adapter.FragmentViewPagerAdapter;
import com.daltalin.swipe.bluetooth.BluetoothLeftLeService;
import com.daltalin.swipe.bluetooth.BluetoothRightLeService;
import com.daltalin.swipe.dialog.CustomDialog;
import com.daltalin.swipe.fragment.LightsFragment;
import com.daltalin.swipe.fragment.MiusicFragment;
import com.daltalin.swipe.fragment.SettingFragment;
import com.daltalin.swipe.fragment.ShoesFragment;
import com.daltalin.swipe.fragment.SoundFragment;
import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.Tools;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {
	public final static int REQUEST_FINE_LOCATION = 0;
	public static final String ACTION_RELANGUAGE = "action_relanguage";
	/**
	 * Request code passed with both enable-Bluetooth requests, in initData and in the settings
	 * button of setBlueEnable.
	 */
	private final static int REQUEST_ENABLE_BT = 1;
	private ViewPager pager;
	ArrayList<Fragment> fragments;
	/**
	 * Page last reported by the adapter's page listener, and -1 until the first one. The call
	 * listener reads it to choose which page's audio to resume, and the page listener reads it to
	 * decide whether to restore the light mode.
	 */
	private int lastPosition = -1;
	View tab1, tab2, tab3, tab4, tab5;
	ImageView mIV1, mIV2, mIV3, mIV4, mIV5;
	TextView mTV1, mTV2, mTV3, mTV4, mTV5;

	TextView title1, title2, title3, title4, title5;
	// 左脚
	ServiceConnection mServiceConnection;
	// 右脚
	ServiceConnection mServiceConnectionRight;
	/**
	 * These are static so that getLeftService and getRightService work without an activity
	 * instance. Each is null until its onServiceConnected runs and again after
	 * onServiceDisconnected.
	 */
	static BluetoothLeftLeService mBluetoothLeftLeService;
	static BluetoothRightLeService mBluetoothRightLeService;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothManager mBluetoothManager;

	public BlueModel blueModel;

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Set on RINGING or OFFHOOK, so that the next IDLE sends setEndPhone exactly once. An IDLE
		// report while the flag is false, such as the first one, sends nothing.
		private boolean isHangUp = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.e("PhoneStateListener", "state=" + state);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (isHangUp) {
					isHangUp = false;
					blueModel.setEndPhone();
				}
				// 恢复音乐
				if (fragments.size() != 0) {
					if (lastPosition == 1) {
						((MiusicFragment) fragments.get(1)).playAgain();
					}
					if (lastPosition == 2) {
						// 恢复音乐和声音灯
						((SoundFragment) fragments.get(2)).start();
					}
				}
				break;
			// Both pages are paused whichever page is showing. The size check skips the casts if
			// the list is empty.
			case TelephonyManager.CALL_STATE_RINGING:
				// 暂停音乐和声音灯
				if (fragments.size() != 0) {
					((MiusicFragment) fragments.get(1)).pause();
					((SoundFragment) fragments.get(2)).stop();
				}
				isHangUp = true;
				// 震动
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						blueModel.setPhone();
					}
				}, 500);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// 接电话 暂停音乐和声音灯
				if (fragments.size() != 0) {
					((MiusicFragment) fragments.get(1)).pause();
					((SoundFragment) fragments.get(2)).stop();
				}
				// Answering sends the hang-up event and also sets isHangUp, so a call answered
				// without a RINGING report still ends with setEndPhone on IDLE.
				blueModel.setHangUpPhone();
				isHangUp = true;
				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters. init creates the SoundPool that buttonSounds uses, initView finds the
		// pager, and initData builds the fragment list before initTabHost gives it to the adapter.
		// Only then is the receiver registered, whose handlers cast list entries.
		setContentView(R.layout.activity_main);
		blueModel = BlueModel.getInstance();
		init();
		initView();
		initData();
		bindService();
		// The filter covers the four actions handled in mBroadcastReceiver. onDestroy unregisters
		// it.
		registerReceiver(mBroadcastReceiver, makeIntentFilter());

		// 获得系统的telephony服务
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 监听Phone状态
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		// 默认进入第4页面
		pager.setCurrentItem(3, false);
		// 判断用户退出app后，再进重新连接
		mConectHandler.postDelayed(mConectRunable, 5000);
	}

	/**
	 * The action strings must match the broadcasts sent elsewhere exactly. The receiver compares
	 * them with equalsIgnoreCase.
	 */
	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_RELANGUAGE);
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("sound_play");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Returns null until the left service has bound.
	 */
	public static BluetoothLeftLeService getLeftService() {
		return mBluetoothLeftLeService;
	}

	public static BluetoothRightLeService getRightService() {
		return mBluetoothRightLeService;
	}

	/**
	 * Binds the left and right services with BIND_AUTO_CREATE. On connect, each callback unwraps
	 * the LocalBinder, calls initialize with this activity, then publishes the service both in the
	 * static field and in blueModel. Index 0 (left) and index 1 (right) in blueModel calls refer
	 * to these two services.
	 */
	private void bindService() {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBluetoothLeftLeService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e("tag", "on leftService connected");
				mBluetoothLeftLeService = ((BluetoothLeftLeService.LocalBinder) service)
						.getService();
				mBluetoothLeftLeService.initialize(MainActivity.this);
				blueModel.leftService = mBluetoothLeftLeService;
			}
		};

		mServiceConnectionRight = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBluetoothRightLeService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e("tag", "on rightService connected");
				mBluetoothRightLeService = ((BluetoothRightLeService.LocalBinder) service)
						.getService();
				mBluetoothRightLeService.initialize(MainActivity.this);
				blueModel.rightService = mBluetoothRightLeService;
			}
		};

		Intent gattServiceIntent = new Intent(this,
				BluetoothLeftLeService.class);
		bindService(gattServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);
		Intent gattServiceIntentRight = new Intent(this,
				BluetoothRightLeService.class);
		bindService(gattServiceIntentRight, mServiceConnectionRight,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Tears down everything onCreate set up: both bindings, the 5 s reconnect loop, the
		// receiver, the call listener, and finally the SoundPool. buttonSounds must not run after
		// sp.release.
		super.onDestroy();
		Log.e("Main", "onDestroy");
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		if (mServiceConnectionRight != null) {
			unbindService(mServiceConnectionRight);
		}
		if (mConectHandler != null && mConectRunable != null) {
			mConectHandler.removeCallbacks(mConectRunable);
		}
		BlueModel.init();
		unregisterReceiver(mBroadcastReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		sp.release();
	}

	private void initData() {

		// initPager must come first, because initTabHost passes the fragments list to the adapter.
		initPager();
		initTabHost();

		// bluetooth
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is fetched lazily, and setBlueEnable repeats the same lookup. A null adapter
		// means the device has no Bluetooth, which shows a toast. A disabled adapter asks the user
		// to turn it on.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}

		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "error:bluetooth not supported",
					Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	/**
	 * Every icon is reset to its unchecked image (tabN1) and every title to white_uncheck, then
	 * only the chosen tab gets the checked image (tabN2) and white text. A position outside 0..4
	 * leaves every tab unchecked.
	 */
	private void showTab(int position) {
		mIV1.setImageResource(R.drawable.tab11);
		mIV2.setImageResource(R.drawable.tab21);
		mIV3.setImageResource(R.drawable.tab31);
		mIV4.setImageResource(R.drawable.tab41);
		mIV5.setImageResource(R.drawable.tab51);
		mTV1.setTextColor(getResources().getColor(R.color.white_uncheck));
		mTV2.setTextColor(getResources().getColor(R.color.white_uncheck));
		mTV3.setTextColor(getResources().getColor(R.color.white_uncheck));
		mTV4.setTextColor(getResources().getColor(R.color.white_uncheck));
		mTV5.setTextColor(getResources().getColor(R.color.white_uncheck));

		switch (position) {
		case 0:
			mIV1.setImageResource(R.drawable.tab12);
			mTV1.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			mIV2.setImageResource(R.drawable.tab22);
			mTV2.setTextColor(getResources().getColor(R.color.white));
			break;
		case 2:
			mIV3.setImageResource(R.drawable.tab32);
			mTV3.setTextColor(getResources().getColor(R.color.white));
			break;
		case 3:
			mIV4.setImageResource(R.drawable.tab42);
			mTV4.setTextColor(getResources().getColor(R.color.white));
			break;
		case 4:
			mIV5.setImageResource(R.drawable.tab52);
			mTV5.setTextColor(getResources().getColor(R.color.white));
			break;
		default:
			break;
		}
	}

	/**
	 * Must run before initData, since initTabHost and the page code need pager. Each tab view
	 * shares onClickListener, which tells them apart by view ID.
	 */
	private void initView() {
		pager = (ViewPager) findViewById(R.id.pager);
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		tab3 = findViewById(R.id.tab3);
		tab4 = findViewById(R.id.tab4);
		tab5 = findViewById(R.id.tab5);

		mIV1 = (ImageView) findViewById(R.id.icon1);
		mIV2 = (ImageView) findViewById(R.id.icon2);
		mIV3 = (ImageView) findViewById(R.id.icon3);
		mIV4 = (ImageView) findViewById(R.id.icon4);
		mIV5 = (ImageView) findViewById(R.id.icon5);

		mTV1 = (TextView) findViewById(R.id.title1);
		mTV2 = (TextView) findViewById(R.id.title2);
		mTV3 = (TextView) findViewById(R.id.title3);
		mTV4 = (TextView) findViewById(R.id.title4);
		mTV5 = (TextView) findViewById(R.id.title5);

		tab1.setOnClickListener(onClickListener);
		tab2.setOnClickListener(onClickListener);
		tab3.setOnClickListener(onClickListener);
		tab4.setOnClickListener(onClickListener);
		tab5.setOnClickListener(onClickListener);
	}

	private void initTabHost() {
		FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(
				getSupportFragmentManager(), pager, fragments);
		// Runs on each page change. Example: moving from page 2 to page 0 stops the music (0 != 1)
		// and stops the sound page (0 != 2, 0 != 3). Because lastPosition was 2, it then calls
		// setDefaultModel(Tools.getLastMode()), sets lastPosition to 0 and highlights tab 0.
		adapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
            @Override
            public void onExtraPageSelected(int i) {
                super.onExtraPageSelected(i);
				// Ignores indexes beyond the list, which also keeps the casts below from running
				// on an empty list.
				if (fragments.size() > i) {

					// Any page other than music stops the music, and only page 2 starts the sound
					// lights.
					if(i!=1){
						((MiusicFragment) fragments.get(1)).stop();
					}

					if (i == 2) {
						SoundFragment s = (SoundFragment) fragments.get(2);
						s.start();
					} else{
						if(i==3){
							((ShoesFragment) fragments.get(3)).notifly();
						}
						SoundFragment s = (SoundFragment) fragments.get(2);
						s.stop();
					}
					// Coming from the music or sound page onto another page restores the last saved
					// light mode. lastPosition must still hold the old page here.
					if (lastPosition == 2 || lastPosition == 1) {
						if (i != 1 && i != 2) {
							blueModel.setDefaultModel(Tools.getLastMode());
						}
					}
					lastPosition = i;
					showTab(i);
				}
                
            }
        });
	}

	/**
	 * Inflates one tab item and keeps its title view in title1..title5 according to index 0..4.
	 * For any other index only the icon is set.
	 */
	private View createView(int icon, int index) {
		View v = getLayoutInflater().inflate(R.layout.view_tab_item, null);
		ImageView ivIcon = (ImageView) v.findViewById(R.id.icon);
		if (index == 0) {
			title1 = (TextView) v.findViewById(R.id.title);
			title1.setText(R.string.lights);
		} else if (index == 1) {
			title2 = (TextView) v.findViewById(R.id.title);
			title2.setText(R.string.miusic);
		} else if (index == 2) {
			title3 = (TextView) v.findViewById(R.id.title);
			title3.setText(R.string.sound);
		} else if (index == 3) {
			title4 = (TextView) v.findViewById(R.id.title);
			title4.setText(R.string.shoes);
		} else if (index == 4) {
			title5 = (TextView) v.findViewById(R.id.title);
			title5.setText(R.string.settings);
		}
		ivIcon.setImageResource(icon);
		return v;
	}

	/**
	 * Always switches to the lights page, at index 0, without animation, whatever i is. i is
	 * passed to LightsFragment.setModel as the mode. The null and size checks allow calls before
	 * the pager or list exist.
	 */
	public void showModel(int i) {
		Log.e("Main", "postion=" + i);
		if (pager != null) {
			pager.setCurrentItem(0, false);
			if (fragments != null && fragments.size() > 0) {
				LightsFragment lightsFragment = (LightsFragment) fragments
						.get(0);
				if (lightsFragment != null)
					lightsFragment.setModel(i);
			}
		}
	}

	private void initPager() {
		// The list is built only when missing or empty, so repeated calls keep the same fragment
		// instances. The order here fixes the indexes that every cast in this class relies on.
		if (fragments == null || fragments.size() == 0) {
			fragments = new ArrayList<Fragment>();
			fragments.add(new LightsFragment());
			fragments.add(new MiusicFragment());
			fragments.add(new SoundFragment());
			fragments.add(new ShoesFragment());
			fragments.add(new SettingFragment());
		}

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tab highlights itself and jumps to its page without animation. The click sound
			// plays for any view routed here, including an ID that matches no case.
			if (pager != null) {
				switch (v.getId()) {
				case R.id.tab1:
					showTab(0);
					pager.setCurrentItem(0, false);
					break;
				case R.id.tab2:
					showTab(1);
					pager.setCurrentItem(1, false);
					break;
				case R.id.tab3:
					showTab(2);
					pager.setCurrentItem(2, false);
					break;
				case R.id.tab4:
					showTab(3);
					pager.setCurrentItem(3, false);
					break;
				case R.id.tab5:
					showTab(4);
					pager.setCurrentItem(4, false);
					break;
				}
				Tools.soundsPlay();
			}
		}
	};

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Calls reLanguage on each page by index, then reloads the five tab titles from
			// resources in the current language.
			if (ACTION_RELANGUAGE.equalsIgnoreCase(action)) {
				for (int i = 0; i < fragments.size(); i++) {
					switch (i) {
					case 0:
						((LightsFragment) fragments.get(i)).reLanguage();
						break;
					case 1:
						((MiusicFragment) fragments.get(i)).reLanguage();
						break;
					case 2:
						((SoundFragment) fragments.get(i)).reLanguage();
						break;
					case 3:
						((ShoesFragment) fragments.get(i)).reLanguage();
						break;
					case 4:
						((SettingFragment) fragments.get(i)).reLanguage();
						break;

					default:
						break;
					}
				}
				mTV1.setText(R.string.lights);
				mTV2.setText(R.string.miusic);
				mTV3.setText(R.string.sound);
				mTV4.setText(R.string.shoes);
				mTV5.setText(R.string.settings);
			} else if (action
					.equalsIgnoreCase("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
				// Acts only on the lights page, and only when both shoes are connected. After
				// 1 s it reapplies the last saved mode.
				if (pager.getCurrentItem() == 0) {
					// Both states are compared with BluetoothLeftLeService.STATE_CONNECTED. The 1
					// s delay runs showModel with the saved mode even if the page changes in the
					// meantime.
					if (BluetoothLeftLeService.mConnectionLeftState == BluetoothLeftLeService.STATE_CONNECTED
							&& BluetoothRightLeService.mConnectionRightState == BluetoothLeftLeService.STATE_CONNECTED) {
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								showModel(Tools.getLastMode());
							}
						}, 1000);
					}
				}
			} else if (action.equalsIgnoreCase("sound_play")) {
				buttonSounds();
			} else if (action
					.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// When the extra is missing, MIN_VALUE matches no adapter state, so nothing
				// happens. Only STATE_TURNING_OFF disconnects shoe 0 (left) and shoe 1 (right).
				int aState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						Integer.MIN_VALUE);
				Log.e("BluetoothAdapter", "" + aState);
				if (aState == BluetoothAdapter.STATE_TURNING_OFF) {
					blueModel.disconnect(0);
					blueModel.disconnect(1);

				}

			}
		}
	};

	/**
	 * Created when the activity is constructed, so it posts to the main looper. onCreate starts
	 * the loop, and onDestroy removes it.
	 */
	private Handler mConectHandler = new Handler();
	private Runnable mConectRunable = new Runnable() {

		@Override
		public void run() {

			// The runnable reschedules itself before any check, so the 5 s loop keeps going even
			// when a pass skips reconnecting.
			mConectHandler.postDelayed(mConectRunable, 5000);
			// A pass is skipped while BlueModel reports an update in progress, or while either MAC
			// address is empty. Example: left disconnected and right connected gives one stop_scan
			// broadcast and connect(leftMac, 0).
			if (!BlueModel.getInstance().isUpdating
					&& !TextUtils.isEmpty(Tools.getLeftMacDevice())
					&& !TextUtils.isEmpty(Tools.getRightMacDevice())) {
				if (BlueModel.LEFT_STATE == BluetoothLeftLeService.STATE_DISCONNECTED) {
					// Each disconnected side sends its own stop_scan and connect, so both can fire
					// in one pass. Index 0 is the left shoe and index 1 the right.
					sendBroadcast(new Intent("stop_scan"));
					if (!TextUtils.isEmpty(Tools.getLeftMacDevice()))
						blueModel.connect(Tools.getLeftMacDevice(), 0);
				}
				Log.e("Shoes", "LEFT_STATE=" + BlueModel.LEFT_STATE
						+ ",RIGHT_STATE=" + BlueModel.RIGHT_STATE);
				if (BlueModel.RIGHT_STATE == BluetoothLeftLeService.STATE_DISCONNECTED) {
					sendBroadcast(new Intent("stop_scan"));
					if (!TextUtils.isEmpty(Tools.getRightMacDevice()))
						blueModel.connect(Tools.getRightMacDevice(), 1);
				}
			}

		}
	};

	/**
	 * Created in init, played by buttonSounds and released in onDestroy.
	 */
	SoundPool sp;
	/**
	 * Sound ID returned by SoundPool.load for the click sound.
	 */
	int music;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes permission results to the music and sound pages (indexes 1 and 2) only, whatever
		// the request code.
		if (fragments.size() != 0) {
			fragments.get(1).onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			fragments.get(2).onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
	}

	// 初始化声音
	private void init() {
		// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// load returns an ID at once and decodes the sound in the background.
		music = sp
				.load(MainActivity.this, R.raw.anniu_katong, 1); // 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级
	}

	/**
	 * Plays the click once, at normal speed and full volume on both channels. It is reached
	 * through the "sound_play" broadcast or a direct call.
	 */
	public void buttonSounds() {

		sp.play(music, 1, // 左声道音量
				1, // 右声道音量
				0, // 优先级，0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				1); // 回放速度 ，该值在0.5-2.0之间，1为正常速度

	}

	/**
	 * Shows a dialog saying the shoe is unavailable. OK closes it and plays the click sound. The
	 * settings button asks to enable Bluetooth if it is off, or opens the system Bluetooth
	 * settings if it is on. The dialog stays open only when the device has no adapter.
	 */
	public void setBlueEnable(boolean blueEnable) {
		final CustomDialog builder = new CustomDialog(this);
		builder.setMessage(getString(R.string.shoe_is_disable))
				.setPositiveButton(getString(android.R.string.ok),
						new View.OnClickListener() {
							public void onClick(View v) {
								builder.dismiss();
								Tools.soundsPlay();
							}
						})
				.setNeutralButton(getString(R.string.settings),
						new View.OnClickListener() {
							public void onClick(View v) {
								// mBluetoothManager is set in initData, so this button relies on
								// onCreate having completed.
								if (mBluetoothAdapter == null) {
									mBluetoothAdapter = mBluetoothManager
											.getAdapter();
								}

								if (mBluetoothAdapter == null) {
									Toast.makeText(MainActivity.this,
											"error:bluetooth not supported",
											Toast.LENGTH_SHORT).show();
								} else {
									if (!mBluetoothAdapter.isEnabled()) {
										Intent enableBtIntent = new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableBtIntent,
												REQUEST_ENABLE_BT);
									} else {
										Intent intent = new Intent(
												android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
										startActivity(intent);
									}
									builder.dismiss();
									Tools.soundsPlay();
								}

							}
						}).show();

	}

}
