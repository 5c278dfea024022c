/*
 * Robolectric tests of NotifyService: it polls the notices with the saved token, alerts once with
 * the count of unread pending notices, and stops itself when no token is saved.
 */
package com.galvozo.oa;

import static com.galvozo.oa.FakeServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    @Test public void unreadPendingNoticesAlertOnceWithTheirCount() throws Exception {
        try (FakeServer server = new FakeServer("tok-boss")) {
            // Of the four notices only ids 3 and 4 are both pending and unread, so the alert
            // counts 2; 5 is read and 6 has another type.
            server.reply("/api/v1/user/vpn/notices", 200, "{\"code\":0,\"message\":\"ok\",\"data\":["
                    + "{\"id\":3,\"type\":\"pending\",\"is_read\":0,\"apply_id\":1},"
                    + "{\"id\":4,\"type\":\"pending\",\"is_read\":0,\"apply_id\":2},"
                    + "{\"id\":5,\"type\":\"pending\",\"is_read\":1,\"apply_id\":3},"
                    + "{\"id\":6,\"type\":\"other\",\"is_read\":0,\"apply_id\":4}]}");
            NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
            // The foreground notification uses id 1002, apart from the alert's 1001.
            assertEquals(1002, shadowOf(service).getLastForegroundNotificationId());
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowNotificationManager nm = shadowOf(manager);

            waitFor(() -> nm.getNotification(1001) != null);
            Notification n = nm.getNotification(1001);
            assertEquals("有 2 条网络加速申请待审批，点击查看", n.extras.getString(Notification.EXTRA_TEXT));
            // Tapping the alert opens PendingActivity.
            assertEquals(PendingActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            assertEquals("GET /api/v1/user/vpn/notices Bearer tok-boss ", server.requests.get(0));

            // After clearing the alert, advancing the main looper clock 60 s brings the next poll;
            // the sleep and idle let its reply be handled, and since the same notices arrive again
            // nothing new is posted.
            manager.cancelAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            waitFor(() -> server.count("GET") == 2);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, nm.size());
        }
    }

    @Test public void stopsItselfWithoutToken() {
        // No FakeServer is created here, so no token is saved and the service stops once its
        // posted work runs.
        NotifyService service = Robolectric.buildService(NotifyService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
