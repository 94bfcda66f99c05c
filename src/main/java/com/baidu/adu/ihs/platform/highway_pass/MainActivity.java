/*
 * Bridges the Flutter UI to native features over one method channel: each Dart call is dispatched
 * by name to navigation, voice-call, wake-word, text-to-speech, settings or app-launch code.
 * Navigation runs in two steps: startNavi builds a route from the channel arguments and hands the
 * SDK a main-thread handler, and that handler opens NaviActivity once the SDK posts the ready
 * message. The rtcRoom and rtcRoomId fields hold the single active call room, which startRTC
 * replaces and endRtc tears down. Text-to-speech is switched off for a call's lifetime and back on
 * when it ends.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory;
import com.baidu.rtc.BaiduRtcRoom;
import com.baidu.rtc.RtcParameterSettings;
import com.imuxuan.floatingview.FloatingView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Hosts the Flutter engine, so getFlutterEngine() is usable once super.onCreate has run.
 */
public class MainActivity extends FlutterActivity {
    private static final String TAG = "MainActivity";
    private static final int authBaseRequestCode = 1;

    // 与 Flutter 通信的方法通道名
    private static final String CHANNEL_NAME = "com.baidu.adu.ihs.platform.highway_pass";

    private static final String APP_PACKAGE_NAME = "com.baidu.adu.ihs.platform.highway_pass";


    /**
     * Room name of the current call; compared in startRTC to skip a repeated join, and cleared in
     * endRtc.
     */
    private String rtcRoomId;

    public BaiduRtcRoom rtcRoom;

    /**
     * Created in onCreate after the channel is registered; the wake-word channel methods call
     * through it.
     */
    private VoiceWakeUp mVoiceWakeUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initChannel();

