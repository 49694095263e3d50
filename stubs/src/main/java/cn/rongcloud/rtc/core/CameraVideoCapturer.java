/*
 * Stand-in for the WebRTC fork's CameraVideoCapturer, here the camera device itself: while capturing
 * it hands its observer one NV21 frame of the asked size every 1000/fps ms on its own thread (Y
 * filled with the frame counter, UV with 128), and it reports and flips its facing.
 */
package cn.rongcloud.rtc.core;

import java.util.Arrays;

public class CameraVideoCapturer {

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final Object lock = new Object();
    private volatile boolean frontFacing;
    private CaptureThread captureThread; // guarded by lock

    public CameraVideoCapturer(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }

    /**
     * A capture already running is stopped first.
     */
    public void startCapture(int width, int height, int fps, CapturerObserver observer) {
        // Unlike WebRTC's CameraCapturer, which ignores a start while a session is open and
        // reports onCapturerStarted once the camera session opens, this stub restarts and reports
        // the start at once.
        stopCapture();
        observer.onCapturerStarted(true);
        synchronized (lock) {
            captureThread = new CaptureThread(width, height, fps, observer);
            captureThread.start();
        }
    }

    /**
     * No frame reaches the observer after this returns; then onCapturerStopped is called.
     */
    public void stopCapture() {
        CaptureThread thread;
        synchronized (lock) {
            thread = captureThread;
            captureThread = null;
        }
        if (thread == null) {
            return;
        }
        thread.halt();
        thread.observer.onCapturerStopped();
    }

    public void switchCamera(CameraSwitchHandler handler) {
        boolean capturing;
        boolean front;
        synchronized (lock) {
            capturing = captureThread != null;
            if (capturing) {
                frontFacing = !frontFacing;
            }
            front = frontFacing;
        }
        if (handler == null) {
            return;
        }
        if (capturing) {
            handler.onCameraSwitchDone(front);
        } else {
            handler.onCameraSwitchError("Camera is not capturing");
        }
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void dispose() {
        stopCapture();
    }

    private static final class CaptureThread extends PacedThread {
        private final int width;
        private final int height;
        private final CapturerObserver observer;
        private int counter;

        CaptureThread(int width, int height, int fps, CapturerObserver observer) {
            super("CameraVideoCapturer", 1_000_000_000L / Math.max(fps, 1));
            this.width = width;
            this.height = height;
            this.observer = observer;
        }

        @Override
        void deliverFrame() {
            int ySize = width * height;
            int size = width * height * 3 / 2;
            byte[] data = new byte[size];
            Arrays.fill(data, 0, ySize, (byte) counter);
            Arrays.fill(data, ySize, size, (byte) 128);
            observer.onFrameCaptured(
                    new VideoFrame(new NV21Buffer(data, width, height), 0, System.nanoTime()));
            counter++;
        }
    }
}
