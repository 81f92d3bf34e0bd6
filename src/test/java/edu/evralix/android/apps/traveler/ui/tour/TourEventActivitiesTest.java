/*
 * Robolectric test that an organization's events screen shows one tab per event type, each listing
 * only that type's events. Clicking an event starts TourEventInfoActivity, which shows the event's
 * title and venue. Types and events go into the shared local backend through TestApp and TourData,
 * and the organization is chosen on the explore list. TourEventListActivity is then built with the
 * events type extras. The helpers find a tab's list by its fragment's TOUR_TYPE_GUID argument and
 * read titles from TourEventAdapter, skipping header rows.
 */
package edu.evralix.android.apps.traveler.ui.tour;

import static edu.evralix.android.apps.traveler.TestApp.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.TestApp;
import edu.evralix.android.apps.traveler.objects.TourEvent;
import edu.evralix.android.apps.traveler.ui.TourEventInfoActivity;
import edu.evralix.android.apps.traveler.ui.TourEventListActivity;
import edu.evralix.android.apps.traveler.ui.fragment.TourEventListFragment;
import edu.evralix.android.apps.traveler.util.AppConstants.TourType2;
import edu.evralix.android.apps.traveler.util.adapters.TourEventAdapter;

/** J33: an organization's events by type, and one event's page. */
@RunWith(RobolectricTestRunner.class)
public class TourEventActivitiesTest {

    /**
     * Shared by the types, the events and the chosen organization, so every row added here belongs
     * to it.
     */
    private static final String ORG = "o33";

    /**
     * Each event ends 7,200,000 ms (two hours) after it starts. Its category object carries the
     * type guid and name, and the fixed venue is what the info page is checked for.
     */
    private static void event(String guid, String title, String type, String typeName, long start) {
        TestApp.add("events", TourData.row("eventGuid", guid, "eventTitle", title, "organizationGuid", ORG,
                "categoryGuid", type, "category", TourData.category(type, typeName), "venue", "Main Square",
                "startDate", start, "endDate", start + 7_200_000L));
    }

    @Test
    public void eachTypeTabListsItsOwnEventsAndOneOpensOnItsPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestApp.signIn(app, "user-j33");
        // chooseOrganization adds the organization at the device's last GPS location, so a
        // location must be set first.
        TourData.locate(41.39, 2.17);
        // Both types hang under the EVENTS parent, with orderBy 1 and 2.
        TourData.type("ty33-music", "Music", 1, ORG, TourType2.EVENTS.getValue());
        TourData.type("ty33-food", "Food", 2, ORG, TourType2.EVENTS.getValue());
        // Start times rise from event to event, and both music events are expected in this order.
        event("e33-a", "Jazz Night", "ty33-music", "Music", 1_767_258_000_000L);
        event("e33-b", "Rock Show", "ty33-music", "Music", 1_767_344_400_000L);
        event("e33-c", "Taste Fest", "ty33-food", "Food", 1_767_430_800_000L);
        TourData.chooseOrganization(app, ORG, "Festival City");

        // As the advanced home's events tile opens it.
        TourEventListActivity list = Robolectric.buildActivity(TourEventListActivity.class,
                new Intent(app, TourEventListActivity.class).putExtra(EXTRA + "TOUR_TYPE_GUID", TourType2.EVENTS.getValue())
                        .putExtra(EXTRA + "URL", "")).setup().get();
        final TabLayout tabs = (TabLayout) list.findViewById(R.id.tabs);
        // Loading is asynchronous, and eventList returns null until a tab's view exists; titles
        // turns that null into an empty list, so the wait simply keeps polling.
        TestApp.waitUntil(() -> tabs.getTabCount() == 2 && !titles(eventList(list, "ty33-music")).isEmpty()
                && !titles(eventList(list, "ty33-food")).isEmpty());

        assertEquals(Arrays.asList("Jazz Night", "Rock Show"), titles(eventList(list, "ty33-music")));
        assertEquals(Arrays.asList("Taste Fest"), titles(eventList(list, "ty33-food")));

        RecyclerView music = eventList(list, "ty33-music");
        // position skips header rows and returns the adapter index of "Rock Show", which clickItem
        // lays out and clicks.
        TourData.clickItem(music, position(music, "Rock Show"));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(TourEventInfoActivity.class.getName(), open.getComponent().getClassName());

        TourEventInfoActivity info = Robolectric.buildActivity(TourEventInfoActivity.class, open).setup().get();
        TestApp.waitUntil(() -> info.findViewById(R.id.event_title) != null);
        // The pager holds one page for the one event opened.
        assertEquals(1, ((ViewPager) info.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Rock Show", ((TextView) info.findViewById(R.id.event_title)).getText().toString());
        assertEquals("Main Square", ((TextView) info.findViewById(R.id.address)).getText().toString());
    }

    /** The event list of the tab of a type, once its view exists. */
    private static RecyclerView eventList(FragmentActivity activity, String type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TourEventListFragment && f.getView() != null
                    && type.equals(f.getArguments().getString(EXTRA + "TOUR_TYPE_GUID"))) {
                return (RecyclerView) f.getView().findViewById(R.id.event_list);
            }
        }
        // No tab view for the type yet; callers treat this as no titles.
        return null;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        if (list == null) return titles;
        TourEventAdapter adapter = (TourEventAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Header rows carry no event, so only non-header positions are read with getEvent.
            if (!adapter.isHeader(i)) titles.add(adapter.getEvent(i).getEventTitle());
        }
        return titles;
    }

    private static int position(RecyclerView list, String title) {
        TourEventAdapter adapter = (TourEventAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TourEvent event = adapter.isHeader(i) ? null : adapter.getEvent(i);
            if (event != null && title.equals(event.getEventTitle())) return i;
        }
        // Fails the test when the title is not in the list, rather than returning an index that
        // could not be clicked.
        throw new AssertionError(title + " not listed");
    }
}
