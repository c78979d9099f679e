package com.dorsaza.dns.psbdx;

/** The start's commands that reach past the screen (the running services). */
final class ShellCommands {

    static String help() {
        return "";
    }

    static boolean run(AppShell shell, String[] w, String line) throws Exception {
        switch (w[0]) {
            default:
                return false;
        }
    }
}
