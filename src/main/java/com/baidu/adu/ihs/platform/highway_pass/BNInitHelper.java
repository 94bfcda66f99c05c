/*
 * Initialises the navigation SDK and registers TTS as the player of its voice prompts.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.content.Context;

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;

public class BNInitHelper {
    private final Context mContext;

    public BNInitHelper(Context context) {
        mContext = context;
    }

    public void init() {
        BaiduNaviManagerFactory.getBaiduNaviManager().init(mContext);
        BaiduNaviManagerFactory.getTTSManager().setOuterTTSPlayerCallback(TTS.getInstance(mContext));
    }
}
