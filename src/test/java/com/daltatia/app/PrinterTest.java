/*
 * End-to-end tests of Bluetooth printing. Each test launches MainActivity with one bonded, enabled
 * printer and picks it through the app's menu and chooser. It then sends printer actions as page
 * messages and checks both the result reported back and the exact bytes written to the device. A
 * daemon thread copies the device output into a shared buffer, and bytes() drains that buffer
 * between steps.
 */
package com.daltatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    /**
     * Byte sequences the assertions expect at the start of each print job, at its end, and for a
     * drawer pulse.
     */
    private static final byte[] INIT = {0x1B, 0x40}, CUT = {0x1B, 0x64, 4, 0x1D, 0x56, 1},
            PULSE = {0x1B, 0x70, 0, 50, (byte) 250};
    /**
     * A fifty-character authorization used both in the receipt JSON and in its expected QR text.
     */
    private static final String KEY = "50601012600310123456700100001010000000012112345678";

    private final MainActivity activity;
    private final RoboWebMessagePort page;
    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    /**
     * Filled by the drain thread and read and reset by bytes(); both sides synchronize on this
     * buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public PrinterTest() {
        // The permission, an enabled adapter and a single bonded device are all set before launch,
        // so the chooser offers that one device at index 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName("PT-210");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        activity = AppHarness.launch(AppHarness.SERVER).get();
        // Each test starts with the page channel attached and no printer connected.
        page = AppHarness.attach(activity);
    }

    private String connect() throws IOException {
        AppHarness.menu(activity, "Impresora");
        AppHarness.idle(1);
        String result = AppHarness.printerResult(activity, page,
                () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0));
        // The sink is reached through the device's shadow; the test expects it to carry what the
        // app writes, and starts draining only after the connection result has arrived.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[8192];
            // Copies until the stream ends or fails, appending each chunk under the buffer lock.
            try { for (int n; (n = sink.read(buffer)) > 0; ) synchronized (printed) { printed.write(buffer, 0, n); } }
            catch (IOException ignored) { }
        });
        drain.setDaemon(true); drain.start();
        return result;
    }

    private String call(String json) { return AppHarness.printerResult(activity, page, () -> page.postMessage(new android.webkit.WebMessage(json))); }

    private byte[] bytes() {
        int size = -1;
        // Waits until a five-round idle, about 100 ms, passes with no new bytes. Because size
        // starts at -1, there is always at least one wait, so an empty result means nothing
        // arrived in that time.
        while (size != printed.size()) { size = printed.size(); AppHarness.idle(5); }
        // Resetting under the lock means the next call sees only later output.
        synchronized (printed) { byte[] all = printed.toByteArray(); printed.reset(); return all; }
    }

    private static boolean startsWith(byte[] all, byte[]... parts) {
        int at = 0;
        for (byte[] p : parts) { if (!Arrays.equals(Arrays.copyOfRange(all, at, at + p.length), p)) return false; at += p.length; }
        return true;
    }

    private static boolean endsWith(byte[] all, byte[] tail) {
        return all.length >= tail.length && Arrays.equals(Arrays.copyOfRange(all, all.length - tail.length, all.length), tail);
    }

    private static boolean contains(byte[] all, byte[] part) {
        for (int i = 0; i + part.length <= all.length; i++) if (Arrays.equals(Arrays.copyOfRange(all, i, i + part.length), part)) return true;
        return false;
    }

    @Test public void selectsConnectsReportsAndDisconnectsThePrinter() throws Exception {
        assertTrue(connect().contains("{\"success\":true,\"message\":\"Conectada: PT-210\"}"));
        // The last message to the page reports the connection state and the device name.
        assertTrue(page.getReceivedMessages().get(page.getReceivedMessages().size() - 1).contains("\"connected\":true,\"name\":\"PT-210\""));
        assertEquals("00:11:22:33:44:55", activity.getSharedPreferences("nexo-device", Context.MODE_PRIVATE).getString("printer-address", ""));
        String result = AppHarness.printerResult(activity, page, () -> AppHarness.menu(activity, "Desconectar"));
        assertTrue(result.contains("Impresora desconectada"));
        assertTrue(page.getReceivedMessages().get(page.getReceivedMessages().size() - 1).contains("\"connected\":false"));
        // After disconnecting, a print request is refused with a prompt to connect.
        assertTrue(call("{\"action\":\"printTransfer\",\"args\":[\"{}\"]}").contains("Selecciona y conecta una impresora"));
    }

    @Test public void printsATransferOrderAndChecksItsItems() throws Exception {
        connect();
        // The order is escaped twice because it travels as a JSON string inside the args array;
        // the second item has a code but no name.
        String order = "{\\\"number\\\":\\\"TR-7\\\",\\\"items\\\":[{\\\"name\\\":\\\"Arroz\\\",\\\"code\\\":\\\"A1\\\",\\\"qty\\\":2},{\\\"code\\\":\\\"B2\\\",\\\"qty\\\":1.5}]}";
        assertTrue(call("{\"action\":\"printTransfer\",\"args\":[\"" + order + "\"]}").contains("Orden enviada a PT-210"));
        byte[] all = bytes();
        // The job starts with init and then an image header whose fifth byte is 72 here and 48 for
        // the width-58 receipt below.
        assertTrue(startsWith(all, INIT, new byte[]{0x1D, 0x76, 0x30, 0, 72, 0}));
        assertTrue(endsWith(all, CUT));
        // An empty item list and a negative quantity are both rejected before anything reaches the
        // printer, as the zero-length check confirms.
        assertTrue(call("{\"action\":\"printTransfer\",\"args\":[\"{\\\"items\\\":[]}\"]}").contains("de 1 a 100 productos"));
        assertTrue(call("{\"action\":\"printTransfer\",\"args\":[\"{\\\"items\\\":[{\\\"qty\\\":-1}]}\"]}").contains("Cantidad inválida"));
        assertEquals(0, bytes().length);
    }

    private String receipt(String state, boolean drawer) {
        // The receipt is built as plain JSON, then quoted with JSONObject.quote so it can be
        // passed as one string argument.
        String json = "{\"deliveryState\":\"" + state + "\",\"authorization\":\"" + KEY + "\",\"paperWidth\":58,"
                + "\"qrText\":\"https://tribunet.example/" + KEY + "\",\"openDrawer\":" + drawer + ",\"total\":1130,\"tax\":130,"
                + "\"items\":[{\"name\":\"Café\",\"code\":\"C1\",\"qty\":1,\"total\":1130}],"
                + "\"paymentParts\":[{\"method\":\"Efectivo\",\"amount\":1130}]}";
        return call("{\"action\":\"printReceipt\",\"args\":[" + org.json.JSONObject.quote(json) + "]}");
    }

    @Test public void printsAnAcceptedReceiptWithQrAndPulsesTheDrawerOnlyWhenAllowed() throws Exception {
        connect();
        activity.getSharedPreferences("nexo-device", Context.MODE_PRIVATE).edit().putBoolean("drawer-enabled", true).commit();
        // With the drawer enabled and openDrawer true, the pulse follows the cut as the last
        // bytes.
        assertTrue(receipt("accepted", true).contains("pulso de cajón enviado"));
        byte[] all = bytes();
        assertTrue(startsWith(all, INIT, new byte[]{0x1D, 0x76, 0x30, 0, 48, 0}));
        // The QR bytes must equal what EscPosCommands.qr builds for width 58.
        assertTrue(contains(all, EscPosCommands.qr("https://tribunet.example/" + KEY, 58)));
        assertTrue(endsWith(all, concat(CUT, PULSE)));

        assertTrue(receipt("accepted", false).contains("Comprobante enviado a PT-210."));
        assertTrue(endsWith(bytes(), CUT));
        // A receipt that is not yet accepted is refused and nothing is printed, even with
        // openDrawer true.
        assertTrue(receipt("pending", true).contains("aún no está aceptado por Hacienda"));
        assertEquals(0, bytes().length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test public void opensTheCashDrawerOnlyWhenEnabledAndConnected() throws Exception {
        String open = "{\"action\":\"openCashDrawer\"}";
        // Before the preference is enabled the pulse is blocked, even though no printer is
        // connected yet.
        assertTrue(call(open).contains("\"success\":false,\"message\":\"No se pudo abrir el cajón: El pulso del cajón está bloqueado"));
        AppHarness.menu(activity, "Cajón de dinero");
        AppHarness.idle(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1);
        // Once enabled but still unconnected, the app asks for a printer to be connected.
        assertTrue(call(open).contains("Conecta una impresora compatible"));
        connect();
        assertTrue(call(open).contains("Pulso de apertura enviado"));
        // A standalone drawer request sends only the pulse bytes, with no init or cut.
        assertArrayEquals(PULSE, bytes());
    }
}
