// The app's start under Robolectric (the host here): `mvn -B test -Dtest=Start [-Dscript=FILE]`.
// Starts the provider's stand-in and MainActivity, then plays the page's part line by line from the
// script (default stubs/start.txt), printing each line, what each call answers and every player event:
//   call METHOD {json}   a plugin call as the page sends it; ${server} is the stand-in server's base url
//   key NAME             a remote key down and up on the activity in front (DPAD_CENTER, BACK, ...)
//   wait SECONDS         lets that much app and player time pass
//   screen               the activity in front and the texts it shows
package com.syvonex.tv;

import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void run() throws Exception {
    Path script = Path.of(System.getProperty("script", "stubs/start.txt"));
    try (Page page = new Page()) {
      page.out = s -> System.out.println("  " + s);
      System.out.println("provider's stand-in at " + page.server.url() + "; " + page.screen());
      for (String line : Files.readAllLines(script)) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
          case "call":
            JSONObject r = page.call(w[1], w.length > 2 ? w[2].replace("${server}", page.server.url()) : "{}");
            System.out.println("  " + (r.getBoolean("success") ? "resolved " + r.opt("data") : "rejected " + r.getJSONObject("error").optString("message")));
            break;
          case "key": page.key(w[1]); break;
          case "wait": page.advance((long) (Double.parseDouble(w[1]) * 1000)); break;
          case "screen": System.out.println("  " + page.screen().replace("\n", "\n  ")); break;
          default: throw new IllegalArgumentException("unknown line: " + line);
        }
        if (page.front() == null) { System.out.println("  (the app has closed)"); break; }
      }
    }
  }
}
