/*
 * Runs a camera-backed outgoing video stream. The stream registers itself as the CameraManager's
 * capture observer, and each captured frame goes through an optional user frame listener, then to
 * the base stream, then to an optional tiny companion stream. Start, switch and stop calls are
 * handed to the CameraManager and logged through ReportUtil as a task followed by a result or an
 * error. Outcomes reach callers through RTCEngineImpl callbacks. The preview mirror combines a
 * stored user flag with the front-camera flag the manager reports, while the encoder mirror flag
 * is stamped onto every frame. Release nulls the manager, so later calls report CAMERA_IS_RELEASED
 * or return false.
 */
package cn.rongcloud.rtc.center.stream;

import android.opengl.Matrix;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoFps;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCVideoResolution;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.OesToRgbFilter;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.camera.CameraManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RCCameraOutputStreamImpl extends RCVideoOutStreamImpl
        implements RCRTCCameraOutputStream {

    private static final String TAG = "RCCameraOutputStreamImpl";
    private CameraManager mCameraManager;
    /**
     * The user preview-mirror flag, default true. The view mirrors only when this flag and the
     * flag passed to interiorSetPreviewMirror are both true.
     */
    private boolean mPreviewMirror = true;
    /**
     * Stamped onto every captured frame in onFrameCaptured, so a change affects only frames
     * captured after it.
     */
    private boolean mEncoderMirror = false;
    /**
     * Created lazily for the first texture frame seen while a listener is set. It is resized on
     * each frame and destroyed in release.
     */
    private OesToRgbFilter mOesToRgbFilter;
    /**
     * Holds the texture buffer of the most recent frame processed, and is overwritten each frame.
     */
    private TextureBufferImpl textureBuffer;
    private IRCRTCVideoOutputFrameListener mVideoFrameListener;
    /**
     * A single frame object reused for every callback. Each frame overwrites its fields before the
     * listener sees it.
     */
    private RCRTCVideoFrame mVideoFrame;
    /**
     * The listener's last return value. Null means the listener changed nothing, so the captured
     * buffer is left as is.
     */
    private RCRTCVideoFrame tmpVideoFrame;
    /**
     * Defaults to 15 fps, 180x240 and a rate range of 120 to 240. Because it starts non-null,
     * genTinyStreamConfig's derived fallback runs only if this field is later set to null.
     */
    protected RCRTCVideoStreamConfig tinyVideoStreamConfig =
            RCRTCVideoStreamConfig.Builder.create()
                    .setMinRate(120)
                    .setMaxRate(240)
                    .setVideoFps(RCRTCParamsType.RCRTCVideoFps.Fps_15)
                    .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_240)
                    .build();
    private RCTinyVideoOutStream mTinyVideoOutStream;
    private NV21Buffer nv21Buffer;

    /**
     * Registering as capture observer routes the manager's capture callbacks into the overrides
     * below. The stream starts DISABLED.
     */
    public RCCameraOutputStreamImpl(String mediaType, CameraManager cameraManager) {
        super("RongCloudRTC", mediaType);
        mCameraManager = cameraManager;
        mCameraManager.setCaptureObserver(this);
        setResourceState(RCRTCResourceState.DISABLED);
    }

    @Override
    public void startCamera(final IRCRTCResultDataCallback<Boolean> cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId", -1);
        // The manager is null only after release, so a released stream fails at once with
        // CAMERA_IS_RELEASED.
        if (mCameraManager == null) {
            ReportUtil.appError(
                    ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance()
                    .onFailedCallback(RTCErrorCode.CAMERA_IS_RELEASED, cameraCallback);
            return;
        }
        mCameraManager.startCamera(
                getHeight(),
                getWidth(),
                getVideoFps().getFps(),
                new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                        RTCEngineImpl.getInstance().onFailedCallback(errorCode, cameraCallback);
                    }

                    @Override
                    public void onSuccess(Boolean data) {
                        ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", data);
                        // A front camera (true) mirrors the view only if mPreviewMirror is also
                        // true. A back camera (false) never mirrors it.
                        interiorSetPreviewMirror(data);
                        RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                        RTCEngineImpl.getInstance().onSuccessCallback(data, cameraCallback);
                    }
                });
    }

    @Override
    public synchronized void mute(boolean mute) {
        super.mute(mute);
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.mute(mute);
        }
    }

    @Override
    public void startCamera(
            int facing, boolean mirror, final IRCRTCResultDataCallback<Boolean> cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId|mirror", facing, mirror);
        if (mCameraManager == null) {
            ReportUtil.appError(
                    ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance()
                    .onFailedCallback(RTCErrorCode.CAMERA_IS_RELEASED, cameraCallback);
            return;
        }
        setPreviewMirror(mirror);
        mCameraManager.startCamera(
                facing,
                getHeight(),
                getWidth(),
                getVideoFps().getFps(),
                new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean data) {
                        ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", data);
                        RTCEngineImpl.getInstance().onSuccessCallback(data, cameraCallback);
                        interiorSetPreviewMirror(data);
                        RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                        RTCEngineImpl.getInstance().onFailedCallback(errorCode, cameraCallback);
                    }
                });
    }

    @Override
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchHandler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            mCameraManager.switchCamera(createCameraSwitchHandler(switchHandler));
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            // The released-camera error is posted through the engine rather than called directly,
            // matching how the wrapped handler delivers its outcomes.
            if (switchHandler != null) {
                RTCEngineImpl.getInstance()
                        .postCallback(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        switchHandler.onCameraSwitchError(
                                                RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                                    }
                                });
            }
        }
    }

    @Override
    public void switchCamera(
            int facing, boolean mirror, CameraVideoCapturer.CameraSwitchHandler switchHandler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            setPreviewMirror(mirror);
            mCameraManager.switchCamera(facing, mirror, createCameraSwitchHandler(switchHandler));
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (switchHandler != null) {
                RTCEngineImpl.getInstance()
                        .postCallback(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        switchHandler.onCameraSwitchError(
                                                RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                                    }
                                });
            }
        }
    }

    /**
     * Builds the handler the manager calls back. It logs the outcome and reposts it to the
     * caller's handler through postCallback, and the caller's handler may be null.
     */
    private CameraVideoCapturer.CameraSwitchHandler createCameraSwitchHandler(
            final CameraVideoCapturer.CameraSwitchHandler switchHandler) {
        return new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(final boolean isFrontCamera) {
                ReportUtil.appRes(ReportUtil.TAG.SWITCHCAMERA, "code|isFront", 0, isFrontCamera);
                if (switchHandler != null) {
                    RTCEngineImpl.getInstance()
                            .postCallback(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            switchHandler.onCameraSwitchDone(isFrontCamera);
                                        }
                                    });
                }
                // Runs after the caller's callback is only posted, not executed. The view then
                // mirrors exactly when the new camera is front-facing and mPreviewMirror is true.
                interiorSetPreviewMirror(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(final String errorDescription) {
                // The capturer supplies only a description, so the UnknownError code is logged
                // alongside it.
                ReportUtil.appError(
                        ReportUtil.TAG.SWITCHCAMERA,
                        "code|desc",
                        RTCErrorCode.UnknownError.getValue(),
                        errorDescription);
                if (switchHandler != null) {
                    RTCEngineImpl.getInstance()
                            .postCallback(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            switchHandler.onCameraSwitchError(errorDescription);
                                        }
                                    });
                }
            }
        };
    }

    @Override
    public void stopCamera() {
        ReportUtil.appTask(ReportUtil.TAG.STOPCAPTURE, "disable", true);
        if (mCameraManager != null) {
            mCameraManager.stopCamera();
            RTCEngineImpl.getInstance().modifyResource(this, true);
            ReportUtil.appRes(ReportUtil.TAG.STOPCAPTURE, "code", 0);
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.STOPCAPTURE,
                    "code|desc",
                    RTCErrorCode.CAMERA_IS_RELEASED.getValue(),
                    RTCErrorCode.CAMERA_IS_RELEASED.getReason());
        }
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoOutputFrameListener videoFrameListener) {
        mVideoFrameListener = videoFrameListener;
    }

    @Override
    public synchronized void setVideoView(RCRTCVideoView videoView) {
        super.setVideoView(videoView);
        interiorSetPreviewMirror(mPreviewMirror);
    }

    @Override
    public void setPreviewMirror(boolean mirror) {
        ReportUtil.appStatus(ReportUtil.TAG.SETCAMERAPREVIEWMIRROR, "mirror", mirror);
        mPreviewMirror = mirror;
        interiorSetPreviewMirror(mPreviewMirror);
    }

    @Override
    public void setEncoderMirror(boolean mirror) {
        mEncoderMirror = mirror;
    }

    /**
     * Applies mirror && mPreviewMirror to the view, or does nothing when no view is set yet. For
     * example, a front camera (true) with the preview flag false gives no mirroring.
     */
    private void interiorSetPreviewMirror(boolean mirror) {
        if (mVideoView != null) {
            mVideoView.setMirror(mirror && mPreviewMirror);
        }
    }

    @Override
    public boolean isPreviewMirror() {
        return mPreviewMirror;
    }

    @Override
    public boolean isEncoderMirror() {
        return mEncoderMirror;
    }

    @Override
    public void setVideoConfig(final RCRTCVideoStreamConfig videoConfig) {
        RCRTCVideoResolution oldResolution = videoStreamConfig.getVideoResolution();
        RCRTCVideoFps oldFps = videoStreamConfig.getVideoFps();
        // Only resolution and fps are compared, so a config that differs only in bitrate is
        // rejected as unchanged.
        if (videoConfig == null
                || (videoConfig.getVideoResolution() == oldResolution
                && videoConfig.getVideoFps() == oldFps)) {
            FinLog.e(
                    TAG, "RCRTCVideoStreamConfig is null or is the same with previous settings");
            return;
        }
        // Super replaces videoStreamConfig, which is why the old values are captured above and the
        // new ones are read afterwards.
        super.setVideoConfig(videoConfig);
        RCRTCVideoResolution newResolution = videoStreamConfig.getVideoResolution();
        RCRTCVideoFps newFps = videoStreamConfig.getVideoFps();
        MediaStreamTrack currentTrack = track;
        // The old values were read before super replaced videoStreamConfig. Any change to
        // resolution or fps rescales the existing track's source. For example, going from 720x1280
        // to 360x640 while capturing only adapts the output format. While capturing, going from
        // 360x640 to 720x1280, or changing fps, also restarts the camera below.
        if ((oldResolution != newResolution || oldFps != newFps)
                && currentTrack != null
                && currentTrack instanceof VideoTrack) {
            VideoTrack track = (VideoTrack) currentTrack;
            track.getVideoSource().adaptOutputFormat(getHeight(), getWidth(), getVideoFps().getFps());
        }
        // 分辨率变大或帧率变化时需要重启摄像头
        if (isCapturing()
                && (oldResolution.getHeight() < newResolution.getHeight()
                || oldResolution.getWidth() < newResolution.getWidth()
                || oldFps != newFps)) {
            // mCameraManager is non-null here, because isCapturing returns false once it is null.
            // Capture restarts with height, width and fps in the same order as startCamera.
            mCameraManager.restartCamera(getHeight(), getWidth(), getVideoFps().getFps());
        }
        // The engine is notified on every accepted change, even when the camera is not capturing.
        RTCEngineImpl.getInstance().changeVideoSize();
    }

    /**
     * Reports false after release instead of touching the null manager.
     */
    public boolean isCapturing() {
        if (mCameraManager != null) {
            return mCameraManager.isCapturing();
        }
        return false;
    }

    @Override
    public void setCameraDisplayOrientation(int orientation) {
        ReportUtil.appTask(
                ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, "orientation", orientation);
        if (mCameraManager != null) {
            mCameraManager.setCameraDisplayOrientation(orientation);
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, "code", 0);
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public void setFrameOrientation(int orientation) {
        ReportUtil.appTask(ReportUtil.TAG.SETFRAMEORIENTATION, "orientation", orientation);
        if (mCameraManager != null) {
            mCameraManager.setFrameOrientation(orientation);
            ReportUtil.appRes(ReportUtil.TAG.SETFRAMEORIENTATION, "code", 0);
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.SETFRAMEORIENTATION, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public boolean isFrontCamera() {
        if (mCameraManager != null) {
            return mCameraManager.isFrontCamera();
        }
        return false;
    }

    @Override
    public void enableTinyStream(boolean enable) {
        ReportUtil.appOperate(ReportUtil.TAG.ENABLETINYSTREAM, "enbale", enable);
        RTCEngineImpl.getInstance().setEnableTinyStream(enable);
    }

    @Override
    public boolean setTinyVideoConfig(RCRTCVideoStreamConfig config) {
        ReportUtil.libStatus(
                ReportUtil.TAG.SETTINYVIDEOCONFIG,
                "config",
                config == null ? "null" : ((RCVideoConfigImpl) config).formatLogString());
        RCRTCVideoResolution oldResolution = tinyVideoStreamConfig.getVideoResolution();

        if (config == null
                || (config.getVideoResolution() == oldResolution
                && config.getVideoFps() == tinyVideoStreamConfig.getVideoFps())) {
            FinLog.e(
                    TAG, "RCRTCVideoStreamConfig is null or is the same with previous settings");
            return false;
        }
        tinyVideoStreamConfig = config;
        // With no tiny stream attached, the stored config is used when setTinyVideoOutStream
        // attaches one, though only its resolution is applied then.
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.setVideoConfig(config);
        }
        return true;
    }

    @Override
    public RCRTCVideoStreamConfig getTinyVideoConfig() {
        return tinyVideoStreamConfig;
    }

    @Override
    public boolean isCameraFocusSupported() {
        if (mCameraManager != null) {
            return mCameraManager.isCameraFocusSupported();
        }
        return false;
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        if (mCameraManager != null) {
            return mCameraManager.isCameraExposurePositionSupported();
        }
        return false;
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, "x|y", x, y);
        boolean result = false;
        if (mCameraManager != null) {
            result = mCameraManager.setCameraExposurePositionInPreview(x, y);
        }
        if (result) {
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, "code", 0);
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW,
                    RTCErrorCode.CAMERA_IS_RELEASED);
        }
        return result;
    }

    @Override
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, "x|y", x, y);
        boolean result = false;
        if (mCameraManager != null) {
            result = mCameraManager.setCameraFocusPositionInPreview(x, y);
        }
        if (result) {
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, "code", 0);
        } else {
            ReportUtil.appError(
                    ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW,
                    RTCErrorCode.CAMERA_IS_RELEASED);
        }
        return result;
    }

    @Override
    public boolean isPreserved() {
        return true;
    }

    @Override
    public void release() {
        super.release();
        resetStream();
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
        if (mOesToRgbFilter != null) {
            mOesToRgbFilter.destroy();
            mOesToRgbFilter = null;
        }
        track = null;
    }

    /**
     * Fails its engine-thread check off that thread. Clearing the listener and tiny stream stops
     * later frames from being processed or forwarded to either.
     */
    public void resetStream() {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mVideoFrameListener = null;
        mTinyVideoOutStream = null;
        mCameraManager.stopCamera();
    }

    @Override
    public void onCapturerStarted(boolean success) {
        super.onCapturerStarted(success);
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        super.onCapturerStopped();
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.onCapturerStopped();
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        videoFrame.setMirror(mEncoderMirror);
        onProcessVideoFrame(mVideoFrameListener, videoFrame);
        super.onFrameCaptured(videoFrame);
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.onFrameCaptured(videoFrame);
        }
    }

    private void onProcessVideoFrame(
            IRCRTCVideoOutputFrameListener videoFrameListener, VideoFrame frame) {
        if (videoFrameListener == null) {
            return;
        }
        if (frame.getBuffer() instanceof TextureBufferImpl) {
            textureBuffer = (TextureBufferImpl) frame.getBuffer();
            if (textureBuffer == null) {
                FinLog.e(TAG, "TextureBufferImpl is empty !");
                return;
            }
            // The filter is created and initialized on the thread delivering frames, because the
            // GL texture work happens there.
            if (mOesToRgbFilter == null) {
                mOesToRgbFilter = new OesToRgbFilter();
                mOesToRgbFilter.init();
            }
            // The filter is resized to each buffer's dimensions before drawing the camera texture
            // into an RGB texture with the buffer's original matrix.
            mOesToRgbFilter.onSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
            int textureId =
                    mOesToRgbFilter.drawTexture(
                            textureBuffer.getTextureId(), textureBuffer.getOriginalMatrix());
            if (mVideoFrame == null) {
                mVideoFrame = new RCRTCVideoFrame();
            }
            mVideoFrame.setTextureId(textureId);
            mVideoFrame.setWidth(textureBuffer.getWidth());
            mVideoFrame.setHeight(textureBuffer.getHeight());
            mVideoFrame.setRotation(frame.getRotation());
            mVideoFrame.setTimestamp(frame.getTimestampNs());
            mVideoFrame.setTextureType(RCRTCVideoFrame.Type.RGB);
            mVideoFrame.setTransformMatrix(textureBuffer.getOriginalMatrix());
            tmpVideoFrame = videoFrameListener.processVideoFrame(mVideoFrame);
            if (tmpVideoFrame != null) {
                // setIdentityM resets the buffer's original matrix array in place. That same
                // identity array is then converted and installed as the transform, together with
                // the listener's RGB texture id.
                Matrix.setIdentityM(textureBuffer.getOriginalMatrix(), 0);
                // textureBuffer设置matrix
                textureBuffer.setTransformMatrix(
                        RendererCommon.convertMatrixToAndroidGraphicsMatrix(
                                textureBuffer.getOriginalMatrix()));
                textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                textureBuffer.setTextureId(tmpVideoFrame.getTextureId());
            }
        } else if (frame.getBuffer() instanceof NV21Buffer) {
            nv21Buffer = (NV21Buffer) frame.getBuffer();
            if (nv21Buffer == null) {
                FinLog.e(TAG, "NV21Buffer is empty !");
                return;
            }
            if (mVideoFrame == null) {
                mVideoFrame = new RCRTCVideoFrame();
            }
            // A texture id of -1 marks this as a CPU data frame. The listener receives the NV21
            // byte array together with the buffer's size, rotation and timestamp.
            mVideoFrame.setTextureId(-1);
            mVideoFrame.setData(nv21Buffer.getData());
            mVideoFrame.setWidth(nv21Buffer.getWidth());
            mVideoFrame.setHeight(nv21Buffer.getHeight());
            mVideoFrame.setRotation(frame.getRotation());
            mVideoFrame.setTimestamp(frame.getTimestampNs());
            tmpVideoFrame = videoFrameListener.processVideoFrame(mVideoFrame);
            if (tmpVideoFrame != null) {
                // The returned data replaces the buffer's data, so the encoder and the tiny stream
                // receive the listener's bytes.
                nv21Buffer.setData(tmpVideoFrame.getData());
            }
        }
    }

    @Override
    public final void setSource(IRCRTCVideoSource source) {
        // 不可以设置source
    }

    /**
     * Engine thread only. Passing null detaches the tiny stream, and a non-null stream receives
     * just the resolution of the tiny config, not its fps or bitrate.
     */
    public void setTinyVideoOutStream(RCTinyVideoOutStream tinyVideoOutStream) {
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mTinyVideoOutStream = tinyVideoOutStream;
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.setResolution(genTinyStreamConfig().getVideoResolution());
        }
    }

    /**
     * Returns the stored tiny config. If it is null, a config is derived from the main resolution
     * with that tiny resolution's own bitrate bounds, for example 720_1280 giving 144_256.
     */
    private RCRTCVideoStreamConfig genTinyStreamConfig() {
        RCRTCVideoStreamConfig config = tinyVideoStreamConfig;
        if (config == null) {
            RCRTCVideoResolution resolution =
                    genTinyResolution(videoStreamConfig.getVideoResolution());
            config =
                    RCRTCVideoStreamConfig.Builder.create()
                            .setVideoResolution(resolution)
                            .setMaxRate(resolution.getMaxBitRate())
                            .setMinRate(resolution.getMinBitRate())
                            .build();
        }
        return config;
    }

    /**
     * Groups resolutions by shape and returns the smallest member of each group. For example,
     * 480_720 falls in the second group and gives 180_240, and any resolution not listed gives
     * 144_176.
     */
    private RCRTCVideoResolution genTinyResolution(RCRTCVideoResolution resolution) {
        switch (resolution) {
            case RESOLUTION_144_256:
            case RESOLUTION_180_320:
            case RESOLUTION_360_640:
            case RESOLUTION_480_848:
            case RESOLUTION_720_1280:
            case RESOLUTION_1080_1920:
                return RCRTCVideoResolution.RESOLUTION_144_256;
            case RESOLUTION_180_240:
            case RESOLUTION_240_320:
            case RESOLUTION_360_480:
            case RESOLUTION_480_640:
            case RESOLUTION_480_720:
            case RESOLUTION_720_960:
                return RCRTCVideoResolution.RESOLUTION_180_240;
            case RESOLUTION_180_180:
            case RESOLUTION_240_240:
            case RESOLUTION_360_360:
            case RESOLUTION_480_480:
                return RCRTCVideoResolution.RESOLUTION_180_180;
            default:
                return RCRTCVideoResolution.RESOLUTION_144_176;
        }
    }

    /**
     * Null until a tiny stream is attached, and again after resetStream.
     */
    public RCTinyVideoOutStream getTinyVideoOutStream() {
        return mTinyVideoOutStream;
    }
}
