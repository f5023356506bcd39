/*
 * Stand-in for the Mojo host's API, which is not to be had: written from the calls that
 * AMX-IPComm makes, with only the members that it calls. Not the maker's code.
 */
package com.evvato.mojo.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * TCP client engine: each channel that open() returns connects and reads on a thread of its own
 * (TLS layered over the channel's socket once enableTLS() is set) and reports to the listener.
 */
public class NioEngine {
    private final NioEngineListener listener;
    private final Map<SocketChannel, Socket> connections = new ConcurrentHashMap<>();
    private volatile SSLContext sslContext;
    private ExecutorService threads;

    public NioEngine(NioEngineListener listener) throws IOException {
        this.listener = listener;
    }

    public synchronized void start() {
        if (threads == null) {
            threads = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "nio-engine");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public synchronized void stop() {
        new ArrayList<>(connections.keySet()).forEach(this::close);
        if (threads != null) {
            threads.shutdownNow();
        }
        threads = null;
    }

    public void enableTLS(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /** Returns the channel at once; it connects in the background. */
    public synchronized SocketChannel open(InetAddress host, int port) throws IOException {
        SocketChannel sc = SocketChannel.open();
        connections.put(sc, sc.socket());
        SSLContext tls = sslContext;
        threads.execute(() -> run(sc, new InetSocketAddress(host, port), tls));
        return sc;
    }

    private void run(SocketChannel sc, InetSocketAddress address, SSLContext tls) {
        try {
            Thread.sleep(50); // no callback before the caller has stored the channel that open() returned
            sc.connect(address);
            InputStream in = sc.socket().getInputStream();
            if (tls != null) {
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(sc.socket(), address.getHostString(),
                        address.getPort(), true);
                ssl.startHandshake();
                in = ssl.getInputStream();
                connections.replace(sc, ssl);
            }
            listener.handleConnect(sc);
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                listener.handleReceive(sc, buffer, read);
            }
            throw new EOFException("Connection closed by the peer");
        } catch (Exception e) {
            if (connections.remove(sc) != null) { // else closed by close()
                closeQuietly(sc);
                listener.handleClose(sc, e);
            }
        }
    }

    public void send(SocketChannel sc, byte[] data) throws IOException {
        Socket socket = connections.get(sc);
        if (socket == null) {
            throw new ClosedChannelException();
        }
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    public void send(SocketChannel sc, String data) throws IOException {
        send(sc, data.getBytes(StandardCharsets.UTF_8));
    }

    public void close(SocketChannel sc) {
        Socket socket = connections.remove(sc);
        if (socket != null) {
            closeQuietly(socket);
        }
        closeQuietly(sc);
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
