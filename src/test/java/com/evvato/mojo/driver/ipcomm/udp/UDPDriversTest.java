package com.evvato.mojo.driver.ipcomm.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvato.mojo.driver.ipcomm.Harness;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UDPDriversTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void send(DatagramSocket from, String text, int port) throws Exception {
        from.send(new DatagramPacket(text.getBytes(), text.length(), LOOPBACK, port));
    }

    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        socket.setSoTimeout(10000);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    void transmitterSendsEachMessageAsOneDatagram() throws Exception {
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
                Harness driver = new Harness("ipcomm.udp.client.transmit", null, "host", "127.0.0.1", "port", peer.getLocalPort())) {
            assertEquals("online true", driver.await("online"));
            assertTrue(driver.send("one"));
            assertTrue(driver.send("two"));
            assertFalse(driver.send(""));
            assertEquals("one", receive(peer));
            assertEquals("two", receive(peer));
        }
    }

    @Test
    void serverReportsEachDatagramWithItsSource() throws Exception {
        int port = freePort();
        try (Harness driver = new Harness("ipcomm.udp.server", null, "port", port);
                DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            assertEquals("online true", driver.await("online"));
            send(peer, "hello", port);
            assertEquals("receive data=hello length=5 source=/127.0.0.1:" + peer.getLocalPort(), driver.await("receive"));
        }
    }

    @Test
    void clientSendsToItsHostAndReceivesOnItsBoundPortFromItsHostOnly() throws Exception {
        int bound = freePort();
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
                DatagramSocket stranger = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
                Harness driver = new Harness("ipcomm.udp.client", null,
                        "host", "127.0.0.1", "port", peer.getLocalPort(), "bound-port", bound)) {
            assertTrue(driver.send("out"));
            assertEquals("out", receive(peer));
            send(peer, "in", bound);
            assertEquals("receive data=in length=2", driver.await("receive"));
            send(stranger, "spam", bound);
            send(peer, "again", bound);
            assertEquals("receive data=again length=5", driver.await("receive"));
        }
        try (Harness driver = new Harness("ipcomm.udp.client", null, "host", "0.0.0.0", "port", bound)) {
            assertFalse(driver.send("nowhere"));
        }
    }

    @Test
    void boundPortZeroReceivesOnThePortMinusOneDoesNotAndSourceIsAddedWithoutAPort() throws Exception {
        int port = freePort();
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
                Harness onPort = new Harness("ipcomm.udp.client", null, "host", "127.0.0.1", "port", port, "bound-port", 0)) {
            send(peer, "zero", port);
            assertEquals("receive data=zero length=4", onPort.await("receive"));
        }
        try (Harness transmitOnly = new Harness("ipcomm.udp.client", null, "host", "127.0.0.1", "port", port, "bound-port", -1)) {
            new DatagramSocket(port).close();
        }
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK);
                Harness noPort = new Harness("ipcomm.udp.client", null, "host", "127.0.0.1", "port", 0, "bound-port", port)) {
            send(peer, "who", port);
            assertEquals("receive data=who length=3 source=/127.0.0.1:" + peer.getLocalPort(), noPort.await("receive"));
        }
    }

    @Test
    void clientsShareABoundPortWhichTheLastStopFreesAndAStartBindsAgain() throws Exception {
        int bound = freePort();
        try (DatagramSocket one = new DatagramSocket(0, LOOPBACK);
                DatagramSocket two = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
                Harness first = new Harness("ipcomm.udp.client", null, "host", "127.0.0.1", "port", 1, "bound-port", bound);
                Harness second = new Harness("ipcomm.udp.client", null, "host", "127.0.0.2", "port", 1, "bound-port", bound)) {
            send(two, "to second", bound);
            assertEquals("receive data=to second length=9", second.await("receive"));
            first.adapter.stop();
            second.adapter.stop();
            new DatagramSocket(bound).close();
            first.adapter.start();
            send(one, "to first", bound);
            assertEquals("receive data=to first length=8", first.await("receive"));
        }
    }
}
