package com.nortetor.gcssdk.bluetooth;

import android.bluetooth.BluetoothAdapter;

/**
 * Process-wide singleton around the default adapter; every method copes with a device that has no
 * Bluetooth.
 */
public class BluetoothManager {
    private static BluetoothManager instance;
    private BluetoothAdapter mBluetoothAdapter;
    /*request code for starting the bluetooth connection,internal*/
    public final static int REQUEST_CONNECT_DEVICE = 0x180; 
    /*request code for turning on the bluetooth,internal*/
    public final static int REQUEST_ENABLE_BT = 0x181; 
    

    private BluetoothManager(){
        // Null when the device has no Bluetooth adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
    }

    /**
     * The instance is created on the first call.
     */
    public static BluetoothManager getInstance(){
       if(instance==null){
         instance = new BluetoothManager();
       }
       return instance;
    }

    public boolean isBluetoothEnabled(){
        return mBluetoothAdapter != null ?  mBluetoothAdapter.isEnabled() : false;
    }
    /*just enable*/
    public void enable(){
        if(mBluetoothAdapter != null){
            // Returns without waiting; the adapter turns on in the background.
            mBluetoothAdapter.enable();
        }
    }
    /*Bluetooth is available only if the device has an adapter*/
    public boolean checkBluetoothAviability(){
        return mBluetoothAdapter != null;
    }

    public void cancelDiscovery(){
        // isDiscovering already returns false for a null adapter, so this call never reaches a
        // null adapter.
        if(isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
    }
    public boolean isDiscovering(){
        return mBluetoothAdapter != null ? mBluetoothAdapter.isDiscovering() : false;
    }
}
