/*
 * Tests the main contact-list screen over a started NetService with one mock account. setUp opens
 * the auth environment, starts the avatar proxy, saves the account, registers the service's binder
 * for binds to NetService, opens the screen and waits for 11 contacts with not every account
 * offline. Tests then work the screen or a screen its menu opens, and check the list adapter or
 * the service's providers. The row helpers read text by walking each row's views and treat null
 * adapter items as group headers.
 */
package com.cylatra.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.activity.fragment.SearchQueryFragment;
import com.cylatra.activity.fragment.SearchResultsFragment;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.Preferences;
import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.search.SearchService;
import com.cylatra.views.contacts.ContactView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import avatars.AvatarServer;

import static com.cylatra.TestSupport.saveMockAccount;
import static com.cylatra.TestSupport.startAvatarProxy;
import static com.cylatra.TestSupport.stopAvatarProxy;
import static com.cylatra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
    /**
     * Contacts the saved mock account lists after login; tests expect one fewer after a removal
     * and one more after an add from search.
     */
    private static final int MOCK_CONTACTS = 11;

    private final Application app = Application.instance();
    private NetServiceBinder binder;
    private AvatarServer avatarServer;
    private MainScreenActivity activity;

    /** A mock account online, as the wizard leaves it; avatars come from the stand-in. */
    @Before
    public void setUp() throws Exception {
        // Opens the auth environment with the password "right" before any account data is saved or
        // read.
        app.getAuthManager().setupEnv(AuthManager.prepare("right"));
        avatarServer = startAvatarProxy();
        saveMockAccount(1, "friends");

        // The service is created and started, then its binder is taken straight from onBind so the
        // tests can reach its data providers.
        binder = (NetServiceBinder) Robolectric.buildService(NetService.class).create().startCommand(0, 1).get().onBind(null);
        bind(NetService.class, binder);
        activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        waitUntil(() -> contacts().size() == MOCK_CONTACTS && !binder.locate(IMSManager.class).isAllImsOffline());
    }

    @After
    public void stopAvatarServer() {
        // Runs after each test so the avatar proxy started in setUp does not outlive it.
        stopAvatarProxy(avatarServer);
    }

    @Test
    public void contactsAreGroupedByAccountThenByStatusAsThePreferencesSay() throws Exception {
        String account = binder.getImsDataProvider().getImsInfo(1).getDisplayName();
        // With default preferences, the header above each contact is its account's display name.
        assertGrouped(info -> account);

        // The master flag and a 300-second lock delay are set first, so the last assertion can
        // check that saving the grouping leaves the lock delay untouched.
        Preferences.Booleans.MASTER_PASS_ASSIGNED.set(app, true);
        Preferences.Integers.SECONDS_TO_LOCK.set(app, 300);
        // next() clicks the main screen's Preferences item and builds the activity from the intent
        // that click started.
        ActivityController<PreferencesActivity> preferences = Robolectric.buildActivity(PreferencesActivity.class, next(R.id.preferences)).setup();
        ((ListPreference) preferences.get().findPreference("CONTACT_LIST_GROUP")).setValue("STATUS");
        // The main list is checked for status grouping only after the preferences screen has
        // paused and stopped.
        preferences.pause().stop();
        assertGrouped(info -> app.getString(info.getStatus().nameId));
        assertEquals(300, Preferences.Integers.SECONDS_TO_LOCK.get(app, 0));
    }

    @Test
    public void removedContactLeavesTheList() throws Exception {
        ContactInfo removed = contacts().get(0);
        // Removal lands asynchronously, so the test waits for the count to drop by one before
        // checking the removed contact is gone.
        activity.removeContact(removed.getId());
        waitUntil(() -> contacts().size() == MOCK_CONTACTS - 1);
        assertFalse(contacts().contains(removed));
    }

    @Test
    public void contactInfoShowsTheContactsDetails() throws Exception {
        ContactInfo contact = contacts().get(0);
        activity.showMetainfo(contact.getId());
        // showMetainfo starts the details screen by intent; the test takes that intent and builds
        // the activity itself.
        MetainfoActivity metainfo = Robolectric.buildActivity(MetainfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The details list is the first child of the fragment tagged "metainfo".
        ListView list = (ListView) ((ViewGroup) metainfo.getSupportFragmentManager().findFragmentByTag("metainfo").getView()).getChildAt(0);
        // Details load asynchronously; text() joins a row's label and value with a space, giving
        // rows such as "Login " followed by the display name.
        waitUntil(() -> rows(list).contains("Login " + contact.getDisplayName()));
        assertTrue(rows(list).contains(app.getString(R.string.accountStub)));
        assertTrue(rows(list).contains("Status " + app.getString(contact.getStatus().nameId)));
    }

    @Test
    public void searchListsTheMockUserAndConfirmingAddsItWhileAnEmptyQuerySearchesNothing() throws Exception {
        // The search service is created and its binder registered the same way as NetService's, so
        // SearchActivity binds to it.
        SearchService service = Robolectric.buildService(SearchService.class).create().get();
        SearchService.Binder search = (SearchService.Binder) service.onBind(null);
        bind(SearchService.class, search);
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, next(R.id.search)).setup().get();
        idle();
        Fragment query = fragment(searchActivity);
        // An empty query: the click must leave the service in STANDBY and the query fragment in
        // place.
        query.getView().findViewById(R.id.searchButton).performClick();
        assertEquals(SearchService.State.STANDBY, search.getState());
        assertTrue(fragment(searchActivity) instanceof SearchQueryFragment);

        ((TextView) query.getView().findViewById(R.id.searchQuery)).setText("author");
        query.getView().findViewById(R.id.searchButton).performClick();
        waitUntil(() -> fragment(searchActivity) instanceof SearchResultsFragment);
        ListView results = (ListView) fragment(searchActivity).getView().findViewById(R.id.searchResultsList);
        // Row 0 reads "William Shakespeare Characters" and row 1 the found user; clicking position
        // 1 selects that user before confirming.
        assertEquals("William Shakespeare Characters", rows(results).get(0));
        assertEquals("William", rows(results).get(1));
        results.performItemClick(null, 1, 0);
        idle();
        // Confirming must finish the search screen and, once the add goes through, grow the list
        // to 12 contacts.
        fragment(searchActivity).getView().findViewById(R.id.confirmButton).performClick();
        assertTrue(searchActivity.isFinishing());
        waitUntil(() -> contacts().size() == MOCK_CONTACTS + 1);
    }

    @Test
    public void extendedStatusSetForAnAccountReachesIt() throws Exception {
        ActivityController<ExtendedStatusActivity> status = Robolectric.buildActivity(ExtendedStatusActivity.class, next(R.id.extendedStatus)).setup();
        idle();
        ((TextView) status.get().findViewById(R.id.extStatus)).setText("At the Globe");
        // No button is pressed: the typed text is expected to reach account 1 after the screen is
        // only paused.
        status.pause();
        // The account's state keeper retries on its own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> "At the Globe".equals(binder.getImsDataProvider().getImsInfo(1).getRealExtStatus()));
    }

    @Test
    public void exitStopsNetService() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.exit);
        // getNextStoppedService hands out each stop intent once, so every one seen while waiting
        // for the screen to finish is kept; the first must be NetService's.
        List<Intent> stopped = new ArrayList<Intent>();
        waitUntil(() -> {
            Intent intent = shadowOf(app).getNextStoppedService();
            if (intent != null) stopped.add(intent);
            return activity.isFinishing();
        });
        assertEquals(NetService.class.getName(), stopped.get(0).getComponent().getClassName());
    }

    private void bind(Class<?> service, IBinder serviceBinder) {
        // Any bindService with an intent for this service class gets serviceBinder, wired through
        // the shadow application.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), serviceBinder);
    }

    /** The screen that the main screen's menu item opens. */
    private Intent next(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ListView list() {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private List<ContactInfo> contacts() {
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are group header rows; only contact items are collected.
            if (adapter.getItem(i) != null) contacts.add((ContactInfo) adapter.getItem(i));
        }
        return contacts;
    }

    /** Each contact row shows its name under the header of its group. */
    private void assertGrouped(Function<ContactInfo, String> group) {
        ListView list = list();
        String header = null;
        // Walks rows in adapter order, remembering the last header's text; each contact row must
        // be a ContactView showing its display name and sit under the header the group function
        // gives for that contact.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ContactInfo info = (ContactInfo) list.getAdapter().getItem(i);
            if (info == null) {
                header = text(row);
            } else {
                assertTrue(row instanceof ContactView);
                assertEquals(info.getDisplayName(), ((TextView) row.findViewById(R.id.displayName)).getText().toString());
                assertEquals(group.apply(info), header);
            }
        }
        assertEquals(MOCK_CONTACTS, contacts().size());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String text(View view) {
        // Depth-first: a TextView gives its text, a group joins its non-empty descendants' texts
        // with single spaces, any other view gives "". E.g. TextViews "Login", "" and "william"
        // yield "Login william".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            if (!child.isEmpty()) text.append(text.length() > 0 ? " " : "").append(child);
        }
        return text.toString();
    }

    private static Fragment fragment(SearchActivity searchActivity) {
        return searchActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
