/*
 * Shows a message saying that the app named in the "app_name" intent extra has stopped working,
 * and closes itself when the ok view is tapped. If the extra is absent, the message shows the word
 * "null" in place of the name.
 */
package com.rensafen.safe2.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.rensafen.safe2.R;

public class AppNotResponding extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String app_name = getIntent().getStringExtra("app_name");

        setContentView(R.layout.app_not_responding);

        TextView message = findViewById(R.id.message);
        message.setText("Unfortunately, " + app_name + " has stopped working." );

        TextView ok = findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
