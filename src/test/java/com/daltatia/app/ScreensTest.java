/*
 * Robolectric tests of MainActivity's screen behaviour, from the header menu and settings dialog
 * through request filtering, error handling, the native bridge, saving, downloads, file choosing,
 * printing and leaving. Each test gets a freshly launched activity. The tests reach the app's
 * WebView clients through shadows and call their callbacks directly with hand-built requests
 * instead of loading real pages. Android's print service is replaced by a shadow that records each
 * job's name and media size.
 */
package com.daltatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.RecordingPrintManager.class)
public class ScreensTest {
    /** Records the jobs handed to Android's print service, which Robolectric does not run. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it outlives a single test; the test that checks it clears it first. Each
         * entry is the job name followed by the media size id.
         */
        static final List<String> jobs = new ArrayList<>();
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name + " " + attributes.getMediaSize().getId());
            return null;
        }
    }

    /**
     * JUnit builds a new instance for each test, so every test gets its own launched activity,
     * WebView and client.
     */
    private final MainActivity activity = AppHarness.launch(AppHarness.SERVER).get();
    private final WebView web = AppHarness.web(activity);
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    private static WebResourceRequest request(String url, String method) {
        // A main-frame request with a user gesture and no headers; only the URL and the method
        // vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static String title() { return shadowOf(dialog()).getTitle().toString(); }

    private String started() {
        // Consumes the next started intent, so consecutive calls see successive launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    private String panel() {
        // The panel is found as the parent of its retry button; its first child holds the message,
        // and a hidden panel yields null.
        View panel = (View) AppHarness.text(activity, "Reintentar / 重试").getParent();
        return panel.getVisibility() == View.VISIBLE ? ((TextView) ((android.view.ViewGroup) panel).getChildAt(0)).getText().toString() : null;
    }

    @Test public void menuNavigatesAndOpensItsDialogs() {
        String server = AppHarness.SERVER;
        AppHarness.menu(activity, "PC Admin");
        assertEquals(server + "/nexo-pc-admin.html", AppHarness.lastUrl(activity));
        AppHarness.menu(activity, "Caja / POS");
        assertEquals(server + "/nexo-pos-costa-rica-prototype.html", AppHarness.lastUrl(activity));
        AppHarness.menu(activity, "App móvil");
        assertEquals(server + "/nexo-mobile-app.html", AppHarness.lastUrl(activity));
        AppHarness.menu(activity, "Servidor");
        assertEquals("Platino · Configurar servidor", title());
        // The browser receives the page currently loaded, which here is the mobile page opened
        // just before.
        AppHarness.menu(activity, "Abrir en navegador");
        assertEquals(Intent.ACTION_VIEW + " " + server + "/nexo-mobile-app.html", started());
        AppHarness.menu(activity, "Acerca de");
        assertEquals("Aceptar", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(server));

        AppHarness.menu(activity, "Cajón de dinero");
        assertEquals("Cajón de dinero", title());
        // The drawer dialog reports the disabled state, and its positive button turns the
        // preference on.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("deshabilitado"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1);
        assertTrue(activity.getSharedPreferences("nexo-device", Context.MODE_PRIVATE).getBoolean("drawer-enabled", false));
    }

    @Test public void serverSettingsRejectInvalidAndSaveValidAddresses() {
        AppHarness.menu(activity, "Servidor");
        AppHarness.idle(1);
        EditText edit = null;
        // Keeps the last EditText found in the dialog's view tree.
        for (View v : AppHarness.views(dialog().getWindow().getDecorView())) if (v instanceof EditText e) edit = e;
        // Rejected inputs: a scheme other than http(s), a path after the port, and user info
        // before the host.
        for (String bad : new String[]{"ftp://127.0.0.1", "http://127.0.0.1:9/app", "http://u@127.0.0.1"}) {
            edit.setText(bad);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Each rejection sets the field error and leaves the dialog open.
            assertEquals(bad, "Dirección no válida. Usa http(s)://IP:puerto\n地址无效，请使用 http(s)://IP:端口", edit.getError().toString());
        }
        // Surrounding spaces and the trailing slash are removed before saving; the saved value
        // then becomes the base of the reloaded mobile page.
        edit.setText(" http://127.0.0.1:18848/ ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1);
        assertFalse(dialog().isShowing());
        assertEquals("http://127.0.0.1:18848", RuntimeEnvironment.getApplication()
                .getSharedPreferences("nexo-device", Context.MODE_PRIVATE).getString("server", ""));
        assertEquals("http://127.0.0.1:18848/nexo-mobile-app.html", AppHarness.lastUrl(activity));
        // Switching servers also clears the WebView cache.
        assertTrue(shadowOf(web).wasClearCacheCalled());
    }

    @Test public void bundledAssetsAreServedAndExternalRequestsBlocked() throws Exception {
        WebResourceResponse icon = client.shouldInterceptRequest(web, request(AppHarness.SERVER + "/favicon.ico", "GET"));
        assertEquals(200, icon.getStatusCode());
        assertEquals("image/x-icon", icon.getMimeType());
        // The response body is exactly the bytes of the bundled asset.
        assertArrayEquals(activity.getAssets().open("web/favicon.ico").readAllBytes(), icon.getData().readAllBytes());
        // Null means no interception: the WebView fetches server-owned paths and non-GET requests
        // itself.
        assertNull(client.shouldInterceptRequest(web, request(AppHarness.SERVER + "/api/state", "GET")));
        assertNull(client.shouldInterceptRequest(web, request(AppHarness.SERVER + "/favicon.ico", "POST")));
        WebResourceResponse external = client.shouldInterceptRequest(web, request("https://example.com/x.js", "GET"));
        // A request to another origin gets a 403 response instead of being fetched.
        assertEquals(403, external.getStatusCode());
    }

    @Test public void navigationStaysOnTheServerAndOpensOtherLinksOutside() {
        // false lets the WebView load pages on the configured server itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request(AppHarness.SERVER + "/nexo-pc-admin.html", "GET")));
        // tel: links are consumed and handed to an external activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+50622223333", "GET")));
        assertEquals(Intent.ACTION_VIEW + " tel:+50622223333", started());
        // Unsupported schemes are also consumed, but only a toast appears and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(web, request("ftp://example.com/a", "GET")));
        AppHarness.idle(1);
        assertEquals("Enlace no compatible / 不支持此链接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void errorsShowThePanelWithRetryAndChange() {
        // A null error is accepted and still shows the connection panel.
        client.onReceivedError(web, request(AppHarness.SERVER + "/nexo-mobile-app.html", "GET"), null);
        AppHarness.idle(1);
        assertTrue(panel().startsWith("No se pudo conectar al servidor"));
        // Retry hides the panel and loads the mobile page again.
        AppHarness.text(activity, "Reintentar / 重试").performClick();
        assertNull(panel());
        assertEquals(AppHarness.SERVER + "/nexo-mobile-app.html", AppHarness.lastUrl(activity));

        // A 204 response leaves the panel hidden, while the 404 below shows its status code.
        client.onReceivedHttpError(web, request(AppHarness.SERVER + "/x", "GET"),
                new WebResourceResponse("text/html", "UTF-8", 204, "No Content", null, null));
        AppHarness.idle(1);
        assertNull(panel());
        client.onReceivedHttpError(web, request(AppHarness.SERVER + "/x", "GET"),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        AppHarness.idle(1);
        assertEquals("Servidor: HTTP 404", panel());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The SSL handler is cancelled and the panel explains why.
        client.onReceivedSslError(web, handler, null);
        AppHarness.idle(1);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("Certificado del servidor no válido; conexión cancelada.\n服务器证书无效，已取消连接。", panel());
        // Change server opens the same settings dialog as the menu.
        AppHarness.text(activity, "Cambiar servidor / 更换服务器").performClick();
        assertEquals("Platino · Configurar servidor", title());
    }

    @Test public void bridgeDispatchesPageActions() {
        RoboWebMessagePort page = AppHarness.attach(activity);
        // Attaching injects a script that redirects window.print to the native printPage call.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.print=function(){NexoAndroid.printPage();}"));
        AppHarness.send(page, "{\"action\":\"notify\",\"args\":[\"Venta guardada\"]}");
        assertEquals("Venta guardada", ShadowToast.getTextOfLatestToast());
        // A body that is not JSON produces an error toast.
        AppHarness.send(page, "not json");
        assertEquals("Solicitud nativa no válida", ShadowToast.getTextOfLatestToast());
    }

    @Test public void savesPageFilesInDownloadsWithASafeName() throws Exception {
        RoboWebMessagePort page = AppHarness.attach(activity);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The test expects the app's first Downloads insert to get id 1, so the stream registered
        // there captures the written bytes.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        // After JSON unescaping, the name is two dots, a backslash, then ventas:hoy?.csv. The
        // expected saved name shows the leading dots dropped and the backslash, colon and question
        // mark each replaced by an underscore. The third argument is Base64 content.
        AppHarness.send(page, "{\"action\":\"saveFile\",\"args\":[\"..\\\\ventas:hoy?.csv\",\"text/csv\",\"aG9sYQ==\"]}");
        assertEquals("Guardado en Downloads/Platino POS: _ventas_hoy_.csv", ShadowToast.getTextOfLatestToast());
        assertEquals("hola", saved.toString(StandardCharsets.UTF_8));
        var values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/Platino POS", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // IS_PENDING is set back to 0 in an update after writing, which publishes the file.
        assertEquals(Integer.valueOf(0), shadowOf(activity.getContentResolver()).getUpdateStatements().get(0)
                .getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test public void downloadsFromTheServerOnly() {
        // A download from another origin is refused with a toast and is not enqueued.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "ua", null, "application/pdf", 4);
        AppHarness.idle(1);
        assertEquals("Descarga no autorizada / 下载地址不受信任", ShadowToast.getTextOfLatestToast());
        shadowOf(web).getDownloadListener().onDownloadStart(AppHarness.SERVER + "/reporte.pdf", "ua",
                "attachment; filename=\"reporte.pdf\"", "application/pdf", 4);
        AppHarness.idle(1);
        assertEquals("Descarga iniciada / 已开始下载", ShadowToast.getTextOfLatestToast());
        android.app.DownloadManager manager = (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request reached DownloadManager, the one from the server URL.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test public void fileChooserHandsTheChosenFileBack() {
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // true tells the WebView that the app has taken over the chooser.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public int getMode() { return MODE_OPEN; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The accept type becomes the MIME type of an open-document request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", request.getAction() + " " + request.getType());
        Uri photo = Uri.parse("content://media/external/images/5");
        // The picked URI is passed back to the page's callback unchanged.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test public void printsThePageAndHtmlThroughThePrintService() throws Exception {
        RecordingPrintManager.jobs.clear();
        AppHarness.menu(activity, "Imprimir página");
        RoboWebMessagePort page = AppHarness.attach(activity);
        AppHarness.send(page, "{\"action\":\"printHtml\",\"args\":[\"<h1>Ticket</h1>\"]}");
        // The HTML goes into a separate WebView held in a private field, which is read here by
        // reflection.
        Field field = MainActivity.class.getDeclaredField("printWeb");
        field.setAccessible(true);
        WebView printWeb = (WebView) field.get(activity);
        assertEquals("<h1>Ticket</h1>", shadowOf(printWeb).getLastLoadDataWithBaseURL().data);
        // Finishing that page triggers the second print job; both jobs carry the same name and the
        // NEXO_80MM media size.
        shadowOf(printWeb).getWebViewClient().onPageFinished(printWeb, AppHarness.SERVER + "/");
        assertEquals(List.of("Platino POS NEXO_80MM", "Platino POS NEXO_80MM"), RecordingPrintManager.jobs);
    }

    @Test public void refreshReloadsAndBackAsksBeforeLeaving() {
        AppHarness.text(activity, "↻").performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Back asks for confirmation first; the positive button then finishes the activity.
        activity.onBackPressed();
        assertEquals("Salir de Platino / 退出", title());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1);
        assertTrue(activity.isFinishing());
    }
}
