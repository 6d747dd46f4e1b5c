package amazon.devices.core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class AMZDUtilsTest {

    @Test
    void formatSizeKeepsMinusOneAndNamesTheUnit() {
        Locale.setDefault(Locale.US);
        assertEquals("-1", AMZDUtils.formatSize(-1));
        assertEquals("0 Byte", AMZDUtils.formatSize(0));
        assertEquals("512.00 Bytes", AMZDUtils.formatSize(512));
        assertEquals("1.50 KB", AMZDUtils.formatSize(1536));
    }

    @Test
    void calculateWeeksTruncatesAndStopsAtZero() {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 13);
        assertEquals(1, AMZDUtils.calculateWeeks(date));
        date.add(Calendar.DAY_OF_MONTH, -20);
        assertEquals(0, AMZDUtils.calculateWeeks(date));
    }
}
