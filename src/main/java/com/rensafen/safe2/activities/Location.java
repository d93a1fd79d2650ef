/*
 * Edits the settings for sending location by email: a switch stored under "send_email_toggle" that
 * needs the fine location permission, and a recipient address stored under "email". The address
 * field is only editable after the edit view is tapped. Saving validates the address against
 * Patterns.EMAIL_ADDRESS and locks the field again, and an invalid address shows a dialog instead.
 */
package com.rensafen.safe2.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rensafen.safe2.R;

public class Location extends AppCompatActivity {

    Switch send_email_toggle;
    SharedPreferences preferences;
    TextView edit;
    /**
     * Request code that matches the location permission request with its result.
     */
    private int LOCATION_REQUEST_CODE = 12123;
    private EditText edittext;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        getSupportActionBar().setTitle("Location");

        edittext = findViewById(R.id.receiver_email);
        edit = findViewById(R.id.edit_email);
        save = findViewById(R.id.send);
        send_email_toggle = findViewById(R.id.send_email_toggle);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A saved address appears only as a hint, so the field's text stays empty until the user
        // types a new one.
        if(!preferences.getString("email","").equals("")){
            edittext.setHint(preferences.getString("email",""));
        }

        // State is restored before the listener is attached, so this does not write the preference
        // again.
        if(preferences.getBoolean("send_email_toggle",false)){
            send_email_toggle.setChecked(true);
            send_email_toggle.setText("On");
        }

        send_email_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Committed before the permission outcome is known. A refusal unchecks the switch,
                // which runs this listener again with false and shows "Off".
                preferences.edit().putBoolean("send_email_toggle", isChecked).commit();

                if(isChecked){
                    if (ContextCompat.checkSelfPermission(Location.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        send_email_toggle.setText("On");
                    }
                    else {
                        grant_location_permission();
                    }
                }
                else{
                    send_email_toggle.setText("Off");
                }

            }
        });


        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Enabling the field and the save button together opens the edit. Saving a valid
                // address disables both again.
                edittext.setEnabled(true);
                edittext.setSelected(true);
                save.setEnabled(true);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On an invalid address the field and button stay enabled, so the user can correct
                // it and retry.
                if(isEmailValid(edittext.getText().toString())){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("email", edittext.getText().toString()).commit();
                    edittext.setEnabled(false);
                    save.setEnabled(false);
                    Toast.makeText(Location.this, "Email saved", Toast.LENGTH_SHORT).show();
                }
                else{
                    new AlertDialog.Builder(Location.this)
                            .setTitle("Incorrect Email")
                            .setMessage("Please enter a valid email address")
                            .setPositiveButton("ok",null)
                            .show();
                }
            }
        });


    }

    /**
     * matches() requires the whole text to be an address, so surrounding text or an empty string
     * fails.
     */
    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void grant_location_permission(){
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                LOCATION_REQUEST_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty grantResults means the request was cancelled and the switch is left as it is.
        // Only one permission is requested, so index 0 holds its result.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length>0) {

            if (grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                send_email_toggle.setText("On");
            }
            else {
                // Unchecking triggers the switch listener, which stores false and shows "Off".
                send_email_toggle.setChecked(false);
            }
        }
    }
}
