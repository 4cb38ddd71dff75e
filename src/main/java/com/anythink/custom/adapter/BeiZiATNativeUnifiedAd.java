/*
 * Adapts one native ad from the ad SDK to AnyThink's CustomNativeAd contract, holding the SDK's ad
 * handle for lifecycle calls and its response for content. The text and image getters read from
 * the response and return null when no response was given. The handle is used for validity, resume
 * and destroy. When prepare is called, the views AnyThink rendered are moved into the SDK's own ad
 * container, that container is put back into the AnyThink view, and the click views are registered
 * once the view has been laid out.
 */
package com.anythink.custom.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdAppInfo;
import com.anythink.custom.adapter.util.Base64Util;
import com.anythink.nativead.api.ATNativePrepareInfo;
import com.anythink.nativead.unitgroup.api.CustomNativeAd;

import adsdk.NativeAdHandle;
import adsdk.NativeAdResponse;

import app.config.AdAppDownloadInfo;

import java.util.List;

/**
 * 广告适配器ATNativeUnifiedAd扩展类
 */
public class BeiZiATNativeUnifiedAd extends CustomNativeAd {

    /**
     * Lifecycle handle for isValid, onResume and destroy; destroy sets it to null, after which
     * those calls fall back to the superclass.
     */
    private NativeAdHandle mNativeUnifiedAd;
    /**
     * Source of all ad content and of the container and click registration used in prepare; it is
     * never cleared, so getters still answer after destroy.
     */
    private NativeAdResponse mNativeUnifiedAdResponse;

    /**
     * Either argument may be null; each getter and prepare checks for null before use.
     */
    public BeiZiATNativeUnifiedAd(NativeAdHandle nativeAdHandle, NativeAdResponse nativeUnifiedAdResponse) {
        this.mNativeUnifiedAd = nativeAdHandle;
        this.mNativeUnifiedAdResponse = nativeUnifiedAdResponse;
    }

    /**
     * 清除视图.
     */
    @Override
    public void clear(View view) {
        // Only delegates; the views moved by prepare are not put back here.
        super.clear(view);
    }

    /**
     * destroy的方法，此方法内会释放对广告对象的引用.
     */
    @Override
    public void destroy() {
        // The superclass is cleaned up first; the handle is destroyed once and nulled, so a
        // repeated destroy call does nothing more.
        super.destroy();
        if (mNativeUnifiedAd != null) {
            mNativeUnifiedAd.destroy();
            mNativeUnifiedAd = null;
        }
    }

    /**
     * 获取广告包的信息.
     */
    @Override
    public ATAdAppInfo getAdAppInfo() {

        // Returns null when there is no response or the response has no download info, so callers
        // must allow a null app info.
        if (mNativeUnifiedAdResponse == null) {
            return null;
        } else {
            AdAppDownloadInfo downloadAppInfo = mNativeUnifiedAdResponse.getDownloadAppInfo();
            // A new wrapper is built on each call and keeps a reference to this ad and the SDK's
            // info object.
            return downloadAppInfo == null ? null : new BeiZiATNativeUnifiedAdAppInfo(this, downloadAppInfo);
        }
    }

    /**
     * 广告来源平台名称.
     */
    @Override
    public String getAdFrom() {
        return "BeiZi";
    }

