/*
 * Robolectric tests for MainActivity. The activity is started through the package's launcher
 * intent, which also checks that the manifest names MainActivity as the launcher. One test clicks
 * each button and reads the next started activity, in the same order as the buttons and screens
 * arrays. The other test flips the switch and checks the stored "toggle" value and which services
 * were started and stopped.
 */
package com.rensafen.safe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.rensafen.safe2.activities.AdminMode;
import com.rensafen.safe2.activities.GuestMode;
import com.rensafen.safe2.activities.Intruder;
import com.rensafen.safe2.activities.Location;
import com.rensafen.safe2.services.LockScreenService;
import com.rensafen.safe2.services.RestartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity is MAIN/LAUNCHER, and the next
        // line then throws.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start and resume, so the listeners are attached before any click.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = launch();
        int[] buttons = {R.id.admin_mode, R.id.guest_mode, R.id.intruder, R.id.location};
        Class<?>[] screens = {AdminMode.class, GuestMode.class, Intruder.class, Location.class};
        // buttons[i] and screens[i] must stay aligned. Each click queues one intent, and
        // getNextStartedActivity takes it off the queue.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        main.findViewById(R.id.blocked_apps).performClick();
        // The dialog's fragment transaction is committed asynchronously, and idling the main
        // looper runs it before the lookup.
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("blocked_apps") instanceof SelectBlockedApps);
    }

    @Test
    public void switchStoresToggleAndStartsOrStopsTheServices() {
        MainActivity main = launch();
        Switch lock_toggle = main.findViewById(R.id.lock_toggle);
        // Robolectric resets preferences between tests, so the switch starts unchecked.
        assertFalse(lock_toggle.isChecked());

        lock_toggle.setChecked(true);
        assertTrue(main.getSharedPreferences("toggle", Context.MODE_PRIVATE).getBoolean("toggle", false));
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(RestartService.class.getName(), started.getComponent().getClassName());

        lock_toggle.setChecked(false);
        assertFalse(main.getSharedPreferences("toggle", Context.MODE_PRIVATE).getBoolean("toggle", true));
        // Stops are queued in the order of the stopService calls: RestartService, then
        // LockScreenService.
        assertEquals(RestartService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(LockScreenService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }
}
