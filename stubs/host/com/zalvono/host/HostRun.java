/*
 * The host's part of the host run (README): runs the app in Robolectric, its host here, from its
 * launcher and takes commands from a script file or from the standard input that run.sh (beside
 * the com/ folder) passes on:
 *
 *   screen                 current activity, showing dialogs/popups and their visible views
 *   type ID TEXT           set the text of an EditText (the rest of the line is TEXT), a DatePicker's
 *                          date (yyyy-MM-dd)
 *   click ID|"text"        click a view by id name or by its text (list items too)
 *   menu [ID|"title"]      list the options menu, or pick an item of it ("home" = the up button)
 *   select ID POSITION     Spinner / AdapterView / RecyclerView / ViewPager position; "text" in place
 *                          of ID: the Spinner / AdapterView that shows the text (one without an id)
 *                          A RatingBar: its stars; a SeekBar: tapped at that value.
 *   key KEYCODE            key down+up to the top window (a number or a name: DPAD_DOWN, BACK, ENTER);
 *                          a media key also to the app's media button receiver; what it starts on
 *                          the main thread and the AsyncTasks that this starts, with their answers,
 *                          run before each next frame (the AsyncTasks 1 s at most)
 *   back                   back press (a showing dialog or popup is cancelled first)
 *   restart                the user closes the app and opens it again: its activities end, its data
 *                          (and the stand-in server) stay, and the launcher starts it again. TV: logged
 *                          in, the browse screen with no login; after a log out, the welcome screen.
 *                          Phone: logged in with "Stay logged in", the main screen.
 *   wait [SECONDS]         let background work and delayed main-thread work finish (10 s at most)
 *   notification "title"   tap the app's notification with that title (it is printed when posted)
 *   shot FILE.png          screenshot of the activity window with its dialogs/popups on top
 *   # comment, blank line  ignored.   After each command the main looper is idled.
 *
 * Started activities are really started (through the manifest's intent filters when the intent
 * names an action), results go back to the activity below, finish() returns to it,
 * finishAffinity() also finishes the activities below (the host has one task); an activity under a
 * translucent one is only paused. Started
 * services really run: one instance a class, each start to onStartCommand; a bind gets a started
 * one's binder, and stopService destroys it. A Cast device (SimulatedCastDevice, on the phone) is on the network. The device has a video
 * player outside the app (a plain stand-in that takes VIEW of http(s) and file video/*): its starts are reported.
 * The player reads the stream through (an HLS playlist's segments too) and reports its start
 * position; one started for a result stays in front until `back`, which returns without a result.
 * Run: mvn -B -q test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false -Dhost.program=phone|tv
 *      [-Dhost.script=FILE] [-Dhost.cwd=DIR (for relative shot files)] [-Dhost.log=true] [-Dhost.qualifiers=...]
 * The class name has no "Test" in it, so a plain `mvn test` does not run it.
 */
package com.zalvono.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.net.Uri;
import android.view.*;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.*;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import com.google.android.gms.cast.SimulatedCastDevice;
import com.zalvono.dsvideo.standin.StandInServer;
import com.zalvono.lib.task.FindHost;
import com.zalvono.sylib.syhttp3.relay.RelayManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for `shot`
@Config(shadows = {HostRun.TaskActivityShadow.class, HostRun.CountedAsyncTask.class, MediaSessionShadows.Session.class,
        MediaSessionShadows.Controller.class, MediaSessionShadows.Transport.class,
        MediaSessionShadows.MediaButtons.class, MediaSessionShadows.Manager.class})
public class HostRun {

    /**
     * Activity as the host's one task has it: finishAffinity also finishes the activities below
     * (settle does it). A test that drives the host run gives its class the same @Config.
     */
    @Implements(Activity.class)
    public static class TaskActivityShadow extends ShadowActivity {
        static final Set<Activity> FINISHED_AFFINITY = Collections.newSetFromMap(new WeakHashMap<>());
        @RealObject
        private Activity self;

        @Implementation
        @Override
        protected void finishAffinity() {
            FINISHED_AFFINITY.add(self);
            super.finishAffinity();
        }

