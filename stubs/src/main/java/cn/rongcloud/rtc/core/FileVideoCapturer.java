/*
 * Stand-in for the WebRTC fork's FileVideoCapturer: reads an uncompressed Y4M file (4:2:0, 8-bit) and
 * hands its observer each frame as NV21 at the file's frame rate on its own thread, from the start
 * again when repeating, else it reports the stop after the last frame.
 */
package cn.rongcloud.rtc.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileVideoCapturer {

    private static final String Y4M_MAGIC = "YUV4MPEG2";

    private final String path;
    private final boolean repeat;
    private final int width;
    private final int height;
    private final int fpsNum;
    private final int fpsDen;
    private final long dataStart;
    private final Object lock = new Object();
    private CaptureThread captureThread; // guarded by lock

    /**
     * Reads the header; a missing file or one that is not 4:2:0 Y4M throws.
     */
    public FileVideoCapturer(String path, boolean repeat) throws IOException {
        this.path = path;
        this.repeat = repeat;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] magic = new byte[Y4M_MAGIC.length()];
            try {
                file.readFully(magic);
            } catch (EOFException e) {
                throw new IOException("Not a Y4M file: " + path);
            }
            if (!Y4M_MAGIC.equals(new String(magic, "US-ASCII"))) {
                throw new IOException("Not a Y4M file: " + path);
            }
            String header = file.readLine();
            int w = 0;
            int h = 0;
            int num = 0;
            int den = 0;
            for (String token : (header == null ? "" : header).trim().split(" +")) {
                if (token.isEmpty()) {
                    continue;
                }
                try {
                    switch (token.charAt(0)) {
                        case 'W':
                            w = Integer.parseInt(token.substring(1));
                            break;
                        case 'H':
                            h = Integer.parseInt(token.substring(1));
                            break;
                        case 'F':
                            String[] rate = token.substring(1).split(":");
                            num = Integer.parseInt(rate[0]);
                            den = Integer.parseInt(rate[1]);
                            break;
                        case 'C':
                            if (!token.equals("C420")
                                    && !token.equals("C420jpeg")
                                    && !token.equals("C420paldv")
                                    && !token.equals("C420mpeg2")) {
                                throw new IOException("Unsupported Y4M colour space: " + token);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (RuntimeException e) {
                    throw new IOException("Bad Y4M header field: " + token);
                }
            }
            if (w <= 0 || h <= 0 || num <= 0 || den <= 0) {
                throw new IOException("Y4M header lacks size or frame rate: " + header);
            }
            width = w;
            height = h;
            fpsNum = num;
            fpsDen = den;
            dataStart = file.getFilePointer();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return Math.round((float) fpsNum / fpsDen);
    }

    /**
     * A capture already running is stopped first.
     */
    public void startCapture(CapturerObserver observer) {
        stopCapture();
        observer.onCapturerStarted(true);
        synchronized (lock) {
            captureThread = new CaptureThread(observer);
            captureThread.start();
        }
    }

    /**
     * No frame reaches the observer after this returns; then onCapturerStopped is called, unless
     * the file already ended and reported it.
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
        thread.reportStopped();
    }

    private final class CaptureThread extends PacedThread {
        private final CapturerObserver observer;
        private final AtomicBoolean stopReported = new AtomicBoolean();
        private final int ySize = width * height;
        private final int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        private final byte[] i420 = new byte[ySize + 2 * chromaSize];
        private RandomAccessFile file;
        private boolean frameInPass;
        private byte[] nv21;

        CaptureThread(CapturerObserver observer) {
            // Pacing follows the file's F field, e.g. F30000:1001 gives 33366666 ns; WebRTC's
            // FileVideoCapturer paces by the framerate passed to startCapture.
            super("FileVideoCapturer", 1_000_000_000L * fpsDen / fpsNum);
            this.observer = observer;
        }

        void reportStopped() {
            if (stopReported.compareAndSet(false, true)) {
                observer.onCapturerStopped();
            }
        }

        @Override
        public void run() {
            boolean ended;
            try (RandomAccessFile opened = new RandomAccessFile(path, "r")) {
                opened.seek(dataStart);
                file = opened;
                ended = runPaced();
            } catch (IOException e) {
                ended = true;
            }
            if (ended) {
                reportStopped();
            }
        }

        @Override
        boolean prepareFrame() {
            try {
                while (!readFrame()) {
                    // A pass with no frame would loop for ever.
                    if (!repeat || !frameInPass) {
                        return false;
                    }
                    file.seek(dataStart);
                    frameInPass = false;
                }
            } catch (IOException e) {
                return false;
            }
            frameInPass = true;
            // Frames go out as NV21, whereas WebRTC's FileVideoCapturer delivers the file's I420
            // planes in an I420 buffer.
            nv21 = new byte[i420.length];
            System.arraycopy(i420, 0, nv21, 0, ySize);
            for (int i = 0; i < chromaSize; i++) {
                nv21[ySize + 2 * i] = i420[ySize + chromaSize + i]; // V
                nv21[ySize + 2 * i + 1] = i420[ySize + i]; // U
            }
            return true;
        }

        @Override
        void deliverFrame() {
            observer.onFrameCaptured(
                    new VideoFrame(new NV21Buffer(nv21, width, height), 0, System.nanoTime()));
        }

        /** Reads one "FRAME..." line and its I420 planes; false at the end of the file. */
        private boolean readFrame() throws IOException {
            String line = file.readLine();
            if (line == null || !line.startsWith("FRAME")) {
                return false;
            }
            try {
                file.readFully(i420);
            } catch (EOFException e) {
                return false;
            }
            return true;
        }
    }
}
