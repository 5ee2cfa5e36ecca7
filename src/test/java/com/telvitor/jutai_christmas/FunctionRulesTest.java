/*
 * Under Robolectric, checks the plain rules the function screens rest on, without starting any
 * screen. These are the byte layouts and range checks of the Msg command builders, Timer's expiry
 * checks and its digit-string storage form, the repeat-day bit conversions in Udata, Light's
 * per-slot visibility string and type chosen by name, and the FunMode and FunTenMode command
 * lookups. Each test compares against arrays written out by hand that start with H. The on and
 * control builders hand back one reused buffer, so a result is cloned before the next builder call
 * overwrites it.
 */
package com.telvitor.jutai_christmas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.FunMode;
import com.telvitor.jutai_christmas.constans.FunTenMode;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.entity.Light;
import com.telvitor.jutai_christmas.entity.Timer;
import com.telvitor.jutai_christmas.util.Udata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The rules the function screens rest on: Msg builders, Timer expiry and storage, mode lookups. */
@RunWith(RobolectricTestRunner.class)
public class FunctionRulesTest {
    /**
     * Leading byte of every expected command in this class.
     */
    private static final byte H = (byte) 0xBC;

    /**
     * Runs r and passes only if it throws IllegalArgumentException. The AssertionError from fail
     * is not caught by the catch below, so a call that returns normally still fails the test, and
     * any other exception propagates and fails it as well.
     */
    private static void throwsIae(Runnable r) {
        try {
            r.run();
            fail("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            // the builder refuses the value
        }
    }

    @Test
    public void controlAndOnLayoutsAndRanges() {
        // Byte 1 is the function code (1 for on/off), and byte 2 is 1 for on and 0 for off. The
        // rest pads the command to nine bytes.
        assertArrayEquals(new byte[]{H, 1, 1, 0, 0, 0, 0, 0, 0}, Msg.on(true).clone());
        assertArrayEquals(new byte[]{H, 1, 0, 0, 0, 0, 0, 0, 0}, Msg.on(false).clone());
        // The two-argument form writes mode and one value into bytes 2 and 3. The three-argument
        // form writes mode and two values into bytes 2 to 4.
        assertArrayEquals(new byte[]{H, 2, 10, 100, 0, 0, 0, 0, 0}, Msg.control(10, 100).clone());
        assertArrayEquals(new byte[]{H, 2, 12, 0, 100, 0, 0, 0, 0}, Msg.control(12, 0, 100).clone());
        // one shared buffer: the next builder clears what the last one left
        Msg.control(12, 100, 100);
        // The previous call left 100 in byte 4, and here it reads back as 0, so a builder clears
        // the whole buffer before writing. There is no clone because nothing is built afterwards.
        assertArrayEquals(new byte[]{H, 2, 0, 0, 0, 0, 0, 0, 0}, Msg.control(0, 0));

        // The refused cases fence the ranges. The two-argument form takes mode 10 but not 11 or
        // -1, and the three-argument form takes 12 but not 13. In either form a value of -1 or 101
        // is refused.
        throwsIae(() -> Msg.control(11, 50));
        throwsIae(() -> Msg.control(-1, 50));
        throwsIae(() -> Msg.control(1, 101));
        throwsIae(() -> Msg.control(13, 50, 50));
        throwsIae(() -> Msg.control(1, -1, 50));
        throwsIae(() -> Msg.control(1, 50, 101));
    }

    @Test
    public void passwordAndClockLayouts() {
        // As a number, 123456 is 0x01E240. It fills bytes 3 to 5, high byte first, after a zero
        // byte 2. Function code 3 sets the password and code 4 enters one, and 999999 gives
        // 0x0F423F the same way.
        assertArrayEquals(new byte[]{H, 3, 0, 1, (byte) 0xE2, 0x40, 0, 0, 0}, Msg.password_set("123456").clone());
        assertArrayEquals(new byte[]{H, 4, 0, 0x0F, 0x42, 0x3F, 0, 0, 0}, Msg.password_input("999999").clone());
        // Only six-digit strings are accepted.
        throwsIae(() -> Msg.password_set("12345"));
        throwsIae(() -> Msg.password_input("1234567"));

        Calendar now = Calendar.getInstance();
        // Function code 6 carries the phone clock. Calendar months start at 0, hence the +1 for
        // byte 6, and the year is split low byte in byte 7 and high byte in byte 8.
        byte[] rtc = Msg.rtc().clone();
        assertEquals(6, rtc[1]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), rtc[5]);
        assertEquals(now.get(Calendar.MONTH) + 1, rtc[6]);
        assertEquals(now.get(Calendar.YEAR), (rtc[8] & 0xFF) << 8 | (rtc[7] & 0xFF));
    }

    @Test
    public void timerCommandSendsKeepAsZeroByType() {
        // The Timer arguments are status, timer mode, hour, minute, repeat bits, date and mode,
        // the same order as the getters read back in LightRulesTest. Msg.timer puts its slot
        // argument in byte 2 and its third argument in the last byte.
        Timer keepEight = new Timer(1, 0, 21, 30, 0x0A, "20240101", FunMode.Keep.cmd);
        byte[] cmd = Msg.timer(2, keepEight, 80, Constants.DEVICE_TYPE_EIGHT);
        // The command is H, 5, slot, timer mode, status, hour, minute, repeat, mode, value. The
        // eight-mode Keep (cmd 9) goes out as mode 0 on an eight-mode light.
        assertArrayEquals(new byte[]{H, 5, 2, 0, 1, 21, 30, 0x0A, 0, 80}, cmd);
        // Msg.timer returns its own array, so a later control call leaves cmd untouched.
        Msg.control(1, 1);
        assertEquals(0x0A, cmd[7]);
        // on the ten-mode path 9 is a mode (slo-glo) and 11 is keep
        assertEquals(9, Msg.timer(0, keepEight, 80, Constants.DEVICE_TYPE_TEN)[8]);
        // FunTenMode.Keep.cmd is 11. It goes out as 0 on a ten-mode light, but on the eight-mode
        // path 11 passes through unchanged.
        Timer keepTen = new Timer(0, 1, 6, 5, 0x80, "20240101", FunTenMode.Keep.cmd);
        assertArrayEquals(new byte[]{H, 5, 7, 1, 0, 6, 5, (byte) 0x80, 0, 100},
                Msg.timer(7, keepTen, 100, Constants.DEVICE_TYPE_TEN));
        assertEquals(11, Msg.timer(7, keepTen, 100, Constants.DEVICE_TYPE_EIGHT)[8]);
    }

