/*
 * Starts two demo activities directly by explicit intent and checks what each shows: ChatTest's
 * chat view must fill with at least 16 rows, and ChatPanelTest must hold a ChatPanel under
 * R.id.chatPanel.
 */
package com.cylatra.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.cylatra.R;
import com.cylatra.views.chat.ChatPanel;
import com.cylatra.views.chat.ChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demo screens that no menu leads to open when started by their intent. */
@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {
    @Test
    public void chatTestShowsTheMockChatsMessages() throws Exception {
        ChatTest activity = Robolectric.buildActivity(ChatTest.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatTest.class)).setup().get();
        // The cast relies on the chat view being the first child of the content frame.
        ChatView chatView = (ChatView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Rows arrive asynchronously, so this polls: each pass runs pending main-looper work and
        // sleeps 20 ms, for at most 20 seconds; a timeout falls through to the assertion below.
        long deadline = System.currentTimeMillis() + 20000;
        while (chatView.getCount() < 16 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The loading row and the first page of 15 messages.
        assertTrue(chatView.getCount() >= 16);
    }

    @Test
    public void chatPanelTestShowsItsPanel() {
        ChatPanelTest activity = Robolectric.buildActivity(ChatPanelTest.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatPanelTest.class)).setup().get();
        assertTrue(activity.findViewById(R.id.chatPanel) instanceof ChatPanel);
    }
}
