/*
 * Lets the user set how the admin pin is derived by storing a pattern tag under
 * "pin_pattern_admin" and an offset from 0 to 100 under "offset_admin" in the default shared
 * preferences. onCreate reads both back to restore the screen, and the offset dialog and
 * pin_selected write them again. The pattern choices are spread over two RadioGroups, and
 * listener1 and listener2 clear the other group so at most one button appears checked across both.
 */
package com.rensafen.safe2.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.rensafen.safe2.R;

public class AdminMode extends AppCompatActivity {

    RadioGroup pinTypeGroup1;
    RadioGroup pinTypeGroup2;

    TextView offset;
    RelativeLayout offset_holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_mode);

        getSupportActionBar().setTitle("Admin Mode");
        pinTypeGroup1 = findViewById(R.id.pin_type_1);
        pinTypeGroup2 = findViewById(R.id.pin_type_2);

        // Both groups start empty so that only the stored pattern's button ends up checked by the
        // switch below.
        pinTypeGroup1.clearCheck();
        pinTypeGroup2.clearCheck();

        // The listeners are attached before the stored choice is restored, so the setChecked calls
        // below also clear the opposite group.
        pinTypeGroup1.setOnCheckedChangeListener(listener1);
        pinTypeGroup2.setOnCheckedChangeListener(listener2);

        offset = findViewById(R.id.offset);
        offset_holder = findViewById(R.id.offset_holder);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        offset.setText(String.valueOf(preferences.getInt("offset_admin",0)));

        // With nothing stored, "HH:mm" is used and choice_1 is checked. A stored value matching no
        // case leaves both groups unchecked.
        String pin_pattern = preferences.getString("pin_pattern_admin","HH:mm");

        switch(pin_pattern){
            case "reverse_date":
                ((RadioButton)findViewById(R.id.choice_5)).setChecked(true);
                break;
            case "reverse_time":
                ((RadioButton)findViewById(R.id.choice_2)).setChecked(true);
                break;
            case "HH:mm":
                ((RadioButton)findViewById(R.id.choice_1)).setChecked(true);
                break;
            case "mm:HH":
                ((RadioButton)findViewById(R.id.choice_3)).setChecked(true);
                break;
            case "dd:HH:mm":
                ((RadioButton)findViewById(R.id.choice_4)).setChecked(true);
                break;
            case "mm:HH:dd":
                ((RadioButton)findViewById(R.id.choice_6)).setChecked(true);
                break;
        }

        offset_holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker wheel runs from 0 to 100 and wraps, so scrolling past 100 returns to
                // 0. It always opens at 0 rather than at the saved offset.
                final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(AdminMode.this)
                        .minValue(0)
                        .maxValue(100)
                        .defaultValue(0)
                        .backgroundColor(Color.WHITE)
                        .separatorColor(Color.TRANSPARENT)
                        .textColor(Color.BLACK)
                        .textSize(20)
                        .enableFocusability(false)
                        .wrapSelectorWheel(true)
                        .build();

                new AlertDialog.Builder(AdminMode.this)
                        .setTitle("Offset")
                        .setView(numberPicker)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AdminMode.this);
                                SharedPreferences.Editor editor = preferences.edit();
                                // commit writes synchronously. The label is then set to the same
                                // picker value, so the screen and the stored offset agree.
                                editor.putInt("offset_admin",numberPicker.getValue()).commit();
                                offset.setText(String.valueOf(numberPicker.getValue()));
                            }
                        }).show();

            }
        });
    }

    public void pin_selected(View view) {

        // The clicked view's tag must be a String holding one of the pattern values the switch in
        // onCreate recognises, or the choice cannot be restored later.
        String pattern = (String) view.getTag();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pin_pattern_admin",pattern).commit();
    }


    /**
     * Checking a button in group 1 clears group 2. listener2 is detached during the clear so the
     * clear cannot call back into it, then it is reattached.
     */
    private RadioGroup.OnCheckedChangeListener listener1 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // A checkedId of -1 means the group was cleared, so it is ignored and no clear can
            // cascade into another.
            if(checkedId != -1){
                pinTypeGroup2.setOnCheckedChangeListener(null);
                pinTypeGroup2.clearCheck();
                pinTypeGroup2.setOnCheckedChangeListener(listener2);
            }
        }
    };

    /**
     * Mirror of listener1: checking a button in group 2 clears group 1 while listener1 is
     * detached.
     */
    private RadioGroup.OnCheckedChangeListener listener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(checkedId != -1){
                pinTypeGroup1.setOnCheckedChangeListener(null);
                pinTypeGroup1.clearCheck();
                pinTypeGroup1.setOnCheckedChangeListener(listener1);
            }
        }
    };

}
