// Stand-in for the host's WebView provider: Robolectric has no ServiceWorkerController, which
// Capacitor's Bridge asks for; this shadow hands out a plain one.
package com.syvonex.tv;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class FakeServiceWorkerControllerShadow {
  private static ServiceWorkerController instance;

  @Implementation
  protected static synchronized ServiceWorkerController getInstance() {
    if (instance == null) {
      instance = new ServiceWorkerController() {
        // Gives null settings and ignores the client, unlike Android's controller, which returns
        // real settings.
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
      };
    }
    return instance;
  }

  @Resetter public static void reset() { instance = null; }
}
