/*
 * Holds fixed settings for the control screen: the tags of its four top controls, the
 * number-with-decimal input type and Done action for oil fields, and iconForTag, which maps a tag
 * and the running state to a drawable.
 */
package com.dalnofen.aroma;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

final class ControlSurfaceConfig {
    static final String TAG_POWER_ICON = "powerIcon";
    static final String TAG_FAN_ICON = "fanIcon";
    static final String TAG_RADAR_ICON = "radarIcon";
    static final String TAG_RESET_ICON = "resetIcon";
    /**
     * Radar, reset, power, fan; every tag here has a branch in iconForTag, so adding a tag needs
     * one there or it maps to 0.
     */
    static final String[] TOP_CONTROL_ACTION_TAGS = {
            TAG_RADAR_ICON,
            TAG_RESET_ICON,
            TAG_POWER_ICON,
            TAG_FAN_ICON
    };
    // 精油输入框：带小数的数字输入，输入法显示完成键。
    static final int OIL_INPUT_TYPE = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    static final int OIL_INPUT_IME_OPTIONS = EditorInfo.IME_ACTION_DONE;

    private ControlSurfaceConfig() {
    }

    /**
     * 按标签返回控制页顶部四格（雷达、重置、电源、运转）的图标；
     * 激活时电源与运转使用白色图标，未知标签返回 0。
     */
    static int iconForTag(String tag, boolean running) {
        if (TAG_RADAR_ICON.equals(tag)) {
            return R.drawable.ic_radar_green;
        }
        if (TAG_RESET_ICON.equals(tag)) {
            return R.drawable.ic_reset_green;
        }
        if (TAG_POWER_ICON.equals(tag)) {
            return running ? R.drawable.ic_power_white : R.drawable.ic_power_on;
        }
        if (TAG_FAN_ICON.equals(tag)) {
            return running ? R.drawable.ic_fan_white : R.drawable.ic_fan_on;
        }
        return 0;
    }
}
