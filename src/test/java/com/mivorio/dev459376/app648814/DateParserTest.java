package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The episode dates as the feeds give them (RSS pubDate) and as the list and episode screens read
 * them: a date that does not parse gives null, and the screens then show the text as it is.
 */
public class DateParserTest {

    @Test
    public void readsTheFeedDateForms() {
        long eight = Instant.parse("2025-06-02T08:00:00Z").toEpochMilli();
        // The feeds' form, then one of each other form the parser takes apart
        for (String text : new String[] {"Mon, 02 Jun 2025 08:00:00 +0000", "02 Jun 2025 08:00:00 GMT",
                "Mon, 02 Jun 2025 08:00 UT", "  Mon,  02 Jun 2025 08:00:00 Z ", "2025-06-02T08:00:00Z",
                "2025-06-02T10:00:00.250+02:00"}) {
            assertEquals(text, eight, DateParser.parse(text).getTime());
        }
        assertEquals(LocalDate.of(2025, 6, 2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                DateParser.parse("2025-06-02").getTime());
    }

    @Test
    public void aDateThatDoesNotParseGivesNull() {
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse("last Monday"));
        assertNull(DateParser.parse("Mon, 32 Jun 2025 08:00:00 +0000"));
        assertNull(DateParser.parse("2025-06-02 and more"));
    }
}
