// Stand-in for the ad network SDK (an ad service, not rebuilt): what every ad handle shares, the load from
// the fill table on the main looper, the eCPM, validity, and the last handle of each unit with the bidding
// notices it got, kept for the host to read.
package adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

public abstract class AdHandle {

    private static final Map<String, AdHandle> HANDLES = new ConcurrentHashMap<>();

    protected final Context mContext;
    private final String mUnitId;
    AdFill mFill;
    private boolean mValid;
    private Map<String, String> mWinNotification;
    private Map<String, String> mLossNotification;

    AdHandle(Context context, String unitId) {
        mContext = context;
        mUnitId = unitId;
        HANDLES.put(unitId, this);
    }

    /**
     * The handle last created for the unit.
     */
    public static AdHandle forUnit(String unitId) {
        return HANDLES.get(unitId);
    }

    /**
     * Calls back on the main looper: code 1 before init, code 2 when the unit has no fill.
     */
    void load(IntConsumer onFailed, Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!FeatureFlags.isInitialized()) {
                onFailed.accept(1);
                return;
            }
            AdFill fill = AdFill.get(mUnitId);
            if (fill == null) {
                onFailed.accept(2);
                return;
            }
            mFill = fill;
            mValid = true;
            onLoaded.run();
        });
    }

    /**
     * Runs shown once, when the view is first attached to a window.
     */
    static void onFirstAttach(View view, Runnable shown) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                shown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public int getEcpm() {
        return mFill == null ? 0 : mFill.ecpm;
    }

    public boolean isValid() {
        return mValid;
    }

    public void destroy() {
        mValid = false;
    }

    public void sendWinNotification(Map<String, String> notification) {
        mWinNotification = notification;
    }

    public void sendLossNotification(Map<String, String> notification) {
        mLossNotification = notification;
    }

    public Map<String, String> getWinNotification() {
        return mWinNotification;
    }

    public Map<String, String> getLossNotification() {
        return mLossNotification;
    }
}
