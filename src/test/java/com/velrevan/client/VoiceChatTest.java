/*
 * Robolectric tests of MuNativeActivity's group voice chat against a VoiceRelayStub on an
 * OS-chosen loopback port. Each test builds players through player(), then judges the result in
 * two ways: by the audio bytes handed to ShadowAudioTrack, and by scanning the JVM's live threads
 * for the names MuVoiceRecord and MuVoiceReceive. Checks that need the main looper to advance go
 * through LauncherStub.awaitMain, which idles it until the condition holds or ten seconds pass.
 */
package com.velrevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.velrevan.stubs.LauncherStub;
import com.velrevan.stubs.VoiceRelayStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    private static MuNativeActivity player(VoiceRelayStub relay, String room, boolean mic, boolean speaker) {
        MuNativeActivity player = Robolectric.buildActivity(MuNativeActivity.class).setup().get();
        player.setGroupVoiceEndpoint("127.0.0.1");
        player.setGroupVoicePort(relay.port());
        player.setGroupVoiceRoom(room);
        player.setGroupVoiceMicEnabled(mic);
        player.setGroupVoiceSpeakerEnabled(speaker);
        return player;
    }

    private static boolean running(String thread) {
        return count(thread) > 0;
    }

    /**
     * Counts live threads by exact name across the whole JVM, so threads from every player in the
     * test are included; a count above 1 means two threads of that name are alive at once.
     */
    private static long count(String thread) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(thread)).count();
    }

    @Test
    public void voiceReachesTheOtherPlayerInTheRoomOnly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger heard = new AtomicInteger();
        // Adds up the length of every buffer written to any AudioTrack, so heard counts audio
        // played by all players in the test.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.addAndGet(data.length));
        // Port 0 lets the OS pick a free port, which player() reads back through relay.port().
        try (VoiceRelayStub relay = new VoiceRelayStub(0)) {
            MuNativeActivity talker = player(relay, "abc", true, false);
            MuNativeActivity elsewhere = player(relay, "xyz", false, true);
            // For one second the talker is alone in abc and the only listener is in xyz, so
            // nothing may be played, since the relay forwards voice only within a room.
            Thread.sleep(1000);
            assertEquals(0, heard.get());

            MuNativeActivity listener = player(relay, "abc", false, true);
            // Once a listener joins abc, at least 640 bytes must reach an AudioTrack within 10
            // seconds.
            assertTrue(LauncherStub.awaitMain(() -> heard.get() >= 640, 10));

            // With the listener's room emptied and the other two paused, neither voice thread may
            // remain anywhere in the JVM.
            listener.setGroupVoiceRoom("");
            talker.onPause();
            elsewhere.onPause();
            assertTrue(LauncherStub.awaitMain(
                    () -> !running("MuVoiceRecord") && !running("MuVoiceReceive"), 10));
        }
    }

    @Test
    public void theMicWaitsForThePermission() throws Exception {
        try (VoiceRelayStub relay = new VoiceRelayStub(0)) {
            MuNativeActivity player = player(relay, "abc", true, false);
            // The request code asserted here is the one echoed back in both
            // onRequestPermissionsResult calls below.
            assertEquals(4812, shadowOf(player).getLastRequestedPermission().requestCode);
            player.onRequestPermissionsResult(4812, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_DENIED});
            // A denial must not start recording.
            assertFalse(running("MuVoiceRecord"));

            player.setGroupVoiceMicEnabled(true);
            // The permission dialog pauses the game before its result comes back.
            player.onPause();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            player.onRequestPermissionsResult(4812, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // The grant, arriving while the activity is paused, must be enough on its own for a
            // recorder thread to exist.
            assertTrue(running("MuVoiceRecord"));
            player.onPause();
        }
    }

    @Test
    public void onlyOneRecorderRunsAfterAQuickRestart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        // The first read signals reading and then blocks that recorder thread until held is
        // released, so the old thread is still alive inside a read while the pause and re-enable
        // happen.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reading.countDown();
                try { held.await(); } catch (InterruptedException ignored) {}
                return size;
            }
        });
        try (VoiceRelayStub relay = new VoiceRelayStub(0)) {
            MuNativeActivity player = player(relay, "abc", true, false);
            assertTrue(reading.await(10, TimeUnit.SECONDS));
            player.onPause();
            player.setGroupVoiceMicEnabled(true);
            // Releasing the old reader lets it return; exactly one MuVoiceRecord may remain
            // afterwards, neither both threads nor none.
            held.countDown();
            assertTrue(LauncherStub.awaitMain(() -> count("MuVoiceRecord") == 1, 10));
            player.onPause();
        } finally {
            // The source is static on ShadowAudioRecord, so it is cleared even when an assertion
            // fails.
            ShadowAudioRecord.clearSource();
        }
    }
}
