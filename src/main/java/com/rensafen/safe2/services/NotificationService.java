package com.rensafen.safe2.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.rensafen.safe2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cancels clearable notifications from packages listed in the "blocked_apps" preference, keeps
 * them in memory and posts them again on "recover_notifications". Notifications from any package
 * whose name contains "music" are handed to LockScreenService instead.
 */
public class NotificationService extends NotificationListenerService {
    public static Notification music_notification = null;
    /**
     * Ids for re-posted notifications from other packages count up from 101, one per distinct
     * package. The counter is static, so it keeps going for as long as the process lives.
     */
    public static int start_id = 101;

    private boolean listener_connected = false;
    private ArrayList<StatusBarNotification> notifications_to_be_put = null;
    private HashMap<String, Integer> ids = null;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        listener_connected = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Any exception thrown here, including from a null intent or action, ends in the catch
            // below, so the default return value is still used.
            switch (intent.getAction()) {
                case "recover_notifications":
                    if (notifications_to_be_put != null) {
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                        for (StatusBarNotification not : notifications_to_be_put) {
                            Notification n = not.getNotification();

                            // The notification is posted again from this app, so its icon must be
                            // a drawable of this app.
                            n.icon = R.drawable.app_icon;

                            if (not.getPackageName().equals("com.gagnant.safe")) {
                                nm.notify(not.getId(), n);
                            } else {
                                // All stored notifications of one package share a single id, so
                                // each later notify replaces the earlier one. Only the last one
                                // per package stays visible.
                                nm.notify(ids.get(not.getPackageName()), n);
                            }
                        }

                        notifications_to_be_put.clear();
                        // Dropping the list makes a second recover do nothing until something new
                        // is blocked.
                        notifications_to_be_put = null;
                    }
                    break;

                case "clear_notifications":
                    StatusBarNotification[] notifications = getActiveNotifications();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                    // The suffix keeps "com.gagnant.safe" blocked even when the preference is set.
                    // For example, "a.b,c.d" becomes [a.b, c.d, com.gagnant.safe].
                    String[] apps_blocked =
                            (prefs.getString("blocked_apps", "com.gagnant.safe") + ",com.gagnant.safe").split(",");

                    for (StatusBarNotification not : notifications) {
                        boolean blocked = false;

                        for (String app : apps_blocked) {
                            if (app.equals(not.getPackageName())) {
                                blocked = true;
                                break;
                            }
                        }

                        // Ongoing notifications are never cancelled or stored.
                        if (!not.isClearable()) {
                            blocked = false;
                        }

                        if (blocked) {
                            clearNotification(not);
                            keep(not);
                        }
                    }
                    break;

                case "music_notification":
                    StatusBarNotification[] notifications_to_be_checked = getActiveNotifications();
                    StatusBarNotification mn = null;

                    for (StatusBarNotification not : notifications_to_be_checked) {
                        // If several packages match, the last one in the active list wins.
                        if (not.getPackageName().toLowerCase().contains("music"))
                            mn = not;
                    }

                    if (mn != null) {
                        music_notification = mn.getNotification();

                        Intent i = new Intent(this, LockScreenService.class);
                        i.setAction("music_notification");
                        startService(i);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();

        listener_connected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        if (sbn.getPackageName().toLowerCase().contains("music")) {
            Intent i = new Intent(this, LockScreenService.class);
            i.setAction("music_notification");

            music_notification = sbn.getNotification();

            startService(i);

            return;
        }

        if (notifications_to_be_put != null && ids != null) {
            Iterator<StatusBarNotification> iterator = notifications_to_be_put.iterator();
            while (iterator.hasNext()) {
                StatusBarNotification not = iterator.next();
                // Pending "com.gagnant.safe" entries are removed and cancelled when they use this
                // package's id and were posted earlier than this notification.
                if (not.getPackageName().equals("com.gagnant.safe") &&
                        Integer.valueOf(not.getId()).equals(ids.get(sbn.getPackageName())) &&
                        not.getPostTime() < sbn.getPostTime()) {
                    iterator.remove();
                    try {
                        clearNotification(not);
                    } catch (Exception e) {

                    }
                }
            }
        }

        // The same rule is applied to what is showing now, because after a recover the pending
        // list is already gone.
        StatusBarNotification[] active_notifications = getActiveNotifications();

        for (StatusBarNotification not : active_notifications) {
            if (not.getPackageName().equals("com.gagnant.safe") && ids != null &&
                    Integer.valueOf(not.getId()).equals(ids.get(sbn.getPackageName())) &&
                    not.getPostTime() < sbn.getPostTime()) {
                try {
                    clearNotification(not);
                } catch (Exception e) {

                }
            }
        }

        // Admin mode skips blocking, but the music handling and stale cleanup above still run.
        if (LockScreenService.admin_mode) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String[] apps_blocked =
                (prefs.getString("blocked_apps", "com.gagnant.safe") + ",com.gagnant.safe").split(",");

        boolean blocked = false;

        for (String app : apps_blocked) {
            if (app.equals(sbn.getPackageName())) {
                blocked = true;
                break;
            }
        }

        if (!sbn.isClearable()) {
            blocked = false;
        }

        if (blocked) {
            clearNotification(sbn);
            keep(sbn);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        // Any removal from a music package clears the shared notification and tells
        // LockScreenService.
        if (sbn.getPackageName().toLowerCase().contains("music")) {
            Intent i = new Intent(this, LockScreenService.class);
            i.setAction("music_closed");

            music_notification = null;

            startService(i);
        }
    }

    // Keeps a cancelled notification for "recover_notifications", on both the clear and the
    // posting path.
    private void keep(StatusBarNotification not) {
        if (notifications_to_be_put == null) {
            notifications_to_be_put = new ArrayList<>();
        }

        if (ids == null) {
            ids = new HashMap<>();
        }

        // Each blocked app gets its own id for re-posting later
        if (!ids.containsKey(not.getPackageName()) && !not.getPackageName().equals("com.gagnant.safe")) {
            ids.put(not.getPackageName(), start_id++);
        }
        notifications_to_be_put.add(not);
    }

    private void clearNotification(StatusBarNotification not) {
        // From Lollipop on, notifications are cancelled by key. Older versions use package, tag
        // and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(not.getKey());
        } else {
            cancelNotification(not.getPackageName(), not.getTag(), not.getId());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