    /**
     * 广告平台标记广告的logo图.
     */
    @Override
    public Bitmap getAdLogo() {
        // Decodes the embedded Base64 logo through Base64Util on every call, so each call builds a
        // new Bitmap; the result is whatever Base64Util returns for this string.
        Bitmap adLogo = null;
        String adLogoStr = "iVBORw0KGgoAAAANSUhEUgAAACoAAAAqCAYAAAGyxPnNAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACCVJREFUeNpiYEACX79+0YSxGUHEq1cv/yMrEBMTZ2QBMS5evMiADsASly9fAXP+A/UxAs24f//+OqYbN24wKSurMIiIiDIwMzMxgNhv3rwVhWs9ffr0gc2bt8DtAgggOHr58gVckBHdNWBLv3z5ynD37h24ADc3NwPLkydPwC4BSfLwcDMICwszML1//wFsM0gARAsICCLM2bhxE9xsgABiRLYAm6VcXNysPDw8f8CKQU5kZIToef36NcOzZ8/gCpmZmRl0dHQQrn3x4uWf379/g4Pq1q2bDHfu3IVLsrGxM/Dx8SMUv3z58t/37z8Yfvz4wQDUCHQ4D4ozgKHGICUljermCxcu1D98+KgB3c1AX/9wdnbmBLEBAggDffz4/vDbt29+oovDTf306dPkHz++5yBLAj33W1hYhA2s8PPnz27fv3/byYAHsLKyPUWJRPRUpKury8DExMQAM9HqxInjR/GZaGpqcpfxzJkzYBN//frFsGfPHhQFNjY2wDDlg4QnyOgDBw5Ag4MHrOHPn7/A6OQEBRtY3M7OjoHp8eMn4BSCiBk2sCIYAMk9ffqMgQUU7/+BSR2mGJYQlZSUGWBpAiUckZMZMvD392PESHrIGtTUVBU0NTUfwsQBAogRX7B8/Phx88+fP3wwopOR6T8nJ6cI0PPvsOlDMfTz5095379/n8hAImBhYf4sJCTCBzcU6Jr1QNcE4NIACsk3b14juZKRQVtbG5x5cFoCVPMLWeDDhw8MDx8+xKkBFEtXrlxBiVJgeKJ6/+nTp2zPnz8HZ4O/f/+AUj2aS58yPHr0GCkHMDGYmJjA0ywkkbMCExcvmC0gIHCO8fLlyz9+/vzJjuzSS5cugdm/f/9hAAYNZkQAvQcqyECAl5eXwdDQEFUeVKLevn3nL9BgsLcZGRnIAiCXiouLM8jIyOxi3LVr1y9gecOKrujr16/A8uc5vnzNICcnx4A3SV25cjXy7t27yxjIBIKCgm/t7GxF8Cb+c+fOLQZm3hhc8uzs7P9UVJT5VFRUvqLLAQQgvep1EgajaCuoNWpITAjQSrAhcdGQ2NnEQRejL+DiAzg5+wLOTu66GHeZiAn+LCbIoMCAiaiRRIWiQnSggOd+TbHYForcwFBCT27vd89Pe35AiFkSSRJ8COaFm3scO63ValNgV6nVavLWLoW4z+dbcw368fHu0TTtu9FoDPfqSBDG9qGIW11BVbX8CcDJfkcE8G2A73WAqqr6qGn1MDdgwXXXoVwntjnAKIyAy2QyjO9GUeyQJLFL18KxLWiz2eSy2SwDdapQSEQs8tsKjgU0l8sx13FbkUiERMQ83wNeF5HKHTqLEjX/W9FolALdEmZ6xufz+VsI9Zy+m1UoU71jDKnUNbxSa/8WDochGlIHIBmtx+Nljy6KoqftzOYiTaXgQsrVrTNZlplImwvXmvfvn9PpNKhZZcJLszWfvIlRiJIv7BuLxTpmSg/IQ5nilUpllU67VCrZnCbHga5sFCMjw5bOjCI3oGihKArvLZfVcdgJHtX+xEm0zbHC3rcogr6B4roV8X8TRLH4zDpzW5I0TQtvzst1y0yNVEnWAuo6ggUCQUsqNZZ/KBgMXDktNQUkWhVzEU31fD5ha4grK8ujbZVKJs9fQQL/AMu/OT8/d2irp4nE6RfehcbcgsnyzC7Waqen8sO2hfv7Qg176phtwKwjRVnY6MtO9FevG6lQeHjCjvK/ByleIiQvdrvvR4BirB+0iTgK3yWXpHf1mhDvYgQDsdiQoR3FRcTFRTqKqNhBECqKOrmJ0MVNCp0T6WAQQZdW0VURHNoswSIYCRpaS6/JFkN6ZxK/99OES7nk/sSmDwodQn5f3vve9773+GFEGZ2XaLV+P9N145xV53WKh4b5iIJfR3F/eH3LFVAM2DEAywDYFWTE7+VB+LoWgL+AtNwURan+34BCBBd0fe8BgIncAYTP52+EQsEnsjzx0BVQlPMqGn4J8q9whxDIdBV/9+FLcz1AyeKAXp/glk/zHt0uzTTSUuhGd5YJgsCmgarGmLB7CeI9JPUDlvfzPKaH3mo1XX0TTRVN07jdXQ3/t51xDEmIxWIArg7clKyCNnceVlZ3YhgxxZj7N0//YYIyHo/H2U3GHqhP59HJvmbTeN9o7J01l56G/vb2T45OJKMIURwD8OPde0KnhbBUvIVdv9hFVi6XL8OYLWFhOEaj2Y3joyzTrQemmavX6/+Mr8hFo1GWNcqe0yCTgnWflrwKdPcedrTnDHKpVFrFA7P9QRjMU5hLTiTf2dE4Oq2ZzaFNNzOTSBumuXL0IwiYIPRnH+jxms/n8+1+U6WXo1W6NDKXZBg6ayiPgs+2WSrx5ORJRxylH8bj8acAccNCTwHsO5OcQRaPMoqBYFPOEMvoIPUjKUsmk/s42vFXSoY3OZG5YvFbplj8GuQOOSgBqVRKn5o6dTudTmdZVlH63Obm1rX9H6ZmouaAPxsJuPHxI6z5rBw/GirHr6ysOuIodTMBt7r3eAmiA/FTkiRnuosV+CUyesl+z5Z6vpQ4TA1GFzFnAh9gGSMf73ZUJxInXplPRhcw97OVSjXhnlNtBhzDoytXgYDAyknN4cVDKMrRrXA4Mo+94c1Am1coFO6g1I8hRxOj4ChsXk1VlUczM9OLno3z2tq6HxlahBG5ZXUF9DgyDZiULNzRXXS2LX88+TpIWbRW+7UM9zQLt88746jQxn76TpblOUhP9UBXkX6xsfElBRnLYBs4A54G/8qNpINj65FIeB7APg/7xh+EMLWAv37IkQAAAABJRU5ErkJggg==";
        // The string is a constant and never empty, so this check always passes.
        if (!TextUtils.isEmpty(adLogoStr)) {
            adLogo = Base64Util.base64ToBitmap(adLogoStr);
        }
        return adLogo;
    }

