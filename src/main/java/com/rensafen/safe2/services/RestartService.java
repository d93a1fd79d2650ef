package com.rensafen.safe2.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks every 3 s, after a 1 s delay, and restarts LockScreenService while the "toggle"
 * preference is true.
 */
public class RestartService extends Service {
    private Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        timer = new Timer("restart");

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isMyServiceRunning(LockScreenService.class)) {
                    boolean is_toggled =
                            getSharedPreferences("toggle", MODE_PRIVATE).getBoolean("toggle", false);

                    if (is_toggled) {
                        startService(new Intent(RestartService.this, LockScreenService.class)
                                .setAction("Restart_locknow"));
                    }
                }
            }
        }, 1000, 3000);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Newer Android versions list only this app's own services here, which is enough to find
        // LockScreenService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Without this cancel, the timer thread would keep restarting the service after this one
        // is destroyed.
        timer.cancel();
    }
}
