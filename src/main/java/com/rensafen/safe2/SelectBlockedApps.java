/*
 * Dialog that lets the user pick which apps to block. An AppsLoader fills the AppsAdapter's icon
 * cache as it scans and then hands over the sorted list, after which the progress bar is
 * collapsed. The OK button joins the selected package names with commas and writes them to the
 * "blocked_apps" preference. AppsLoader and AppsAdapter read that same key when marking apps as
 * blocked. Cancel closes the dialog and leaves the preference as it was.
 */
package com.rensafen.safe2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class SelectBlockedApps extends DialogFragment {
    private AppsAdapter adapter;
    private ProgressBar bar;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_guest_apps,container,false);
        RecyclerView recycler = view.findViewById(R.id.apps);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        adapter = new AppsAdapter(getContext());
        recycler.setAdapter(adapter);
        // If a loader with id 1 already exists, the loader manager reuses it instead of creating
        // another.
        getLoaderManager().initLoader(1,null,new AppLoadCallbacks());//setup a loader
        // A window feature has to be requested before the dialog gets its content view, which is
        // why this is done here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);//remove dialog title
        Button ok = view.findViewById(R.id.ok);
        Button cancel = view.findViewById(R.id.cancel);

        bar = view.findViewById(R.id.load);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = "";
                //get the selected apps in the apps adapter and generate a string separated by a comma ',' for shared preferences
                ArrayList<App> apps = adapter.getSelectedApps();
                if(apps.size() > 0){
                    for(App app : apps){
                        result += app.getPackage_name() + ",";

                    }
                    // Drops the trailing comma: selecting com.a and com.b builds "com.a,com.b,"
                    // and then "com.a,com.b". With nothing selected the stored string stays empty,
                    // which the readers treat as no blocked apps.
                    result = result.substring(0,result.length() - 1);

                }
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                settings.edit().putString("blocked_apps",result).commit();
                dismiss();//close dialog

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();//close dialog
            }
        });


        return view;

    }

    public class AppLoadCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<App>> {

        @Override
        public Loader<ArrayList<App>> onCreateLoader(int id, Bundle args) {
            // The one-argument constructor keeps the icons at 64 pixels.
            AppsLoader loader = new AppsLoader(getContext());
            loader.setIconLoadedInterface(new AppsLoader.onIconLoadedInterface() {
                @Override
                public void onIconLoaded(Bitmap icon, String package_name) {
                    // This runs during loadInBackground, before onLoadFinished, so the icons are
                    // already cached by the time setApps binds the rows.
                    adapter.putInCache(package_name,icon);//the cache should contain images of apps as they are loaded
                }
            });
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<App>> loader, ArrayList<App> data) {
            adapter.setApps(data);//update the adapter with data from loader
            bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0)); //shrink the progressbar as it is no longer needed


        }

        @Override
        public void onLoaderReset(Loader<ArrayList<App>> loader) {
            loader.reset();
        }
    }


}
