/*
 * Camera stream controls: opening, switching and stopping the camera, separate preview and encoder
 * mirroring, display and frame orientation, focus and exposure points, a per-frame hook, and a
 * tiny second video stream with its own config. The start calls report through a data callback
 * whether the front camera was opened, and the switch calls report through a CameraSwitchHandler.
 * The overloads that take cameraId and mirror choose the camera and its mirroring in the same
 * call; the shorter ones leave that choice to the stream.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.core.CameraVideoCapturer;

/** The camera's stream. A start calls back whether the front camera was opened. */
public interface RCRTCCameraOutputStream extends RCRTCVideoOutputStream {
    void startCamera(IRCRTCResultDataCallback<Boolean> callback);

    void startCamera(int cameraId, boolean mirror, IRCRTCResultDataCallback<Boolean> callback);

    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);

    void switchCamera(int cameraId, boolean mirror, CameraVideoCapturer.CameraSwitchHandler handler);

    void stopCamera();

    void setVideoFrameListener(IRCRTCVideoOutputFrameListener listener);

    void setPreviewMirror(boolean mirror);

    void setEncoderMirror(boolean mirror);

    boolean isPreviewMirror();

    boolean isEncoderMirror();

    void setCameraDisplayOrientation(int orientation);

    void setFrameOrientation(int orientation);

    boolean isFrontCamera();

    void enableTinyStream(boolean enable);

    boolean setTinyVideoConfig(RCRTCVideoStreamConfig config);

    RCRTCVideoStreamConfig getTinyVideoConfig();

    boolean isCameraFocusSupported();

    boolean isCameraExposurePositionSupported();

    boolean setCameraExposurePositionInPreview(float x, float y);

    boolean setCameraFocusPositionInPreview(float x, float y);
}
