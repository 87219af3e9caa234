package com.brivatia.screenlibrary.server;

import static com.brivatia.screenlibrary.parser.PacketParserTest.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.media.MediaCodec;

import com.brivatia.screenlibrary.parser.PacketParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ScreenCapture capture = ScreenCapture.getInstance();
    private PacketParser parser;

    @Before
    public void startCapture() {
        RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
        parser = new PacketParser(context);
        capture.startCacheCapture(context);
    }

    @After
    public void stopCapture() {
        capture.removeScreenCaptureListener();
        capture.stopCapture();
    }

    /** Stands in for the screen: the bytes go through the encoder to the capture's drain thread. */
    private void queue(byte[] bytes, int flags) {
        int index = capture.mEncoder.dequeueInputBuffer(1000000);
        capture.mEncoder.getInputBuffer(index).put(bytes);
        capture.mEncoder.queueInputBuffer(index, 0, bytes.length, 0, flags);
    }

    private byte[] nextFrame() throws Exception {
        for (int i = 0; i < 500; i++) {
            byte[] data = answer(parser, "GET_FRAME", new byte[0]);
            if (data.length > 1) {
                return data;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no frame cached");
    }

    @Test
    public void getFrameAnswersCachedH264Frames() throws Exception {
        assertArrayEquals(new byte[]{'0'}, answer(parser, "GET_FRAME", new byte[0]));

        queue(new byte[]{0, 0, 0, 1, 0x67}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        queue(new byte[]{0, 0, 0, 1, 0x65}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        queue(new byte[]{0, 0, 0, 1, 0x41}, 0);

        ByteBuffer key = ByteBuffer.wrap(nextFrame()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(Arrays.asList(0x7FFF, 320, 480, 32), Arrays.asList(key.getInt(0), key.getInt(4), key.getInt(8), key.getInt(12)));
        assertEquals(0, key.getShort(16));
        assertEquals(1, key.get(18));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x65}, Arrays.copyOfRange(key.array(), 20, key.capacity()));

        byte[] other = nextFrame();
        assertEquals(0, other[18]);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x41}, Arrays.copyOfRange(other, 20, other.length));
    }

    @Test
    public void rotateScreenRestartsTheCaptureOnlyWhenTheRotationChanged() throws IOException {
        MediaCodec encoder = capture.mEncoder;
        assertEquals(0, answer(parser, "ROTATE_SCREEN", new byte[0]).length);
        assertSame(encoder, capture.mEncoder);

        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(0, answer(parser, "ROTATE_SCREEN", new byte[0]).length);
        assertNotNull(capture.mEncoder);
        assertNotSame(encoder, capture.mEncoder);
        assertArrayEquals(new byte[]{'0', '0'}, answer(parser, "GET_FRAME", new byte[0]));
        assertArrayEquals(new byte[]{'0'}, answer(parser, "GET_FRAME", new byte[0]));
    }
}
