/*
 * Robolectric tests for NotificationService as a notification listener. Each test seeds active
 * notifications through the shadow listener. It then drives the service through onStartCommand
 * actions and the onNotificationPosted and onNotificationRemoved callbacks. Finally it checks what
 * stays active, what the NotificationManager re-posts and which LockScreenService actions are
 * started. The static LockScreenService.admin_mode flag and the "blocked_apps" preference are
 * shared state that setUp fixes before every test; tests set admin_mode to true before recovering.
 */
package com.rensafen.safe2.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.rensafen.safe2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private NotificationService service;
    private ShadowNotificationListenerService listener;
    private NotificationManager manager;

    @Before
    public void setUp() {
        // The flag is static and outlives a test, so a test that set it to true would otherwise
        // leak into the next one.
        LockScreenService.admin_mode = false;
        service = Robolectric.setupService(NotificationService.class);
        listener = shadowOf(service);
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // commit writes synchronously, so the comma-separated blocked list is in place before any
        // test step reads it.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString("blocked_apps", "com.blocked.one,com.blocked.two").commit();
    }

    private static Notification notification(String title) {
        return new Notification.Builder(org.robolectric.RuntimeEnvironment.getApplication())
                .setSmallIcon(android.R.drawable.star_on).setContentTitle(title).build();
    }

    private static StatusBarNotification posted(String pkg, int id, Notification n, long post_time) {
        // post_time is the last argument; tests give later events larger times (1000, 2000, 3000,
        // 4000).
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, post_time);
    }

    private void send(String action) {
        // Flags 0 and start id 1; only the action matters to these tests.
        service.onStartCommand(new Intent(action), 0, 1);
    }

    private String[] activePackages() {
        // Every call reads the shadow's current list, so the result reflects what the service has
        // cancelled so far.
        String[] packages = new String[service.getActiveNotifications().length];
        for (int i = 0; i < packages.length; i++) packages[i] = service.getActiveNotifications()[i].getPackageName();
        return packages;
    }

    @Test
    public void clearKeepsBlockedClearableOnesAndRecoverRepostsThemOneIdPerPackage() {
        // Only the ongoing notification is non-clearable; com.free is not in the blocked list.
        Notification ongoing = notification("ongoing");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        listener.addActiveNotification("com.blocked.one", 1, notification("a"));
        listener.addActiveNotification("com.blocked.one", 2, notification("b"));
        listener.addActiveNotification("com.blocked.two", 1, notification("c"));
        listener.addActiveNotification("com.free", 1, notification("free"));
        listener.addActiveNotification("com.blocked.two", 3, ongoing);

        // Expected result: a, b and c are cancelled, while com.free and the ongoing one of
        // com.blocked.two stay, so two remain.
        send("clear_notifications");
        assertEquals(new HashSet<>(Arrays.asList("com.free", "com.blocked.two")), new HashSet<>(Arrays.asList(activePackages())));
        assertEquals(2, activePackages().length);

        // Recovery is tested with admin_mode true.
        LockScreenService.admin_mode = true;
        send("recover_notifications");
        StatusBarNotification[] reposted = manager.getActiveNotifications();
        // com.blocked.one had a (id 1) and b (id 2), yet only b is re-posted beside c: one per
        // package, under the app's own icon.
        assertEquals(2, reposted.length);
        assertEquals(R.drawable.app_icon, reposted[0].getNotification().icon);
        assertEquals(R.drawable.app_icon, reposted[1].getNotification().icon);
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), new HashSet<>(Arrays.asList(
                reposted[0].getNotification().extras.getString(Notification.EXTRA_TITLE),
                reposted[1].getNotification().extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void blockedNotificationPostedWhileLockedComesBackOnRecover() {
        StatusBarNotification sbn = posted("com.blocked.one", 7, notification("late"), 1000);
        listener.addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        // Without admin mode, the blocked notification is cancelled as soon as it is posted.
        assertEquals(0, activePackages().length);

        LockScreenService.admin_mode = true;
        send("recover_notifications");
        assertEquals(1, manager.getActiveNotifications().length);
        assertEquals("late", manager.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void blockedNotificationStaysInAdminMode() {
        LockScreenService.admin_mode = true;
        // An own notification is showing before any package has an id.
        listener.addActiveNotification(service.getPackageName(), 101, notification("own"));
        StatusBarNotification sbn = posted("com.blocked.one", 7, notification("admin"), 1000);
        listener.addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        // In admin mode nothing is cancelled, so the own and the blocked notification both stay.
        assertEquals(2, activePackages().length);
    }

    @Test
    public void afterRecoverNewNotificationsClearStaleRepostsWithoutThrowing() {
        listener.addActiveNotification(posted("com.blocked.one", 1, notification("old"), 1000));
        send("clear_notifications");
        LockScreenService.admin_mode = true;
        send("recover_notifications");
        StatusBarNotification reposted = manager.getActiveNotifications()[0];
        // This mimics the listener seeing the re-post, under the service's own package with the id
        // the manager gave it.
        listener.addActiveNotification(posted(service.getPackageName(), reposted.getId(), reposted.getNotification(), 2000));

        // Another app, with no id of its own, leaves the re-posted one alone.
        service.onNotificationPosted(posted("com.other", 1, notification("other"), 3000));
        // com.other was never added to the shadow, so the re-post alone is left; the "old" one was
        // cancelled by the clear.
        assertEquals(Arrays.asList(service.getPackageName()), Arrays.asList(activePackages()));

        // The blocked app's own new notification replaces its earlier re-posted one.
        StatusBarNotification fresh = posted("com.blocked.one", 1, notification("new"), 4000);
        listener.addActiveNotification(fresh);
        // Posting the blocked app's notification at 4000 cancels the re-post from 2000, leaving
        // only the fresh one.
        service.onNotificationPosted(fresh);
        assertEquals(Arrays.asList("com.blocked.one"), Arrays.asList(activePackages()));
    }

    @Test
    public void musicNotificationsGoToTheLockScreen() {
        Notification song = notification("song");
        StatusBarNotification sbn = posted("com.player.music", 1, song, 1000);
        // The notification is kept in the static field and forwarded to LockScreenService as a
        // "music_notification" start.
        service.onNotificationPosted(sbn);
        assertSame(song, NotificationService.music_notification);
        // getNextStartedService removes the intent it returns, so each later check sees only the
        // next start.
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        assertEquals("music_notification", started.getAction());

        // Removal clears the static field and sends "music_closed".
        service.onNotificationRemoved(sbn);
        assertNull(NotificationService.music_notification);
        assertEquals("music_closed", shadowOf(service).getNextStartedService().getAction());

        listener.addActiveNotification(sbn);
        // The "music_notification" action finds the player again among the active notifications
        // and restores the field.
        send("music_notification");
        assertSame(song, NotificationService.music_notification);
        assertEquals("music_notification", shadowOf(service).getNextStartedService().getAction());
    }
}
