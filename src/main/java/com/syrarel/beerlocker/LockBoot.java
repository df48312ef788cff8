/*
 * Receives a broadcast and checks whether the app is an active device administrator. If it is, it
 * opens the lock screen activity and starts LockService; if not, it stops LockService.
 */
package com.syrarel.beerlocker;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class LockBoot extends BroadcastReceiver {
    DevicePolicyManager policyManager;
    ComponentName adminReceiver;
    boolean admin;

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggerHelper.dg(context,"Beer Lock Boot has Started");
        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminReceiver = new ComponentName(context, AdminReceiver.class);
        admin = policyManager.isAdminActive(adminReceiver);
        if (admin) {
            Intent i = new Intent(context, LockScreen.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK, or the start fails.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(i);
            context.startService(new Intent(context, LockService.class));
        } else {
            context.stopService(new Intent(context, LockService.class));
        }
    }

}
