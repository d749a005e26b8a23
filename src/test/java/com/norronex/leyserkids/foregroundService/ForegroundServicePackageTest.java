/*
 * Tests the foreground-service native module and its service under Robolectric. start and stop
 * only record service intents on the shadow application, so runService builds the service from a
 * recorded intent, runs create and one start command, and reads the notification it put in the
 * foreground. The promise methods are checked against shadowed PowerManager and
 * ConnectivityManager answers.
 */
package com.norronex.leyserkids.foregroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.PowerManager;
import com.facebook.react.bridge.ReadableMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import reacthost.HostContext;
import reacthost.Recorder.RecordingPromise;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServicePackageTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final HostContext context = new HostContext(application);
  private final ForegroundServiceModule module =
      (ForegroundServiceModule) new ForegroundServicePackage().createNativeModules(context).get(0);

  private Notification runService(Intent intent) {
    // startCommand(0, 1) passes no flags and start id 1, and the notification read afterwards is
    // the one the service handed to startForeground.
    ForegroundService service = Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1).get();
    return shadowOf(service).getLastForegroundNotification();
  }

  @Test
  public void startRunsTheServiceWithItsNotificationAndStopStopsIt() {
    assertTrue(module.start("Bus 3", "Sharing location", "leyserkidst://bus/3"));
    // The module's texts and link travel in this intent, which is why the same intent is fed to
    // runService.
    Intent started = shadowOf(application).getNextStartedService();
    assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());

    Notification notification = runService(started);
    assertEquals("Bus 3", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Sharing location", notification.extras.getString(Notification.EXTRA_TEXT));
    // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(R.drawable.service_notification, notification.getSmallIcon().getResId());
    // contentIntent is a PendingIntent, and its shadow gives back the intent it wraps: here a VIEW
    // of the link passed to start.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(Intent.ACTION_VIEW, tap.getAction());
    assertEquals("leyserkidst://bus/3", tap.getDataString());

    assertTrue(module.stop());
    assertEquals(ForegroundService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void serviceFallsBackToDefaultTextsAndLink() {
    // An intent with no extras makes the service fall back on its default title and link.
    Notification notification = runService(new Intent(application, ForegroundService.class));
    assertEquals("LeySerKids-T notification", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("leyserkidst://busLocation", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
  }

  @Test
  public void isIgnoringBatteryOptimizationsResolvesPowerManagersAnswer() {
    // The shadow answers true only for this package name, so the module must ask about its own
    // package.
    shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(context.getPackageName(), true);
    RecordingPromise promise = new RecordingPromise();
    module.isIgnoringBatteryOptimizations(promise);
    assertEquals(true, promise.value);
  }

  private ReadableMap networkStatus() {
    RecordingPromise promise = new RecordingPromise();
    module.getNetworkStatus(promise);
    return (ReadableMap) promise.value;
  }

  @Test
  public void networkStatusNamesTheTransportOrSaysWhatIsMissing() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each pair is a transport type and an index, 0 for Wi-Fi or 1 for cellular, which picks the
    // expected name below.
    for (int[] transport : new int[][] {{NetworkCapabilities.TRANSPORT_WIFI, 0}, {NetworkCapabilities.TRANSPORT_CELLULAR, 1}}) {
      NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
      shadowOf(capabilities).addTransportType(transport[0]);
      // The capabilities are attached to the current active network, so the module must look them
      // up through getActiveNetwork.
      shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
      ReadableMap status = networkStatus();
      assertEquals(true, status.getBoolean("isConnected"));
      assertEquals(transport[1] == 0 ? "WIFI" : "CELLULAR", status.getString("connectionType"));
    }

    // With the network still present but no capabilities, the connection type turns into an error
    // text.
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), null);
    assertEquals("ERROR NetworkCapabilities is null", networkStatus().getString("connectionType"));

    // The active network is removed only after the capabilities case, leaving no network at all.
    shadowOf(manager).setActiveNetworkInfo(null);
    ReadableMap none = networkStatus();
    assertEquals(false, none.getBoolean("isConnected"));
    assertEquals("ERROR Network is null", none.getString("connectionType"));
  }
}
