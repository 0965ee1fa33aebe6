/*
 * Static helpers that launch activities, read the installed version name, find which of a fixed
 * set of runtime permissions are still missing, convert dp to pixels, and read or write settings
 * in one private SharedPreferences file named "user_profile_sp". Every settings method gets that
 * file again through BaseApplication.getSelf(), so nothing is cached and a value written by a
 * setter is seen by the next getter. Each getter supplies its own default for an absent key, and
 * each setter must use exactly the same key string as its getter. Setters write with commit() and
 * ignore its boolean result.
 */
package com.daltalin.swipe.model;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.daltalin.swipe.BaseApplication;
import com.daltalin.swipe.R;

import java.util.ArrayList;

/**
 * Holds no fields, so all state lives in the preference file and these methods can be called from
 * anywhere the application object exists.
 */
public class Tools {
    /**
     * Starts cls with a bare explicit Intent that carries no extras and no flags.
     */
    public static void startActivity(Context context,Class cls){
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
    }

    /**
     * Same as the two-argument overload, but copies the bundle's extras into the Intent first.
     */
    public static void startActivity(Context context,Class cls,Bundle bundle){
        Intent intent = new Intent(context, cls);
        // A null bundle is skipped, so the call behaves exactly like the overload without one.
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static String getAppVersion(){
        // Returned unchanged when the lookup fails, so callers get a string instead of an
        // exception.
        String localVersion = "0.0";
        try {
            // Looks up this application's own package with flags 0, which is enough to read
            // versionName.
            PackageInfo packageInfo = BaseApplication.getSelf().getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo( BaseApplication.getSelf().getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed; execution falls through and returns the "0.0" fallback.
            e.printStackTrace();
        }

        return localVersion;
    }

    public static String[] getNeedPermission(){
        // Builds a new array on every call, so callers may change it freely; this order is also
        // the order of getLackPermission's result.
        String[] per = {
                Manifest.permission.ACCESS_FINE_LOCATION
                ,Manifest.permission.ACCESS_COARSE_LOCATION
                ,Manifest.permission.WRITE_EXTERNAL_STORAGE
                ,Manifest.permission.READ_PHONE_STATE
                ,Manifest.permission.RECORD_AUDIO
        };

        return per;
    }

    //返回true 表示可以使用  返回false表示不可以使用
    public static boolean checkPermission(String permission, Context context){
        // ContextCompat is used so the check compiles and runs on older API levels too; any result
        // other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String[] getLackPermission(Context context){
        // Walks the list from getNeedPermission and keeps only the entries that are not granted,
        // preserving their order.
        String[] permission = getNeedPermission();
        ArrayList<String> lacks = new ArrayList<>();
        for (int i = 0; i < permission.length; i++) {
            // Example: if only READ_PHONE_STATE and RECORD_AUDIO are denied, the result is
            // {READ_PHONE_STATE, RECORD_AUDIO}; if all five are granted, the result is an empty
            // array, not null.
            if(!checkPermission(permission[i],context)){
                lacks.add(permission[i]);
            }
        }
        // The array is sized to the list, so toArray fills this same array and returns it typed as
        // String[].
        String[] s = new String[lacks.size()];
        return lacks.toArray(s);
    }

    public static int getCurrentSwipe(){
        // Key "user_profile_current" defaults to 2 when unset; setCurrentSwipe writes the same
        // key.
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        return mPreference.getInt("user_profile_current",2);
    }

    public static int getColor(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to Color.CYAN; setColor writes this key only and leaves
        // "user_profile_last_color" untouched.
        return mPreference.getInt("user_profile_color",Color.CYAN);
    }

    public static void setColor(int color){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Key must match getColor's "user_profile_color" exactly, or the getter keeps returning
        // cyan.
        edit.putInt("user_profile_color",color);
        //进行提交
        edit.commit();
    }

    public static int getSoundColor(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp", Context.MODE_PRIVATE);
        //第二个参数为缺省值，即如果不存在"user_profile_color_sound"这个键，则会返回设为默认值
        return mPreference.getInt("user_profile_color_sound",0xFFFF0000);
    }

    public static void setSoundColor(int color){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Pairs with getSoundColor through "user_profile_color_sound".
        edit.putInt("user_profile_color_sound",color);
        edit.commit();
    }

    public static int getMusicColor(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp", Context.MODE_PRIVATE);
        // Kept under its own key, separate from the sound colour, though both default to opaque
        // red.
        return mPreference.getInt("user_profile_color_music",0xFFFF0000);
    }

    public static void setMusicColor(int color){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt("user_profile_color_music",color);
        edit.commit();
    }

    public static int getLastColor(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Stored apart from "user_profile_color", so the two colours can differ; both default to
        // cyan.
        return mPreference.getInt("user_profile_last_color",Color.CYAN);
    }

    public static void setLastColor(int color){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt("user_profile_last_color",color);

        //进行提交
        edit.commit();
    }

    public static int getBightness(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // The key is spelled "user_profile_bightness" here and in setBightness; renaming it in one
        // place only would orphan saved values. Defaults to 90.
        return mPreference.getInt("user_profile_bightness",90);
    }

    public static void setBightness(int brightness){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt("user_profile_bightness",brightness);
        edit.commit();
    }

    public static int getSpeed(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to 0 when no speed has been saved.
        return mPreference.getInt("user_profile_speed",0);
    }

    public static void setSpeed(int speed){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt("user_profile_speed",speed);
        edit.commit();
    }

    public static void setVersionLeft(String version){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Written as a String; getVersionLeft reads the same "device_version_left" key.
        edit.putString("device_version_left",version);
        edit.commit();
    }

    public static void setVersionRight(String version){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putString("device_version_right",version);
        edit.commit();
    }

    public static String getVersionLeft(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp", Context.MODE_PRIVATE);
        // The fallback is R.string.unkown, resolved on each call, so it follows the app's current
        // resources when nothing is stored.
        return mPreference.getString("device_version_left", BaseApplication.getSelf().getString(R.string.unkown));
    }

    public static String getVersionRight(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Mirrors getVersionLeft for the "device_version_right" key.
        return mPreference.getString("device_version_right",BaseApplication.getSelf().getString(R.string.unkown));
    }

    public static void setCurrentSwipe(int type){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Same key that getCurrentSwipe reads with default 2.
        edit.putInt("user_profile_current",type);
        edit.commit();
    }

    public static boolean isCallAlert(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to true, so the call alert counts as on until setCallAlert(false) is stored.
        return mPreference.getBoolean("user_profile_call",true);
    }

    public static void setCallAlert(boolean bValue){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean("user_profile_call",bValue);
        edit.commit();
    }

    public static boolean isButtonSounds(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to false, so soundsPlay stays silent until setButtonSounds(true) is stored.
        return mPreference.getBoolean("user_profile_sounds",false);
    }

    public static void setButtonSounds(boolean bValue){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean("user_profile_sounds",bValue);
        edit.commit();
    }

    /**
     * Reads the setting on each call, so toggling setButtonSounds takes effect at once.
     */
    public static void soundsPlay(){
        if(Tools.isButtonSounds()){
            // Sends a plain broadcast with action "sound_play" and no extras through the
            // application context; playback depends on a receiver registered for that action.
            BaseApplication.getSelf().sendBroadcast(new Intent("sound_play"));
        }
    }

    public static boolean isPower(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to false; written by setPower under "user_profile_power".
        return mPreference.getBoolean("user_profile_power",false);
    }

    public static void setChargeLeft(boolean bCharge){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Pairs with isChargeLeft; unset reads as false.
        edit.putBoolean("device_left_charge",bCharge);
        edit.commit();
    }

    public static boolean isChargeLeft(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        return mPreference.getBoolean("device_left_charge",false);
    }


    public static void setChargeRight(boolean bCharge){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Pairs with isChargeRight under "device_right_charge".
        edit.putBoolean("device_right_charge",bCharge);
        edit.commit();
    }

    public static boolean isChargeRight(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        return mPreference.getBoolean("device_right_charge",false);
    }

    public static int dip2px(Context context, float dpValue) {
        // The display density is a scale factor such as 1.0, 1.5 or 2.0 taken from the context's
        // resources.
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28; at 1.5 it gives 15.5, which truncates to 15. For
        // negative input the cast truncates toward zero, so -10dp at 1.5 gives -14.
        return (int) (dpValue * scale + 0.5f);
    }




    public static void setPower(boolean bPower){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Same key that isPower reads.
        edit.putBoolean("user_profile_power",bPower);
        edit.commit();
    }

    public static String getLeftMacDevice(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // "user_device_left" holds the value stored by setLeftMacDevice; the device name is kept
        // separately under "user_device_left_name". Returns an empty string when unset.
        return mPreference.getString("user_device_left","");
    }

    public static void setLeftMacDevice(String device){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putString("user_device_left",device);
        edit.commit();
    }

    public static String getRightMacDevice(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Reads "user_device_right", written by setRightMacDevice further down.
        return mPreference.getString("user_device_right","");
    }

    public static void setRightNameDevice(String device){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // The right device's name uses its own key, separate from the "user_device_right" value.
        edit.putString("user_device_right_name",device);
        edit.commit();
    }

    public static void clear(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Removes every key in "user_profile_sp", so all getters fall back to their defaults,
        // including colours, pairing, device values, alerts and language; other preference files
        // are not touched.
        edit.clear();
        edit.commit();
    }

    public static String getRightNameDevice(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Returns an empty string until setRightNameDevice stores a value.
        return mPreference.getString("user_device_right_name","");
    }

    public static void setLeftNameDevice(String device){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Pairs with getLeftNameDevice under "user_device_left_name".
        edit.putString("user_device_left_name",device);
        edit.commit();
    }

    public static String getLeftNameDevice(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        return mPreference.getString("user_device_left_name","");
    }

    public static void setRightMacDevice(String device){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Pairs with getRightMacDevice under "user_device_right".
        edit.putString("user_device_right",device);
        edit.commit();
    }

    public static int getBatteryLeft(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Key spelled "device_left_barrery", the same spelling as in setBatteryLeft; defaults to
        // 0.
        return mPreference.getInt("device_left_barrery",0);
    }

    public static void setBatteryLeft(int battery){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Must keep the same spelling as getBatteryLeft.
        edit.putInt("device_left_barrery",battery);
        edit.commit();
    }

    public static int getBatteryRight(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Right-side counterpart under "device_right_barrery", default 0.
        return mPreference.getInt("device_right_barrery",0);
    }

    public static void setBatteryRight(int battery){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Same key as getBatteryRight.
        edit.putInt("device_right_barrery",battery);
        edit.commit();
    }


    public static int getLastMode(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Key "device_model" defaults to 4 when nothing is stored.
        return mPreference.getInt("device_model",4);
    }

    public static void setLastMode(int model){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPreference.edit();
        // Written under the same "device_model" key that getLastMode reads.
        edit.putInt("device_model",model);
        edit.commit();
    }

    public static boolean isPairLeft(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to false, so a side counts as unpaired until setPairLeft(true) is stored.
        return mPreference.getBoolean("device_left_pair",false);
    }

    public static boolean isPairRight(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        return mPreference.getBoolean("device_right_pair",false);
    }

    public static void setPairLeft(boolean bPair){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // The chained edit-put-commit has the same effect as the separate-editor form used by the
        // other setters.
        mPreference.edit().putBoolean("device_left_pair",bPair).commit();
    }

    public static void setPairRight(boolean bPair){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        mPreference.edit().putBoolean("device_right_pair",bPair).commit();
    }

    public static boolean isLowBatteryLeft(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Defaults to true, unlike the pairing and charge flags, so it reads as on until false is
        // stored.
        return mPreference.getBoolean("device_low_battery_left",true);
    }
    public static void setLowBatteryLeft(boolean bLow){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Same "device_low_battery_left" key that isLowBatteryLeft reads.
        mPreference.edit().putBoolean("device_low_battery_left",bLow).commit();
    }
    public static boolean isLowBatteryRight(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Right-side counterpart, also true by default.
        return mPreference.getBoolean("device_low_battery_right",true);
    }

    public static void setLowBatteryRight(boolean bLow){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Same "device_low_battery_right" key that isLowBatteryRight reads.
        mPreference.edit().putBoolean("device_low_battery_right",bLow).commit();
    }

    public static String getLanguage(){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // The fallback comes from R.string.language_sn, resolved on each call from the current
        // resources.
        return  mPreference.getString("user_profile_language",BaseApplication.getSelf().getString(R.string.language_sn));
    }

    public static void setLanguage(String language){
        SharedPreferences mPreference = BaseApplication.getSelf().getSharedPreferences("user_profile_sp",Context.MODE_PRIVATE);
        // Overwrites any stored language; clear() removes it, and getLanguage then returns to the
        // resource default.
        mPreference.edit().putString("user_profile_language",language).commit();

    }
}
