/*
 * Pairs a ParamID with a float value: on/off settings use 1.0 and 0.0, and mode settings use the
 * small float constants declared here. Each ParamID holds a 16-bit id built by makeID from a
 * module number and a command number. getModuleID and getCommandID split such an id into its high
 * and low byte, and getHexStringFromID formats the two. ParamID.find turns a received id back into
 * a constant. Instances are immutable and are made through the create factories.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.LibraryConfig;

import java.util.Locale;

@Keep
public class MalcolmParam {

    @Keep
    public final static float DISABLED_VALUE = 0.0f;
    @Keep
    public final static float ENABLED_VALUE = 1.0f;

    public final static float CMSS_3D_MODE_OFF = 0.0f;
    public final static float CMSS_3D_MODE_WIDE = 1.0f;
    public final static float CMSS_3D_MODE_ULTRAWIDE = 2.0f;

    public final static float SVM_MODE_NORMAL = 0.0f;
    public final static float SVM_MODE_LOUD = 1.0f;
    public final static float SVM_MODE_NIGHT = 2.0f;


    public final static float SVM_PLUS_MODE_AUTO = 0f;
    public final static float SVM_PLUS_MODE_NIGHT = 1f;

    private static final String TAG = "MalcolmParam";
    private static final boolean DBG = LibraryConfig.COMMON;

    /**
     * Module numbers that makeID combines with a command number to form the ParamID values below.
     */
    private final static int VOICE_INPUT_MANAGER = 149;
    private final static int PLAYBACK_MANAGER = 150;

    public final ParamID ID;
    public final float value;

    MalcolmParam(ParamID id, float value) {
        this.ID = id;
        this.value = value;
    }

    public static MalcolmParam create(ParamID id, float value) {
        return new MalcolmParam(id, value);
    }

    /**
     * Maps true to ENABLED_VALUE (1.0f) and false to DISABLED_VALUE (0.0f), the two values
     * isEnabled tells apart.
     */
    public static MalcolmParam create(ParamID id, boolean enabled) {
        return create(id, enabled ? ENABLED_VALUE : DISABLED_VALUE);
    }

    /**
     * Keeps bits 0-7; for 0x9607 it returns 0x07.
     */
    static int getCommandID(int payloadId) {
        return (payloadId) & 0x00FF;
    }

    /**
     * Module byte then command byte, two hex digits each; an id of 0x9607 gives "0x9607".
     */
    static String getHexStringFromID(int payloadId) {
        return String.format(Locale.getDefault(), "0x%1$02x%2$02x", getModuleID(payloadId), getCommandID(payloadId));
    }

    /**
     * Masks bits 8-15 and shifts them down; for 0x9607 it returns 0x96 (150).
     */
    static int getModuleID(int payloadId) {
        return (payloadId & 0xFF00) >> 8;
    }

    /**
     * Both numbers are narrowed to a byte, so only their low 8 bits count. The command byte is
     * passed to CtResponse.readUInt16 first and the module byte second.
     */
    static int makeID(int moduleID, int commandID) {
        return CtResponse.readUInt16((byte) commandID, (byte) moduleID);
    }

    /**
     * Exact float comparison: only a value of exactly 1.0f counts as enabled, so 0.5f or 2.0f
     * report false.
     */
    public boolean isEnabled() {
        return value == ENABLED_VALUE;
    }

    /**
     * Reference comparison is enough because each enum constant exists once.
     */
    public boolean isSameID(ParamID id) {
        return id == this.ID;
    }

    @Override
    public String toString() {
        return ID + ": " + value;
    }

    @Keep
    public enum ParamID {
        AEC_ENABLE(makeID(VOICE_INPUT_MANAGER, 0x00)),
        MIC_SVM_ENABLE(makeID(VOICE_INPUT_MANAGER, 0x2C)),
        MIC_SVM_STRENGTH(makeID(VOICE_INPUT_MANAGER, 0x2D)),
        NOISE_REDUCTION_ENABLE(makeID(VOICE_INPUT_MANAGER, 0x04)),
        VOICE_FOCUS_ENABLE(makeID(VOICE_INPUT_MANAGER, 0x06)),
        VOICE_FOCUS_MIC_DISTANCE(makeID(VOICE_INPUT_MANAGER, 0x07)),
        VOICE_FOCUS_WEDGE_ANGLE(makeID(VOICE_INPUT_MANAGER, 0x08)),
        VOICE_FX_ENABLE(makeID(VOICE_INPUT_MANAGER, 0x0A)),
        CMSS_3D_ENABLE(makeID(PLAYBACK_MANAGER, 0x00)),
        CMSS_3D_IMMERSION(makeID(PLAYBACK_MANAGER, 0x01)),
        DIALOG_PLUS_ENABLE(makeID(PLAYBACK_MANAGER, 0x02)),
        DIALOG_PLUS_STRENGTH(makeID(PLAYBACK_MANAGER, 0x03)),
        SVM_ENABLE(makeID(PLAYBACK_MANAGER, 0x04)),
        SVM_STRENGTH(makeID(PLAYBACK_MANAGER, 0x05)),
        SVM_MODE(makeID(PLAYBACK_MANAGER, 0x06)),
        CRYSTALIZER_ENABLE(makeID(PLAYBACK_MANAGER, 0x07)),
        CRYSTALIZER_LEVEL(makeID(PLAYBACK_MANAGER, 0x08)),
        GRAPHIC_EQ_ENABLE(makeID(PLAYBACK_MANAGER, 0x09)),
        GRAPHIC_EQ_PREAMP_GAIN(makeID(PLAYBACK_MANAGER, 0x0A)),
        GRAPHIC_EQ_BAND_0_GAIN(makeID(PLAYBACK_MANAGER, 0x0B)),
        GRAPHIC_EQ_BAND_1_GAIN(makeID(PLAYBACK_MANAGER, 0x0C)),
        GRAPHIC_EQ_BAND_2_GAIN(makeID(PLAYBACK_MANAGER, 0x0D)),
        GRAPHIC_EQ_BAND_3_GAIN(makeID(PLAYBACK_MANAGER, 0x0E)),
        GRAPHIC_EQ_BAND_4_GAIN(makeID(PLAYBACK_MANAGER, 0x0F)),
        GRAPHIC_EQ_BAND_5_GAIN(makeID(PLAYBACK_MANAGER, 0x10)),
        GRAPHIC_EQ_BAND_6_GAIN(makeID(PLAYBACK_MANAGER, 0x11)),
        GRAPHIC_EQ_BAND_7_GAIN(makeID(PLAYBACK_MANAGER, 0x12)),
        GRAPHIC_EQ_BAND_8_GAIN(makeID(PLAYBACK_MANAGER, 0x13)),
        GRAPHIC_EQ_BAND_9_GAIN(makeID(PLAYBACK_MANAGER, 0x14)),
        BASS_MANAGEMENT_ENABLE(makeID(PLAYBACK_MANAGER, 0x015)),
        BASS_MANAGEMENT_CROSSOVER_FREQ(makeID(PLAYBACK_MANAGER, 0x16)),
        XBASS_CROSSOVER_FREQ(makeID(PLAYBACK_MANAGER, 0x17)),
        XBASS_ENABLE(makeID(PLAYBACK_MANAGER, 0x18)),
        XBASS_STRENGTH(makeID(PLAYBACK_MANAGER, 0x19)),
        SPEAKER_EQ_ENABLE(makeID(PLAYBACK_MANAGER, 0x1F)),
        SVM_PLUS_MODE(makeID(PLAYBACK_MANAGER, 0x70)),
        CMSS_3D_MODE(makeID(PLAYBACK_MANAGER, 0x71));

        final int value;

        ParamID(int i) {
            this.value = i;
        }

        /**
         * Linear scan over values() comparing the packed id; an id that no constant carries throws
         * IllegalArgumentException.
         */
        static ParamID find(int value) {
            ParamID[] possibles = values();
            for (ParamID possible : possibles) {
                if (possible.value == value) {
                    return possible;
                }
            }

            throw new IllegalArgumentException("Unsupported ID: " + value);
        }
    }
}
