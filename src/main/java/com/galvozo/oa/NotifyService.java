/*
 * Runs in the background to poll the notices endpoint once a minute and raise an approval reminder
 * when new unread pending notices appear. onCreate creates the silent channel, on Android O and
 * later promotes the service to the foreground with it, then starts a main-looper Handler that
 * calls poll and reschedules itself. poll does its network work on a new thread and compares the
 * highest matching id with one stored in SharedPreferences, so one batch of notices raises only
 * one alert, even after a restart. The service stops itself when no token is available.
 */
package com.galvozo.oa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 极简轮询服务：
 *   - 每 60 秒拉一次 /user/vpn/notices
 *   - 有 is_read=0 且 type=pending 的通知，且其最大 id 大于上次提示过的 id 时，弹一条系统通知
 */
public class NotifyService extends Service {

    /**
     * Channel of the silent foreground notification; createChannels must create it before
     * startForeground uses it.
     */
    private static final String CHANNEL_SERVICE = "oa_service";
    /** 系统通知 id（审批提醒） */
    private static final int NOTIFY_ALERT_ID = 1001;
    private static final int NOTIFY_SERVICE_ID = 1002;   // 前台服务占位
    /**
     * Poll interval in milliseconds, one minute.
     */
    private static final long INTERVAL = 60_000L;

    /**
     * Kept as fields so onDestroy can cancel the pending repost.
     */
    private Handler handler;
    private Runnable poller;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before the foreground notification is posted on Android O and later.
        createChannels();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification n = new Notification.Builder(this, CHANNEL_SERVICE)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("")
                    .setContentText("")
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
            startForeground(NOTIFY_SERVICE_ID, n);
        }
        startPolling();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;   // 被系统杀后自动重启
    }

    private void startPolling() {
        handler = new Handler(Looper.getMainLooper());
        poller = new Runnable() {
            // poll only starts a thread and returns, so a slow request can still be running when
            // the next tick starts.
            @Override public void run() { poll(); handler.postDelayed(this, INTERVAL); }
        };
        // The first poll runs at once rather than after one interval.
        handler.post(poller);
    }

    /** 后台拉一次新通知：只有服务器侧 max_id > 本地记录的 last_id 时才真正 notify()。
     *  出错时静默忽略，不更新 last_id。 */
    private void poll() {
        final String token = ApiClient.getToken(this);
        // The repost that run adds after this return is removed when onDestroy follows stopSelf.
        if (token.isEmpty()) { stopSelf(); return; }

        new Thread(() -> {
            try {
                int unread = 0;
                long maxId = 0L;
                JSONObject r = ApiClient.get("/api/v1/user/vpn/notices", token);
                JSONArray arr = r.optJSONArray("data");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject n = arr.optJSONObject(i);
                        if (n == null) continue;
                        // Only notices with type "pending" and is_read 0 count toward unread and
                        // maxId.
                        if (!"pending".equals(n.optString("type"))) continue;
                        if (n.optInt("is_read") != 0)               continue;
                        unread++;
                        long nid = n.optLong("id");
                        if (nid > maxId) maxId = nid;
                    }
                }

                // 仅"有未读 + 最新 id 比上次提示过的大"时才推一次系统提示
                SharedPreferences sp = getSharedPreferences("oa_prefs", Context.MODE_PRIVATE);
                long last = sp.getLong("oa_last_notified_max_id", 0L);
                // Example: unread ids 5, 9 and 7 give unread 3 and maxId 9; with 9 already stored
                // nothing fires, and a new id 12 fires again.
                if (unread > 0 && maxId > last) {
                    // The id is stored before posting, so a failed post is not retried for the
                    // same batch.
                    sp.edit().putLong("oa_last_notified_max_id", maxId).apply();
                    postSystemNotification(unread);
                }
            } catch (Exception ignored) {
                // 网络抖动也不要噪音
            }
        }).start();
    }

    /** 弹一条系统通知；点击进入待审批页 */
    private void postSystemNotification(int unread) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            // A separate channel from the service one; re-creating an existing channel leaves its
            // sound and vibration settings unchanged.
            String channelId = "approve_pending_v2";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(channelId,
                        "审批提醒", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("有新的网络加速申请待审批时提醒");
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 500, 250, 500});
                ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                nm.createNotificationChannel(ch);
            }

            Intent intent = new Intent(this, PendingActivity.class);
            // FLAG_IMMUTABLE is required from Android 12; request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent for every alert.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Builders before Android O take no channel id.
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(this, channelId)
                    : new Notification.Builder(this);
            Notification n = b
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("审批提醒")
                    .setContentText("有 " + unread + " 条网络加速申请待审批，点击查看")
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();

            nm.notify(NOTIFY_ALERT_ID, n);
        } catch (Exception e) {
            Log.e("OaNotify", "postSystemNotification failed", e);
        }
    }

    private void createChannels() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 前台服务占位通道（最低优先级）
        NotificationChannel svc = new NotificationChannel(CHANNEL_SERVICE,
                "后台服务", NotificationManager.IMPORTANCE_MIN);
        svc.setDescription("后台常驻服务（静默）");
        svc.setSound(null, null);
        svc.enableVibration(false);
        svc.setShowBadge(false);
        nm.createNotificationChannel(svc);
    }

    @Override public void onDestroy() {
        // Cancels only the scheduled tick; a request thread already running still finishes.
        if (handler != null && poller != null) handler.removeCallbacks(poller);
        super.onDestroy();
    }

    /**
     * Started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
