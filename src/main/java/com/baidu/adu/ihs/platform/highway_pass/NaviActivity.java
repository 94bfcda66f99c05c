/*
 * Guides along the route that MainActivity.startNavi planned. The SDK's guide view fills
 * navi_container; each position is added to MyApplication.naviPath as a longitude, latitude pair,
 * and at the arrival naviResult is answered once to the Dart call that started the navigation.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.adu.ihs.platform.highway_pass.databinding.NaviActivityBinding;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NaviActivity extends Activity implements BaiduNaviManagerFactory.GuideListener {
    /** Dart's location-report settings for this navigation, handed back with its result. */
    public static Map locationReport;
    /** True for real guidance, false for simulated guidance. */
    public static boolean isReal;
    /** The route number Dart gave this navigation, handed back with its result. */
    public static int routeNum;
    /** Dart vehicle type to the SDK's: 0 car, 1 truck, 2 bus, 3 taxi, 4 van, 5 new-energy car. */
    public static final Map<Integer, Integer> VEHICLE_TYPE_MAP = new HashMap<>();
    /** Dart plan mode to the SDK's preference: recommended, shortest time, no tolls, no highway. */
    public static final Map<Integer, Integer> ROUTE_PLAN_PREF_MAP = new HashMap<>();

    static {
        VEHICLE_TYPE_MAP.put(0, 1);
        VEHICLE_TYPE_MAP.put(1, 2);
        VEHICLE_TYPE_MAP.put(2, 2);
        VEHICLE_TYPE_MAP.put(3, 1);
        VEHICLE_TYPE_MAP.put(4, 2);
        VEHICLE_TYPE_MAP.put(5, 1);
        ROUTE_PLAN_PREF_MAP.put(0, 1);
        ROUTE_PLAN_PREF_MAP.put(1, 2);
        ROUTE_PLAN_PREF_MAP.put(2, 8);
        ROUTE_PLAN_PREF_MAP.put(3, 16);
    }

    private MyApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
        NaviActivityBinding binding = NaviActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        app.naviPath = new ArrayList<>();
        app.naviResult = new HashMap<>();
        binding.naviContainer.addView(
                BaiduNaviManagerFactory.getRouteGuideManager().onCreate(this, isReal, this));
        binding.callPoliceBtn.setOnClickListener(
                v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110"))));
    }

    @Override
    public void onLocationChanged(double longitude, double latitude) {
        app.naviPath.add(longitude);
        app.naviPath.add(latitude);
    }

    @Override
    public void onArrived(double distanceMeters, long durationSeconds) {
        app.naviResult.put("distance", distanceMeters);
        app.naviResult.put("duration", durationSeconds);
        app.naviResult.put("path", app.naviPath);
        app.naviResult.put("routeNum", routeNum);
        app.naviResult.put("locationReport", locationReport);
        if (app.naviChannelResult != null) {
            app.naviChannelResult.success(app.naviResult);
            app.naviChannelResult = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        BaiduNaviManagerFactory.getRouteGuideManager().onDestroy();
        super.onDestroy();
    }
}
