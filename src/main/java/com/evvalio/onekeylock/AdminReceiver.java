/*
 * Device-admin receiver that, after the superclass handling, broadcasts each admin state change as
 * an onEnabled or onDisabled flag on a fixed action. OneLock sends the same action and flag
 * values.
 */
package com.evvalio.onekeylock;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminReceiver extends DeviceAdminReceiver{

	public void onDisabled(Context context, Intent intent) {
		super.onDisabled(context, intent);
		// Listeners read the flag extra to learn the new state.
		Intent i2=new Intent("com.evvalio.unlock.upgrade.CheckSafeLock.kill");
		i2.putExtra("flag", "onDisabled");
		context.sendBroadcast(i2);
	}

	public void onEnabled(Context context, Intent intent) {
		super.onEnabled(context, intent);
		Intent i2=new Intent("com.evvalio.unlock.upgrade.CheckSafeLock.kill");
		i2.putExtra("flag", "onEnabled");
		context.sendBroadcast(i2);
	}

	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	
}
