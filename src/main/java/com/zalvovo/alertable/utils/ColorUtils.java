package com.zalvovo.alertable.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Returns color with its alpha channel replaced, alpha 0..1, e.g. 0.3f gives alpha 77.
     */
    public static int setColorAlpha(int color, float alpha) {
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
