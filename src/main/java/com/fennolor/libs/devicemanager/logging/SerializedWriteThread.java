/*
 * Delivers byte ranges to a callback one at a time on its own background thread. begin starts the
 * thread and binds a Handler to its looper. Each write queues a message holding the array, offset
 * and length, and the looper hands them to DataCallback.onData in the order queued. end drops the
 * callback and quits the looper; write and end both require begin first.
 */
package com.fennolor.libs.devicemanager.logging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

public final class SerializedWriteThread extends HandlerThread {
    private Handler handler;
    private DataCallback listener;
    private final boolean debug;
    private final String tag;

    public interface DataCallback {
        void onData(byte[] data, int offset, int length);
    }

    public SerializedWriteThread(String name, boolean debug) {
        super(name, Process.THREAD_PRIORITY_BACKGROUND);
        this.tag = "SerializedWriteThread." + name;
        this.debug = debug;
    }

    public final synchronized void end() {
        if (this.handler == null) {
            throw new IllegalStateException("call begin first!");
        }
        this.listener = null;
        quit();
        this.handler = null;
    }

    public final synchronized void begin(DataCallback listener) {
        this.listener = listener;
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists; a second begin fails in start.
        start();
        this.handler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                if (msg.what != 1) {
                    DeviceLog.logErrorIf(debug, tag, "handleMessage> unhandled msg: " + msg.what, new Object[0]);
                    return false;
                }
                if (SerializedWriteThread.this.listener != null) {
                    byte[] data = (byte[]) msg.obj;
                    SerializedWriteThread.this.listener.onData(data, msg.arg1, msg.arg2);
                }
                return true;
            }
        });
    }

    public final synchronized void write(byte[] data) {
        writeRange(data, 0, data.length);
    }

    public final synchronized void writeRange(byte[] data, int offset, int len) {
        if (this.handler == null) {
            throw new IllegalStateException("call begin first!");
        }
        // Code 1 carries the offset in arg1 and the length in arg2, so writeRange(buf, 4, 16) ends
        // as onData(buf, 4, 16); the array itself is queued, not a copy.
        this.handler.obtainMessage(1, offset, len, data).sendToTarget();
    }
}
