/*
 * Drives the app through DartConsole text commands under Robolectric and checks what each command
 * prints: channel results, started activities, spoken TTS lines and messages sent to Dart. Before
 * each test, startApp clears the static TTS instance and starts a new MainActivity through the
 * console. The step helper isolates one command's output by slicing console.printed from the size
 * it had before the command. Some tests steer the app through system properties: rtc.server gives
 * the RTC address, and asr.infile names a file of utterances for wake-up and recognition.
 */
package com.baidu.adu.ihs.platform.highway_pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import io.flutter.DartConsole;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    private final DartConsole console = new DartConsole();
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // A static field can carry over from one test to the next, so it is reset to null to make
        // each test start without an earlier engine.
        Field instance = TTS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        main = console.start();
    }

    /**
     * This returns a copy because subList is only a view of a list that later steps keep growing.
     * For example, with 5 lines printed before and 2 printed by the command, the copy holds
     * entries 5 and 6.
     */
    private List<String> step(String line) throws Exception {
        int from = console.printed.size();
        console.step(line);
        return new ArrayList<>(console.printed.subList(from, console.printed.size()));
    }

    /**
     * This matches a substring, not a whole line, so a part such as "result: true" is found inside
     * longer lines.
     */
    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    public void deviceIdStaysTheSame() throws Exception {
        List<String> first = step("getDeviceID");
        // The last printed line must be the result, a quoted string of 32 uppercase hex digits.
        assertTrue(first.get(first.size() - 1).matches("result: \"[0-9A-F]{32}\""));
        // The second call's result is read at index 1 of its own output and must equal the first
        // call's result.
        assertEquals(first.get(first.size() - 1), step("getDeviceID").get(1));
    }

    @Test
    public void finishActivitiesOptionFollowsGlobalSetting() throws Exception {
        assertTrue(has(step("isFinishActivitiesOptionEnabled"), "result: false"));
        // The option reads false before this write and true after it, which shows that the setting
        // is read on each call.
        Settings.Global.putInt(main.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(has(step("isFinishActivitiesOptionEnabled"), "result: true"));
    }

    @Test
    public void openDevelopmentSettingsStartsSettings() throws Exception {
        assertTrue(has(step("openDevelopmentSettings"), "started: #Intent;action=android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
    }

    @Test
    public void openAppOrMarketDetail() throws Exception {
        List<String> installed = step("openAppOrMarketDetail {\"packageName\":\"" + main.getPackageName() + "\"}");
        assertTrue(has(installed, "result: true"));
        List<String> other = step("openAppOrMarketDetail {\"packageName\":\"com.example.x\"}");
        assertTrue(has(other, "market://details?id=com.example.x"));
        assertTrue(has(other, "result: false"));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        assertTrue(has(step("foo"), "notImplemented"));
    }

    @Test
    public void naviAnswersWithTheGuidedRoute() throws Exception {
        step("agreeTermsAndStartApp");
        // The wayPoint array has three numbers. The path expected below keeps only the pair
        // 116.35,39.95 between start and end, so the unpaired 118.0 is left out.
        List<String> out = step("navi {\"startLon\":116.3,\"startLat\":39.98,\"endLon\":116.4,\"endLat\":39.9,"
                + "\"vehicleType\":1,\"routeNum\":2,\"wayPoint\":[116.35,39.95,118.0]}");
        assertTrue(has(out, "activity started: NaviActivity"));
        // The one-second sleep lets the guidance run, so the path and the waypoint announcement
        // appear in the later output.
        List<String> later = step("sleep 1000");
        assertTrue(has(later, "\"path\":[116.3,39.98,116.35,39.95,116.4,39.9]"));
        assertTrue(has(later, "tts: 已到达途经点1"));
    }

    @Test
    public void naviRules() throws Exception {
        step("agreeTermsAndStartApp");
        String route = "\"startLon\":116.3,\"startLat\":39.98,\"endLon\":116.4,\"endLat\":39.9";
        // For each vehicle type from 0 to 6, isReal must be true only for 0, 3 and 5. Plan mode 7
        // must be reported as 1 every time, and type 6 must be reported as type 1.
        for (int type = 0; type <= 6; type++) {
            List<String> out = step("navi {" + route + ",\"vehicleType\":" + type + ",\"planMode\":7}");
            assertEquals(type == 0 || type == 3 || type == 5, NaviActivity.isReal);
            assertTrue(has(out, "planMode = 1"));
            if (type == 6) {
                assertTrue(has(out, "vehicleType = 1"));
            }
        }
        // A longitude of 500 is outside the valid range, so route planning must fail and no
        // activity may start.
        List<String> failed = step("navi {\"startLon\":116.3,\"startLat\":39.98,\"endLon\":500.0,\"endLat\":39.9}");
        assertTrue(has(failed, "算路失败"));
        assertTrue(!has(failed, "activity started"));
    }

    @Test
    public void playTtsSpeaks() throws Exception {
        assertTrue(has(step("playTTS {\"text\":\"欢迎使用\",\"queueMode\":0}"), "tts: 欢迎使用"));
    }

    @Test
    public void refusedSpeechShutsTheEngineDownAndFocusIsReleasedAfterEachUtterance() throws Exception {
        // getInstance makes the first engine so that its shadow can be checked. A playTTS call
        // with no text must shut that engine down.
        TTS.getInstance(main);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        step("playTTS {\"queueMode\":0}");
        assertTrue(shadowOf(first).isShutdown());

        AudioManager audio = main.getApplicationContext().getSystemService(AudioManager.class);
        UtteranceProgressListener listener =
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
        listener.onStart("a");
        listener.onError("a");
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
        // The shadow records the listener of each abandonAudioFocus call, so passing null clears
        // the record. The check after onStop therefore proves that focus was released again.
        audio.abandonAudioFocus(null);
        listener.onStart("b");
        listener.onStop("b", true);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void rtcCallsAreAnsweredAndSpeechStaysOffInTheNextRoom() throws Exception {
        String join = "startRtc {\"appId\":\"a\",\"token\":\"t\",\"roomId\":\"%s\",\"userId\":\"1001\",\"userName\":\"u\"}";
        // Port 1 is an address where no room server is expected, so only the immediate channel
        // answers are checked.
        System.setProperty("rtc.server", "ws://localhost:1");
        try {
            assertTrue(has(step("endRtc"), "result: null"));
            assertTrue(has(step(String.format(join, "r1")), "result: null"));
            assertTrue(has(step(String.format(join, "r1")), "result: null"));
            // Switching to room r2 must print exactly one line equal to "result: null". The filter
            // uses equality, not contains.
            assertEquals(1, step(String.format(join, "r2")).stream().filter("result: null"::equals).count());
            // While a room is joined, playTTS must speak nothing.
            assertTrue(!has(step("playTTS {\"text\":\"通话中\",\"queueMode\":0}"), "tts: "));
            step("endRtc");
        } finally {
            // The property is cleared in finally so that later tests do not inherit the RTC
            // address.
            System.clearProperty("rtc.server");
        }
    }

    /**
     * Writes the utterances to a new temp file and points asr.infile at it. Because the file name
     * differs on each call, the utterances are heard from the start. The 1.5-second sleep gives
     * wake-up and recognition time to read them before stopping.
     */
    private List<String> wakeUp(String utterances) throws Exception {
        Path file = Files.createTempFile("utt", ".txt");
        Files.write(file, utterances.getBytes(StandardCharsets.UTF_8));
        System.setProperty("asr.infile", file.toString());
        List<String> out = step("startVoiceWakeUp");
        out.addAll(step("sleep 1500"));
        out.addAll(step("stopVoiceWakeUp"));
        return out;
    }

    @Test
    public void wakeWordThenCommandGoesToDart() throws Exception {
        // The wake word gets the reply "我在", and the next line is sent to Dart as the recognition
        // result.
        List<String> out = wakeUp("小度小度\n导航去北京\n");
        assertTrue(has(out, "tts: 我在"));
        assertTrue(has(out, "to dart highway_pass:voice_wake_up voiceRecognizeResult"));
        assertTrue(has(out, "导航去北京"));
    }

    @Test
    public void wakeWordWithoutCommandApologises() throws Exception {
        // No utterance follows the wake word, so recognition finds nothing and the apology is
        // spoken.
        List<String> out = wakeUp("小度小度\n");
        assertTrue(has(out, "tts: 抱歉，无法理解您的指令"));
    }

    @Test
    public void callAcceptedThenEnded() throws Exception {
        step("call");
        assertTrue(has(step("click btn_call_accept"), "result: \"accept\""));
        assertTrue(has(step("endCall"), "result: true"));
        // After accept and endCall, the call screen must no longer show its end button.
        assertTrue(!has(step("screen"), "btn_call_end"));
    }

    @Test
    public void callRejected() throws Exception {
        step("call");
        assertTrue(has(step("click btn_call_reject"), "result: \"reject\""));
        assertTrue(!has(step("screen"), "btn_call_end"));
    }
}
