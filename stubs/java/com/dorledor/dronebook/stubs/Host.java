/*
 * The host's part of a run, not a stand-in for the app: starts the Admin and Drive stand-ins,
 * trusts the Drive stand-in's certificate, lets the JVM's HttpURLConnection send PATCH as
 * Android's does, gives Robolectric's MediaPlayer a length for every sound (there is no audio
 * device), and acts as Android for the parts Robolectric leaves to the caller: it fires scheduled
 * alarms, runs started services and hands FCM messages to the app. Used by StartApp and the tests.
 */
package com.dorledor.dronebook.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorledor.dronebook.AlarmAlertService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
  private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId;

  public static void start() throws Exception {
    // Android would print an uncaught exception to its log before ending the process.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
    AdminServer.start(AdminServer.PORT);
    DriveServer.start();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(DriveServer.KEYSTORE)) { keys.load(in, DriveServer.PASSWORD.toCharArray()); }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    Field methods = HttpURLConnection.class.getDeclaredField("methods");
    methods.setAccessible(true);
    String[] known = (String[]) methods.get(null);
    if (!Arrays.asList(known).contains("PATCH")) known[Arrays.asList(known).indexOf("TRACE")] = "PATCH";
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    services.clear();
  }

  /** Runs the main looper and lets the app's worker threads finish, for about ms of real time. */
  public static void idle(long ms) throws InterruptedException {
    for (long waited = 0; waited < ms; waited += 50) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Creates or reuses each started service, as Android would, and hands it the start command. */
  @SuppressWarnings("unchecked")
  public static void runServices() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
      ComponentName component = intent.getComponent();
      if (component == null) continue;
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
      ServiceController<? extends Service> controller = services.get(type);
      if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
      controller.withIntent(intent).startCommand(0, ++startId);
    }
  }

  public static AlarmAlertService alarmService() {
    ServiceController<? extends Service> controller = services.get(AlarmAlertService.class);
    return controller == null ? null : (AlarmAlertService) controller.get();
  }

  /**
   * Fires the earliest scheduled alarm now; false when none. The app reads the JVM's own clock,
   * which the host can't move, so a reminder that is not yet due posts nothing.
   */
  public static boolean fireNextAlarm() throws Exception {
    AlarmManager manager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    ShadowAlarmManager shadow = shadowOf(manager);
    ShadowAlarmManager.ScheduledAlarm next = shadow.peekNextScheduledAlarm();
    if (next == null) return false;
    shadow.fireAlarm(next);
    idle(500);
    runServices();
    idle(200);
    return true;
  }
}
