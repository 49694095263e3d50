/*
 * Checks that a file video output stream reads a Y4M clip and delivers its frames as NV21 buffers
 * on the stream's video track. The stream loops back to the first frame when repeat is set, and it
 * stops delivering at the end of the file or once released. setUp writes a three-frame 4x2 clip
 * into a temporary folder. open creates a stream, records it in streams so tearDown can release
 * it, and collects its frames through a sink. index recovers each frame's number from its first
 * luma byte.
 */
package cn.rongcloud.rtc.center.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RTCTestEnv;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileVideoStreamTest {
    /**
     * Frame count of the clip, used both to write it and as the modulus for the expected order.
     */
    private static final int FRAMES = 3;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RTCEngineImpl engine;
    private String path;
    /**
     * Every stream opened is kept here in creation order, so streams.get(1) is the second one
     * opened; tearDown releases them all before stopping the environment.
     */
    private final List<RCOutputStreamImpl> streams = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        engine = RTCTestEnv.start("alice");
        // Four by two pixels at 100 fps; frame k has Y 10+k, U 100+k and V 200+k.
        ByteArrayOutputStream y4m = new ByteArrayOutputStream();
        // Y4M header: width 4, height 2, 100 frames per second (10 ms per frame), 4:2:0 chroma.
        y4m.write("YUV4MPEG2 W4 H2 F100:1 C420\n".getBytes("US-ASCII"));
        for (int k = 0; k < FRAMES; k++) {
            y4m.write("FRAME\n".getBytes("US-ASCII"));
            // 4x2 luma gives 8 bytes, and 4:2:0 halves chroma both ways, giving 2 U bytes and 2 V
            // bytes: 12 in all, written Y then U then V.
            byte[] planes = new byte[12];
            Arrays.fill(planes, 0, 8, (byte) (10 + k));
            Arrays.fill(planes, 8, 10, (byte) (100 + k));
            Arrays.fill(planes, 10, 12, (byte) (200 + k));
            y4m.write(planes);
        }
        File file = folder.newFile("clip.y4m");
        Files.write(file.toPath(), y4m.toByteArray());
        path = file.getPath();
    }

    @After
    public void tearDown() {
        for (RCOutputStreamImpl stream : streams) {
            stream.release();
        }
        RTCTestEnv.stop();
    }

    /** Creates a file stream and returns the NV21 frames its track delivers from then on. */
    private List<NV21Buffer> open(boolean repeat) {
        // The cast below relies on the engine returning an RCOutputStreamImpl.
        RCRTCFileVideoOutputStream stream = engine.createFileVideoOutputStream(path, repeat, false, "file", null);
        RCOutputStreamImpl impl = (RCOutputStreamImpl) stream;
        streams.add(impl);
        // A copy-on-write list, so the sink can append while waitFor and the assertions iterate
        // over the list.
        List<NV21Buffer> frames = new CopyOnWriteArrayList<>();
        ((VideoTrack) impl.getTrack()).addSink(frame -> frames.add((NV21Buffer) frame.getBuffer()));
        return frames;
    }

    private static int index(NV21Buffer frame) {
        // The first luma byte of frame k is 10 + k, so subtracting 10 gives k (byte 12 gives frame
        // 2); all values stay below 128, so the signed byte is exact.
        return frame.getData()[0] - 10;
    }

    @Test
    public void fileFramesAgainFromTheStartWithRepeat() {
        List<NV21Buffer> frames = open(true);
        // Waits until a wrap is seen: the last frame (index 2) directly followed by frame 0.
        assertTrue(RTCTestEnv.waitFor(() -> {
            for (int i = 1; i < frames.size(); i++) {
                if (index(frames.get(i - 1)) == FRAMES - 1 && index(frames.get(i)) == 0) {
                    return true;
                }
            }
            return false;
        }));
        int previous = -1;
        for (NV21Buffer frame : frames) {
            int k = index(frame);
            assertEquals(4, frame.getWidth());
            assertEquals(2, frame.getHeight());
            byte v = (byte) (200 + k);
            byte u = (byte) (100 + k);
            byte y = (byte) (10 + k);
            // NV21 keeps the 8 luma bytes, then V and U interleaved; with two chroma samples per
            // plane, that gives v, u, v, u.
            assertArrayEquals(new byte[] {y, y, y, y, y, y, y, y, v, u, v, u}, frame.getData());
            if (previous >= 0) {
                // Consecutive frames must run 0, 1, 2, 0, ...; after frame 2, (2 + 1) % 3 expects
                // 0.
                assertEquals((previous + 1) % FRAMES, k);
            }
            previous = k;
        }
    }

    @Test
    public void endReleaseAndMissingFile() throws InterruptedException {
        List<NV21Buffer> once = open(false);
        List<NV21Buffer> looping = open(true);
        // The non-repeating stream must have reached its last frame, and the repeating one must
        // have delivered more than three frames, so it has wrapped.
        assertTrue(RTCTestEnv.waitFor(() -> !once.isEmpty() && index(once.get(once.size() - 1)) == FRAMES - 1
                && looping.size() > FRAMES));
        // Releases only the repeating stream; the other one is already past its last frame.
        streams.get(1).release();
        int onceCount = once.size();
        int loopingCount = looping.size();
        Thread.sleep(200); // twenty frame periods: neither may deliver another frame
        assertEquals(onceCount, once.size());
        assertEquals(loopingCount, looping.size());

        // A path to a file that does not exist makes creation return null instead of a stream.
        assertNull(engine.createFileVideoOutputStream(path + ".missing", false, false, "file", null));
    }
}
