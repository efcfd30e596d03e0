/*
 * Launches the app as the system would and prints what its home screen shows, without asserting
 * anything. TestHosts starts the local catalog and store API servers. The launcher activity for
 * this package is then resolved from the manifest and built with the launch intent. The main
 * looper is pumped until the list has entries and the navigation area is visible. Each adapter row
 * is printed according to its view type, followed by the visible navigation buttons, and the
 * finally block stops the servers and clears shared state even if loading or printing throws.
 */
package com.android.vending;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): not a test. It does the host's part: starts the stand-ins, points
 * the settings at them, creates the launcher activity from the manifest as the system would, lets
 * it load and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        TestHosts hosts = new TestHosts();
        // The base URL that startCatalog returns is printed, so the output shows where the catalog
        // is served.
        System.out.println("Catalog stand-in: " + hosts.startCatalog());
        hosts.startStoreApi();
        try {
            // setPackage limits resolution to this app, so resolveActivity returns this app's own
            // launcher activity and not one from another package.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(launch, 0);
            // The class name comes from the resolved manifest entry, so the example follows
            // whichever activity is declared as launcher; asSubclass throws ClassCastException if
            // that class is not an Activity.
            final Activity home = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                    .setup().get();
            final ListView list = (ListView) home.findViewById(R.id.list_view);
            // The screen has loaded when its entries and navigation show.
            TestHosts.waitFor(new TestHosts.Condition() {
                public boolean holds() {
                    // Header views count toward getCount, so the list holds real entries only once
                    // the count exceeds the header count.
                    return list.getCount() > list.getHeaderViewsCount()
                            && home.findViewById(R.id.nav_area).getVisibility() == View.VISIBLE;
                }
            });

            System.out.println("Screen: " + info.activityInfo.name);
            System.out.println("Title: " + text(home, R.id.title_text));
            ListAdapter rows = list.getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // A null convertView makes the adapter inflate a new view for every row,
                // independent of what the list currently has on screen.
                View row = rows.getView(i, null, list);
                // Rows are told apart by view class: a ViewSwitcher is a promoted category whose
                // current child holds the names, a plain TextView is a section heading, and any
                // other row is an asset with title, author, minimum Android and price or state.
                System.out.println(row instanceof ViewSwitcher
                        ? "Promoted category: " + text(((ViewSwitcher) row).getCurrentView(),
                                R.id.category_name) + " - " + text(((ViewSwitcher) row)
                                .getCurrentView(), R.id.subcategory_name)
                        : row instanceof TextView
                        ? "== " + ((TextView) row).getText() + " =="
                        : "  " + text(row, R.id.title) + " | " + text(row, R.id.author) + " | "
                                + text(row, R.id.min_android) + " | "
                                + text(row, R.id.price_or_state));
            }
            StringBuilder nav = new StringBuilder("Nav buttons:");
            for (int id : new int[] {R.id.nav_button1, R.id.nav_button2, R.id.nav_button3,
                    R.id.nav_button3_alt}) {
                View button = home.findViewById(id);
                // Not every id is present or visible at once, for example nav_button3 and
                // nav_button3_alt, so missing or hidden buttons are skipped instead of printed.
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    nav.append(" [").append(((TextView) button).getText()).append(']');
                }
            }
            System.out.println(nav);
        } finally {
            hosts.stop();
        }
    }

    /**
     * Searches from the decor view, so an id anywhere in the window is found.
     */
    private static CharSequence text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static CharSequence text(View parent, int id) {
        View view = parent.findViewById(id);
        // Gives empty text when the id is absent or not a TextView, so a row lacking a field
        // prints a blank instead of throwing.
        return view instanceof TextView ? ((TextView) view).getText() : "";
    }
}