    @Test
    public void timerExpiry() {
        // The margins are one minute back and two minutes ahead. Formatting drops the seconds, so
        // a margin of a single minute ahead could format to a time already passed.
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        long now = System.currentTimeMillis();
        assertTrue(Timer.expired(minute.format(new Date(now - 60000))));
        assertFalse(Timer.expired(minute.format(new Date(now + 120000))));
        assertTrue(Timer.expiredDate(day.format(new Date(now - 86400000L))));
        // The current day already counts as expired for expiredDate; only a later day does not.
        assertTrue(Timer.expiredDate(day.format(new Date(now))));
        assertFalse(Timer.expiredDate(day.format(new Date(now + 86400000L))));
        // "0000" is the earliest time of day, so it is always past. An unparsable string yields
        // false instead of an exception.
        assertTrue(Timer.expiredTime("0000"));
        assertFalse(Timer.expiredTime("not a time"));
        // getTimeStrByTimer zero-pads hour and minute to HHmm, and getDateString appends that to
        // the eight-digit date.
        assertEquals("0905", Timer.getTimeStrByTimer(new Timer(1, 0, 9, 5, 0, "20240101", 1)));
        assertEquals("202401010905", new Timer(1, 0, 9, 5, 0, "20240101", 1).getDateString());
    }

    @Test
    public void repeatDaysAndStoredTimerBits() {
        // bit 0 is Sunday ... bit 6 Saturday; 0x80 (a one-off) has no day
        boolean[] monWed = Udata.int2BooleanArray(0x0A, 7);
        // 0x0A sets bits 1 and 3, so elements 1 (Monday) and 3 (Wednesday) are true.
        assertArrayEquals(new boolean[]{false, true, false, true, false, false, false}, monWed);
        assertEquals(0x0A, Udata.booleanArray2Int(monWed));
        // 0x80 is bit 7, past the seven elements read, so converting it back gives 0.
        assertEquals(0, Udata.booleanArray2Int(Udata.int2BooleanArray(0x80, 7)));

        Timer t = new Timer(1, 0, 9, 30, 127, "20240131", 11);
        String stored = Timer.getNumStringByTimer(t);
        // The stored form is status, timer mode, two-digit hour, two-digit minute, three-digit
        // repeat, the eight-digit date and a two-digit mode: 1, 0, 09, 30, 127, the date, 11.
        assertEquals("10093001272024013111", stored);
        Timer back = Timer.getTimerByNumString(stored);
        assertEquals(Timer.getNumStringByTimer(back), stored);
        try {
            new Timer(1, 0, 9, 30, 127, "2024013", 1);
            fail("a 7-digit date");
        } catch (IllegalArgumentException expected) {
            // refused
        }

        Light light = new Light("AA:BB:CC:00:00:01", "JuTai");
        // One character per slot 0 to 7, each '0' or '1'. A refused index or value leaves the
        // string as it was.
        assertEquals("00000000", light.getTimerHideOrShow());
        light.setTimerHideOrShow(0, 1);
        light.setTimerHideOrShow(7, 1);
        assertEquals("10000001", light.getTimerHideOrShow());
        throwsIae(() -> light.setTimerHideOrShow(8, 1));
        throwsIae(() -> light.setTimerHideOrShow(0, 2));
        assertEquals("10000001", light.getTimerHideOrShow());
        // The type comes from the name: a name containing "double color" gives the ten-mode type.
        // The same eight-mode name in lowercase gives "", so the match depends on case.
        assertEquals(Constants.DEVICE_TYPE_EIGHT, light.getDeviceType());
        assertEquals(Constants.DEVICE_TYPE_TEN, new Light("AA:BB:CC:00:00:02", "jutai double color").getDeviceType());
        assertEquals("", new Light("AA:BB:CC:00:00:03", "jutai").getDeviceType());
    }

    @Test
    public void modeLookups() {
        // Codes past the last constant can still match (257, 266), while 0 and the value just
        // after the last cmd give null.
        assertEquals(FunMode.Sequential, FunMode.findByCmd(3));
        assertEquals(FunMode.Keep, FunMode.findByCmd(9));
        assertEquals(FunMode.Combination, FunMode.findByCmd(257));
        assertNull(FunMode.findByCmd(0));
        assertNull(FunMode.findByCmd(10));
        assertEquals(FunTenMode.GradualChange, FunTenMode.findByCmd(10));
        assertEquals(FunTenMode.Keep, FunTenMode.findByCmd(11));
        assertEquals(FunTenMode.GradualChange, FunTenMode.findByCmd(266));
        assertNull(FunTenMode.findByCmd(12));
        // the pickers' tiles follow declaration order: tile i is values()[i]
        for (int i = 0; i < FunMode.values().length; i++) {
            assertEquals(i + 1, FunMode.values()[i].cmd);
        }
        for (int i = 0; i < FunTenMode.values().length; i++) {
            assertEquals(i + 1, FunTenMode.values()[i].cmd);
        }
    }
}
