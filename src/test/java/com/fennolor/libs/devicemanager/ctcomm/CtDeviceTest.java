/*
 * Drives a CtDevice through its public calls over a Link that passes every write to a
 * CtDeviceStandIn and posts each reply back as a read on the Robolectric main looper. Each test
 * calls connect, which builds the Link and the CtDevice, registers the shared Events recorder as
 * the CtDeviceListener and waits for a true connect status. Results are read by awaiting listener
 * callbacks by name and indexing their argument arrays. Link keeps every write, so a test can show
 * that a cached answer, a rejected value or a closed session sends nothing. tearDown disconnects
 * whatever ct still holds.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import android.os.Handler;
import android.os.Looper;

import com.fennolor.libs.devicemanager.Events;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice.AudioPresetType;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice.CtDeviceListener;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice.LightStripColor;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice.VoiceFxType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CtDeviceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CtDevice's jobs from its public calls, over a plain link to the stand-in CT device (max payload 16). */
@RunWith(RobolectricTestRunner.class)
public class CtDeviceTest {

    /**
     * One recorder serves every listener in a test; await hands back a callback's arguments by
     * name, so [n] below is that callback's n-th argument.
     */
    private final Events events = new Events();
    /**
     * Set by connect and kept so tests can count its writes, inject frames or mark a reply as
     * lost.
     */
    private Link link;
    private CtDevice ct;

    @After
    public void tearDown() {
        // A test that disconnects ct itself sets it to null, so it is not disconnected a second
        // time here.
        if (ct != null) {
            ct.disconnect();
        }
    }

    /** Version and max payload handshake; control request, commit, factory reset; disconnect. */
    @Test
    public void handshakeConnectsThenControlCommitAndResetAreAcked() {
        // An MTU of 40 leaves room for 37 bytes, so the 16 read below is the CtDeviceStandIn's own
        // limit, not the link's.
        connect(40);
        assertEquals(1, ct.getProtocolVersion());
        assertEquals(16, ct.getMaxPayloadSize());
        assertTrue(ct.isConnected());
        // The first write on the link is the handshake request, checked byte for byte.
        assertArrayEquals(new byte[]{0x5A, 0x01, 0x02, 0x00, 0x01}, link.writes.get(0));

        ct.setControlRequest(true);
        assertEquals(true, events.await("onControlRequest")[0]);
        ct.setAudioMute(0, true);
        ct.commitSetting();
        assertEquals(true, events.await("onCommitSettingAck")[0]);
        ct.factoryReset();
        assertEquals(true, events.await("onFactoryResetAck")[0]);
        ct.queryAudioMute(0);
        // After the factory reset, the mute set on channel 0 before the commit reads back as
        // false; [1] is the mute flag.
        assertEquals(false, events.await("onAudioMute")[1]);

        ct.disconnect();
        assertFalse(ct.isConnected());
        // The write count is taken before a query on the closed session and compared after it, so
        // any write would fail the test.
        int written = link.writes.size();
        ct.queryDeviceInfo();
        assertEquals(written, link.writes.size());
        // Cleared because ct is already disconnected; tearDown then skips it.
        ct = null;

        // The max payload is capped at the link's MTU − 3, and under 16 the session does not come up.
        CtDevice small = CtDevice.create(new Link(18), RuntimeEnvironment.getApplication());
        small.registerListener(events.listener(CtDeviceListener.class));
        small.connect();
        assertEquals(false, events.await("onConnectStatus")[0]);
        assertEquals(15, small.getMaxPayloadSize());
        small.disconnect();
    }

