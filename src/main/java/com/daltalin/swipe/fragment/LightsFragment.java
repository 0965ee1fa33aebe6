/*
 * Hosts two tabbed child fragments, a light-mode grid and a customize page, and switches between
 * them by hiding both and then showing the chosen one. It listens on the activity for charge and
 * disconnect broadcasts and forwards each to the existing children so their battery icons refresh.
 * On a charge broadcast it also checks each side's battery against a threshold of 5, blinks the
 * icons and raises one shared warning dialog. Low-battery flags in Tools stop each side's warning
 * from repeating while they stay set.
 */
package com.daltalin.swipe.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltalin.swipe.MainActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.dialog.CustomDialog;
import com.daltalin.swipe.model.Tools;

public class LightsFragment extends Fragment {
    private TextView mIVSequences;
    private TextView mIVCustomize;
    View mView;
    LightsItemOneFragment one;
    LightsItemTwoFragment two;
    BroadcastReceiver receiver;
    CustomDialog dialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so initView, the tab setup and the
        // receiver registration happen once per fragment instance.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_light, container, false);
            initView();
        }
        return mView;
    }


    /**
     * Reapplies the tab labels from string resources and passes the call on to whichever children
     * exist, so a language change shows without recreating views.
     */
    public void reLanguage() {
        if (mIVSequences != null) {
            mIVSequences.setText(R.string.sequences);
        }
        if (mIVCustomize != null) {
            mIVCustomize.setText(R.string.customize);
        }
        if (one != null) {
            one.reLanguage();
        }
        if (two != null) {
            two.reLanguage();
        }
    }

    private void initView() {
        mIVSequences = (TextView) mView.findViewById(R.id.mIVSequences);
        mIVCustomize = (TextView) mView.findViewById(R.id.mIVCustomize);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dispW = metrics.widthPixels;
        // Tab sizes come from a fifth of the screen width. At 1080 px, w is 216 and each tab is
        // 432 by 108. The customize tab starts at 378, so it overlaps the first tab by w/4 (54
        // px).
        int w = dispW / 5;
        if (mIVSequences != null) {
            ViewGroup.LayoutParams l = mIVSequences.getLayoutParams();
            l.width = w * 2;
            l.height = w / 2;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w * 2, w / 2);
            params.setMargins(w * 2 - w / 4, 0, 0, 0);
            mIVCustomize.setLayoutParams(params);
            mIVSequences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(1);
                    Tools.soundsPlay();
                }
            });
            mIVCustomize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(2);
                    Tools.soundsPlay();
                }
            });
            // The fragment opens on the first tab and registers the receiver only when the tab
            // views were found.
            show(1);
            register();
        }
    }

    private void register() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (one != null) {
                    one.notifly();
                }
                if (two != null) {
                    two.notifly();
                }
                // Only the charge action runs the low-battery check; a disconnect just refreshes
                // the icons.
                if ("charge".equalsIgnoreCase(intent.getAction())) {
                    boolean isLow = false;
                    // A level of 5 or below warns once, because the flag then stays set and later
                    // charge broadcasts skip this side.
                    if (Tools.getBatteryLeft() <= 5 && !Tools.isLowBatteryLeft()) {
                        if (one != null) {
                            isLow = true;
                            one.batteryLow(1);
                            Tools.setLowBatteryLeft(true);
                        }
                        if (two != null) {
                            isLow = true;
                            two.batteryLow(1);
                            Tools.setLowBatteryLeft(true);
                        }
                    }
                    if (Tools.getBatteryRight() <= 5 && !Tools.isLowBatteryRight()) {
                        isLow = true;
                        if (one != null) {
                            one.batteryLow(2);
                            Tools.setLowBatteryRight(true);
                        }
                        if (two != null) {
                            two.batteryLow(2);
                            Tools.setLowBatteryRight(true);
                        }
                    }
                    // One dialog covers both sides, even when both fall low in the same broadcast.
                    if (isLow) {
                        batteryLow();
                    }
                }
            }
        };
        getActivity().registerReceiver(receiver, makeIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the activity, so it is removed from the activity when
        // this fragment is destroyed.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    private void batteryLow() {
        FragmentActivity activity = getActivity();
        // The dialog is skipped when the fragment has no activity or the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            // The dialog is built once and reused. Its OK button only dismisses it, and a dialog
            // already on screen is not shown again.
            if (dialog == null) {
                dialog = new CustomDialog(activity).setMessage(getString(R.string.low_battery))
                        .setNeutralButton(getString(android.R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Tools.soundsPlay();
                            }
                        });
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    // Battery/charge updates and device disconnects both refresh the battery icons
    private IntentFilter makeIntentFilter() {
        IntentFilter i = new IntentFilter();
        i.addAction("charge");
        i.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return i;
    }

    public void setModel(final int model) {
        // Switches to the first tab, updates its grid selection, then pushes the model to
        // blueModel after 2000 ms, if the fragment is still attached. This happens only if the
        // first child exists.
        show(1);
        if (one != null) {
            one.setModel(model);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && ((MainActivity) getActivity()).blueModel != null) {
                        ((MainActivity) getActivity()).blueModel.setDefaultModel(model);
                    }
                }
            }, 2 * 1000);
        }
    }


    /**
     * Hiding runs in its own committed transaction before this one adds the chosen child on first
     * use and shows it. The selected tab is styled and brought to the front so it draws over the
     * overlapping edge of the other tab.
     */
    public void show(int i) {
        hide();
        FragmentManager m = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = m.beginTransaction();
        if (i == 1) {
            if (one == null) {
                one = new LightsItemOneFragment();
                fragmentTransaction.add(R.id.fragment, one);
            }
            mIVSequences.setBackgroundResource(R.drawable.ic_sequences_selected);
            mIVSequences.setTextColor(getResources().getColor(R.color.white));
            mIVCustomize.setBackgroundResource(R.drawable.ic_customize_normal);
            mIVCustomize.setTextColor(getResources().getColor(R.color.light_pink));
            mIVSequences.bringToFront();
            fragmentTransaction.show(one);
            // A child added in this transaction has no view yet, so its notifly changes nothing;
            // the child refreshes itself when its view is created.
            one.notifly();
        } else {
            if (two == null) {
                two = new LightsItemTwoFragment();
                fragmentTransaction.add(R.id.fragment, two);
            }
            mIVSequences.setBackgroundResource(R.drawable.ic_sequences_normal);
            mIVSequences.setTextColor(getResources().getColor(R.color.light_yellow));
            mIVCustomize.setBackgroundResource(R.drawable.ic_customize_selected);
            mIVCustomize.setTextColor(getResources().getColor(R.color.white));
            mIVCustomize.bringToFront();
            fragmentTransaction.show(two);
            two.notifly();
        }
        // Committing with allowed state loss lets tab switches go ahead even after the activity's
        // state is saved, but such a change may not be restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void hide() {
        FragmentManager m = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = m.beginTransaction();
        if (one != null) {
            fragmentTransaction.hide(one);
        }
        if (two != null) {
            fragmentTransaction.hide(two);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }
}
