/*
 * Keeps app-wide navigation state: the stored channel result and path data, with navigation and
 * statistics set up only on request.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.app.Application;
import android.util.Log;

import com.baidu.mobstat.StatService;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class MyApplication extends Application {
    public ArrayList<Double> naviPath;
    public HashMap<String, Object> naviResult;
    /**
     * Set by MainActivity.startNavi so the navigation flow can reply to the Dart call that started
     * it.
     */
    public MethodChannel.Result naviChannelResult;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initNavi() {
        BNInitHelper helper = new BNInitHelper(this);
        helper.init();
    }

    public void startStatService() {
        // Order: configure the key and channel, grant consent, then start collection.
        StatService.init(this, "YOUR_STAT_APP_KEY", "release");
        StatService.setAuthorizedState(this, true);
        StatService.start(this);
        Log.d("BaiduMobStat", "Test DeviceId : " + StatService.getTestDeviceId(this));
    }
}
