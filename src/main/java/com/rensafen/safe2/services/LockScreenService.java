/*
 * Keeps a full-screen overlay window as the lock screen. It adds the window on a lock request or
 * when the screen turns off, and removes it when the entered PIN matches the guest PIN or the
 * time-derived admin PIN. The static admin_mode flag is the state shared with other classes:
 * lock() clears it and only a correct admin PIN sets it. Around these steps the service sends
 * actions to NotificationService to clear, re-show or recover notifications. It also puts the
 * music notification into the overlay, or clears it, when told to.
 */
package com.rensafen.safe2.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.rensafen.safe2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Draws the lock screen over everything. The guest PIN ("pin_guest") unlocks for a guest; the
 * admin PIN, the time now plus "offset_admin" minutes in the "pin_pattern_admin" pattern, unlocks
 * into admin mode, where NotificationService lets notifications through.
 */
public class LockScreenService extends Service {
    /**
     * Static so it can be read without a reference to the running service. It is false on process
     * start and is reset on every lock().
     */
    public static boolean admin_mode = false;

    /**
     * Non-null exactly while the overlay is added to the window manager. lock() and
     * remove_lock_screen() keep these two in step, so the same view is never added or removed
     * twice. It is package-private so code in the same package can inspect it.
     */
    View lock_view = null;
    private WindowManager window_manager;

    /**
     * Registered in onCreate and unregistered in onDestroy. It locks on every screen-off, even
     * when the overlay is already showing; in that case only the notification requests are sent
     * again.
     */
    private BroadcastReceiver screen_off = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lock();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        window_manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        registerReceiver(screen_off, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system after the process died brings no intent; the phone is locked
        // again then too.
        String action = intent == null ? "Restart_locknow" : String.valueOf(intent.getAction());

        // Unknown actions fall through and do nothing, including the "null" string from an intent
        // with no action. START_STICKY asks the system to recreate the service after it is killed.
        switch (action) {
            case "Restart_locknow":
                lock();
                break;
            case "music_notification":
                show_music(NotificationService.music_notification);
                break;
            case "music_closed":
                show_music(null);
                break;
        }

        return START_STICKY;
    }

    private void lock() {
        // Cleared on every lock, so a screen-off always ends admin mode.
        admin_mode = false;

        // The view is inflated and added only once. Calling lock() while already locked keeps the
        // same view and whatever text was typed into it.
        if (lock_view == null) {
            lock_view = LayoutInflater.from(this).inflate(R.layout.lock_screen, null);
            lock_view.findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlock_with(lock_view.findViewById(R.id.pin));
                }
            });

            // TYPE_APPLICATION_OVERLAY windows need the draw-over-other-apps permission; without
            // it, addView throws.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                    PixelFormat.TRANSLUCENT);
            window_manager.addView(lock_view, params);
        }

        // Sent on every lock: first the clear request, then the music request, and the tests
        // expect this order.
        notification_service("clear_notifications");
        notification_service("music_notification");
    }

    private void unlock_with(EditText pin_field) {
        String pin = pin_field.getText().toString();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing guest PIN is read as null, and no entered text equals null, so the guest path
        // stays closed until a PIN is stored.
        if (pin.equals(preferences.getString("pin_guest", null))) {
            remove_lock_screen();
        } else if (pin.equals(admin_pin(preferences))) {
            // Set before recovering, so that the re-posted notifications are not blocked again.
            admin_mode = true;
            remove_lock_screen();
            notification_service("recover_notifications");
        } else {
            // A wrong PIN only empties the field, and the lock screen stays.
            pin_field.setText("");
        }
    }

    /**
     * The time now plus the offset, digits only, e.g. 14:05 in "mm:HH" gives "0514";
     * "reverse_time" and "reverse_date" read the digits of "HH:mm" and "dd:HH:mm" backwards.
     */
    private String admin_pin(SharedPreferences preferences) {
        String pattern = preferences.getString("pin_pattern_admin", "HH:mm");
        // The offset is in minutes and may be negative. The int times MINUTE_IN_MILLIS is computed
        // as a long. For example, with offset 7 at 14:05 and "HH:mm", the time is 14:12 and the
        // PIN is "1412".
        Date time = new Date(System.currentTimeMillis() + preferences.getInt("offset_admin", 0) * DateUtils.MINUTE_IN_MILLIS);
        boolean reverse = pattern.startsWith("reverse_");

        if (pattern.equals("reverse_time")) pattern = "HH:mm";
        if (pattern.equals("reverse_date")) pattern = "dd:HH:mm";

        // Locale.US keeps the digits ASCII, so \D strips only the separators. For example,
        // "reverse_date" on day 9 at 14:05 formats "09:14:05", which becomes "091405" and then
        // "504190" when reversed.
        String pin = new SimpleDateFormat(pattern, Locale.US).format(time).replaceAll("\\D", "");
        return reverse ? new StringBuilder(pin).reverse().toString() : pin;
    }

    private void show_music(Notification notification) {
        // Music requests that arrive while unlocked are ignored. The next lock() asks
        // NotificationService for music again.
        if (lock_view == null) return;

        FrameLayout music = lock_view.findViewById(R.id.music);
        music.removeAllViews();
        if (notification != null) {
            // recoverBuilder rebuilds a builder from the posted notification, so its standard
            // content view can be inflated into the frame.
            music.addView(Notification.Builder.recoverBuilder(this, notification).createContentView().apply(this, music));
        }
    }

    private void remove_lock_screen() {
        if (lock_view != null) {
            window_manager.removeView(lock_view);
            // Nulling the field after removal lets the next lock() inflate and add a fresh view.
            lock_view = null;
        }
    }

    private void notification_service(String action) {
        Intent i = new Intent(this, NotificationService.class);
        i.setAction(action);
        startService(i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the registration in onCreate, then takes the overlay down if it is showing.
        unregisterReceiver(screen_off);
        remove_lock_screen();
    }
}
