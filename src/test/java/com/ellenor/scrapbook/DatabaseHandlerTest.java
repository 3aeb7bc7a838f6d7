package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellenor.scrapbook.library.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private DatabaseHandler db;

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.addUser("Me", "me@x.org", "pw", "1", "", "1", "", "", "", "0", "1", "", "", "", "", "", "", "", "", "1", "s8", "0");
    }

    @Test
    public void blockedFriendsLeaveTheChatListAndCountTheirNotifications() {
        db.addFriend("2", "Bob", "bob@x.org", "N", "", "", "", "", "", "", "", "");
        db.addFriend("3", "Ann", "ann@x.org", "N", "", "", "", "", "", "", "", "");
        db.addNotification("bob@x.org", "message");
        db.addNotification("bob@x.org", "message");
        db.addNotification("ann@x.org", "addfriend");
        List<String[]> allowed = db.getAllowedFriends();
        assertEquals("Ann", allowed.get(0)[1]);
        assertEquals("2", allowed.get(1)[4]);
        assertEquals(2, db.getMesNotifCount());
        assertEquals(1, db.getFrNotifCount());

        db.updateFriend("rejected", "B", "bob@x.org");
        assertEquals(1, db.getAllowedFriends().size());
        assertEquals(1, db.getAllowedFriendsCount());
        assertEquals("bob@x.org", db.getBlockedFriends().get(0)[2]);
        assertTrue(db.delMesNotif("bob@x.org"));
        assertEquals(0, db.getNotifCount("bob@x.org"));
    }

    @Test
    public void messagesKeepOrderAndTheLastIdOfTheirPair() {
        db.addMessage("me@x.org", "bob@x.org", "2026-01-01 10:00:00", "hi", 5);
        db.addMessage("bob@x.org", "me@x.org", "2026-01-01 10:01:00", "hello", 7);
        db.addMessage("ann@x.org", "me@x.org", "2026-01-01 10:02:00", "other", 9);
        List<String[]> chat = db.getMessages("me@x.org", "bob@x.org");
        assertEquals(2, chat.size());
        assertEquals("hi", chat.get(0)[2]);
        assertEquals(7, (int) db.getLastMessageId("bob@x.org", "me@x.org"));
        assertEquals("hello", db.getLastMessageText("me@x.org", "bob@x.org"));
        db.removeMessage(7);
        assertEquals(5, (int) db.getLastMessageId("me@x.org", "bob@x.org"));
        assertTrue(db.isMessageSenderMe(5, "ME@x.org"));
    }

    @Test
    public void aLongChatShowsItsNewest300MessagesOldestFirst() {
        for (int i = 1; i <= 301; i++)
            db.addMessage("me@x.org", "bob@x.org", "2026-01-01 10:00:00", "m" + i, i);
        List<String[]> chat = db.getMessages("me@x.org", "bob@x.org");
        assertEquals(300, chat.size());
        assertEquals("m2", chat.get(0)[2]);
        assertEquals("m301", chat.get(299)[2]);
    }

    @Test
    public void savedLoginsAreReplacedAndFoundByPartOfTheEmail() {
        db.rememberLoginDetails("me@x.org", "old");
        db.rememberLoginDetails("me@x.org", "new");
        db.rememberLoginDetails("you@y.org", "pw");
        assertEquals(1, db.getLoginDetails("x.org").size());
        assertEquals("new", db.getLoginDetails("me@").get(0).getPassword());
        db.forgetLoginDetails("me@x.org");
        assertEquals(0, db.getLoginDetails("me@").size());
    }
}
