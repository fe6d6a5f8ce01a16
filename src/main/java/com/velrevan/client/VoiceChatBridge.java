/*
 * Sends and plays group voice as raw 16 kHz mono 16-bit PCM through one UDP socket to a host read
 * from assets or set by the caller. The mic and speaker toggles, the room and permission results
 * all lead to startIfPossible. It opens the socket, sends JOIN and starts a receive thread, plus a
 * record thread while the mic is on, only when host, port, room and at least one toggle are
 * present. stopAll sends LEAVE and closes the socket. Both worker threads poll the volatile
 * running flag, and the lock serializes start and stop.
 */
package com.velrevan.client;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Voice transport over its own UDP socket. */
final class VoiceChatBridge {
    static final int RECORD_AUDIO_REQUEST = 4812;

    private static final String TAG = "MuVoice";
    /**
     * Every packet starts with MAGIC, then one of these type bytes, then a room-length byte and
     * the room bytes. VOICE packets then carry the PCM.
     */
    private static final byte MAGIC = 'M';
    private static final byte JOIN = 1;
    private static final byte LEAVE = 2;
    private static final byte VOICE = 3;
    private static final int SAMPLE_RATE = 16_000;
    /**
     * 16,000 samples/s × 2 bytes × 0.02 s = 640 bytes.
     */
    private static final int FRAME_BYTES = 640; // 20 ms, mono, 16-bit PCM.

    private final Context context;
    private final Object lock = new Object();
    private DatagramSocket socket;
    /**
     * Each worker reads its own field without the lock and stops once another thread, or none,
     * stands there.
     */
    private volatile Thread receiverThread;
    private volatile Thread recorderThread;
    /**
     * The worker threads read these without the lock, so they are volatile for visibility.
     */
    private volatile boolean running;
    private volatile String room = "";
    private volatile boolean micEnabled;
    private volatile boolean speakerEnabled;
    /**
     * host stays empty until config or setEndpoint supplies one, which keeps canRun false.
     */
    private String host = "";
    private int port = 62_000;

    public VoiceChatBridge(Context context) {
        // Holding the application context keeps no Activity alive for the bridge's lifetime.
        this.context = context.getApplicationContext();
        loadConfig();
    }

    public void setEndpoint(String voiceHost) {
        // Blank or null input is ignored, so a host from config is kept.
        if (voiceHost != null && !voiceHost.trim().isEmpty()) host = voiceHost.trim();
    }

    public void setPort(int voicePort) {
        // Out-of-range values are ignored, and the previous port stays.
        if (voicePort > 0 && voicePort <= 65535) port = voicePort;
    }

