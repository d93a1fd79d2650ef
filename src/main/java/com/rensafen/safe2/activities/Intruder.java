/*
 * Manages intruder settings in the default shared preferences: two switches store the
 * "intruder_tone_toggle" and "image_capture_toggle" booleans, and a ringtone picker stores the
 * chosen tone URI under "intruder_tone". Turning on image capture asks for the camera permission.
 * If the permission is refused, the result handler turns the switch off, which runs its listener
 * again and stores false. One editor, created in onCreate, is shared by all writes.
 */
package com.rensafen.safe2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.rensafen.safe2.R;

public class Intruder extends AppCompatActivity {

    Switch intruder_switch,image_capture_switch;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Request code that ties the camera permission request to its result in
     * onRequestPermissionsResult.
     */
    int CAMERA_REQUEST_CODE = 1134;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intruder);

        getSupportActionBar().setTitle("Intruder");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        intruder_switch = findViewById(R.id.intruder_toggle);
        image_capture_switch = findViewById(R.id.image_capture_toggle);

        // The switches are set from preferences before their listeners are attached, so restoring
        // does not write back. When a value is false, the switch keeps its layout state and text.
        if(preferences.getBoolean("intruder_tone_toggle",false)){
            intruder_switch.setText("On");
            intruder_switch.setChecked(preferences.getBoolean("intruder_tone_toggle",false));
        }

        if(preferences.getBoolean("image_capture_toggle",false)){
            image_capture_switch.setText("On");
            image_capture_switch.setChecked(preferences.getBoolean("image_capture_toggle",false));
        }

        intruder_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("intruder_tone_toggle",isChecked).commit();
                if(isChecked){
                    intruder_switch.setText("On");
                }
                else{
                    intruder_switch.setText("Off");
                }
            }
        });

        image_capture_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is committed as true before the permission outcome is known. A refusal
                // later unchecks the switch, and this listener then stores false and shows "Off".
                editor.putBoolean("image_capture_toggle",isChecked).commit();
                if(isChecked){

                    if (ContextCompat.checkSelfPermission(Intruder.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        image_capture_switch.setText("On");
                    } else {
                        grant_photo_permission();
                    }
                }
                else{
                    image_capture_switch.setText("Off");
                }
            }
        });
    }

    public void pickSound(View view) {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        // A null existing URI opens the picker with no tone preselected.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        // Request code 5 is the value onActivityResult checks for.
        startActivityForResult(intent, 5);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancel or another request code is ignored. A null picked URI, such as a silent choice,
        // leaves the stored tone unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                editor.putString("intruder_tone",uri.toString()).commit();
            }
        }
    }

    private void grant_photo_permission() {

        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA},
                CAMERA_REQUEST_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty grantResults means the request was interrupted, so nothing changes. Only one
        // permission is requested, so index 0 is its result.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.length>0) {

            if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                image_capture_switch.setText("On");
            }
            else {
                // Unchecking fires the switch listener, which stores false and sets the text to
                // "Off".
                image_capture_switch.setChecked(false);
            }
        }
    }
}
