/*
 * Callbacks that PeerConnectionClient fires as the native connection reports progress. onOffer and
 * onAnswer carry the generated SDP. onIceCandidate reports the mid of a received audio track.
 * onConnected, onDisconnected and onFailed follow ICE state codes 2, 5 and 4. SDP events pass
 * BigInteger handle ids, while connection-state events pass the id as a long.
 */
package com.baidu.rtc;

import java.math.BigInteger;

/**
 * PeerConnectionClient外部事件监听
 */
public interface PeerEventListener {
    /**
     * 建立连接失败
     *
     * @param error 错误信息
     */
    public void onError(final String error);

    /**
     * 收到远端媒体轨道
     *
     * @param type 媒体类型
     * @param mid  轨道对应的mid
     */
    public void onIceCandidate(String type, String mid);

    /**
     * 生成answer事件
     *
     * @param sdp
     * @param handleId
     */
    public void onAnswer(String sdp, BigInteger handleId);

    /**
     * 生成offer事件
     *
     * @param sdp
     * @param handleId
     */
    void onOffer(String sdp, BigInteger handleId);


    /**
     * 通话中断
     *
     * @param handleId handle ID
     */
    public void onFailed(long handleId);

    /**
     * 连接断开
     *
     * @param handleId
     */
    public void onDisconnected(long handleId);

    /**
     * 通话开始
     *
     * @param handleId
     */
    public void onConnected(long handleId);

    public void onHandleReady(BigInteger handleId);
}
