/*
 * Builds the settings screen, keeps switch and language choices through Tools, and flags firmware
 * updates. The inflated view is cached, so the view lookups, listener setup and version parse run
 * once per fragment instance. Picking a language sets the locale on the shared Resources, stores
 * the code with Tools.setLanguage and broadcasts "action_relanguage"; reLanguage then re-reads the
 * label strings. getVersion parses assets/update.json into version, and nofify compares it with
 * the left and right firmware versions from Tools to set isUpgrade and show or hide
 * mTVNewFirmware. A firmware row click opens the DfuActivity prompt only while isUpgrade is true.
 */
package com.daltalin.swipe.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltalin.swipe.DfuActivity;
import com.daltalin.swipe.R;
import com.daltalin.swipe.adapter.LanguageAdapter;
import com.daltalin.swipe.data.Version;
import com.daltalin.swipe.dialog.MessageDialog;
import com.daltalin.swipe.model.StringUtils;
import com.daltalin.swipe.model.Tools;

import java.util.Locale;

public class SettingFragment extends Fragment {
    TextView mTVVerionName, mIVLanguage, mTVTitle, mTVAlert, mTVSounds, mTVLanguage, mTVFAQ, mTVFirmware, mTVCurrentVersion;
    CheckBox mCBBBound, mCBCall;

