/*
 * Tests the RTC layer in four ways: a full join and leave against a local RoomServer, SDP editing
 * and merging of partial offers, two numeric-string comparators, and parsing stats strings into a
 * StatsCollector. Only the join test goes through DartConsole; the other tests call the classes
 * directly. The rtc.server property points the client at a server and is cleared in finally.
 */
package com.baidu.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.rtc.utils.StatsCollector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.ext.RTCPeerConnection;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.List;

import io.flutter.DartConsole;
import roomserver.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class RtcRoomTest {
    /**
     * A minimal offer with one audio section (mid 0) and an opus fmtp line, using the CRLF line
     * endings that SDP uses.
     */
    private static final String OFFER = "v=0\r\na=group:BUNDLE 0\r\nm=audio 9 RTP/AVP 111\r\na=mid:0\r\n"
            + "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\n";

    /**
     * Polls the printed lines up to 100 times with 100 ms console sleeps, about 10 seconds. On
     * timeout it returns false instead of throwing, so assertTrue reports the failure.
     */
    private static boolean waitFor(DartConsole console, String part) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (console.printed.stream().anyMatch(l -> l.contains(part))) {
                return true;
            }
            console.sleep(100);
        }
        return false;
    }

    @Test
    public void startRtcConnectsAndEndRtcLeaves() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed so that
        // RoomServer can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RoomServer server = new RoomServer(port);
        server.start();
        // The pause gives the server time to start before the app connects.
        Thread.sleep(500);
        System.setProperty("rtc.server", "ws://localhost:" + port);
        try {
            DartConsole console = new DartConsole();
            console.start();
            console.step("startRtc {\"appId\":\"a\",\"token\":\"t\",\"roomId\":\"r1\",\"userId\":\"1001\",\"userName\":\"u\"}");
            assertTrue(waitFor(console, "service started: ForegroundService"));
            assertTrue(waitFor(console, " connected"));
            assertTrue(console.printed.stream().anyMatch(l -> l.matches(".*publisher \\d+ connected")));

            int from = console.printed.size();
            console.step("endRtc");
            // Only the lines printed after endRtc are checked.
            List<String> end = console.printed.subList(from, console.printed.size());
            assertTrue(end.contains("result: null"));
            assertTrue(end.contains("service stopped: ForegroundService"));
        } finally {
            System.clearProperty("rtc.server");
            server.stop();
        }
    }

    @Test
    public void modifySdpSetsOpusOptionsOnce() {
        SdpUtils.SdpParams params = new SdpUtils.SdpParams();
        params.cbr = true;
        params.stereo = true;
        // cbr and stereo are appended to the opus fmtp line. Applying the same params again must
        // leave the SDP unchanged, and default params must leave the offer as it was.
        String once = SdpUtils.modifySdp("", OFFER, params);
        assertTrue(once.contains("a=fmtp:111 minptime=10;cbr=1;stereo=1;sprop-stereo=1\r\n"));
        assertEquals(once, SdpUtils.modifySdp("", once, params));
        assertEquals(OFFER, SdpUtils.modifySdp("", OFFER, new SdpUtils.SdpParams()));
    }

    @Test
    public void partialOffersAreMergedIntoOneSdp() throws Exception {
        RtcRoom room = new RtcRoom(RuntimeEnvironment.getApplication(), "a", "t");
        room.setParamSettings(RtcParameterSettings.getDefaultSettings(),
                RtcParameterSettings.RtcParamSettingType.RTC_PARAM_SETTINGS_ALL);
        System.setProperty("rtc.server", "ws://localhost:1");
        try {
            // The room is logged in before partial SDP is enabled and the listener is used.
            room.loginRtcRoomWithRoomName("r", 1, "u", true);
        } finally {
            System.clearProperty("rtc.server");
        }
        room.partialSdpEnabled = true;
        SignalHandle handle = new SignalHandle();
        handle.handleId = BigInteger.valueOf(7);
        SubscriberJsepListener listener = new SubscriberJsepListener(room);
        listener.onRemoteJsep(handle, new JSONObject().put("sdp", OFFER).put("partial", true));
        // The second offer differs only in its mid and BUNDLE group, which are 1 instead of 0.
        String second = OFFER.replace("BUNDLE 0", "BUNDLE 1").replace("a=mid:0", "a=mid:1");
        JSONObject jsep = new JSONObject().put("sdp", second).put("partial", true);
        listener.onRemoteJsep(handle, jsep);

        // partialSdp keeps the latest raw offer. mergedSdp joins both into BUNDLE "0 1" and
        // replaces the jsep's sdp in place. Merging the second offer again changes nothing.
        assertEquals(second, room.partialSdp);
        assertTrue(room.mergedSdp.contains("a=group:BUNDLE 0 1\r\n"));
        assertTrue(room.mergedSdp.contains("a=mid:0") && room.mergedSdp.contains("a=mid:1"));
        assertEquals(room.mergedSdp, jsep.getString("sdp"));
        assertEquals(room.mergedSdp, SdpUtils.mergeSdp(room.mergedSdp, second));
        // With the default settings applied above, hardware AEC and hardware NS are on.
        assertTrue(room.pcClient.audioDeviceModule.settings.hardwareAec);
        assertTrue(room.pcClient.audioDeviceModule.settings.hardwareNs);
        room.destroy();
    }

    @Test
    public void numericStringsWithTheSameValueCompareEqual() {
        // Both comparators order by numeric value, not by text, so "7" equals "07", "9" sorts
        // before "10", and "11" after "2".
        assertEquals(0, new IntStringComparator().compare("7", "07"));
        assertEquals(0, new IntStringComparatorAlt().compare("7", "07"));
        assertTrue(new IntStringComparator().compare("9", "10") < 0);
        assertTrue(new IntStringComparatorAlt().compare("11", "2") > 0);
    }

    @Test
    public void statsStopAtAnEmptyLineAndKeepOnlyNumbers() throws Exception {
        // Parsing stops at the empty line, so "c:3" is dropped and two entries remain. The
        // collector then keeps b=2, skips the text value "type", and reports the missing "c" as 0.
        JSONObject stats = RTCPeerConnection.parseStatsString("a:1,type:audio\nb:2\n\nc:3\n");
        assertEquals(2, stats.getJSONArray("data").length());
        StatsCollector collector = new StatsCollector();
        collector.update(stats);
        assertEquals(1, collector.getStatsCount());
        assertEquals(2, collector.getStat("b"));
        assertEquals(0, collector.getStat("type"));
        assertEquals(0, collector.getStat("c"));
        assertFalse(RTCPeerConnection.parseStatsString("").has("data"));
    }
}
