package com.brivatia.screenlibrary.example;

import android.content.Context;

import com.brivatia.screenlibrary.parser.PacketParser;
import com.brivatia.screenlibrary.server.ScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The library's example caller: a loopback server that hands one screen agent connection to PacketParser.
 * Robolectric is its Android host, so it runs as a test: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenServerExample {

    @Test
    public void serve() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        int port = Integer.getInteger("port", 5800);
        ScreenCapture.getInstance().startCacheCapture(context);
        PacketParser parser = new PacketParser(context);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                while (parser.parser_process(in, out)) {
                    // one packet a call
                }
            } catch (IOException e) {
                System.out.println("connection ended: " + e.getMessage());
            }
        } finally {
            ScreenCapture.getInstance().stopCapture();
        }
    }
}
