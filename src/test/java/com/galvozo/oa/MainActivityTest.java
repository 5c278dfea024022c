/*
 * Robolectric test of MainActivity that checks which service it starts on creation and which
 * screen each card opens.
 */
package com.galvozo.oa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void cardsOpenTheirScreensAndAlertsStart() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // setup() has already run onCreate, so the service start is recorded on the application's
        // shadow, whichever of the two start calls was used.
        assertEquals(NotifyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowActivity shadow = shadowOf(a);
        // The click runs its listener at once; getNextStartedActivity consumes the recorded
        // intent, so the next check sees only the second card's.
        a.findViewById(R.id.card_myapps).performClick();
        assertEquals(MyAppsActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.card_pending).performClick();
        assertEquals(PendingActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
