/*
 * Robolectric tests of the developer terminal. They cover its gate, process readouts, the
 * preference commands with hidden files, private keys, type checks and undo, and command history.
 * setUp opens the gate, and each test then opens the screen itself. run types a command and
 * presses Run, then turns the main looper until the expected text appears in the output buffer
 * after that command's start.
 */
package com.dorsaza.dns.psbdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorsaza.dns.psbdx.ui.TerminalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The developer terminal: its gate and one command of each family. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TerminalActivity terminal;

    @Before
    public void setUp() {
        app.getSharedPreferences("developer", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
    }

    private void open() {
        terminal = Robolectric.buildActivity(TerminalActivity.class).setup().get();
    }

    /** Types a command, presses Run and waits until the output holds the expected text. */
    private String run(String command, String expected) throws InterruptedException {
        // Output before this mark belongs to earlier commands and is left out of the search and
        // the result.
        int from = terminal.outputBuffer.length();
        terminal.inputView.setText(command);
        terminal.findViewById(R.id.btn_terminal_run).performClick();
        // Waits up to 250 rounds of 20 ms, about 5 s.
        for (int i = 0; i < 250 && terminal.outputBuffer.indexOf(expected, from) < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Math.min keeps substring in range if the buffer has become shorter than the mark.
        String out = terminal.outputBuffer.substring(Math.min(from, terminal.outputBuffer.length()));
        assertTrue(out, out.contains(expected));
        return out;
    }

    @Test
    public void gateClosesTheScreenWhenTheDeveloperAreaIsOff() {
        app.getSharedPreferences("developer", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        open();
        assertTrue(terminal.isFinishing());
        // A null output view shows the gate finished the screen before its views were set.
        assertEquals(null, terminal.outputView);
    }

    @Test
    public void psAndMemReadTheProcess() throws Exception {
        open();
        String ps = run("ps", "Open files and sockets:");
        assertTrue(ps, ps.contains("PID: ") && ps.contains("VmRSS:") && ps.contains("Threads:"));
        run("mem", "Total (PSS):");
    }

    @Test
    public void prefsGetSetUndoAndRefusals() throws Exception {
        app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).edit()
                .putInt("cache_size", 200).putString("auth_token", "abc").commit();
        app.getSharedPreferences("proxy_settings", Context.MODE_PRIVATE).edit().putInt("port", 10808).commit();
        open();
        // The proxy_settings file is listed but marked hidden, and the next command refuses to
        // show its contents.
        String files = run("prefs", "proxy_settings  (hidden)");
        assertTrue(files, files.contains("dns_prefs"));
        run("prefs proxy_settings", "proxy_settings holds private data and is hidden");
        // The key is listed with its type, but its value is hidden.
        run("get dns_prefs auth_token", "auth_token (text) = (hidden)");
        run("set dns_prefs auth_token x", "auth_token is private and cannot be changed here");
        run("set dns_prefs cache_size many", "Not a valid int: many");
        run("set dns_prefs cache_size 500", "Saved: cache_size (int) = 500");
        SharedPreferences prefs = app.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE);
        assertEquals(500, prefs.getInt("cache_size", 0));
        // The first undo restores 200; the second finds nothing left to undo.
        run("undo", "Restored: cache_size (int) = 200");
        assertEquals(200, prefs.getInt("cache_size", 0));
        run("undo", "Nothing to undo.");
    }

    @Test
    public void historyListsCommandsAndPreviousRecallsThem() throws Exception {
        open();
        run("help", "close the terminal");
        run("frobnicate", "Unknown command: frobnicate. Type help.");
        String history = run("history", "frobnicate");
        // The history lists itself last, after help and the unknown command.
        assertTrue(history, history.contains("help\nfrobnicate\nhistory"));
        // Pressing previous twice steps back past "history" to "frobnicate".
        terminal.findViewById(R.id.btn_terminal_previous).performClick();
        terminal.findViewById(R.id.btn_terminal_previous).performClick();
        assertEquals("frobnicate", terminal.inputView.getText().toString());
    }
}
