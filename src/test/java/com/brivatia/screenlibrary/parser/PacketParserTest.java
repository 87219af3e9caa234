package com.brivatia.screenlibrary.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PacketParserTest {
    private final PacketParser parser = new PacketParser(RuntimeEnvironment.getApplication());

    public static byte[] request(String command, byte[] data) {
        ByteBuffer packet = ByteBuffer.allocate(536 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 0xFD).put((byte) 0).put(command.getBytes()).putInt(132, data.length);
        packet.position(536);
        packet.put(data);
        return packet.array();
    }

    /** Sends one request as the parser's caller does, checks the answer's header and returns its data. */
    public static byte[] answer(PacketParser parser, String command, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(parser.parser_process(new ByteArrayInputStream(request(command, data)), out));
        return checkAnswer(out.toByteArray(), command);
    }

    private static byte[] checkAnswer(byte[] packet, String command) {
        assertEquals(0xFD, packet[0] & 0xFF);
        assertEquals(1, packet[1]);
        assertEquals(command, new String(packet, 2, 128).trim());
        assertEquals(packet.length - 536, PacketParser.bytesToInt(packet, 132));
        return Arrays.copyOfRange(packet, 536, packet.length);
    }

    @Test
    public void enumScreenAnswersOneScreen() throws IOException {
        assertArrayEquals(new byte[]{1}, answer(parser, "ENUM_SCREEN", new byte[0]));
    }

    @Test
    public void screenParamGivesTheDisplaySize() throws IOException {
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-mdpi");
        ByteBuffer info = ByteBuffer.wrap(answer(parser, "GET_SCREEN_PARAM", new byte[]{1}))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(152, info.capacity());
        assertEquals(1, info.getInt(0));
        assertEquals("screen1", new String(info.array(), 4, 128).trim());
        assertEquals(Arrays.asList(0, 0, 480, 800, 32),
                Arrays.asList(info.getInt(132), info.getInt(136), info.getInt(140), info.getInt(144), info.getInt(148)));

        assertEquals(0, answer(parser, "GET_SCREEN_PARAM", new byte[2]).length);
    }

    @Test
    public void commandsWithoutAnswerDataAreAcked() throws IOException {
        assertEquals(0, answer(parser, "SELECT_SCREEN", new byte[4]).length);
        assertEquals(0, answer(parser, "SELECT_SCREEN", new byte[2]).length);
        assertEquals(0, answer(parser, "INPUT", new byte[8]).length);
        assertEquals(0, answer(parser, "SET_CURSOR", new byte[0]).length);
    }

    @Test
    public void closeSocketIsAckedThenThrows() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertThrows(IOException.class, () ->
                parser.parser_process(new ByteArrayInputStream(request("CLOSE_SOCKET", new byte[0])), out));
        assertEquals(0, checkAnswer(out.toByteArray(), "CLOSE_SOCKET").length);
    }

    @Test
    public void badHeaderClosesTheInput() throws IOException {
        byte[] wrongMagic = request("ENUM_SCREEN", new byte[0]);
        wrongMagic[0] = (byte) 0xFE;
        byte[] shortHeader = Arrays.copyOf(request("ENUM_SCREEN", new byte[0]), 100);
        for (byte[] packet : Arrays.asList(wrongMagic, shortHeader)) {
            final boolean[] closed = {false};
            ByteArrayInputStream in = new ByteArrayInputStream(packet) {
                @Override
                public void close() {
                    closed[0] = true;
                }
            };
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertFalse(parser.parser_process(in, out));
            assertTrue(closed[0]);
            assertEquals(0, out.size());
        }
    }

    @Test
    public void byteOrderHelpers() {
        byte[] intBytes = PacketParser.intToBytes(-2);
        assertArrayEquals(new byte[]{-2, -1, -1, -1}, intBytes);
        assertEquals(-2, PacketParser.bytesToInt(intBytes, 0));
        byte[] shortBytes = PacketParser.shortToBytes((short) -2);
        assertArrayEquals(new byte[]{-2, -1}, shortBytes);
        assertEquals(-2, PacketParser.bytesToShort(shortBytes));
        byte[] longBytes = PacketParser.longToBytes(-2L);
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1, -1, -2}, longBytes);
        assertEquals(-2L, PacketParser.bytesToLong(longBytes));
    }
}
