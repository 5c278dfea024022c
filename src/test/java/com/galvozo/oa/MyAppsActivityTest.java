/*
 * Robolectric tests of MyAppsActivity against a FakeServer holding token tok-a: how each
 * application turns into a card, the QR code and copied link of an active one, and the hints for
 * an empty list and a failed load. FakeServer sets the default zone to UTC so printed times are
 * fixed, and open returns only once the loading text is gone.
 */
package com.galvozo.oa;

import static com.galvozo.oa.FakeServer.find;
import static com.galvozo.oa.FakeServer.open;
import static com.galvozo.oa.FakeServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppsActivityTest {

    /**
     * The first entry is active with a port and uuid, its expire_at minus start_at being 10800 s,
     * its 3 hours; the second is pending with nulls, to show the placeholders.
     */
    private static final String LIST = "{\"code\":0,\"message\":\"ok\",\"data\":["
            + "{\"id\":2,\"hours\":3,\"status\":1,\"apply_at\":1700000000,\"port\":20001,"
            + "\"uuid\":\"9f1c-2\",\"start_at\":1700000100,\"expire_at\":1700010900},"
            + "{\"id\":1,\"hours\":2,\"status\":0,\"apply_at\":1699990000,\"port\":null,"
            + "\"uuid\":null,\"start_at\":null,\"expire_at\":null}]}";

    private FakeServer server;

    /**
     * A fresh server per test gets its own free port and repoints oa.server at it.
     */
    @Before public void setUp() throws Exception {
        server = new FakeServer("tok-a");
    }

    @After public void tearDown() {
        server.close();
    }

    @Test public void listsApplicationsAsCards() throws Exception {
        server.reply("/api/v1/user/vpn/list", 200, LIST);
        LinearLayout list = open(MyAppsActivity.class);

        // A GET carries no body, so the recorded line ends with a space after the token.
        assertEquals("GET /api/v1/user/vpn/list Bearer tok-a ", server.requests.get(0));
        assertEquals(2, list.getChildCount());
        String active = texts(list.getChildAt(0));
        assertTrue(active, active.contains("#2\n 3 小时\n 端口 20001\n"
                + "申请：2023-11-14 22:13 · 生效：2023-11-14 22:15 · 到期：2023-11-15 01:15\n已生效\n"));
        // Status 1 is drawn in green, status 0 below in orange.
        assertEquals(0xFF52C41A, find(list, "已生效").getCurrentTextColor());
        String pending = texts(list.getChildAt(1));
        // The whole card text is compared, so a null port shows a dash and a pending card has only
        // its apply time and no buttons.
        assertEquals("#1\n 2 小时\n 端口 —\n申请：2023-11-14 19:26\n待审批\n", pending);
        assertEquals(0xFFFA8C16, find(list, "待审批").getCurrentTextColor());

        // The QR image is the first child of the card's fourth child; this path follows the card
        // layout and breaks if its order changes.
        ImageView qr = (ImageView) ((LinearLayout) ((LinearLayout) list.getChildAt(0)).getChildAt(3)).getChildAt(0);
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        assertEquals("vless://9f1c-2@127.0.0.1:20001?encryption=none&type=tcp#oa-20001", link);
    }

    @Test public void copyPutsTheCardsLinkOnTheClipboard() throws Exception {
        server.reply("/api/v1/user/vpn/list", 200, LIST);
        LinearLayout list = open(MyAppsActivity.class);
        TextView copy = find(list, "复制配置");
        // Only the active card offers the copy button.
        assertNull(find(list.getChildAt(1), "复制配置"));

        copy.performClick();

        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("vless://9f1c-2@127.0.0.1:20001?encryption=none&type=tcp#oa-20001",
                cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Only the start of the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("配置已复制"));
    }

    @Test public void emptyListShowsTheHint() throws Exception {
        server.reply("/api/v1/user/vpn/list", 200, "{\"code\":0,\"message\":\"ok\",\"data\":[]}");
        // The list holds nothing but the hint line.
        assertEquals("暂无申请记录，去提交一个吧\n", texts(open(MyAppsActivity.class)));
    }

    @Test public void errorShowsTheServersMessageOrTheStatus() throws Exception {
        server.reply("/api/v1/user/vpn/list", 401, "{\"code\":401,\"message\":\"未登录\",\"data\":null}");
        // A 401 reply with a JSON message makes ApiClient throw with that message, which the
        // screen shows after its prefix.
        assertEquals("加载失败: 未登录\n", texts(open(MyAppsActivity.class)));

        // Replacing the reply and reopening the screen shows the status fallback for a body that
        // is not JSON.
        server.reply("/api/v1/user/vpn/list", 502, "bad gateway");
        assertEquals("加载失败: HTTP 502\n", texts(open(MyAppsActivity.class)));
    }
}
