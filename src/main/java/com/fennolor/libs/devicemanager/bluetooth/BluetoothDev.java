/*
 * Connects to a classic Bluetooth device over an RFCOMM socket and exchanges framed data with it.
 * connect() creates the socket and starts a LinkThread. That thread connects, then calls
 * linkConnected to start a SerializedWriteThread and mark the device connected, then reads frames
 * until the stream ends and calls linkEnded. mLinkThread and mState are read and changed only
 * under the object's lock. Each call back from a link first checks that the link is still current,
 * so a link that disconnect() cancelled changes nothing. Listener callbacks are posted to the
 * handler, while callers on any thread may change the concurrent listener set.
 */
package com.fennolor.libs.devicemanager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDeviceListener;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.BaseDevice;
import com.fennolor.libs.devicemanager.ctcomm.CtDevice;
import com.fennolor.libs.devicemanager.logging.DeviceLog;
import com.fennolor.libs.devicemanager.logging.SerializedWriteThread;

import io.netty.util.internal.ConcurrentSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth classic implementation of a device: a serial-port (SPP) RFCOMM socket to the device.
 * One link thread connects the socket and then reads it; writes go out in order through a
 * SerializedWriteThread. Listener callbacks are posted to the given handler.
 */
@Keep public class BluetoothDev extends BaseDevice {
  private static final String TAG = "BluetoothDev";
  private static final boolean DBG = LibraryConfig.BLUETOOTH_MANAGER;
  /** Standard serial port profile service UUID */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * registerListener checks this bound before it checks for duplicates, so at 20 listeners even
   * re-registering one already held throws.
   */
  private static final int MAX_LISTENER = 20;

  private enum ConnectionState {
    STATE_DISCONNECTED,
    STATE_CONNECTING,
    STATE_CONNECTED
  }

  private final Handler mHandler;
  private final BluetoothDevice mDevice;
  private final BluetoothAdapter mBluetoothAdapter;
  /**
   * A concurrent set lets listeners be added or removed from any thread while a posted Runnable
   * iterates over it on the handler's thread.
   */
  private final ConcurrentSet<IDeviceListener> mListeners = new ConcurrentSet<>();
  private boolean mSupportA2dpProfile;
  private boolean mSupportHeadsetProfile;
  /**
   * Moves from DISCONNECTED to CONNECTING in connect(), to CONNECTED in linkConnected, and back to
   * DISCONNECTED in linkEnded or disconnect().
   */
  private ConnectionState mState = ConnectionState.STATE_DISCONNECTED;
  /** The current link; null while disconnected. A link that is no longer current reports nothing. */
  private LinkThread mLinkThread;

  BluetoothDev(String address, String upCaseName, String friendlyName, Handler handler, BluetoothDevice device, BluetoothAdapter adapter) {
    super(address, upCaseName, friendlyName);
    mHandler = handler;
    mDevice = device;
    mBluetoothAdapter = adapter;
  }

  void setSupportA2dpProfile() {
    mSupportA2dpProfile = true;
  }

  void setSupportHeadsetProfile() {
    mSupportHeadsetProfile = true;
  }

  /** An RFCOMM channel carries one connection at a time. */
  @Override public boolean isSingleConnection() {
    return true;
  }

  /**
   * Ignored while a link is connecting or up. Otherwise a new link thread connects; listeners get
   * true once the socket is connected, false if it fails.
   */
  @Override public synchronized void connect() {
    // A second connect while a link is connecting or up returns without posting anything, so the
    // caller hears only about the first link.
    if (mState != ConnectionState.STATE_DISCONNECTED) {
      return;
    }
    final BluetoothSocket socket;
    try {
      // If the socket cannot be created, the state stays DISCONNECTED and listeners get false
      // through the handler; no thread is started.
      socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
    } catch (IOException e) {
      DeviceLog.logErrorIf(DBG, TAG, "connect> socket not created: " + e);
      notifyConnectStatus(false);
      return;
    }
    // The state and the current link are set under the lock before the thread starts, so the
    // thread's linkConnected or linkEnded always finds itself current unless disconnect() ran in
    // between.
    mState = ConnectionState.STATE_CONNECTING;
    mLinkThread = new LinkThread(socket);
    mLinkThread.start();
  }

  /** Closes the link without notifying listeners; a lost link notifies them with false. */
  @Override public synchronized void disconnect() {
    // Once the link is cleared, its later linkConnected or linkEnded sees a different mLinkThread
    // and returns, so a disconnect posts no false.
    if (mLinkThread != null) {
      mLinkThread.cancel();
      mLinkThread = null;
    }
    mState = ConnectionState.STATE_DISCONNECTED;
  }

  @Override public String getAddress() {
    return mAddress;
  }

  /** The RFCOMM socket is a byte stream, so this side puts no size limit on a single write. */
  @Override public int getMtuSize() {
    return Integer.MAX_VALUE;
  }

  @Override public synchronized boolean isConnected() {
    return mState == ConnectionState.STATE_CONNECTED;
  }

