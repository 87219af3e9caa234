package com.brivatia.screenlibrary.parser;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.brivatia.screenlibrary.server.ScreenCapture;
import com.brivatia.screenlibrary.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PacketParser {
     private final String TAG = "AndroidSunlogin";
     /**
      * Header layout: magic at 0, type at 1, command text at 2..129, little-endian payload length
      * at 132..135, total 536 bytes.
      */
     private final int IPC_HEADER_SIZE = 536;
     private final int MONITOR_INFO_OFFSET_NAME = 4;
     private final int IPC_HEADER_OFFSET_MAGIC = 0;
     private final int IPC_HEADER_OFFSET_LEN = 132;
     private final int IPC_HEADER_OFFSET_CMD = 2;
     private final int IPC_HEADER_OFFSET_TYPE = 1;
     private final int MONITOR_INFO_OFFSET_RECT = 132;
     private final int MONITOR_INFO_OFFSET_BPP = 148;
     private final int MONITOR_INFO_SIZE = 152;

    public final int HEADER_MAGIC = 0xFD;
    public final byte TYPE_REQUEST = 0;
    public final byte TYPE_RESPONSE = 1;

    public final String CMD_ENUM_SCREEN = "ENUM_SCREEN";
    public final String CMD_GET_SCREEN_PARAM = "GET_SCREEN_PARAM";
    public final String CMD_SELECT_SCREEN = "SELECT_SCREEN";
    public final String CMD_GET_FRAME = "GET_FRAME";
    public final String CMD_INPUT = "INPUT";
    public final String CMD_ROTATE_SCREEN = "ROTATE_SCREEN";
    public final String CMD_CLOSE_SOCKET = "CLOSE_SOCKET";


    public final int H264_HEADER_SIZE = 20;
    /**
     * Written little-endian as FF 7F 00 00.
     */
    private final int NATIVE_STREAM_ID = 0x7FFF;

    private final byte FRAME_TYPE_P = 0;
    private final byte FRAME_TYPE_IDR = 1;
    private final byte FRAME_TYPE_B = 2;
    private final byte FRAME_TYPE_INFO = 3;

    /**
     * Little-endian: bytes 0x10 0x02 0x00 0x00 give 0x0210 = 528. Needs four readable bytes from
     * offset.
     */
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xff)
                | ((src[offset + 1] & 0xff) << 8)
                | ((src[offset + 2] & 0xff) << 16)
                | ((src[offset + 3] & 0xff) << 24);
    }

    public static byte[] intToBytes(int value)
    {
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    public static void intToBytes(int value, byte[] dst, int offset)
    {
        dst[offset + 3] = (byte) ((value >> 24) & 0xFF);
        dst[offset + 2] = (byte) ((value >> 16) & 0xFF);
        dst[offset + 1] = (byte) ((value >> 8) & 0xFF);
        dst[offset + 0] = (byte) (value & 0xFF);
    }

    /**
     * Little-endian: 0x1234 becomes 0x34 0x12.
     */
    public static byte[] shortToBytes(short number) {
        int temp = number;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (temp & 0xff);
            temp = temp >> 8;
        }
        return b;
    }

    public static short bytesToShort(byte[] b) {
        short s0 = (short) (b[0] & 0xff);
        short s1 = (short) (b[1] & 0xff);
        s1 <<= 8;
        return (short) (s0 | s1);
    }

    /**
     * Big-endian, unlike the int and short helpers, which are little-endian; bytesToLong reads the
     * same order back.
     */
    public static byte[] longToBytes( long value )
    {
        byte[] b = new byte[8];
        for ( int i = 0; i < 8; ++i )
        {
            int offset = 64 - ((i + 1) * 8);
            b[i] = (byte) (( value >> offset ) & 0xFF);
        }
        return b;
    }

    public static long bytesToLong( byte[] buffer )
    {
        long values = 0;
        for ( int i = 0; i < 8; i++ ) {
            values <<= 8;values|= (buffer[i] & 0xff);
        }

        return values;
    }

    private Context mContext;
    private int mWidth;
    private int mHeight;
    private int mRotation;
    private boolean mRotated = false;

    public PacketParser(Context context){
        mContext = context;
        Point point = UIUtils.getDisplaySize(mContext);
        mWidth = point.x;
        mHeight = point.y;
        mRotation = UIUtils.getDisplayRotation(mContext);
    }

    public boolean parser_process(InputStream inputstream, OutputStream outputStream) throws IOException {

        byte[] header = new byte[IPC_HEADER_SIZE];
        if(read_header(inputstream, header)) {
            if(!parser_header(inputstream, outputStream, header)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean read_header(InputStream inputstream, byte[] header) throws IOException {
        int header_len = header.length;
        if(receive_len(inputstream, header, header_len) != header_len) {
            Log.i(TAG, "read failed, close input stream.");
            inputstream.close();
            return false;
        }

        byte magic = header[IPC_HEADER_OFFSET_MAGIC];
        // Bytes are signed in Java, so the magic byte reads as -3 and must be masked to 0xFD
        // before comparing.
        if((magic & 0xFF) != HEADER_MAGIC) {
            Log.i(TAG,"head magic error, close input stream.");
            inputstream.close();

            return false;
        }
        return true;
    }

    public boolean parser_header(InputStream inputstream, OutputStream outputStream,  byte[] header) throws IOException {
        byte[] data = null;
        int datalen = bytesToInt(header, IPC_HEADER_OFFSET_LEN);

        // A zero or negative length leaves data null, so command handlers must not read data
        // unless datalen is positive.
        if (datalen > 0) {
            data = receive_data(inputstream, datalen);
            if(data == null)
                return false;
        }

        return process_data(inputstream, outputStream, header, data);
    }

    private byte[] receive_data(InputStream inputstream, int datalen) throws IOException {
        // The initial capacity is capped so a large declared length does not allocate up front;
        // the chunk is at most 8192 bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(datalen, IPC_HEADER_SIZE));
        byte[] chunk = new byte[Math.min(datalen, 8192)];
        int remaining = datalen;
        while (remaining > 0) {
            int ret = inputstream.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream before datalen bytes arrive yields null, which parser_header turns
            // into false.
            if (ret <= 0) {
                return null;
            }
            buffer.write(chunk, 0, ret);
            remaining -= ret;
        }
        return buffer.toByteArray();
    }

    boolean process_data(InputStream inputStream, OutputStream outputStream, byte[] header, byte[] data) throws IOException {
        // The command field is 128 bytes of zero-padded text, so it is matched with startsWith
        // rather than equals.
        String command = new String(header, IPC_HEADER_OFFSET_CMD, 128);
        int datalen = bytesToInt(header, IPC_HEADER_OFFSET_LEN);
        if(command.startsWith(CMD_ENUM_SCREEN)) {
            Log.i(TAG,"[AgentAndroidServer] ENUM_SCREEN received");
            byte[] screen_numbers = new byte[1];
            screen_numbers[0] = 1;
            IpcHeader resHeader = new IpcHeader(CMD_ENUM_SCREEN, TYPE_RESPONSE, 1);
            return send_packet(outputStream, resHeader.getData(), screen_numbers);
        }else if(command.startsWith(CMD_GET_SCREEN_PARAM)) {
            Log.i(TAG,"[AgentAndroidServer] GET_SCREEN_PARAM received, datalen=" + datalen);
            if(datalen == 1 || datalen == 4) {
                // Size and rotation are re-read on every request, so the reported rectangle
                // follows the current orientation.
                Point point = UIUtils.getDisplaySize(mContext);
                mWidth = point.x;
                mHeight = point.y;
                mRotation = UIUtils.getDisplayRotation(mContext);
                // The rectangle is 0,0,width,height, so right and bottom carry the width and
                // height.
                MonitorInfo info = new MonitorInfo(1, "screen1", 0, 0, mWidth, mHeight, 32);
                Log.i(TAG, "width: " + mWidth + ", height: " + mHeight + ", bpp: 32, index: 1, info size: " + info.getDataLength());
                IpcHeader resHeader = new IpcHeader(CMD_GET_SCREEN_PARAM, TYPE_RESPONSE, info.getDataLength());
                return send_packet(outputStream, resHeader.getData(), info.getData());
            }else {
                Log.i(TAG,"[AgentAndroidServer] GET_SCREEN_PARAM received, process data failed");
                IpcHeader resHeader = new IpcHeader(CMD_GET_SCREEN_PARAM, TYPE_RESPONSE, 0);
                return send_packet(outputStream, resHeader.getData(), null);
            }
        }else if(command.startsWith(CMD_SELECT_SCREEN)) {
            Log.i(TAG,"[AgentAndroidServer] SELECT_SCREEN received");
            int screen_index = 0;
            if(datalen == 1) {
                screen_index = data[0];
            }else if(datalen == 4) {
                screen_index = bytesToInt(data, 0);
            }else {
                Log.w(TAG,"[AgentAndroidServer] SELECT_SCREEN received, fail to invalid data");
            }
            IpcHeader ipcHeader = new IpcHeader(CMD_SELECT_SCREEN, TYPE_RESPONSE, 0);
            return send_packet(outputStream, ipcHeader.getData(), null);
        }else if(command.startsWith(CMD_GET_FRAME)) {
            // After a rotation, exactly one GET_FRAME is answered with the two-byte placeholder
            // "00" and the flag is cleared.
            if(mRotated) {
                mRotated = false;
                byte[] newdata1 = new byte[2];
                newdata1[0] = '0';
                newdata1[1] = '0';
                IpcHeader ipcHeader = new IpcHeader(CMD_GET_FRAME, TYPE_RESPONSE, newdata1.length);
                return send_packet(outputStream, ipcHeader.getData(), newdata1);
            }else {
                byte[] frameBuffer = ScreenCapture.getTopFrame();
                // No frame available is signalled by a one-byte payload '0'.
                if(frameBuffer.length == 0) {
                    byte[] newdata1 = new byte[1];
                    newdata1[0] = '0';
                    IpcHeader ipcHeader = new IpcHeader(CMD_GET_FRAME, TYPE_RESPONSE, newdata1.length);
                    return send_packet(outputStream, ipcHeader.getData(), newdata1);
                }

                // The first byte of a captured frame is a type flag: 0 means P, any other value is
                // sent as IDR. It is replaced by the 20-byte H264 header, so a 1001-byte buffer
                // gives a 1020-byte payload.
                byte frame_type = frameBuffer[0];
                H264Header h264header = new H264Header(mWidth, mHeight, 32, frame_type == 0 ? FRAME_TYPE_P : FRAME_TYPE_IDR);
                byte[] newdata = new byte[H264_HEADER_SIZE + frameBuffer.length - 1];
                System.arraycopy(h264header.getData(), 0, newdata, 0, h264header.getDataLength());
                System.arraycopy(frameBuffer, 1, newdata, h264header.getDataLength(), frameBuffer.length - 1);
                IpcHeader ipcHeader = new IpcHeader(CMD_GET_FRAME, TYPE_RESPONSE, newdata.length);
                return send_packet(outputStream, ipcHeader.getData(), newdata);
            }
        }else if(command.startsWith(CMD_INPUT)) {
            IpcHeader ipcHeader = new IpcHeader(CMD_INPUT, TYPE_RESPONSE, 0);
            return send_packet(outputStream, ipcHeader.getData(), null);
        }else if(command.startsWith(CMD_ROTATE_SCREEN)) {
            IpcHeader ipcHeader = new IpcHeader(CMD_ROTATE_SCREEN, TYPE_RESPONSE, 0);
            // The reply goes out before the rotation check and its result is ignored; this branch
            // always returns true.
            send_packet(outputStream, ipcHeader.getData(), null);
            int rotation = UIUtils.getDisplayRotation(mContext);
            // mRotation is only refreshed by the constructor and GET_SCREEN_PARAM, so this
            // compares against the last value stored there.
            if(mRotation != rotation ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The listener restarts capture only after the stop has finished, then removes
                    // itself. mRotated makes the next GET_FRAME send the placeholder.
                    ScreenCapture.getInstance().setScreenCaptureListener(new ScreenCapture.ScreenCaptureListener() {
                        @Override
                        public void onStopFinish() {
                            Log.i("PACKETPARSER", "startrun...");
                            ScreenCapture.getInstance().startCacheCapture(mContext);
                            ScreenCapture.getInstance().removeScreenCaptureListener();
                        }
                    });
                    ScreenCapture.getInstance().stopCapture();
                    mRotated = true;
                }
            }
            return true;
        }else if(command.startsWith(CMD_CLOSE_SOCKET)) {
            IpcHeader ipcHeader = new IpcHeader(CMD_CLOSE_SOCKET, TYPE_RESPONSE, 0);
            send_packet(outputStream, ipcHeader.getData(), null);
            // Throwing after the reply ends the caller's processing through its IOException path
            // instead of a false return.
            throw new IOException("exception: close socket");
        }else {
            Log.i(TAG,"[AgentAndroidServer] receive unknown command: " + command.substring(0,20));
            // Unknown commands are echoed back with an empty response.
            IpcHeader ipcHeader = new IpcHeader(command, TYPE_RESPONSE, 0);
            return send_packet(outputStream, ipcHeader.getData(), null);
        }
    }

    /**
     * Returns the number of bytes actually read; a value below bufflen means the stream ended or
     * read returned 0.
     */
    public int receive_len(InputStream inputstream, byte[] buffer, int bufflen) throws IOException {
        int offset = 0;
        int ret = 0;
        do {
            ret = inputstream.read(buffer, offset, bufflen - offset);
            if(ret <= 0){
                break;
            }else {
                offset += ret;
            }
        }while(offset < bufflen);
        return offset;
    }

    /**
     * The payload length comes from the header, not from data. When it is positive, data must be
     * exactly that many bytes long.
     */
    public boolean send_packet( OutputStream ostream, byte[] header, byte[] data) throws IOException {
        int buf_len = header.length;
        int data_len = bytesToInt(header, IPC_HEADER_OFFSET_LEN);
        int packet_len = buf_len + data_len;

        if(data_len > 0) {
            byte[] packet = new byte[packet_len];

            System.arraycopy(header, 0, packet,0,header.length);
            System.arraycopy(data, 0, packet,header.length,data.length);

            if(send_len(ostream, packet, packet_len) != packet_len)
                return false;

        }else {
            if(send_len(ostream, header, packet_len) != packet_len)
                return false;

        }

        return true;
    }

    /**
     * A single blocking write; an IOException is logged and reported as 0 bytes sent rather than
     * rethrown.
     */
    public int send_len(OutputStream outputStream, byte[] buffer, int bufflen) {
        int left_size = bufflen;
        try {
            outputStream.write(buffer,bufflen - left_size,left_size);
        }catch (IOException e) {
            e.printStackTrace();

            Log.i(TAG, "send packet data fail, stack: " + e.getMessage());
            return  0;
        }
        return bufflen;
    }

    /**
     * Each instance builds a fresh zero-filled 536-byte array, so the bytes after the command text
     * are zeros.
     */
    class IpcHeader {
        private String command;
        private byte type;
        private int dataLength;

        private byte[] data = new byte[IPC_HEADER_SIZE];

        public IpcHeader(String command, byte type, int nlength) {
            this.command = command;
            this.type = type;
            this.dataLength = nlength;
            fillData();
        }

        private void fillData() {
            data[IPC_HEADER_OFFSET_MAGIC] = (byte) HEADER_MAGIC;

            data[IPC_HEADER_OFFSET_TYPE] = type;

            // Encoded with the platform default charset and copied from offset 2.
            byte[] bytecommand = command.getBytes();

            System.arraycopy(bytecommand, 0, data,IPC_HEADER_OFFSET_CMD,bytecommand.length);
            PacketParser.intToBytes(dataLength, data, IPC_HEADER_OFFSET_LEN);
        }

        public byte[] getData() {
            return data;
        }

        public int getDataLength() {
            return data.length;
        }
    }

    /**
     * Layout: index at 0..3, name from 4, rectangle at 132..147, bpp at 148..151, 152 bytes in
     * all.
     */
    class MonitorInfo {
        private TagRect rect;
        private int index;
        private String name;
        private int bpp;
        private byte[] data = new byte[MONITOR_INFO_SIZE];

        public MonitorInfo(int id, String nm, int left, int top, int right, int bottom, int b) {
            rect = new TagRect(left, top, right, bottom);
            this.index = id;
            this.name = nm;
            this.bpp = b;
            fillData();
        }

        private void fillData() {
            PacketParser.intToBytes(index, data, 0);

            byte[] bytename = name.getBytes();

            System.arraycopy(bytename, 0, data,MONITOR_INFO_OFFSET_NAME,bytename.length);

            byte[] byterect = rect.getData();

            System.arraycopy(byterect, 0, data,MONITOR_INFO_OFFSET_RECT,byterect.length);

            PacketParser.intToBytes(bpp, data, MONITOR_INFO_OFFSET_BPP);
        }
        public byte[] getData() {
            return data;
        }

        int getDataLength() {
            return data.length;
        }
    }

    /**
     * 16 bytes: left, top, right, bottom as little-endian ints. The no-argument constructor leaves
     * all bytes zero without calling fillData.
     */
    class TagRect {
        public int left;
        public int top;
        public int right;
        public int bottom;
        private byte[] data ;

        public TagRect() {
            left = 0;
            top = 0;
            right = 0;
            bottom = 0;
            data = new byte[16];
        }

        public TagRect(int l, int t, int r, int b) {

            data = new byte[16];
            left = l;
            top = t;
            right = r;
            bottom = b;

            fillData();
        }

        private void fillData() {
            PacketParser.intToBytes(left, data, 0);
            PacketParser.intToBytes(top, data, 4);
            PacketParser.intToBytes(right, data, 8);
            PacketParser.intToBytes(bottom, data, 12);
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return data.length;
        }
    }

    /**
     * Layout: stream id 0..3, width 4..7, height 8..11, bpp 12..15, frame id 16..17, frame type
     * 18, byte 19 zero.
     */
    class H264Header {
        private int stream_id;
        private int width;
        private int height;
        private int bpp;
        private short frame_id;
        private byte frame_type;
        private byte[] data = new byte[H264_HEADER_SIZE];

        public H264Header() {
            stream_id = NATIVE_STREAM_ID;
            Point point = UIUtils.getDisplaySize(mContext);
            width = point.x;
            height = point.y;
            // This constructor reads the display size itself and uses 16 bpp, unlike the 32 passed
            // in GET_FRAME.
            bpp = 16;
            frame_id = 0x00;
            frame_type = FRAME_TYPE_P;
            fillData();
        }

        public H264Header(int w, int h, int b, int type) {
            stream_id = NATIVE_STREAM_ID;
            width = w;
            height = h;
            bpp = b;
            frame_id = 0x00;
            // Any type other than P is stored as IDR.
            frame_type = type == FRAME_TYPE_P ? FRAME_TYPE_P : FRAME_TYPE_IDR;
            fillData();
        }

        private void fillData() {
            int offset = 0;
            PacketParser.intToBytes(stream_id, data, 0);
            offset += 4;
            PacketParser.intToBytes(width, data, 4);
            offset += 4;
            PacketParser.intToBytes(height, data, 8);
            offset += 4;
            PacketParser.intToBytes(bpp, data, 12);
            offset += 4;
            byte[] byteframeid = PacketParser.shortToBytes(frame_id);
            System.arraycopy(byteframeid, 0, data,offset,byteframeid.length);
            offset += 2;
            data[offset] = frame_type;
            offset += 1;
            data[offset] = 0;
        }

        public byte[] getData() {
            return data;
        }

        public int getDataLength() {
            return data.length;
        }
    }
}
