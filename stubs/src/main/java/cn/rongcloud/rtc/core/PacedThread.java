/*
 * Part of the stand-ins for the WebRTC fork's devices (MicrophoneDevice, CameraVideoCapturer,
 * FileVideoCapturer): the daemon worker thread that hands out their frames at a steady pace, the
 * first at once, until it is halted or runs out of frames.
 */
package cn.rongcloud.rtc.core;

abstract class PacedThread extends Thread {
    private final long periodNs;
    private final Object waitLock = new Object();
    private boolean running = true; // guarded by waitLock

    PacedThread(String name, long periodNs) {
        super(name);
        setDaemon(true);
        this.periodNs = periodNs;
    }

    /** Gets the next frame ready before its time comes; false when there is none. */
    boolean prepareFrame() {
        return true;
    }

    /** Hands out the frame; its time has come. */
    abstract void deliverFrame();

    @Override
    public void run() {
        runPaced();
    }

    /** The paced loop, on this thread; true if it ran out of frames, false once halted. */
    final boolean runPaced() {
        long next = System.nanoTime();
        while (prepareFrame()) {
            if (!waitUntil(next)) {
                return false;
            }
            deliverFrame();
            next += periodNs;
            // A slow receiver does not cause a burst of late frames.
            long now = System.nanoTime();
            if (now - next > periodNs) {
                next = now;
            }
        }
        return true;
    }

    /**
     * No frame is handed out after this returns. From this thread itself (inside deliverFrame) the
     * loop ends when it returns.
     */
    final void halt() {
        synchronized (waitLock) {
            running = false;
            waitLock.notifyAll();
        }
        if (this != Thread.currentThread()) {
            boolean interrupted = false;
            while (isAlive()) {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until System.nanoTime() reaches the deadline; false once halted. */
    private boolean waitUntil(long deadlineNs) {
        synchronized (waitLock) {
            while (running) {
                long left = deadlineNs - System.nanoTime();
                if (left <= 0) {
                    return true;
                }
                try {
                    waitLock.wait(left / 1_000_000, (int) (left % 1_000_000));
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return false;
        }
    }
}
