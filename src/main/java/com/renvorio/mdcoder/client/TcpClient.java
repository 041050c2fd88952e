package com.renvorio.mdcoder.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Non-blocking TCP client. start() connects in the background; a selector thread calls
 * onConnected once connected, hands what it reads to onRead (bytes onRead leaves in the buffer
 * are kept for the next read) and calls onDisconnected when the connection ends.
 */
public abstract class TcpClient implements Runnable {

    public InetSocketAddress address;
    public SocketChannel channel;
    public Selector selector;
    public Thread thread;
    public volatile boolean connected = false;
    public final ByteBuffer readBuffer = ByteBuffer.allocate(8192);

    public abstract void onConnected() throws Exception;

    public abstract void onDisconnected();

    public abstract void onRead(ByteBuffer buffer) throws Exception;

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void start() throws IOException {
        selector = Selector.open();
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.connect(address);
        channel.register(selector, SelectionKey.OP_CONNECT);
        thread = new Thread(this, "TcpClient");
        thread.setDaemon(true);
        thread.start();
    }

    public void send(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /**
     * Closes the connection; also safe from inside onRead (the selector thread then ends itself).
     */
    public void stop() throws IOException, InterruptedException {
        connected = false;
        if (channel != null) {
            channel.close();
        }
        if (selector != null) {
            selector.wakeup();
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
    }

    @Override
    public void run() {
        try {
            while (channel.isOpen()) {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.isConnectable() && channel.finishConnect()) {
                        key.interestOps(SelectionKey.OP_READ);
                        connected = true;
                        onConnected();
                    } else if (key.isReadable()) {
                        if (channel.read(readBuffer) < 0) {
                            return;
                        }
                        ((Buffer) readBuffer).flip();
                        onRead(readBuffer);
                        readBuffer.compact();
                    }
                }
                selector.selectedKeys().clear();
            }
        } catch (Exception e) {
            // a closed channel or selector ends the connection
        } finally {
            connected = false;
            try {
                channel.close();
                selector.close();
            } catch (IOException e) {
            }
            onDisconnected();
        }
    }
}
