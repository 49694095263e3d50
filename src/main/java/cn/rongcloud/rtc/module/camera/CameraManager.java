/*
 * Wraps one CameraVideoCapturer at a time. Starting stops any previous capturer, and the front
 * flag follows the last start or successful switch. Frames pass through orientedObserver, which
 * adds the frame orientation before handing them to the capture observer. Methods that touch the
 * capturer are synchronized, so starts, switches and stops never overlap.
 */
package cn.rongcloud.rtc.module.camera;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.VideoFrame;

/**
 * Drives the camera device for the camera stream. Sizes are the capture's landscape width and
 * height. Frames go to the capture observer, turned by the frame orientation.
 */
public class CameraManager {
    /** Camera ids as the platform numbers them. */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /**
     * Must be set before a capture starts, since the forwarding observer calls it without a null
     * check; release clears it.
     */
    private CapturerObserver captureObserver;
    private CameraVideoCapturer capturer;
    /**
     * True at first, so a start without a camera id opens the front camera.
     */
    private boolean front = true;
    /**
     * Volatile because it is set without the lock and read for every captured frame.
     */
    private volatile int frameOrientation;
    private int displayOrientation;

    private final CapturerObserver orientedObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            captureObserver.onCapturerStarted(success);
        }

        @Override
        public void onCapturerStopped() {
            captureObserver.onCapturerStopped();
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            // Zero passes the frame on unchanged; otherwise the rotations add modulo 360, e.g. 270
            // + 180 = 450, giving 90.
            captureObserver.onFrameCaptured(frameOrientation == 0 ? frame
                    : new VideoFrame(frame.getBuffer(), (frame.getRotation() + frameOrientation) % 360,
                    frame.getTimestampNs()));
        }
    };

    public void setCaptureObserver(CapturerObserver observer) {
        captureObserver = observer;
    }

    public synchronized void startCamera(int width, int height, int fps, IRCRTCResultDataCallback<Boolean> callback) {
        startCamera(front ? CAMERA_FACING_FRONT : CAMERA_FACING_BACK, width, height, fps, callback);
    }

    public synchronized void startCamera(int cameraId, int width, int height, int fps,
            IRCRTCResultDataCallback<Boolean> callback) {
        // Any other id fails with a parameter error and leaves a running camera untouched.
        if (cameraId != CAMERA_FACING_BACK && cameraId != CAMERA_FACING_FRONT) {
            callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            return;
        }
        // The old capturer stops before the new one opens, so only one device is held.
        stopCamera();
        front = cameraId == CAMERA_FACING_FRONT;
        capturer = new CameraVideoCapturer(front);
        capturer.startCapture(width, height, fps, orientedObserver);
        // Success is reported once capture has been requested; whether it really started reaches
        // the observer's onCapturerStarted.
        callback.onSuccess(front);
    }

    /** Starts again at the new size with the same camera, if capturing. */
    public synchronized void restartCamera(int width, int height, int fps) {
        // Does nothing when not capturing; the same capturer and camera are reused.
        if (capturer == null) {
            return;
        }
        capturer.stopCapture();
        capturer.startCapture(width, height, fps, orientedObserver);
    }

    public synchronized void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (capturer == null) {
            handler.onCameraSwitchError("camera is not capturing");
            return;
        }
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // The flag changes only on a successful switch.
                front = isFrontCamera;
                handler.onCameraSwitchDone(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                handler.onCameraSwitchError(errorDescription);
            }
        });
    }

    /** Switches to the given camera; the mirror applies to the view, which the stream keeps. */
    public synchronized void switchCamera(int cameraId, boolean mirror, CameraVideoCapturer.CameraSwitchHandler handler) {
        // Already on the requested camera and capturing: the switch is reported done at once. When
        // not capturing, the call falls through and gets the not-capturing error even if the id
        // matches.
        if ((cameraId == CAMERA_FACING_FRONT) == front && capturer != null) {
            handler.onCameraSwitchDone(front);
            return;
        }
        switchCamera(handler);
    }

    public synchronized void stopCamera() {
        // Calling it again is harmless once the capturer is null.
        if (capturer != null) {
            capturer.stopCapture();
            capturer.dispose();
            capturer = null;
        }
    }

    public synchronized boolean isCapturing() {
        return capturer != null;
    }

    public void setCameraDisplayOrientation(int orientation) {
        displayOrientation = orientation;
    }

    public void setFrameOrientation(int orientation) {
        frameOrientation = orientation;
    }

    public synchronized boolean isFrontCamera() {
        return front;
    }

    /** The camera device offers no focus or exposure control. */
    public boolean isCameraFocusSupported() {
        return false;
    }

    public boolean isCameraExposurePositionSupported() {
        return false;
    }

    public boolean setCameraExposurePositionInPreview(float x, float y) {
        return false;
    }

    public boolean setCameraFocusPositionInPreview(float x, float y) {
        return false;
    }

    public synchronized void release() {
        stopCamera();
        captureObserver = null;
    }
}
