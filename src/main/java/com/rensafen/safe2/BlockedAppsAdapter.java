/*
 * Shows one clickable icon for each app in the list given through setApps, taking each bitmap from
 * an LruCache keyed by package name that the caller fills with putInCache. A click stores the
 * app's package as "special_app", sets "special_guest" to true, and then passes the package name
 * to an optional listener. freeMemory recycles and evicts every cached bitmap.
 */
package com.rensafen.safe2;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Set;

public class BlockedAppsAdapter extends RecyclerView.Adapter<BlockedAppsAdapter.HolderView> {
    private LruCache<String,Bitmap> cache;
    public ArrayList<App> apps = new ArrayList<>();
    private appClickedInterface clickedInterface;
    public BlockedAppsAdapter(){
        // The cache holds one eighth of the heap limit, counted in kilobytes. With a 256 MB limit
        // that is 32768 KB, and a 64 by 64 ARGB_8888 icon takes 16 KB, so about 2048 icons fit
        // before the least recently used ones are dropped.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };

    }
    public void setClickedInterface(appClickedInterface clickedInterface){
        this.clickedInterface = clickedInterface;

    }
    public void putInCache(String package_name,Bitmap bitmap){
        cache.put(package_name,bitmap);

    }
    public void setApps(ArrayList<App> apps){
        this.apps = apps;
        notifyDataSetChanged();


    }
    @Override
    public HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because the parent is null, the root layout parameters from the XML are not applied.
        return new HolderView(LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_apps,null));
    }
    @Override
    public void onBindViewHolder(final HolderView holder, final int position) {
        holder.pic.setImageBitmap(cache.get(apps.get(position).getPackage_name())); //set bitmap in ImageView
        holder.pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("special_guest",true).commit(); //marks the user as a special guest
                editor.putString("special_app",apps.get(position).getPackage_name()).commit();//save package name of app clicked
                // Both preferences are committed before the listener runs, so the listener can
                // read them.
                if(clickedInterface != null) clickedInterface.onClick(apps.get(position).getPackage_name());//notify the listener of the clicked app

            }
        });

    }
    @Override
    public int getItemCount() {
        return apps.size();
    }
    public void freeMemory(){
        Set<String> keys = cache.snapshot().keySet();
        for(String key : keys){
            // Recycled bitmaps cannot be drawn again, so this call belongs after the icons are no
            // longer on screen.
            cache.get(key).recycle();//free up memory
        }
        cache.evictAll();//remove everything from the cache

    }
    class HolderView extends RecyclerView.ViewHolder{
        ImageView pic;
        public HolderView(View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.app_image);

        }
    }
    public interface appClickedInterface{
        void onClick(String package_name);

    }
}
