/*
 * Looks up Bluetooth devices by name for BluetoothA2dpHelper.connectDevice, either among devices
 * connected over an A2DP proxy or among devices bonded to the adapter. It also stores the names of
 * connected headset devices in the default shared preferences. The lookups return the first match
 * or null and log a warning when nothing matches. saveConnectedDeviceNames reaches the headset
 * service either directly through the ServiceManager binder or, when that binder is null, through
 * an asynchronous HEADSET profile proxy, and both paths write the same preference key.
 */
package com.jalranex.drotrlocal.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.jalranex.drotrlocal.logging.Logger;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BluetoothUtils {

    /**
     * The requested name is tested against each device's name used as a regular expression, so a
     * plain name matches only itself, while a device named "Car.Kit" would also match a request
     * for "CarXKit". The first match is returned; a null or empty list returns null without a
     * warning, and devices with no name are skipped.
     */
    static BluetoothDevice findConnectedDevice(BluetoothA2dp a2dp, String deviceName) {
        BluetoothDevice connectedDevice = null;

        List<BluetoothDevice> deviceList = a2dp.getConnectedDevices();

        if (deviceList != null && !deviceList.isEmpty()) {
            for (BluetoothDevice device : deviceList) {
                if (device.getName() != null && deviceName.matches(device.getName())) {
                    Logger.verbose("BluetoothUtils",
                            String.format("Found CONNECTED device with name %s and address %s.", device.getName(), device.getAddress()));
                    connectedDevice = device;
                    break;
                }
            }

            if (connectedDevice == null) {
                Logger.warn("BluetoothUtils",
                        String.format("Unable to find connected device with name %s.", deviceName));
            }
        }

        return connectedDevice;
    }

    /**
     * Uses the same matching rule as findConnectedDevice, over the bonded set. Here the warning is
     * logged whenever nothing matches, including when no devices are bonded.
     */
    static BluetoothDevice findBondedDevice(BluetoothAdapter adapter, String deviceName) {
        BluetoothDevice bondedDevice = null;

        Set<BluetoothDevice> bondedDeviceList = getBondedDevicesSafe(adapter);

        for (BluetoothDevice device : bondedDeviceList) {
            if (device.getName() != null && deviceName.matches(device.getName())) {
                Logger.verbose("BluetoothUtils",
                        String.format("Found BONDED device with name %s and address %s.", device.getName(), device.getAddress()));
                bondedDevice = device;
                break;
            }
        }

        if (bondedDevice == null) {
            Logger.warn("BluetoothUtils",
                    String.format("Unable to find bonded device with name %s.", deviceName));
        }

        return bondedDevice;
    }

    /**
     * Turns a null bonded set into an empty one so callers can loop without a null check; adapter
     * must be non-null.
     */
    static Set<BluetoothDevice> getBondedDevicesSafe(BluetoothAdapter adapter) {
        Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();

        if (deviceSet == null) {
            deviceSet = new HashSet<>();
        }

        return deviceSet;
    }


    /**
     * In the proxy path the preference may be written after this method returns. Every exception
     * is printed and swallowed, so a failure leaves the previous preference value in place.
     */
    public static void saveConnectedDeviceNames(Context context){

        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
            Object serviceManagerObject = serviceManagerClass.newInstance();
            IBinder service = (IBinder) getServiceMethod.invoke(serviceManagerObject, "bluetooth_headset");
            if(service==null){
                //Here Service is null, So use BluetoothProfile.ServiceListener for headset and getConnectedDevices method:
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        BluetoothHeadset headset = (BluetoothHeadset) proxy;
                        try {
                            List<BluetoothDevice> list = headset.getConnectedDevices();
                            Set<String> names = new HashSet<String>();
                            if(list != null){
                                for(BluetoothDevice d : list){
                                    names.add(d.getName());
                                }
                                // putStringSet replaces the whole stored set and apply() writes it
                                // in the background; a null device list writes nothing.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("connected_devices_pref", names).apply();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing in finally releases the proxy whether reading the devices
                            // succeeds or throws.
                            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                        }
                    }
                    @Override
                    public void onServiceDisconnected(int profile) {}
                }, BluetoothProfile.HEADSET);
            }else{
                Class<?> cStub = Class.forName("android.bluetooth.IBluetoothHeadset");
                // Takes the first nested class of IBluetoothHeadset as the stub class holding the
                // static asInterface method, which wraps the raw binder in the interface.
                Class<?> cBtHeadsetStub = cStub.getDeclaredClasses()[0];
                Method asInterface = cBtHeadsetStub.getDeclaredMethod("asInterface", IBinder.class);
                asInterface.setAccessible(true);
                android.bluetooth.IBluetoothHeadset remoteBinder = (android.bluetooth.IBluetoothHeadset) asInterface.invoke(null, service);

                try {
                    // This path reads the list synchronously and stores it under the same key and
                    // rules as the proxy path.
                    List<BluetoothDevice> list = remoteBinder.getConnectedDevices(context.getAttributionSource());
                    Set<String> names = new HashSet<String>();
                    if (list != null) {
                        for (BluetoothDevice d : list) {
                            names.add(d.getName());
                        }
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("connected_devices_pref", names).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
