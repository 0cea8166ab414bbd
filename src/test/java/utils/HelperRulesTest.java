/*
 * Checks the helpers in utils against fixed inputs: unescaping of 7d escapes in frames, checksums,
 * hex to binary, MAC to decimal code, and CountDownHelper, whose timing is driven by advancing the
 * Robolectric main-looper clock.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules the lock jobs rest on: frame escapes, checksum, lock bits, MAC code, the 30 s timer.
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void unescapeFrameUndoesBothEscapes() {
        String[] frame = {"7e", "03", "7d", "02", "7d", "01", "00", "7e"};
        // 7d 02 becomes 7e and 7d 01 becomes 7d, so the eight-item frame shrinks to six.
        assertArrayEquals(new String[]{"7e", "03", "7e", "7d", "00", "7e"}, HexUtil.unescapeFrame(frame));
        // a lone 7d is kept
        assertArrayEquals(new String[]{"7d", "05"}, HexUtil.unescapeFrame(new String[]{"7d", "05"}));
    }

    @Test
    public void checksumIsLowByteOfSum() {
        // 0x03 + 0x10 + 0xff + 0x01 = 0x113, whose low byte 0x13 is given as two lowercase hex
        // digits; an empty array sums to "00".
        assertEquals("13", ChecksumUtil.checksum(new byte[]{0x03, 0x10, (byte) 0xff, 0x01}));
        assertEquals("00", ChecksumUtil.checksum(new byte[0]));
        assertEquals("0a", ChecksumUtil.checksum(new byte[]{0x05, 0x05}));
    }

    @Test
    public void hexToBinaryGivesEightDigits() {
        assertEquals("00000011", HexUtil.hexToBinary("03"));
        assertEquals("11111111", HexUtil.hexToBinary("ff"));
    }

    @Test
    public void macCodeIsDecimalOfHexDigits() {
        assertEquals("65535", MacCodec.toCode("00000000FFFF"));
        // 0x7FFFFFFF is the largest int; 00A1B2C3D4E5 is larger, so toCode throws
        // NumberFormatException instead of giving a long.
        assertEquals("2147483647", MacCodec.toCode("00007FFFFFFF"));
        try {
            MacCodec.toCode("00A1B2C3D4E5");
            fail("a MAC above int range must throw");
        } catch (NumberFormatException expected) {
        }
        // Twelve hex digits in either letter case pass; separators fail.
        assertTrue(MacCodec.isMac("00a1B2c3D4e5"));
        assertFalse(MacCodec.isMac("00:A1:B2:C3"));
    }

    @Test
    public void countDownEndsAfterItsSecondsUnlessCancelled() {
        List<String> events = new ArrayList<>();
        CountDownHelper timer = new CountDownHelper(new CountDownHelper.Callback() {
            public void onTimerStart(int seconds) { events.add("start" + seconds); }
            public void onTimerTick(int remaining) { events.add("tick" + remaining); }
            public void onTimerEnd() { events.add("end"); }
        });
        timer.start(3);
        idle(2);
        assertFalse(events.contains("end"));
        idle(1);
        // Three seconds give ticks 2 and 1 and then end, with no tick 0; the end arrives only at
        // the third second.
        assertEquals(List.of("start3", "tick2", "tick1", "end"), events);

        events.clear();
        timer.start(30);
        idle(29);
        // Cancelled at 29 s, one second short, and ten more idle seconds bring no end.
        timer.cancel();
        idle(10);
        assertFalse(events.contains("end"));

        // a new start drops the running count
        events.clear();
        timer.start(3);
        idle(2);
        // Restarting at 2 s resets the count, so the only end comes at 2 + 3 = 5 s.
        timer.start(3);
        idle(2);
        assertFalse(events.contains("end"));
        idle(1);
        assertEquals(1, events.stream().filter("end"::equals).count());
    }

    private static void idle(int seconds) {
        // idleFor moves the looper clock forward and runs the delayed messages that fall due, with
        // no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
