// Stand-in for the android-websockets client (source only, not on Maven Central): a small RFC 6455 client over a
// plain socket (ws:// or http://; wss:// or https:// over TLS). A reader thread calls the Listener; sends are
// written in order on a sender thread. Only the members this app calls.
package com.codebutler.android_websockets;

import android.util.Base64;

import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

/**
 * A small WebSocket client. connect starts a reader thread that opens a plain or TLS socket, sends
 * the upgrade request with a random key and any extra headers, requires a 101 status and then
 * reads frames until a close frame or an error. Text and binary messages, joined across
 * continuation frames, reach the Listener on that reader thread, and pings are answered with
 * pongs. Sends, pongs and the close frame all pass through one single-thread executor into the
 * synchronized write, so frames are written one at a time. send throws NotYetConnectedException
 * until the handshake succeeds. When reading ends, the socket is closed and set to null, so a
 * later connect starts a new reader. An error after disconnect reports onDisconnect(1000), and an
 * EOF once connected reports 1006.
 */
public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    public final URI uri;
    public final Listener listener;
    public final List<BasicNameValuePair> extraHeaders;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private volatile Socket socket;
    private volatile boolean connected, closing;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public void connect() {
        if (socket != null) {
            return;
        }
        closing = false;
        new Thread(new Runnable() {
            public void run() {
                read();
            }
        }, "WebSocketClient").start();
    }

    public void disconnect() {
        closing = true;
        sender.execute(new Runnable() {
            public void run() {
                try {
                    if (connected) {
                        write(8, new byte[] {3, (byte) 232}); // close, 1000
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    // already gone
                }
            }
        });
    }

    public void send(String message) {
        if (!connected) {
            throw new NotYetConnectedException();
        }
        final byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        sender.execute(new Runnable() {
            public void run() {
                try {
                    write(1, payload);
                } catch (IOException e) {
                    listener.onError(e);
                }
            }
        });
    }

    private void read() {
        try {
            boolean secure = "wss".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
            socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: "
                    + Base64.encodeToString(nonce, Base64.NO_WRAP) + "\r\n");
            if (extraHeaders != null) {
                for (BasicNameValuePair header : extraHeaders) {
                    request.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String status = readLine(in);
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new ParseException("Bad status line: " + status);
            }
            if (!"101".equals(parts[1])) {
                throw new IOException("Handshake refused: " + status);
            }
            while (!readLine(in).isEmpty()) {
                // headers are not needed
            }
            connected = true;
            listener.onConnect();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int messageOpcode = 0;
            while (true) {
                int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                int opcode = b0 & 0x0F;
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 8) {
                    int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    connected = false;
                    listener.onDisconnect(code, reason);
                    return;
                } else if (opcode == 9) {
                    final byte[] ping = payload;
                    sender.execute(new Runnable() {
                        public void run() {
                            try {
                                write(10, ping);
                            } catch (IOException e) {
                                listener.onError(e);
                            }
                        }
                    });
                } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                    if (opcode != 0) {
                        messageOpcode = opcode;
                        message.reset();
                    }
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        if (messageOpcode == 1) {
                            listener.onMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
                        } else {
                            listener.onMessage(message.toByteArray());
                        }
                    }
                }
            }
        } catch (Exception e) {
            boolean wasConnected = connected;
            connected = false;
            if (closing) {
                listener.onDisconnect(1000, "");
            } else if (wasConnected && e instanceof java.io.EOFException) {
                listener.onDisconnect(1006, "EOF");
            } else {
                listener.onError(e);
            }
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already gone
            }
            socket = null;
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new IOException("Connection closed during handshake");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes one masked final frame (client frames must be masked). */
    private synchronized void write(int opcode, byte[] payload) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("Not connected");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        OutputStream out = s.getOutputStream();
        out.write(frame.toByteArray());
        out.flush();
    }
}
