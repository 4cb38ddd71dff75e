/*
 * Hands work to the main thread; each call builds a new Handler on the main looper rather than
 * using a pool.
 */
package com.anythink.custom.adapter.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    /**
     * Always posts the task to the main looper, even from the main thread, so it never runs inline.
     */
    public static void runOnUIThreadByThreadPool(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
