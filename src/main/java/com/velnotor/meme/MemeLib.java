package com.velnotor.meme;

import android.content.Context;

/**
 * MEME's API
 */

public final class MemeLib extends MemeManager {

    private static MemeLib instance = null;

    /**
     * get Instance for MemeLib
     * @return MemeLib instance
     */
    public synchronized static MemeLib getInstance() {
        // instance stays null until setAppClientID has run, so this check is handed null before
        // that first call.
        BleUtils.checkInitialized(instance);
        return instance;
    }

    /**
     * creates and initializes the shared instance on the first call<br>
     * later calls are ignored
     * @param context android.content.Context
     * @param deviceName value stored through MemeState.setDeviceName
     * @param uuid value stored through MemeState.setDeviceAddress
     */
    public synchronized static void setAppClientID(Context context, String deviceName, String uuid) {
        // Only the first call takes effect. Later calls drop their device name and uuid without
        // notice, and the instance is never replaced.
        if (instance == null) {
            // Name and address are stored before the constructor and autoReconnect run, so both are
            // already set while those run.
            MemeState.setDeviceName(deviceName);
            MemeState.setDeviceAddress(uuid);
            instance = new MemeLib(context);
            instance.autoReconnect();
        }
    }

    /** constructor */
    private MemeLib(Context context) {
        super(context);
    }

    /**
     * set auto reconnect
     * @param isAutoConnect true : auto reconnect, false : no reconnect
     */
    @Override
    public void setAutoConnect(boolean isAutoConnect) {
        super.setAutoConnect(isAutoConnect);
        // autoReconnect runs after the new flag is stored, so it sees the updated setting.
        autoReconnect();
    }

    /**
     * add receiver
     * @param listener MemeResponseListener
     */
    @Override
    public synchronized void setResponseListener(MemeResponseListener listener) {
        super.setResponseListener(listener);
    }

}
