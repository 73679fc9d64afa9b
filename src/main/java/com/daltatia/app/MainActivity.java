/*
 * Hosts a point-of-sale web app from a configurable server in a WebView and lets pages on that
 * same origin reach native features. Page navigation, subresource requests, popups and downloads
 * are filtered through trusted(), which compares scheme, host and port against the saved server.
 * After each same-origin page finishes loading, a fresh message channel is handed to the page.
 * JSON requests arriving on that channel are dispatched to Bluetooth ESC/POS printing, cash-drawer
 * pulses, system printing, file saving and toasts. Blocking printer and file work runs on one
 * background executor, and results return through printerResult() on the UI thread. The destroyed
 * flag and nativePort identity checks make late callbacks drop out after teardown or navigation.
 */
package com.daltatia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Fallback origin, used when the stored server is absent, blank or lacks "://"; loadMobile and
     * the menu entries also fall back to it when server is empty.
     */
    private static final String DEFAULT_SERVER = "http://203.0.113.10:18847";
    /**
     * Standard Bluetooth Serial Port Profile UUID; connectPrinter opens its RFCOMM socket against
     * this service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int GREEN = Color.rgb(20, 123, 92);
    /**
     * Request codes tell callbacks apart: 41 and 42 arrive in onRequestPermissionsResult, 43 in
     * onActivityResult, so they only need to differ from each other.
     */
    private static final int BLUETOOTH_REQUEST = 41;
    private static final int STORAGE_REQUEST = 42;
    private static final int FILE_REQUEST = 43;

    /**
     * printWeb is an offscreen view kept in a field so it outlives printHtmlDocument until its
     * page finishes and is handed to the print service; the next call or onDestroy destroys it.
     */
    private WebView web, printWeb;
    private ProgressBar progress;
    private SharedPreferences prefs;
    private String server = DEFAULT_SERVER;
    /**
     * Asset paths read from web-static-files.txt; passed to BundledWebAssets.path on every request
     * to decide whether the response comes from the APK instead of the network.
     */
    private final Set<String> bundledStaticFiles = new HashSet<>();
    /**
     * App-side end of the current page's message channel, or null when no page is attached;
     * callbacks compare against it by identity so a port left from an earlier page is ignored.
     */
    private WebMessagePort nativePort;
    private LinearLayout errorPanel;
    private TextView errorText;
    /**
     * Pending file chooser callback; each chooser request is answered once, with URIs or null, in
     * onActivityResult, on a newer request, on launch failure or in onDestroy.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Action waiting for the storage permission answer; only one is held, so a second request made
     * before the answer replaces the first.
     */
    private Runnable storagePending;
    /**
     * Volatile because connectPrinter writes these on the worker thread while disconnectPrinter
     * and printerStateJson read them on other threads; connectingSocket is set only while
     * connect() blocks so it can be closed from outside.
     */
    private volatile BluetoothSocket printerSocket, connectingSocket;
    private volatile String printerName = "";
    /**
     * Set first in onDestroy; UI posts, the message callback and connectPrinter check it to drop
     * work that arrives after teardown.
     */
    private volatile boolean destroyed;
    /**
     * One thread runs connects, receipts, drawer pulses and file saves one at a time in submission
     * order, so two print jobs never interleave bytes on the printer socket.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("nexo-device", MODE_PRIVATE);
        // The asset list must be filled before the WebView issues any request, because
        // shouldInterceptRequest reads it for each one.
        loadBundledStaticFiles();
        server = prefs.getString("server", DEFAULT_SERVER);
        // A value without a scheme separator, such as "host:8080", is replaced with the default
        // and written back, so trusted() always parses a server with a scheme and host.
        if (server == null || server.trim().isEmpty() || !server.contains("://")) {
            server = DEFAULT_SERVER;
            prefs.edit().putString("server", server).apply();
        }
        CookieManager.getInstance().setAcceptCookie(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(246, 248, 246));
        // Chrome
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(12), dp(2), dp(8), dp(2));
        ImageView logo = new ImageView(this);
        logo.setImageResource(getResources().getIdentifier("platino_logo", "drawable", getPackageName()));
        logo.setContentDescription("Platino"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(dp(68), dp(50)));
        TextView title = new TextView(this); title.setText("Platino POS"); title.setTextColor(GREEN);
        title.setTextSize(17); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button refresh = new Button(this); refresh.setText("↻"); refresh.setContentDescription("Actualizar");
        // Reload only when the current page belongs to the server; on an external, blank or null
        // URL the refresh button goes back to the mobile entry page instead.
        refresh.setOnClickListener(v -> { if (trusted(web.getUrl())) web.reload(); else loadMobile(); });
        header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(44)));
        Button menu = new Button(this); menu.setText("☰"); menu.setContentDescription("Configuración");
        menu.setOnClickListener(this::showMenu);
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(44)));
        root.addView(header);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // -1 is MATCH_PARENT: the progress bar is a full-width strip 3 dp tall.
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setPadding(dp(20), dp(20), dp(20), dp(20));
        errorText = new TextView(this); errorText.setTextSize(16); errorPanel.addView(errorText);
        Button retry = new Button(this); retry.setText("Reintentar / 重试"); retry.setOnClickListener(v -> loadMobile());
        errorPanel.addView(retry);
        Button change = new Button(this); change.setText("Cambiar servidor / 更换服务器");
        change.setOnClickListener(v -> showServerSettings(false)); errorPanel.addView(change);
        // The error panel starts hidden; showError reveals it above the WebView, and onPageStarted
        // and loadMobile hide it again.
        root.addView(errorPanel); errorPanel.setVisibility(View.GONE);

        web = new WebView(this); configureWebView(web);
        // Height 0 with weight 1 gives the WebView all vertical space left after the header,
        // progress bar and error panel.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // From API 33 back gestures are delivered through OnBackInvokedDispatcher, so
        // onBackPressed is registered there; earlier versions call the override directly.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
        loadMobile();
    }

    private void loadBundledStaticFiles() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("web-static-files.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank lines skipped, so stray spaces or an empty trailing
                // line in the manifest do not produce bogus entries.
                if (!line.trim().isEmpty()) bundledStaticFiles.add(line.trim());
            }
        } catch (IOException ignored) {
            // A missing optional manifest must not prevent online fallback.
        }
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(12) is 12 × 2.75 + 0.5 = 33.5,
     * truncated to 33.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    private boolean trusted(String url) {
        if (server.isEmpty() || url == null) return false;
        Uri a = Uri.parse(server), b = Uri.parse(url);
        return b.getUserInfo() == null && safeEquals(a.getScheme(), b.getScheme()) && safeEquals(a.getHost(), b.getHost()) && port(a) == port(b);
    }
    /**
     * A null first argument yields false; comparison ignores case, so "HTTP" matches "http".
     */
    private static boolean safeEquals(String a, String b) { return a != null && a.equalsIgnoreCase(b); }
    private static int port(Uri u) { return u.getPort() >= 0 ? u.getPort() : "https".equals(u.getScheme()) ? 443 : 80; }

    /**
     * JavaScript and DOM storage are on for the web app, file and content access are off, mixed
     * content is refused, and the user agent gets an extra marker appended.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView v) {
        WebSettings s = v.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple-window support routes window.open and target=_blank through onCreateWindow
        // below instead of loading them in place.
        s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true); s.setBuiltInZoomControls(false);
        s.setUserAgentString(s.getUserAgentString() + " NexoAndroid/5.1.0");
        if (Build.VERSION.SDK_INT >= 26) s.setSafeBrowsingEnabled(true);
        // Allows inspecting pages in Chrome DevTools in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Third-party cookies are refused for this view, leaving only cookies set for the page's
        // own origin.
        CookieManager.getInstance().setAcceptThirdPartyCookies(v, false);
        v.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load same-origin URLs itself; any other URL goes to
            // openExternal and the in-app navigation is cancelled.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                String url = r.getUrl().toString();
                if (trusted(url)) return false; openExternal(url); return true;
            }
            // Called for the main frame and every subresource. Cross-origin http(s) requests get a
            // synthetic 403 text body and never reach the network; other schemes such as data: or
            // blob: skip this check.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                if (("http".equals(scheme) || "https".equals(scheme))
                        && !trusted(request.getUrl().toString())) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403,
                            "External origin blocked", null, new ByteArrayInputStream(
                            "Recurso externo bloqueado".getBytes(StandardCharsets.UTF_8)));
                }
                // A null path means the request goes to the server as usual; a non-null path is
                // answered from the APK with no-cache and nosniff headers.
                String assetPath = BundledWebAssets.path(request.getUrl().toString(),
                        server, request.getMethod(), bundledStaticFiles);
                if (assetPath == null) return null;
                try {
                    String mime = BundledWebAssets.mime(assetPath);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-cache");
                    headers.put("X-Content-Type-Options", "nosniff");
                    InputStream body = getAssets().open(assetPath);
                    // Text types are declared UTF-8; images and fonts get a null encoding because
                    // their bodies are binary.
                    return new WebResourceResponse(mime,
                            mime.startsWith("image/") || mime.startsWith("font/") ? null : "UTF-8",
                            200, "OK", headers, body);
                } catch (IOException ignored) {
                    // If a listed asset cannot be opened, returning null lets the WebView fetch it
                    // from the server instead.
                    return null;
                }
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Closing the channel at every navigation start keeps the previous page's port
                // from serving the next document; onPageFinished attaches a new one.
                closeNativeChannel();
                errorPanel.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
                // Catches main-frame loads that started without passing through
                // shouldOverrideUrlLoading, such as direct loadUrl calls: the load is stopped, the
                // URL opened outside and the panel explains why.
                if (!trusted(url)) { view.stopLoading(); openExternal(url);
                    showError("Enlace externo abierto fuera de Platino."); }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Flushing after each load writes session cookies to persistent storage right
                // away.
                progress.setVisibility(View.GONE); CookieManager.getInstance().flush();
                if (trusted(url)) attachNativeChannel(view);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures show the panel; a failed image or script leaves the
                // page as it is.
                if (r.isForMainFrame()) showError("No se pudo conectar al servidor. Comprueba Wi-Fi y dirección.\n无法连接服务器，请检查手机与电脑的网络及服务器地址。");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest r, WebResourceResponse e) {
                // Only HTTP 4xx and 5xx on the main document are reported; subresource errors are
                // ignored here.
                if (r.isForMainFrame() && e.getStatusCode() >= 400)
                    showError("Servidor: HTTP " + e.getStatusCode() + "");
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled; no path lets the user proceed.
                handler.cancel();
                showError("Certificado del servidor no válido; conexión cancelada.\n服务器证书无效，已取消连接。");
            }
        });
        v.setWebChromeClient(new WebChromeClient() {
            // Progress arrives as 0 to 100 and maps directly onto the bar's default range.
            @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                // Page console output is logged under tag NexoWeb with source and line; returning
                // true marks the message handled.
                Log.d("NexoWeb", (message.message() != null ? message.message() : "") + " ["
                        + message.sourceId() + ":" + message.lineNumber() + "]"); return true; }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still pending is answered with null before the new callback replaces
                // it, so the earlier request is not left open.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String[] accepted = params.getAcceptTypes();
                intent.setType(accepted.length > 0 && accepted[0].contains("/") ? accepted[0] : "*/*");
                if (accepted.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, accepted);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // When no picker app exists, the callback is completed with null and false tells
                // the WebView no chooser was shown.
                try { startActivityForResult(intent, FILE_REQUEST); return true; }
                catch (ActivityNotFoundException ignored) { fileCallback.onReceiveValue(null); fileCallback = null; return false; }
            }
            // Only user-gesture popups from a server page get a window. The temporary view has
            // JavaScript off and never keeps content: it captures the first real URL,
            // routePopupNavigation sends it to the main view or an external app, and the view is
            // destroyed.
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
                if (!gesture || !trusted(view.getUrl())) return false;
                WebView temporary = new WebView(MainActivity.this);
                temporary.getSettings().setJavaScriptEnabled(false);
                temporary.getSettings().setAllowFileAccess(false);
                temporary.getSettings().setAllowContentAccess(false);
                temporary.setWebViewClient(new WebViewClient() {
                    // Set once the popup URL has been handled; later callbacks from the same popup
                    // are then swallowed.
                    private boolean routed;
                    @Override public boolean shouldOverrideUrlLoading(WebView tab, WebResourceRequest request) {
                        if (routed) return true;
                        routed = routePopupNavigation(tab, request.getUrl().toString());
                        return routed;
                    }
                    @Override public void onPageFinished(WebView tab, String url) {
                        // Covers a popup whose first URL arrives without a
                        // shouldOverrideUrlLoading call.
                        if (!routed) routed = routePopupNavigation(tab, url);
                    }
                    @Override public void onReceivedSslError(WebView tab, SslErrorHandler handler, SslError error) {
                        handler.cancel();
                        tab.destroy();
                    }
                });
                temporary.setWebChromeClient(new WebChromeClient() {
                    @Override public void onCloseWindow(WebView windowView) { windowView.destroy(); }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(temporary);
                result.sendToTarget(); return true;
            }
        });
        // Downloads are started only for same-origin URLs, after the storage permission check that
        // applies on API 28 and below.
        v.setDownloadListener((url, ua, disposition, type, length) -> {
            if (!trusted(url)) { toast("Descarga no autorizada / 下载地址不受信任"); return; }
            withStoragePermission(() -> downloadUrl(url, ua, disposition, type));
        });
    }

    /**
     * Returns false for null or about:blank so the caller keeps waiting for a real URL. A
     * same-origin target while the main page is same-origin replaces the main page, with the
     * channel closed first; anything else goes to openExternal. Destruction is posted so it runs
     * after the current popup callback returns.
     */
    private boolean routePopupNavigation(WebView popup, String url) {
        if (url == null || "about:blank".equals(url)) return false;
        popup.stopLoading();
        if (!destroyed && trusted(web.getUrl()) && trusted(url)) {
            closeNativeChannel();
            web.loadUrl(url);
        } else if (!destroyed) openExternal(url);
        popup.post(popup::destroy);
        return true;
    }

    /**
     * Installs once per document, guarded by a window flag: window.print is redirected to the
     * native printPage, and clicks on anchors with a download attribute and a blob: or data: href
     * are read as a data URL whose base64 part after the comma goes to NexoAndroid.saveFile. Other
     * anchors keep their normal behavior. The wrappers look up NexoAndroid only when used, after
     * the bootstrap has received its port.
     */
    private void injectNativeSupport(WebView view) {
        view.evaluateJavascript("(function(){if(window.__nexoNativeReady)return;window.__nexoNativeReady=true;window.print=function(){NexoAndroid.printPage();};function save(a){if(!a||!a.download||!a.href||(!a.href.startsWith('blob:')&&!a.href.startsWith('data:')))return false;fetch(a.href).then(r=>r.blob()).then(b=>{var f=new FileReader();f.onload=function(){NexoAndroid.saveFile(a.download||'nexo-export',b.type||'application/octet-stream',String(f.result).split(',')[1]);};f.readAsDataURL(b);}).catch(()=>NexoAndroid.notify('No se pudo guardar el archivo'));return true;}var click=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(!save(this))click.call(this);};document.addEventListener('click',function(e){if(save(e.target.closest('a[download]')))e.preventDefault();},true);})();", null);
    }
    /**
     * Both helpers post to the UI thread and do nothing after destroy, so worker threads and
     * WebView callbacks can call them directly.
     */
    private void showError(String text) { runOnUiThread(() -> { if (!destroyed) { errorText.setText(text); errorPanel.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); } }); }
    private void toast(String text) { runOnUiThread(() -> { if (!destroyed) Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }); }
    /**
     * Only the listed schemes are handed to other apps; anything else, for example javascript:,
     * file: or intent:, is refused with a toast before any Intent is built.
     */
    private void openExternal(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!("http".equals(scheme) || "https".equals(scheme) || "tel".equals(scheme)
                || "mailto".equals(scheme) || "whatsapp".equals(scheme) || "sms".equals(scheme)
                || "otpauth".equals(scheme))) {
            toast("Enlace no compatible / 不支持此链接"); return; }
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException ex) { toast("No hay aplicación para abrir el enlace / 没有可用应用"); }
    }

    private void loadMobile() {
        if (server == null || server.isEmpty()) server = DEFAULT_SERVER;
        errorPanel.setVisibility(View.GONE);
        web.loadUrl(server + "/nexo-mobile-app.html");
    }
    /**
     * Items are identified by the prefix of their title, so rewording a title also means changing
     * its startsWith test below.
     */
    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("App móvil / 手机APP"); menu.getMenu().add("PC Admin / 电脑管理"); menu.getMenu().add("Caja / POS 收银");
        menu.getMenu().add("Servidor / 服务器"); menu.getMenu().add("Impresora Bluetooth / 蓝牙打印机");
        menu.getMenu().add("Desconectar impresora / 断开打印机"); menu.getMenu().add("Cajón de dinero / 钱箱");
        menu.getMenu().add("Imprimir página / 打印页面"); menu.getMenu().add("Abrir en navegador / 在浏览器中打开"); menu.getMenu().add("Acerca de / 关于");
        menu.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if (title.startsWith("App móvil")) loadMobile();
            else if (title.startsWith("PC Admin")) {
                if (server == null || server.isEmpty()) server = DEFAULT_SERVER;
                // The channel is closed before leaving the current page, as onPageStarted would
                // also do.
                closeNativeChannel();
                web.loadUrl(server + "/nexo-pc-admin.html");
            }
            else if (title.startsWith("Caja / POS")) {
                if (server == null || server.isEmpty()) server = DEFAULT_SERVER;
                closeNativeChannel();
                web.loadUrl(server + "/nexo-pos-costa-rica-prototype.html");
            }
            else if (title.startsWith("Servidor")) showServerSettings(false);
            else if (title.startsWith("Impresora")) selectPrinter();
            else if (title.startsWith("Desconectar")) { disconnectPrinter(); printerResult(false, "Impresora desconectada"); }
            else if (title.startsWith("Cajón")) new AlertDialog.Builder(this)
                    .setTitle("Cajón de dinero")
                    .setMessage("Solo se envía ESC p 0 50 250 al imprimir una venta positiva pagada en efectivo o con tarjeta y con una impresora Bluetooth conectada. SINPE, etiquetas, traslados y otras impresiones no abren el cajón. Requiere cajón conectado a la impresora y compatibilidad de hardware. Estado: " + (prefs.getBoolean("drawer-enabled", false) ? "habilitado" : "deshabilitado"))
                    .setPositiveButton(prefs.getBoolean("drawer-enabled", false) ? "Deshabilitar" : "Habilitar",
                            (dialog, button) -> prefs.edit().putBoolean("drawer-enabled", !prefs.getBoolean("drawer-enabled", false)).apply())
                    .setNegativeButton("Cancelar", null).show();
            else if (title.startsWith("Imprimir")) systemPrint(web);
            else if (title.startsWith("Abrir")) openExternal(server + "/nexo-mobile-app.html");
            else new AlertDialog.Builder(this).setTitle("Platino POS 5.1.0")
                    .setMessage("Android 7.0+ · Datos compartidos con PC y Caja.\nServidor: " + (server.isEmpty() ? DEFAULT_SERVER : server) + "")
                    .setPositiveButton("Aceptar", null).show();
            return true;
        });
        menu.show();
    }
    /**
     * With forced true the dialog cannot be dismissed by back or outside taps and its negative
     * button finishes the activity; with false it is a normal cancelable dialog.
     */
    private void showServerSettings(boolean forced) {
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(10), dp(22), 0);
        TextView hint = new TextView(this);
        hint.setText("Servidor / 服务器地址\n默认地址：http://203.0.113.10:18847\n如需切换服务器，请填写正确的 http(s)://IP:端口。");
        form.addView(hint);
        EditText edit = new EditText(this); edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setHint("http://203.0.113.10:18847"); edit.setText(server); form.addView(edit);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Platino · Configurar servidor").setView(form)
                .setPositiveButton("Guardar / 保存", null)
                .setNegativeButton(forced ? "Salir / 退出" : "Cancelar / 取消", (d, w) -> { if (forced) finish(); }).create();
        dialog.setCancelable(!forced);
        // The positive listener is set in onShowListener, replacing the default dismiss, so
        // invalid input keeps the dialog open with an error on the field.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = edit.getText().toString().trim().replaceAll("/+$", "");
            Uri uri = Uri.parse(value);
            if (!(("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null && (uri.getPath() == null || uri.getPath().isEmpty() || "/".equals(uri.getPath())) && !value.contains("..")))
            { edit.setError("Dirección no válida. Usa http(s)://IP:puerto\n地址无效，请使用 http(s)://IP:端口"); return; }
            // Cache and history are cleared only when the address really changes; saving the same
            // value just reloads.
            if (!server.equals(value)) {
                // Drop pages cached from the previous server before loading the new one.
                web.stopLoading(); web.clearHistory(); web.clearCache(true);
            }
            server = value; prefs.edit().putString("server", server).apply(); dialog.dismiss(); loadMobile();
        }));
        dialog.show();
    }

    /**
     * Only API 28 and below need WRITE_EXTERNAL_STORAGE to write into Downloads. The check runs on
     * the UI thread because callers include message-port and download callbacks; a denied request
     * parks the action in storagePending until onRequestPermissionsResult.
     */
    private void withStoragePermission(Runnable action) {
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT <= 28 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                storagePending = action;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            } else action.run();
        });
    }

    private void downloadUrl(String url, String ua, String disposition, String type) {
        try {
            // guessFileName builds a name from the Content-Disposition header, the URL and the
            // MIME type.
            String name = URLUtil.guessFileName(url, disposition, type);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager makes its own request outside the WebView, so the page's cookies and
            // user agent are copied onto it to keep the server session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", ua); request.setTitle(name);
            if (type != null) request.setMimeType(type);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The guessed name is passed through safeFilename before being used as the destination
            // file name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeFilename(name));
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            toast("Descarga iniciada / 已开始下载");
        } catch (Exception ex) { toast("No se pudo descargar: " + ex.getMessage()); }
    }

    /**
     * Path separators, reserved characters and control characters become "_", then leading dots
     * and spaces are removed: "../a:b" becomes ".._a_b" and then "_a_b". Null or an all-dot name
     * like "..." gives "nexo-export"; results are cut to 120 characters.
     */
    private static String safeFilename(String value) {
        String cleaned = (value == null ? "nexo-export" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")).replaceAll("^[. ]+", "");
        return cleaned.isEmpty() ? "nexo-export" : cleaned.substring(0, Math.min(cleaned.length(), 120));
    }

    private void saveFile(String name, String mime, String base64) {
        // 22,000,000 base64 characters decode to at most 16,500,000 bytes, which matches the 16 MB
        // limit shown to the user; null is rejected the same way.
        if (base64 == null || base64.length() > 22_000_000) {
            toast("Archivo demasiado grande (máximo 16 MB)"); return; }
        // The permission check runs on the UI thread, then decoding and writing move to the worker
        // so a large file does not block the UI.
        withStoragePermission(() -> workers.execute(() -> {
            Uri uri = null;
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                String filename = safeFilename(name);
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    values.put(MediaStore.Downloads.MIME_TYPE,
                            mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Platino POS");
                    // The entry is marked pending while bytes are written and cleared afterwards;
                    // if any step fails, the catch block deletes the half-created row.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) throw new IOException("No se pudo crear el archivo");
                    try (OutputStream stream = getContentResolver().openOutputStream(uri)) {
                        if (stream == null) throw new IOException("Sin acceso al archivo");
                        stream.write(bytes);
                    }
                    ContentValues done = new ContentValues(); done.put(MediaStore.Downloads.IS_PENDING, 0);
                    getContentResolver().update(uri, done, null, null);
                } else {
                    File folder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "Platino POS");
                    // Pre-29 devices write straight to the public Downloads folder, creating the
                    // subfolder on first use.
                    if (!folder.isDirectory() && !folder.mkdirs())
                        throw new IOException("No se pudo crear Downloads/Platino POS");
                    File target = new File(folder, filename);
                    // An existing name is not overwritten: "report.csv" becomes the current
                    // millisecond count, a dash and "report.csv".
                    if (target.exists()) target = new File(folder, System.currentTimeMillis() + "-" + filename);
                    try (FileOutputStream stream = new FileOutputStream(target)) { stream.write(bytes); }
                }
                toast("Guardado en Downloads/Platino POS: " + filename);
            } catch (Exception ex) {
                if (uri != null && Build.VERSION.SDK_INT >= 29) getContentResolver().delete(uri, null, null);
                toast("Error al guardar: " + ex.getMessage());
            }
        }));
    }

    /**
     * Reads the socket field once so the connected flag and the name come from one snapshot; quote
     * escapes the name, so a printer called a"b still yields valid JSON.
     */
    private String printerStateJson() {
        BluetoothSocket socket = printerSocket;
        return "{\"connected\":" + (socket != null && socket.isConnected())
                + ",\"name\":" + JSONObject.quote(printerName) + "}";
    }

    private void closeNativeChannel() {
        if (nativePort != null) { nativePort.close(); nativePort = null; }
    }

    private void attachNativeChannel(WebView view) {
        closeNativeChannel();
        if (!trusted(view.getUrl())) return;
        // Port 0 stays on the app side and receives requests; port 1 is transferred to the page
        // inside the token message.
        WebMessagePort[] ports = view.createWebMessageChannel();
        // The server and a random token are captured now so the later callbacks can tell whether
        // settings changed before the page got its port.
        final String configuredServer = server;
        final String channelToken = UUID.randomUUID().toString();
        nativePort = ports[0];
        nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                // Ignore calls racing with navigation or server settings
                // changes; this shared port has no individual origin check.
                if (port == nativePort && server.equals(configuredServer)
                        && trusted(web.getUrl()) && !destroyed)
                    dispatchNativeMessage(message.getData());
            }
        });
        // The page installs the privileged facade only in response to a
        // one-time message port.
        String bootstrap = "(function(){if(window!==window.top)return;var expected=" +
                JSONObject.quote(channelToken) + ";" +
                "window.addEventListener('message',function receive(e){" +
                "if(e.data!==expected||!e.ports||e.ports.length!==1)return;" +
                "window.removeEventListener('message',receive);" +
                "var port=e.ports[0],state=" + printerStateJson() + ";" +
                "function send(action,args){port.postMessage(JSON.stringify({action:action,args:args||[]}));}" +
                "port.onmessage=function(e){try{var m=JSON.parse(e.data);if(m.state)state=m.state;}catch(_){}};" +
                "Object.defineProperty(window,'NexoAndroid',{configurable:true,value:Object.freeze({" +
                "selectPrinter:function(){send('selectPrinter');}," +
                "disconnectPrinter:function(){send('disconnectPrinter');}," +
                "getPrinterState:function(){return JSON.stringify(state);}," +
                "printTransfer:function(j){send('printTransfer',[String(j)]);}," +
                "printReceipt:function(j){send('printReceipt',[String(j)]);}," +
                "openCashDrawer:function(){send('openCashDrawer');}," +
                "printPage:function(){send('printPage');}," +
                "printHtml:function(h){send('printHtml',[String(h)]);}," +
                "saveFile:function(n,m,b){send('saveFile',[String(n),String(m),String(b)]);}," +
                "notify:function(m){send('notify',[String(m)]);}," +
                "getVersion:function(){return '5.1.0';}" +
                "})});window.dispatchEvent(new Event('nexo-native-ready'));});})();";
        // Runs after the bootstrap has installed its listener. If the channel was replaced, the
        // server changed or the page left the server, port 1 is closed without being sent.
        view.evaluateJavascript(bootstrap, result -> {
            if (nativePort != ports[0] || !server.equals(configuredServer)
                    || !trusted(view.getUrl())) {
                ports[1].close(); return;
            }
            // The target origin is the server with path, query and fragment removed, so the
            // WebView delivers the port only to a document from that origin.
            Uri bridgeUri = Uri.parse(server).buildUpon()
                    .path("").clearQuery().fragment(null).build();
            // The message data is the token the bootstrap waits for; the bootstrap state snapshot
            // was taken when the script string was built.
            view.postWebMessage(new WebMessage(channelToken, new WebMessagePort[]{ports[1]}), bridgeUri);
            injectNativeSupport(view);
        });
    }

    /**
     * Expects {"action": name, "args": [...]}; first is the first argument, or "" when args is
     * missing. The 23,000,000-character cap sits above saveFile's 22,000,000 base64 limit to leave
     * room for the envelope, name and MIME type. Unknown actions are ignored; malformed JSON shows
     * a toast.
     */
    private void dispatchNativeMessage(String payload) {
        if (payload == null || payload.length() > 23_000_000) return;
        try {
            JSONObject request = new JSONObject(payload);
            String action = request.optString("action", "");
            JSONArray args = request.optJSONArray("args");
            String first = args != null ? args.optString(0, "") : "";
            switch (action) {
                case "selectPrinter" -> selectPrinter();
                case "disconnectPrinter" -> { disconnectPrinter(); printerResult(false, "Impresora desconectada"); }
                // Printing and drawer work is queued on the single worker because it blocks on
                // socket writes.
                case "printTransfer" -> workers.execute(() -> printTransferReceipt(first));
                case "printReceipt" -> workers.execute(() -> printSalesReceipt(first));
                case "openCashDrawer" -> workers.execute(this::openCashDrawer);
                case "printPage" -> systemPrint(web);
                // HTML longer than 2,000,000 characters is dropped without feedback.
                case "printHtml" -> { if (first.length() <= 2_000_000) printHtmlDocument(first); }
                // saveFile needs exactly three arguments: name, MIME type and base64 data.
                case "saveFile" -> { if (args != null && args.length() == 3)
                    saveFile(first, args.optString(1, ""), args.optString(2, "")); }
                // Notifications longer than 1000 characters are dropped.
                case "notify" -> { if (first.length() <= 1000) toast(first); }
                default -> { }
            }
        } catch (Exception ignored) { toast("Solicitud nativa no válida"); }
    }
    private void printHtmlDocument(String html) {
        // Only one print view exists at a time; a new request destroys the previous one even if it
        // has not printed yet.
        if (printWeb != null) { printWeb.destroy(); printWeb = null; }
        printWeb = new WebView(this); printWeb.getSettings().setJavaScriptEnabled(false);
        printWeb.getSettings().setAllowFileAccess(false);
        printWeb.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { systemPrint(view); }
        });
        // JavaScript is off, and the base URL server + "/" makes relative links in the HTML
        // resolve against the server; printing starts when this load finishes.
        printWeb.loadDataWithBaseURL(server + "/", html, "text/html", "UTF-8", null);
    }
    /**
     * Media size is given in mils: 3150 × 11000 is about 80 mm × 279 mm, at 203 dpi with no
     * margins. Any failure, including a missing print service, becomes a toast.
     */
    private void systemPrint(WebView view) {
        try {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            PrintAttributes attrs = new PrintAttributes.Builder()
                    .setMediaSize(new PrintAttributes.MediaSize("NEXO_80MM", "Platino 80 mm", 3150, 11000))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setResolution(new PrintAttributes.Resolution("nexo", "Platino", 203, 203)).build();
            pm.print("Platino POS", view.createPrintDocumentAdapter("Platino POS"), attrs);
        } catch (Exception ex) { toast("Impresión no disponible: " + ex.getMessage()); }
    }

    private BluetoothAdapter bluetooth() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Null when the Bluetooth system service is unavailable; selectPrinter turns that into a
        // "no Bluetooth" result.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * On API 31+ BLUETOOTH_CONNECT is requested first and onRequestPermissionsResult calls this
     * method again once granted. Bonded devices are listed with a final entry that opens the
     * system pairing settings.
     */
    @SuppressLint("MissingPermission")
    private void selectPrinter() {
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_REQUEST); return;
        }
        BluetoothAdapter adapter = bluetooth();
        if (adapter == null) { printerResult(false, "Este teléfono no tiene Bluetooth"); return; }
        if (!adapter.isEnabled()) {
            new AlertDialog.Builder(this).setTitle("Bluetooth apagado")
                    .setMessage("Activa Bluetooth y empareja tu impresora en Ajustes del teléfono.")
                    .setPositiveButton("Ajustes / 设置", (d, w) -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)))
                    .setNegativeButton("Cancelar", null).show();
            return;
        }
        List<BluetoothDevice> devices = new ArrayList<>(adapter.getBondedDevices());
        String[] options = new String[devices.size() + 1];
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice d = devices.get(i);
            // Each option shows the device name, or "Dispositivo" when it is null, above its
            // hardware address.
            options[i] = (d.getName() == null ? "Dispositivo" : d.getName()) + "\n" + d.getAddress();
        }
        options[options.length - 1] = "Emparejar otra impresora / 系统蓝牙配对";
        new AlertDialog.Builder(this).setTitle("Impresora ESC/POS · 80 mm").setItems(options, (d, which) -> {
            // The last index is the extra settings entry, not a device.
            if (which == options.length - 1) { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); return; }
            BluetoothDevice selected = devices.get(which);
            toast("Conectando: " + selected.getName());
            // connect() blocks, so the connection runs on the worker thread.
            workers.execute(() -> connectPrinter(selected));
        }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Any existing connection is closed first. A daemon timer closes the pending socket after 12
     * seconds, which makes the blocked connect() throw and fall into the catch block. On success
     * the socket becomes printerSocket unless the activity was destroyed meanwhile.
     */
    @SuppressLint("MissingPermission")
    private void connectPrinter(BluetoothDevice device) {
        disconnectPrinter();
        BluetoothSocket candidate = null;
        Timer timeout = new Timer(true);
        try {
            candidate = device.createRfcommSocketToServiceRecord(SPP_UUID);
            connectingSocket = candidate; final BluetoothSocket pending = candidate;
            timeout.schedule(new TimerTask() {
                @Override public void run() { try { pending.close(); } catch (IOException ignored) { } }
            }, 12_000);
            candidate.connect(); timeout.cancel(); connectingSocket = null;
            // Closed here if onDestroy ran while connect() was blocked, so no socket outlives the
            // activity.
            if (destroyed) { candidate.close(); return; }
            printerSocket = candidate; printerName = device.getName() == null ? device.getAddress() : device.getName();
            // The connected device address is stored under "printer-address".
            prefs.edit().putString("printer-address", device.getAddress()).apply();
            printerResult(true, "Conectada: " + printerName + "");
        } catch (Exception ex) {
            timeout.cancel(); connectingSocket = null;
            if (candidate != null) try { candidate.close(); } catch (IOException ignored) { }
            printerResult(false, "No se pudo conectar. Revisa emparejamiento, alimentación y compatibilidad SPP. " + ex.getMessage());
        }
    }

    /**
     * Fields are cleared before closing, so other threads see null instead of a closing socket.
     * Closing connectingSocket aborts a connect() blocked on the worker, which then reports
     * failure.
     */
    private void disconnectPrinter() {
        BluetoothSocket old = printerSocket, pending = connectingSocket;
        printerSocket = null; connectingSocket = null; printerName = "";
        if (old != null) try { old.close(); } catch (IOException ignored) { }
        if (pending != null) try { pending.close(); } catch (IOException ignored) { }
    }

    /**
     * Runs on the UI thread. For a server page it posts the new printer state to the page port,
     * calls window.onNexoPrinterResult with {success, message} when the page defines it, and shows
     * the message as a toast; other pages get nothing.
     */
    private void printerResult(boolean success, String message) {
        runOnUiThread(() -> {
            if (destroyed) return;
            String callback = "{\"success\":" + success + ",\"message\":" + JSONObject.quote(message) + "}";
            if (!trusted(web.getUrl())) return;
            if (nativePort != null) nativePort.postMessage(new WebMessage("{\"state\":" + printerStateJson() + "}"));
            web.evaluateJavascript("if(typeof window.onNexoPrinterResult==='function'){window.onNexoPrinterResult(" + callback + ");}", null);
            toast(message);
        });
    }

    /**
     * Refuses unless the "drawer-enabled" preference is on and a printer socket is connected; both
     * failures become result messages instead of exceptions reaching the caller.
     */
    private void openCashDrawer() {
        try {
            if (!prefs.getBoolean("drawer-enabled", false))
                throw new IOException("El pulso del cajón está bloqueado en la configuración de la aplicación");
            BluetoothSocket socket = printerSocket;
            if (socket == null || !socket.isConnected())
                throw new IOException("Conecta una impresora compatible antes de abrir el cajón");
            OutputStream out = socket.getOutputStream();
            // The ESC p 0 50 250 pulse that the drawer dialog text names, written straight to the
            // printer socket.
            out.write(new byte[]{0x1B, 0x70, 0, 50, (byte) 250});
            out.flush();
            printerResult(true, "Pulso de apertura enviado. Comprueba el cajón físico.");
        } catch (Exception ex) {
            printerResult(false, "No se pudo abrir el cajón: " + ex.getMessage());
        }
    }

    /**
     * Validates the order, builds text lines, renders them at the default 576-dot width and sends
     * ESC @ reset, the raster image, then ESC d 4 to feed four lines and GS V 1 to cut. Every
     * failure, including a missing printer, becomes a printerResult message.
     */
    private void printTransferReceipt(String json) {
        Bitmap bitmap = null;
        try {
            if (json == null || json.length() > 200_000)
                throw new IOException("Orden inválida");
            BluetoothSocket socket = printerSocket;
            if (socket == null || !socket.isConnected())
                throw new IOException("Selecciona y conecta una impresora antes de imprimir");

            JSONObject data = new JSONObject(json);
            JSONArray items = data.optJSONArray("items");
            // An order needs 1 to 100 items; each quantity must be finite and between 0 exclusive
            // and 1,000,000.
            if (items == null || items.length() == 0 || items.length() > 100)
                throw new IOException("La orden debe contener de 1 a 100 productos");

            List<String> lines = new ArrayList<>();
            lines.add("PLATINO - ORDEN DE TRASLADO");
            lines.add(data.optString("number", ""));
            lines.add("Origen: " + data.optString("origin", ""));
            lines.add("Destino: " + data.optString("destination", ""));
            lines.add("Responsable: " + data.optString("owner", ""));
            lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
            lines.add("--------------------------------");

            // Units are summed as doubles: quantities 2 and 3 print "5", while 1.5 and 2 print
            // "3.5".
            double units = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                double qty = item.optDouble("qty", 0);
                if (!Double.isFinite(qty) || qty <= 0 || qty > 1_000_000)
                    throw new IOException("Cantidad inválida");
                units += qty;
                lines.add(item.optString("name", "Producto"));
                lines.add("Código: " + item.optString("code", "") + "    Cantidad: "
                        + (qty == Math.rint(qty) ? Long.toString((long) qty) : Double.toString(qty)));
            }
            lines.add("--------------------------------");
            lines.add("Total unidades: " + (units == Math.rint(units)
                    ? Long.toString((long) units) : Double.toString(units)));
            lines.add("Entrega: ______________________");
            lines.add("Recibe:  ______________________");

            bitmap = receiptBitmap(lines);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{0x1B, 0x40});
            raster(out, bitmap);
            out.write(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1});
            out.flush();
            printerResult(true, "Orden enviada a " + printerName + ". Comprueba el papel y la impresión física.");
        } catch (Exception ex) {
            printerResult(false, "No se pudo imprimir: " + ex.getMessage());
        } finally {
            // The bitmap is recycled in finally so its pixel memory is freed whether or not
            // printing succeeded.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * An absent key returns the fallback; a present but non-numeric value becomes NaN and throws,
     * as does any magnitude above 1,000,000,000. For example "total":"abc" fails while a missing
     * "total" uses the fallback.
     */
    private static double receiptNumber(JSONObject data, String name, double fallback)
            throws IOException {
        double value = data.has(name) ? data.optDouble(name, Double.NaN) : fallback;
        if (!Double.isFinite(value) || Math.abs(value) > 1_000_000_000)
            throw new IOException("Importe inválido: " + name);
        return value;
    }

    /**
     * Formats with the root locale, grouping by comma with up to three decimals: ("CRC", 1234.5)
     * gives "CRC 1,234.5".
     */
    private static String receiptMoney(String currency, double value) {
        return currency + " " + NumberFormat.getNumberInstance(new Locale("", "")).format(value);
    }

    /**
     * Checks run before anything is printed: size, connected printer, 1 to 100 items,
     * deliveryState "accepted" with a 50-digit authorization key, at most 20 payment parts, then
     * each amount through receiptNumber. The QR block, feed and cut follow the raster image.
     */
    private void printSalesReceipt(String json) {
        Bitmap bitmap = null;
        try {
            if (json == null || json.length() > 200_000)
                throw new IOException("Comprobante inválido");
            BluetoothSocket socket = printerSocket;
            if (socket == null || !socket.isConnected())
                throw new IOException("Selecciona y conecta una impresora antes de imprimir; o usa impresión del sistema");

            JSONObject data = new JSONObject(json);
            JSONArray items = data.optJSONArray("items");
            JSONArray payments = data.optJSONArray("paymentParts");

            if (items == null || items.length() < 1 || items.length() > 100)
                throw new IOException("El comprobante debe tener de 1 a 100 productos");
            String authorization = data.optString("authorization", "");
            if (!"accepted".equals(data.optString("deliveryState", "")) ||
                    !authorization.matches("[0-9]{50}"))
                throw new IOException("El comprobante oficial aún no está aceptado por Hacienda");
            if (payments != null && payments.length() > 20)
                throw new IOException("Demasiados medios de pago");

            // The currency must be three capital letters; "usd" or a missing value falls back to
            // "CRC".
            String currency = data.optString("currency", "").matches("[A-Z]{3}")
                    ? data.optString("currency", "") : "CRC";
            double total = receiptNumber(data, "total", 0),
                    tax = receiptNumber(data, "tax", 0),
                    discount = receiptNumber(data, "discount", 0),
                    change = receiptNumber(data, "change", 0);
            if (discount < 0 || change < 0) throw new IOException("Descuento o cambio inválido");
            // Subtotal is derived when absent: total 1130, tax 130 and discount 0 give 1000.
            double subtotal = receiptNumber(data, "subtotal", total - tax + discount);

            List<String> lines = new ArrayList<>();
            lines.add(data.optString("businessName", "PLATINO POS"));
            lines.add(data.optString("title", "COMPROBANTE DE VENTA"));
            lines.add("Documento: " + data.optString("number", ""));
            lines.add("Fecha: " + data.optString("date", new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.ROOT).format(new Date())) + " " + data.optString("time", ""));
            lines.add("Empresa: " + data.optString("companyName", ""));
            lines.add("Cédula: " + data.optString("companyId", ""));
            lines.add("Sucursal: " + data.optString("branch", ""));
            lines.add("Cliente: " + data.optString("customer", "Consumidor final"));
            lines.add("Vendedor: " + data.optString("seller", ""));
            lines.add("Clave fiscal: " + authorization);
            lines.add("--------------------------------");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                double qty = receiptNumber(item, "qty", 0);
                if (qty <= 0 || qty > 1_000_000) throw new IOException("Cantidad inválida");
                // An explicit item total wins; otherwise unitPrice times quantity, so 2 × 500
                // gives 1000.
                double line = receiptNumber(item, "total", receiptNumber(item, "unitPrice", 0) * qty);
                lines.add(item.optString("name", "Producto"));
                lines.add("Código: " + item.optString("code", ""));
                lines.add("Cantidad: " + (qty == Math.rint(qty) ? Long.toString((long) qty) : Double.toString(qty))
                        + "  " + receiptMoney(currency, line));
            }
            lines.add("--------------------------------");
            lines.add("Subtotal: " + receiptMoney(currency, subtotal));
            lines.add("Descuento: " + receiptMoney(currency, discount));
            lines.add("IVA: " + receiptMoney(currency, tax));
            lines.add("TOTAL: " + receiptMoney(currency, total));
            // True when any payment named cash or card, in Spanish or English and ignoring case,
            // has a positive amount; other methods never set it.
            boolean physicalCash = false;
            if (payments != null) {
                for (int i = 0; i < payments.length(); i++) {
                    JSONObject payment = payments.getJSONObject(i);
                    double amount = receiptNumber(payment, "amount", 0);
                    String method = payment.optString("method", "");
                    lines.add(method + ": " + receiptMoney(currency, amount));
                    physicalCash |= ("Efectivo".equalsIgnoreCase(method)
                            || "Cash".equalsIgnoreCase(method)
                            || "Tarjeta".equalsIgnoreCase(method)
                            || "Card".equalsIgnoreCase(method)) && amount > 0;
                }
            }
            lines.add("Cambio: " + receiptMoney(currency, change));
            lines.add(data.optString("message", "Gracias por su compra"));
            lines.add("Comprobante fiscal aceptado por Hacienda.");

            // Only 58 mm and 80 mm are accepted; they map to 384 and 576 dots for the bitmap and
            // are passed to the QR builder.
            int paperWidth = data.optInt("paperWidth", 80);
            if (paperWidth != 58 && paperWidth != 80)
                throw new IOException("Papel válido: 58 u 80 mm");
            // The QR bytes are built before anything is written, so if building them throws
            // nothing reaches the printer.
            byte[] qr = EscPosCommands.qr(data.optString("qrText", ""), paperWidth);
            boolean drawer = data.optBoolean("openDrawer", false);
            bitmap = receiptBitmap(lines, paperWidth == 58 ? 384 : 576);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{0x1B, 0x40});
            raster(out, bitmap);
            out.write(qr);
            out.write(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1});
            out.flush();
            // The pulse decision combines the page request, the stored preference, the
            // cash-or-card flag and the total, and is sent only after the receipt bytes are
            // flushed.
            boolean pulsed = EscPosCommands.drawerAllowed(drawer,
                    prefs.getBoolean("drawer-enabled", false), physicalCash, total);
            if (pulsed) { out.write(new byte[]{0x1B, 0x70, 0, 50, (byte) 250}); out.flush(); }
            printerResult(true, "Comprobante enviado a " + printerName
                    + (pulsed ? "; pulso de cajón enviado" : "")
                    + ". Comprueba el papel y el hardware físico.");
        } catch (Exception ex) {
            printerResult(false, "No se pudo imprimir: " + ex.getMessage());
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Default width of 576 dots, the 80 mm value used in printSalesReceipt.
     */
    private Bitmap receiptBitmap(List<String> input) { return receiptBitmap(input, 576); }

    /**
     * Each line is flattened to one row of text, cut at 600 characters and wrapped with breakText
     * to width minus 36 pixels of padding: 540 at 576 dots, 348 at 384. With 20 wrapped lines and
     * a 400 × 200 logo, the logo is 288 × 144, top is 162 and the bitmap is 20 × 29 + 24 + 162 =
     * 766 pixels tall.
     */
    private Bitmap receiptBitmap(List<String> input, int paperDots) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK); paint.setTextSize(24); paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        int width = paperDots, padding = 18;
        List<String> lines = new ArrayList<>();
        for (String raw : input) {
            String text = raw.replace('\n', ' ').replace('\r', ' ');
            if (text.length() > 600) text = text.substring(0, 600);
            while (!text.isEmpty()) {
                int count = paint.breakText(text, true, width - 2 * padding, null);
                // breakText returns 0 when even one character is wider than the space; forcing 1
                // keeps the loop moving instead of spinning forever.
                if (count <= 0) count = 1;
                lines.add(text.substring(0, count)); text = text.substring(count);
            }
        }
        Bitmap logo = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("platino_logo", "drawable", getPackageName()));
        int logoWidth = width / 2;
        int logoHeight = logo == null ? 0 : Math.round(logoWidth * (float) logo.getHeight() / logo.getWidth());
        // Without a logo resource the text starts at the top; otherwise 18 pixels of gap follow
        // the logo.
        int top = logoHeight == 0 ? 0 : logoHeight + 18;
        int lineHeight = 29;
        Bitmap result = Bitmap.createBitmap(width, lines.size() * lineHeight + 24 + top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result); canvas.drawColor(Color.WHITE);
        if (logo != null) {
            RectF target = new RectF((width - logoWidth) / 2f, 0, (width + logoWidth) / 2f, logoHeight);
            canvas.drawBitmap(logo, null, target, null);
            logo.recycle();
        }
        // Text is drawn at baselines top + 23, top + 52 and so on, 29 pixels apart, starting 18
        // pixels from the left.
        for (int i = 0; i < lines.size(); i++) canvas.drawText(lines.get(i), padding, top + 23 + i * lineHeight, paint);
        return result;
    }

    /**
     * Sends the image as GS v 0 raster blocks of at most 256 rows, each prefixed by width in bytes
     * and row count, low byte first. A 576-wide, 600-tall bitmap gives 72 bytes per row (0x48,
     * 0x00) and blocks of 256, 256 and 88 rows, where 256 rows is written as 0x00, 0x01.
     */
    private void raster(OutputStream out, Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth(), bytesPerLine = (width + 7) / 8;
        int[] pixels = new int[width];
        for (int start = 0; start < bitmap.getHeight(); start += 256) {
            int rows = Math.min(256, bitmap.getHeight() - start);
            ByteArrayOutputStream block = new ByteArrayOutputStream(rows * bytesPerLine + 8);
            block.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) (bytesPerLine & 0xFF), (byte) (bytesPerLine >> 8),
                    (byte) (rows & 0xFF), (byte) (rows >> 8)});
            for (int y = start; y < start + rows; y++) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int xByte = 0; xByte < bytesPerLine; xByte++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xByte * 8 + bit; if (x >= width) break;
                        // Integer luminance with weights 299, 587 and 114 per thousand; values
                        // under 160 become black dots, most significant bit first. Pure red scores
                        // 76 and prints black; light gray 200 stays white.
                        int p = pixels[x], lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                        if (lum < 160) value |= 0x80 >> bit;
                    }
                    block.write(value);
                }
            }
            out.write(block.toByteArray());
        }
    }

    /**
     * Only the first result decides. A Bluetooth grant reopens printer selection; a denial reports
     * back to the page. The stored storage action is cleared before it runs, so it executes at
     * most once.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (request == BLUETOOTH_REQUEST) { if (granted) selectPrinter(); else printerResult(false, "Permiso Bluetooth denegado. Actívalo en Ajustes > Aplicaciones > Platino POS > Permisos."); }
        if (request == STORAGE_REQUEST) { Runnable action = storagePending; storagePending = null; if (granted && action != null) action.run(); else toast("Permiso para guardar archivos denegado"); }
    }

    /**
     * Multiple selections come back as ClipData and a single pick as getData; cancellation or
     * empty data passes null, which closes the page's chooser request.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FILE_REQUEST && fileCallback != null) {
            Uri[] uris = null;
            if (result == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    uris = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) uris = new Uri[]{data.getData()};
            }
            fileCallback.onReceiveValue(uris); fileCallback = null;
        }
    }

    /**
     * Back first walks the WebView history; only at its start is the exit confirmation shown.
     */
    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else new AlertDialog.Builder(this).setTitle("Salir de Platino / 退出")
                .setMessage("La sesión seguirá guardada. Para cerrarla, usa Cerrar sesión dentro de Platino.")
                .setPositiveButton("Salir", (d, w) -> finish()).setNegativeButton("Cancelar", null).show();
    }
    /**
     * Cookies are flushed to storage whenever the activity pauses, before the process may be
     * stopped in the background.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * destroyed is set first so queued UI posts and worker checks stop. Closing the sockets
     * unblocks worker I/O before shutdownNow interrupts the thread. The pending chooser is
     * answered, then the print view, the port and the main WebView are released.
     */
    @Override protected void onDestroy() {
        destroyed = true; disconnectPrinter(); workers.shutdownNow();
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        if (printWeb != null) printWeb.destroy();
        closeNativeChannel();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
