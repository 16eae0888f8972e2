// Stand-in for the parts of Android's system server that Robolectric leaves out, for development
// and tests: it follows the activities the app starts (task stack, results, CLEAR_TOP/CLEAR_TASK),
// runs the services it starts until they stop (sharing the instance with Robolectric's real bound
// services), idles the main looper while background work goes on, tells what the screen shows, and
// gives the phone's storage the sizes of the machine's file system that holds it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
  static final String STOP = "host.stop";
  static final ConcurrentLinkedQueue<Intent> pending = new ConcurrentLinkedQueue<>();

  /** A started service holds this connection in its record, so unbinding alone does not end it. */
  private static final ServiceConnection STARTED = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) { }
    @Override public void onServiceDisconnected(ComponentName name) { }
  };

  public final Application app;
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final Map<Activity, Activity> callers = new HashMap<>();
  private final Map<Activity, Integer> requestCodes = new HashMap<>();
  private final Map<Activity, Boolean> stopped = new HashMap<>();
  /** Activities started beneath another one, not created until they come back to the top. */
  private final Set<Activity> notCreated = new HashSet<>();
  private final Map<ComponentName, Integer> startIds = new HashMap<>();
  /** Intents that no activity of the app resolves (a browser, the system settings...). */
  public final List<Intent> external = new ArrayList<>();

  public AndroidHost() {
    System.setProperty("robolectric.bindRealServices", "true");
    // Frames come as the clock moves, as on a phone, so endless animations leave time for the rest.
    ShadowChoreographer.setPaused(true);
    app = RuntimeEnvironment.getApplication();
    pending.clear();
    // StatFs knows no sizes by itself: the folders the app asks it about (the phone's /data, not on
    // this machine, measured at the app's data dir; external storage and its public Downloads) get
    // those of the machine's file system that holds them.
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    registerStats(Environment.getDataDirectory(), app.getDataDir());
    registerStats(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory());
    registerStats(downloads, downloads);
  }

  private static void registerStats(File dir, File disk) {
    ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
        (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
  }

  /** Starts the app as the home screen does: its MAIN/LAUNCHER activity in a new task. */
  public Activity launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null, true);
    return top();
  }

  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  /** Runs the main looper, services and activities until done is true; false at the timeout. */
  public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (true) {
      step();
      if (done.getAsBoolean()) {
        return true;
      }
      if (System.currentTimeMillis() > end) {
        return false;
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  /** Waits until an activity of the class is on top, lets it settle as a user looks, returns it. */
  public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
    if (!runUntil(() -> type.isInstance(top()), timeoutMillis)) {
      throw new AssertionError("expected " + type.getSimpleName() + ", screen is:\n" + screen());
    }
    run(300);
    return type.cast(top());
  }

  /** Lets the app work for a while. */
  public void run(long millis) {
    runUntil(() -> false, millis);
  }

  public void step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    pumpServices();
    pumpActivities();
  }

  private void pumpActivities() {
    for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
      if (c.get().isFinishing() && stack.contains(c)) {
        finish(c);
      }
    }
    while (shadowOf(app).peekNextStartedActivity() != null) {
      // Robolectric hands back the last started first: put them back in the order started.
      List<Intent> intents = new ArrayList<>();
      List<Integer> codes = new ArrayList<>();
      Activity caller = top();
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
        ShadowActivity.IntentForResult forResult =
            caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
        int requestCode = -1;
        if (forResult != null && forResult.intent == intent) {
          shadowOf(caller).getNextStartedActivityForResult();
          requestCode = forResult.requestCode;
        }
        intents.add(0, intent);
        codes.add(0, requestCode);
      }
      // As on a phone, of the activities started together only the top one is created; those
      // beneath it are created when they come back to the top.
      for (int i = 0; i < intents.size(); i++) {
        start(intents.get(i), codes.get(i), caller, i == intents.size() - 1);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void start(Intent intent, int requestCode, Activity from, boolean create) {
    ComponentName component = intent.resolveActivity(app.getPackageManager());
    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
      external.add(intent);
      return;
    }
    Class<? extends Activity> type;
    try {
      type = (Class<? extends Activity>) Class.forName(component.getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    int flags = intent.getFlags();
    if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
        c.get().finish();
        finish(c);
      }
    } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      int found = -1;
      for (int i = 0; i < stack.size(); i++) {
        if (type.isInstance(stack.get(i).get())) {
          found = i;
        }
      }
      if (found >= 0) {
        for (int i = stack.size() - 1; i > found; i--) {
          stack.get(i).get().finish();
          finish(stack.get(i));
        }
        if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
          stack.get(found).newIntent(intent);
          return;
        }
        stack.get(found).get().finish();
        finish(stack.get(found));
      }
    }
    Activity caller = top();
    if (caller != null && !notCreated.contains(caller)) {
      stack.get(stack.size() - 1).pause();
    }
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
    stack.add(controller);
    if (requestCode >= 0 && from != null) {
      callers.put(controller.get(), from);
      requestCodes.put(controller.get(), requestCode);
    }
    if (create) {
      create(controller);
    } else {
      notCreated.add(controller.get());
    }
    // An activity that finished while it was created was never shown: the one beneath is not
    // stopped.
    for (ActivityController<? extends Activity> c : stack) {
      if (c.get() == caller && !caller.isFinishing() && !notCreated.contains(caller)
          && !controller.get().isFinishing()) {
        c.stop();
        stopped.put(caller, true);
      }
    }
  }

  /** The service commands sent before the activity was started reach their service first. */
  private void create(ActivityController<? extends Activity> controller) {
    pumpServices();
    controller.setup();
  }

  private void finish(ActivityController<? extends Activity> controller) {
    Activity activity = controller.get();
    boolean wasTop = activity == top();
    stack.remove(controller);
    if (!notCreated.remove(activity)) {
      if (wasTop) {
        controller.pause();
      }
      if (!Boolean.TRUE.equals(stopped.remove(activity))) {
        controller.stop();
      }
      controller.destroy();
    }
    Activity caller = callers.remove(activity);
    Integer requestCode = requestCodes.remove(activity);
    if (caller != null && !caller.isDestroyed()) {
      ShadowActivity result = shadowOf(activity);
      shadowOf(caller).callOnActivityResult(requestCode, result.getResultCode(),
          result.getResultIntent());
    }
    Activity next = top();
    if (wasTop && next != null && !next.isFinishing()) {
      ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
      if (notCreated.remove(next)) {
        create(c);
      } else {
        if (Boolean.TRUE.equals(stopped.remove(next))) {
          c.restart();
        }
        c.resume();
      }
    }
  }

  // ---- services ----

  private void pumpServices() {
    Intent intent;
    while ((intent = pending.poll()) != null) {
      ComponentName component = intent.getComponent();
      if (component == null) {
        continue;
      }
      if (intent.getBooleanExtra(STOP, false)) {
        Object record = records().get(component);
        if (record != null) {
          stopStarted(component, record);
        }
        continue;
      }
      Object record = recordFor(component);
      connections(record).add(STARTED);
      int startId = startIds.merge(component, 1, Integer::sum);
      service(record).onStartCommand(intent, 0, startId);
    }
    for (Map.Entry<ComponentName, Object> e : new ArrayList<>(records().entrySet())) {
      Integer startId = startIds.get(e.getKey());
      if (startId == null || !connections(e.getValue()).contains(STARTED)) {
        continue;
      }
      ShadowService shadow = Shadow.extract(service(e.getValue()));
      if (shadow.isStoppedBySelf() || shadow.getStopSelfId() == startId
          || shadow.getStopSelfResultId() == startId) {
        stopStarted(e.getKey(), e.getValue());
      }
    }
  }

  /** The running instance of a service of the app, or null. */
  public <T extends Service> T service(Class<T> type) {
    Object record = records().get(new ComponentName(app, type));
    return record == null ? null : type.cast(service(record));
  }

  private void stopStarted(ComponentName component, Object record) {
    Set<ServiceConnection> connections = connections(record);
    connections.remove(STARTED);
    startIds.remove(component);
    if (connections.isEmpty()) {
      records().remove(component);
      invoke(record, "unbindAndDestroy");
    }
  }

  private Object recordFor(ComponentName component) {
    Map<ComponentName, Object> records = records();
    Object record = records.get(component);
    if (record == null) {
      try {
        Constructor<?> c = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord")
            .getDeclaredConstructor(ComponentName.class);
        c.setAccessible(true);
        record = c.newInstance(component);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
      invoke(record, "create");
      records.put(component, record);
    }
    return record;
  }

  private static Service service(Object record) {
    return (Service) field(record, "service");
  }

  @SuppressWarnings("unchecked")
  private static Set<ServiceConnection> connections(Object record) {
    return (Set<ServiceConnection>) field(record, "connections");
  }

  @SuppressWarnings("unchecked")
  private static Map<ComponentName, Object> records() {
    Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
    return (Map<ComponentName, Object>) field(field(instrumentation, "realBoundServices"), "records");
  }

  private static Object field(Object target, String name) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no field " + name);
  }

  private static void invoke(Object target, String name) {
    try {
      Method m = target.getClass().getDeclaredMethod(name);
      m.setAccessible(true);
      m.invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- what the screen shows ----

  /** The top activity and any dialog over it, as lines of the texts that they show. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    Activity top = top();
    out.append("[").append(top == null ? "no activity" : top.getClass().getSimpleName()).append("]");
    if (top != null) {
      out.append(" ").append(top.getTitle()).append("\n");
      describe(top.getWindow().getDecorView(), out);
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      out.append("[dialog]\n");
      describe(dialog.getWindow().getDecorView(), out);
    }
    return out.toString();
  }

  private static void describe(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      String shown = text.getText().toString();
      if (shown.isEmpty() && view instanceof EditText && text.getHint() != null) {
        shown = "(" + text.getHint() + ")";
      }
      if (!shown.isEmpty()) {
        out.append("  ");
        if (view instanceof CompoundButton) {
          out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
        }
        out.append(shown.replace('\n', ' ')).append("\n");
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        describe(group.getChildAt(i), out);
      }
    }
  }
}
