/*
 * Builds, off the main thread, the list of installed apps that have a launch intent, drawing each
 * app's icon into a square bitmap and passing it to an optional listener as it goes. After the
 * scan it reads the comma-separated "blocked_apps" preference into blocked_apps. It then sorts the
 * list with AppComparator, which calls appIsBlocked, so blocked apps come first and each group is
 * ordered by label. blocked_apps is only assigned in loadInBackground, so the comparator and
 * appIsBlocked rely on that method having run.
 */
package com.rensafen.safe2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsLoader extends AsyncTaskLoader<ArrayList<App>> {
    /**
     * Edge length in pixels of every icon bitmap; SelectBlockedApps uses the one-argument
     * constructor, so its icons are 64 pixels.
     */
    private int icon_size = 64; //size of bitmaps in each item
    private onIconLoadedInterface iconLoadedInterface;
    public String[] blocked_apps;
    public AppsLoader(Context context){
        super(context);

    }
    public AppsLoader(Context context,int icon_size){
        super(context);
        this.icon_size = icon_size;//set size of bitmaps

    }
    public void setIconLoadedInterface(onIconLoadedInterface iconLoadedInterface){
        this.iconLoadedInterface = iconLoadedInterface;

    }
    @Override
    protected void onStartLoading() {
        // Starts a new scan every time the loader starts, rather than reusing an earlier result.
        forceLoad();
    }
    @Override
    public ArrayList<App> loadInBackground() {
        PackageManager manager = getContext().getPackageManager();
        List<ApplicationInfo> all_apps = manager.getInstalledApplications(0);
        ArrayList<App> launch_apps = new ArrayList<>();
        for(ApplicationInfo info : all_apps){
            // Apps that cannot be launched are left out, and so are apps whose label is "safe" in
            // any letter case.
            if(manager.getLaunchIntentForPackage(info.packageName) == null //check to ensure that the apps can be started through an intent
                     || info.loadLabel(manager).toString().toLowerCase().equals("safe")) continue;//some apps have no intent for launching
            Drawable draw = manager.getApplicationIcon(info);
            draw.setBounds(0,0,icon_size,icon_size);
            Bitmap icon = Bitmap.createBitmap(icon_size,icon_size, Bitmap.Config.ARGB_8888);
            draw.draw(new Canvas(icon));
            // The listener receives each icon before the App is added to the list, while still on
            // the loader's worker thread.
            if(iconLoadedInterface != null) iconLoadedInterface.onIconLoaded(icon,info.packageName);
            launch_apps.add(new App(info.loadLabel(manager).toString(),info.packageName));

        }
        String blocked_apps_str = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("blocked_apps","");
        if(blocked_apps_str.equals("")){
            blocked_apps = new String[0];
        }else{
            blocked_apps = blocked_apps_str.split(",");//this has been saved as a string in shared preferences

        }

        // Putting blocked apps at the front lets AppsAdapter.setApps count them from the top of
        // the list. Example: a blocked "Maps" against an unblocked "Camera" gives -1, so Maps
        // comes first despite the name order.
        Collections.sort(launch_apps,new AppComparator());
        return launch_apps;

    }
    public class AppComparator implements Comparator<App> {
        @Override
        public int compare(App o1, App o2) {
            boolean app1_blocked = appIsBlocked(o1); //check if app is blocked or not
            boolean app2_blocked = appIsBlocked(o2);

            if(app1_blocked && !app2_blocked){
                return -1;

            }else if(app2_blocked && !app1_blocked){
                return 1;

            }else{
                return o1.getName().compareTo(o2.getName());

            }
        }
    }
    public boolean appIsBlocked(App app){
        boolean blocked = false;
        for(String blocked_app : blocked_apps){
            if(blocked_app.equals(app.getPackage_name())){
                blocked = true;
                break;

            }

        }
        return blocked;

    }
    public interface onIconLoadedInterface{
        void onIconLoaded(Bitmap icon,String package_name);

    }


}
