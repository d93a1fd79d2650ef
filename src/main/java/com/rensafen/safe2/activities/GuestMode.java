/*
 * Lists apps in a RecyclerView from an AppsLoader and keeps the selected ones. Each time the
 * screen pauses, it saves their package names as one comma-separated string under "blocked_apps".
 * AppLoadCallbacks builds the loader, forwards each loaded icon into the adapter's cache, and
 * swaps the progress bar for the list once data arrives. The options menu sets a five-character
 * guest pin stored under "pin_guest".
 */
package com.rensafen.safe2.activities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rensafen.safe2.App;
import com.rensafen.safe2.AppsAdapter;
import com.rensafen.safe2.AppsLoader;
import com.rensafen.safe2.R;

import java.util.ArrayList;

public class GuestMode extends AppCompatActivity{

    private RecyclerView recycler;
    private AppsAdapter adapter;
    private ProgressBar bar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_mode);

        recycler = findViewById(R.id.apps);
        recycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new AppsAdapter(this);
        recycler.setAdapter(adapter);


        getSupportActionBar().setTitle("Guest Mode");
        // Loader id 0 with LoaderManager means an existing loader is reused across configuration
        // changes instead of loading again.
        getSupportLoaderManager().initLoader(0, null, new AppLoadCallbacks());
        bar = findViewById(R.id.load);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Package names are joined with a trailing comma and the last one is then cut off. For
        // example, "a" and "b" give "a,b," and then "a,b". No selection stores an empty string.
        String result = "";
        ArrayList<App> apps = adapter.getSelectedApps();
        if(apps.size()>0){
            for(App app : apps){
                result += app.getPackage_name() + ",";
            }
            result = result.substring(0, result.length()-1);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This runs on every pause, so the stored list always reflects the current adapter
        // selection, including clearing it.
        preferences.edit().putString("blocked_apps",result).commit();
    }

    public class AppLoadCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<App>>{

        @Override
        public Loader<ArrayList<App>> onCreateLoader(int id, Bundle args) {
            AppsLoader loader = new AppsLoader(GuestMode.this);
            loader.setIconLoadedInterface(new AppsLoader.onIconLoadedInterface() {
                @Override
                public void onIconLoaded(Bitmap icon, String package_name) {
                    // Icons arrive one at a time from the loader and are cached in the adapter by
                    // package name.
                    adapter.putInCache(package_name, icon);
                }
            });
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<App>> loader, ArrayList<App> data) {
            adapter.setApps(data);
            // A zero height with zero weight collapses the progress bar, and the list is then
            // given the full space.
            bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0));
            recycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<App>> loader) {
            loader.reset();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guest_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.set_pin:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final EditText editText = new EditText(this);
                editText.setHint("Pin should be of length 5");
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                // A null listener still creates the positive button. Its real handler is set after
                // show, because the default handler would close the dialog even on invalid input.
                builder.setView(editText).setTitle("Set Pin").setPositiveButton("OK",null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // getButton only returns the button once the dialog is shown, so this must follow
                // show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the length is checked: any other length empties the field and keeps
                        // the dialog open. Phone input also allows characters such as + or # to be
                        // entered.
                        if(editText.getText().toString().length()!=5){
                            editText.setText("");
                        }
                        else{
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GuestMode.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("pin_guest",editText.getText().toString()).commit();
                            dialog.dismiss();
                        }
                    }
                });
                break;
        }

        // true is returned for every item, so no menu item falls through to the superclass.
        return true;
    }
}
