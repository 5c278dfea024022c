/*
 * Robolectric tests of PendingActivity against a FakeServer holding token tok-boss: how pending
 * applications are listed, the distinct hints for a reply without data and an empty list, and what
 * approving or rejecting does on success, refusal and HTTP error. Each test sets replies per path,
 * opens the screen, clicks a button and waits until the expected requests or toast appear.
 */
package com.galvozo.oa;

import static com.galvozo.oa.FakeServer.find;
import static com.galvozo.oa.FakeServer.open;
import static com.galvozo.oa.FakeServer.texts;
import static com.galvozo.oa.FakeServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PendingActivityTest {

    private static final String PENDING = "/api/v1/user/vpn/pending";
    private static final String APPROVE = "/api/v1/user/vpn/approve";
    /**
     * The first entry has a phone and a remark; the second has both empty, to check the email
     * fallback and the omitted remark line.
     */
    private static final String TWO = "{\"code\":0,\"message\":\"ok\",\"data\":["
            + "{\"id\":5,\"phone\":\"13800000000\",\"email\":\"a@example.com\",\"hours\":2,"
            + "\"remark\":\"出差\",\"apply_at\":1700000000},"
            + "{\"id\":6,\"phone\":\"\",\"email\":\"b@example.com\",\"hours\":1,"
            + "\"remark\":\"\",\"apply_at\":1700000000}]}";

    private FakeServer server;

    @Before public void setUp() throws Exception {
        server = new FakeServer("tok-boss");
    }

    @After public void tearDown() {
        server.close();
    }

    @Test public void listsPendingApplicationsWithButtons() throws Exception {
        server.reply(PENDING, 200, TWO);
        LinearLayout list = open(PendingActivity.class);

        assertEquals("GET " + PENDING + " Bearer tok-boss ", server.requests.get(0));
        // A non-empty phone is shown in the header and the remark gets its own line.
        assertEquals("#5  13800000000  ·  2 小时\n备注：出差\n申请：2023-11-14 22:13\n通过\n驳回\n",
                texts(list.getChildAt(0)));
        // With an empty phone the email is shown, and an empty remark leaves no line at all.
        assertEquals("#6  b@example.com  ·  1 小时\n申请：2023-11-14 22:13\n通过\n驳回\n",
                texts(list.getChildAt(1)));
    }

    @Test public void missingDataAndEmptyListHaveTheirOwnHints() throws Exception {
        // A reply with no data field at all gets the no-permission hint, unlike an empty array
        // below.
        server.reply(PENDING, 200, "{\"code\":0,\"message\":\"ok\"}");
        assertEquals("您只有申请权限，无审批权限\n", texts(open(PendingActivity.class)));

        server.reply(PENDING, 200, "{\"code\":0,\"message\":\"ok\",\"data\":[]}");
        assertEquals("暂无待审批申请\n", texts(open(PendingActivity.class)));
    }

    @Test public void approveMarksNoticesReadAndReloads() throws Exception {
        server.reply(PENDING, 200, TWO).reply(APPROVE, 200, "{\"code\":0,\"message\":\"ok\",\"data\":true}")
                .reply("/api/v1/user/vpn/notice-read", 200, "{\"code\":0,\"message\":\"ok\",\"data\":true}");
        // Approves application 5, the first card.
        find(open(PendingActivity.class).getChildAt(0), "通过").performClick();

        // Two GETs of the pending list mean the first load plus the reload after approving.
        waitFor(() -> server.count("GET " + PENDING) == 2 && server.count("POST /api/v1/user/vpn/notice-read") == 1);
        assertTrue(server.requests.contains("POST " + APPROVE + " Bearer tok-boss {\"apply_id\":5,\"action\":\"approve\"}"));
        // The read call is sent with id 0.
        assertTrue(server.requests.contains("POST /api/v1/user/vpn/notice-read Bearer tok-boss {\"id\":0}"));
        assertEquals("已通过", ShadowToast.getTextOfLatestToast());
    }

    @Test public void refusalShowsTheServersMessageAndReloads() throws Exception {
        // Code 1 comes with HTTP 200, so ApiClient does not throw: the server's message is shown,
        // the list still reloads, and no read call is sent.
        server.reply(PENDING, 200, TWO).reply(APPROVE, 200, "{\"code\":1,\"message\":\"申请已处理\",\"data\":false}");
        find(open(PendingActivity.class).getChildAt(1), "驳回").performClick();

        waitFor(() -> server.count("GET " + PENDING) == 2);
        assertTrue(server.requests.contains("POST " + APPROVE + " Bearer tok-boss {\"apply_id\":6,\"action\":\"reject\"}"));
        assertEquals("申请已处理", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.count("POST /api/v1/user/vpn/notice-read"));
    }

    @Test public void networkErrorShowsItsMessageWithoutReload() throws Exception {
        // HTTP 500 makes ApiClient throw with the server's message, which the screen shows with
        // its network-error prefix and no reload.
        server.reply(PENDING, 200, TWO).reply(APPROVE, 500, "{\"code\":500,\"message\":\"服务器繁忙\"}");
        find(open(PendingActivity.class).getChildAt(0), "通过").performClick();

        // The toast comes after a background request, so the main looper has to run until it
        // appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络错误: 服务器繁忙", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.count("GET " + PENDING));
    }
}
