/*
 * Checks how InitResult maps reply codes to statuses, what buildRequest puts in the md5 field, and
 * how accept and handleError set the data a result carries.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class InitResultTest {

    @Test
    public void parseMapsCodesAndMissingCodeIsNotFound() throws Exception {
        InitResult ok = InitResult.parse("{\"code\":0,\"data\":{\"enableSDK\":true}}");
        assertEquals(InitResult.Status.SUCCESS, ok.getStatus());
        assertEquals(true, ok.getData().getBoolean("enableSDK"));
        assertEquals(InitResult.Status.DATA_NO_CHANGE, InitResult.parse("{\"code\":1}").getStatus());
        assertEquals(InitResult.Status.APPLICATION_NOT_REGISTERED, InitResult.parse("{\"code\":4}").getStatus());
        assertEquals(InitResult.Status.PARAMETER_ERROR, InitResult.parse("{\"code\":6}").getStatus());
        // An unlisted code becomes UNKNOWN_SERVER_ERROR, while a reply with no code at all is
        // NOT_FOUND.
        assertEquals(InitResult.Status.UNKNOWN_SERVER_ERROR, InitResult.parse("{\"code\":99}").getStatus());
        assertEquals(InitResult.Status.NOT_FOUND, InitResult.parse("{\"data\":{}}").getStatus());
        // Unparsable text throws JSONException instead of giving a status.
        try {
            InitResult.parse("not json");
            throw new AssertionError("expected JSONException");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void requestCarriesCachedMd5AndResultTakesCachedOrNoData() throws Exception {
        JSONObject cached = new JSONObject("{\"enableSDK\":true}");
        // With no cache the md5 is empty. With a cache it is a 32-character digest that changes
        // when the cached content changes.
        assertEquals("", new JSONObject(InitResult.buildRequest(null)).getString("md5"));
        String md5 = new JSONObject(InitResult.buildRequest(cached)).getString("md5");
        assertEquals(32, md5.length());
        assertNotEquals(md5, new JSONObject(InitResult.buildRequest(new JSONObject("{\"enableSDK\":false}"))).getString("md5"));

        InitResult same = InitResult.parse("{\"code\":1}");
        // An unchanged result takes the cached object as its data.
        same.accept(cached);
        assertEquals(cached, same.getData());
        InitResult refused = InitResult.parse("{\"code\":4,\"data\":{\"x\":1}}");
        // handleError drops data even when the refusal carried some.
        refused.handleError();
        assertNull(refused.getData());
    }
}
