package com.galvozo.oa;

import static com.galvozo.oa.FakeServer.texts;
import static com.galvozo.oa.FakeServer.waitFor;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, against a running server; not one of the
 * tests (surefire runs it only when named):
 * mvn -B -q test -Dtest=RunApp -Doa.server=URL -Doa.token=TOKEN [-Doa.activity=PendingActivity]
 * Saves the token as the signed-in state, launches the activity (MainActivity by default), waits
 * for its list to load and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test public void run() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("oa_prefs", Context.MODE_PRIVATE)
                .edit().putString("token", System.getProperty("oa.token", "")).commit();
        String name = System.getProperty("oa.activity", "MainActivity");
        Activity a = Robolectric.buildActivity(
                Class.forName("com.galvozo.oa." + name).asSubclass(Activity.class)).setup().get();
        View screen = a.getWindow().getDecorView();
        waitFor(() -> !texts(screen).contains("加载中..."));
        System.out.println(texts(screen));
    }
}
