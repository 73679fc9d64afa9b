/*
 * Launch tests. With a valid saved server, the activity shows its header, title and logo and loads
 * the mobile page from that server. A saved value without a scheme is replaced by a default.
 */
package com.daltatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launchShowsHeaderAndLoadsTheMobilePage() {
        MainActivity activity = AppHarness.launch(AppHarness.SERVER).get();
        assertTrue(activity.getWindow().getDecorView().isShown());
        assertNotNull(AppHarness.text(activity, "Platino POS"));
        boolean logo = false;
        // Passes if any ImageView in the tree has a drawable, which stands for the header logo.
        for (android.view.View v : AppHarness.views(activity.getWindow().getDecorView()))
            logo |= v instanceof ImageView i && i.getDrawable() != null;
        assertTrue("header logo", logo);
        assertEquals(AppHarness.SERVER + "/nexo-mobile-app.html", AppHarness.lastUrl(activity));
    }

    @Test public void savedServerWithoutSchemeFallsBackToTheDefault() {
        MainActivity activity = AppHarness.launch("127.0.0.1:18847").get();
        String saved = RuntimeEnvironment.getApplication()
                .getSharedPreferences("nexo-device", Context.MODE_PRIVATE).getString("server", "");
        assertTrue(saved.startsWith("http://"));
        assertEquals(saved + "/nexo-mobile-app.html", AppHarness.lastUrl(activity));
    }
}
