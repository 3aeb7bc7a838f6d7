/*
 * Calls the chat server through UserFunctions with no screen involved, checking registration and
 * login, and then the exchange and paging of messages between two friends. The uid helper asserts
 * a reply's error code is 0 before returning its uid, so every call wrapped in it must succeed.
 */
package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ellenor.scrapbook.library.UserFunctions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserFunctionsTest {
    private static String uid(JSONObject reply) throws Exception {
        assertEquals(0, Integer.parseInt(reply.getString("error")));
        return reply.getString("uid");
    }

    @Test
    public void registeredUserLogsInOnlyWithTheRightPassword() throws Exception {
        UserFunctions uf = new UserFunctions(RuntimeEnvironment.getApplication());
        uid(uf.registerUser("Rita", "rita@uf.test", "secret1", "0611"));
        JSONObject ok = uf.loginUser("rita@uf.test", "secret1");
        uid(ok);
        assertEquals("Rita", ok.getJSONObject("user").getString("name"));
        // A wrong password and a second registration with the same address must both give a
        // nonzero error.
        assertNotEquals(0, Integer.parseInt(uf.loginUser("rita@uf.test", "wrong").getString("error")));
        assertNotEquals(0, Integer.parseInt(uf.registerUser("R", "rita@uf.test", "x", "1").getString("error")));
    }

    @Test
    public void messageSentByOneUserIsReadByTheOther() throws Exception {
        UserFunctions uf = new UserFunctions(RuntimeEnvironment.getApplication());
        uf.registerUser("Sam", "sam@uf.test", "pw", "1");
        uf.registerUser("Tia", "tia@uf.test", "pw", "2");
        String sam = uid(uf.loginUser("sam@uf.test", "pw"));
        String tia = uid(uf.loginUser("tia@uf.test", "pw"));
        uf.addFriendWithoutWelcomeMessage(sam, "tia@uf.test");
        assertEquals(0, Integer.parseInt(uf.sendMessage(sam, "tia@uf.test", "first").getString("error")));
        uf.sendMessage(sam, "tia@uf.test", "second");
        // Starting from 0 returns both messages, newest first, as the asserted order shows.
        JSONArray messages = uf.getMessages(tia, "sam@uf.test", 0).getJSONArray("message");
        assertEquals(2, messages.length());
        assertEquals("second", messages.getJSONObject(0).getString("text"));
        // Passing the first message's mes_id leaves that message out, so one remains.
        int firstId = messages.getJSONObject(1).getInt("mes_id");
        assertEquals(1, uf.getMessages(tia, "sam@uf.test", firstId).getJSONArray("message").length());
    }
}
