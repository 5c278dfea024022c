/*
 * Lists the signed-in user's own applications as cards. load starts a worker thread to fetch the
 * list, then moves back to the UI thread to replace everything in the container with one card per
 * entry from buildItem. Loading, empty and failure states are single centred messages from
 * emptyText. An entry gets a QR code and a copy button only when it has a non-empty uuid and a
 * positive port. Every pixel size passes through dp.
 */
package com.galvozo.oa;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MyAppsActivity extends Activity {

    /**
     * Shared by every load state; each state begins by removing all its children, so only one
     * state's views show at a time.
     */
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_apps);
        container = findViewById(R.id.list_container);
        load();
    }

    private void load() {
        // Clearing first keeps a repeated load from stacking a second placeholder under old cards.
        container.removeAllViews();
        container.addView(emptyText("加载中..."));
        new Thread(() -> {
            try {
                // The request runs off the main thread because Android rejects network calls on
                // it.
                JSONObject r = ApiClient.get("/api/v1/user/vpn/list", ApiClient.getToken(this));
                JSONArray arr = r.optJSONArray("data");
                // View changes must run on the UI thread; arr is captured by the lambda from the
                // worker thread.
                runOnUiThread(() -> {
                    container.removeAllViews();
                    // A missing "data" key and an empty array both show the same empty prompt.
                    if (arr == null || arr.length() == 0) {
                        container.addView(emptyText("暂无申请记录，去提交一个吧"));
                        return;
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        container.addView(buildItem(item));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    container.removeAllViews();
                    container.addView(emptyText("加载失败: " + e.getMessage()));
                });
            }
        }).start();
    }

    /** 单条申请：状态 + 二维码 + 复制按钮 */
    private View buildItem(JSONObject it) {
        // Builds one card from fields of a single entry: a summary row with id, hours and port, a
        // line of timestamps, a status line, then the optional QR block.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        // The bottom margin spaces consecutive cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(lp);

        // 行 1：申请概要
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(row1);

        TextView orderTv = new TextView(this);
        // optInt gives 0 when "id" is missing, so such an entry shows "#0".
        orderTv.setText("#" + it.optInt("id"));
        orderTv.setTextColor(0xFF1677FF);
        orderTv.setTextSize(14);
        orderTv.setTypeface(Typeface.DEFAULT_BOLD);
        row1.addView(orderTv);

        TextView hoursTv = pill(" " + it.optInt("hours") + " 小时", 0xFF1677FF, 0x141677FF);
        row1.addView(hoursTv);

        // isNull is true for an absent key as well as JSON null, and both show a dash instead of a
        // number.
        TextView portTv = pill(" 端口 " + (it.isNull("port") ? "—" : it.optInt("port")),
                0xFF4E5969, 0x14F2F3F5);
        row1.addView(portTv);

        // 申请时间 / 生效 / 到期
        TextView timeTv = new TextView(this);
        timeTv.setTextSize(12);
        timeTv.setTextColor(0xFF86909C);
        StringBuilder times = new StringBuilder();
        // The apply time is always shown, while start and expiry are appended only when present
        // and non-null, joined by " · ".
        times.append("申请：").append(QrUtils.fmtTs(it.optLong("apply_at")));
        if (!it.isNull("start_at")) times.append(" · 生效：").append(QrUtils.fmtTs(it.optLong("start_at")));
        if (!it.isNull("expire_at")) times.append(" · 到期：").append(QrUtils.fmtTs(it.optLong("expire_at")));
        timeTv.setText(times.toString());
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tlp.topMargin = dp(6);
        timeTv.setLayoutParams(tlp);
        card.addView(timeTv);

        // 行 2：状态
        TextView statusTv = new TextView(this);
        statusTv.setText(QrUtils.statusText(it.optInt("status")));
        statusTv.setTextSize(13);
        // Status 1 and status 0 each get their own colour; every other value shares a third.
        statusTv.setTextColor(
                it.optInt("status") == 1 ? 0xFF52C41A :
                it.optInt("status") == 0 ? 0xFFFA8C16 : 0xFF86909C);
        statusTv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = dp(8);
        statusTv.setLayoutParams(slp);
        card.addView(statusTv);

        // 二维码（有 uuid 且端口有效时显示）
        String uuid = it.optString("uuid");
        // A missing port reads as 0 here, which fails the check below, matching the dash shown in
        // the summary row.
        int port = it.optInt("port");
        if (!uuid.isEmpty() && port > 0) {
            LinearLayout qrRow = new LinearLayout(this);
            qrRow.setOrientation(LinearLayout.HORIZONTAL);
            qrRow.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            qlp.topMargin = dp(10);
            qrRow.setLayoutParams(qlp);
            card.addView(qrRow);

            ImageView qr = new ImageView(this);
            // The QR image encodes the string from buildVless and is drawn 140dp wide; a null
            // bitmap still adds an empty ImageView.
            Bitmap bmp = QrUtils.make(QrUtils.buildVless(uuid, port), dp(140));
            if (bmp != null) qr.setImageBitmap(bmp);
            qrRow.addView(qr);

            // 一键复制按钮
            TextView copy = new TextView(this);
            copy.setText("复制配置");
            copy.setTextColor(0xFF1677FF);
            copy.setTextSize(13);
            copy.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(120), dp(40));
            clp.topMargin = dp(6);
            copy.setLayoutParams(clp);
            // uuid and port are captured, so the click rebuilds the same string the QR image
            // encodes.
            copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("vless", QrUtils.buildVless(uuid, port)));
                Toast.makeText(this, "配置已复制，可在 v2rayNG 中导入", Toast.LENGTH_SHORT).show();
            });
            card.addView(copy);
        }

        return card;
    }

    /**
     * Returns a small label with a rounded background of colour bg; its left margin spaces it from
     * the previous item in the row.
     */
    private TextView pill(String text, int color, int bg) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(12);
        t.setTextColor(color);
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg); d.setCornerRadius(dp(10));
        t.setBackground(d);
        t.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.leftMargin = dp(8);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * The large top padding pushes the message down from the top of the list area.
     */
    private TextView emptyText(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFF86909C); t.setTextSize(14);
        t.setPadding(0, dp(60), 0, 0);
        return t;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5 = 28.0, giving 28.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
