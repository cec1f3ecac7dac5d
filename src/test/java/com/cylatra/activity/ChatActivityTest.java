/*
 * Drives ChatActivity against a running NetService with one mock account: setUp saves the account,
 * builds the service, registers its binder for the NetService intent, opens the contact list,
 * waits for the account to come online and opens the first contact's chat from the intent the list
 * started. Helpers read contacts from the list, chats from the flipper and the newest row of each
 * chat; several tests use a message from a second contact to open a second chat. Others build a
 * FlingFlipper or ChatPanel by hand to test measuring and touch apart from the activity's content.
 */
package com.cylatra.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;
import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.views.chat.ChatPanel;
import com.cylatra.views.chat.ChatPanelAdapter;
import com.cylatra.views.chat.ChatView;
import com.cylatra.views.chat.FlingFlipper;
import com.cylatra.views.chat.MessageStateIndicator;
import com.cylatra.views.chat.bubbles.OutgoingMessageBubble;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import avatars.AvatarServer;

import static com.cylatra.TestSupport.saveMockAccount;
import static com.cylatra.TestSupport.startAvatarProxy;
import static com.cylatra.TestSupport.stopAvatarProxy;
import static com.cylatra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Application app = Application.instance();
    private NetService service;
    private NetServiceBinder binder;
    private AvatarServer avatarServer;
    private MainScreenActivity main;
    private ChatActivity chat;

    /** A mock account online and a chat opened from the contact list with its first contact. */
    @Before
    public void setUp() throws Exception {
        app.getAuthManager().setupEnv(AuthManager.prepare("right"));
        // Started before the service so avatar downloads reach the local server through the proxy
        // properties; stopped after each test.
        avatarServer = startAvatarProxy();
        // Id 1 is the account receive() looks up.
        saveMockAccount(1, "friends");
        // After create, delivers a start with flags 0 and start id 1.
        service = Robolectric.buildService(NetService.class).create().startCommand(0, 1).get();
        binder = (NetServiceBinder) service.onBind(null);
        // Binding the NetService intent from any screen now yields this binder, so the list and
        // the chat share the service the test holds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetService.class),
                new ComponentName(app, NetService.class), binder);
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // Waits for rows past position 0, since the click and contact() use positions 1 and up,
        // and for at least one account to be online.
        waitUntil(() -> list().getAdapter().getCount() > 1 && !binder.locate(IMSManager.class).isAllImsOffline());
        // The click only records the ChatActivity intent; the next line builds the screen from it.
        list().performItemClick(null, 1, 0);
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Page 0 of the flipper holds the chat once its view is added.
        waitUntil(() -> chatView(0) != null);
    }

    @After
    public void stopAvatarServer() {
        stopAvatarProxy(avatarServer);
    }

    @Test
    public void messageSentFromTheChatReachesTheAccountAndShowsAsSent() throws Exception {
        send("Hello");
        // The input is cleared right after the send, before the account confirms it.
        assertEquals("", ((EditText) chat.findViewById(R.id.messageText)).getText().toString());
        // Waits until the newest row of the first chat is the message and it is marked sent.
        waitUntil(() -> event(0) != null && event(0).getMessage().isSent());
        assertEquals("Hello", event(0).getText());
        assertEquals(contact(1).getId(), event(0).getMessage().getContactId());
        // Builds the bubble for adapter position 1 to check its state indicator.
        OutgoingMessageBubble bubble = (OutgoingMessageBubble) chatView(0).getAdapter().getView(1, null, chatView(0));
        MessageStateIndicator indicator = (MessageStateIndicator) bubble.findViewById(R.id.messageStateIndicator);
        assertNotNull(indicator.getDrawable());
        // Clearing the message also clears the indicator's drawable.
        indicator.setMessage(null);
        assertNull(indicator.getDrawable());
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        // Blanks only, which the chat does not send.
        send("   ");
        // An empty task on the service's executor is waited on and the looper idled, giving send
        // work queued before it time to finish before the checks.
        service.getExecutor().submit(() -> { }).get();
        idle();
        assertEquals(null, event(0));
        // No row in the chat and no row in the message provider.
        assertEquals(0, app.getContentResolver().query(com.cylatra.service.messages.MessageContentProvider.CONTENT_URI,
                null, null, null, null).getCount());
    }

    @Test
    public void arrivingMessageShowsInTheOpenChatAndCountsAsRead() throws Exception {
        receive(contact(1), "Good morrow");
        // The chat with contact 1 is open, so the message is marked read once shown.
        waitUntil(() -> event(0) != null && event(0).getMessage().isRead());
        assertEquals("Good morrow", event(0).getText());
        assertEquals(ChatEvent.Type.INCOMING_MESSAGE, event(0).getType());
        // The service's unread count is awaited too, until it drops to zero.
        waitUntil(() -> service.getUnreadMessagesCount() == 0);
    }

    @Test
    public void twoOpenChatsSwitchAndClosingOneLeavesTheOther() throws Exception {
        // A message from another contact opens its chat beside the first.
        receive(contact(2), "Wherefore");
        // Page 1 is the second chat, at flipper child 2 behind a divider.
        waitUntil(() -> chatView(1) != null && event(1) != null);
        // The arrival leaves the selected chat as it was.
        assertEquals(contact(1).getId(), binder.getCurrentSelectedChatId());
        ChatPanel panel = (ChatPanel) chat.findViewById(R.id.chatPanel);
        long now = SystemClock.uptimeMillis();
        // A press one pixel inside the panel's right edge, at y 1, selects the chat to the right.
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, panel.getWidth() - 1, 1, 0));
        idle();
        assertEquals(contact(2).getId(), binder.getCurrentSelectedChatId());
        // The flipper follows, showing the second chat.
        assertEquals(chatView(1), ((FlingFlipper) chat.findViewById(R.id.flingFlipper)).getCurrentView());

        chat.openOptionsMenu();
        // Closes the selected, second chat; one chat remains, so the activity stays open.
        shadowOf(chat).clickMenuItem(ChatActivity.MENU_CLOSE);
        idle();
        assertFalse(chat.isFinishing());
        // One child left: the remaining chat alone.
        assertEquals(1, ((ViewGroup) chat.findViewById(R.id.flingFlipper)).getChildCount());
        assertEquals(1, panel.getAdapters().size());
        assertEquals(contact(1).getId(), binder.getCurrentSelectedChatId());
        assertEquals(contact(1).getId(), chatView(0).getChatId());
    }

    @Test
    public void dragOnAChatStopsARunningSnap() throws Exception {
        receive(contact(2), "Wherefore");
        waitUntil(() -> chatView(1) != null && event(1) != null);
        FlingFlipper flipper = (FlingFlipper) chat.findViewById(R.id.flingFlipper);
        // Starts an animated snap to screen 1, then a press and a 40 px drag left before it has
        // moved.
        flipper.snapToScreen(1);
        long now = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 10, 0));
        // 300 ms later computeScroll() still finds scrollX 0: the drag stopped the snap.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        flipper.computeScroll();
        assertEquals(0, flipper.getScrollX());
    }

    @Test
    public void swipeOnScreensThatTakeNoTouchesGoesBack() {
        // No padding; the flipper starts on screen 1.
        FlingFlipper flipper = plainFlipper(0);
        ViewGroup frame = (ViewGroup) flipper.getParent();
        long now = SystemClock.uptimeMillis();
        // Press at x 50, move to 150, lift at 250: a 200 px swipe to the right dispatched through
        // the frame, which takes the flipper back to screen 0.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 250, 10, 0));
        assertEquals(0, flipper.getCurrentScreen());
    }

    @Test
    public void paddedScreensSitOneSnapStrideApart() {
        FlingFlipper flipper = plainFlipper(10);
        // With 10 px padding, the second screen starts one full snap stride, getFullScreenWidth(),
        // from the left.
        assertEquals(flipper.getFullScreenWidth(), flipper.getChildAt(1).getLeft());
    }

    @Test
    public void panelMeasuredWithoutAWidthLimitMeasuresEveryChat() {
        // Built outside the activity's layout; UNSPECIFIED both ways gives no width limit, yet
        // each chat view must measure wider than 0.
        ChatPanel panel = new ChatPanel(chat);
        panel.addAdapter(new ChatPanelAdapter(contact(1)));
        panel.addAdapter(new ChatPanelAdapter(contact(2)));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        panel.measure(unspecified, unspecified);
        for (ChatPanel.Adapter adapter : panel.getAdapters()) {
            assertTrue(adapter.getView().getMeasuredWidth() > 0);
        }
    }

    @Test
    public void slowDragToTheNextChatSelectsItAndShowsItsOwnDraft() throws Exception {
        receive(contact(2), "Wherefore");
        waitUntil(() -> chatView(1) != null && event(1) != null);
        EditText input = (EditText) chat.findViewById(R.id.messageText);
        // A draft for the first chat; after the switch the field shows the second chat's own
        // draft, which is empty.
        input.setText("For the first");
        // Past the middle with no fling, so the flipper settles on the nearer chat.
        FlingFlipper flipper = (FlingFlipper) chat.findViewById(R.id.flingFlipper);
        // Starts 10 px from the right edge and moves 7% of the width per step, ten steps 400 ms
        // apart: 70% of the width, slowly. At a width of 480 that is 470 down to 134, 336 px.
        float x = flipper.getWidth() - 10, step = flipper.getWidth() * 0.07f;
        long now = SystemClock.uptimeMillis();
        flipper.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            flipper.onTouchEvent(MotionEvent.obtain(now, now + i * 400, MotionEvent.ACTION_MOVE, x - i * step, 10, 0));
        }
        // Lifts at the last place, 400 ms after the last move, so there is no fling speed.
        flipper.onTouchEvent(MotionEvent.obtain(now, now + 4400, MotionEvent.ACTION_UP, x - 10 * step, 10, 0));
        idle();
        assertEquals(contact(2).getId(), binder.getCurrentSelectedChatId());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void removeFromTheMenuClosesTheChatAndTheContactLeavesTheAccount() throws Exception {
        ContactInfo removed = contact(1);
        MenuBuilder menu = new MenuBuilder(chat);
        chat.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(menu.getItem(i).getTitle()).append(',');
        }
        // Titles in menu order.
        assertEquals("Call,Info,Rename,Remove,Close,Contacts,", items.toString());
        // Remove acts on the chat's contact, contact 1.
        chat.onOptionsItemSelected(menu.findItem(ChatActivity.MENU_REMOVE));
        waitUntil(() -> chatView(0) == null);
        // The removed contact's token now resolves to an info with id 0.
        assertEquals(0, binder.getContactDataProvider().getContactInfo(1, removed.getToken()).getId());
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.messageText)).setText(text);
        // The send button takes the text from the field.
        chat.findViewById(R.id.sendButton).performClick();
        idle();
    }

    private void receive(ContactInfo contact, String text) {
        IMS ims = binder.locate(IMSManager.class).findImsById(1);
        // Feeds the text to account 1 as a message from the contact with that token.
        ims.notifyMessageReceived(new IMS.Contact(ims, contact.getToken()), text);
    }

    private ListView list() {
        // The contact list is the first child of the main screen's content view.
        return (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ContactInfo contact(int position) {
        return (ContactInfo) list().getAdapter().getItem(position);
    }

    /** The chat on the given page of the flipper; dividers sit between the pages. */
    private ChatView chatView(int page) {
        // Page p is child 2p; getChildAt gives null past the last child, so null means no such
        // chat.
        return (ChatView) ((ViewGroup) chat.findViewById(R.id.flingFlipper)).getChildAt(2 * page);
    }

    /** The newest row of the chat on the given page. */
    private ChatEvent event(int page) {
        ChatView view = chatView(page);
        // Fewer than two rows counts as no event, so a chat's first row is never returned.
        return view == null || view.getCount() < 2 ? null : (ChatEvent) view.getItemAtPosition(view.getCount() - 1);
    }

    /** A flipper of two plain views in a frame laid out 300 px square; it starts on screen 1. */
    private FlingFlipper plainFlipper(int screenPadding) {
        // The chat activity serves only as context.
        FlingFlipper flipper = new FlingFlipper(chat);
        flipper.setScreenPadding(screenPadding);
        flipper.addView(new View(chat));
        flipper.addView(new View(chat));
        FrameLayout frame = new FrameLayout(chat);
        frame.addView(flipper);
        int size = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // Measured and laid out by hand, with no window, so the frame is fixed at 300 by 300.
        frame.measure(size, size);
        frame.layout(0, 0, 300, 300);
        return flipper;
    }

    private static void idle() {
        // Runs the main-looper tasks due now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
