/*
 * A remote media track: its mid and media type.
 */
package com.baidu.rtc;

public class MediaTrackInfo {
    public String mid;
    public String mediaType;
}
