/*
 * Checks, under Robolectric, that saving a user parsed without a sess, as a profile response is
 * expected to be, keeps the sess stored by an earlier login. The test also expects the second save
 * to update the name, to store the reply's communityId as the garden_id int, and to leave that
 * sess in VolleyUtils' base request parameters.
 */
package com.drasavia.yunlehui.tools;

import static org.junit.Assert.assertEquals;

import com.drasavia.yunlehui.entity.ItemUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {

    @Test
    public void userFromGetInfoKeepsTheLoginSess() throws Exception {
        ItemUser login = ItemUser.parserUser(new JSONObject("{\"id\":7,\"nickname\":\"小王\",\"phone\":\"13800000000\"}"));
        login.sess = "sess-from-login";
        SPUtils.getInstance().saveCurrentUser(login);

        // /app/users/get-info 返回的用户没有 sess
        SPUtils.getInstance().saveCurrentUser(ItemUser.parserUser(
                new JSONObject("{\"id\":7,\"nickname\":\"王小二\",\"phone\":\"13800000000\",\"communityId\":3}")));

        ItemUser user = SPUtils.getInstance().getCurrentUser();
        assertEquals("sess-from-login", user.sess);
        assertEquals("王小二", user.name);
        // The 3 can only come from the second reply's communityId, since the login JSON has none.
        assertEquals(3, SPUtils.getInstance().getInt("garden_id", 0));
        assertEquals("sess-from-login", VolleyUtils.getBaseHttpParams().get("sess"));
    }
}
