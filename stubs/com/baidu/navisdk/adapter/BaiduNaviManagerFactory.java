/*
 * Stand-in for the Baidu navigation SDK (a navigation engine, not served here). It plans a route
 * through the given nodes (great-circle legs, a time from the vehicle's speed), reports planning
 * through the handler's messages 1000, 1002 or 1003, and 8000, and guides along the planned route:
 * a guide view, positions step by step, spoken prompts through the registered outer TTS player,
 * and the arrival.
 */
package com.baidu.navisdk.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaiduNaviManagerFactory {
    public static final int MSG_PLAN_START = 1000;
    public static final int MSG_PLAN_SUCCESS = 1002;
    public static final int MSG_PLAN_FAILED = 1003;
    public static final int MSG_READY_TO_NAVI = 8000;

    /** Receives the guidance events. */
    public interface GuideListener {
        void onLocationChanged(double longitude, double latitude);

        void onArrived(double distanceMeters, long durationSeconds);
    }

    private static final Navi NAVI = new Navi();

    public static Navi getBaiduNaviManager() {
        return NAVI;
    }

    public static Navi getRoutePlanManager() {
        return NAVI;
    }

    public static Navi getRouteGuideManager() {
        return NAVI;
    }

    public static IBNTTSManager getTTSManager() {
        return NAVI;
    }

    public static class Navi implements IBNTTSManager {
        private boolean inited;
        private IBNOuterTTSPlayerCallback ttsPlayer;
        private final List<double[]> route = new ArrayList<>();
        private double routeMeters;
        /** Meters a second: a car 25, a truck 20. */
        private double speed = 25;
        private Handler guideHandler;

        public void init(Context context) {
            inited = true;
        }

        @Override
        public void setOuterTTSPlayerCallback(IBNOuterTTSPlayerCallback callback) {
            ttsPlayer = callback;
        }

        /**
         * Plans through every node in order; a node without coordinates or out of range fails the
         * plan with 1003.
         */
        public void routePlanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle bundle,
                                    Handler handler) {
            handler.sendEmptyMessage(MSG_PLAN_START);
            List<double[]> points = new ArrayList<>();
            for (BNRoutePlanNode node : nodes) {
                Double lon = node.getLongitude();
                Double lat = node.getLatitude();
                if (lon == null || lat == null || Math.abs(lon) > 180 || Math.abs(lat) > 90) {
                    handler.sendEmptyMessage(MSG_PLAN_FAILED);
                    return;
                }
                points.add(new double[]{lon, lat});
            }
            if (points.size() < 2 || !inited) {
                handler.sendEmptyMessage(MSG_PLAN_FAILED);
                return;
            }
            route.clear();
            route.addAll(points);
            routeMeters = 0;
            for (int i = 1; i < points.size(); i++) {
                routeMeters += distance(points.get(i - 1), points.get(i));
            }
            speed = bundle.getInt("calc_route_vehicle_type", 1) == 1 ? 25 : 20;
            handler.sendEmptyMessage(MSG_PLAN_SUCCESS);
            handler.sendEmptyMessage(MSG_READY_TO_NAVI);
        }

        /**
         * Gives the guide view and starts guiding along the planned route: real guidance moves a
         * step a second, simulated guidance five steps a second.
         */
        public View onCreate(Context context, boolean isReal, GuideListener listener) {
            TextView view = new TextView(context);
            view.setText(String.format(Locale.CHINA, "全程%.1f公里", routeMeters / 1000));
            List<double[]> steps = new ArrayList<>(route);
            double meters = routeMeters;
            long interval = isReal ? 1000 : 200;
            guideHandler = new Handler(Looper.getMainLooper());
            speak(String.format(Locale.CHINA, "开始导航，全程%.1f公里", meters / 1000), 1);
            for (int i = 0; i < steps.size(); i++) {
                final int index = i;
                guideHandler.postDelayed(() -> {
                    double[] p = steps.get(index);
                    view.setText(String.format(Locale.CHINA, "%.6f, %.6f", p[0], p[1]));
                    listener.onLocationChanged(p[0], p[1]);
                    if (index == steps.size() - 1) {
                        speak("已到达目的地，本次导航结束", 1);
                        listener.onArrived(meters, Math.round(meters / speed));
                    } else if (index > 0) {
                        speak("已到达途经点" + index, 0);
                    }
                }, interval * (i + 1));
            }
            return view;
        }

        /** Stops guiding; no further positions or prompts come. */
        public void onDestroy() {
            if (guideHandler != null) {
                guideHandler.removeCallbacksAndMessages(null);
            }
        }

        private void speak(String text, int mode) {
            if (ttsPlayer != null) {
                ttsPlayer.playTTSText(text, null, mode, "navi-" + System.nanoTime());
            }
        }

        static double distance(double[] a, double[] b) {
            double lat1 = Math.toRadians(a[1]);
            double lat2 = Math.toRadians(b[1]);
            double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                    * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
    }
}
