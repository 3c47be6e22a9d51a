package com.velnotor.meme.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts ExampleActivity under Robolectric, the library's host here, on a phone that has
 * Bluetooth LE switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) phone.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
