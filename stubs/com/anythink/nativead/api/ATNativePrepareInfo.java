// Stand-in for the mediation SDK (not served by any registry): the views the host hands to prepare().
package com.anythink.nativead.api;

import android.view.View;

import java.util.List;

public class ATNativePrepareInfo {

    private List<View> mClickViewList;

    public List<View> getClickViewList() {
        return mClickViewList;
    }

    public void setClickViewList(List<View> clickViewList) {
        mClickViewList = clickViewList;
    }
}
