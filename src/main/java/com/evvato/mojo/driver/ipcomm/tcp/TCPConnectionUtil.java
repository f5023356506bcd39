/*
 * Checks whether a host and port can be reached by opening a throwaway socket, either plain TCP or
 * TLS, and returns the result as a boolean instead of throwing. In both branches
 * try-with-resources closes the socket before the method returns, so no connection stays open
 * after the check.
 */
package com.evvato.mojo.driver.ipcomm.tcp;

import com.evvato.mojo.driver.ipcomm.util.SSLContextProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helps validate connections
 */
public class TCPConnectionUtil {
    private static final Logger log = LoggerFactory.getLogger(TCPConnectionUtil.class);

    /**
     * The private constructor stops instances from being created; the class holds only a static
     * method.
     */
    private TCPConnectionUtil() {
    }

    /**
     * If isTls is true and sslContext is null, the platform's default context is used.
     */
    public static boolean validate(InetAddress host, int port, int timeout, boolean isTls, SSLContext sslContext) {
        // isTls is a primitive here, so the autoboxed comparison is true exactly when isTls is
        // true.
        if (Boolean.TRUE.equals(isTls)) {
            SSLSocketFactory sslsocketfactory = sslContext != null ? sslContext.getSocketFactory() : SSLContextProvider
                    .getDefaultContext().getSocketFactory();

            try (SSLSocket sslsocket = (SSLSocket) sslsocketfactory.createSocket();) {
                sslsocket.connect(new InetSocketAddress(host, port), timeout);
                // connect alone does not exchange TLS records, so startHandshake is needed to make
                // certificate or protocol failures count as a failed validation.
                sslsocket.startHandshake();
                return true;
            } catch (Exception e) {
                log.error("Exception at validateConnection({}:{})[TLS]  {} {}", host, port, e.getClass(),
                        e.getLocalizedMessage());
                return false;
            }

        } else {
            try (Socket socket = new Socket();) {
                socket.connect(new InetSocketAddress(host, port), timeout);
                return true;
            } catch (Exception e) {
                log.error("Exception at validateConnection({}:{})[TCP] {} {}", host, port, e.getClass(),
                        e.getLocalizedMessage());
                return false;
            }
        }
    }

}
