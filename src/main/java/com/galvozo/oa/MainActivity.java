/*
 * Home screen: each of the two cards starts its own screen, and on creation it asks for the
 * notification permission where needed and starts NotifyService. The permission request does not
 * block, so the service is started whether or not the user grants it.
 */
package com.galvozo.oa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * The start: opens my applications or pending approvals, and starts the approval alerts.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.card_myapps).setOnClickListener(
                v -> startActivity(new Intent(this, MyAppsActivity.class)));
        findViewById(R.id.card_pending).setOnClickListener(
                v -> startActivity(new Intent(this, PendingActivity.class)));

        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions show
        // notifications without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        Intent service = new Intent(this, NotifyService.class);
        // From API 26 a background-started service must be started as foreground, and it has to
        // call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
        else startService(service);
    }
}
