/*
 * Sets the JVM default zone to Europe/Berlin and checks how DSTSupport converts UTC times and
 * describes that zone's DST rule for one year.
 */
package com.huawei.bsp.commonlib.cbb.impl.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.model.DSTTime;
import com.huawei.bsp.model.ZoneRule;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DSTSupportTest {
    @Test
    void formatsAndDescribesTheDefaultZonesRule() throws Exception {
        // Changes the default zone for the whole JVM and is not restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // 10:00 UTC in July is 12:00 local under the two-hour summer offset, marked DST with state
        // 2; January's 10:00 becomes 11:00 with state 0.
        DSTTime summer = DSTSupport.formatUTCTime(Instant.parse("2023-07-01T10:00:00Z").toEpochMilli(), null);
        assertEquals("2023-07-01 12:00:00 DST", summer.getDstTimeString());
        assertEquals(2, summer.getState());
        DSTTime winter = DSTSupport.formatUTCTime(Instant.parse("2023-01-01T10:00:00Z").toEpochMilli(), "HH:mm");
        assertEquals("11:00", winter.getDstTimeString());
        assertEquals(0, winter.getState());
        // 02:30 on 26 March lies in the hour skipped in spring (state 1), and 02:30 on 29 October
        // in the hour repeated in autumn (state 3).
        assertEquals(1, DSTSupport.formatUTCTime("2023-03-26 02:30:00").getState());
        assertEquals(3, DSTSupport.formatUTCTime("2023-10-29 02:30:00").getState());

        ZoneRule rule = DSTSupport.getTimeZoneRule(2023);
        assertTrue(rule.isUseDST());
        // The rule starts at 2:00 on 26 March and ends at 3:00 on 29 October, the local clock
        // times of the two switches.
        assertEquals("3-26 2:0", rule.getStartDate().getMonth() + "-" + rule.getStartDate().getDay() + " "
            + rule.getStartDate().getHour() + ":" + rule.getStartDate().getMinute());
        assertEquals("10-29 3:0", rule.getEndDate().getMonth() + "-" + rule.getEndDate().getDay() + " "
            + rule.getEndDate().getHour() + ":" + rule.getEndDate().getMinute());
    }
}
