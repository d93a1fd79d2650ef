package com.rensafen.safe2;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a header row, the blocked apps, a second header row, then the unblocked apps. "apps" and
 * "selected" are parallel lists and must always be changed together.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.HolderView> {
    private Context context;

    private ArrayList<App> apps = new ArrayList<>();
    private LruCache<String,Bitmap> cache;
    private ArrayList<Boolean> selected = new ArrayList<>();
    int no_of_blocked_apps = 0;
    /**
     * Converted to pixels in the constructor, e.g. density 2.0 gives 64 px. The same height is
     * used for header rows and app rows.
     */
    int size = 32; // default size of the recyclerview rows, 32 dp
    public AppsAdapter(Context context){
        size = (int) (32 * context.getResources().getDisplayMetrics().density);
        this.context = context;
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };

    }
    // load the apps into the recyclerview as from the AppLoader class
    public void setApps(ArrayList<App> apps){
        // The first no_of_blocked_apps checks below assume blocked apps come first in the list, as
        // AppsLoader sorts them.
        this.apps = apps;
        no_of_blocked_apps = 0;
        /*get the apps that were once blocked before and display them at the top of the recyclerview*/
        String blocked_apps_str = PreferenceManager.getDefaultSharedPreferences(context).getString("blocked_apps","");
        String[] blocked_apps;
        // Splitting an empty string would give one empty entry, so an empty preference is treated
        // as no blocked apps.
        if(blocked_apps_str.equals("")){
            blocked_apps = new String[0];
        }else{
            blocked_apps = blocked_apps_str.split(",");//blocked apps is comma separated in Shared Preferences because an array cant be used there

        }
        // get the number of apps blocked in order to position each appropriately
        for(App app : this.apps){
            boolean blocked = false;
            // The break means duplicate names in the preference still count each app only once.
            for(String blocked_app : blocked_apps){
                if(blocked_app.equals(app.getPackage_name())){
                    blocked = true;
                    break;

                }

            }
            if(blocked)no_of_blocked_apps++;

        }
        selected = new ArrayList<>(Collections.nCopies(this.apps.size(),false));//by default no of the apps should be selelected
        // This works only because blocked apps sit at indices 0..no_of_blocked_apps-1.
        for(int i = 0 ; i < no_of_blocked_apps ; i++){
            selected.set(i,true);//auto cjeck the apps that are blocked before

        }
        notifyDataSetChanged();//load the apps into the recyclerview

    }

    public void setSelected(int pos,boolean checked){
        selected.set(pos,checked);//state will alter as user checks or unchecks apps

    }
    public App getItem(int pos){
        return apps.get(pos);//get an item at a position in the recyclerview

    }
    public ArrayList<App> getSelectedApps(){
        ArrayList<App> selectedApps = new ArrayList<>();
        for(int i = 0 ; i < apps.size() ; i++){
            if(selected.get(i)){
                selectedApps.add(apps.get(i));

            }

        }
        return selectedApps;//get apps which are selected or blocked

    }
    public void putInCache(String package_name,Bitmap icon){
        cache.put(package_name,icon);//put bitmaps into cache

    }

    @Override
    public AppsAdapter.HolderView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HolderView(LayoutInflater.from(parent.getContext()).inflate(R.layout.apps_list_item,parent,false));
    }


    @Override
    public void onBindViewHolder(AppsAdapter.HolderView holder, final int position) {
        // Adapter position 0 and position no_of_blocked_apps + 1 are the two header rows.
        if(position != 0 && position != no_of_blocked_apps + 1){ //the first and middle views should be fixed with text for "Blocked Apps" and "UnBlocked Apps"
            holder.label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0));//shrink the label as it is not needed here
            holder.app_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,size));//expand the app row
            int pos_i;
            //calculate position for a view in list excluding the two label views
            if(position <= no_of_blocked_apps){
                pos_i = position - 1;
            }else{
                pos_i = position - 2;

            }
            final int pos = pos_i; //need not change the variable position
            ImageView icon = holder.itemView.findViewById(R.id.icon);
            TextView name = holder.itemView.findViewById(R.id.name);
            CheckBox check = holder.itemView.findViewById(R.id.checked);

            name.setText(apps.get(pos).getName());
            icon.setImageBitmap(cache.get(apps.get(pos).getPackage_name()));
            check.setChecked(selected.get(pos));
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //when app is clicked move it to the top of the recyclerview or move it back to the bottom
                    // in order to position apps according to the number of blocked apps
                    selected.set(pos,((CheckBox) v).isChecked());
                    if(selected.get(pos)){

                        // A newly checked app comes from the unblocked part, so its index is at
                        // least no_of_blocked_apps. The insert index is therefore not shifted by
                        // the remove.
                        boolean checked = selected.remove(pos);
                        App app = apps.remove(pos);
                        apps.add(no_of_blocked_apps,app);
                        selected.add(no_of_blocked_apps,checked);
                        no_of_blocked_apps++;//increase the number of apps blocked as an app is added to the top
                        // Every header and row position after the moved app changes, so the whole
                        // list is rebound.
                        notifyDataSetChanged();

                    }else{
                        // An unchecked app goes to the end of the list, not back to its sorted
                        // place.
                        boolean checked = selected.remove(pos);
                        App app = apps.remove(pos);
                        apps.add(app);
                        selected.add(checked);
                        no_of_blocked_apps--;//decrease the number fo apps blocked as an app is moved from the top
                        notifyDataSetChanged();

                    }

                }
            });

        }else{
            holder.label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,size));
            holder.app_holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0));
            if(position == 0){
                holder.label.setText("Blocked Apps");

            }else{
                holder.label.setText("Unblocked Apps");

            }

        }


    }

    @Override
    public int getItemCount() {
        // With no apps, neither header row is shown.
        return apps.size() == 0 ? 0 : apps.size() + 2; // two extra views hold the text for "Blocked Apps" and "Unblocked Apps"

    }

    public class HolderView extends RecyclerView.ViewHolder{
        ImageView icon;
        TextView name,label;
        CheckBox check;
        LinearLayout app_holder;
        public HolderView(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            check = itemView.findViewById(R.id.checked);
            label = itemView.findViewById(R.id.label);
            app_holder = itemView.findViewById(R.id.app_holder);
        }
    }


}