    /** Device and firmware info, firmware version and the feature queries; repeated ones come from the cache. */
    @Test
    public void deviceFirmwareAndFeatureQueriesAreAnsweredThenCached() {
        // An unlimited MTU leaves the CtDeviceStandIn's 16 bytes as the only limit on the payload.
        connect(Integer.MAX_VALUE);
        ct.queryDeviceInfo();
        assertArrayEquals(new Object[]{CtDevice.Model.CREATIVE_IROAR, CtDevice.Vendor.CREATIVE, 2, 1},
                events.await("onDeviceInfo"));
        ct.queryFirmwareInfo(1);
        assertArrayEquals(new Object[]{1, 2, 0, 17, CtDevice.MCUType.MALCOLM}, events.await("onFirmwareInfo"));
        ct.queryFirmwareVersion();
        assertEquals("1.4.263", events.await("onFirmwareVersion")[0]);
        ct.queryFeatureGroupSupport();
        assertArrayEquals(new Object[]{true, false, false, false, false}, events.await("onFeatureGroupSupport"));
        ct.queryNumChannelsControl();
        assertEquals(3, events.await("onNumChannelsControl")[0]);
        ct.queryHardwareControlFeature();
        int hardware = (Integer) events.await("onHardwareControlFeature")[0];
        assertEquals(CtDevice.HARDWARE_CONTROL_VOLUME_CONTROL | CtDevice.HARDWARE_CONTROL_BUTTON_CONTROL
                | CtDevice.HARDWARE_CONTROL_BATTERY_CONTROL, hardware);
        ct.queryUnavailableFeature(CtDevice.UnavailableFeatureType.HARDWARE_CONTROL);
        // [1] is the byte's complement of the supported hardware bits, so each of the eight bits
        // is either supported or unavailable, never both.
        assertEquals(0xFF & ~hardware, events.await("onUnavailableFeature")[1]);
        ct.queryAdvancedControlFeature();
        assertTrue(((Integer) events.await("onAdvancedControlFeature")[0] & CtDevice.ADVANCED_CONTROL_LED) != 0);
        ct.queryAdvancedControl2Feature();
        assertTrue(((Integer) events.await("onAdvancedControl2Feature")[0] & CtDevice.ADVANCED_CONTROL_2_DEVICE_MODE) != 0);
        ct.queryAdvancedControl2SubFeature(1);
        assertArrayEquals(new Object[]{1, 0}, events.await("onAdvancedControl2SubFeature"));
        ct.queryMalcolmFeatureSupport();
        assertTrue(((Integer) events.await("onMalcolmFeatureSupport")[0] & CtDevice.MALCOLM_FEATURE_GRAPHICS_EQ) != 0);

        // The three repeated queries still raise their callbacks below, but the write count must
        // stay the same, so their answers come from the cache.
        int written = link.writes.size();
        ct.queryDeviceInfo();
        ct.queryFirmwareInfo(1);
        ct.queryAdvancedControl2SubFeature(1);
        events.await("onDeviceInfo");
        events.await("onFirmwareInfo");
        events.await("onAdvancedControl2SubFeature");
        assertEquals(written, link.writes.size());
    }

