/*
 * Shows the lock screen layout and finishes the activity when the unlock button is clicked.
 * Nothing is stored, and no check is made before it closes.
 */
package com.syrarel.beerlocker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class LockScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        findViewById(R.id.unlockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