    /**
     * 广告行动按钮文字.
     */
    @Override
    public String getCallToActionText() {
        // Like the other text and URL getters, this returns null without a response and otherwise
        // passes through the response's value, which can itself be null or empty.
        if (mNativeUnifiedAdResponse == null) {
            return null;
        } else {
            return mNativeUnifiedAdResponse.getActionText();
        }
    }

    /**
     * 广告描述.
     */
    @Override
    public String getDescriptionText() {
        if (mNativeUnifiedAdResponse == null) {
            return null;
        } else {
            return mNativeUnifiedAdResponse.getDescription();
        }
    }

    /**
     * 获取广告图标的URL地址.
     */
    @Override
    public String getIconImageUrl() {
        if (mNativeUnifiedAdResponse == null) {
            return null;
        } else {
            return mNativeUnifiedAdResponse.getIconUrl();
        }
    }

    /**
     * 获取广告主图的URL地址.
     */
    @Override
    public String getMainImageUrl() {
        if (mNativeUnifiedAdResponse == null) {
            return null;
        } else {
            return mNativeUnifiedAdResponse.getImageUrl();
        }
    }

    /**
     * 取得广告标题.
     */
    @Override
    public String getTitle() {
        if (mNativeUnifiedAdResponse == null) {
            return null;
        } else {
            return mNativeUnifiedAdResponse.getTitle();
        }
    }

    /**
     * 广告是否已经失效，以便不用这个广告对象.
     */
    @Override
    public boolean isValid() {
        // Validity is decided by the SDK handle while it exists; after destroy the superclass
        // decides instead.
        if (mNativeUnifiedAd != null) {
            return mNativeUnifiedAd.isValid();
        }
        return super.isValid();
    }

    /**
     * 暂停时调用.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * app回到前台调用.
     */
    @Override
    public void onResume() {
        // The SDK handle is resumed before the superclass resume; pause is not passed to the
        // handle, only to the superclass.
        if (mNativeUnifiedAd != null) {
            mNativeUnifiedAd.resume();
        }
        super.onResume();
    }

    /**
     * 注册交互对象.
     */
    @Override
    public void prepare(View view, ATNativePrepareInfo nativePrepareInfo) {
        // Does nothing unless there is prepare info, a response, an SDK container and a
        // FrameLayout root; in any other case no views are moved and no clicks are registered.
        if (nativePrepareInfo != null) {
            if (mNativeUnifiedAdResponse != null) {
                ViewGroup adContainer = mNativeUnifiedAdResponse.getAdContainer();
                if (adContainer != null) {
                    if (view instanceof FrameLayout) {
                        // The return value is ignored, and click registration goes ahead even when
                        // nothing was moved.
                        insertRootView((FrameLayout) view, adContainer);
                        final List clickViewList = nativePrepareInfo.getClickViewList();
                        if (clickViewList != null && clickViewList.size() > 0) {
                            // Registration is posted to the view's message queue, so it runs after
                            // the current pass; the response is checked again when the runnable
                            // runs.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 延后到视图添加完成后再绑定点击视图
                                    if (null != mNativeUnifiedAdResponse) {
                                        mNativeUnifiedAdResponse.registerClickViews(clickViewList);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves every child of the AnyThink container into the SDK container, then adds the SDK
     * container back as the only child, so the SDK container sits between the root and the
     * rendered views.
     */
    private boolean insertRootView(FrameLayout anythinkNativeAdContainer, ViewGroup cusomerAdContainer) {
        try {
            if (anythinkNativeAdContainer != null && cusomerAdContainer != null) {
                int contentViewCount = anythinkNativeAdContainer.getChildCount();
                // An empty container is left as it is, and the SDK container is not inserted.
                if (contentViewCount <= 0) {
                    return false;
                }

                // Index 0 is read on each pass because removing a child shifts the rest down; with
                // children A, B and C, the passes move A, then B, then C, keeping their order.
                for (int i = 0; i < contentViewCount; i++) {
                    // 将自渲染资源从原广告容器移到目标广告容器
                    View cusomerAdAtionView = anythinkNativeAdContainer.getChildAt(0);
                    // Each child keeps its own layout params object when it is added to the new
                    // container.
                    ViewGroup.LayoutParams para = cusomerAdAtionView.getLayoutParams();// 获得该View的尺寸参数
                    anythinkNativeAdContainer.removeView(cusomerAdAtionView);
                    cusomerAdContainer.addView(cusomerAdAtionView, para);// 添加到目标广告容器中
                }

                // 将目标容器以铺满尺寸加入原容器
                anythinkNativeAdContainer.addView(cusomerAdContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // Returns false on every path, including after a successful move.
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, and the container is left in whatever state
            // the loop had reached.
            e.printStackTrace();
            return false;
        }
    }
}
