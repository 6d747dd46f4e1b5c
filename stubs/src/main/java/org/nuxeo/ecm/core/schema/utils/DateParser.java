/* Stand-in for the platform's W3C date parser (not the platform's code), over java.time. */
package org.nuxeo.ecm.core.schema.utils;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateParser {

    public static Calendar parse(String string) throws ParseException {
        try {
            ZonedDateTime time = string.length() <= 10 ? LocalDate.parse(string).atStartOfDay(ZoneOffset.UTC)
                    : OffsetDateTime.parse(string).toZonedDateTime();
            return GregorianCalendar.from(time);
        } catch (DateTimeParseException e) {
            throw new ParseException(string, e.getErrorIndex());
        }
    }

    /**
     * The text from java.time drops seconds and fractions that are zero (noon UTC gives
     * 2020-01-01T12:00Z), while the platform's formatter always writes them to the millisecond.
     */
    public static String formatW3CDateTime(Date date) {
        return date.toInstant().atOffset(ZoneOffset.UTC).toString();
    }
}