  @Override public void registerListener(IDeviceListener listener) {
    if (mListeners.size() >= MAX_LISTENER) {
      throw new IllegalStateException("too many listeners! are you freeing unused listeners?");
    }
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  @Override public void unRegisterListener(IDeviceListener listener) {
    // Removing a listener that is not held throws, so each registration must be undone exactly
    // once.
    if (!mListeners.contains(listener)) {
      throw new IllegalStateException("call registerListener first!");
    }
    mListeners.remove(listener);
  }

  @Override public boolean writeData(byte[] data) {
    // A null array throws NullPointerException here, before the lock is taken.
    return writeData(data, 0, data.length);
  }

  /** Queues the slice on the link's writer; the array must not change until it is written. */
  @Override public synchronized boolean writeData(byte[] data, int offset, int length) {
    // Writes are refused, not queued, while connecting or disconnected.
    if (mState != ConnectionState.STATE_CONNECTED) {
      return false;
    }
    // True means the slice was handed to the writer thread, which later calls onData; it does not
    // mean the bytes reached the device.
    mLinkThread.writer.writeRange(data, offset, length);
    return true;
  }

  /** The writer starts before the state becomes CONNECTED, so writeData always finds it. */
  private synchronized boolean linkConnected(LinkThread link) {
    // A link that disconnect() cancelled while its socket was connecting gets false, so run()
    // returns without reading.
    if (mLinkThread != link) {
      return false;
    }
    link.writer = new SerializedWriteThread(TAG, DBG);
    // The link is the writer's DataCallback, so onData runs on the writer's thread and never on
    // the read loop.
    link.writer.begin(link);
    mState = ConnectionState.STATE_CONNECTED;
    notifyConnectStatus(true);
    return true;
  }

  /** A failed connect or a lost link of the current link thread: listeners get false. */
  private synchronized void linkEnded(LinkThread link) {
    if (mLinkThread != link) {
      return;
    }
    // The link is cancelled here too, so after EOF or a read error the writer ends and the socket
    // is closed.
    link.cancel();
    mLinkThread = null;
    mState = ConnectionState.STATE_DISCONNECTED;
    notifyConnectStatus(false);
  }

  private void notifyConnectStatus(final boolean connected) {
    // Posting runs listener callbacks on the handler's thread after the lock is released, in the
    // order the notifications were made.
    mHandler.post(new Runnable() {
      @Override public final void run() {
        for (IDeviceListener listener : mListeners) {
          listener.onConnectStatus(connected);
        }
      }
    });
  }

  private void notifyReadData(final byte[] data, final int length) {
    mHandler.post(new Runnable() {
      @Override public final void run() {
        for (IDeviceListener listener : mListeners) {
          listener.onReadData(data, length);
        }
      }
    });
  }

  /**
   * Connects the socket, then reads it until the stream ends or fails. Its writer runs on the
   * SerializedWriteThread's looper.
   */
  private final class LinkThread extends Thread implements SerializedWriteThread.DataCallback {
    private final BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    SerializedWriteThread writer;

    LinkThread(BluetoothSocket socket) {
      super(TAG);
      this.socket = socket;
    }

    /** Closing the socket makes a pending connect or read throw, which ends run(). */
    void cancel() {
      // The writer is null when the connect failed, or when disconnect() ran before linkConnected.
      if (writer != null) {
        writer.end();
      }
      try {
        socket.close();
      } catch (IOException e) {
        DeviceLog.logErrorIf(DBG, TAG, "cancel> close failed: " + e);
      }
    }

    @Override public final void onData(byte[] data, int offset, int len) {
      try {
        // A failed write is only logged; the link stays current until the read loop ends.
        outputStream.write(data, offset, len);
      } catch (IOException e) {
        DeviceLog.logErrorIf(DBG, TAG, "onData> write failed: " + e);
      }
    }

    @Override public final void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      // An inquiry in progress slows the connection down.
      mBluetoothAdapter.cancelDiscovery();
      try {
        // Blocks until the link is up or fails; cancel() closing the socket makes this throw and
        // ends the thread through linkEnded.
        socket.connect();
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
      } catch (IOException e) {
        DeviceLog.logErrorIf(DBG, TAG, "run> connect failed: " + e);
        linkEnded(this);
        return;
      }
      // Both streams are set before linkConnected starts the writer, so onData never sees a null
      // outputStream.
      if (!linkConnected(this)) {
        return;
      }
      // A stream keeps no packet bounds: it is read and handed on one frame at a time.
      DataInputStream frames = new DataInputStream(inputStream);
      // The loop ends only through an exception; EOF is the peer closing the stream, so it is not
      // logged.
      while (true) {
        byte[] frame;
        try {
          // Blocks until CtDevice.readFrame returns one frame or throws.
          frame = CtDevice.readFrame(frames);
        } catch (EOFException e) {
          break;
        } catch (IOException e) {
          DeviceLog.logErrorIf(DBG, TAG, "run> read failed: " + e);
          break;
        }
        // Each frame is posted as its own onReadData call with its full length.
        notifyReadData(frame, frame.length);
      }
      // Posts false to listeners unless disconnect() has already dropped this link.
      linkEnded(this);
    }
  }
}
