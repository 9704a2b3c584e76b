/*
 * Builds MainActivity through Robolectric's full lifecycle without AppHarness or the web host. It
 * checks the frame's drawer class and the types of views that the dashboard and instruments
 * fragments look up. viewOf finds each fragment by its exact class among the activity's fragments,
 * and fails if none is there or it has no view. The demo list check walks every adapter row,
 * requiring either a non-empty title or a section header.
 */
package it.sellevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's frame and its first screens, inflated by the code that shows them: MainActivity's
 * start puts the dashboard in main_content and every left-drawer page in left_drawer_frame, and
 * each onCreateView/onViewCreated casts the views it looks up.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameAndDrawerLayoutsTest {

    @Test
    public void dashboardAndInstrumentsListInflateWithTheirViews() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper, so posted work finishes before any view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The drawer must be the com.pelsavik DrawerLayout, not only some view with that id.
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof com.pelsavik.android.DrawerLayout);

        View dashboard = viewOf(activity, DashboardFragment.class);
        for (int id : new int[] {R.id.fragment_dashboard_cloud_icon, R.id.fragment_dashboard_cloud_button,
                R.id.fragment_dashboard_demo_button, R.id.fragment_dashboard_connect_instrument_button,
                R.id.fragment_dashboard_download_ht_sales_app_button}) {
            // Each of the five dashboard buttons must be an ImageView.
            assertTrue(dashboard.findViewById(id) instanceof ImageView);
        }
        assertTrue(dashboard.findViewById(R.id.fragment_dashboard_app_version) instanceof TextView);

        View instruments = viewOf(activity, InstrumentsFragment.class);
        assertTrue(instruments.findViewById(R.id.instruments_listView) instanceof ListView);
        assertTrue(instruments.findViewById(R.id.instruments_connected_listView) instanceof ListView);
        assertTrue(instruments.findViewById(R.id.instruments_connected_progress) instanceof ProgressBar);
        // The title is looked up inside the header view, since list_section_header_title is also
        // the id used by the demo list's section header.
        TextView found = instruments.findViewById(R.id.instruments_connected_listView_header)
                .findViewById(R.id.list_section_header_title);
        assertEquals(activity.getString(R.string.strumentitrovati), found.getText().toString());
        TextView search = instruments.findViewById(R.id.instruments_connected_progress_text);
        assertEquals(activity.getString(R.string.ricerca_strumenti), search.getText().toString());

        // the demo files seeded in the database, under their section header, in list_item_title_subtitle rows
        ListView demo = instruments.findViewById(R.id.instruments_clouditems_demo);
        Adapter rows = demo.getAdapter();
        // Counts rows that carry list_item_title; headers are not counted.
        int titled = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, demo);
            // A row without list_item_title must be a section header; any other row fails the
            // assertNotNull.
            if (row.findViewById(R.id.list_item_title) != null) {
                assertTrue(((TextView) row.findViewById(R.id.list_item_title)).getText().length() > 0);
                titled++;
            } else {
                assertNotNull(row.findViewById(R.id.list_section_header_title));
            }
        }
        // An empty list, or one holding only headers, fails here.
        assertTrue(titled > 0);
    }

    private static View viewOf(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Matches the exact class, so a subclass is not accepted; the first match is returned.
            if (fragment.getClass() == type) {
                assertNotNull(type.getSimpleName(), fragment.getView());
                return fragment.getView();
            }
        }
        // Thrown when no fragment of that type was added.
        throw new AssertionError(type.getSimpleName() + " not added");
    }
}