    View mView, language, mRLCall, mRLSounds, mRLFAQ, mRLFirmware, mRLCurrent;
    Version version;
    boolean isUpgrade = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mView is kept across onCreateView calls, so a recreated view hierarchy reuses the same
        // inflated tree and earlier listeners instead of running initView and getVersion again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_setting, null);
            initView();
            getVersion();
        }
        return mView;
    }


    private void initView() {
        mTVTitle = (TextView) mView.findViewById(R.id.mTVTitle);
        mCBBBound = (CheckBox) mView.findViewById(R.id.mCBBBound);
        mCBCall = (CheckBox) mView.findViewById(R.id.mCBCall);
        mTVVerionName = (TextView) mView.findViewById(R.id.mTVVerionName);
        language = mView.findViewById(R.id.language);
        mIVLanguage = (TextView) mView.findViewById(R.id.mIVLanguage);
        mRLCall = mView.findViewById(R.id.mRLCall);
        mRLSounds = mView.findViewById(R.id.mRLSounds);
        mRLFAQ = mView.findViewById(R.id.mRLFAQ);
        mRLFirmware = mView.findViewById(R.id.mRLFirmware);
        mRLCurrent = mView.findViewById(R.id.mRLCurrent);

        mTVAlert = (TextView) mView.findViewById(R.id.mTVAlert);
        mTVSounds = (TextView) mView.findViewById(R.id.mTVSounds);
        mTVLanguage = (TextView) mView.findViewById(R.id.mTVLanguage);
        mTVFAQ = (TextView) mView.findViewById(R.id.mTVFAQ);
        mTVFirmware = (TextView) mView.findViewById(R.id.mTVFirmware);
        mTVCurrentVersion = (TextView) mView.findViewById(R.id.mTVCurrentVersion);


        // The stored states are applied before the listeners are attached, so filling in the boxes
        // does not call the Tools setters or Tools.soundsPlay.
        mCBCall.setChecked(Tools.isCallAlert());
        mCBBBound.setChecked(Tools.isButtonSounds());
        mCBCall.setOnCheckedChangeListener(onCheckedChangeListener);
        mCBBBound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e(buttonView.getId() + "", isChecked + "");
                Tools.setButtonSounds(isChecked);
                Tools.soundsPlay();
            }
        });

        // The current locale's language code only decides whether mIVLanguage gets its label; an
        // empty code leaves it as laid out.
        Resources resources = getResources(); //获得res资源对象
        Configuration config = resources.getConfiguration(); //获得设置对象
        setLanguageImage(config.locale.getLanguage());
        mTVVerionName.setText(Tools.getAppVersion());
        language.setOnClickListener(mOnClickListener);
        mRLCall.setOnClickListener(mOnClickListener);
        mRLSounds.setOnClickListener(mOnClickListener);
        mRLFAQ.setOnClickListener(mOnClickListener);
        mRLFirmware.setOnClickListener(mOnClickListener);
        mRLCurrent.setOnClickListener(mOnClickListener);
    }


    private void showDialog(String message) {
        MessageDialog builder = new MessageDialog(getActivity());
        builder.setMessage(message);
        builder.show();
    }

    private void showLanguage() {
        // setContentView is called after show() so that the dialog's own layout setup, which runs
        // when it is first shown, does not replace dialog_language.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();

        window.setContentView(R.layout.dialog_language);
        ListView mListView = (ListView) window.findViewById(R.id.mListView);
        LanguageAdapter adapter = new LanguageAdapter(getActivity());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tools.soundsPlay();
                alertDialog.dismiss();
                // Positions must follow the row order of LanguageAdapter: 0 uses the device
                // default, 1 to 10 map to fixed codes, and any other position only dismisses the
                // dialog.
                switch (position) {
                    case 0:
                        setDefault();
                        break;
                    case 1:
                        switchLanguage("zh");
                        break;
                    case 2:
                        switchLanguage("en");
                        break;
                    case 3:
                        switchLanguage("ar");
                        break;
                    case 4:
                        switchLanguage("ko");
                        break;
                    case 5:
                        switchLanguage("es");
                        break;
                    case 6:
                        switchLanguage("ru");
                        break;
                    case 7:
                        switchLanguage("ja");
                        break;
                    case 8:
                        switchLanguage("it");
                        break;
                    case 9:
                        switchLanguage("fr");
                        break;
                    case 10:
                        switchLanguage("de");
                        break;

                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume, for example after returning from DfuActivity, so the
        // new-firmware badge follows the versions Tools holds at that moment.
        nofify();
    }

    public void getVersion() {
        // While version stays null, nofify changes nothing, isUpgrade stays false and the firmware
        // row does nothing.
        version = JSONObject.parseObject(StringUtils.getJsonFromAssets("update.json"), Version.class);
        nofify();
    }


    public void nofify() {
        // Both sides must equal the bundled version, ignoring case. If update.json says "1.2", the
        // right side "1.2" and the left side "1.1", isUpgrade becomes true. A null side version
        // also fails equalsIgnoreCase and counts as needing an upgrade.
        if (version != null) {
            //左右两侧固件版本都一致时无需升级
            if (version.getVersion().equalsIgnoreCase(Tools.getVersionRight())
                    && version.getVersion().equalsIgnoreCase(Tools.getVersionLeft())) {
                isUpgrade = false;
                mView.findViewById(R.id.mTVNewFirmware).setVisibility(View.GONE);
            } else {
                isUpgrade = true;
                mView.findViewById(R.id.mTVNewFirmware).setVisibility(View.VISIBLE);
            }
        }
    }

    protected void switchLanguage(String language) {

        //设置应用语言类型
        Resources resources = getResources(); //获得res资源对象
        Configuration config = resources.getConfiguration(); //获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics(); //获得屏幕参数：主要是分辨率，像素等。
        // Any code without a branch falls through to English, including "en" and device codes such
        // as "pt". "zh" always selects simplified Chinese, whatever the region.
        if (language.equalsIgnoreCase("zh"))
            config.locale = Locale.SIMPLIFIED_CHINESE;//对应简体中文
        else if (language.equalsIgnoreCase("ar"))
            config.locale = new Locale("ar");//阿拉伯语
        else if (language.equalsIgnoreCase("ko"))
            config.locale = new Locale("ko");//韩语
        else if (language.equalsIgnoreCase("es"))
            config.locale = new Locale("es");//西班牙
        else if (language.equalsIgnoreCase("ru"))
            config.locale = new Locale("ru");//俄语
        else if (language.equalsIgnoreCase("ja"))
            config.locale = new Locale("ja");//日语
        else if (language.equalsIgnoreCase("it"))
            config.locale = new Locale("it");//意大利
        else if (language.equalsIgnoreCase("fr"))
            config.locale = new Locale("fr");//法语
        else if (language.equalsIgnoreCase("de"))
            config.locale = new Locale("de");//德语
        else

            config.locale = Locale.ENGLISH;//对应英文
        // Only strings loaded after this call use the new locale, so the label is set again here
        // and the broadcast tells others to refresh. Views already on screen keep their old text
        // until reLanguage runs.
        resources.updateConfiguration(config, dm);
        // The raw argument is stored, not the locale that was applied, so "pt" from setDefault is
        // saved as "pt" while English is shown.
        Tools.setLanguage(language);
        mIVLanguage.setText(R.string.language_name);
        Intent intent = new Intent("action_relanguage");
        getActivity().sendBroadcast(intent);
    }


    /**
     * Each label is null-checked because this may be called before onCreateView has filled the
     * fields.
     */
    public void reLanguage() {
        if (mTVTitle != null)
            mTVTitle.setText(R.string.settings);
        if (mTVAlert != null)
            mTVAlert.setText(R.string.call_alert);
        if (mTVCurrentVersion != null)
            mTVCurrentVersion.setText(R.string.current_version);
        if (mTVSounds != null)
            mTVSounds.setText(R.string.button_sounds);
        if (mTVLanguage != null)
            mTVLanguage.setText(R.string.language);
        if (mTVFAQ != null)
            mTVFAQ.setText(R.string.f_a_q);


        if (mTVFirmware != null)
            mTVFirmware.setText(R.string.firmware_update);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mRLFAQ and mRLCurrent have no case here, so for them a click only reaches
            // Tools.soundsPlay, which follows every branch.
            switch (v.getId()) {
                case R.id.mRLCall:
                    showDialog(getString(R.string.alert));
                    break;

                case R.id.mRLSounds:
                    showDialog(getString(R.string.button));
                    break;
                case R.id.language:
                    showLanguage();
                    break;
                case R.id.mRLFirmware:
                    // While isUpgrade is false, for example when both sides match update.json, the
                    // firmware row ignores the click apart from the sound.
                    if (isUpgrade) {
                        showUpdate();
                    }
                    break;
            }
            Tools.soundsPlay();
        }
    };


    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only mCBCall uses this listener; mCBBBound has its own anonymous listener.
            switch (buttonView.getId()) {
                case R.id.mCBCall:
                    Tools.setCallAlert(isChecked);
                    Tools.soundsPlay();
                    break;
            }
        }
    };


    private void showUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Tools.soundsPlay();
            }
        });
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes opens DfuActivity; onResume then re-checks versions when this fragment
                // returns.
                Intent intent = new Intent(getActivity(), DfuActivity.class);
                startActivity(intent);
                dialog.dismiss();
                Tools.soundsPlay();
            }
        });

        View customView = null;
        TextView msg = new TextView(getActivity());

        TextView title = new TextView(getActivity());

        msg.setText(R.string.update_content);
        // Padding and the 100 title height are raw pixels, so their size on screen depends on
        // screen density.
        title.setPadding(15, 25, 15, 25);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100));
        msg.setPadding(10, 25, 10, 25);
        title.setText(R.string.update_title);
        msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        msg.setTextColor(getResources().getColor(R.color.black));
        title.setTextColor(getResources().getColor(R.color.black));
        title.setTextSize(20);
        msg.setTextSize(16);

        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        customView = msg;
        builder.setCustomTitle(title);
        builder.setView(customView);
        // Not cancelable, so the back key and outside taps do not close it; only Cancel or Yes do.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }


    private void setLanguageImage(String language) {
        if (!TextUtils.isEmpty(language)) {
            mIVLanguage.setText(R.string.language_name);
        }
    }

    private void setDefault() {
        // Uses the JVM default locale's language, for example "de" gives German and "pt" gives
        // English through switchLanguage's fallback.
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        switchLanguage(language);
    }


}
