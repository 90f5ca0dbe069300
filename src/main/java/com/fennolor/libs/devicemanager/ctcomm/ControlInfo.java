/*
 * Describes one controllable level on a device: its Type, capability flags, channel count, and a
 * volume range in raw steps and in dB. The first constructor sets the flags and leaves every range
 * field at -1; the second copies all flags from an existing instance and takes the range from a
 * CtResponse VolumeRange. Range data is therefore added by building a new object rather than
 * changing one. Type maps integer codes to kinds of level.
 */
package com.fennolor.libs.devicemanager.ctcomm;

import android.support.annotation.Keep;

@Keep
public class ControlInfo {

    public final Type type;
    public final boolean hasVolume;
    public final boolean hasMute;
    public final boolean isSource;
    public final boolean isRecording;
    public final boolean hasCustomName;
    public final boolean isdBLevel;
    public final int numChannels;

    public final int maxVolume;
    public final int minVolume;
    public final int volumeStepSize;

    public final float maxVolume_dB;
    public final float minVolume_dB;
    public final float volumeStepSize_dB;

    /**
     * Package-private, like the copy constructor, so instances are created only inside this
     * package.
     */
    ControlInfo(Type type, boolean hasVolume, boolean hasMute, boolean isSource, boolean isRecording,
                boolean hasCustomName, boolean isdBLevel, int numChannels) {
        this.type = type;
        this.hasVolume = hasVolume;
        this.hasMute = hasMute;
        this.isSource = isSource;
        this.isRecording = isRecording;
        this.hasCustomName = hasCustomName;
        this.isdBLevel = isdBLevel;
        this.numChannels = numChannels;

        // -1 (and -1f for the dB fields) stays in all six range fields of an instance built here,
        // and toString prints those -1 values as they are.
        maxVolume = -1;
        minVolume = -1;
        volumeStepSize = -1;

        maxVolume_dB = -1f;
        minVolume_dB = -1f;
        volumeStepSize_dB = -1f;
    }

    /**
     * Flags and numChannels come from base unchanged, so base must be non-null. Each range field
     * is copied one-for-one from volumeRange: a range with min 0, max 100 and step 1 yields
     * minVolume 0, maxVolume 100 and volumeStepSize 1.
     */
    ControlInfo(ControlInfo base, CtResponse.VolumeRangesResponse.VolumeRange volumeRange) {
        this.type = base.type;
        this.hasVolume = base.hasVolume;
        this.hasMute = base.hasMute;
        this.isSource = base.isSource;
        this.isRecording = base.isRecording;
        this.hasCustomName = base.hasCustomName;
        this.isdBLevel = base.isdBLevel;
        this.numChannels = base.numChannels;

        maxVolume = volumeRange.max;
        minVolume = volumeRange.min;
        volumeStepSize = volumeRange.stepSize;

        maxVolume_dB = volumeRange.maxDb;
        minVolume_dB = volumeRange.minDb;
        volumeStepSize_dB = volumeRange.stepSizeDb;
    }

    @Override
    public String toString() {
        return "type: " + type +
                ", hasVol: " + hasVolume +
                ", hasMute: " + hasMute +
                ", isSource: " + isSource +
                ", isRecording: " + isRecording +
                ", hasCustomName: " + hasCustomName +
                ", isdBLevel: " + isdBLevel +
                ", numChannels: " + numChannels +
                ", maxVolume: " + maxVolume +
                ", minVolume: " + minVolume +
                ", volumeStepSize: " + volumeStepSize +
                ", maxVolume_dB: " + maxVolume_dB +
                ", minVolume_dB: " + minVolume_dB +
                ", volumeStepSize_dB: " + volumeStepSize_dB;
    }

    @Keep
    public enum Type {
        UNDEFINED(0x00),
        SPEAKER_LEVEL(0x01),
        HEADPHONE_LEVEL(0x02),
        MIC_INPUT_LEVEL(0x03),
        LINE_INPUT_LEVEL(0x04),
        WUH_REC_LEVEL(0x05),
        USB_INPUT_LEVEL(0x06),
        BLUETOOTH_INPUT_LEVEL(0x07),
        ROOM_CALIBRATION_LEVEL(0x08),
        SPDIF_INPUT_LEVEL(0x09),
        AUX_INPUT_LEVEL(0x0A),
        SMART_DEVICE_INPUT_LEVEL(0x0B),
        EXTERNAL_MIC_INPUT_LEVEL(0x0C);

        final int value;

        Type(int i) {
            this.value = i;
        }

        /**
         * Linear scan of values() that returns the constant whose code equals value. Any code
         * outside 0x00..0x0C, such as 0x0D, throws IllegalArgumentException instead of returning
         * null or UNDEFINED.
         */
        static Type find(int value) {
            Type[] possibles = values();
            for (Type possible : possibles) {
                if (possible.value == value) {
                    return possible;
                }
            }

            throw new IllegalArgumentException("Unsupported type: " + value);
        }
    }

}
