/*
 * Base screen that registers with EventBus in onCreate and unregisters in onDestroy, closing its
 * dialogs and any Bluetooth discovery first. One progress dialog is created lazily, then reused
 * and updated from any thread through runOnUiThread. The scan dialog lists bonded devices, then
 * those found by discovery through a broadcast receiver. Picking one opens a link through
 * TXGLinkManager under a "connecting" dialog, which either connection event closes. isInFront, set
 * in onResume and cleared in onPause, lets only the visible screen answer a ScanEvent.
 */
package com.nortetor.topxgungcs.base;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.event.ScanEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: it takes EventBus events while the screen exists, shows one progress
 * dialog at a time and lists the Bluetooth devices to link to.
 */
public class TXGBTBaseActivity extends AppCompatActivity {

    /**
     * This request code is matched in onActivityResult to resume the scan after the user enables
     * Bluetooth.
     */
    private static final int REQUEST_ENABLE_BT = 0x181;

    private ProgressDialog progressDialog;
    private AlertDialog scanDialog;
    private ArrayAdapter<String> deviceAdapter;
    /**
     * Runs parallel to deviceAdapter: entry i holds the address of list row i, which the click
     * handler looks up by index.
     */
    private final List<String> deviceAddresses = new ArrayList<>();
    /**
     * Guards stopDiscovery, which runs on pick, dismiss and destroy, so the receiver is
     * unregistered only once. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isDiscoveryReceiverRegistered;
    private boolean isInFront;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // Found devices pass through addDevice, which skips addresses already listed,
                // including bonded ones.
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
    }

    @Override
    protected void onPause() {
        isInFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Discovery and dialogs are shut down before the EventBus unregister and super call, so no
        // receiver stays registered and no window outlives the activity.
        stopDiscovery();
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void showProgressDialog() {
        showProgressDialog(true, getString(R.string.please_wait));
    }

    public void showProgressDialog(String message) {
        showProgressDialog(true, message);
    }

    /**
     * Shows the progress dialog, or only changes its message when it is already showing.
     */
    public void showProgressDialog(final boolean cancelable, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable can run after the screen starts closing, and showing a dialog on a
                // finishing activity fails, so it returns early.
                if (isFinishing()) {
                    return;
                }
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(TXGBTBaseActivity.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                }
                // The cancelable flag and message are applied on every call, so a second call
                // changes a dialog that is already showing instead of opening another.
                progressDialog.setCancelable(cancelable);
                progressDialog.setMessage(message);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Closes the progress dialog if one shows; callable from any thread.
     */
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Lists the bonded Bluetooth devices and those discovery finds; the one picked gets linked.
     */
    public void showScanDeviceList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!adapter.isEnabled()) {
            // The scan does not open now: onActivityResult calls this method again once the user
            // has enabled Bluetooth.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        // A second ScanEvent while the list is open would otherwise reset the list and register
        // the receiver twice.
        if (scanDialog != null && scanDialog.isShowing()) {
            return;
        }
        deviceAddresses.clear();
        // A new adapter each time keeps rows from an earlier scan out of this list. It is also
        // created before any addDevice call, which writes to it.
        deviceAdapter = new ArrayAdapter<>(this, R.layout.select_dialog_item_material);
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.scan_device);
        builder.setAdapter(deviceAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes deviceAddresses, since rows and addresses are added together in
                // addDevice.
                String address = deviceAddresses.get(which);
                stopDiscovery();
                showProgressDialog(getString(R.string.connecting));
                TXGLinkManager.getIntance().openBTConnection(TXGBTBaseActivity.this, address);
            }
        });
        builder.setNegativeButton(R.string.cancle, null);
        // Dismissing by cancel, outside touch or item pick all end discovery here. After a pick
        // this is a second call, which the registered flag turns into a no-op.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopDiscovery();
            }
        });
        scanDialog = builder.show();

        // The receiver is registered only after the adapter and dialog exist, because its
        // callbacks write to deviceAdapter.
        registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        isDiscoveryReceiverRegistered = true;
        adapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        if (deviceAddresses.contains(device.getAddress())) {
            return;
        }
        deviceAddresses.add(device.getAddress());
        String name = device.getName();
        // A device without a name shows its address alone; otherwise the row is the name, a line
        // break, then the address.
        deviceAdapter.add(name == null ? device.getAddress() : name + "\n" + device.getAddress());
    }

    private void stopDiscovery() {
        if (isDiscoveryReceiverRegistered) {
            unregisterReceiver(discoveryReceiver);
            isDiscoveryReceiverRegistered = false;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A declined request (RESULT_CANCELED) simply ends the flow without showing the list.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            showScanDeviceList();
        }
    }

    /**
     * EventBus delivers onEventMainThread methods on the main thread. A finished link, successful
     * or failed, closes the "connecting" dialog shown on pick.
     */
    public void onEventMainThread(ClientConnectionSuccess event) {
        dismissProgressDialog();
    }

    public void onEventMainThread(ClientConnectionFail event) {
        dismissProgressDialog();
    }

    /**
     * The title bar's link icon: only the screen in front shows the device list.
     */
    public void onEventMainThread(ScanEvent event) {
        // Every screen that exists is registered, so without this check each one, including those
        // behind, would open its own list.
        if (isInFront) {
            showScanDeviceList();
        }
    }
}
