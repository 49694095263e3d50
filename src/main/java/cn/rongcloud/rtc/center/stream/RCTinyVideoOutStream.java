/*
 * Describes the tiny layer sent alongside the camera stream, which reports TINY as its stream
 * type. Its config starts as the one given at construction and is replaced whole by setResolution.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RCRTCStreamType;

/** The small simulcast layer of the camera stream: same stream id, its own track and size. */
public class RCTinyVideoOutStream extends RCVideoOutStreamImpl {

    public RCTinyVideoOutStream(String tag, RCRTCVideoStreamConfig config) {
        super(tag, "video-tiny");
        videoStreamConfig = config;
    }

    public void setResolution(RCRTCVideoResolution resolution) {
        // Only the new resolution and the current fps carry into the new config; nothing else is
        // copied from the old one.
        videoStreamConfig = RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(resolution)
                .setVideoFps(videoStreamConfig.getVideoFps())
                .build();
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return RCRTCStreamType.TINY;
    }
}
