package com.dorsaza.dns.psbdx;

/** The start's commands that reach past the screen (the running services). */
final class ShellCommands {

    static String help() {
        return "dns <name>  (a DNS query for name written into the running VPN's tun, and its answer)";
    }

    static boolean run(AppShell shell, String[] w, String line) throws Exception {
        switch (w[0]) {
            case "dns":
                AppShell.say(tun.FakeTun.query(w[1], 5000));
                return true;
            default:
                return false;
        }
    }
}
