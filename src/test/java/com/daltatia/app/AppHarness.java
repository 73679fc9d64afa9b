package com.daltatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the real MainActivity with its server preference pointing at this machine. */
final class AppHarness {
    static final String SERVER = "http://127.0.0.1:18847";

    private AppHarness() {}

    static ActivityController<MainActivity> launch(String server) {
        RuntimeEnvironment.getApplication().getSharedPreferences("nexo-device", Context.MODE_PRIVATE)
                .edit().putString("server", server).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static List<View> views(View root) {
        List<View> found = new ArrayList<>();
        found.add(root);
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

    /** Delivers a page message the way the native message channel does. */
    static void send(MainActivity activity, String json) throws Exception {
        Method dispatch = MainActivity.class.getDeclaredMethod("dispatchNativeMessage", String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, json);
        idle();
    }

    static void idle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        ShadowLooper.idleMainLooper();
    }
}
