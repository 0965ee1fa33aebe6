/*
 * Builds and drives a control screen for a Bluetooth device. The color wheel, six preset color
 * boxes, a speed bar and a brightness bar each turn the user's choice into r, g and b values.
 * Those values are sent, with the stored speed and swipe mode, through the activity's
 * blueModel.setSpeedModel. Choices are read from and written back to Tools, so they survive the
 * view being rebuilt. The host activity calls notifly and batteryLow to refresh or blink the left
 * and right battery icons, and reLanguage to reload labels; each does nothing until onCreateView
 * has run.
 */
package com.daltalin.swipe.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltalin.swipe.BaseApplication;
import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.model.BlueModel;
import com.daltalin.swipe.model.Tools;
import com.daltalin.swipe.view.ColorPickView;
import com.daltalin.swipe.view.RoundProgressBar;

@SuppressLint("NewApi")
public class LightsItemTwoFragment extends Fragment {

    /**
     * Inflated once and kept, so later onCreateView calls return the same hierarchy without
     * registering the listeners again.
     */
    View mView;
    ColorPickView colorPickView;
    SeekBar mSlowSeekBar, mDimSeekBar2;
    View mShow1, mShow2, mShow3;
    /**
     * The last picked color before brightness scaling, also saved through Tools.setLastColor.
     * Brightness is always applied to this value, so repeated brightness changes do not compound.
     */
    int lastColor;
    TextView mTVDefaultColor, mTVStrobeSpeed, mTVSlow, mTVFast, mTVBirghtness, mTVDim, mTVBright;
    CheckBox mCBViolet, mCBGreen, mCBBlue, mCBYellow, mCBSky, mCBRed;
    private RoundProgressBar mRoundProgressBar;
    ImageView mIVPower;
    Toast toast;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            // Inflated with no parent, so layout params from the container are not applied to the
            // root.
            mView = inflater.inflate(R.layout.fragment_light_two, null);
            initView();
            notifly();

        }
        return mView;
    }

    private void initView() {
        lastColor = Tools.getLastColor();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        colorPickView = (ColorPickView) mView.findViewById(R.id.colorPickView);
        mSlowSeekBar = (SeekBar) mView.findViewById(R.id.mSeekBar);
        mDimSeekBar2 = (SeekBar) mView.findViewById(R.id.mSeekBar2);
        mIVPower = (ImageView) mView.findViewById(R.id.mIVPower);
        mTVDefaultColor = (TextView) mView.findViewById(R.id.mTVDefaultColor);
        mTVStrobeSpeed = (TextView) mView.findViewById(R.id.mTVStrobeSpeed);
        mTVSlow = (TextView) mView.findViewById(R.id.mTVSlow);
        mTVFast = (TextView) mView.findViewById(R.id.mTVFast);
        mTVBirghtness = (TextView) mView.findViewById(R.id.mTVBirghtness);
        mTVDim = (TextView) mView.findViewById(R.id.mTVDim);
        mTVBright = (TextView) mView.findViewById(R.id.mTVBright);
        mCBViolet = (CheckBox) mView.findViewById(R.id.mCBViolet);
        mCBGreen = (CheckBox) mView.findViewById(R.id.mCBGreen);
        mCBBlue = (CheckBox) mView.findViewById(R.id.mCBBlue);
        mCBYellow = (CheckBox) mView.findViewById(R.id.mCBYellow);
        mCBSky = (CheckBox) mView.findViewById(R.id.mCBSky);
        mCBRed = (CheckBox) mView.findViewById(R.id.mCBRed);
        mRoundProgressBar = (RoundProgressBar) mView.findViewById(R.id.mRoundProgressBar);
        mRoundProgressBar.setRoundWidth(20);
        mRoundProgressBar.setProgress(100);
        mRoundProgressBar.setMax(100);
        mShow1 = mView.findViewById(R.id.mShow1);
        mShow2 = mView.findViewById(R.id.mShow2);
        mShow3 = mView.findViewById(R.id.mShow3);
        mShow1.setOnClickListener(onClickListener);
        mShow2.setOnClickListener(onClickListener);
        mShow3.setOnClickListener(onClickListener);
        // Toggles the output: if Tools reports power on it calls off, otherwise it resends the
        // stored color with the current speed and swipe mode. The icon is then redrawn from
        // Tools.isPower.
        mIVPower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Tools.isPower()) {
                    ((MainActivity) getActivity()).blueModel.off();
                } else {
                    // Tools.getColor holds the color already scaled by brightness (see setColor
                    // and change), so it is sent without scaling again.
                    int color = Tools.getColor();
                    int r = Color.red(color);
                    int b = Color.blue(color);
                    int g = Color.green(color);
                    ((MainActivity) getActivity()).blueModel.setSpeedModel(r, g, b, Tools.getSpeed(), Tools.getCurrentSwipe());
                }
                powerChange();
            }
        });
        colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {

            @Override
            public void onColorChange(int color) {
                lastColor = color;
                Tools.setLastColor(lastColor);
                mRoundProgressBar.setCricleProgressColor(color);
                // Wheel moves are only sent when more than 100 ms have passed since the last seek
                // bar send, which is when change stamps currentTimes. The picked color is still
                // stored and shown on the ring either way.
                if (System.currentTimeMillis() - currentTimes > 100) {
                    setColor(color);
                }
                powerChange();
            }
        });
        mSlowSeekBar.setProgress(Tools.getSpeed());
        mDimSeekBar2.setProgress(Tools.getBightness());
        mSlowSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mDimSeekBar2.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // Stored swipe value 1 selects button 1, value 2 selects button 3, and anything else
        // selects button 2. This mirrors the swapped values written by show, so a reload lands on
        // the same button.
        if (Tools.getCurrentSwipe() == 1) {
            show(1);
        } else if (Tools.getCurrentSwipe() == 2) {
            show(3);
        } else {
            show(2);
        }
        mCBViolet.setOnCheckedChangeListener(onCheckedChangeListener);
        mCBGreen.setOnCheckedChangeListener(onCheckedChangeListener);
        mCBBlue.setOnCheckedChangeListener(onCheckedChangeListener);
        mCBYellow.setOnCheckedChangeListener(onCheckedChangeListener);
        mCBSky.setOnCheckedChangeListener(onCheckedChangeListener);
        mCBRed.setOnCheckedChangeListener(onCheckedChangeListener);
        mIVCharge1 = ((ImageView) mView.findViewById(R.id.mIVCharge1));
        mIVCharge2 = ((ImageView) mView.findViewById(R.id.mIVCharge2));
        // Fades from fully visible to invisible in 500 ms, then back, repeating until cleared;
        // batteryLow uses it for blinking.
        animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

    }

    /**
     * Acts like a radio group: every preset box except the chosen one is unchecked. The preset
     * color at the same index then becomes the last color, is sent with brightness applied and
     * tints the ring.
     */
    private void defaultColorChange(int position) {
        if (position != 0)
            mCBViolet.setChecked(false);
        if (position != 1)
            mCBRed.setChecked(false);
        if (position != 2)
            mCBGreen.setChecked(false);
        if (position != 3)
            mCBBlue.setChecked(false);
        if (position != 4)
            mCBYellow.setChecked(false);
        if (position != 5)
            mCBSky.setChecked(false);
        // The box order used here (violet 0, red 1, green 2, blue 3, yellow 4, sky 5) must match
        // the order of the defaultColor array, which needs at least six entries.
        int[] colors = getResources().getIntArray(R.array.defaultColor);
        setColor(colors[position]);
        lastColor = colors[position];
        Tools.setLastColor(lastColor);
        mRoundProgressBar.setCricleProgressColor(colors[position]);
        isCharge();

    }

    /**
     * Scales a raw color by brightness, saves the scaled result as the current color and sends it.
     * The raw color is not stored here; callers keep it in lastColor.
     */
    private void setColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Scale the color by the stored brightness (offset by 10 percent)
        int bright = Tools.getBightness() + 10;
        // Integer division truncates. For example, red 255 at a stored brightness of 50 gives 255
        // * 60 / 100 = 153; a brightness of 90 sends the color unchanged.
        r = (r * bright) / 100;
        g = (g * bright) / 100;
        b = (b * bright) / 100;
        color = Color.rgb(r, g, b);
        Tools.setColor(color);

        ((MainActivity) getActivity()).blueModel.setSpeedModel(r, g, b, Tools.getSpeed(), Tools.getCurrentSwipe());
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only checked events act. The unchecks made by defaultColorChange arrive with
            // isChecked false, so they do not trigger another send.
            if (isChecked) {
                switch (buttonView.getId()) {
                    case R.id.mCBViolet:
                        defaultColorChange(0);
                        break;
                    case R.id.mCBRed:
                        defaultColorChange(1);
                        break;
                    case R.id.mCBGreen:
                        defaultColorChange(2);
                        break;
                    case R.id.mCBBlue:
                        defaultColorChange(3);
                        break;
                    case R.id.mCBYellow:
                        defaultColorChange(4);
                        break;
                    case R.id.mCBSky:
                        defaultColorChange(5);
                        break;
                }
                Tools.soundsPlay();
                powerChange();
            }
        }
    };

    /**
     * Time of the last seek bar send, used to space out sends from the seek bars and the color
     * wheel.
     */
    long currentTimes;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Always sends on release, even inside the 100 ms window, so the final bar position is
            // not lost to throttling.
            change(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes not made by the user, such as setProgress, are ignored; user drags send at
            // most once per 100 ms.
            if (fromUser) {
                if (System.currentTimeMillis() - currentTimes > 100)
                    change(seekBar);
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mShow1:
                    show(1);
                    break;
                case R.id.mShow3:
                    show(3);
                    break;
                case R.id.mShow2:
                    show(2);
                    break;

            }
            Tools.soundsPlay();

        }
    };

    Animation animation;

    /**
     * The speed bar saves the new speed and resends the already scaled stored color. The
     * brightness bar scales lastColor instead: lastColor red 200 at progress 40 gives 200 * 50 /
     * 100 = 100, and the result is saved as the current color. Both sends use the speed and swipe
     * mode read after these updates.
     */
    private void change(SeekBar seekBar) {
        // Warns when charging but does not stop the send that follows.
        isCharge();
        currentTimes = System.currentTimeMillis();
        int progress = seekBar.getProgress();
        int color = 0;
        int r = 0, g = 0, b = 0;
        switch (seekBar.getId()) {
            case R.id.mSeekBar:
                int colorBefore = Tools.getColor();
                r = Color.red(colorBefore);
                g = Color.green(colorBefore);
                b = Color.blue(colorBefore);
                Tools.setSpeed(progress);
                break;
            case R.id.mSeekBar2:
                colorBefore = lastColor;
                r = Color.red(colorBefore);
                g = Color.green(colorBefore);
                b = Color.blue(colorBefore);
                int brightness = progress + 10;
                r = (r * brightness) / 100;
                g = (g * brightness) / 100;
                b = (b * brightness) / 100;
                color = Color.rgb(r, g, b);
                Tools.setColor(color);
                Tools.setBightness(progress);
                break;
        }

        ((MainActivity) getActivity()).blueModel.setSpeedModel(r, g, b, Tools.getSpeed(), Tools.getCurrentSwipe());
        powerChange();
    }

    ImageView mIVCharge1, mIVCharge2;

    private void powerChange() {
        isCharge();
        if (Tools.isPower())
            mIVPower.setImageResource(R.drawable.ic_power_checked);
        else
            mIVPower.setImageResource(R.drawable.ic_power_normal);
    }

    /**
     * Reloads the texts after a language change.
     */
    public void reLanguage() {
        // Each label is checked for null because this can be called before onCreateView has found
        // the views.
        if (mTVDefaultColor != null)
            mTVDefaultColor.setText(R.string.default_color);
        if (mTVStrobeSpeed != null)
            mTVStrobeSpeed.setText(R.string.strobe_speed);
        if (mTVSlow != null)
            mTVSlow.setText(R.string.slow);
        if (mTVFast != null)
            mTVFast.setText(R.string.fast);
        if (mTVBirghtness != null)
            mTVBirghtness.setText(R.string.birghtness);
        if (mTVDim != null)
            mTVDim.setText(R.string.dim);
        if (mTVBright != null)
            mTVBright.setText(R.string.birght);
    }


    public void notifly() {
        // Battery levels are shown only for a connected side. Any other state shows the empty
        // icon.
        if(mIVCharge1 !=null && mIVCharge2 != null) {
            if (BlueModel.LEFT_STATE == BluetoothAdapter.STATE_CONNECTED) {
                // The left side's level and charging flag come from Tools, and setBattery picks
                // the icon from them.
                setBattery(Tools.getBatteryLeft(), mIVCharge1,Tools.isChargeLeft());
            } else {
                mIVCharge1.setImageResource(R.drawable.ic_battery_0);
            }
            if (BlueModel.RIGHT_STATE == BluetoothAdapter.STATE_CONNECTED) {
                setBattery(Tools.getBatteryRight(), mIVCharge2,Tools.isChargeRight());
            } else {
                mIVCharge2.setImageResource(R.drawable.ic_battery_0);
            }
        }
    }

    public void batteryLow(int type) {
        // Returns early when the view has not been built, since the icons are only found in
        // initView.
        if(mIVCharge1 == null || mIVCharge2 == null)
            return;
        // Nothing blinks unless both sides are connected. A type of 1 blinks the left icon, and
        // any other value blinks the right one.
        if (BlueModel.LEFT_STATE != BluetoothAdapter.STATE_CONNECTED
                || BlueModel.RIGHT_STATE != BluetoothAdapter.STATE_CONNECTED)
            return;
        if (type == 1) {
            if (animation != null) {
                mIVCharge1.startAnimation(animation);
                // The Handler posts to the calling thread's looper. Clearing after 2000 ms stops
                // the blink after two full fade-out and fade-in cycles of 500 ms each.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mIVCharge1!=null)
                        mIVCharge1.clearAnimation();
                    }
                }, 2000);
            }
        } else {
            if (animation != null) {
                mIVCharge2.startAnimation(animation);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mIVCharge2 != null)
                            mIVCharge2.clearAnimation();
                    }
                }, 2000);
            }
        }

    }

    private void setBattery(int battery, ImageView icon,boolean isCharge) {
        // Charging takes priority over the level, so a charging side never shows a level icon.
        if (isCharge) {
            icon.setImageResource(R.drawable.ic_battery_charging);
            return;
        }
        // Five steps: below 20, 20 to 40, 41 to 60, 61 to 80, and above 80. For example, 40 shows
        // the second icon and 41 the third.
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

    /**
     * Builds a new filter on each call, matching the "charge" action and the GATT disconnect
     * action string.
     */
    private IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("charge");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return filter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void isCharge() {
        // One Toast is created with the application context and reused, so repeated warnings
        // re-show the same message instead of queuing new ones. It only shows the message; nothing
        // is blocked.
        if (Tools.isChargeRight() || Tools.isChargeLeft()) {
            if (toast == null) {
                toast = Toast.makeText(BaseApplication.getSelf(),"You can not use App while Charging", Toast.LENGTH_SHORT);
            }
            toast.show();
        }

    }

    /**
     * Marks exactly one of the three buttons as active and saves a swipe mode. Button 2 stores 3
     * and button 3 stores 2, which initView reverses when restoring.
     */
    private void show(int position) {
        if (position == 1) {
            mShow1.setActivated(true);
            mShow2.setActivated(false);
            mShow3.setActivated(false);
            Tools.setCurrentSwipe(1);
        } else if (position == 2) {
            mShow1.setActivated(false);
            mShow2.setActivated(true);
            mShow3.setActivated(false);
            Tools.setCurrentSwipe(3);
        } else {
            mShow1.setActivated(false);
            mShow2.setActivated(false);
            mShow3.setActivated(true);
            Tools.setCurrentSwipe(2);
        }
    }
}
