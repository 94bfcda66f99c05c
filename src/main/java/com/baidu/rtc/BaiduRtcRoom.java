/*
 * The RTC room as the app uses it: log settings, then a room created for an app id and token,
 * its settings, login with a room name and user, logout and destroy.
 */
package com.baidu.rtc;

import android.content.Context;

import com.baidu.rtc.utils.LogUtil;

public abstract class BaiduRtcRoom {
    /** Where and how much the RTC layer logs to files. */
    public static class WriteLogConfig {
        public String logName;
        public String logPath;
        public int maxNum;
        public int maxBytes;
        public boolean enableWriteFile;
    }

    /** Told of the room's events; may be null. */
    public interface BaiduRtcRoomDelegate {
        void onRoomEventUpdate(int roomEvent, long data, String extraInfo);
    }

    public static void setVerbose(boolean enable) {
        LogUtil.setVerbose(enable);
    }

    public static void setWriteLogConfig(WriteLogConfig config) {
        LogUtil.setLogFile(config.enableWriteFile ? config.logPath : null, config.logName,
                config.maxBytes, config.maxNum);
    }

    public static BaiduRtcRoom initWithAppID(Context context, String appId, String token) {
        return new RtcRoom(context, appId, token);
    }

    public abstract void setParamSettings(RtcParameterSettings settings,
                                          RtcParameterSettings.RtcParamSettingType type);

    public abstract void setBaiduRtcRoomDelegate(BaiduRtcRoomDelegate delegate);

    public abstract boolean loginRtcRoomWithRoomName(String roomName, long userId, String userName,
                                                     boolean shouldSubscribe);

    public abstract void logoutRtcRoom();

    public abstract void destroy();
}
