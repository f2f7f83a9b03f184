/*
 * Keeps an A2DP profile proxy from the Bluetooth adapter while started, turns connection-state
 * broadcasts into calls to the subclass hooks onHeadsetConnected and onHeadsetDisconnected, and
 * can switch the A2DP link to a named device through reflection. start() asks for the proxy, which
 * arrives later in serviceListener; only then is headsetReceiver registered. stop() and a lost
 * profile service both go through releaseProxy(), which unregisters the receiver and closes the
 * proxy. The enabled flag is shared by these paths, so a proxy that arrives after stop() is handed
 * straight back.
 */
package com.jalranex.drotrlocal.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.callback.ResultCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * helper class to manage bluetooth devices..
 */
public abstract class BluetoothA2dpHelper {

    private Context context;
    /**
     * Set in the same step that registers headsetReceiver and cleared in releaseProxy, so a
     * non-null value is what tells releaseProxy that the receiver must be unregistered.
     */
    private BluetoothA2dp a2dp;
    private BluetoothAdapter adapter;
    private AudioManager audioManager;
    /**
     * True from start() until stop(), or false again at once when requestProxy fails;
     * onServiceConnected reads it to decide whether to keep the proxy.
     */
    private boolean enabled;


    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        // This method will be called when the profile proxy object has been successfully
        // obtained from the bluetooth service.
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            Logger.debug("BluetoothA2DPUtils", "Profile listener onServiceConnected");

            // stop() ran before the proxy arrived, so hand it back without registering anything.
            if (!enabled) {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                return;
            }

            a2dp = (BluetoothA2dp) proxy;

            a2dp.getConnectedDevices().size();


            // listen for connection state changes
            context.registerReceiver(headsetReceiver,
                    new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            );


        }

        public void onServiceDisconnected(int profile) {
            Logger.debug("BluetoothA2DPUtils", "Profile listener onServiceDisconnected");
            releaseProxy();
        }
    };


    // monitor the state of the headset
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null && action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra reads as 0, which is STATE_DISCONNECTED; transitional states
                // such as connecting or disconnecting match neither branch and are ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                Logger.debug("BluetoothA2DPUtils", "\nAction = " + action + "\nState = " + state);
                // The hooks run on the thread that delivers the broadcast, which is the main
                // thread for a receiver registered without a handler.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                    Logger.debug("BluetoothA2DPUtils", "headSet Connected");
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                    Logger.debug("BluetoothA2DPUtils", "Headset disconnected");
                }
            }
        }
    };

    /**
     * Invoked when headset is successfully connected.
     */
    public abstract void onHeadsetConnected();

    /**
     * Invoked when headset is disconnected.
     */
    public abstract void onHeadsetDisconnected();


    /**
     * getDefaultAdapter() returns null on a device without Bluetooth, and requestProxy checks for
     * that before using the adapter.
     */
    public BluetoothA2dpHelper(Context context) {
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * enabled is set to true before the request so that onServiceConnected keeps the proxy when it
     * arrives. It is then overwritten with the request result, so a failed request leaves the
     * helper stopped and a later start() retries. While already enabled, start() sends no second
     * request and returns true.
     */
    public boolean start() {
        if (!this.enabled) {
            this.enabled = true;
            this.enabled = requestProxy();
        }
        return this.enabled;
    }

    /**
     * Clearing enabled first means a proxy still in flight is closed by onServiceConnected, since
     * releaseProxy() does nothing when no proxy has arrived yet.
     */
    public void stop() {
        if (this.enabled) {
            this.enabled = false;
            releaseProxy();
        }
    }


    private boolean requestProxy() {

        Logger.debug("BluetoothA2DPUtils", "startBluetooth");
        // Both a default adapter and off-call Bluetooth SCO support are required; otherwise no
        // request is made and start() reports false.
        if (adapter != null && audioManager.isBluetoothScoAvailableOffCall()) {


            // A true result only means the request was accepted; the proxy itself is delivered
            // later to serviceListener.
            return adapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        }
        return false;
    }

    private void releaseProxy() {
        Logger.debug("BluetoothA2DPUtils", "stopBluetooth");
        // Guarding on a2dp makes repeated calls, or a call before the proxy arrived, do nothing;
        // unregistering a receiver that is not registered would throw IllegalArgumentException.
        if (a2dp != null) {
            context.unregisterReceiver(headsetReceiver);
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            a2dp = null;
        }
    }


    /**
     * Does nothing until the proxy is connected. It first drops the currently connected A2DP
     * device whose name matches, then connects the bonded device with that name, both through
     * BluetoothA2dp methods found by reflection. Each step is skipped when its method or device is
     * not found, and invocation errors are logged rather than thrown.
     */
    public void connectDevice(String name, ResultCallback<Void> callback){
        if (a2dp != null) {
            Method connect = getConnectMethod();
            Method disconnect = getDisconnectMethod();

            // The name is matched with the rule in BluetoothUtils.findConnectedDevice, where the
            // device's own name acts as a regular expression.
            BluetoothDevice connectedDevice = BluetoothUtils.findConnectedDevice(a2dp, name);
            if (disconnect != null && connectedDevice != null) {
                try {
                    // setAccessible lets a non-public method be invoked; exceptions thrown inside
                    // it arrive wrapped in InvocationTargetException.
                    disconnect.setAccessible(true);
                    disconnect.invoke(a2dp, connectedDevice);
                } catch (InvocationTargetException e) {
                    Logger.error("BluetoothA2DPUtils", "Unable to invoke disconnect(BluetoothDevice) method on proxy. " + e.toString());
                } catch (IllegalAccessException e) {
                    Logger.error("BluetoothA2DPUtils", "Illegal Access! " + e.toString());
                }
                Logger.debug("BluetoothA2DPUtils", "disconnect success from bluetooth device using reflection");
            }

            BluetoothDevice bondedDevice = BluetoothUtils.findBondedDevice(adapter, name);
            if (connect != null && bondedDevice != null) {

                try {
                    connect.setAccessible(true);
                    connect.invoke(a2dp, bondedDevice);
                } catch (InvocationTargetException e) {
                    Logger.error("BluetoothA2DPUtils", "Unable to invoke connect(BluetoothDevice) method on proxy. " + e.toString());
                } catch (IllegalAccessException e) {
                    Logger.error("BluetoothA2DPUtils", "Illegal Access! " + e.toString());
                }
                Logger.debug("BluetoothA2DPUtils", "connect success to bluetooth device using reflection");
            }
        }
    }


     /********************************
     * Private Helpers
     *******************************/

    private Method getDisconnectMethod() {
        try {
            // getDeclaredMethod searches BluetoothA2dp itself and not its superclasses; a null
            // result makes connectDevice skip the disconnect step.
            return BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
        } catch (NoSuchMethodException ex) {
            Logger.error("BluetoothA2DPUtils", "Unable to find disconnect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }
        return null;
    }


    /**
     * Same lookup for connect(BluetoothDevice); a null result makes connectDevice skip connecting.
     */
    private Method getConnectMethod() {
        try {
            return BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
        } catch (NoSuchMethodException ex) {
            Logger.error("BluetoothA2DPUtils", "Unable to find connect(BluetoothDevice) method in BluetoothA2dp proxy.");
        }
        return null;
    }



}
