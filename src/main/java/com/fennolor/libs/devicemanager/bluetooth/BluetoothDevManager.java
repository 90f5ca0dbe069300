/*
 * Tracks Bluetooth devices connected through the headset or A2DP profiles and reports them to
 * registered listeners on the main thread. init picks the adapter and registers a receiver for
 * adapter on/off and ACL connect/disconnect broadcasts. Asking for the profile proxies leads to
 * onServiceConnected, which fills the address-keyed device map and clears a per-profile flag.
 * enumDevices runs a background thread that waits on that map until both flags are clear, then
 * reports the matching devices. Listeners must be registered with registerListener before
 * enumDevices, and init must run before any other call because it sets the adapter.
 */
package com.fennolor.libs.devicemanager.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.Keep;

import com.fennolor.libs.devicemanager.base.IDevManager;
import com.fennolor.libs.devicemanager.base.IDevManagerListener;
import com.fennolor.libs.devicemanager.base.IDevice;
import com.fennolor.libs.devicemanager.base.LibraryConfig;
import com.fennolor.libs.devicemanager.base.impl.ManagerImpl;
import com.fennolor.libs.devicemanager.logging.DeviceLog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@Keep public class BluetoothDevManager extends ManagerImpl implements IDevManager {
  private static final String TAG = "BluetoothDevManager";
  private static final boolean DBG = LibraryConfig.BLUETOOTH_MANAGER;

  /**
   * Upper-case name prefixes one listener watches; a null or empty array means every device
   * matches.
   */
  private static final class WatchedNames {
    public final String[] names;
    public WatchedNames(String[] names) {
      this.names = names;
    }
  }

  /**
   * On STATE_OFF the proxies are closed and the map emptied, which also sets both enumeration
   * flags again, so a later enumDevices waits for fresh proxies; on STATE_ON the proxies are
   * requested again. The turning states need no work. ACL events carry the device in EXTRA_DEVICE.
   */
  @Keep private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
    @Override public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
        Bundle extras = intent.getExtras();
        switch (extras.getInt(BluetoothAdapter.EXTRA_STATE)) {
          case BluetoothAdapter.STATE_OFF:
            stopDeviceDiscovery();
            removeAllDevices();
            notifyBluetoothStateChange(false);
            break;
          case BluetoothAdapter.STATE_TURNING_OFF:
            break;
          case BluetoothAdapter.STATE_ON:
            startDeviceDiscovery();
            notifyBluetoothStateChange(true);
            break;
          case BluetoothAdapter.STATE_TURNING_ON:
            break;
          default:
            break;
        }
      } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
        BluetoothDevice bluetoothDevice = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
        updateDeviceConnectionStatus(true, bluetoothDevice);
      } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
        BluetoothDevice bluetoothDevice = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
        updateDeviceConnectionStatus(false, bluetoothDevice);
      }
    }
  };

  private final Context mAppContext;
  private BluetoothAdapter mBluetoothAdapter;
  private BluetoothA2dp mBluetoothA2dpProxy;
  private BluetoothHeadset mBluetoothHeadsetProxy;
  /**
   * Keyed by BluetoothDevice.getAddress(). Its monitor also guards the two enumeration flags and
   * carries the wait/notifyAll handshake with enumDevices.
   */
  private final ConcurrentHashMap<String, BluetoothDev> mConnectedDevices = new ConcurrentHashMap<String, BluetoothDev>();
  /**
   * Its monitor is held while listeners are iterated, so register and unregister don't interleave
   * with a notification pass.
   */
  private final ConcurrentHashMap<IDevManagerListener, WatchedNames> mCallbackList = new ConcurrentHashMap<IDevManagerListener, WatchedNames>();
  // true until the connected devices of the respective profile proxy have been enumerated
  private boolean mEnumA2dpProfileStarting = true;
  private boolean mEnumHeadsetProfileStarting = true;
  /**
   * Bound to the context's main looper; every listener callback is posted here, so listeners run
   * on the main thread whether the event came from the receiver or the enumeration thread.
   */
  private final Handler mHandler;
  private final BluetoothProfile.ServiceListener mBtProfileSvcListener = new BluetoothProfile.ServiceListener() {
    @Override public final void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == BluetoothProfile.HEADSET) {
        // a proxy asked for twice before the first came: the one held is closed
        destroyBluetoothHeadsetProxy();
        mBluetoothHeadsetProxy = (BluetoothHeadset) proxy;
        enumConnectedDevices(mBluetoothHeadsetProxy);
      } else if (profile == BluetoothProfile.A2DP) {
        destroyBluetoothA2dpProxy();
        mBluetoothA2dpProxy = (BluetoothA2dp) proxy;
        enumConnectedDevices(mBluetoothA2dpProxy);
      }
    }
    // Only drops the reference; devices already in the map stay, and the enumeration flag is not
    // set again.
    @Override public final void onServiceDisconnected(int profile) {
      if (profile == BluetoothProfile.HEADSET) {
        mBluetoothHeadsetProxy = null;
      } else if (profile == BluetoothProfile.A2DP) {
        mBluetoothA2dpProxy = null;
      }
    }
  };

  /**
   * The adapter stays null until init runs.
   */
  public BluetoothDevManager(Context context) {
    mHandler = new Handler(context.getMainLooper());
    mAppContext = context;
  }

  /**
   * The name is upper-cased with Locale.ENGLISH so it compares against filters upper-cased the
   * same way in enumDevices, whatever the default locale. A null name becomes "", which only a
   * filter entry of "" or an empty filter matches. put replaces any entry with the same address.
   */
  private BluetoothDev addDevice(final BluetoothDevice device) {
    final BluetoothDev cameleoDevice = new BluetoothDev(device.getAddress(), device.getName() == null ? "" : device.getName().toUpperCase(Locale.ENGLISH), device.getName(), mHandler, device, mBluetoothAdapter);
    mConnectedDevices.put(device.getAddress(), cameleoDevice);
    return cameleoDevice;
  }
  
  /**
   * Clearing the field lets initBluetoothA2dpProxy request a new proxy later.
   */
  private void destroyBluetoothA2dpProxy() {
    if (mBluetoothA2dpProxy != null) {
      mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dpProxy);
      mBluetoothA2dpProxy = null;
    }
  }

  private void destroyBluetoothHeadsetProxy() {
    if (mBluetoothHeadsetProxy != null) {
      mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadsetProxy);
      mBluetoothHeadsetProxy = null;
    }
  }
  
  /**
   * Adds each connected device not yet known, marks the profile it was found on, then clears that
   * profile's flag. Waiters wake only once both profiles are done: if the headset proxy arrives
   * first, only its flag clears; when the A2DP proxy follows, both are clear and notifyAll runs.
   * Devices added here raise no onDeviceAdded; enumDevices reports them.
   */
  private void enumConnectedDevices(final BluetoothProfile bluetoothProfile) {
    synchronized (mConnectedDevices) {
      final boolean isA2DP;
      if (bluetoothProfile instanceof BluetoothA2dp) {
        isA2DP = true;
      } else if (bluetoothProfile instanceof BluetoothHeadset) {
        isA2DP = false;
      } else {
        throw new IllegalStateException("enumerating unknown profile");
      }
      List<BluetoothDevice> bluetoothDevices = bluetoothProfile.getConnectedDevices();
      for(BluetoothDevice device : bluetoothDevices) {
        BluetoothDev cameleoBluetoothDevice = findDevice(device);
        if (cameleoBluetoothDevice == null) {
          cameleoBluetoothDevice = addDevice(device);
        }
        if (isA2DP) {
          cameleoBluetoothDevice.setSupportA2dpProfile();
        } else {
          cameleoBluetoothDevice.setSupportHeadsetProfile();
        }
      }
      if (isA2DP) {
        mEnumA2dpProfileStarting = false;
      } else {
        mEnumHeadsetProfileStarting = false;
      }
      if (!mEnumA2dpProfileStarting && !mEnumHeadsetProfileStarting) {
        mConnectedDevices.notifyAll();
      }
    }
  }

  private BluetoothDev findDevice(final BluetoothDevice bluetoothDevice) {
    return mConnectedDevices.get(bluetoothDevice.getAddress());
  }

  /**
   * The proxy arrives later through mBtProfileSvcListener. This check only blocks a new request
   * once a proxy is held, not while a request is still pending.
   */
  private void initBluetoothA2dpProxy() {
    if (mBluetoothA2dpProxy == null) {
      mBluetoothAdapter.getProfileProxy(mAppContext, mBtProfileSvcListener, BluetoothProfile.A2DP);
    }
  }
  
  private void initBluetoothHeadsetProxy() {
    if (mBluetoothHeadsetProxy == null) {
      mBluetoothAdapter.getProfileProxy(mAppContext, mBtProfileSvcListener, BluetoothProfile.HEADSET);
    }
  }

  private boolean isBluetoothEnabled() {
    return mBluetoothAdapter.isEnabled();
  }

  /**
   * A prefix match that is case-sensitive, so both sides must already be upper case. With filter
   * {"JBL"}, "JBL FLIP" matches and "MY JBL" does not.
   */
  private boolean isWatchedDevice(String upCaseName, String[] watchedDeviceNames) {
    if (watchedDeviceNames == null || watchedDeviceNames.length == 0) {
      return true;
    }
    for(String name : watchedDeviceNames) {
      if (upCaseName.startsWith(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The listener set is read when the runnable runs on the main thread, so it reaches whoever is
   * registered at that moment.
   */
  private void notifyBluetoothStateChange(final boolean enabled) {
    mHandler.post(new Runnable() {
      @Override public final void run() {
        synchronized (mCallbackList) {
          for (IDevManagerListener listener : mCallbackList.keySet()) {
            listener.onTransportStateChanged(enabled);
          }
        }
      }
    });
  }

  /**
   * The device is captured now and delivered later on the main looper.
   */
  private void notifyDeviceAdded(final IDevManagerListener listener, final BluetoothDev device) {
    mHandler.post(new Runnable() {
      @Override public final void run() {
        listener.onDeviceAdded(device);
      }
    });
  }

  private void notifyDeviceRemoved(final IDevManagerListener listener, final BluetoothDev device) {
    mHandler.post(new Runnable() {
      @Override public final void run() {
        listener.onDeviceRemoved(device);
      }
    });
  }

  private void notifyEnumDeviceStarted(final IDevManagerListener listener, final boolean isSucceeded) {
    mHandler.post(new Runnable() {
      @Override public final void run() {
        listener.onEnumDeviceStarted(isSucceeded);
      }
    });
  }

  /**
   * Setting both flags makes enumDevices wait again until both proxies re-enumerate. Listeners get
   * no onDeviceRemoved for the cleared devices.
   */
  private void removeAllDevices() {
    synchronized (mConnectedDevices) {
      mConnectedDevices.clear();
      mEnumA2dpProfileStarting = true;
      mEnumHeadsetProfileStarting = true;
    }
  }

  /**
   * Returns null, after logging, when the address is unknown.
   */
  private BluetoothDev removeDevice(BluetoothDevice device) {
    BluetoothDev cameleoDevice = findDevice(device);
    if (cameleoDevice == null) {
      DeviceLog.logErrorIf(DBG, TAG, "removeDevice> device: " + device.getName() + " not found!", new Object[0]);
    } else {
      mConnectedDevices.remove(device.getAddress());
    }
    return cameleoDevice;
  }

  /**
   * Each call is a no-op for a profile whose proxy is already held.
   */
  private void startDeviceDiscovery() {
    initBluetoothHeadsetProxy();
    initBluetoothA2dpProxy();
  }

  private void stopDeviceDiscovery() {
    destroyBluetoothHeadsetProxy();
    destroyBluetoothA2dpProxy();
  }

  /**
   * A connect adds an unknown device and tells each listener whose filter matches; an already
   * known device causes no callback, and no profile support is marked here. A disconnect removes
   * the device and tells matching listeners. The locks nest as mConnectedDevices then
   * mCallbackList; elsewhere mCallbackList is always released before mConnectedDevices is taken,
   * so keep that order.
   */
  private void updateDeviceConnectionStatus(final boolean connected, final BluetoothDevice bluetoothDevice) {
    synchronized (mConnectedDevices) {
      if (connected) {
        BluetoothDev cameleoBluetoothDevice = findDevice(bluetoothDevice);
        if (cameleoBluetoothDevice == null) {
          cameleoBluetoothDevice = addDevice(bluetoothDevice);
          synchronized (mCallbackList) {
            for (IDevManagerListener listener : mCallbackList.keySet()) {
              WatchedNames watchedNames = mCallbackList.get(listener);
              if (isWatchedDevice(cameleoBluetoothDevice.getUpCaseName(), watchedNames.names)) {
                notifyDeviceAdded(listener, cameleoBluetoothDevice);
              }
            }
          }
        }
      } else {
        BluetoothDev cameleoDevice = removeDevice(bluetoothDevice);
        if (cameleoDevice == null) {
          DeviceLog.logErrorIf(DBG, TAG, "updateDeviceConnectionStatus> somehow, disconnected device is not in our device list. Shouldn't happen", new Object[0]);
        } else {
          synchronized (mCallbackList) {
            for (IDevManagerListener listener : mCallbackList.keySet()) {
              WatchedNames watchedNames = mCallbackList.get(listener);
              if (isWatchedDevice(cameleoDevice.getUpCaseName(), watchedNames.names)) {
                notifyDeviceRemoved(listener, cameleoDevice);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Closes the proxies and unregisters the receiver registered in init, then drops listeners,
   * devices and the adapter; after this getDevice throws because the adapter is null.
   */
  @Override protected void destroy() {
    stopDeviceDiscovery();
    mAppContext.unregisterReceiver(mBTReceiver);
    synchronized (mCallbackList) {
      mCallbackList.clear();
    }
    removeAllDevices();
    mBluetoothAdapter = null;
  }

  /**
   * watchedDeviceNames must not be null; an empty array watches every device. Upper-casing here
   * matches the names stored by addDevice.
   */
  @Override public void enumDevices(Object context,
                                    String[] watchedDeviceNames,
                                    final IDevManagerListener listener) {
    validateClient(context);
    final String[] finalWatchedDeviceNames = new String[watchedDeviceNames.length];
    for(int i = 0; i < watchedDeviceNames.length; i++) {
      finalWatchedDeviceNames[i] = watchedDeviceNames[i].toUpperCase(Locale.ENGLISH);
    }
    startDeviceDiscovery();
    // The wait below may block until both proxies report, so it runs on its own thread instead of
    // the caller's.
    new Thread(new Runnable() {
      @Override public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        synchronized (mCallbackList) {
          if (mCallbackList.get(listener) == null) {
            DeviceLog.logErrorIf(DBG, TAG, "enumDevices.run> listener not register. " + "Register listener by calling [registerListener]" + " first, enum will now stops.", new Object[0]);
            notifyEnumDeviceStarted(listener, false);
            return;
          } else {
            // Replaces the filter this listener had, so later connect and disconnect events use
            // these names.
            mCallbackList.put(listener, new WatchedNames(finalWatchedDeviceNames));
          }
        }
        if (!isBluetoothEnabled()) {
          notifyEnumDeviceStarted(listener, false);
        } else {
          synchronized (mConnectedDevices) {
            // The flags are checked again after every wake-up because removeAllDevices can set
            // them again. An interrupt is only printed, and the wait goes on.
            while ((mEnumA2dpProfileStarting) || (mEnumHeadsetProfileStarting)) {
              try {
                mConnectedDevices.wait();
              }
              catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            // A success with no onDeviceAdded calls before it.
            if (mConnectedDevices.isEmpty()) {
              notifyEnumDeviceStarted(listener, true);
              return;
            }
            for(BluetoothDev cameleoBluetoothDevice : mConnectedDevices.values()) {
              if (isWatchedDevice(cameleoBluetoothDevice.getUpCaseName(), finalWatchedDeviceNames)) {
                notifyDeviceAdded(listener, cameleoBluetoothDevice);
              }
            }
          }
          // Posted after the onDeviceAdded runnables on the same handler, so the listener sees its
          // devices before this result.
          notifyEnumDeviceStarted(listener, true);
        }
      }
    }).start();
  }

  /**
   * Builds a new BluetoothDev that is not put into the map, so connection events don't track it. A
   * malformed address makes getRemoteDevice throw IllegalArgumentException, and null is returned.
   */
  @Override public IDevice getDevice(Object context, String address) {
    validateClient(context);
    if (mBluetoothAdapter == null) {
      throw new RuntimeException("BluetoothAdapter is null!");
    }
    try {
      BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
      if (bluetoothDevice != null) {
        return new BluetoothDev(bluetoothDevice.getAddress(), bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName().toUpperCase(Locale.ENGLISH), bluetoothDevice.getName(), mHandler, bluetoothDevice, mBluetoothAdapter);
      }
    } catch (IllegalArgumentException e) {
      DeviceLog.logErrorIf(DBG, TAG, "getDevice> address is invalid!", new Object[0]);
    } 
    DeviceLog.logErrorIf(DBG, TAG, "getDevice> failed to instantiate device...", new Object[0]);
    return null;
  }

  @Override protected String getTag() {
    return TAG;
  }

  /**
   * Before API 18 the static default adapter is used; from API 18 it comes from BluetoothManager.
   * Proxies are not requested here but by enumDevices or a later STATE_ON broadcast.
   */
  @SuppressWarnings("ResourceType") @Override protected void init() {
    if (!mAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
      throw new RuntimeException("Device does not support Bluetooth LE");
    }
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    } else {
      mBluetoothAdapter = ((BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    mAppContext.registerReceiver(mBTReceiver, intentFilter);
    if (isBluetoothEnabled()) {
      mBluetoothHeadsetProxy = null;
      mBluetoothA2dpProxy = null;
    }
  }

  /**
   * Reads the adapter set by init.
   */
  @Override public boolean isTransportEnabled(Object context) {
    validateClient(context);
    return isBluetoothEnabled();
  }

  /**
   * Repeating the call keeps the existing filter; a new listener watches every name until
   * enumDevices sets its filter.
   */
  @Override public void registerListener(Object context, IDevManagerListener listener) {
    validateClient(context);
    synchronized (mCallbackList) {
      if (mCallbackList.get(listener) == null) {
        mCallbackList.put(listener, new WatchedNames(null));
      }
    }
  }

  /**
   * Throws IllegalStateException for a listener that is not registered.
   */
  @Override public void unRegisterListener(Object context, IDevManagerListener listener) {
    validateClient(context);
    synchronized (mCallbackList) {
      if (mCallbackList.get(listener) == null) {
        throw new IllegalStateException("call registerListener first!");
      }
      mCallbackList.remove(listener);
    }
  }
}