        mVoiceWakeUp = new VoiceWakeUp(this, getFlutterEngine().getDartExecutor());
    }

    /**
     * 通道初始化
     */
    public void initChannel() {
        // Handlers run on the main thread; most cases answer the Dart side at once, while navi,
        // startRtc, endRtc, call and endCall pass the result on to the code that replies.
        new MethodChannel(getFlutterEngine().getDartExecutor(), CHANNEL_NAME).setMethodCallHandler(
                (call, result) -> {
                    // startRtc 的参数含 token，不写入日志
                    Log.i(TAG, "method channel call: " + call.method + ", "
                            + ("startRtc".equals(call.method) ? "<hidden>" : call.arguments));

                    switch (call.method) {
                        // Statistics and navigation start only from here, once the Dart side
                        // reports the terms were accepted.
                        case "agreeTermsAndStartApp":
                            // 开始应用
                            MyApplication app = (MyApplication) getApplication();
                            app.startStatService();
                            app.initNavi();
                            result.success(true);
                            break;
                        case "navi":
                            startNavi(result, ((Map<?, ?>) call.arguments));
                            break;
                        case "startRtc":
                            startRTC(result, ((Map<?, ?>) call.arguments));
                            break;
                        case "endRtc":
                            endRtc(result);
                            break;
                        case "startVoiceWakeUp":
                            // Runs init before start each time wake-up is requested, not only the
                            // first time.
                            mVoiceWakeUp.init();
                            mVoiceWakeUp.start();
                            result.success(true);
                            break;
                        case "stopVoiceWakeUp":
                            mVoiceWakeUp.stop();
                            result.success(true);
                            break;
                        case "call":
                            CallView.start(result, this);
                            break;
                        case "endCall":
                            CallView.end(true, result);
                            break;
                        case "getDeviceID":
                            result.success(StatService.getTestDeviceId(this));
                            break;
                        case "isFinishActivitiesOptionEnabled":
                            result.success(isFinishActivitiesOptionEnabled());
                            break;
                        case "openDevelopmentSettings":
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                            result.success(true);
                            break;
                        case "playTTS":
                            Map<?, ?> args = (Map<?, ?>) call.arguments;
                            String text = (String) args.get("text");
                            Integer queueMode = (Integer) args.get("queueMode");
                            TTS tts = TTS.getInstance(getApplicationContext());
                            // Each custom utterance gets a rising id such as "custom-0", then
                            // "custom-1", from the ttsID counter.
                            tts.speak(text, queueMode, null, "custom-"+(ttsID++));
                            tts.isPlayCustom = true;
                            result.success(true);
                            break;
                        case "openAppOrMarketDetail":
                            Map<?, ?> map = (Map<?, ?>) call.arguments;
                            String packageName = (String) map.get("packageName");
                            boolean appRes = AppUtil.openAppOrMarketDetail(getApplicationContext(), packageName);
                            result.success(appRes);
                            break;
                        default:
                            result.notImplemented();
                            break;
                    }
                }
        );
    }

    /** 导航 */
    public void startNavi(MethodChannel.Result result, Map map) {
        MyApplication app = (MyApplication) getApplication();
        app.naviChannelResult = result;
        Double startLon = (Double) map.get("startLon");
        Double startLat = (Double) map.get("startLat");
        Double endLon = (Double) map.get("endLon");
        Double endLat = (Double) map.get("endLat");
        String plateNumber = (String) map.get("plateNumber");
        // Static fields on NaviActivity carry settings into the activity that the handler launches
        // later.
        NaviActivity.locationReport = (Map) map.get("locationReport");
        Integer vehicleType = (Integer) map.get("vehicleType");
        Integer planMode = (Integer) map.get("planMode");
        Integer routeNum = (Integer) map.get("routeNum");
        ArrayList<Double> points = (ArrayList<Double>) map.get("wayPoint");
        if (vehicleType == null) vehicleType = 0;

        BNRoutePlanNode sNode = new BNRoutePlanNode.Builder()
                .latitude(startLat)
                .longitude(startLon)
                .build();

        BNRoutePlanNode eNode = new BNRoutePlanNode.Builder()
                .latitude(endLat)
                .longitude(endLon)
                .build();

        List<BNRoutePlanNode> passedNodes = new ArrayList<>();
        passedNodes.add(sNode);

        // 途经点按 [经度, 纬度, 经度, 纬度, ...] 排列
        if(points != null) {
            // Integer halving drops an odd trailing value: [116.3, 39.9, 117.2, 39.1, 118.0] gives
            // two waypoints, (116.3, 39.9) and (117.2, 39.1).
            for(int i = 0; i < points.size()/2; i ++) {
                BNRoutePlanNode node = new BNRoutePlanNode.Builder()
                        .longitude(points.get(i*2))
                        .latitude(points.get(i*2 + 1))
                        .build();

                passedNodes.add(node);
            }
        }
        passedNodes.add(eNode);

        Bundle bundle = new Bundle();
        // Vehicle types 0, 3 and 5 set isReal; any other value, including a type missing from
        // VEHICLE_TYPE_MAP, leaves it false.
        boolean isReal = Objects.equals(vehicleType, 0) || Objects.equals(vehicleType, 3) || Objects.equals(vehicleType, 5);
        Log.i(TAG, "startNavi: isReal = " + isReal);
        NaviActivity.isReal = isReal;
        Integer routeVehicleType = NaviActivity.VEHICLE_TYPE_MAP.get(vehicleType);
        if (routeVehicleType == null) routeVehicleType = 1;
        Log.i(TAG, "startNavi: vehicleType = " + routeVehicleType);
        bundle.putInt("calc_route_vehicle_type", routeVehicleType);
        Integer routePlanPref = NaviActivity.ROUTE_PLAN_PREF_MAP.get(planMode);
        if (routePlanPref == null) routePlanPref = 1;
        Log.i(TAG, "startNavi: planMode = " + routePlanPref);
        // A missing routeNum is stored as 0.
        NaviActivity.routeNum = routeNum != null ? routeNum: 0;
        BaiduNaviManagerFactory.getRoutePlanManager().routePlanToNavi(
                passedNodes, routePlanPref, bundle, handler);
    }

    /**
     * Bound to the main looper so the SDK's route messages, and the startActivity they trigger,
     * run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    Log.i(TAG, "算路开始");
                    break;
                case 1002:
                    Log.i(TAG, "算路成功");
                    break;
                case 1003:
                    Log.i(TAG, "算路失败");
                    break;
                case 8000:
                    /**
                     * 算路成功准备进入导航
                     */
                    Log.i(TAG, "算路成功准备进入导航");

                    Intent intent = new Intent(MainActivity.this, NaviActivity.class);
                    // REORDER_TO_FRONT brings an existing NaviActivity forward instead of stacking
                    // a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /** rtc */
    public void startRTC(MethodChannel.Result result, Map map) {
        TTS tts = TTS.getInstance(getApplicationContext());
        tts.stopTTS();
        tts.disable();

        String token = (String) map.get("token");
        String appId = (String) map.get("appId");
        String userId = (String) map.get("userId");
        String userName = (String) map.get("userName");
        String roomId = (String) map.get("roomId");

        if(rtcRoom != null && rtcRoomId != null && rtcRoomId.equals(roomId)) {
            Log.i(TAG, "startRTC: 已在房间内.");
            result.success(null);
            return;
        }

        // 如果rtc已初始化，销毁
        if(rtcRoom != null) {
            // Leaving the old room here stops the foreground service and re-enables speech; both
            // are undone below for the new room, which answers the result.
            endRtc(null);
            tts.disable();
        }

        BaiduRtcRoom.WriteLogConfig writeLogConfig = new BaiduRtcRoom.WriteLogConfig();
        writeLogConfig.logName = "bdrtc_alog";
        writeLogConfig.logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        writeLogConfig.maxNum = 5; //保留日志数量，按序号覆盖
        // 1024 * 1000 = 1,024,000 bytes per log file; with file writing disabled below, only the
        // logcat output enabled by setVerbose takes effect.
        writeLogConfig.maxBytes = 1024*1000; //设置日志大小为1000KB
        writeLogConfig.enableWriteFile = false;// 如果不需要写日志到SD，这里可以关闭

        BaiduRtcRoom.setVerbose(true); //设置是否打印sdk日志到logcat
        BaiduRtcRoom.setWriteLogConfig(writeLogConfig); //设置日志的配置信息

        rtcRoom = BaiduRtcRoom.initWithAppID(this, appId, token);

        RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
        settings.AutoPublish = true;
        settings.AutoSubScribe = true;
        // Audio-only session: video and the data channel are off, and local and remote streams
        // publish and subscribe automatically.
        settings.HasVideo = false;
        settings.HasData = false;
        rtcRoom.setParamSettings(settings, RtcParameterSettings.RtcParamSettingType.RTC_PARAM_SETTINGS_ALL);
        rtcRoom.setBaiduRtcRoomDelegate(null);
        // userId must be a decimal number; Long.parseLong throws NumberFormatException otherwise.
        rtcRoom.loginRtcRoomWithRoomName(roomId, Long.parseLong(userId), userName, true);
        rtcRoomId = roomId;

        // Started after the room login and stopped in endRtc.
        startService(new Intent(this, ForegroundService.class));
        result.success(null);
    }

    /** 停止rtc */
    public void endRtc(MethodChannel.Result result) {
        // Runs even when no room is open, so speech is re-enabled, the room name cleared and the
        // result, unless null, answered in all cases.
        TTS.getInstance(getApplicationContext()).enable();
        rtcRoomId = null;
        if(this.rtcRoom != null) {
            this.rtcRoom.logoutRtcRoom();
            this.rtcRoom.destroy();
            rtcRoom = null;
            stopService(new Intent(this, ForegroundService.class));
        }
        if (result != null) {
            result.success(null);
        }
    }

    /**
     * Counter behind the custom utterance ids; only the playTTS case increments it.
     */
    private int ttsID = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Attach here and detach in onStop tie the floating view to the activity's visible period.
        FloatingView.get().attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FloatingView.get().detach(this);

    }

    public boolean isFinishActivitiesOptionEnabled() {
        boolean isEnabled;
        // API 17 and later read the global setting; older versions read the system one. A missing
        // value defaults to 0, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
        } else {
            isEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
        }
        return isEnabled;
    }
}
