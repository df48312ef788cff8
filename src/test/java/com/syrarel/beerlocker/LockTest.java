/*
 * Robolectric tests for LockService, the boot broadcast handling and LockScreen. Before each test,
 * permissions are granted on the shadow application. makeAdmin then marks AdminReceiver as the
 * active device admin, and the expected outcome changes with it: the lock screen and service are
 * started, or the service stops. broadcast delivers an intent and drains the main looper, so
 * receivers have run before the assertions read the queues of started and stopped activities and
 * services.
 */
package com.syrarel.beerlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One intent is used both to send the screen-off broadcast and to check whether any receiver
     * is still registered for it.
     */
    private final Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);

    @Before
    public void grantPermissions() {
        // These permissions cover the phone-state, keyguard and boot calls that the tested code
        // may check.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    private void makeAdmin() {
        // The component must name this app's AdminReceiver. Without this call the shadow
        // DevicePolicyManager reports no active admin.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper. Idling runs the receivers so
        // their effects are visible right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertLockScreenStartedInNewTask() {
        // getNextStartedActivity takes the oldest entry from a queue and returns null when it is
        // empty. A second call therefore sees the next start.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), started.getComponent().getClassName());
        // Activities started from a service or receiver context need FLAG_ACTIVITY_NEW_TASK, so
        // the test requires the flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serviceShowsLockScreenOnScreenOffUntilDestroyed() {
        makeAdmin();
        // create() runs only onCreate, so the receiver registration and keyguard handling must
        // happen there.
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create();
        // The lock held in mKeyguardLock is unwrapped to its shadow, so its enabled state can be
        // read before and after destroy.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(service.get().mKeyguardLock);
        assertFalse(keyguard.isEnabled());

        broadcast(screenOff);
        assertLockScreenStartedInNewTask();
        // Destroying the service must both unregister the screen-off receiver and re-enable the
        // keyguard it disabled.
        service.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
        assertTrue(keyguard.isEnabled());
    }

    @Test
    public void serviceShowsNothingDuringARingingCall() {
        makeAdmin();
        // The ringing state is set before the broadcast. A null next activity then shows that no
        // lock screen was started.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Robolectric.buildService(LockService.class).create();
        broadcast(screenOff);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceWithoutAdminStopsItself() {
        // makeAdmin is not called, so no admin is active and the service is expected to stop
        // itself during create.
        LockService service = Robolectric.buildService(LockService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
    }

    @Test
    public void bootWithAdminStartsLockScreenAndService() {
        makeAdmin();
        // After boot, the lock screen and LockService are checked in separate queues, one for
        // activities and one for services.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertLockScreenStartedInNewTask();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootWithoutAdminStopsService() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Without an admin, boot is expected to stop LockService instead of starting it, and to
        // start no activity.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unlockFinishesLockScreen() {
        // setup() runs create, start and resume, so the layout and unlockButton exist before the
        // click.
        ActivityController<LockScreen> lock = Robolectric.buildActivity(LockScreen.class).setup();
        lock.get().findViewById(R.id.unlockButton).performClick();
        // The click reaches finish(), which is seen here as isFinishing() returning true.
        assertTrue(lock.get().isFinishing());
    }
}
