/*
 * Checks that AggregatedAdapter joins its child adapters end to end. Positions run through each
 * child in order, and each child answers isEnabled and getItemViewType for its own local position.
 * A child's view types are shifted past the types of the children before it. A change notification
 * from a child must reach the aggregate's observers and shrink its count.
 */
package com.android.vending.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AggregatedAdapterTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sectionsFollowEachOtherWithOwnTypesAndEnabledState() {
        SectionAdapter first = section(2);
        SectionAdapter second = section(1);
        // Two rows, where row i uses view type i, so the test can see this child's types shifted
        // after the sections' types.
        ArrayAdapter<String> plain = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, new String[] {"a", "b"}) {
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        };
        AggregatedAdapter all = new AggregatedAdapter(new ListAdapter[] {first, second, plain});
        // A one-element array, because the anonymous observer can only capture a final local; it
        // counts onChanged calls.
        final int[] changes = {0};
        all.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        // 7 = 3 + 2 + 2, since each section counts its header plus mCount rows, followed by the
        // plain adapter's two rows. The two sections take one type slot each, and the plain
        // adapter adds two, giving 4.
        assertEquals(7, all.getCount());
        assertEquals(4, all.getViewTypeCount());
        // Position 0 is the first header, 2 is the first section's second row, and 3 is the second
        // section's header, which is local position 0 again.
        assertFalse(all.isEnabled(0));
        assertTrue(all.isEnabled(2));
        assertFalse(all.isEnabled(3));
        // A section row's IGNORE_ITEM_VIEW_TYPE must pass through unshifted, while the plain rows
        // at 5 and 6 map their types 0 and 1 to 2 and 3.
        assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, all.getItemViewType(4));
        assertEquals("a", all.getItem(5));
        assertEquals(2, all.getItemViewType(5));
        assertEquals(3, all.getItemViewType(6));

        // The first section's three positions must disappear (7 - 3 = 4) after one onChanged, so
        // position 0 now belongs to the second section.
        first.deactivate();
        assertEquals(1, changes[0]);
        assertEquals(4, all.getCount());
        assertSame(second.getView(0, null, null), all.getView(0, null, null));
    }

    /** A section whose header is disabled and whose rows are enabled. */
    private SectionAdapter section(final int rows) {
        return new SectionAdapter(new TextView(mContext)) {
            {
                // Instance initializer: sets the inherited row count before the section is used.
                mCount = rows;
            }

            @Override
            public boolean isEnabled(int position) {
                return position > 0;
            }
        };
    }
}
