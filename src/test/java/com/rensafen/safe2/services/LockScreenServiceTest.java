/*
 * Robolectric tests for LockScreenService. Each test starts from a service that was created and
 * sent "Restart_locknow", so the overlay is up and its two NotificationService requests are
 * queued. Helpers type a PIN and press unlock, drain started-service intents, and build the
 * expected admin PIN with the same SimpleDateFormat and offset. admin_mode and
 * NotificationService.music_notification are static, so they carry over between tests. tearDown
 * clears the music notification, and the lock() in setUp resets admin_mode.
 */
package com.rensafen.safe2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.rensafen.safe2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {
    private ServiceController<LockScreenService> controller;
    private LockScreenService service;

    @Before
    public void setUp() {
        // Passes flags 0 and startId 1 with the "Restart_locknow" intent, which runs lock().
        controller = Robolectric.buildService(LockScreenService.class, new Intent("Restart_locknow")).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        NotificationService.music_notification = null;
    }

    private void enter(String pin) {
        ((EditText) service.lock_view.findViewById(R.id.pin)).setText(pin);
        service.lock_view.findViewById(R.id.unlock).performClick();
    }

    private Intent nextStarted() {
        return shadowOf(service).getNextStartedService();
    }

    private static String now(String pattern, int offset) {
        // Formats the time with the pattern and the minute offset, like admin_pin but without the
        // digit stripping. Callers therefore pass patterns with no separators.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis() + offset * 60000L));
    }

    @Test
    public void lockNowShowsTheLockScreenAndAsksToClearNotifications() {
        // A non-null parent means addView put the view into a window.
        assertNotNull(service.lock_view.getParent());
        assertFalse(LockScreenService.admin_mode);
        Intent clear = nextStarted();
        assertEquals(NotificationService.class.getName(), clear.getComponent().getClassName());
        assertEquals("clear_notifications", clear.getAction());
        assertEquals("music_notification", nextStarted().getAction());
    }

    @Test
    public void guestPinUnlocksOutsideAdminMode() {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("pin_guest", "12345").commit();
        enter("12345");
        assertNull(service.lock_view);
        assertFalse(LockScreenService.admin_mode);
    }

    @Test
    public void adminPinUnlocksIntoAdminModeAndRecoversNotifications() {
        // The first case is "mm:HH" with a 7-minute offset, whose digits match "mmHH". The second
        // is "reverse_date", whose PIN is the "ddHHmm" digits reversed; for example, day 9 at
        // 14:05 gives "504190".
        String[][] cases = {{"mm:HH", "7", now("mmHH", 7)},
                {"reverse_date", "0", new StringBuilder(now("ddHHmm", 0)).reverse().toString()}};
        for (String[] pin_case : cases) {
            PreferenceManager.getDefaultSharedPreferences(service).edit().putString("pin_pattern_admin", pin_case[0])
                    .putInt("offset_admin", Integer.parseInt(pin_case[1])).commit();
            // A fresh lock before each case re-adds the overlay the previous case removed and
            // clears admin_mode again.
            controller.startCommand(0, 2);
            enter(pin_case[2]);
            assertNull(pin_case[0], service.lock_view);
            assertTrue(LockScreenService.admin_mode);
            Intent last = null;
            // Drains the queue so that the intent checked is the last one sent, the one after the
            // admin unlock.
            for (Intent started = nextStarted(); started != null; started = nextStarted()) last = started;
            assertEquals("recover_notifications", last.getAction());
        }
    }

    @Test
    public void wrongPinKeepsTheLockScreenWithTheFieldEmpty() {
        // No guest PIN is stored and the admin PIN is never empty at these settings, so neither
        // entry matches.
        enter("");
        enter("99999");
        assertNotNull(service.lock_view);
        assertEquals("", ((EditText) service.lock_view.findViewById(R.id.pin)).getText().toString());
        assertFalse(LockScreenService.admin_mode);
    }

    @Test
    public void screenOffLocksAgain() {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("pin_guest", "12345").commit();
        enter("12345");
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered through the main looper, and the receiver's lock() adds a new
        // view.
        ShadowLooper.idleMainLooper();
        assertNotNull(service.lock_view.getParent());
    }

    @Test
    public void musicNotificationShowsOnTheLockScreenUntilClosed() {
        // This static field is what show_music reads on a "music_notification" start.
        NotificationService.music_notification = new Notification.Builder(service)
                .setSmallIcon(android.R.drawable.star_on).setContentTitle("song").build();
        controller.withIntent(new Intent("music_notification")).startCommand(0, 2);
        FrameLayout music = service.lock_view.findViewById(R.id.music);
        assertEquals(1, music.getChildCount());

        // It is the same FrameLayout as before, since the lock view was not recreated between the
        // two starts.
        controller.withIntent(new Intent("music_closed")).startCommand(0, 3);
        assertEquals(0, music.getChildCount());
    }

    @Test
    public void restartServiceStartsTheLockWhileToggleIsOn() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        while (nextStarted() != null) ;
        context.getSharedPreferences("toggle", Context.MODE_PRIVATE).edit().putBoolean("toggle", false).commit();
        ServiceController<RestartService> restart = Robolectric.buildService(RestartService.class).create();
        // RestartService works off the main thread, so the test waits in real time. With the
        // toggle off, 1.5 s must pass with nothing started. After the toggle is turned on, the
        // test polls for a start for up to 5 s, 50 times 100 ms.
        Thread.sleep(1500);
        assertNull(shadowOf(restart.get()).getNextStartedService());

        context.getSharedPreferences("toggle", Context.MODE_PRIVATE).edit().putBoolean("toggle", true).commit();
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(restart.get()).getNextStartedService();
        }
        // Destroyed before the assertions, so it is torn down even when they fail.
        restart.destroy();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        assertEquals("Restart_locknow", started.getAction());
    }
}
