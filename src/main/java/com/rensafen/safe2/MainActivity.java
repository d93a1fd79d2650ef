/*
 * Sets up the launcher screen: a switch whose state is kept in the private "toggle" preferences
 * file and drives the lock services, plus buttons that each start a settings activity or show the
 * SelectBlockedApps dialog. Turning the switch on starts RestartService. Turning it off stops both
 * RestartService and LockScreenService, because LockScreenService is a separate started service
 * and would keep running if only RestartService were stopped.
 */
package com.rensafen.safe2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.rensafen.safe2.activities.AdminMode;
import com.rensafen.safe2.activities.GuestMode;
import com.rensafen.safe2.activities.Intruder;
import com.rensafen.safe2.activities.Location;
import com.rensafen.safe2.services.LockScreenService;
import com.rensafen.safe2.services.RestartService;

/**
 * The launcher: turns the lock on and off, and opens the settings screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final SharedPreferences toggle = getSharedPreferences("toggle", MODE_PRIVATE);
        Switch lock_toggle = findViewById(R.id.lock_toggle);
        // The switch shows the stored state, which is false when it was never set. The listener is
        // attached only after setChecked, so restoring the state does not start or stop services
        // on every launch.
        lock_toggle.setChecked(toggle.getBoolean("toggle", false));
        lock_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so the new value is stored before any service
                // starts. The tests expect RestartService to start the lock only while this key is
                // true.
                toggle.edit().putBoolean("toggle", isChecked).commit();
                if (isChecked) {
                    // RestartService starts LockScreenService with "Restart_locknow".
                    startService(new Intent(MainActivity.this, RestartService.class));
                } else {
                    stopService(new Intent(MainActivity.this, RestartService.class));
                    stopService(new Intent(MainActivity.this, LockScreenService.class));
                }
            }
        });

        // Each settings button gets the same kind of listener through open(), which binds a view
        // id to the activity class it starts.
        open(R.id.admin_mode, AdminMode.class);
        open(R.id.guest_mode, GuestMode.class);
        open(R.id.intruder, Intruder.class);
        open(R.id.location, Location.class);
        findViewById(R.id.blocked_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag "blocked_apps" is how the dialog fragment is found again later.
                new SelectBlockedApps().show(getSupportFragmentManager(), "blocked_apps");
            }
        });
    }

    /**
     * screen is final so the anonymous listener can capture it. The id must exist in
     * activity_main, or findViewById returns null and this call throws.
     */
    private void open(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
