/*
 * Shows a grid of light modes and two battery icons for the left and right sides. A grid tap marks
 * the cell, sends the one-based mode with the current swipe value through the activity's
 * blueModel, and stores it as the last mode. A toast warns when either side is charging, but the
 * change still goes ahead. The parent calls notifly to redraw the icons from Tools levels and
 * BlueModel connection states, and calls batteryLow to blink one icon for two seconds.
 */
package com.daltalin.swipe.fragment;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltalin.swipe.BaseApplication;
import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.adapter.LightOneAdapter;
import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.Tools;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class LightsItemOneFragment extends Fragment {
    View mView;
    private GridView mGridView;
    LightOneAdapter adapter;
    ImageView mIVCharge1;
    ImageView mIVCharge2;
    View mShow1;
    View mShow3;
    Animation animation;
    Toast toast;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept. The first notifly here draws the icons as soon as
        // they exist.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_light_one, null);
            initView();
            notifly();
        }
        return mView;
    }

    public void reLanguage() {
    }

    /**
     * Converts a one-based mode to a grid position, so mode 4 selects position 3. It does nothing
     * before the view is built.
     */
    public void setModel(int model) {
        if (mGridView != null) {
            mGridView.setSelection(model - 1);
            adapter.setSelection(model - 1);
        }
    }

    public void notifly() {
        if (mIVCharge1 != null && mIVCharge2 != null) {
            // A side that is not connected always shows the empty icon, whatever level Tools still
            // holds for it.
            if (BlueModel.LEFT_STATE == BluetoothAdapter.STATE_CONNECTED) {
                setBattery(Tools.getBatteryLeft(), mIVCharge1, Tools.isChargeLeft());
            } else {
                mIVCharge1.setImageResource(R.drawable.ic_battery_0);
            }
            if (BlueModel.RIGHT_STATE == BluetoothAdapter.STATE_CONNECTED) {
                setBattery(Tools.getBatteryRight(), mIVCharge2, Tools.isChargeRight());
            } else {
                mIVCharge2.setImageResource(R.drawable.ic_battery_0);
            }
        }
    }

    public void batteryLow(int type) {
        // Blinking needs both icons and both sides connected. If either side is down, no animation
        // runs for either side.
        if (mIVCharge1 == null || mIVCharge2 == null
                || BlueModel.LEFT_STATE != BluetoothAdapter.STATE_CONNECTED
                || BlueModel.RIGHT_STATE != BluetoothAdapter.STATE_CONNECTED) {
            return;
        }
        if (type == 1) {
            if (animation != null) {
                // The shared blink animation repeats without end, so a posted task clears it after
                // 2000 ms, which is about four 500 ms fades.
                mIVCharge1.startAnimation(animation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIVCharge1 != null) {
                            mIVCharge1.clearAnimation();
                        }
                    }
                }, 2 * 1000);
            }
        } else {
            if (animation != null) {
                mIVCharge2.startAnimation(animation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIVCharge2 != null) {
                            mIVCharge2.clearAnimation();
                        }
                    }
                }, 2 * 1000);
            }
        }
    }

    /**
     * Charging overrides the level. Otherwise the level picks one of five icons: 19 shows
     * ic_battery_1, 20 shows ic_battery_2, 80 shows ic_battery_4 and 81 shows ic_battery_5.
     */
    private void setBattery(int battery, ImageView icon, boolean charge) {
        if (charge) {
            icon.setImageResource(R.drawable.ic_battery_charging);
        } else {
            if (battery < 20) {
                icon.setImageResource(R.drawable.ic_battery_1);
            } else if (battery <= 40) {
                icon.setImageResource(R.drawable.ic_battery_2);
            } else if (battery <= 60) {
                icon.setImageResource(R.drawable.ic_battery_3);
            } else if (battery <= 80) {
                icon.setImageResource(R.drawable.ic_battery_4);
            } else {
                icon.setImageResource(R.drawable.ic_battery_5);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mGridView = (GridView) mView.findViewById(R.id.mGridView);
        mIVCharge1 = (ImageView) mView.findViewById(R.id.mIVCharge1);
        mIVCharge2 = (ImageView) mView.findViewById(R.id.mIVCharge2);
        mShow1 = mView.findViewById(R.id.mShow1);
        mShow3 = mView.findViewById(R.id.mShow3);
        adapter = new LightOneAdapter(getActivity());
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mGridView.setAdapter(adapter);
        // Spacing scales with screen width. At 1080 px, vs is 72, which gives 144 px between rows
        // and 72 px between columns.
        int vs = metrics.widthPixels / 15;
        mGridView.setVerticalSpacing(vs * 2);
        mGridView.setHorizontalSpacing(vs);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isCharge();
                view.setSelected(true);
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
                ((MainActivity)getActivity()).blueModel.setDefaultModel(position + 1, Tools.getCurrentSwipe());
                Tools.setLastMode(position + 1);
                Tools.soundsPlay();
            }
        });
        // The adapter starts by highlighting position 3, which is mode 4, until setModel or a tap
        // changes it.
        adapter.setSelection(3);
        // Alpha going from 1 to 0 over 500 ms, repeated in reverse, makes the icon fade out and
        // back in as a blink.
        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
    }

    private void isCharge() {
        if (Tools.isChargeRight() || Tools.isChargeLeft()) {
            // The toast is made once with the application context and reused, so repeated taps
            // show the same toast.
            if(toast == null){
                toast = Toast.makeText(BaseApplication.getSelf(),"You can not use App while Charging",Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }
}
