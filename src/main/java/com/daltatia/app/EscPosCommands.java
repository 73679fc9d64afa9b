package com.daltatia.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS framing that can be tested on the JVM.
 */
public final class EscPosCommands {
    private EscPosCommands() {}

    /** A drawer pulse is only allowed when all conditions hold and the amount is finite and positive. */
    public static boolean drawerAllowed(boolean requested, boolean enabled,
            boolean cashOrCard, double amount) {
        return requested && enabled && cashOrCard && Double.isFinite(amount) && amount > 0;
    }

    /** Builds the QR command frames around the UTF-8 payload; at most 512 bytes are accepted. */
    public static byte[] qr(String payload, int paperWidth) {
        if (payload == null || payload.isEmpty()) return new byte[0];
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        if (data.length > 512) throw new IllegalArgumentException("QR máximo 512 bytes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, new byte[]{0x1B, 0x61, 1});
        put(out, new byte[]{0x1D, 0x28, 0x6B, 4, 0, 49, 65, 50, 0});
        byte moduleSize = (byte) (paperWidth == 58 ? 4 : 5);
        put(out, new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 67, moduleSize});
        put(out, new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 69, 49});
        int storedLength = data.length + 3;
        put(out, new byte[]{0x1D, 0x28, 0x6B, (byte) (storedLength & 0xFF), (byte) (storedLength >> 8), 49, 80, 48});
        put(out, data);
        put(out, new byte[]{0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48});
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
