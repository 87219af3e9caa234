package com.brivatia.screenlibrary.server;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.brivatia.screenlibrary.util.UIUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Mirrors the default display into an H.264 encoder and keeps the encoded frames in a FIFO cache.
 * A cached frame is byte 0, the frame type (1 key frame, 0 other), then the frame's bytes; a key frame
 * carries the last codec-config buffer (SPS/PPS) in front of its own bytes.
 */
public class ScreenCapture {
    private static final String TAG = "ScreenCapture";
    private static final String MIME_TYPE = "video/avc";
    private static final int BIT_RATE = 4000000;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long DEQUEUE_TIMEOUT_US = 10000;

    private static final ScreenCapture sInstance = new ScreenCapture();
    private static final ConcurrentLinkedQueue<byte[]> sFrameCache = new ConcurrentLinkedQueue<>();

    public interface ScreenCaptureListener {
        void onStopFinish();
    }

    MediaCodec mEncoder;
    private VirtualDisplay mVirtualDisplay;
    private Thread mDrainThread;
    private volatile boolean mRunning;
    private ScreenCaptureListener mListener;

    public static ScreenCapture getInstance() {
        return sInstance;
    }

    public static byte[] getTopFrame() {
        byte[] frame = sFrameCache.poll();
        return frame == null ? new byte[0] : frame;
    }

    public void setScreenCaptureListener(ScreenCaptureListener listener) {
        mListener = listener;
    }

    public void removeScreenCaptureListener() {
        mListener = null;
    }

    public synchronized void startCacheCapture(Context context) {
        Point size = UIUtils.getDisplaySize(context);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, size.x, size.y);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        final MediaCodec encoder;
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            Log.e(TAG, "no H.264 encoder: " + e.getMessage());
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface surface = encoder.createInputSurface();
        encoder.start();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mVirtualDisplay = displayManager.createVirtualDisplay(TAG, size.x, size.y,
                context.getResources().getDisplayMetrics().densityDpi, surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR);
        mEncoder = encoder;
        mRunning = true;
        mDrainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain(encoder);
            }
        }, TAG);
        mDrainThread.start();
    }

    private void drain(MediaCodec encoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] codecConfig = new byte[0];
        while (mRunning) {
            int index = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (index < 0) {
                continue;
            }
            ByteBuffer buffer = encoder.getOutputBuffer(index);
            byte[] bytes = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(bytes);
            encoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = bytes;
                continue;
            }
            boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            byte[] prefix = keyFrame ? codecConfig : new byte[0];
            byte[] frame = new byte[1 + prefix.length + bytes.length];
            frame[0] = (byte) (keyFrame ? 1 : 0);
            System.arraycopy(prefix, 0, frame, 1, prefix.length);
            System.arraycopy(bytes, 0, frame, 1 + prefix.length, bytes.length);
            sFrameCache.add(frame);
        }
    }

    public synchronized void stopCapture() {
        mRunning = false;
        if (mDrainThread != null) {
            try {
                mDrainThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDrainThread = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        sFrameCache.clear();
        if (mListener != null) {
            mListener.onStopFinish();
        }
    }
}
