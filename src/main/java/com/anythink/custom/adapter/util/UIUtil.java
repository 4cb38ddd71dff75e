/*
 * Turns pixels into dp by dividing by screen density and rounding: 1000 px at density 2 gives 500.
 */
package com.anythink.custom.adapter.util;

import android.content.Context;

public class UIUtil {

    public static int px2dip(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
