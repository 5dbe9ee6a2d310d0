/*
 * Checks DaylightTimeUtil in Europe/Berlin around the 2023 switches. Clocks jump from 02:00 to
 * 03:00 on 26 March and fall back from 03:00 to 02:00 on 29 October. The test covers wall-time
 * classification, wall time to UTC instants, and splitting a wall-time interval into real spans.
 */
package com.huawei.bsp.as.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.bsp.as.util.Pair;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DaylightTimeUtilTest {
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    /**
     * Parses an ISO-8601 UTC instant into epoch milliseconds.
     */
    private static long at(String utc) {
        return Instant.parse(utc).toEpochMilli();
    }

    @Test
    void judgesWallTimesAroundTheSwitches() throws Exception {
        assertEquals(DaylightTimeUtil.NORMAL_TIME, DaylightTimeUtil.judgeDaylightTime("2023-01-15 12:00:00", BERLIN));
        assertEquals(DaylightTimeUtil.IN_DAYLIGHT_SAVING_TIME,
            DaylightTimeUtil.judgeDaylightTime("2023-07-01  12:00:00", BERLIN));
        assertEquals(DaylightTimeUtil.ON_DAYLIGHT_SAVING_TIME,
            DaylightTimeUtil.judgeDaylightTime("2023-03-26 02:30:00", BERLIN));
        assertEquals(DaylightTimeUtil.OVER_DAYLIGHT_SAVING_TIME,
            DaylightTimeUtil.judgeDaylightTime("2023-10-29 02:30:00", BERLIN));

        // The repeated 02:30 occurs first under UTC+2 (00:30Z) and then under UTC+1 (01:30Z).
        assertEquals(Arrays.asList(at("2023-10-29T00:30:00Z"), at("2023-10-29T01:30:00Z")),
            DaylightTimeUtil.getTime("2023-10-29 02:30:00", BERLIN));
        // The skipped 02:30 maps to one instant, 01:00Z, which is 03:00 summer time, the first
        // wall time after the gap.
        assertEquals(Arrays.asList(at("2023-03-26T01:00:00Z")),
            DaylightTimeUtil.getTime("2023-03-26 02:30:00", BERLIN));

        // 01:00–02:30 on the fall-back day becomes two spans. The first runs from 23:00Z to 00:30Z
        // under UTC+2. The second covers the repeated 02:00–02:30 under UTC+1, from 01:00Z to
        // 01:30Z, and the first 02:30–03:00 is left out.
        List<Pair<Long, Long>> spans =
            DaylightTimeUtil.getIntervalTime("2023-10-29 01:00:00", "2023-10-29 02:30:00", BERLIN);
        assertEquals(2, spans.size());
        assertEquals(at("2023-10-28T23:00:00Z"), spans.get(0).first());
        assertEquals(at("2023-10-29T00:30:00Z"), spans.get(0).second());
        assertEquals(at("2023-10-29T01:00:00Z"), spans.get(1).first());
        assertEquals(at("2023-10-29T01:30:00Z"), spans.get(1).second());
    }
}
