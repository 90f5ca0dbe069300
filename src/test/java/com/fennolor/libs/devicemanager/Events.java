/*
 * Records the calls that library listeners receive and lets a test wait for them by pumping
 * Robolectric's main looper. listener() builds a dynamic proxy that appends each call's name and
 * arguments to one shared list. The list is guarded by synchronizing on itself because calls can
 * arrive on any thread. await() and has() both run runUntil() and then search that list, with
 * await() removing the call it returns. runUntil() waits for busy CtDevice command threads before
 * each idle, so replies are handled in the order a real device's latency would give.
 */
package com.fennolor.libs.devicemanager;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records the calls a library listener receives (any listener interface, through a proxy) and lets the main looper
 * run until one arrives. The main looper is only idled, never advanced, so CtDevice's reply timeouts (measured on
 * the paused clock) never fire.
 */
public final class Events {

    /**
     * One entry per call, in arrival order: element 0 is the method name and the rest are its
     * arguments. Entries leave the list only through take().
     */
    private final List<Object[]> calls = new ArrayList<>();

    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object's own methods are answered here and never recorded: equals is identity,
            // hashCode is the identity hash and toString returns "Events". This lets the proxy sit
            // in sets and maps that the library may keep.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Events";
            }
            synchronized (calls) {
                // args is null for a method with no parameters, so the entry then holds the name
                // alone. For example, onConnectStatus(true) is stored as {"onConnectStatus",
                // true}.
                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                calls.add(call);
            }
            // Every recorded call returns null, which is the result a void listener method
            // expects.
            return null;
        }));
    }

    /** Waits for the next call of that name and returns its arguments (the call is taken off the record). */
    public Object[] await(String name) {
        // A one-element array lets the lambda hand back the call it took, since a lambda can only
        // use effectively final locals.
        Object[][] found = new Object[1][];
        // The condition removes the first matching call as soon as one is recorded, so the loop
        // stops on it.
        runUntil(() -> (found[0] = take(name)) != null);
        // Getting here with nothing found means runUntil gave up after ten seconds; the failure
        // message lists the names still on record.
        if (found[0] == null) {
            fail("no " + name + "; calls: " + names());
        }
        // Element 0 (the name) is dropped, so index 0 of the result is the method's first
        // argument.
        return Arrays.copyOfRange(found[0], 1, found[0].length);
    }

    /** Whether a call of that name is on the record now, after the main looper ran what is due. */
    public boolean has(String name) {
        // Because the condition is always true, this makes exactly one pass: wait for busy command
        // threads, idle the looper once, then check the list.
        runUntil(() -> true);
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Searching from the start takes the earliest matching call, so repeated awaits of one name
     * return its calls in the order they happened.
     */
    private Object[] take(String name) {
        synchronized (calls) {
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i)[0].equals(name)) {
                    return calls.remove(i);
                }
            }
            return null;
        }
    }

    private List<Object> names() {
        synchronized (calls) {
            List<Object> names = new ArrayList<>();
            for (Object[] call : calls) {
                names.add(call[0]);
            }
            return names;
        }
    }

    /**
     * Idles the main looper until the condition holds, at most ten seconds. It runs only while CtDevice's command
     * threads are waiting, as a device's latency has it: a reply handled between a command's write and its wait for
     * the reply is not seen by that wait, which then lasts its full 3 s.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        // The ten-second limit is measured on the real clock, not on the looper's paused clock.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Each pass spins for up to 100 ms on every thread named "CtDevice.SerialCmdThrd"
            // while it is RUNNABLE or BLOCKED, and stops early once it waits or sleeps. Threads
            // with any other name fail the name test at once.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                long busyUntil = System.nanoTime() + 100_000_000L;
                while (thread.getName().equals("CtDevice.SerialCmdThrd") && System.nanoTime() < busyUntil
                        && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                    Thread.onSpinWait();
                }
            }
            // idle() runs only the tasks that are already due; it never moves the clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short sleep between passes gives other threads time to produce the next
                // call.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    public static void assertEventually(BooleanSupplier condition) {
        // The assertion fails, with no message, when the condition has not held within ten
        // seconds.
        assertTrue(runUntil(condition));
    }
}
