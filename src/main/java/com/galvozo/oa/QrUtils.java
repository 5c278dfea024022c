package com.galvozo.oa;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Times, status labels, the VLESS link of an application and its QR code. */
public final class QrUtils {

    private QrUtils() {}

    /** Unix seconds as "yyyy-MM-dd HH:mm". */
    public static String fmtTs(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ts * 1000L));
    }

    public static String statusText(int status) {
        switch (status) {
            case 0: return "待审批";
            case 1: return "已生效";
            case 2: return "已驳回";
            case 3: return "已过期";
            default: return "未知";
        }
    }

    /** The proxy listens on the office server's host, at the application's port. */
    public static String buildVless(String uuid, int port) {
        String host = URI.create(ApiClient.server()).getHost();
        return "vless://" + uuid + "@" + host + ":" + port
                + "?encryption=none&type=tcp#oa-" + port;
    }

    /** A square QR code of the text, sizePx on each side; null on failure. */
    public static Bitmap make(String text, int sizePx) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
