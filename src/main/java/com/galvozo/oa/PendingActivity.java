/*
 * Lists applications awaiting the user's approval and lets them approve or reject each one. load
 * fetches the pending list on a worker thread and rebuilds the container on the UI thread, showing
 * a separate message when "data" is absent. Each card's buttons call act, which posts the
 * decision, shows a toast, on success calls clearUnread to mark notices read, and then reloads the
 * list.
 */
package com.galvozo.oa;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PendingActivity extends Activity {

    /**
     * Holds either one message or the cards; every load state clears it first.
     */
    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);

        container = findViewById(R.id.list_container);
        load();
    }

    private void clearUnread() {
        // Fire-and-forget: sends id 0 to the notice-read endpoint and ignores any failure, so the
        // UI never waits on it.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("id", 0);
                ApiClient.post("/api/v1/user/vpn/notice-read", body, ApiClient.getToken(this));
            } catch (Exception ignored) {}
        }).start();
    }

    private void load() {
        container.removeAllViews();
        // Shown until the worker thread's result replaces it.
        container.addView(emptyText("加载中..."));

        new Thread(() -> {
            try {
                // Network work stays off the main thread, and views are touched only inside
                // runOnUiThread.
                JSONObject r = ApiClient.get("/api/v1/user/vpn/pending", ApiClient.getToken(this));
                JSONArray arr = r.optJSONArray("data");
                runOnUiThread(() -> {
                    container.removeAllViews();
                    if (arr == null) {
                        // 没有 data 视为只有申请权限、无审批权限
                        container.addView(emptyText("您只有申请权限，无审批权限"));
                        return;
                    }
                    // An empty array is told apart from a missing one: the user may approve, but
                    // nothing is waiting.
                    if (arr.length() == 0) {
                        container.addView(emptyText("暂无待审批申请"));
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

    private LinearLayout buildItem(JSONObject it) {
        // Card layout: a title of id, contact and hours, an optional remark, the apply time, then
        // a row with approve and reject buttons.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        card.setLayoutParams(lp);

        TextView title = new TextView(this);
        // The contact is "phone" when non-empty, otherwise "email"; for id 12 with 4 hours it
        // reads "#12  <contact>  ·  4 小时".
        title.setText("#" + it.optInt("id") + "  " +
                it.optString(it.optString("phone", "").isEmpty() ? "email" : "phone", "") +
                "  ·  " + it.optInt("hours") + " 小时");
        title.setTextSize(14);
        title.setTextColor(0xFF1F2329);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(title);

        // The remark line is added only when the field is present and non-empty.
        String remark = it.optString("remark", "");
        if (!remark.isEmpty()) {
            TextView rm = new TextView(this);
            rm.setText("备注：" + remark);
            rm.setTextSize(12);
            rm.setTextColor(0xFF86909C);
            rm.setPadding(0, dp(6), 0, 0);
            card.addView(rm);
        }

        TextView time = new TextView(this);
        time.setText("申请：" + QrUtils.fmtTs(it.optLong("apply_at")));
        time.setTextSize(12);
        time.setTextColor(0xFF86909C);
        time.setPadding(0, dp(6), 0, 0);
        card.addView(time);

        // 操作按钮：通过 + 驳回
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.topMargin = dp(10);
        btnRow.setLayoutParams(blp);
        card.addView(btnRow);

        // Captured by both click listeners so each button acts on this card's entry.
        int id = it.optInt("id");

        Button ok = new Button(this);
        ok.setText("通过");
        ok.setTextSize(14);
        ok.setTextColor(0xFF52C41A);
        ok.setBackgroundResource(R.drawable.bg_input);
        // Zero width with weight 1 on both buttons splits the row into equal halves.
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, dp(40), 1);
        btnRow.addView(ok, okLp);
        ok.setOnClickListener(v -> act(id, "approve"));

        Button no = new Button(this);
        no.setText("驳回");
        no.setTextSize(14);
        no.setTextColor(0xFFFF4D4F);
        no.setBackgroundResource(R.drawable.bg_input);
        LinearLayout.LayoutParams noLp = new LinearLayout.LayoutParams(0, dp(40), 1);
        noLp.leftMargin = dp(10);
        btnRow.addView(no, noLp);
        no.setOnClickListener(v -> act(id, "reject"));

        return card;
    }

    /**
     * Sends the decision for one application; action is "approve" or "reject", and the toast
     * wording follows the same string.
     */
    private void act(int id, String action) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("apply_id", id).put("action", action);
                JSONObject res = ApiClient.post("/api/v1/user/vpn/approve", body, ApiClient.getToken(this));
                runOnUiThread(() -> {
                    // Success needs "data" to be true; any other reply shows the server's
                    // "message", or a fallback text.
                    if (res.optBoolean("data", false)) {
                        Toast.makeText(this, "已" + ("approve".equals(action) ? "通过" : "拒绝"), Toast.LENGTH_LONG).show();
                        // 审批成功 -> 把 pending 通知标成已读
                        clearUnread();
                    } else {
                        Toast.makeText(this, res.optString("message", "操作失败"), Toast.LENGTH_LONG).show();
                    }
                    // The list reloads after both success and refusal, so a handled entry drops
                    // out.
                    load();   // 刷新列表
                });
            } catch (Exception e) {
                // A thrown error only shows a toast and leaves the list as it was.
                runOnUiThread(() -> Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private TextView emptyText(String s) {
        // Same placeholder style as the user's own list page, pushed down by top padding.
        TextView t = new TextView(this);
        t.setText(s); t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFF86909C); t.setTextSize(14);
        t.setPadding(0, dp(60), 0, 0);
        return t;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(10) is 15 + 0.5 = 15.5, giving 15.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
}
