package unnamed;

public final class AppUtils {
    /** Megabits per second for the bytes moved in the given milliseconds; 0 for no time. */
    public static double toMbps(long bytes, long millis) {
        return millis <= 0 ? 0 : bytes * 8.0 / (millis * 1000.0);
    }

    /** App version, Android release and device, one line (crash e-mail body). */
    public static String getEnvironmentInfo() {
        return "DorsaZa 4.0.0 (13), Android " + android.os.Build.VERSION.RELEASE + " (API "
                + android.os.Build.VERSION.SDK_INT + "), " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /** First lines of files/crash/last-crash.txt: the environment and the time of the crash. */
    public static String crashReportHeader() {
        return "DorsaZa crash report\n" + getEnvironmentInfo() + "\nTime: "
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", java.util.Locale.US).format(new java.util.Date()) + "\n";
    }

    /**
     * The UDP upstream query when a SOCKS proxy is set (Prefs.proxyConfig). The relay speaks
     * SOCKS5 CONNECT only (Prefs.socks5Handshake), so the query goes as DNS over TCP (two-byte
     * length prefix) to the same server, port 53 unless server says host:port. Null on any error.
     */
    public static byte[] queryUdpViaProxy(int len, String server, byte[] query) {
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        String[] target = ActivityUtils.splitHostPort(server, 53);
        java.net.Socket socket = null;
        try {
            socket = Prefs.openSocket(target[0], Integer.parseInt(target[1]), 5000);
            java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
            out.writeShort(len);
            out.write(query, 0, len);
            out.flush();
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            int size = in.readUnsignedShort();
            if (size <= 0) {
                return null;
            }
            byte[] answer = new byte[size];
            in.readFully(answer);
            return answer;
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }
}
