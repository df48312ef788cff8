/*
 * Runs in the background and takes over the lock screen when the app is a device administrator and
 * the "LockScreenEnabled" preference reads "Yes". onCreate decides whether to run; otherwise the
 * service stops itself. registerReceivers turns off the system keyguard and listens for the screen
 * turning off, so the lock screen activity appears each time the screen goes dark. A flag lets
 * setup happen once per service instance and tells onDestroy whether there is a receiver and a
 * keyguard lock to undo.
 */
package com.syrarel.beerlocker;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class LockService extends Service {
    int mStatus;
    DevicePolicyManager policyManager;
    ComponentName adminReceiver;
    boolean admin;
    boolean isLockScreenEnabled;
    /**
     * Created in registerReceivers; it stays null until registration runs.
     */
    KeyguardManager.KeyguardLock mKeyguardLock;
    public static final String PREFS_NAME = "BeerLockScreenPreferences";
    static Context c;
    static SharedPreferences spf;
    /**
     * Set only after registration succeeds; it blocks a second registration and guards the cleanup
     * in onDestroy.
     */
    boolean receiversRegistered;

    // Shows the lock screen when the screen turns off while no call is active
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager ts = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = ts.getCallState();
            // Only CALL_STATE_IDLE opens the lock screen, so a screen turning off during a ringing
            // or active call leaves the call screen in front.
            if (callState == TelephonyManager.CALL_STATE_IDLE) {
                // The service is not an activity, so the new task flag is needed to start one from
                // here.
                startActivity(new Intent(LockService.this, LockScreen.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                LoggerHelper.dg(getBaseContext(),"Locker Service Has Started");
            }
        }
    };
    /**
     * Removes the screen-off receiver and turns the system keyguard back on; any exception, such
     * as unregistering a receiver that is not registered, is swallowed.
     */
    private BroadcastReceiver mRestore = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                unregisterReceiver(mReceiver);
                mKeyguardLock.reenableKeyguard();
            } catch (Exception ignored) {}
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LoggerHelper.dg(getBaseContext(),"Beer Locker Service has Started");
        policyManager = (DevicePolicyManager) getBaseContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminReceiver = new ComponentName(getBaseContext(), AdminReceiver.class);
        admin = policyManager.isAdminActive(adminReceiver);
        // A missing preference reads as "Yes", so the lock screen is on by default; any other
        // stored value, such as the "no" written by MainActivity, turns it off.
        isLockScreenEnabled = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).getString("LockScreenEnabled", "Yes").equals("Yes");
        if(admin && isLockScreenEnabled) {
            if (admin && isLockScreenEnabled) {
                registerReceivers();
            } else {
                unregisterReceiver(mReceiver);
                mKeyguardLock.reenableKeyguard();
            }
        }
         else{
            // set to stop
            stopSelf();
            LoggerHelper.dg(getBaseContext(),"Beer Locker is Disabled");
        }

    }
    public void registerReceivers(){
        if(!receiversRegistered) {
            try {
                LoggerHelper.er(getBaseContext(), "Beer Locker is Enabled");
                // The lock object is kept in a field so that later calls reenable the same
                // keyguard lock that was disabled here.
                mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("PiLocker");
                mKeyguardLock.disableKeyguard();
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                intentFilter.setPriority(999);
                registerReceiver(mReceiver,intentFilter);
                receiversRegistered=true;
            } catch (Exception e) {
                unregisterReceiver(mReceiver);
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent,startid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // the flag is checked first. The keyguard lock exists only once registration ran, and the
        // system keyguard is turned back on with it.
        if (receiversRegistered) {
            unregisterReceiver(mReceiver);
            mKeyguardLock.reenableKeyguard();
        }
    }



}
