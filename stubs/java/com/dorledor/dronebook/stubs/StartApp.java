/*
 * The README's start command: runs My Exposing in its host, Robolectric, as a user would. It
 * starts the stand-ins (Host), creates the real DroneBookApplication and MainActivity, passes the
 * intro and the lock, prints the rows of the main screen and writes target/main-screen.png.
 * -Dstate=FILE starts from a saved dronebook-state.json. -Dsteps="a;b;..." then acts like a
 * user, printing the top window's texts and any new toast after each step:
 *   menu:TITLE  tap:TEXT  hold:TEXT (top window first, then the main screen)  return (back from a
 *   screen the app started)  select:ITEM (in a drop-down)  type:HINT=VALUE  back  wait:MS  pick:FILE (answers a file
 *   picker)  alarm (fires the next scheduled alarm)  alarm-screen (opens the ringing alarm's
 *   full-screen intent)  push:k=v,k=v (an FCM message)  install:PACKAGE (an installed app)
 *   drive-stop  screenshot:FILE
 */
package com.dorledor.dronebook.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorledor.dronebook.AlarmActivity;
import com.dorledor.dronebook.MainActivity;
import com.dorledor.dronebook.UpdateMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric in a fixed order: Host.start, an optional copy of the saved state
 * into the files directory, building MainActivity, about 3.3 seconds of idling, then a tap on the
 * unlock text. After that it prints the list rows, saves a screenshot, and runs each step. Every
 * step ends with 400 ms of idling, tearing down an AlarmActivity that is finishing, and running
 * the started services. It then prints the top window, any changed notifications and new toasts,
 * and each started activity; an intent aimed at MainActivity is passed back to it through
 * newIntent. The toasts counter and the posted string carry over from step to step, so only
 * changes are printed. top() picks the last shown root view that is not a sub-window and whose
 * activity is not finishing, or else the first root. find searches depth-first, first for an exact
 * text or hint match, then for text that contains the wanted string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdentity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  ActivityController<MainActivity> controller;
  ActivityController<AlarmActivity> alarm;
  MainActivity main;
  int toasts;

  @Test
  public void start() throws Exception {
    Host.start();
    Application app = RuntimeEnvironment.getApplication();
    String state = System.getProperty("state", "");
    if (!state.isEmpty()) Files.copy(new File(state).toPath(), new File(app.getFilesDir(), "dronebook-state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
    main = controller.get();
    Host.idle(3300);
    System.out.println("== intro done; lock screen:");
    print(top());
    click(find(top(), "Unlock My Exposing"), false);
    Host.idle(300);
    Host.runServices();
    System.out.println("== main screen rows:");
    ListView list = (ListView) find(main.getWindow().getDecorView(), ListView.class, true);
    for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("[" + i + "] " + String.valueOf(list.getAdapter().getItem(i)).replace("\n", " | "));
    screenshot(main.getWindow().getDecorView(), "target/main-screen.png");
    for (String step : System.getProperty("steps", "").split(";")) if (!step.trim().isEmpty()) step(step.trim());
  }

  void step(String step) throws Exception {
    System.out.println("== " + step);
    String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step, arg = step.substring(verb.length()).replaceFirst("^:", "");
    switch (verb) {
      case "menu": menu(main, arg); break;
      case "tap": case "hold": click(find(main, arg), verb.equals("hold")); break;
      case "return": controller.pause().resume().windowFocusChanged(true); break;
      case "select": select(top(), arg); break;
      case "type": ((EditText) find(top(), arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1)); break;
      case "back": top().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); break;
      case "wait": Host.idle(Long.parseLong(arg)); break;
      case "pick": shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg)))); break;
      case "alarm": System.out.println(Host.fireNextAlarm() ? "alarm fired" : "no alarm scheduled"); break;
      case "alarm-screen": {
        Notification ringing = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(941);
        if (ringing == null) { System.out.println("no alarm notification"); break; }
        if (alarm == null) alarm = Robolectric.buildActivity(AlarmActivity.class, shadowOf(ringing.contentIntent).getSavedIntent()).setup();
        else alarm.newIntent(shadowOf(ringing.contentIntent).getSavedIntent());
        break;
      }
      case "push": {
        RemoteMessage.Builder message = new RemoteMessage.Builder("fcm@stand-in");
        for (String pair : arg.split(",")) message.addData(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        Robolectric.buildService(UpdateMessagingService.class).create().get().onMessageReceived(message.build());
        break;
      }
      case "drive-stop": DriveServer.stop(); break;
      case "install": {
        PackageInfo info = new PackageInfo();
        info.packageName = arg;
        shadowOf(main.getPackageManager()).installPackage(info);
        break;
      }
      case "screenshot": screenshot(top(), arg); break;
      default: System.out.println("unknown step");
    }
    Host.idle(400);
    if (alarm != null && alarm.get().isFinishing()) { alarm.pause().stop().destroy(); alarm = null; }
    Host.runServices();
    print(top());
    notifications();
    List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toasts < shown.size(); toasts++) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
      System.out.println("started: " + started.getAction() + " " + started.getData() + (started.getPackage() == null ? "" : " in " + started.getPackage()));
      if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) { controller.newIntent(started); Host.idle(300); print(top()); }
    }
  }

  String posted = "";

  /** Prints the posted notifications when they changed. */
  void notifications() {
    StringBuilder now = new StringBuilder();
    for (Notification n : shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications())
      now.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
          .append(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", " | ")).append('\n');
    if (!now.toString().equals(posted)) System.out.print(now.length() == 0 ? "notifications: none\n" : now);
    posted = now.toString();
  }

  public static View top() {
    List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
    for (int i = roots.size() - 1; i > 0; i--)
      if (roots.get(i).isShown() && ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).type < WindowManager.LayoutParams.FIRST_SUB_WINDOW
          && !(roots.get(i).getContext() instanceof Activity && ((Activity) roots.get(i).getContext()).isFinishing())) return roots.get(i);
    return roots.get(0);
  }

  /** The wanted text in the top window, else in MainActivity's own window. */
  public static View find(Activity main, String wanted) {
    View found = find(top(), wanted);
    return found != null ? found : find(main.getWindow().getDecorView(), wanted);
  }

  /** The first view whose text or hint equals the wanted text, else the first whose text contains it. */
  public static View find(View view, String wanted) {
    View exact = find(view, wanted, true);
    return exact != null ? exact : find(view, wanted, false);
  }

  public static View find(View view, Object wanted, boolean exact) {
    if (wanted instanceof Class ? ((Class<?>) wanted).isInstance(view) : view instanceof TextView && view.isShown()
        && (exact ? wanted.equals(String.valueOf(((TextView) view).getText())) || wanted.equals(String.valueOf(((TextView) view).getHint()))
            : String.valueOf(((TextView) view).getText()).contains((String) wanted)))
      return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), wanted, exact);
        if (found != null) return found;
      }
    return null;
  }

  /** Chooses the action-bar menu item with this title. */
  public static void menu(MainActivity main, String title) {
    RoboMenu menu = new RoboMenu(main);
    main.onCreateOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++) if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) main.onOptionsItemSelected(menu.getItem(i));
  }

  /** Chooses the item in the first drop-down that offers it. */
  public static boolean select(View view, String item) {
    if (view instanceof Spinner) {
      SpinnerAdapter adapter = ((Spinner) view).getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) if (item.equals(String.valueOf(adapter.getItem(i)))) { ((Spinner) view).setSelection(i); return true; }
    }
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (select(((ViewGroup) view).getChildAt(i), item)) return true;
    return false;
  }

  public static void click(View view, boolean hold) {
    if (view == null) { System.out.println("not found"); return; }
    if (view.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) view.getParent();
      int position = list.getPositionForView(view);
      if (hold) list.getOnItemLongClickListener().onItemLongClick(list, view, position, position);
      else list.performItemClick(view, position, position);
    } else if (hold) view.performLongClick();
    else view.performClick();
  }

  static void print(View view) {
    if (view instanceof EditText) System.out.println("  [" + ((EditText) view).getHint() + "] " + ((EditText) view).getText() + (((EditText) view).getError() == null ? "" : "  (error: " + ((EditText) view).getError() + ")"));
    else if (view instanceof Checkable && view instanceof TextView) System.out.println("  (" + (((Checkable) view).isChecked() ? "x" : " ") + ") " + ((TextView) view).getText());
    else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }

  static void screenshot(View view, String path) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("wrote " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }
}