    public void setRoom(String nextRoom) {
        room = nextRoom == null ? "" : nextRoom;
        // An empty room tears everything down. A new room on a live session only re-sends JOIN.
        // When not running, nothing starts here; a later enable call does.
        if (room.isEmpty()) stopAll();
        else if (running) sendControl(JOIN);
    }

    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
        // Turning the mic off clears the flag and lets the recorder go; recordLoop sees it after
        // its current read and exits. The socket and receiver keep running only while the speaker
        // is on.
        if (enabled) startIfPossible();
        else if (!speakerEnabled) stopAll();
        else stopRecorder();
    }

    public void setSpeakerEnabled(boolean enabled) {
        speakerEnabled = enabled;
        setExternalSpeaker(enabled);
        // With the speaker off but the mic on, the session stays up and incoming audio is dropped
        // in receiveLoop.
        if (enabled) startIfPossible();
        else if (!micEnabled) stopAll();
    }

    /**
     * A grant turns the mic on and tries to start. A denial forces the flag off without touching a
     * running session.
     */
    public void onMicrophonePermissionResult(boolean granted) {
        if (granted) {
            micEnabled = true;
            startIfPossible();
        } else {
            micEnabled = false;
            Log.w(TAG, "Người chơi không cấp quyền Micro");
        }
    }

    /**
     * The toggles and room are kept, so a later enable call restarts with the same settings.
     */
    public void pauseForBackground() { stopAll(); }

    public void shutdown() { stopAll(); }

    private void loadConfig() {
        // A missing asset or a bad number is only logged. If VoicePort fails to parse, host has
        // already been updated and port keeps its previous value.
        try (InputStream input = context.getAssets().open("voicechat.properties")) {
            Properties properties = new Properties();
            properties.load(input);
            host = properties.getProperty("VoiceHost", "").trim();
            port = Integer.parseInt(properties.getProperty("VoicePort", "62000").trim());
        } catch (Throwable error) {
            Log.w(TAG, "Không đọc được voicechat.properties", error);
        }
    }

    private boolean canRun() {
        // loadConfig stores any parsed integer, so the port > 0 check also rejects zero or
        // negative ports from the asset.
        return !host.isEmpty() && port > 0 && room.length() > 0
            && (micEnabled || speakerEnabled);
    }

    private void startIfPossible() {
        if (!canRun()) return;
        synchronized (lock) {
            // When already running, this only adds a recorder if the mic was just enabled and none
            // is active.
            if (running) {
                if (micEnabled && recorderThread == null) startRecorderLocked();
                return;
            }
            try {
                socket = new DatagramSocket();
                // The 1 s receive timeout lets receiveLoop wake and re-check running after a stop.
                socket.setSoTimeout(1_000);
                // running must be true before sendControl, because send drops everything while it
                // is false.
                running = true;
                sendControl(JOIN);
                receiverThread = new Thread(new DispatchRunnable(this, 0), "MuVoiceReceive");
                receiverThread.start();
                if (micEnabled) startRecorderLocked();
            } catch (Throwable ex) {
                // Any failure rolls back to a closed, non-running state, so the next call can
                // retry.
                running = false;
                closeSocketLocked();
                Log.e(TAG, "Không mở được VoiceRelay", ex);
            }
        }
    }

    private void stopRecorder() {
        synchronized (lock) {
            micEnabled = false;
            recorderThread = null;
        }
    }

    private void stopAll() {
        synchronized (lock) {
            // LEAVE goes out while the socket is still open. Neither thread is joined; each exits
            // after its current receive or read and releases its audio object in finally.
            if (running) sendControl(LEAVE);
            running = false;
            closeSocketLocked();
            receiverThread = null;
            recorderThread = null;
            setExternalSpeaker(false);
        }
    }

    private void closeSocketLocked() {
        DatagramSocket current = socket;
        if (current != null) {
            try { current.close(); } catch (Throwable ignored) {}
            socket = null;
        }
    }

    private void startRecorderLocked() {
        recorderThread = new Thread(new DispatchRunnable(this, 1), "MuVoiceRecord");
        recorderThread.start();
    }

    private void sendControl(byte type) { send(type, null, 0); }

    private void send(byte type, byte[] audio, int audioCount) {
        // The socket is read once into a local, so a concurrent stopAll cannot null it mid-send. A
        // closed socket throws and is caught below.
        DatagramSocket current = socket;
        if (!running || current == null || room.isEmpty()) return;
        try {
            byte[] packet = buildPacket(type, audio, audioCount);
            // The host is resolved for every packet, including each 20 ms voice frame.
            InetAddress address = resolveVoiceHost();
            current.send(new DatagramPacket(packet, packet.length, address, port));
            if (type == JOIN) {
                Log.i(TAG, "Đã gửi JOIN Voice tới " + host + ":" + port
                    + ", phòng=" + room);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Không gửi được gói Voice tới " + host + ":" + port, error);
        }
    }

    private byte[] buildPacket(byte type, byte[] audio, int audioCount) {
        byte[] roomBytes = room.getBytes(StandardCharsets.UTF_8);
        // The room is capped at 64 bytes so its length fits one byte. For example, room "abc" with
        // a 640-byte frame gives 3 + 3 + 640 = 646 bytes.
        int roomLength = Math.min(64, roomBytes.length);
        byte[] packet = new byte[3 + roomLength + Math.max(0, audioCount)];
        packet[0] = MAGIC;
        packet[1] = type;
        packet[2] = (byte) roomLength;
        System.arraycopy(roomBytes, 0, packet, 3, roomLength);
        if (audio != null && audioCount > 0)
            System.arraycopy(audio, 0, packet, 3 + roomLength, audioCount);
        return packet;
    }

    static void runReceiveLoop(VoiceChatBridge bridge) { bridge.receiveLoop(); }

    static void runRecordLoop(VoiceChatBridge bridge) { bridge.recordLoop(); }

    private void receiveLoop() {
        // The largest packet this client sends is 3 + 64 + 640 = 707 bytes, which fits. Longer
        // datagrams are cut to 1,024 bytes.
        byte[] buffer = new byte[1_024];
        AudioTrack track = null;
        try {
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(min, FRAME_BYTES * 8))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
            track.setVolume(1.0f);
            track.play();
            while (running && receiverThread == Thread.currentThread()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) { continue; }
                int length = packet.getLength();
                // A packet must have the header plus at least one more byte and must start with
                // MAGIC; anything else is skipped.
                if (length < 4 || buffer[0] != MAGIC) continue;
                if (buffer[1] == JOIN) {
                    Log.i(TAG, "Đã kết nối VoiceRelay/GameServer: "
                        + packet.getAddress().getHostAddress());
                    continue;
                }
                if (buffer[1] != VOICE) continue;
                // Audio begins after the echoed room name. For example, room length 3 puts audio
                // at offset 6, so a 646-byte packet plays 640 bytes. The sender's room is not
                // compared with ours.
                int roomLength = buffer[2] & 0xff;
                int audioOffset = 3 + roomLength;
                // Packets are still drained while the speaker is off, just not played.
                if (audioOffset >= length || !speakerEnabled) continue;
                track.write(buffer, audioOffset, length - audioOffset);
            }
        } catch (Throwable error) {
            // Errors after a stop come from the closed socket, so they are logged only while
            // running.
            if (running) Log.w(TAG, "Lỗi nhận âm thanh Nhóm", error);
        } finally {
            if (track != null) {
                try { track.stop(); } catch (Throwable ignored) {}
                track.release();
            }
            synchronized (lock) {
                if (receiverThread == Thread.currentThread()) receiverThread = null;
            }
        }
    }

    private void recordLoop() {
        // The recorder buffer is at least 4 frames (2,560 bytes), or the platform minimum if that
        // is larger.
        int bufferSize = Math.max(FRAME_BYTES * 4,
            AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // If the recorder did not initialize, the loop is skipped and finally still releases
            // it.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) return;
            byte[] frame = new byte[FRAME_BYTES];
            record.startRecording();
            // Each blocking read yields up to one 640-byte frame, which goes out as its own VOICE
            // packet.
            while (running && micEnabled && recorderThread == Thread.currentThread()) {
                int read = record.read(frame, 0, frame.length);
                if (read > 0) send(VOICE, frame, read);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Lỗi ghi âm Nhóm", error);
        } finally {
            if (record != null) {
                try { record.stop(); } catch (Throwable ignored) {}
                record.release();
            }
            // With the field null, startIfPossible can start a fresh recorder the next time the
            // mic is enabled. A newer recorder in the field is left alone.
            synchronized (lock) {
                if (recorderThread == Thread.currentThread()) recorderThread = null;
            }
        }
    }

    private InetAddress resolveVoiceHost() throws UnknownHostException {
        // Prefers an IPv4 address and falls back to the default lookup when there is none.
        for (InetAddress address : InetAddress.getAllByName(host))
            if (address instanceof Inet4Address) return address;
        return InetAddress.getByName(host);
    }

    private void setExternalSpeaker(boolean enabled) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) return;
            if (enabled) {
                // From API 31 the built-in speaker is also selected as the communication device.
                // setSpeakerphoneOn is still called on every version.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            AudioDeviceHelper.useCommunicationDevice(audio, device);
                            break;
                        }
                    }
                }
                audio.setSpeakerphoneOn(true);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    audio.clearCommunicationDevice();
                audio.setSpeakerphoneOn(false);
                // Disabling also forces the audio mode back to normal.
                audio.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Throwable error) {
            Log.w(TAG, "Không đổi được đầu ra loa ngoài", error);
        }
    }
}
