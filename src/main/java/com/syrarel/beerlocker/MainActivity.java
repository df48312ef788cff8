/*
 * Settings screen that first shows a privacy policy dialog, then either leads the user to grant
 * device admin rights or shows a toggle that turns the lock screen on or off. The toggle writes
 * "LockScreenEnabled" to the same preferences file that LockService reads, then restarts or stops
 * that service. onCreate and onResume both read the admin state, and configureSetupWizard uses it
 * to choose which views are visible.
 */
package com.syrarel.beerlocker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainActivity extends AppCompatActivity {
    Button continueButton;
    DevicePolicyManager policyManager;
    ComponentName adminReceiver;
    boolean admin;
    static String on;
    boolean isLockScreenEnabled;
    ToggleButton enableLockScreenToggleButton;
    public static final String PREFS_NAME = "BeerLockScreenPreferences";
    TextView instructions;
    TextView instructionsTitle;
    /**
     * Field initializers run when the object is constructed, so this holds the activity itself for
     * use inside the anonymous listeners below.
     */
    Context context = this;
    private static Tracker sTracker;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Showing the dialog does not block, so the layout and listeners are set up beneath it
        // while it is open.
        showPrivacyPolicy();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        continueButton = findViewById(R.id.continueButton);
        enableLockScreenToggleButton = findViewById(R.id.toggleButtonEnableLockScreen);
        instructions = findViewById(R.id.Instructions);
        instructionsTitle = findViewById(R.id.Instructions_Title);
        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminReceiver = new ComponentName(context, AdminReceiver.class);
        // Admin state is read here and again in onResume, so a declined admin request shows the
        // setup views again.
        admin = policyManager.isAdminActive(adminReceiver);
        isLockScreenEnabled = getSharedPreferences(PREFS_NAME,MODE_PRIVATE).getString("LockScreenEnabled", "Yes").equals("Yes");
        configureSetupWizard();
        enableLockScreenToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking saves "Yes" and restarts the service. Unchecking saves "no", stops the
                // service and points the user to the settings where admin rights are removed.
                if(isChecked){
                    enableLockScreen();
                    instructionsTitle.setVisibility(View.INVISIBLE);
                    instructions.setVisibility(View.INVISIBLE);
                }else{
                    // disableLockScreen fills in the admin-required texts; the lines below
                    // overwrite the title and instructions, so only its "Continue" button text
                    // remains.
                    disableLockScreen();
                    instructionsTitle.setVisibility(View.VISIBLE);
                    instructionsTitle.setText("Please note:");
                    instructions.setVisibility(View.VISIBLE);
                    instructions.setText("Beer Lock Screen has been turned off - to deactivate the application as a device admin go here: \n\nDevice Settings > Security > Device Administrators");
                }
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The admin request opens a system screen. The views below are switched at
                    // once; onResume switches them back if the user declines.
                    ComponentName admin = new ComponentName(getApplicationContext(),AdminReceiver.class);
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
                    startActivity(intent);
                    enableLockScreenToggleButton.setVisibility(View.VISIBLE);
                    instructionsTitle.setVisibility(View.INVISIBLE);
                    instructions.setVisibility(View.INVISIBLE);
                    continueButton.setVisibility(View.INVISIBLE);
            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();
        admin = policyManager.isAdminActive(adminReceiver);
        if (!admin) {
            configureSetupWizard();
        }
    }

    private void showLockScreenDisabledInfo() {
        instructionsTitle.setText("Device Administration Activation Required");
        instructions.setText("Beer Lock Screen requires the Device Administrator permission to enable it as a lock screen on your device. ");
        continueButton.setText("Continue");

    }


    /**
     * With admin, the toggle is shown and checked when the saved preference is "Yes"; it is never
     * unchecked here. Without admin, the toggle is hidden, and the instructions and Continue
     * button explain the permission.
     */
    private  void configureSetupWizard(){
        if(admin){
            enableLockScreenToggleButton.setVisibility(View.VISIBLE);
            if (isLockScreenEnabled){
                enableLockScreenToggleButton.setChecked(true);
            }
        }else{
            enableLockScreenToggleButton.setVisibility(View.INVISIBLE);
            instructionsTitle.setVisibility(View.VISIBLE);
            instructions.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.VISIBLE);
            showLockScreenDisabledInfo();
        }
    }

    /**
     * Stopping before starting makes the service run onCreate again, which rereads the value just
     * saved; starting a service that is already running would not call onCreate.
     */
    private void enableLockScreen() {
        SavePreference("LockScreenEnabled", "Yes");
        stopService(new Intent(MainActivity.this,
                LockService.class));
        startService(new Intent(MainActivity.this,
                LockService.class));
        Intent restoreIntent = new Intent();
        restoreIntent.setAction("com.androidfire.Restore_Pi");
        sendBroadcast(restoreIntent);
    }

    private void showPrivacyPolicy() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Privacy Policy");

        WebView wv = new WebView(this);
        wv.loadUrl("https://www.iubenda.com/privacy-policy/0000000");
        // Returning true after loading the URL in this view keeps link navigation inside the
        // dialog rather than handing it to another app.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        alert.setView(wv);
        // Declining closes the activity, so the settings screen cannot be used without agreeing.
        alert.setNegativeButton("Exit Application",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                        MainActivity.this.finish();
                    }
                });

        alert.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The tracker is created only after the user agrees; it sits in a static field, so
                // it outlives this activity, and each agreement replaces it and sends one screen
                // view.
                sTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
                sTracker.setScreenName("Settings-Screen");
                sTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

        });

        alert.show();
    }

    /**
     * Stopping the service runs its onDestroy, which removes the screen-off receiver and reenables
     * the system keyguard if registration had happened.
     */
    private void disableLockScreen() {
        SavePreference("LockScreenEnabled", "no");
        stopService(new Intent(MainActivity.this,
            LockService.class));
        showLockScreenDisabledInfo();

    }

    private void SavePreference(String key, String val) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        // commit writes synchronously, so the value is stored before enableLockScreen restarts the
        // service that reads it.
        editor.commit();
    }



}
