/*
 * Checks that GlobalConstants overrides take effect whether they are set before or after a
 * constant is created, and that an override which does not fit the constant's type leaves the
 * current value in place.
 */
package com.peldavik.constants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class GlobalConstantsTest {

    @Test
    void overridesApplyBeforeAndAfterRegistrationAndBadValuesAreIgnored() {
        // The override is set before the constant exists, so the constructor must pick it up: 90s
        // gives 90 000 ms despite the 1-second default.
        GlobalConstants.getInstance().setOverrideValues(Map.of("test.gc.early", "90s"));
        TimeConstant early = new TimeConstant("test.gc.early", 1, TimeUnit.SECONDS);
        assertEquals(90_000, early.getInMs());

        TimeConstant minutes = new TimeConstant("test.gc.minutes", 2, TimeUnit.MINUTES);
        GlobalConstants.getInstance().setOverrideValue("test.gc.minutes", "90s");
        // 90s is 1.5 minutes, so the minutes constant ignores it and stays at 2 minutes.
        assertEquals(2, minutes.getInMs() / 60_000, "90s is no whole number of minutes");
        // A bare 3 is read in the constant's own unit: 3 minutes is 180 seconds.
        GlobalConstants.getInstance().setOverrideValue("test.gc.minutes", "3");
        assertEquals(180, minutes.getInS());

        BooleanConstant flag = new BooleanConstant("test.gc.flag", false);
        GlobalConstants.getInstance().setOverrideValue("test.gc.flag", "yes");
        // "yes" is not accepted as true, so the flag keeps false.
        assertEquals(false, flag.get());
        GlobalConstants.getInstance().setOverrideValue("test.gc.flag", " TRUE ");
        // Surrounding spaces and upper case are accepted, so " TRUE " reads as true.
        assertEquals(true, flag.get());
    }
}