    /**
     * The control list and its ranges (split over packets), asked again after a lost reply; levels in steps and in
     * dB per channel, mute.
     */
    @Test
    public void audioControlsListRangesThenLevelsAndMuteReadBack() {
        connect(Integer.MAX_VALUE);
        // The list's reply is lost: once the sender has waited it out, asking again sends the query anew.
        link.lost = 0x21;
        // Writes are counted from here: sent + 1 means the first query plus one repeat that
        // reached the link.
        int sent = link.writes.size();
        ct.queryAudioControlInfo();
        // This first waits for the query whose reply writeData throws away.
        Events.assertEventually(() -> link.writes.size() > sent);
        Events.runUntil(() -> true);
        // Moving the main looper on by three seconds lets the sender's wait for the lost reply run
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The query is asked repeatedly until a second write appears; its reply arrives, because
        // writeData reset lost to -1 after dropping the first.
        Events.assertEventually(() -> {
            ct.queryAudioControlInfo();
            return link.writes.size() > sent + 1;
        });
        ControlInfo[] infos = (ControlInfo[]) events.await("onAudioControlInfo")[0];
        assertEquals(3, infos.length);
        assertEquals(ControlInfo.Type.SPEAKER_LEVEL, infos[0].type);
        assertEquals(2, infos[0].numChannels);
        assertEquals(100, infos[0].maxVolume);
        assertTrue(infos[1].isdBLevel && infos[1].isRecording && infos[1].hasMute);
        assertEquals(-40f, infos[1].minVolume_dB, 0);
        assertEquals(0.5f, infos[1].volumeStepSize_dB, 0);
        assertEquals(ControlInfo.Type.BLUETOOTH_INPUT_LEVEL, infos[2].type);
        assertEquals(15, infos[2].maxVolume);

        ct.setAudioLevel(0, 2, 70);
        assertEquals(true, events.await("onAudioLevelAck")[5]);
        ct.queryAudioLevel(0, 2);
        // Only the first four arguments are compared; [4] holds the dB value, which is checked
        // below for the dB control.
        assertArrayEquals(new Object[]{0, 2, false, 70}, Arrays.copyOf(events.await("onAudioLevel"), 4));
        ct.queryAudioLevel(0, 1);
        // Channel 1 of control 0 keeps the device's own level of 40; setting channel 2 did not
        // touch it.
        assertEquals(40, events.await("onAudioLevel")[3]);
        // -12.3 dB is taken to the control's 0.5 dB steps.
        ct.setAudioLevel(1, 0, -12.3f);
        events.await("onAudioLevelAck");
        ct.queryAudioLevel(1, 0);
        Object[] level = events.await("onAudioLevel");
        assertEquals(true, level[2]);
        // Worked: −12.3 / 0.5 = −24.6 steps, and −25 × 0.5 = −12.5 dB is what reads back.
        assertEquals(-12.5f, (Float) level[4], 0);
        // Out of the control's range, or a level in the other unit: nothing is sent.
        int written = link.writes.size();
        // Control 2's maximum is 15, so 16 is out of range; control 0 takes steps, so a dB float
        // is refused as well.
        ct.setAudioLevel(2, 0, 16);
        ct.setAudioLevel(0, 1, -3f);
        assertEquals(written, link.writes.size());

        ct.setAudioMute(1, true);
        assertArrayEquals(new Object[]{1, true, true}, events.await("onAudioMuteAck"));
        ct.queryAudioMute(1);
        assertArrayEquals(new Object[]{1, true}, events.await("onAudioMute"));
        ct.setAudioMute(2, true);
        // The ack's third argument is false: the device refuses a mute on control 2.
        assertEquals(false, events.await("onAudioMuteAck")[2]);
    }

