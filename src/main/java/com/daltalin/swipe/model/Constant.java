/*
 * Holds the string keys and the two shoe identifiers shared across the model code.
 */
package com.daltalin.swipe.model;

public class Constant {

    /**
     * Each key is matched by value, so changing a string changes the entry that other code reads
     * or writes under that constant.
     */
    public static final String PROFILE_LAST_COLOR = "user_profile_last_color";
    public static final String PROFILE_SP = "user_profile_sp";
    public static final String PROFILE_COLOR_MUSIC = "user_profile_color_music";
    public static final String PROFILE_COLOR_SOUND = "user_profile_color_sound";
    public static final String PROFILE_CURRENT = "user_profile_current";
    public static final String PROFILE_POWER = "user_profile_power";
    public static final String PROFILE_CALL = "user_profile_call";
    public static final String PROFILE_SOUNDS = "user_profile_sounds";
    public static final String PROFILE_LANGUAGE = "user_profile_language";
    public static final String PROFILE_COLOR = "user_profile_color";
    /**
     * Several values differ in spelling from their constant names (this one and the battery keys),
     * so search by the constant rather than by the value.
     */
    public static final String PROFILE_BIGIGHTNESS = "user_profile_bightness";
    public static final String PROFILE_SPEED = "user_profile_speed";
    public static final String DEVICE_MODEL = "device_model";
    public static final String DEVICE_LEFT_PAIR = "device_left_pair";
    public static final String DEVICE_RIGHT_PAIR = "device_right_pair";
    public static final String DEVICE_LEFT_CHARGE = "device_left_charge";
    public static final String DEVICE_RIGHT_CHARGE = "device_right_charge";
    public static final String DEVICE_BATTERY_LEFT = "device_left_barrery";
    public static final String DEVICE_BATTERY_RIGHT = "device_right_barrery";
    public static final String DEVICE_VERSION_LEFT = "device_version_left";
    public static final String DEVICE_VERSION_RIGHT = "device_version_right";
    public static final String DEVICE_LOW_BATTERY_LEFT = "device_low_battery_left";
    public static final String DEVICE_LOW_BATTERY_RIGHT = "device_low_battery_right";
    public static final String PROFILE_DEVICE_LEFT = "user_device_left";
    public static final String PROFILE_DEVICE_RIGHT = "user_device_right";

    public static final String PROFILE_DEVICE_LEFT_NAME = "user_device_left_name";
    public static final String PROFILE_DEVICE_RIGHT_NAME = "user_device_right_name";
    /**
     * BlueModel's ID-routed write sends any other value, such as 0, to both shoes, while its
     * connect and disconnect take 0 for the left shoe.
     */
    public static final int SHOE_LEFT = 1;
    public static final int SHOE_RIGHT = 2;
}
