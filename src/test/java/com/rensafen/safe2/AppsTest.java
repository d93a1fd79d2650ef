/*
 * Robolectric tests for the blocked-app list as shown in GuestMode, in the SelectBlockedApps
 * dialog, and in BlockedAppsAdapter on its own. Before each test, three fake launcher apps are
 * installed and "com.c.gamma" is stored as the only blocked app, so lists load with one blocked
 * and two unblocked entries. The helpers wait for the asynchronous app load, force a fixed-size
 * layout so rows exist, and read a row's text whether it is a section header or an app. The
 * assertions pin down the sorted order, where checking an app moves it, and when the
 * comma-separated "blocked_apps" string is written.
 */
package com.rensafen.safe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensafen.safe2.activities.GuestMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Before
    public void installApps() {
        // The packages are listed out of label order, so the tests can see the sort: Alpha, Beta,
        // Gamma.
        String[][] apps = {{"com.b.beta", "Beta"}, {"com.a.alpha", "Alpha"}, {"com.c.gamma", "Gamma"}};
        for (String[] app : apps) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            // Gives each package a MAIN/LAUNCHER activity, the kind of entry a launcher-app query
            // returns.
            ComponentName main = new ComponentName(app[0], app[0] + ".Main");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        // The stored value is a comma-separated list of package names, as the later assertions
        // read it.
        preferences().edit().putString("blocked_apps", "com.c.gamma").commit();
    }

    // Lets the loader's thread finish and the list lay out.
    private static RecyclerView loaded(View root) throws InterruptedException {
        RecyclerView recycler = root.findViewById(R.id.apps);
        // Polls up to 250 times at 20 ms each, about five seconds, until the adapter has items.
        // The main looper runs in between, so results posted from the loader thread get delivered.
        // If nothing loads, the loop just ends and the assertions fail.
        for (int i = 0; i < 250 && recycler.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle lets any post queued during the last poll run before the list is used.
        ShadowLooper.idleMainLooper();
        return recycler;
    }

    private static View row(RecyclerView recycler, int position) {
        // A RecyclerView creates view holders only after measure and layout.
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and the
        // next line then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 320, 470);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView recycler, int position) {
        View row = row(recycler, position);
        TextView label = row.findViewById(R.id.label);
        // Header rows and app rows share one row layout. A label with positive height marks a
        // section header; otherwise the app name is read.
        return label.getLayoutParams().height > 0 ? label.getText().toString()
                : ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void guestModeListsBlockedAppsFirstAndSavesTheChecked() throws InterruptedException {
        ActivityController<GuestMode> controller = Robolectric.buildActivity(GuestMode.class).setup();
        RecyclerView recycler = loaded(controller.get().getWindow().getDecorView());
        // Five items: two section headers plus three apps, with the blocked section first.
        assertEquals(5, recycler.getAdapter().getItemCount());
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) shown[i] = text(recycler, i);
        assertEquals(Arrays.asList("Blocked Apps", "Gamma", "Unblocked Apps", "Alpha", "Beta"), Arrays.asList(shown));

        // Checking Beta at position 4 moves it into the blocked section after Gamma. The list
        // becomes: 0 header, 1 Gamma, 2 Beta, 3 "Unblocked Apps", 4 Alpha.
        row(recycler, 4).findViewById(R.id.checked).performClick();
        assertEquals("Beta", text(recycler, 2));
        assertEquals("Unblocked Apps", text(recycler, 3));

        // Nothing is saved on the click itself; pausing writes the blocked section in its shown
        // order, Gamma then Beta.
        controller.pause();
        assertEquals("com.c.gamma,com.b.beta", preferences().getString("blocked_apps", null));
    }

    @Test
    public void guestPinMustHaveFiveDigits() {
        GuestMode guest = Robolectric.setupActivity(GuestMode.class);
        shadowOf(guest).clickMenuItem(R.id.set_pin);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The AlertDialog's custom frame holds the PIN EditText as its first child.
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        EditText pin = (EditText) custom.getChildAt(0);

        // Four digits are rejected: the field is cleared, the dialog stays open and nothing is
        // stored. Five digits are saved and close the dialog.
        pin.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("", pin.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(preferences().contains("pin_guest"));

        pin.setText("12345");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("12345", preferences().getString("pin_guest", null));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void selectBlockedAppsSavesOnOkOnly() throws InterruptedException {
        MainActivity main = MainActivityTest.launch();
        String[] buttons = {"cancel", "ok"};
        // Cancel runs first, so the ok pass starts from the unchanged "com.c.gamma" that cancel
        // left behind.
        for (String button : buttons) {
            main.findViewById(R.id.blocked_apps).performClick();
            // Idling lets the fragment transaction from show() commit, so the fragment can be
            // found by its tag.
            ShadowLooper.idleMainLooper();
            View dialog = ((SelectBlockedApps) main.getSupportFragmentManager().findFragmentByTag("blocked_apps")).getView();
            RecyclerView recycler = loaded(dialog);
            // Alpha is at position 3 in both passes: 0 header, 1 Gamma, 2 header, 3 Alpha, 4 Beta.
            assertEquals("Alpha", text(recycler, 3));
            row(recycler, 3).findViewById(R.id.checked).performClick();
            dialog.findViewById(button.equals("ok") ? R.id.ok : R.id.cancel).performClick();
            ShadowLooper.idleMainLooper();
            // Cancel discards the checked Alpha, while ok appends it after Gamma.
            assertEquals(button.equals("ok") ? "com.c.gamma,com.a.alpha" : "com.c.gamma",
                    preferences().getString("blocked_apps", null));
        }
    }

    @Test
    public void blockedAppsAdapterShowsCachedIconsAndStoresTheTappedApp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        BlockedAppsAdapter adapter = new BlockedAppsAdapter();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The icon is cached before setApps, so binding Alpha's row finds it in the cache.
        adapter.putInCache("com.a.alpha", icon);
        final String[] clicked = new String[1];
        adapter.setClickedInterface(new BlockedAppsAdapter.appClickedInterface() {
            @Override
            public void onClick(String package_name) {
                clicked[0] = package_name;
            }
        });
        recycler.setAdapter(adapter);
        // The apps are given in the order Beta, Alpha, and position 1 is Alpha, the one with the
        // cached icon.
        adapter.setApps(new ArrayList<>(Arrays.asList(new App("Beta", "com.b.beta"), new App("Alpha", "com.a.alpha"))));

        ImageView pic = row(recycler, 1).findViewById(R.id.app_image);
        assertSame(icon, ((BitmapDrawable) pic.getDrawable()).getBitmap());
        // Tapping the icon stores "special_guest" as true and the package in "special_app", and
        // passes the package name to the click interface.
        pic.performClick();
        assertTrue(preferences().getBoolean("special_guest", false));
        assertEquals("com.a.alpha", preferences().getString("special_app", null));
        assertEquals("com.a.alpha", clicked[0]);
    }
}
