/*
 * Stand-in for the group-voice relay: one UDP socket on 127.0.0.1. Every packet is 'M', a type
 * byte, a room-length byte and the room. JOIN puts the sender into that room and is answered
 * with a JOIN; LEAVE takes the sender out; VOICE goes on to the room's other members only. Run it
 * with: java VoiceRelayStub PORT.
 */
package com.velrevan.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VoiceRelayStub implements AutoCloseable {
    private static final byte JOIN = 1;
    private static final byte LEAVE = 2;
    private static final byte VOICE = 3;

    private final DatagramSocket socket;
    private final Map<String, Set<SocketAddress>> rooms = new ConcurrentHashMap<>();

    public VoiceRelayStub(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::relay, "VoiceRelayStub");
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void relay() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int length = packet.getLength();
                if (length < 3 || buffer[0] != 'M' || 3 + (buffer[2] & 0xff) > length) {
                    continue;
                }
                String room = new String(buffer, 3, buffer[2] & 0xff, StandardCharsets.UTF_8);
                SocketAddress sender = packet.getSocketAddress();
                Set<SocketAddress> members = rooms.computeIfAbsent(room, r -> ConcurrentHashMap.newKeySet());
                if (buffer[1] == JOIN) {
                    rooms.values().forEach(set -> set.remove(sender));
                    members.add(sender);
                    socket.send(new DatagramPacket(buffer, length, sender));
                } else if (buffer[1] == LEAVE) {
                    members.remove(sender);
                } else if (buffer[1] == VOICE && members.contains(sender)) {
                    byte[] data = Arrays.copyOf(buffer, length);
                    for (SocketAddress member : members) {
                        if (!member.equals(sender)) {
                            socket.send(new DatagramPacket(data, length, member));
                        }
                    }
                }
            } catch (IOException ex) {
                if (!socket.isClosed()) {
                    System.err.println("VoiceRelayStub: " + ex);
                }
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        new VoiceRelayStub(Integer.parseInt(args[0]));
        System.out.println("Voice relay stand-in on 127.0.0.1:" + args[0]);
    }
}