        /** Back first leaves the screen that a (framework) fragment put on its back stack, as the device does. */
        @Implementation
        @Override
        protected void onBackPressed() {
            android.app.FragmentManager fragments = self.getFragmentManager();
            if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * AsyncTask as the host counts it: from its execute (on the main thread) until it has run and
     * posted its answer, so that `key` also sees a load that no pool thread has taken yet. A test
     * whose keys start loads gives its class this shadow too.
     */
    @Implements(AsyncTask.class)
    public static class CountedAsyncTask<P, Q, R> extends ShadowPausedAsyncTask<P, Q, R> {
        static final AtomicInteger UNFINISHED = new AtomicInteger();

        @Implementation
        @Override
        protected AsyncTask<P, Q, R> executeOnExecutor(Executor executor, P... params) {
            return super.executeOnExecutor(task -> {
                UNFINISHED.incrementAndGet();
                executor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        UNFINISHED.decrementAndGet();
                    }
                });
            }, params);
        }
    }

    /** One activity of the back stack, with how far its life has gone. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode;
        boolean started, resumed;
    }

    /** Window and dialog frame views left out of `screen` (their children are listed). */
    private static final Set<String> CHROME = Set.of("content", "statusBarBackground", "navigationBarBackground",
            "action_bar_root", "decor_content_parent", "action_bar_container", "action_context_bar",
            "action_mode_bar_stub", "parentPanel", "topPanel", "contentPanel", "buttonPanel", "customPanel",
            "custom", "body", "scrollView", "title_template", "spacer", "scrollIndicatorUp", "scrollIndicatorDown",
            "textSpacerNoButtons", "textSpacerNoTitle", "titleDividerNoCustom");

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final PrintStream out = System.out;
    private Application app;
    private Activity lastActivity; // any activity: its shadow reads the app-wide list of started intents
    private Intent launcher;
    private Set<Thread> baseline;
    /** Stand-in servers started in this JVM, by port. */
    private static final Map<String, StandInServer> SERVERS = new HashMap<>();
    private int toastsSeen;
    private final Set<String> notificationsSeen = new HashSet<>();
    /** The activity that started the outside player for a result, while the player is in front. */
    private Entry playerCaller;
    private int playerRequest;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;

    @Test
    public void run() throws Exception {
        boolean tv = "tv".equals(System.getProperty("host.program", "phone"));
        String qualifiers = System.getProperty("host.qualifiers",
                tv ? "+w960dp-h540dp-land-television-mdpi" : "+w360dp-h640dp-port-hdpi");
        RuntimeEnvironment.setQualifiers(qualifiers);
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.err;
        }
        app = RuntimeEnvironment.getApplication();
        installPlayer();
        if (!tv) { // a Cast device on the host's network (Google Cast's stand-in), for the app's MediaRouter
            SimulatedCastDevice.publish(app);
        }
        // the app's download folder was granted before (the host has no system folder picker)
        new File(com.zalvono.dsvideo.Common.DEFAULT_DOWNLOAD_PATH).mkdirs();
        // the device's free storage is the host's (Robolectric's StatFs knows of none)
        int blocks = (int) Math.min(Integer.MAX_VALUE, Environment.getExternalStorageDirectory().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
        if (tv) { // no touch screen: the focus shows from the start
            ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        }
        String category = tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no activity with " + category + " in the manifest");
        }
        ActivityInfo info = found.get(0).activityInfo;
        out.println("host: " + (tv ? "tv" : "phone") + ", launcher " + info.name + ", qualifiers " + qualifiers);
        // the stand-in media server on 127.0.0.1 (README), unless -Dhost.server=off; -Dhost.https=true
        // serves HTTPS, -Dhost.server.version=N makes it report that version and -Dhost.server.api=NAME=N
        // offer that API only up to version N. It outlives the start:
        // a second start in this JVM (a test's) meets the same server, as an app restarted would.
        MediaSessionShadows.MediaButtons.receiver = null;
        String server = System.getProperty("host.server", "5000");
        if (!"off".equals(server)) {
            boolean https = Boolean.getBoolean("host.https");
            StandInServer s = SERVERS.get(server);
            if (s == null) {
                SERVERS.put(server, s = StandInServer.start(Integer.parseInt(server), https));
            }
            if (System.getProperty("host.server.version") != null) {
                s.setVersion(System.getProperty("host.server.version"));
            }
            for (String api : System.getProperty("host.server.api", "").split(",")) { // NAME=MAXVERSION,...
                if (!api.isEmpty()) s.setMaxVersion(api.split("=")[0], Integer.parseInt(api.split("=")[1]));
            }
            out.println("host: stand-in server on " + (https ? "https" : "http") + "://127.0.0.1:" + s.port());
            // it also answers the relay service and the LAN search: the settings point them at it
            System.setProperty(RelayManager.RELAY_SERVER_PROPERTY, (https ? "https" : "http") + "://127.0.0.1:" + s.port() + "/relay");
            System.setProperty(FindHost.ADDRESS_PROPERTY, "127.0.0.1:" + s.port());
        } else { // no relay service; the LAN query stays on this machine, where nothing answers
            System.clearProperty(RelayManager.RELAY_SERVER_PROPERTY);
            System.setProperty(FindHost.ADDRESS_PROPERTY, "127.0.0.1:" + FindHost.PORT);
        }
        // threads alive now (Robolectric, surefire, a stand-in server started before) are not app work
        baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            launcher = launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start(new Intent(launcher), -1);
            settle();
        } catch (Throwable t) {
            report(t);
        }
        String script = System.getProperty("host.script");
        if (script == null) { // surefire talks to its forked JVM over the standard input
            out.println("host: no -Dhost.script (the forked JVM has no usable standard input): use run.sh");
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(script),
                StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                try {
                    command(line);
                    settle();
                } catch (Throwable t) {
                    report(t);
                }
                out.flush();
            }
        }
        out.println("host: end of commands");
    }

    private void report(Throwable t) {
        out.println("error: " + t);
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < trace.length && i < 12 && !trace[i].getClassName().startsWith("com.zalvono.host"); i++) {
            out.println("    at " + trace[i]);
        }
        if (t.getCause() != null) {
            out.println("  caused by: " + t.getCause());
        }
    }

    // ------------------------------------------------------------------ commands

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "screen": screen(); break;
            case "type": type(need(findById(w[1]), w[1]), w.length > 2 ? w[2] : ""); break;
            case "click": // a tap comes after what the main thread already has due, as on a device
                shadowOf(Looper.getMainLooper()).idle();
                click(need(arg.startsWith("\"") ? findByText(unquote(arg)) : findById(arg), arg)); break;
            case "menu": menu(arg); break;
            case "select": {
                int end = arg.startsWith("\"") ? arg.indexOf('"', 1) + 1 : w[1].length();
                String target = arg.substring(0, end);
                View v = need(target.startsWith("\"") ? findByText(unquote(target)) : findById(target), target);
                while (target.startsWith("\"") && !(v instanceof AdapterView) && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                }
                select(v, Integer.parseInt(arg.substring(end).trim()));
                break;
            }
            case "key": key(arg); break;
            case "back": back(); break;
            case "restart": // the task's activities end as the launcher starts it anew
                playerCaller = null;
                out.println("(the app is closed and started again)");
                start(new Intent(launcher).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), -1);
                break;
            case "wait": waitForWork(arg.isEmpty() ? 10 : Double.parseDouble(arg)); break;
            case "shot": shot(arg); break;
            case "notification": tapNotification(unquote(arg)); break;
            default: out.println("unknown command: " + w[0]);
        }
    }

    /** Sets an EditText's text, or a DatePicker's date (yyyy-MM-dd). */
    private static void type(View v, String text) {
        if (v instanceof DatePicker) {
            String[] d = text.split("-");
            ((DatePicker) v).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        } else {
            ((TextView) v).setText(text);
        }
    }

    /** Clicks the view, or its nearest clickable ancestor; an item of a ListView/GridView as an item. */
    private void click(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (!p.isClickable() && p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (p.isClickable()) {
                v = p;
                break;
            }
        }
        if (v.isEnabled()) {
            v.performClick();
        } else {
            out.println("(not clicked: disabled)");
        }
    }

    /** Builds the options menu as the activity (and its fragments) make it, then lists or picks. */
    private void menu(String arg) {
        Activity a = top();
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        menu.add(Menu.NONE, android.R.id.home, Menu.NONE, "(home/up)");
        boolean[] dispatched = {false}; // an item is handed to the activity once, even if it answers false
        menu.setCallback(new MenuBuilder.Callback() {
            @Override public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                dispatched[0] = true;
                return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
            @Override public void onMenuModeChange(MenuBuilder m) { }
        });
        List<MenuItem> items = new ArrayList<>();
        collectItems(menu, items);
        for (MenuItem item : items) {
            if (arg.isEmpty()) {
                out.println("  " + idName(item.getItemId()) + " \"" + item.getTitle() + "\""
                        + (item.isVisible() ? "" : " hidden") + (item.isEnabled() ? "" : " disabled")
                        + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : ""));
            } else if (arg.startsWith("\"") ? String.valueOf(item.getTitle()).equalsIgnoreCase(unquote(arg))
                    : sameName(idName(item.getItemId()), arg)) {
                if (!menu.performItemAction(item, 0) && !dispatched[0]) {
                    a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                return;
            }
        }
        if (!arg.isEmpty()) {
            throw new IllegalArgumentException("no menu item " + arg);
        }
    }

    private static void collectItems(Menu menu, List<MenuItem> items) {
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu()) {
                collectItems(menu.getItem(i).getSubMenu(), items);
            }
        }
    }

    private void select(View v, int pos) {
        if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(pos);
        } else if (v instanceof RecyclerView) { // scroll to the item and click it
            ((RecyclerView) v).scrollToPosition(pos);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = ((RecyclerView) v).findViewHolderForAdapterPosition(pos);
            View item = need(holder == null ? null : holder.itemView, "item at position " + pos);
            View inner = item.isClickable() ? item : find(item, View::isClickable);
            click(inner != null ? inner : item);
        } else if (v instanceof RatingBar) { // stars, as the user taps them
            ((RatingBar) v).setRating(pos);
        } else if (v instanceof AbsSeekBar) { // the user touches the bar where that value is and lets go
            AbsSeekBar bar = (AbsSeekBar) v;
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                    * (pos - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
                bar.dispatchTouchEvent(event);
                event.recycle();
            }
        } else if (v instanceof AbsSpinner) { // Robolectric's setSelection(int) tells the listener a second time, early
            ((AbsSpinner) v).setSelection(pos, false);
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            list.setSelection(pos);
            list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
                    list.getItemIdAtPosition(pos));
        } else {
            throw new IllegalArgumentException(v.getClass().getSimpleName() + " has no positions");
        }
    }

    private void key(String name) throws InterruptedException {
        int code = name.matches("\\d+") ? Integer.parseInt(name)
                : KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        if (!root.hasWindowFocus()) { // the top window has the input focus (a dialog gets it when shown)
            ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long now = SystemClock.uptimeMillis();
        // the device's frames take real time, in which the stand-in server's answer to what the
        // key asked for lands before the screen's animations end (a reloaded grid keeps the
        // focus); the host's frames take none (the clock leaps a frame each): so the frames wait
        ShadowChoreographer.setPaused(true);
        try {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // through the window's ViewRootImpl, as the system does: this also moves the focus
                KeyEvent event = new KeyEvent(now, now, action, code, 0);
                root.getViewRootImpl().dispatchInputEvent(event);
                if (KeyEvent.isMediaSessionKey(code)) { // the app's windows take none: its media button receiver does
                    MediaSessionShadows.MediaButtons.send(app, event);
                }
                runKeyWork(System.currentTimeMillis() + 1000);
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * Runs what is due on the main thread (the key's message, whatever came before it, and the
     * answers that have landed), and a frame only when no AsyncTask runs (until {@code end}), so
     * what the key started and its answer come before the next frame; until no frame is asked for.
     */
    private static void runKeyWork(long end) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            main.idle();
            if (asyncTasksRun() && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            } else if (ShadowChoreographer.getNextVsyncTimeNanos() == 0) {
                return;
            } else {
                main.idleFor(ShadowChoreographer.getFrameDelay()); // the next frame
            }
        }
    }

    private void back() throws InterruptedException {
        if (playerCaller != null) {
            closePlayer();
        } else if (windows().size() > 1) {
            key("BACK");
        } else {
            top().onBackPressed();
        }
    }

    /** Draws the activity window, then each dialog/popup where its window sits, dimming if it asks. */
    private void shot(String file) throws Exception {
        File f = new File(file);
        if (!f.isAbsolute()) {
            f = new File(System.getProperty("host.cwd", "."), file);
        }
        List<View> roots = windows();
        View decor = roots.get(0);
        Rect screen = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect frame = new Rect(screen);
            if (root != decor) {
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, frame);
            }
            root.jumpDrawablesToCurrentState(); // finish check-box and ripple animations
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (FileOutputStream os = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("(saved " + f.getPath() + ", " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    // ------------------------------------------------------------------ the back stack

    private Activity top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("the app has no activity left");
        }
        return stack.peek().activity;
    }

    /** Starts the activity an intent names, by class or through the manifest's intent filters. */
    private void start(Intent intent, int requestCode) throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                out.println("(outside the app: " + intent + (intent.getData() == null ? "" : " " + intent.getDataString()) + ")");
                if ("video/*".equals(intent.getType()) && intent.getDataString().matches("(https?|file):.*")) {
                    play(intent, requestCode);
                }
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        ActivityInfo info = pm.getActivityInfo(cn, 0);
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.pop());
            }
        } else if (clearTop && stack.stream().anyMatch(e -> e.activity.getClass() == cls)) {
            while (stack.peek().activity.getClass() != cls) {
                close(stack.pop());
            }
            if (!singleTop) {
                close(stack.pop());
            }
        }
        Entry below = stack.peek();
        if (below != null && singleTop && below.activity.getClass() == cls) {
            below.controller.pause().newIntent(intent).resume();
            out.println("(new intent for " + shortName(cls.getName()) + ")");
            return;
        }
        if (below != null && below.resumed) {
            below.controller.pause().windowFocusChanged(false);
            below.resumed = false;
        }
        Entry e = new Entry();
        e.requestCode = requestCode;
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = lastActivity = e.controller.get();
        stack.push(e);
        out.println("(started " + shortName(cls.getName()) + ")");
        e.controller.create();
        if (!e.activity.isFinishing()) {
            e.controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
            e.started = e.resumed = true;
        }
        // an activity under a translucent one (a panel over the video) is paused, not stopped
        if (below != null && below.started && !translucent(e.activity)) {
            below.controller.saveInstanceState(new Bundle()).stop();
            below.started = false;
        }
    }

    private static boolean translucent(Activity a) {
        android.content.res.TypedArray t = a.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        try {
            return t.getBoolean(0, false);
        } finally {
            t.recycle();
        }
    }

    /** The outside player plays the stream: it reads it through; started for a result, it comes to the front. */
    private void play(Intent intent, int requestCode) {
        String read;
        try {
            java.net.URL url = new java.net.URL(intent.getDataString());
            java.net.URLConnection c = url.openConnection();
            String type = c.getContentType();
            byte[] body;
            try (InputStream in = c.getInputStream()) {
                body = in.readAllBytes();
            }
            long bytes = body.length;
            if (type != null && type.contains("mpegurl")) { // the playlist's segments
                bytes = 0;
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    java.net.URLConnection segment = new java.net.URL(url, line).openConnection();
                    try (InputStream in = segment.getInputStream()) {
                        bytes += in.readAllBytes().length;
                    }
                    type = "a playlist of " + segment.getContentType();
                }
            }
            read = "read " + bytes + " bytes of " + type;
        } catch (IOException e) {
            read = "could not read it: " + e;
        }
        out.println("(the player starts at " + intent.getIntExtra("position", 0) + " ms and " + read + ")");
        if (requestCode >= 0 && !stack.isEmpty() && stack.peek().resumed) {
            playerCaller = stack.peek();
            playerRequest = requestCode;
            playerCaller.controller.pause().stop();
            playerCaller.resumed = playerCaller.started = false;
        }
    }

    /** The outside player is closed: the app comes back and gets no result. */
    private void closePlayer() {
        Entry e = playerCaller;
        playerCaller = null;
        e.controller.restart();
        shadowOf(e.activity).internalCallDispatchActivityResult(null, playerRequest, Activity.RESULT_CANCELED, null);
        e.controller.resume().topActivityResumed(true).windowFocusChanged(true);
        e.started = e.resumed = true;
        out.println("(the player is closed)");
    }

    /** The video player app on the device, outside the app: a plain stand-in that only takes the start. */
    private void installPlayer() throws Exception {
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://host/"), "video/*");
        if (!app.getPackageManager().queryIntentActivities(video, 0).isEmpty()) {
            return;
        }
        ComponentName player = new ComponentName("host.player", "host.player.PlayerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataScheme("file");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
    }

    private List<android.app.Notification> notifications() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The user taps a notification: its content intent is sent. */
    private void tapNotification(String title) throws Exception {
        for (android.app.Notification n : notifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + title);
    }

    /** Takes a finished activity off the stack; the one below gets its result and comes back. */
    private void finish(Entry e) {
        boolean wasTop = stack.peek() == e;
        stack.remove(e);
        if (e.resumed) {
            e.controller.pause();
            e.resumed = false;
        }
        Entry below = stack.peek();
        if (wasTop && below != null) {
            if (!below.started) {
                below.controller.restart(); // onRestart + onStart
            }
            if (e.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(e.activity);
                shadowOf(below.activity).internalCallDispatchActivityResult(null, e.requestCode,
                        shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.resume().topActivityResumed(true).windowFocusChanged(true);
            below.started = below.resumed = true;
            // its return transition ends, as on the device: the input held since it started a
            // screen with a scene transition (ActivityOptions) is let through again
            below.activity.getWindow().getDecorView().getViewRootImpl().setPausedForTransition(false);
        }
        close(e);
        out.println("(finished " + shortName(e.activity.getClass().getName()) + ")");
        if (stack.isEmpty()) {
            out.println("(the app has no activity left)");
        }
    }

    /**
     * Runs the services the app started, as the system does: one instance a class, created at its
     * first start, each start to onStartCommand (an IntentService then works on its own thread);
     * one that stopped itself is destroyed before its next start, one stopped by stopService at once.
     * True if any was started or stopped.
     */
    private boolean startServices() throws Exception {
        boolean any = false;
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null;
                intent = shadowOf(app).getNextStoppedService()) {
            ServiceController<? extends Service> c = intent.getComponent() == null ? null
                    : services.remove(intent.getComponent().getClassName());
            if (c != null) {
                any = true;
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()),
                        intent.getComponent(), null);
                c.destroy();
                out.println("(stopped service " + shortName(intent.getComponent().getClassName()) + ")");
            }
        }
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            any = true;
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
                if (ri == null || !app.getPackageName().equals(ri.serviceInfo.packageName)) {
                    out.println("(outside the app: " + intent + ")");
                    continue;
                }
                cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
            ServiceController<? extends Service> c = services.get(cn.getClassName());
            if (c != null && shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                c = null;
            }
            if (c == null) {
                c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create();
                services.put(cn.getClassName(), c);
                // a bind to it (by its class) gets its binder, as from the system
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn,
                        c.get().onBind(intent));
                out.println("(started service " + shortName(cn.getClassName()) + ")");
            }
            c.withIntent(intent).startCommand(0, ++serviceStarts);
        }
        return any;
    }

    /** Runs the rest of an activity's life down to onDestroy. */
    private static void close(Entry e) {
        if (e.resumed) {
            e.controller.pause();
        }
        if (e.started) {
            e.controller.stop();
        }
        e.controller.destroy();
    }

    /**
     * The scrolling step of a frame: the host draws nothing, so views that move in draw (a drawer
     * sliding open, a Scroller) get computeScroll as each frame would give it; time moves on `wait`.
     */
    private void frame() {
        if (!stack.isEmpty()) {
            for (View root : windows()) {
                computeScroll(root);
            }
        }
    }

    private static void computeScroll(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.computeScroll();
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                computeScroll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Idles the main looper and follows activity starts and finishes until nothing changes. */
    private boolean settle() throws Exception {
        boolean changed = false;
        for (int round = 0; round < 100; round++) {
            frame();
            shadowOf(Looper.getMainLooper()).idle();
            List<Toast> toasts = shadowOf(app).getShownToasts();
            for (; toastsSeen < toasts.size(); toastsSeen++) {
                out.println("(toast \"" + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")
                        + "\")");
            }
            for (android.app.Notification n : notifications()) { // each one once, as it first shows
                CharSequence title = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
                CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
                String shown = "(notification \"" + title + "\"" + (text == null ? "" : " \"" + text + "\"") + ")";
                if (title != null && notificationsSeen.add(shown)) {
                    out.println(shown);
                }
            }
            ShadowActivity.IntentForResult next = lastActivity == null ? null
                    : shadowOf(lastActivity).getNextStartedActivityForResult();
            Entry done = stack.stream().filter(e -> e.activity.isFinishing()).findFirst().orElse(null);
            if (next != null) {
                start(next.intent, next.requestCode);
            } else if (done != null) {
                if (TaskActivityShadow.FINISHED_AFFINITY.remove(done.activity)) {
                    stack.stream().dropWhile(e -> e != done).forEach(e -> e.activity.finish());
                }
                finish(done);
            } else if (!startServices()) {
                return changed;
            }
            changed = true;
        }
        return changed;
    }

    // ------------------------------------------------------------------ wait

    /**
     * Waits while background work runs (app time keeps up with real time), then lets 5 s of app
     * time pass for delayed main-thread work (a splash screen's delay); again if that made more work.
     */
    private void waitForWork(double seconds) throws Exception {
        long start = System.currentTimeMillis();
        long clock = start;
        int quiet = 0;
        boolean timePassed = false;
        while (System.currentTimeMillis() < start + (long) (seconds * 1000)) {
            if (settle() || !busy(start + (long) (seconds * 1000) - System.currentTimeMillis()).isEmpty()) {
                quiet = 0;
                timePassed = false;
            } else if (++quiet >= 3 && timePassed) {
                out.println("(waited " + (System.currentTimeMillis() - start) + " ms)");
                return;
            } else if (quiet >= 3) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                timePassed = true;
                continue;
            }
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        }
        out.println("(wait: still busy after " + seconds + " s: " + busy(1) + ")");
    }

    /**
     * What still works: the main looper, AsyncTask executors, running threads the app started, and
     * an app thread's looper with a message due within the next {@code withinMs} (a service polling).
     */
    private List<String> busy(long withinMs) {
        List<String> busy = new ArrayList<>();
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy.add("main looper");
        }
        if (asyncTasksRun()) {
            busy.add("AsyncTask");
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            MessageQueue queue = looper.getQueue();
            if (looper != Looper.getMainLooper() && !baseline.contains(looper.getThread()) && looper.getThread().isAlive()) {
                synchronized (queue) {
                    Message next = ReflectionHelpers.getField(queue, "mMessages");
                    if (next != null && next.getWhen() <= SystemClock.uptimeMillis() + withinMs) {
                        busy.add("looper " + looper.getThread().getName());
                    }
                }
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (!baseline.contains(t) && t != Thread.currentThread() && t.getState() == Thread.State.RUNNABLE
                    && !t.getName().equals("RenderThread") && !t.getName().startsWith("hwui")) { // native graphics
                busy.add("thread " + t.getName());
            } else if (!baseline.contains(t) && withinMs > 0 && sleepsInApp(e.getValue())) {
                busy.add("thread " + t.getName() + " polling");  // an app thread that sleeps between its polls
            }
        }
        return busy;
    }

    /** An AsyncTask is queued or runs. */
    private static boolean asyncTasksRun() {
        if (CountedAsyncTask.UNFINISHED.get() > 0) {
            return true;
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Collection<?> serial = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks");
        // the serial executor's mActive stays set from handing a task to the pool until it has run:
        // the pool counts it only once a worker has woken up and taken it
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !serial.isEmpty()
                || ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
            return true;
        }
        // nor does it count a worker that has just taken a task from its queue
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** A thread that the app's own code put to sleep (Thread.sleep), as a service that polls does. */
    private static boolean sleepsInApp(StackTraceElement[] stack) {
        boolean sleeps = false;
        for (StackTraceElement f : stack) {
            sleeps |= f.getClassName().equals("java.lang.Thread") && f.getMethodName().startsWith("sleep");
            if (sleeps && f.getClassName().startsWith("com.zalvono.") && !f.getClassName().startsWith("com.zalvono.host.")) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ screen

    /** The windows of the current activity, bottom first: its own, then dialogs and popups. */
    private List<View> windows() {
        Activity a = top();
        View decor = a.getWindow().getDecorView();
        List<View> roots = new ArrayList<>(List.of(decor));
        Set<IBinder> tokens = new HashSet<>();
        tokens.add(a.getWindow().getAttributes().token);
        tokens.add(decor.getWindowToken());
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && root != decor && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()
                    && root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && tokens.contains(((WindowManager.LayoutParams) root.getLayoutParams()).token)) {
                roots.add(root);
                tokens.add(root.getWindowToken());
            }
        }
        return roots;
    }

    private void screen() {
        Activity a = top();
        StringBuilder below = new StringBuilder();
        stack.stream().skip(1).forEach(e -> below.append(below.length() == 0 ? " (over " : " < ")
                .append(shortName(e.activity.getClass().getName())));
        out.println("activity " + a.getClass().getName() + (below.length() > 0 ? below + ")" : ""));
        for (View root : windows()) {
            if (root != a.getWindow().getDecorView()) {
                out.println(describeWindow(a, root));
            }
            dump(root, 1);
        }
    }

    private String describeWindow(Activity a, View root) {
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.getWindow() != null
                && d.getWindow().peekDecorView() == root).findFirst().orElse(null);
        if (dialog == null) {
            return "popup " + root.getClass().getSimpleName();
        }
        StringBuilder s = new StringBuilder("dialog " + dialog.getClass().getSimpleName());
        if (a instanceof FragmentActivity) { // shown by a DialogFragment?
            Deque<Fragment> todo = new ArrayDeque<>(((FragmentActivity) a).getSupportFragmentManager().getFragments());
            while (!todo.isEmpty()) {
                Fragment f = todo.pop();
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() == dialog) {
                    s.append(" (").append(f.getClass().getSimpleName()).append(')');
                } else if (f.isAdded()) {
                    todo.addAll(f.getChildFragmentManager().getFragments());
                }
            }
        }
        for (String[] part : new String[][] {{" title ", "alertTitle", "title"}, {" message ", "message"},
                {" button ", "button1"}, {" button ", "button2"}, {" button ", "button3"}}) {
            for (int i = 1; i < part.length; i++) {
                String wanted = part[i];
                View v = find(root, x -> sameName(idName(x.getId()), wanted));
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    s.append(part[0]).append('"').append(((TextView) v).getText()).append('"');
                    break;
                }
            }
        }
        return s.toString();
    }

    /** One line a view: id name, class, text (or hint), [x]/[ ] if checkable, and what else shows. */
    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v.getId());
        String text = text(v);
        boolean show = (!CHROME.contains(id.replace("android:", "")) || !text.isEmpty()) && (v.getId() != View.NO_ID || v.isClickable()
                || !text.isEmpty() || (!(v instanceof ViewGroup) && v.getContentDescription() != null));
        if (show) {
            StringBuilder s = new StringBuilder("  ".repeat(depth)).append(id).append(' ')
                    .append(v.getClass().getSimpleName());
            if (!text.isEmpty()) {
                s.append(' ').append(text);
            } else if (v.getContentDescription() != null) {
                s.append(" desc \"").append(v.getContentDescription()).append('"');
            }
            if (v instanceof Checkable) {
                s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            }
            if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
                s.append(" (").append(((AdapterView<?>) v).getAdapter().getCount()).append(" items)");
            } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
                s.append(" (").append(((RecyclerView) v).getAdapter().getItemCount()).append(" items)");
            } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
                s.append(" (page ").append(((ViewPager) v).getCurrentItem()).append(" of ")
                        .append(((ViewPager) v).getAdapter().getCount()).append(')');
            } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
                s.append(" (").append(((ProgressBar) v).getProgress()).append('/')
                        .append(((ProgressBar) v).getMax()).append(')');
            } else if (v instanceof WebView) {
                s.append(webPage((WebView) v));
            }
            s.append(v.isEnabled() ? "" : " disabled").append(v.isFocused() ? " focused" : "");
            out.println(s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), show ? depth + 1 : depth);
            }
        }
    }

    /** A WebView draws nothing here: the address it loaded, and the title of the page its client serves. */
    private static String webPage(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null) {
            return "";
        }
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(web, request);
        String title = "(not served)";
        if (page != null && page.getData() != null) {
            try (InputStream in = page.getData()) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("<title>(.*?)</title>")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                title = m.find() ? "page \"" + m.group(1) + '"' : "page";
            } catch (IOException e) {
                title = "(" + e + ")";
            }
        }
        return " url \"" + url + "\" " + title;
    }

    private static String text(View v) {
        if (!(v instanceof TextView)) {
            return "";
        }
        TextView t = (TextView) v;
        if (t.getText().length() > 0) {
            return '"' + t.getText().toString().replace("\n", "\\n") + '"';
        }
        return t.getHint() != null && t.getHint().length() > 0 ? "hint \"" + t.getHint() + '"' : "";
    }

    // ------------------------------------------------------------------ finding views

    /** The resource entry name of an id ("android:" before the framework's), "-" for none. */
    private String idName(int id) {
        if (id == View.NO_ID) {
            return "-";
        }
        if ((id >>> 24) == 0) { // set in code (generateViewId, a literal): not a resource
            return "#" + Integer.toHexString(id);
        }
        try {
            String name = app.getResources().getResourceEntryName(id);
            return "android".equals(app.getResources().getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    private static boolean sameName(String idName, String wanted) {
        return idName.equals(wanted) || idName.equals("android:" + wanted);
    }

    private View findById(String name) {
        return findInWindows(v -> sameName(idName(v.getId()), name));
    }

    /** A clickable view showing the text (or with it as content description) first, else any. */
    private View findByText(String text) {
        Predicate<View> shows = v -> (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text))
                || (v.getContentDescription() != null && v.getContentDescription().toString().equalsIgnoreCase(text));
        View v = findInWindows(x -> x.isClickable() && shows.test(x));
        return v != null ? v : findInWindows(shows);
    }

    /** The first visible view that matches, searching the top window first. */
    private View findInWindows(Predicate<View> p) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), p);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private static View need(View v, String what) {
        if (v == null) {
            throw new IllegalArgumentException("no visible view " + what);
        }
        return v;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private String shortName(String cls) {
        return cls.startsWith(app.getPackageName() + ".") ? cls.substring(app.getPackageName().length()) : cls;
    }
}
