package com.fennolor.libs.devicemanager.ctcomm;

import android.os.Handler;
import android.os.Message;

/**
 * Sends queued packets, fragmenting those larger than the device's max payload size.
 */
final class CtDevice$SerialCommandThread$1 implements Handler.Callback {
    final CtDevice.SerialCommandThread owner;

    CtDevice$SerialCommandThread$1(CtDevice.SerialCommandThread serialCommandThread) {
        this.owner = serialCommandThread;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        CtPacket packet = (CtPacket) msg.obj;
        // A null mMaxPayloadSize means no limit is known, so every packet goes out whole; a
        // payload exactly at the limit is also sent unfragmented.
        if (this.owner.device.mMaxPayloadSize != null && packet.payloadSize > this.owner.device.mMaxPayloadSize.intValue()) {
            this.owner.sendFragmented(packet);
        } else {
            this.owner.sendPacket(packet);
        }
        return true;
    }
}