    /** DSP parameters split by payload size; presets and voice effects with their lists. */
    @Test
    public void dspParamsSplitByPayloadAndPresetsReadBack() {
        connect(Integer.MAX_VALUE);
        MalcolmParam.ParamID[] ids = {MalcolmParam.ParamID.CRYSTALIZER_ENABLE, MalcolmParam.ParamID.CRYSTALIZER_LEVEL,
                MalcolmParam.ParamID.VOICE_FX_ENABLE};
        ct.setMalcolmParams(new MalcolmParam[]{MalcolmParam.create(ids[0], true), MalcolmParam.create(ids[1], 0.75f),
                MalcolmParam.create(ids[2], true)});
        // (16 − 5) / 6 = 1 parameter per command.
        for (int i = 0; i < 3; i++) {
            Object[] ack = events.await("onSetMalcolmParamsAck");
            assertEquals(1, ((MalcolmParam[]) ack[0]).length);
            assertEquals(true, ack[1]);
        }
        ct.queryMalcolmParams(ids);
        List<String> values = new ArrayList<>();
        // The query is split the same way, so three replies come back, one parameter each, in the
        // order asked.
        for (int i = 0; i < 3; i++) {
            values.add(Arrays.toString((MalcolmParam[]) events.await("onMalcolmParams")[0]));
        }
        // 0.75 survives the round trip exactly, and the enable flags read back as 1.0.
        assertEquals("[[CRYSTALIZER_ENABLE: 1.0], [CRYSTALIZER_LEVEL: 0.75], [VOICE_FX_ENABLE: 1.0]]", values.toString());

        ct.queryPresetIDListForAudioPreset(AudioPresetType.VOICEFX_FOR_RECORDING);
        VoiceFxType[] list = (VoiceFxType[]) events.await("onPresetIDListForAudioPreset")[1];
        assertEquals(19, list.length);
        assertEquals(VoiceFxType.YELL, list[18]);
        ct.setActiveAudioPresetID(AudioPresetType.VOICEFX_FOR_MEGAPHONE, VoiceFxType.ROBOT);
        assertEquals(true, events.await("onActiveAudioPresetIDAck")[2]);
        ct.setActiveAudioPresetID(AudioPresetType.VOICEFX_FOR_MEGAPHONE, VoiceFxType.ELF);
        // ELF is refused for the megaphone preset, and the query below still returns ROBOT.
        assertEquals(false, events.await("onActiveAudioPresetIDAck")[2]);
        ct.queryActiveAudioPresetID(AudioPresetType.VOICEFX_FOR_MEGAPHONE);
        assertEquals(VoiceFxType.ROBOT, events.await("onActiveAudioPresetID")[1]);
        ct.setVoicePreviewStateForAudioPreset(AudioPresetType.VOICEFX_FOR_RECORDING, true);
        events.await("onVoicePreviewStateForAudioPresetAck");
        ct.queryVoicePreviewStateForAudioPreset(AudioPresetType.VOICEFX_FOR_RECORDING);
        assertEquals(true, events.await("onVoicePreviewStateForAudioPreset")[1]);
    }

    /** Audio prompt, device mode, hardware buttons, battery, Bluetooth auto-connect and display time. */
    @Test
    public void deviceSettingsAreSetAndReadBack() {
        connect(Integer.MAX_VALUE);
        ct.setAudioPromptState(CtDevice.AudioPromptState.TONE_ONLY);
        events.await("onAudioPromptStateAck");
        ct.queryAudioPromptState();
        assertEquals(CtDevice.AudioPromptState.TONE_ONLY, events.await("onAudioPromptState")[0]);

        ct.setDeviceMode(CtDevice.DeviceModeID.AUX_PLAYBACK);
        assertEquals(true, events.await("onDeviceModeAck")[1]);
        ct.setDeviceMode(CtDevice.DeviceModeID.HDMI_PLAYBACK);
        // HDMI playback is refused, so the mode read back stays AUX_PLAYBACK.
        assertEquals(false, events.await("onDeviceModeAck")[1]);
        ct.queryDeviceMode();
        assertEquals(CtDevice.DeviceModeID.AUX_PLAYBACK, events.await("onDeviceMode")[0]);

        ct.queryHardwareButtonSupport();
        int buttons = (Integer) events.await("onHardwareButtonSupport")[0];
        // Only the master mute bit is checked; other buttons may or may not be reported.
        assertEquals(CtDevice.HARDWARE_BUTTON_MASK_MASTER_MUTE, buttons & CtDevice.HARDWARE_BUTTON_MASK_MASTER_MUTE);
        ct.setHardwareButtonState(CtDevice.HardwareButtonID.MASTER_MUTE, CtDevice.HardwareButtonState.ON_OR_PRESSED);
        assertEquals(true, events.await("onHardwareButtonAck")[2]);
        ct.setHardwareButtonState(CtDevice.HardwareButtonID.SCOUT, CtDevice.HardwareButtonState.ON_OR_PRESSED);
        // SCOUT is refused, and the status read back next holds only the master mute bit.
        assertEquals(false, events.await("onHardwareButtonAck")[2]);
        ct.queryHardwareButtonStatus();
        assertEquals(CtDevice.HARDWARE_BUTTON_MASK_MASTER_MUTE, events.await("onHardwareButtonStatus")[0]);
        ct.queryAudioMute(0);
        // After master mute is pressed, channel 0 reads back as muted.
        assertEquals(true, events.await("onAudioMute")[1]);

        // A battery level is passed on only once its support is known.
        ct.queryBatteryLevel();
        ct.queryBatteryLevelSupport();
        assertArrayEquals(new Object[]{9, 0, 1}, events.await("onBatteryLevelSupport"));
        // The first battery query, made before support was known, produced no onBatteryLevel
        // callback.
        assertFalse(events.has("onBatteryLevel"));
        ct.queryBatteryLevel();
        assertEquals(7, events.await("onBatteryLevel")[0]);
        ct.queryBatteryStatusSupport();
        assertEquals(3, events.await("onBatteryStatusSupport")[0]);
        ct.queryBatteryStatus();
        assertEquals(0, events.await("onBatteryStatus")[0]);

        ct.setBluetoothAutoConnect(false);
        assertArrayEquals(new Object[]{false, true}, events.await("onBluetoothAutoConnectAck"));
        ct.queryBluetoothAutoConnect();
        assertEquals(false, events.await("onBluetoothAutoConnect")[0]);
        ct.setDeviceDisplayTime(300);
        assertArrayEquals(new Object[]{300, true}, events.await("onDeviceDisplayTimeAck"));
        ct.queryDeviceDisplayTime();
        assertEquals(300, events.await("onDeviceDisplayTime")[0]);
    }

