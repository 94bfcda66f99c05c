/*
 * Stand-in for the Flutter UI and the device: a console that plays the Dart side of the method
 * channel and runs the app under Robolectric. It builds MyApplication and MainActivity from the
 * manifest, then reads stdin one step a line:
 *   METHOD {json}  a call on the app's channel; prints result: / error: / notImplemented
 *   click ID_NAME  clicks that view in the front activity or the floating view
 *   screen         prints the front activity's and the floating views, and the running services
 *   sleep MS       runs the main looper (and real time) for that long
 * It prints every call the app makes to Dart (to dart CHANNEL METHOD ARGS), every spoken text
 * (tts: TEXT), the app's log lines from INFO up, and any intent started outside the app (started:).
 * Activities and services of the app that it starts are created and run, as Android would.
 */
package io.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.adu.ihs.platform.highway_pass.MainActivity;
import com.imuxuan.floatingview.FloatingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    private static final String CHANNEL = "com.baidu.adu.ihs.platform.highway_pass";

    /** Every line printed so far, in order. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private Application app;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<TextToSpeech, Integer> speechShown = new IdentityHashMap<>();
    private int logsShown;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(DartConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                print("> " + line);
                step(line.trim());
            }
        }
    }

    /**
     * Starts the app as the launcher does; the manifest's permissions are granted and Chinese
     * speech is installed, as on a device.
     */
    public MainActivity start() throws PackageManager.NameNotFoundException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        DartExecutor.dartSide = (channel, call) ->
                print("to dart " + channel + " " + call.method + " " + toJson(call.arguments));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(main);
        settle();
        return main.get();
    }

    public void step(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "click":
                click(arg);
                break;
            case "screen":
                screen();
                break;
            case "sleep":
                sleep(Long.parseLong(arg));
                break;
            default:
                send(parts[0], arg.isEmpty() ? null : fromJson(new JSONTokener(arg).nextValue()));
        }
        settle();
    }

    private void send(String method, Object arguments) {
        MainActivity main = (MainActivity) activities.get(0).get();
        main.getFlutterEngine().getDartExecutor().callFromDart(CHANNEL, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        print("result: " + toJson(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        print("error: " + errorCode + " " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        print("notImplemented");
                    }
                });
    }

    private void click(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : front().getWindow().getDecorView().findViewById(id);
        View floating = FloatingView.get().getView();
        if (view == null && id != 0 && floating != null) {
            view = floating.findViewById(id);
        }
        if (view == null) {
            print("no view " + idName);
        } else {
            view.performClick();
        }
    }

    private void screen() {
        print("activity " + front().getClass().getSimpleName());
        printViews(front().getWindow().getDecorView(), "  ");
        View floating = FloatingView.get().getView();
        if (floating != null && floating.getParent() == null) {
            print("floating (not attached)");
            printViews(floating, "  ");
        }
        print("services " + services.keySet());
    }

    private void printViews(View view, String indent) {
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            String name;
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = String.valueOf(view.getId());
            }
            print(indent + name + " " + view.getClass().getSimpleName()
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                    + (view.isShown() ? " shown" : " hidden"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    /** Runs the main looper and real time together, so background threads get their time too. */
    public void sleep(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 10) {
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(Math.min(10, ms - done), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Runs the main looper's due messages and does what Android does with what they start. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        boolean busy = true;
        while (busy) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                showSpeechAndLogs();
            }
            busy = startComponents() | finishActivities();
            showSpeechAndLogs();
        }
    }

    private Activity front() {
        return activities.get(activities.size() - 1).get();
    }

    private Class<?> ownClass(Intent intent) {
        // An intent without an explicit component counts as leaving the app, though Android could
        // resolve it through a manifest intent filter to one of the app's own activities or
        // services.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        try {
            return app.getClassLoader().loadClass(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean startComponents() {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            Class<?> cls = ownClass(intent);
            if (cls == null) {
                print("started: " + intent.toUri(0));
                continue;
            }
            ActivityController<? extends Activity> previous = activities.get(activities.size() - 1);
            ActivityController<? extends Activity> existing = null;
            for (ActivityController<? extends Activity> controller : activities) {
                if (((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                        || intent.hasCategory(Intent.CATEGORY_LAUNCHER)) && controller.get().getClass() == cls) {
                    existing = controller;
                }
            }
            print("activity started: " + cls.getSimpleName());
            if (existing == previous) {
                existing.newIntent(intent);
                continue;
            }
            // Android pauses the previous activity, then creates, starts and resumes the new one,
            // and only then stops the previous one; here the previous one is paused and stopped
            // before the new one is set up.
            previous.pause().stop();
            if (existing != null) {
                activities.remove(existing);
                activities.add(existing);
                // The activity brought back gets no onRestart, which Android calls before onStart
                // on a stopped activity.
                existing.newIntent(intent).start().resume();
            } else {
                activities.add(Robolectric.buildActivity((Class<Activity>) cls, intent).setup());
            }
        }
        // A stop comes before a start in one step: a service restarted by one call runs on.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; changed = true) {
            Class<?> cls = ownClass(intent);
            ServiceController<? extends Service> controller =
                    cls == null ? null : services.remove(cls.getSimpleName());
            if (controller != null) {
                // The service is destroyed even while something is bound to it, where Android
                // keeps a bound service alive after stopService.
                controller.destroy();
                print("service stopped: " + cls.getSimpleName());
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; changed = true) {
            Class<?> cls = ownClass(intent);
            if (cls == null) {
                print("started: " + intent.toUri(0));
            } else if (!services.containsKey(cls.getSimpleName())) {
                services.put(cls.getSimpleName(), Robolectric.buildService((Class<Service>) cls, intent)
                        .create().startCommand(0, 1));
                print("service started: " + cls.getSimpleName());
            }
        }
        return changed;
    }

    private boolean finishActivities() {
        boolean changed = false;
        // The loop stops above index 0, so the first activity is never paused, stopped or
        // destroyed here even if it finishes, unlike on Android.
        for (int i = activities.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                boolean wasFront = i == activities.size() - 1;
                controller.pause().stop().destroy();
                activities.remove(i);
                print("activity finished: " + controller.get().getClass().getSimpleName());
                if (wasFront) {
                    // The activity below resumes without onRestart, which Android calls first on a
                    // stopped activity.
                    activities.get(activities.size() - 1).start().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** Gives each new speech engine its init callback, and prints what the engines speak. */
    private void showSpeechAndLogs() {
        showLogs();
        // Only the newest speech engine is checked, so one followed by another before the next
        // check never gets onInit, and the callback always reports SUCCESS; Android calls onInit
        // on each engine, with ERROR when it fails.
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null && !speechShown.containsKey(last)) {
            speechShown.put(last, 0);
            shadowOf(last).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        for (Map.Entry<TextToSpeech, Integer> entry : speechShown.entrySet()) {
            List<String> spoken = shadowOf(entry.getKey()).getSpokenTextList();
            for (int i = entry.getValue(); i < spoken.size(); i++) {
                print("tts: " + spoken.get(i));
            }
            entry.setValue(spoken.size());
        }
    }

    private synchronized void showLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.type >= Log.INFO) {
                show("log " + item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
            }
        }
    }

    /** Prints a line after the log lines written before it. */
    private synchronized void print(String line) {
        showLogs();
        show(line);
    }

    private void show(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** JSON as the standard codec gives it: Map, List, String, Boolean, Integer, Double, null. */
    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /**
     * The device's speech engine: as on a device, a null text is refused with ERROR (Robolectric's
     * shadow would throw).
     */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
        }
    }
}
