/*
 * Checks two helpers on their own: ParcelableMapUtil, which writes maps into a Parcel and reads
 * them back in the same order, and FormatUtils. FormatUtils turns seconds, milliseconds and byte
 * counts into display text and narrows longs to ints.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void parcelableMapsComeBackAsWritten() {
        Map<String, Rect> map = new HashMap<>();
        map.put("a", new Rect(1, 2, 3, 4));
        map.put("b", new Rect(5, 6, 7, 8));
        // Three maps are written back to back into one parcel. Each read must therefore consume
        // exactly what its write produced, or the later maps come back wrong.
        Parcel parcel = Parcel.obtain();
        ParcelableMapUtil.writeParcelableMap(Collections.<String, Rect>emptyMap(), parcel);
        ParcelableMapUtil.writeParcelableMap(null, parcel);
        ParcelableMapUtil.writeParcelableMap(map, parcel);
        // Rewinds the parcel to its start, so the reads meet the maps in the order they were
        // written.
        parcel.setDataPosition(0);

        assertTrue(ParcelableMapUtil.readParcelableMap(parcel, Rect.class).isEmpty());
        // A null map reads back as an empty map, the same as the empty one before it.
        assertTrue(ParcelableMapUtil.readParcelableMap(parcel, Rect.class).isEmpty());
        assertEquals(map, ParcelableMapUtil.readParcelableMap(parcel, Rect.class));
        parcel.recycle();
    }

    @Test
    public void formatsDurationsMillisecondsByteSizesAndRanges() {
        // 3725 s is 1 h 2 min 5 s. 125 s has no hour part and shows as minutes and seconds only.
        assertEquals("1:02:05", FormatUtils.formatDuration(3725));
        assertEquals("2:05", FormatUtils.formatDuration(125));
        assertEquals("0:00", FormatUtils.formatDuration(0));
        // 59999 ms shows as 0:59 and not 1:00, so the partial second is dropped.
        assertEquals("0:59", FormatUtils.formatMillis(59999));

        Context context = RuntimeEnvironment.getApplication();
        String bytes = context.getString(R.string.downloading_x_bytesize);
        String range = context.getString(R.string.downloading_x_of_y_bytesize);
        String[] units = context.getResources().getStringArray(R.array.bytesizes);
        // 1536 bytes shows as 1.5 of the unit at index 3 of the bytesizes array. The range 512 of
        // 2048 shows both numbers in that unit as 0.5 and 2.0.
        assertEquals("Downloading 1.5 " + units[3], FormatUtils.formatBytes(context, 1536, bytes));
        assertEquals("Downloading 0.5 of 2.0 " + units[3], FormatUtils.formatBytesRange(context, 512, 2048, range));
        // A size of zero is shown as unknown, both alone and as the total of a range.
        assertEquals("<unknown> bytes", FormatUtils.formatBytes(context, 0, bytes));
        assertEquals("0 of <unknown> bytes", FormatUtils.formatBytesRange(context, 0, 0, range));

        // Integer.MAX_VALUE passes through unchanged, while 1L << 31, one past it, throws
        // IllegalArgumentException.
        assertEquals(Integer.MAX_VALUE, FormatUtils.toIntExact(Integer.MAX_VALUE));
        assertThrows(IllegalArgumentException.class, () -> FormatUtils.toIntExact(1L << 31));
    }
}
