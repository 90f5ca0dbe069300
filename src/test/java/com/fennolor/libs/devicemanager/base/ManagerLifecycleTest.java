/*
 * Tests how BleDevManager starts and stops as clients register and leave. A started manager is
 * detected by the broadcast receivers it adds to the Robolectric application. The tests cover an
 * immediate stop, a delayed stop that a returning client cancels, and a client that registers
 * while the delayed stop is already running. The application is shared, so receivers that were
 * registered before each test are measured in setUp and subtracted.
 */
package com.fennolor.libs.devicemanager.base;

import android.app.Application;
import android.content.pm.PackageManager;

import com.fennolor.libs.devicemanager.Events;
import com.fennolor.libs.devicemanager.bluetooth_le.BleDevManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Clients register and unregister; the first starts a manager (its Bluetooth receiver), the last stops it. */
@RunWith(RobolectricTestRunner.class)
public class ManagerLifecycleTest {

    private Application app;
    /**
     * The number of receivers present before the test; receivers() subtracts it so that its counts
     * belong to this test alone.
     */
    private int others;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        others = receivers();
    }

    @Test
    public void firstClientStartsTheManagerAndTheLastStopsIt() {
        // The BLE feature flag lets the manager initialize. The second test shows that registering
        // without it throws.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleDevManager manager = new BleDevManager(app);
        Object first = new Object();
        Object second = new Object();
        manager.registerClient(first);
        manager.registerClient(second);
        // Registering the same client twice is counted once, which gives two clients.
        manager.registerClient(second);
        assertEquals(2, manager.getClientCount());
        assertEquals(1, receivers());
        // Nothing in this test enables the adapter, and the assertion expects the transport to
        // report off.
        assertFalse(manager.isTransportEnabled(second));

        // A delay of 0 stops the manager at once, but only when the last client leaves. One client
        // remains here, so the manager stays initialized.
        manager.unRegisterClient(first, 0);
        assertTrue(manager.isInitialized());
        // A client that has left can no longer query the manager; the call throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> manager.isTransportEnabled(first));
        manager.unRegisterClient(second, 0);
        assertFalse(manager.isInitialized());
        assertEquals(0, receivers());
    }

    /** A delayed stop is called off by a client that comes in time; an init that fails keeps no client. */
    @Test
    public void delayedStopIsCancelledByANewClientAndAFailedStartKeepsNone() throws Exception {
        BleDevManager manager = new BleDevManager(app);
        Object client = new Object();
        // Without the feature flag, registration throws and the client is not counted.
        assertThrows(RuntimeException.class, () -> manager.registerClient(client));
        assertEquals(0, manager.getClientCount());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager.registerClient(client);
        // Registering again before the 200 ms delay ends cancels the stop. Sleeping 400 ms, past
        // the original deadline, shows the receiver is still there.
        manager.unRegisterClient(client, 200);
        manager.registerClient(client);
        Thread.sleep(400);
        assertEquals(1, receivers());
        manager.unRegisterClient(client, 200);
        // The delayed stop runs off the test thread, so the test polls for the receiver's removal
        // instead of asserting at once.
        Events.assertEventually(() -> receivers() == 0);
    }

    /** A client that registers just as the delayed stop begins to run keeps a started manager. */
    @Test
    public void clientRegisteringAsTheDelayedStopRunsKeepsAStartedManager() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The getTag override tells the stop's timer thread apart from the test thread by
        // comparing threads.
        Thread test = Thread.currentThread();
        CountDownLatch stopRuns = new CountDownLatch(1);
        CountDownLatch registered = new CountDownLatch(1);
        BleDevManager manager = new BleDevManager(app) {
            @Override
            protected String getTag() {
                // When called on another thread, getTag signals that the stop has begun and then
                // blocks for up to 500 ms until the client has registered. This places the
                // registration inside the running stop.
                if (Thread.currentThread() != test) {
                    // The stop's timer thread: the client registers now.
                    stopRuns.countDown();
                    try {
                        registered.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.getTag();
            }
        };
        Object client = new Object();
        manager.registerClient(client);
        manager.unRegisterClient(client, 50);
        // Waits until the delayed stop has reached getTag.
        assertTrue(stopRuns.await(5, TimeUnit.SECONDS));
        manager.registerClient(client);
        // Releases the stop only after registration, so the stop finishes knowing that a client
        // came back.
        registered.countDown();
        // The sleep gives the stop time to finish. The checks below expect one receiver left and a
        // client still registered, since isTransportEnabled does not throw.
        Thread.sleep(200);
        assertEquals(1, receivers());
        assertFalse(manager.isTransportEnabled(client));
        // A delay of 0 stops the manager at once, so the test leaves nothing running.
        manager.unRegisterClient(client, 0);
    }

    /** Receivers registered besides those there before the test. */
    private int receivers() {
        // Counts receivers on the shadow application, minus those present at setUp.
        return shadowOf(app).getRegisteredReceivers().size() - others;
    }
}
