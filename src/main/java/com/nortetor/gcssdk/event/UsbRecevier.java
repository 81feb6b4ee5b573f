/*
 * Turns USB broadcasts into events on the default EventBus. A device or accessory attach posts a
 * UsbAttachEvent, and so does a granted UsbConnection.ACTION_USB_PERMISSION. A device or accessory
 * detach posts a UsbDetachEvent.
 */
package com.nortetor.gcssdk.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.nortetor.gcssdk.connection.usb.UsbConnection;

import de.greenrobot.event.EventBus;

public class UsbRecevier extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
         if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
        	  EventBus.getDefault().post(new UsbAttachEvent());
         }
         else
         if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
       	  EventBus.getDefault().post(new UsbDetachEvent());
       }
		else
		if(UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
			EventBus.getDefault().post(new UsbAttachEvent());
		}else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
			EventBus.getDefault().post(new UsbDetachEvent());
		}else if(UsbConnection.ACTION_USB_PERMISSION.equals(intent.getAction())
				&& intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
			// A denied permission, or a missing grant extra (which defaults to false), posts
			// nothing; any other action is ignored too.
			EventBus.getDefault().post(new UsbAttachEvent());
		}
	}

}
