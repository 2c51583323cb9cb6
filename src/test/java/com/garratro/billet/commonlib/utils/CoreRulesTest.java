/*
 * Plain unit checks, without Robolectric, of BoundedStack, TwoKeyMap and the DateFormatter parse
 * and format helpers.
 */
package com.garratro.billet.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The small rules the core rests on: bounded history, two-key table, date and number formats. */
public class CoreRulesTest {

    @Test
    public void boundedStackDropsOldestBeyondCapacity() {
        BoundedStack<String> stack = new BoundedStack<>(2);
        stack.push("a");
        stack.push("b");
        // The third push exceeds capacity 2, so "a" is dropped; pops then return "c", "b" and then
        // null instead of throwing.
        stack.push("c");
        assertEquals(2, stack.size());
        assertEquals("c", stack.pop());
        assertEquals("b", stack.pop());
        assertNull(stack.pop());
        assertThrows(IllegalArgumentException.class, () -> new BoundedStack<String>(0));
    }

    @Test
    public void twoKeyMapMergesRowsOnPutAll() {
        TwoKeyMap<String, Integer, String> map = new TwoKeyMap<>();
        map.put("bus", 1, "one");
        TwoKeyMap<String, Integer, String> other = new TwoKeyMap<>();
        other.put("bus", 2, "two");
        other.put("tram", 1, "uno");
        // putAll merges row by row: the "bus" row keeps key 1 and gains key 2 rather than being
        // replaced.
        map.putAll(other);
        assertEquals("one", map.get("bus", 1));
        assertEquals("two", map.get("bus", 2));
        assertEquals("uno", map.get("tram", 1));
        assertNull(map.get("metro", 1));
        assertNull(map.getRow("metro"));
    }

    @Test
    public void isoDatesParseWithOrWithoutMillis() throws ParseException {
        TimeZone zone = TimeZone.getDefault();
        // With UTC as the default, text without an offset parses in UTC and formatting shows
        // +0000; the old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Date withMillis = DateFormatter.parseIsoDateTime("2024-03-01T10:15:30.250+0300");
            // 10:15:30.250 at +0300 is 07:15:30.250 UTC, which is 1709277330 seconds plus 250 ms
            // after the epoch.
            assertEquals(1709277330250L, withMillis.getTime());
            Date plain = DateFormatter.parseIsoDateTime("2024-03-01T07:15:30");
            assertEquals(1709277330000L, plain.getTime());
            assertEquals("2024-03-01T07:15:30.000+0000", DateFormatter.formatIsoDateTimeWithZone(plain));
            // A day-first dotted date is refused with ParseException.
            assertThrows(ParseException.class, () -> DateFormatter.parseIsoDateTime("01.03.2024"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void decimalsKeepTheGivenDigits() {
        Locale locale = Locale.getDefault();
        // The US locale fixes the comma grouping and dot decimal that the expected strings use.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("1,234.50", DateFormatter.formatDecimal(1234.5, 2));
            // 0.26 to one digit rounds up to 0.3, and the unit follows after a space.
            assertEquals("0.3 SAR", DateFormatter.formatDecimalWithUnit(0.26, 1, "SAR"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
