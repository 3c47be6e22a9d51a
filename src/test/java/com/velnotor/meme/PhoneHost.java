package com.velnotor.meme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.rallalin.meme.library4cloud.LogRegistrar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's and the app's part around the library: a resumed Activity, Bluetooth LE present and
 * on, its permissions granted, no network unless a test turns it on, and the eyewear stand-in.
 * The library's static state is reset before each test, as a new process would have it.
 */
@RunWith(MemeTestRunner.class)
public abstract class PhoneHost {
    static final String ADDRESS = "00:11:22:33:44:55";

    Application app;
    ActivityController<Activity> activity;
    EyewearStandIn eyewear;
    final List<Boolean> connectCallbacks = new CopyOnWriteArrayList<>();
    final AtomicInteger disconnectCallbacks = new AtomicInteger();
    final MemeConnectListener connectListener = new MemeConnectListener() {
        @Override
        public void memeConnectCallback(boolean status) {
            connectCallbacks.add(status);
        }

        @Override
        public void memeDisconnectCallback() {
            disconnectCallbacks.incrementAndGet();
        }
    };

    @Before
    public void setUpPhone() {
        restartProcess();
        MemeState.setStdDataAverage(null);
        MemeState.setLoggingEnabled(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth().setEnabled(true);
        setNetwork(false);
        activity = Robolectric.buildActivity(Activity.class).setup();
        eyewear = new EyewearStandIn(app, ADDRESS, "EYEW0-01A2");
    }

    @After
    public void tearDownPhone() {
        eyewear.shutdown();
    }

    /** Static state as a new process of the app has it; preferences and databases stay. */
    static void restartProcess() {
        ReflectionHelpers.setStaticField(MemeLib.class, "instance", null);
        ReflectionHelpers.setStaticField(MemeDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(LogRegistrar.class, "initialized", false);
        MemeState.reset();
        MemeState.setAuthenticated(false);
        MemeState.setAppAuthorized(false);
        MemeState.setSdkAuthorized(false);
    }

    ShadowBluetoothAdapter bluetooth() {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
    }

    void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** What an app does first; the licence check's result is then set as a passed check stores it. */
    MemeLib startLibrary() {
        MemeLib.setAppClientID(app, "client-id", "client-secret");
        MemeState.setAuthenticated(true);
        return MemeLib.getInstance();
    }

    /**
     * Scans for the stand-in and connects to it as an app does, the device info given first.
     */
    MemeLib connectedLibrary(byte[] deviceInfo) {
        eyewear.deviceInfo(deviceInfo);
        MemeLib lib = startLibrary();
        lib.startScan(address -> { });
        eyewear.advertise();
        lib.stopScan();
        lib.setMemeConnectListener(connectListener);
        lib.connect(ADDRESS);
        waitFor("the connect callback", () -> !connectCallbacks.isEmpty());
        return lib;
    }

    /** Payload bytes 2..18 of a frame, the rest zero. */
    static byte[] payload(int... values) {
        byte[] bytes = new byte[17];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Runs the main looper while waiting, since the library posts to it from its own threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
