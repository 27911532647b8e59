/*
 * Receiver that logs each intent it gets. When the data is exactly the package URI of
 * com.evvalio.unlock, it starts OneLock with the unactive flag to drop device admin rights.
 */
package com.evvalio.onekeylock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 卸载广播
 * 
 */
public class UninstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 得到该次要被卸载的 包名
		Log.e("UninstallReceiver", intent.getDataString());
		Log.e("UninstallReceiver", intent.getAction());
		if (intent.getDataString() != null && intent.getDataString().equals("package:com.evvalio.unlock")) {
			Intent i = new Intent(context, OneLock.class);
			// Needed to start an activity from a receiver context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("flag", "unactive");
			context.startActivity(i);
		}
	}

}
