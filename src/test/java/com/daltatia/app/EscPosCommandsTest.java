/*
 * Unit tests for the ESC/POS byte builders: how a QR payload is framed for each paper width, the
 * payload size limits, and the rule that decides whether the cash drawer may be pulsed.
 */
package com.daltatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EscPosCommandsTest {
    @Test public void qrFramesThePayloadForEachPaper() {
        assertArrayEquals(new byte[]{0x1B, 0x61, 1,
                0x1D, 0x28, 0x6B, 4, 0, 49, 65, 50, 0,
                0x1D, 0x28, 0x6B, 3, 0, 49, 67, 5,
                0x1D, 0x28, 0x6B, 3, 0, 49, 69, 49,
                0x1D, 0x28, 0x6B, 5, 0, 49, 80, 48, 'A', 'B',
                0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48}, EscPosCommands.qr("AB", 80));
        // Only the byte at index 19 depends on paper width: 5 for width 80 and 4 for width 58.
        assertEquals(4, EscPosCommands.qr("AB", 58)[19]);
        byte[] large = EscPosCommands.qr("x".repeat(300), 80);
        // For "AB" the bytes at 31 and 32 are 5 and 0. For 300 characters they are 47 and 1, and
        // 303 = 1 × 256 + 47, so they hold the payload length plus three, low byte first.
        assertArrayEquals(new byte[]{47, 1}, new byte[]{large[31], large[32]});
    }

    @Test public void qrRefusesEmptyAndOversizedPayloads() {
        assertEquals(0, EscPosCommands.qr("", 80).length);
        assertEquals(0, EscPosCommands.qr(null, 80).length);
        // The two-byte payload above yields 46 bytes, so the fixed framing is 44. 256 two-byte
        // UTF-8 characters make 512 payload bytes, which is still accepted, while 513 bytes throw.
        assertEquals(512 + 46 - 2, EscPosCommands.qr("é".repeat(256), 80).length);
        assertThrows(IllegalArgumentException.class, () -> EscPosCommands.qr("x".repeat(513), 80));
    }

    @Test public void drawerNeedsEveryConditionAndAPositiveAmount() {
        assertTrue(EscPosCommands.drawerAllowed(true, true, true, 0.01));
        assertFalse(EscPosCommands.drawerAllowed(false, true, true, 10));
        assertFalse(EscPosCommands.drawerAllowed(true, false, true, 10));
        assertFalse(EscPosCommands.drawerAllowed(true, true, false, 10));
        assertFalse(EscPosCommands.drawerAllowed(true, true, true, 0));
        // NaN fails the positive-amount check as well.
        assertFalse(EscPosCommands.drawerAllowed(true, true, true, Double.NaN));
    }
}
