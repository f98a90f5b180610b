package com.syvonex.tv;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app with the page's stand-in and closes it afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  Page page;

  @Before public void start() throws Exception {
    page = new Page();
    assertTrue(call("setServer", "{\"url\":\"" + page.server.url() + "\"}").getBoolean("success"));
  }

  @After public void close() {
    page.close();
  }

  JSONObject call(String method, String options) throws Exception {
    return page.call(method, options);
  }

  /** What a call resolved with; fails when it was rejected. */
  JSONObject ok(String method, String options) throws Exception {
    JSONObject r = page.call(method, options);
    assertTrue(method + " rejected: " + r, r.getBoolean("success"));
    return r.optJSONObject("data");
  }

  /** Waits (app time) for an event of this type; fails without one. */
  JSONObject await(String type, long ms) throws Exception {
    assertTrue("no " + type + " event; got " + page.events, page.until(() -> page.event(type) != null, ms));
    return page.event(type);
  }
}
