/*
 * Checks that TimeFormat.format turns milliseconds into minutes and two-digit seconds, dropping
 * partial seconds and letting minutes pass 59.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("75:03", TimeFormat.format(4503000));
    }
}