    /** Light strip features, patterns and palettes (a palette longer than the payload goes in chunks); SD card. */
    @Test
    public void lightStripAndSdCardInfoAreAnswered() {
        connect(Integer.MAX_VALUE);
        ct.queryLightStripSubFeatureSupport();
        assertEquals(CtDevice.LIGHTSTRIP_SUBFEATURE_AMBIENT | CtDevice.LIGHTSTRIP_SUBFEATURE_DYNAMIC,
                events.await("onLightStripSubFeatureSupport")[0]);
        ct.setLightStripSubFeatureStatus(CtDevice.LIGHTSTRIP_SUBFEATURE_DYNAMIC);
        assertEquals(true, events.await("onLightStripSubFeatureStatusAck")[1]);
        // A value of 4 is refused, and the status read back stays DYNAMIC.
        ct.setLightStripSubFeatureStatus(4);
        assertEquals(false, events.await("onLightStripSubFeatureStatusAck")[1]);
        ct.queryLightStripSubFeatureStatus();
        assertEquals(CtDevice.LIGHTSTRIP_SUBFEATURE_DYNAMIC, events.await("onLightStripSubFeatureStatus")[0]);
        ct.queryLightStripPresetPatterns();
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, (int[]) events.await("onLightStripPresetPatterns")[0]);
        ct.setLightStripPreviewPattern(3);
        assertArrayEquals(new Object[]{3, true}, events.await("onLightStripPreviewPatternAck"));
        LightStripColor[] palette = new LightStripColor[5];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = new LightStripColor();
            // Worked: colour 4 has red (byte) 200 and blue (byte) (255 − 4) = 251, the values
            // checked after the read-back.
            palette[i].red = (byte) (i * 50);
            palette[i].blue = (byte) (255 - i);
        }
        ct.setLightStripPreviewPalette(palette);
        assertEquals(true, events.await("onLightStripPreviewPaletteAck")[1]);
        // 3 × 5 + 4 = 19 bytes: sent as two chunks.
        ct.setLightStripAnimPatternPalette(2, palette);
        ct.queryLightStripAnimPatternPalette(2);
        Object[] readBack = events.await("onLightStripAnimPatternPalette");
        assertEquals(2, readBack[0]);
        LightStripColor[] colors = (LightStripColor[]) readBack[1];
        assertEquals(5, colors.length);
        assertEquals((byte) 200, colors[4].red);
        assertEquals((byte) 251, colors[4].blue);

        ct.querySDCardOperation(CtDevice.SDCardOperation.GET_PLAYBACK_FOLDER_NAME);
        assertEquals("Music/Live 2016", events.await("onSDCardPlaybackFolderName")[0]);
        ct.querySDCardOperation(CtDevice.SDCardOperation.GET_PLAYBACK_FILE_INFO);
        assertEquals("03 Überfahrt.mp3", events.await("onSDCardPlaybackFileInfo")[0]);
        ct.querySDCardOperation(CtDevice.SDCardOperation.GET_RECORDING_FILE_INFO);
        assertEquals("", events.await("onSDCardRecordingFileInfo")[0]);
        ct.querySDCardOperation(CtDevice.SDCardOperation.GET_PLAYBACK_MODE);
        assertEquals(CtDevice.SDCardPlaybackMode.SHUFFLE, events.await("onSDCardPlaybackMode")[0]);
        ct.querySDCardMemoryInfo();
        Object[] memory = events.await("onSDCardMemoryInfo");
        // 8L << 30 is 8,589,934,592.
        assertEquals(8L << 30, memory[0]);
        ct.querySDCardOperation(CtDevice.SDCardOperation.GET_RECORDING_REMAINING_TIME);
        // The remaining time must equal the second memory figure divided by 16000, truncated to an
        // int.
        assertEquals((int) ((Long) memory[1] / 16000), events.await("onSDCardRecordingRemainingTime")[0]);
    }

    /**
     * Commands longer than the payload go as acked chunks DD (transaction, index) (last, length) with a new
     * transaction per command; replies are matched by id, unsolicited frames still reach listeners, frames with
     * an unknown start byte or a payload a reply cannot hold are dropped, and the session goes on.
     */
    @Test
    public void chunksAckedAndRepliesParsedByFrameRules() {
        connect(Integer.MAX_VALUE);
        ct.testLargeCommand();
        ct.testLargeCommand();
        ct.queryAudioPromptState();
        events.await("onAudioPromptState");
        // Only writes that start with 0xDD are chunks; their second and third bytes are collected
        // as a four-digit hex header.
        List<String> headers = new ArrayList<>();
        for (byte[] write : link.writes) {
            if (write[0] == (byte) 0xDD) {
                headers.add(String.format("%02X%02X", write[1], write[2]));
            }
        }
        // 203 bytes in 16-byte chunks: 12 full ones, then the last with 11 bytes; the second command is transaction 1.
        assertEquals(26, headers.size());
        // Worked: 12 × 16 + 11 = 203 bytes. Index 11 is 0B and a full length is 0x10. The last
        // chunk sets 0x80 with length 0x0B, giving 8B. Transaction 1 adds 0x40 to the first byte,
        // giving 40 and 4C. Each command takes 13 chunks, 26 in all.
        assertEquals(Arrays.asList("0010", "0110", "0B10", "0C8B", "4010", "4C8B"),
                Arrays.asList(headers.get(0), headers.get(1), headers.get(11), headers.get(12), headers.get(13),
                        headers.get(25)));

        // A frame that no request asked for still reaches the listener as onAudioMute.
        link.deliver(0x5A, 0x24, 0x02, 0x01, 0x01);
        assertArrayEquals(new Object[]{1, true}, events.await("onAudioMute"));
        // These three frames must produce no callbacks, and the query that follows must still be
        // answered.
        link.deliver(0x7E, 0x24, 0x02, 0x01, 0x00);
        link.deliver(0x5A, 0x24, 0x00);
        link.deliver(0x5A, 0x99, 0x01, 0x07);
        ct.queryBluetoothAutoConnect();
        assertEquals(true, events.await("onBluetoothAutoConnect")[0]);
        assertFalse(events.has("onAudioMute") || events.has("onAudioPromptState"));
        // A frame cut short of the payload its length byte gives is refused, not filled up from stale bytes behind it.
        byte[] cut = {0x5A, 0x24, 0x02, 0x01, 0x01};
        // onReadData is called directly on the test thread with length 4, although the array holds
        // 5 bytes, so the exception reaches assertThrows.
        assertThrows(IllegalArgumentException.class, () -> link.listener.onReadData(cut, 4));
        assertFalse(events.has("onAudioMute"));
    }

    private void connect(int mtu) {
        link = new Link(mtu);
        ct = CtDevice.create(link, RuntimeEnvironment.getApplication());
        ct.registerListener(events.listener(CtDeviceListener.class));
        ct.connect();
        assertEquals(true, events.await("onConnectStatus")[0]);
    }

    /** A link such as a tunnel: each write goes to the stand-in, each reply comes back as one read on the main looper. */
    private static final class Link implements IDevice {
        /**
         * The device's payload limit is 16, whatever MTU the link reports.
         */
        final CtDeviceStandIn device = new CtDeviceStandIn(16);
        /**
         * Copies of each write are kept, so the count and the contents stay what was sent even if
         * the caller reuses its buffer.
         */
        final List<byte[]> writes = new ArrayList<>();
        final Handler main = new Handler(Looper.getMainLooper());
        final int mtu;
        volatile IDeviceListener listener;
        volatile boolean up;
        /** The id of a request whose replies are lost on the way, once. */
        volatile int lost = -1;

        Link(int mtu) {
            this.mtu = mtu;
        }

        /**
         * Turns each int into a byte and posts it as one read, as if the device had sent it
         * without being asked.
         */
        void deliver(int... bytes) {
            byte[] frame = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                frame[i] = (byte) bytes[i];
            }
            // The frame goes to the listener on the main looper, like replies to writes.
            main.post(() -> listener.onReadData(frame, frame.length));
        }

        @Override
        public void connect() {
            up = true;
            // The connect status is posted, not called at once, so it arrives after connect
            // returns.
            main.post(() -> listener.onConnectStatus(true));
        }

        @Override
        public void disconnect() {
            // Only the flag is cleared: later writes still reach the device and are recorded, but
            // writeData then returns false.
            up = false;
        }

        @Override
        public synchronized boolean writeData(byte[] data) {
            writes.add(data.clone());
            List<byte[]> replies = device.receive(data);
            // Drops every reply to one write whose second byte equals lost, then resets lost, so
            // the next such request is answered.
            if (data[0] == 0x5A && (data[1] & 0xFF) == lost) {
                replies.clear();
                lost = -1;
            }
            for (byte[] reply : replies) {
                // Each reply is posted as its own read, in the order the device produced them.
                main.post(() -> {
                    // The listener may have been unregistered before the posted read runs; the
                    // read is then dropped.
                    if (listener != null) {
                        listener.onReadData(reply, reply.length);
                    }
                });
            }
            // The outcome reported to the sender is only whether the link is up, not whether the
            // device answered.
            return up;
        }

        @Override
        public boolean writeData(byte[] data, int offset, int length) {
            // The slice is copied and passed to the single-array writeData, which records it and
            // forwards it.
            return writeData(Arrays.copyOfRange(data, offset, offset + length));
        }

        @Override
        public void registerListener(IDeviceListener listener) {
            this.listener = listener;
        }

        @Override
        public void unRegisterListener(IDeviceListener listener) {
            this.listener = null;
        }

        @Override
        public boolean isConnected() {
            return up;
        }

        @Override
        public int getMtuSize() {
            return mtu;
        }

        @Override
        public boolean isSingleConnection() {
            return true;
        }

        @Override
        public String getFriendlyName() {
            return "CT Speaker";
        }

        @Override
        public String getAddress() {
            return "00:11:22:33:44:55";
        }

        @Override
        public String getUpCaseName() {
            return "CT SPEAKER";
        }
    }
}
