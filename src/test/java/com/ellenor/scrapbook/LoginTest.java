package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;

import com.ellenor.scrapbook.library.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void rightPasswordStoresTheUserAndOpensTheFriendsList() {
        ChooseFriendActivity friends = App.login("Lena", "lena@login.test", "pw1");
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        assertEquals("lena@login.test", db.getUserDetails().get("email"));
        assertEquals(1, db.getLoginDetails("lena@").size());
    }
}
