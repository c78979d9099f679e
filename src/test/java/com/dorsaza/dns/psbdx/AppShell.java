/*
 * Drives the app inside Robolectric as a console: run marks the active network as validated Wi-Fi,
 * redirects the app's outside addresses, builds SplashActivity, then reads one command per line
 * from standard input until end of input or quit. After each command, settle runs the main looper
 * and follow, which starts requested activities and services, accepts VPN consent and permission
 * requests, and tears down finished activities. Commands not handled here go to ShellCommands.run.
 */
package com.dorsaza.dns.psbdx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.dorsaza.dns.psbdx.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the real Application and SplashActivity in Robolectric (Android's stand-in here),
 * follows the activities and services the app starts, and takes typed commands on standard input.
 * Not a test: run it with ./start (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {tun.ShadowVpnServiceBuilder.class, tun.ShadowTunVpnService.class, tun.ShadowConnectionOwner.class,
        network.ShadowJvmNetwork.class})
public class AppShell {

    // Controllers of the open activities in start order, the visible one last; follow removes the
    // top only while another lies under it and restart refills the list at once, so top() has an
    // entry between commands.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private Application app;
    // The permission request last answered; getLastRequestedPermission keeps returning the same
    // request, so comparing with it makes follow grant each request once rather than on every
    // pass.
    private org.robolectric.shadows.ShadowActivity.PermissionsRequest answered;

    /**
     * Points every outside address the app names at this machine before it starts: a closed
     * loopback port (9) where nothing answers. A run changes any of them with pref or the screen.
     */
    static void pointAtThisMachine(Application app) {
        String closed = "127.0.0.1:9";
        app.getSharedPreferences("dns_prefs", 0).edit().putString("update_url", "https://127.0.0.1:9/")
                .putString("upstream_primary", closed).putString("upstream_secondary", closed)
                .putString("udp_fallback_primary", closed).putString("udp_fallback_secondary", closed)
                .putString("doh_url", "https://127.0.0.1:9/dns-query").putString("dot_host", "127.0.0.1").putInt("dot_port", 9)
                .putString("online_probe_hosts", "127.0.0.1").putInt("online_probe_port", 9)
                .putString("dns_probe_host", "127.0.0.1").putInt("dns_probe_port", 9)
                .putString("probe_host", "127.0.0.1").putInt("probe_port", 9).commit();
        app.getSharedPreferences("speedtest", 0).edit().putString("server_list_url", "https://127.0.0.1:9/servers.php").commit();
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The phone is online: its active network is Wi-Fi with validated internet access.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        pointAtThisMachine(app);
        // setup() takes the activity through create, start and resume, so the first screen is
        // showing before any command is read.
        stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
        say("started " + top().getClass().getSimpleName() + "; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            say("> " + line);
            // At most three parts, so the last keeps its spaces: "type et_name two words" gives
            // type, et_name and "two words".
            String[] w = line.split("\\s+", 3);
            try {
                // command returns false only for quit; any throwable from a command is printed,
                // and the next line is still read.
                if (!command(w, line)) break;
            } catch (Throwable t) {
                say("error: " + t);
            }
            // settle(0) makes one pass of the looper and of follow, so whatever the command
            // started exists before the top activity's name is printed.
            settle(0);
            say("[" + top().getClass().getSimpleName() + "]");
        }
    }

    private boolean command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "help":
                say("show | click <id> | tap <text> | type <id> <text> (id - : the dialog's only field) | back | wait <ms> | png <file>"
                        + " | restart (the app's screens closed and the launcher opened again, data kept) | quit"
                        + "\n" + ShellCommands.help());
                return true;
            case "show": {
                Dialog d = dialog();
                if (d != null) {
                    say("-- dialog");
                    dump(d.getWindow().getDecorView(), 0);
                    say("-- under it");
                }
                dump(top().getWindow().getDecorView(), 0);
                Toast t = ShadowToast.getLatestToast();
                if (t != null) say("toast: " + ShadowToast.getTextOfLatestToast());
                return true;
            }
            case "click": {
                // The id name is looked up among the app's resources, then among the platform's;
                // an unknown name gives id 0, which find never matches, so it ends in the no-view
                // error.
                View v = find(root(), app.getResources().getIdentifier(w[1], "id", app.getPackageName()), null);
                if (v == null) v = find(root(), app.getResources().getIdentifier(w[1], "id", "android"), null);
                if (v == null) throw new IllegalArgumentException("no view " + w[1]);
                v.performClick();
                return true;
            }
            case "tap": {
                // Everything after the four characters of "tap " is the text, compared without
                // case to the first line of each shown TextView.
                String text = line.substring(4).trim();
                View v = find(root(), 0, text);
                if (v == null) throw new IllegalArgumentException("no view with text " + text);
                // A matched label that takes no clicks passes the click to its nearest clickable
                // ancestor, or to its row's list when an AdapterView is met first.
                while (!v.isClickable() && v.getParent() instanceof View) {
                    // A row of a list (e.g. a dialog's items) is clicked through its list.
                    if (v.getParent() instanceof android.widget.AdapterView) {
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        list.performItemClick(v, position, list.getItemIdAtPosition(position));
                        return true;
                    }
                    v = (View) v.getParent();
                }
                v.performClick();
                return true;
            }
            case "type": {
                // "-" takes the first shown field under the dialog or activity; without a third
                // word the field is set to empty text.
                View v = "-".equals(w[1]) ? findField(root())
                        : find(root(), app.getResources().getIdentifier(w[1], "id", app.getPackageName()), null);
                ((EditText) v).setText(w.length > 2 ? w[2] : "");
                return true;
            }
            case "back":
                // A ComponentActivity goes through its back dispatcher so that registered back
                // callbacks run; other activities get onBackPressed directly.
                if (top() instanceof androidx.activity.ComponentActivity) {
                    ((androidx.activity.ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                return true;
            case "wait":
                settle(Long.parseLong(w[1]));
                return true;
            case "png": {
                View r = root();
                // Bitmap.createBitmap rejects a zero width or height, so a root that was never
                // measured still gets a 1 by 1 image.
                Bitmap b = Bitmap.createBitmap(Math.max(1, r.getWidth()), Math.max(1, r.getHeight()), Bitmap.Config.ARGB_8888);
                r.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(w[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                say("saved " + w[1]);
                return true;
            }
            case "restart":
                // Only the top activity is resumed; those under it are paused already.
                for (int i = stack.size() - 1; i >= 0; i--) {
                    stack.get(i).get().finish();
                    ActivityController<? extends Activity> c = stack.remove(i);
                    (i == stack.size() ? c.pause() : c).stop().destroy();
                }
                ShadowDialog.reset(); // the closed screens' dialogs went with them
                // The Application and its stored preferences stay as before, so the new
                // SplashActivity starts with the data kept.
                stack.add(Robolectric.buildActivity(SplashActivity.class).setup());
                return true;
            case "quit":
                return false;
            default:
                if (!ShellCommands.run(this, w, line)) say("unknown command; type help");
                return true;
        }
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public List<Service> services() {
        return services;
    }

    public static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }

    // click, tap, type and png all search from here, so while a dialog is showing they see only
    // the dialog's views.
    private View root() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** The topmost dialog still showing (one closed above it, e.g. an app picker, is passed over), or null. */
    private static Dialog dialog() {
        // The list keeps dialogs even after they close, so the scan runs backward and the newest
        // one still showing wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Lets time pass: the main looper runs its due tasks and background threads get to work. */
    public void settle(long ms) throws InterruptedException {
        // Works in rounds of at most 50 ms: each round drains the looper, follows starts, sleeps
        // in real time for background threads, and advances the looper clock by the same amount.
        // wait 120 gives three rounds; 0 gives one round with no sleep and no clock advance.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            Thread.sleep(Math.min(50, Math.max(0, ms)));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(50, Math.max(0, ms))));
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Starts what the app asked to start, and drops finished activities. */
    @SuppressWarnings("unchecked")
    private void follow() {
        // Each pass handles at most one event and then continues; the cap of 20 passes keeps a
        // chain of starts from holding the shell forever.
        for (int guard = 0; guard < 20; guard++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    // The current top is paused before the new activity is built and resumed above
                    // it.
                    stack.get(stack.size() - 1).pause();
                    stack.add(Robolectric.buildActivity(c, next).setup());
                } catch (ClassNotFoundException e) {
                    say("cannot start " + next.getComponent());
                }
                continue;
            } else if (next != null && next.getAction() == null && next.getExtras() == null) {
                // Robolectric's VPN consent screen (VpnService.prepare): the person accepts and
                // Android remembers it.
                org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
                try {
                    // The consent result goes to the top activity as RESULT_OK with no data; if
                    // delivery throws, the intent is only printed.
                    shadowOf(top()).receiveResult(next, Activity.RESULT_OK, null);
                    say("VPN consent: accepted");
                } catch (RuntimeException e) {
                    say("intent: " + next);
                }
                continue;
            } else if (next != null) {
                say("intent: " + next);
                continue;
            }
            // The notification permission request: the person allows it.
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A grant array of zeros reports PERMISSION_GRANTED, whose value is 0, for every
                // requested permission.
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
                say("permission granted: " + String.join(", ", request.requestedPermissions));
                continue;
            }
            Intent svc = shadowOf(app).getNextStartedService();
            if (svc != null && svc.getComponent() != null) {
                startService(svc);
                continue;
            }
            // Finishing activities below the top are removed first, so that in the next step the
            // one under a finishing top is a live activity to resume.
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) stack.remove(i).stop().destroy();
            }
            // The last remaining activity is never removed, even if it is finishing; otherwise a
            // finished top is destroyed, the one beneath is resumed, and the loop runs again.
            if (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).resume();
                continue;
            }
            break;
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Services are matched by class name, so a repeated start reaches onStartCommand of the
        // kept instance, with startId 1 again.
        for (Service s : services) {
            if (s.getClass().getName().equals(cn.getClassName())) {
                s.onStartCommand(intent, 0, 1);
                return;
            }
        }
        try {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(cn.getClassName());
            // Robolectric creates the service and calls onStartCommand with flags 0 and startId 1
            // before it is recorded in services.
            Service s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
            services.add(s);
            say("service started: " + c.getSimpleName());
        } catch (ClassNotFoundException e) {
            say("cannot start " + cn);
        }
    }

    private static View find(View v, int id, String text) {
        // Hidden views and their whole subtrees are skipped; id 0 never matches, so a text search
        // passes 0 and an id search passes null text.
        if (!v.isShown()) return null;
        if (id != 0 && v.getId() == id) return v;
        // A text of several lines (e.g. an app row: label, then package) is found by its first line.
        if (text != null && v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).split("\n")[0])) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), id, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first text field shown under v. */
    private static EditText findField(View v) {
        if (v instanceof EditText && v.isShown()) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText f = findField(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        // An id whose top byte is zero, such as one from View.generateViewId, is not looked up,
        // while 0x7f0a0012 (top byte 0x7f) is; NO_ID, -1, has top byte 0xff and reaches safeName.
        String name = (v.getId() >>> 24) != 0 ? safeName(v.getId()) : null;
        boolean leaf = !(v instanceof ViewGroup);
        // Only named views and leaves get a line; an unnamed group is not printed, and its
        // children print at the group's own depth.
        if (name != null || leaf) {
            sb.append(v.getClass().getSimpleName());
            if (name != null) sb.append(" #").append(name);
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            if (!v.isEnabled()) sb.append(" (disabled)");
            say(sb.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), name != null || leaf ? depth + 1 : depth);
        }
    }

    private String safeName(int id) {
        try {
            // getResourceEntryName throws for an id with no resource entry; that becomes null, so
            // the view prints without a name.
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }
}
