/*
 * Test helpers that launch MainActivity under Robolectric with a chosen server preference and then
 * drive it from outside. They search the window's view tree, finish the page load by hand to get
 * the page's end of the native message channel, post messages into it, and pump the main looper
 * until the app answers.
 */
package com.daltatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLooper;

/** Starts the real MainActivity with its server preference pointing at this machine. */
final class AppHarness {
    static final String SERVER = "http://127.0.0.1:18847";

    private AppHarness() {}

    static ActivityController<MainActivity> launch(String server) {
        // commit() writes synchronously, so the server value is already stored when setup()
        // creates and resumes the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("nexo-device", Context.MODE_PRIVATE)
                .edit().putString("server", server).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
        // Pre-order walk: a view comes before its descendants, so the searches below return the
        // first match in layout order.
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i)));
        return found;
    }

    static WebView web(Activity activity) {
        for (View v : views(activity.getWindow().getDecorView())) if (v instanceof WebView w) return w;
        throw new AssertionError("no WebView");
    }

    static TextView text(Activity activity, String text) {
        for (View v : views(activity.getWindow().getDecorView()))
            if (v instanceof TextView t && text.equals(t.getText().toString())) return t;
        throw new AssertionError("no view with text " + text);
    }

    static String lastUrl(Activity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

    /** Finishes loading the current page and returns the page's end of the native message channel. */
    static RoboWebMessagePort attach(Activity activity) {
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // The last evaluateJavascript callback is answered with null before the ports are read, so
        // a channel created in response to it is included.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
        // Each entry is a pair of ports; index 1 of the newest pair is the page's end.
        return ports.get(ports.size() - 1)[1];
    }

    static void send(RoboWebMessagePort page, String json) {
        page.postMessage(new WebMessage(json));
        idle();
    }

    /** Runs an action and waits for the printer result that the app reports to the page. */
    static String printerResult(Activity activity, RoboWebMessagePort page, Runnable action) {
        int before = page.getReceivedMessages().size();
        action.run();
        // Polls one round at a time, up to 500 rounds of about 20 ms each, until the page receives
        // a new message.
        for (int i = 0; i < 500 && page.getReceivedMessages().size() == before; i++) idle(1);
        if (page.getReceivedMessages().size() == before) throw new AssertionError("no printer result");
        // The message only signals completion; the text returned is the last JavaScript the app
        // evaluated in the WebView.
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    /** Clicks the header menu button, then the item whose title starts with the prefix. */
    static void menu(Activity activity, String prefix) {
        text(activity, "☰").performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // The first title that starts with the prefix wins; its listener is invoked directly
            // rather than through a click.
            if (item.getTitle().toString().startsWith(prefix)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + prefix);
    }

    static void idle() { idle(50); }

    static void idle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            // Sleeping gives background threads time to post to the main looper before the next
            // run.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // A final run drains work posted during the last sleep, so idle() spans 50 rounds, about
        // one second.
        ShadowLooper.idleMainLooper();
    }
}
