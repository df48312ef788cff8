/*
 * Robolectric tests for MainActivity's flow. The activity is launched through the manifest's
 * launcher intent and first shows a privacy dialog. Agreeing to it logs one screen view, and
 * exiting finishes the activity. After agreeing, the screen depends on whether AdminReceiver is an
 * active admin. The lock toggle writes "LockScreenEnabled" into the "BeerLockScreenPreferences"
 * file and stops or restarts LockService. Analytics is checked through log lines tagged
 * "Analytics", which Tracker.send writes with the tracker's current screen name.
 */
package com.syrarel.beerlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed this file before launch and read it after toggling, so its name and mode must
     * match what the activity uses.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BeerLockScreenPreferences", Context.MODE_PRIVATE);

    /** Starts the activity that the manifest names for the launcher intent. */
    private MainActivity launch() throws Exception {
        // The launcher intent is resolved from the manifest, so the test also proves that
        // MainActivity is the declared entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs through resume, so the privacy dialog is already showing. The cast fails if
        // the launcher names a different activity.
        return (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();
    }

    /**
     * Clicks Agree and idles the looper, so the dialog's posted handling completes before callers
     * inspect the activity's views.
     */
    private MainActivity agreed() throws Exception {
        MainActivity activity = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void makeAdmin() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    @Test
    public void privacyDialogShowsPolicyAndAgreeSendsOneScreenView() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Privacy Policy", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog's custom-view container holds the policy WebView as its first child.
        // getLastLoadedUrl reports what was loaded into it.
        WebView policy = (WebView) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("https://www.iubenda.com/privacy-policy/0000000", shadowOf(policy).getLastLoadedUrl());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal and the analytics send posted by the click run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        // Exactly one hit is expected, logged by Tracker.send with the screen name that was set
        // before sending.
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).msg.contains("screen=Settings-Screen"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitClosesDialogAndFinishes() throws Exception {
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is Exit. It must finish the activity and log no analytics hit.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
    }

    @Test
    public void withoutAdminContinueAsksForDeviceAdmin() throws Exception {
        MainActivity activity = agreed();
        // With no active admin, the toggle is hidden and the instructions explain that activation
        // is needed.
        assertEquals(View.INVISIBLE, activity.enableLockScreenToggleButton.getVisibility());
        assertEquals("Device Administration Activation Required", activity.instructionsTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.instructions.getVisibility());
        assertEquals(View.VISIBLE, activity.continueButton.getVisibility());
        assertEquals("Continue", activity.continueButton.getText().toString());

        activity.continueButton.performClick();
        // Continue is expected to start the system's add-device-admin request, naming this app's
        // AdminReceiver in the extra.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // After the request, the views swap: the toggle is shown and the instruction title, text
        // and button are hidden.
        assertEquals(View.VISIBLE, activity.enableLockScreenToggleButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.instructionsTitle.getVisibility());
        assertEquals(View.INVISIBLE, activity.instructions.getVisibility());
        assertEquals(View.INVISIBLE, activity.continueButton.getVisibility());
    }

    @Test
    public void withAdminToggleIsCheckedWhenPreferenceIsMissing() throws Exception {
        // The admin is made active before launch, so the activity finds it when the dialog is
        // agreed.
        makeAdmin();
        MainActivity activity = agreed();
        assertEquals(View.VISIBLE, activity.enableLockScreenToggleButton.getVisibility());
        // A missing preference counts as enabled, so the toggle starts checked.
        assertTrue(activity.enableLockScreenToggleButton.isChecked());
    }

    @Test
    public void switchingOnFromNoStoresYesAndRestartsService() throws Exception {
        makeAdmin();
        // commit() writes synchronously, so "no" is stored before launch and the toggle starts
        // unchecked.
        prefs.edit().putString("LockScreenEnabled", "no").commit();
        MainActivity activity = agreed();
        assertFalse(activity.enableLockScreenToggleButton.isChecked());

        activity.enableLockScreenToggleButton.performClick();
        // The stored values are exact strings: switching on writes "Yes" with a capital letter,
        // and switching off writes "no" in lower case.
        assertEquals("Yes", prefs.getString("LockScreenEnabled", null));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A restart appears as one entry in the stopped-service queue and one in the
        // started-service queue.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.instructions.getVisibility());
    }

    @Test
    public void switchingOffStoresNoStopsServiceAndShowsNote() throws Exception {
        makeAdmin();
        MainActivity activity = agreed();
        // With the preference missing, the toggle starts checked, so one click switches it off.
        activity.enableLockScreenToggleButton.performClick();
        assertEquals("no", prefs.getString("LockScreenEnabled", null));
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.instructionsTitle.getVisibility());
        assertEquals("Please note:", activity.instructionsTitle.getText().toString());
        // The note tells the user where in device settings the admin can be turned off.
        assertTrue(activity.instructions.getText().toString().contains("Device Settings > Security > Device Administrators"));
    }
}
