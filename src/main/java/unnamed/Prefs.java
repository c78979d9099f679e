/*
 * Static helpers for an Android DNS-filtering app, covering networking, DNS replies, routes,
 * language and dialogs. Outbound sockets and OkHttp clients go either through a SOCKS5 proxy set
 * by setProxyConfig or over the best non-VPN network that findActiveNetwork picks. Raw DNS queries
 * are parsed, and synthetic replies are built for blocked or redirected names. CIDR routes are
 * computed with excluded ranges carved out, and the app language is read and set. The networking
 * and locale code share two volatile fields, appContext and proxyConfig, so appContext must be set
 * before network selection or language calls can do anything. The OkHttp client cache is guarded
 * by networkLock.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LocaleManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.util.Base64;
import android.util.SparseArray;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EdgeEffect;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.nativecore.NativeCore;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Prefs {
    /**
     * Lowercase hexadecimal digits indexed by nibble value, so HEX_DIGITS[10] is 'a'.
     */
    public static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * A shared zero-length array, so callers need not allocate a new empty Object[] each time.
     */
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    /**
     * Indexed like the names from getLanguageNames: entry i is the tag that setAppLocale(i)
     * applies and that getLanguageIndex matches against. There are 14 entries, so valid indexes
     * run from 0 to 13.
     */
    public static final String[] LANGUAGE_TAGS = {"", "", "", "", "", "", "", "", "", "", "", "", "",
            ""};
    public static final Object LOCK = new Object();

    public static Method cachedMethod;
    public static boolean cachedMethodResolved;
    public static boolean statusFlag;

    /**
     * While null, findActiveNetwork returns null and the LocaleManager paths of getLanguageIndex
     * and setAppLocale do nothing.
     */
    public static volatile Context appContext;

    /**
     * When non-null, every socket and client built here goes through this SOCKS5 proxy instead of
     * a chosen network. It is volatile so a change made on one thread is seen by the next
     * connection on another.
     */
    public static volatile ProxyConfig proxyConfig;
    /**
     * Guards cachedClient, cachedNetworkHandle and cachedProxyConfig, which must change together
     * so a cached client never pairs with the wrong network or proxy.
     */
    public static final Object networkLock = new Object();
    /**
     * Starts at -1, which never equals a handle computed in getNetworkClient (0 or a real network
     * handle), so the first call always builds a client.
     */
    public static long cachedNetworkHandle = -1L;
    public static OkHttpClient cachedClient;
    public static ProxyConfig cachedProxyConfig;

    public static boolean menuMethodResolved;
    public static Method onMenuKeyEventMethod;
    public static boolean dialogListenerResolved;
    public static Field dialogKeyListenerField;

    /**
     * Returns a connected socket whose read timeout is timeoutMs. With a proxy the proxy does the
     * name lookup and connecting; otherwise the host is resolved on the chosen network, or the
     * default one if none is found, and each address is tried in turn.
     */
    public static Socket openSocket(String host, int port, int timeoutMs) throws IOException {
        ProxyConfig cfg = proxyConfig;
        if (cfg != null) {
            Socket s = connectViaProxy(cfg, host, port, timeoutMs);
            s.setSoTimeout(timeoutMs);
            return s;
        }
        // Resolving on the same Network whose socket factory creates the socket keeps the lookup
        // and the connection on one interface.
        Network net = findActiveNetwork();
        InetAddress[] candidates = (net != null) ? net.getAllByName(host) : InetAddress.getAllByName(host);
        IOException lastError = null;
        // Addresses are tried in the order the resolver returned them. The first that connects
        // within timeoutMs wins, so a host with an unreachable IPv6 address can still succeed over
        // IPv4.
        for (InetAddress ip : candidates) {
            Socket s = (net != null) ? net.getSocketFactory().createSocket() : new Socket();
            try {
                s.connect(new InetSocketAddress(ip, port), timeoutMs);
                s.setSoTimeout(timeoutMs);
                return s;
            } catch (IOException e) {
                // The failed socket is closed before the next attempt so descriptors are not
                // leaked. Only the last failure is kept for reporting.
                lastError = e;
                try {
                    s.close();

                } catch (Exception ignored) {}
            }
        }
        // The final error is the last address's failure. The plain IOException only arises when
        // the resolver returned an empty list.
        if (lastError != null) {
            throw lastError;
        } else {
            throw new IOException("No address found for " + host);
        }
    }

    /**
     * Returns one shared OkHttpClient per combination of network handle and proxy config,
     * rebuilding it when either changes. With a proxy, no network is looked up and the handle is
     * 0. The proxy reference still differs from the no-proxy case, so the two never share a
     * client.
     */
    public static OkHttpClient getNetworkClient() {
        ProxyConfig cfg = proxyConfig;
        Network net = (cfg != null)
                ? null
                : findActiveNetwork();

        long handle = (net != null)
                ? net.getNetworkHandle()
                : 0L;

        synchronized (networkLock) {
            OkHttpClient cached = cachedClient;
            // The config is compared by reference, so setting an equal but new ProxyConfig object
            // still forces a rebuild.
            if (cached != null
                    && cachedNetworkHandle == handle
                    && cachedProxyConfig == cfg) {

                return cached;
            }

            // DnsMessageClient supplies the base builder; only the proxy, or the socket factory
            // and DNS, are overridden below.
            OkHttpClient.Builder builder = DnsMessageClient.newDefaultConfig();

            if (cfg != null) {
                // The address is left unresolved so the proxy resolves the host name rather than
                // this device.
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(cfg.host,
                        cfg.port));
                builder.proxy(proxy);
            } else if (net != null) {
                SocketFactory socketFactory = net.getSocketFactory();
                builder.socketFactory(socketFactory);
                // Names are resolved on the same network the sockets use.
                builder.dns(hostname -> Arrays.asList(net.getAllByName(hostname)));
            }
            // The new client is installed before the old one is touched. Its pool is then emptied
            // so idle connections made for the previous network or proxy are closed rather than
            // kept open.
            OkHttpClient previous = cachedClient;
            cachedClient = builder.build();
            cachedNetworkHandle = handle;
            cachedProxyConfig = cfg;

            if (previous != null) {
                previous.connectionPool().evictAll();
            }

            return cachedClient;
        }
    }

    /**
     * Installs a proxy (null for none) and drops the cached client so the next getNetworkClient
     * call builds one for the new setting.
     */
    public static void setProxyConfig(ProxyConfig config) {
        proxyConfig = config;
        // The volatile field is written before the cache is cleared. A client built in between
        // already sees the new config, and the cache check then rejects the stale one.
        synchronized (networkLock) {
            cachedClient = null;
        }
        // With a username, a process-wide Authenticator carries the login for code that asks for
        // one. Otherwise the default authenticator is removed so an old login is not offered.
        if (config != null && !config.username.isEmpty()) {
            String username = config.username;
            String password = config.password;
            Authenticator.setDefault(new ProxyAuthenticator(username, password));
            return;
        }
        Authenticator.setDefault(null);
    }

    /**
     * Opens a TCP connection to the proxy and runs the SOCKS5 handshake for host:port. The result
     * is a socket already tunnelled to the target with no read timeout. Failures become
     * ProxyException codes: 1 proxy unreachable, 2 proxy silent, 3 connection closed; the
     * handshake adds the others.
     */
    public static Socket connectViaProxy(ProxyConfig cfg, String host, int port, int timeoutMs) throws IOException, ProxyException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            try {
                socket.connect(new InetSocketAddress(cfg.host, cfg.port), timeoutMs);
            } catch (SocketTimeoutException e) {
                throw new ProxyException(2, "Proxy did not answer", e);
            } catch (IOException e) {
                throw new ProxyException(1, "Cannot reach proxy " + cfg, e);
            }
            // The read timeout applies only to the handshake, so a proxy that stops
            // mid-negotiation raises SocketTimeoutException instead of blocking forever.
            socket.setSoTimeout(timeoutMs);
            try {
                socks5Handshake(socket, cfg, host, port);
            } catch (SocketTimeoutException e) {
                throw new ProxyException(2, "Proxy stopped answering", e);
            } catch (EOFException e) {
                throw new ProxyException(3, "Proxy closed the connection", e);
            }
            // The timeout is cleared once tunnelled; openSocket then sets its own.
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {}

            throw e;
        }
    }

    /**
     * Runs the SOCKS5 client side on an already connected socket: greeting, optional
     * username/password login, then a CONNECT request for host:port. It returns once the reply and
     * its bound address have been read, leaving the stream at the start of the tunnelled data. It
     * throws a ProxyException with codes 3 to 7 for protocol, login or target failures.
     */
    public static void socks5Handshake(Socket socket, ProxyConfig cfg, String host, int port) throws IOException, ProxyException {
        OutputStream out = socket.getOutputStream();
        DataInputStream proxy = new DataInputStream(socket.getInputStream());
        boolean hasLogin = !cfg.username.isEmpty();
        // RFC 1928 greeting: version 5, then the offered methods (0 no login, 2 user/password).
        if (hasLogin) {
            out.write(new byte[]{5, 2, 0, 2});
        } else {
            out.write(new byte[]{5, 1, 0});
        }
        out.flush();
        // The reply is two bytes, the version and the method the proxy chose from the offer.
        int ver = proxy.readUnsignedByte();
        int method = proxy.readUnsignedByte();
        if (ver != 5) {
            throw new ProxyException(3, "Not a SOCKS5 proxy", null);
        }
        // 255 means the proxy accepted none of the offered methods.
        if (method == 255) {
            throw new ProxyException(4, "Proxy needs a login", null);
        }
        // Method 2 can only be chosen if it was offered. If the proxy picks it without a login
        // configured, the same "needs a login" error is raised as for 255.
        if (method == 2) {
            if (!hasLogin) {
                throw new ProxyException(4, "Proxy needs a login", null);
            }
            Charset charset = StandardCharsets.UTF_8;
            byte[] userBytes = cfg.username.getBytes(charset);
            byte[] passBytes = cfg.password.getBytes(charset);
            // Each length goes into a single byte in the RFC 1929 login message, so anything over
            // 255 bytes of UTF-8 cannot be sent.
            if (userBytes.length > 255 || passBytes.length > 255) {
                throw new ProxyException(5, "Login too long", null);
            }
            // Login message: version 1, username length and bytes, password length and bytes. The
            // first reply byte (the subnegotiation version) is read and ignored; only a status of
            // 0 means success.
            ByteArrayOutputStream auth = new ByteArrayOutputStream();
            auth.write(1);
            auth.write(userBytes.length);
            auth.write(userBytes);
            auth.write(passBytes.length);
            auth.write(passBytes);
            out.write(auth.toByteArray());
            out.flush();
            proxy.readUnsignedByte();
            int authStatus = proxy.readUnsignedByte();
            if (authStatus != 0) {
                throw new ProxyException(5, "Proxy rejected the login", null);
            }
        } else if (method != 0) {
            throw new ProxyException(7, ErrorCodes.format(method, "Unsupported SOCKS5 method "), null);
        }
        // CONNECT request header: version 5, command 1 (connect), reserved 0; the address type,
        // address and port follow.
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(5);
        request.write(1);
        request.write(0);
        ByteArrayOutputStream address = new ByteArrayOutputStream();

        byte[] v4 = null;

        // The -1 limit keeps trailing empty parts, so "1.2.3." yields five parts and is not taken
        // as IPv4.
        String[] parts = host.split("\\.", -1);

        if (parts.length == 4) {
            v4 = new byte[4];
            int i = 0;
            while (true) {
                if (i >= 4) {
                    break;
                }

                String part = parts[i];
                // Each part must be one to three ASCII digits (codes 48 to 57) with a value up to
                // 255. Leading zeros are accepted, so "010" reads as 10.
                if (part.isEmpty() || part.length() > 3) {
                    v4 = null;
                    break;
                }

                int value = 0;

                for (int k = 0; k < part.length(); ++k) {
                    int digit = part.charAt(k);
                    if (digit < 48 || digit > 57) {
                        value = -1;
                        break;
                    }

                    value = value * 10 + (digit - 48);
                }

                if (value < 0 || value > 255) {
                    v4 = null;
                    break;
                }

                v4[i] = (byte) value;

                ++i;
            }
        }

        if (v4 != null) {
            address.write(1);
            address.write(v4);
        } else if (host.indexOf(':') >= 0) {
            InetAddress ip = InetAddress.getByName(host);
            byte[] ipBytes = ip.getAddress();
            if (ipBytes.length == 4) {
                address.write(1);
            } else {
                address.write(4);
            }
            address.write(ipBytes);
        } else {
            // Anything else is sent as a domain name (type 3) with a one-byte length, so it must
            // be 1 to 255 bytes of UTF-8.
            byte[] nameBytes = host.getBytes(StandardCharsets.UTF_8);
            if (nameBytes.length == 0 || nameBytes.length > 255) {
                throw new ProxyException(7, "Bad host name", null);
            }
            address.write(3);
            address.write(nameBytes.length);
            address.write(nameBytes);
        }
        request.write(address.toByteArray());
        // The port goes out big-endian, high byte first, e.g. 443 as 0x01 0xBB.
        request.write((port >> 8) & 255);
        request.write(port & 255);
        out.write(request.toByteArray());
        out.flush();
        // Reply header: version, reply code, reserved (skipped), then the bound address type.
        int reVer = proxy.readUnsignedByte();
        int reply = proxy.readUnsignedByte();
        proxy.readUnsignedByte();
        int atyp = proxy.readUnsignedByte();
        if (reVer != 5) {
            throw new ProxyException(7, "Bad SOCKS5 reply", null);
        }
        // The bound address length comes from its type: 4 for IPv4, 16 for IPv6, or a leading
        // length byte for a name. Any other type is rejected.
        int addrLen = atyp == 1 ? 4
                : atyp == 4 ? 16
                : atyp == 3 ? proxy.readUnsignedByte()
                : -1;
        if (addrLen < 0) {
            throw new ProxyException(7, "Bad SOCKS5 address type", null);
        }
        // The bound address and its two-byte port are always drained, even on failure, so nothing
        // of the reply is left in the stream.
        proxy.readFully(new byte[addrLen + 2]);
        // The reply code is checked only after the reply is fully read. Any non-zero code becomes
        // code 6 with the number in the message.
        if (reply != 0) {
            throw new ProxyException(6, "Proxy could not reach " + host + ":" + port + " (code " + reply + ")", null);
        }
    }

    /**
     * Picks the network to bind sockets to, ignoring VPN transports and networks without internet
     * capability. Each remaining network scores 2 if validated plus 1 if not cellular, so
     * validated Wi-Fi (3) beats validated cellular (2), which beats unvalidated Wi-Fi (1). Returns
     * null when there is no context, no ConnectivityManager, no candidate, or any exception.
     */
    public static Network findActiveNetwork() {
        int points;
        Context ctx = appContext;

        if (ctx == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            Network best = null;
            int bestScore = -1;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    int score = 0;
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        points = 2;
                    } else {
                        points = 0;
                    }

                    if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        points++;
                    }

                    score += points;
                    // Strictly greater, so on a tie the network listed first by getAllNetworks is
                    // kept.
                    if (score > bestScore) {
                        bestScore = score;
                        best = n;
                    }
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the ID, the name and the type of the first question from a raw DNS query of len bytes.
     * It returns null for null data, fewer than 12 header bytes, a zero question count, a label
     * running past len, or any exception. The name is lowercased and has no trailing dot.
     */
    public static DnsQuestion parseDnsQuery(byte[] data, int len) {
        if (data != null && len >= 12) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data, 0, len);
                DnsQuestion question = new DnsQuestion();
                // The ID and QDCOUNT are big-endian 16-bit fields at offsets 0 and 4, masked to
                // stay unsigned.
                question.id = buffer.getShort(0) & 65535;
                int qdCount = buffer.getShort(4) & 65535;
                if (qdCount < 1) {
                    return null;
                }
                StringBuilder domain = new StringBuilder();
                // The question starts right after the 12-byte header.
                int pos = 12;
                while (pos < len) {
                    int labelLen = data[pos] & 255;
                    if (labelLen == 0) {
                        pos++;
                        break;
                    }
                    // A byte with both top bits set is a two-byte compression pointer. It ends the
                    // name without being followed, so only the labels before it are read.
                    if ((data[pos] & 192) == 192) {
                        pos += 2;
                        break;
                    }
                    pos++;
                    if (pos + labelLen > len) {
                        return null;
                    }
                    for (int i = 0; i < labelLen; i++) {
                        // Each byte becomes one char as is, so non-ASCII bytes map to chars 128 to
                        // 255 rather than being decoded as UTF-8.
                        domain.append((char) (data[pos] & 255));
                        pos++;
                    }
                    domain.append('.');
                }
                if (domain.length() > 0 && domain.charAt(domain.length() - 1) == '.') {
                    domain.setLength(domain.length() - 1);
                }
                question.domain = domain.toString().toLowerCase(Locale.ROOT);
                // QTYPE is read only when its 4 bytes (type and class) are present; otherwise
                // qtype keeps the value DnsQuestion starts with.
                if (pos + 4 <= len) {
                    question.qtype = ((data[pos] & 255) << 8) | (data[pos + 1] & 255);

                    pos += 4;
                }
                // Counts the name plus type and class. For "a.b" the name is 1 'a' 1 'b' 0 (5
                // bytes), so pos goes from 12 to 17, then to 21, and questionLength is 9.
                question.questionLength = pos - 12;
                return question;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static byte[] buildDnsResponse(int len, String resType, byte[] data) {
        DnsQuestion q = parseDnsQuery(data, len);
        if (q == null) {
            return null;
        }
        boolean isBlocked = "NXDOMAIN".equalsIgnoreCase(resType);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The first two bytes copy the query ID so the client can match the reply to its
            // question.
            out.write(data[0]);
            out.write(data[1]);
            // Header flags as 0x85 then 0x83 or 0x80: response, authoritative, recursion desired
            // and available. The low nibble is RCODE, 3 (NXDOMAIN) or 0 (no error).
            int flags = isBlocked ? 34179 : 34176;
            out.write(133);
            out.write(flags & 255);
            // QDCOUNT is written as 1 whatever the query held, since only the first question is
            // copied back.
            out.write(0);
            out.write(1);
            // ANCOUNT is 0 for a blocked name and 1 otherwise.
            if (isBlocked) {
                out.write(0);
                out.write(0);
            } else {
                out.write(0);
                out.write(1);
            }
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            int questionEnd = q.questionLength + 12;
            // The end is clamped to len because a compression pointer near the end can push
            // questionLength past the received bytes.
            int questionLen = questionEnd <= len ? questionEnd : len;
            out.write(data, 12, questionLen - 12);
            if (!isBlocked) {
                // 0xC0 0x0C is a compression pointer to offset 12, reusing the question's name as
                // the answer's owner name.
                out.write(192);
                out.write(12);
                // Type 28 is AAAA, answered with a 16-byte address. Every other type, even MX or
                // TXT, gets an A record, since qtype is not otherwise checked.
                if (q.qtype == 28) {
                    out.write(0);
                    out.write(28);
                    out.write(0);
                    out.write(1);
                    // TTL 60 s, then rdlength 16 and the address :: (all zero).
                    out.write(new byte[]{0, 0, 0, 60});
                    out.write(0);
                    out.write(16);
                    out.write(new byte[16]);
                } else {
                    out.write(0);
                    out.write(1);
                    out.write(0);
                    out.write(1);
                    // TTL 60 s, then rdlength 4 and the address 0.0.0.0.
                    out.write(new byte[]{0, 0, 0, 60});
                    out.write(0);
                    out.write(4);
                    out.write(new byte[]{0, 0, 0, 0});
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a no-error reply echoing the query's ID and question. Only A queries (type 1) get an
     * answer; every other type gets an empty answer section, so the client sees that the name
     * exists with no record of that type. Returns null if the query cannot be parsed.
     */
    public static byte[] buildDnsResponseNoAnswer(byte[] data, int len) {
        DnsQuestion q = parseDnsQuery(data, len);
        if (q == null) {
            return null;
        }
        int qtype = q.qtype;

        boolean isA = qtype == 1;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data[0]);
            out.write(data[1]);
            out.write(133);
            // Flags 0x85 0x80 mean response, authoritative, recursion desired and available, with
            // RCODE 0.
            out.write(128);
            out.write(0);
            out.write(1);
            out.write(0);
            // ANCOUNT is 1 only for A queries.
            out.write(isA ? 1 : 0);
            // NSCOUNT and ARCOUNT are 0.
            out.write(new byte[]{0, 0, 0, 0});
            // The copied question is clamped to len for the same reason as in buildDnsResponse.
            int questionEnd = q.questionLength + 12;
            out.write(data, 12, Math.min(questionEnd, len) - 12);
            if (isA) {
                out.write(192);
                out.write(12);
                // Type A, class IN; TTL 60 s; rdlength 4 and the web shield address 10.0.0.1,
                // which serves the warning page.
                out.write(new byte[]{0, 1, 0, 1});
                out.write(new byte[]{0, 0, 0, 60});
                out.write(new byte[]{0, 4, 10, 0, 0, 1});
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The app language chosen before Android 13 (from 13 on the system keeps it). */
    public static LocaleList appLocales = LocaleList.getEmptyLocaleList();

    /**
     * Returns the index in LANGUAGE_TAGS of the app's current language, or 0 when none is set or
     * none matches. From Android 13 the list comes from LocaleManager, before that from
     * appLocales.
     */
    public static int getLanguageIndex() {
        LocaleList tags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = appContext == null ? null : appContext.getSystemService(LocaleManager.class);
            if (localeManager != null) {
                tags = localeManager.getApplicationLocales();
            } else {
                tags = LocaleList.getEmptyLocaleList();
            }
        } else {
            tags = appLocales;
        }
        // Only the first locale in the list decides the index.
        if (tags.isEmpty() || tags.get(0) == null) {
            return 0;
        }
        Locale currentLang = tags.get(0);
        String lang;
        if ("".equals(currentLang.getLanguage())) {
            lang = "";
        } else {
            lang = currentLang.getLanguage();
        }
        String langTag = currentLang.toLanguageTag();
        // The full language tag is matched first, ignoring case, against indexes 1 to 13; index 0
        // is never matched and stays the "none" result.
        for (int i = 1; i < 14; i++) {
            if (LANGUAGE_TAGS[i].equalsIgnoreCase(langTag)) {
                return i;
            }
        }
        // Indexes 4 and 5 are the simplified and traditional Chinese entries in getLanguageNames.
        // A script other than Hant with a country set gives 4; anything else gives 5.
        if ("".equals(lang)) {
            if (!"Hant".equals(currentLang.getScript()) && !"".equals(currentLang.getCountry())
                    && !"".equals(currentLang.getCountry())) {
                return 4;
            }
            return 5;
        }
        // Last, the bare language code is matched exactly, so a tag carrying a region not in the
        // table can still find its base language.
        for (int i = 1; i < 14; i++) {
            if (LANGUAGE_TAGS[i].equals(lang)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Applies the language at index, which must be 0 to 13 or the array lookup throws. From
     * Android 13 it goes to LocaleManager and is kept by the system; with no context or manager
     * nothing happens.
     */
    public static void setAppLocale(int index) {
        LocaleList locales = LocaleList.forLanguageTags(LANGUAGE_TAGS[index]);
        Objects.requireNonNull(locales);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager localeManager = appContext == null ? null : appContext.getSystemService(LocaleManager.class);
            if (localeManager != null) {
                localeManager.setApplicationLocales(locales);
            }
            return;
        }
        // Before Android 13 the choice lasts for this process: it becomes the default locale list.
        if (!locales.equals(appLocales)) {
            appLocales = locales;
            // An empty list is still stored, so getLanguageIndex reports 0, but the process
            // default is left as it was.
            if (!locales.isEmpty()) {
                LocaleList.setDefault(locales);
            }
        }
    }

    /**
     * Builds a multi-line plain-text report of package, app version and build, Android release and
     * API level, device and first supported ABI, and whether NativeCore is loaded. The last line
     * has no trailing newline.
     */
    public static String buildDebugReport(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("Package: ").append(ctx.getPackageName()).append("\n");
        sb.append("Version: ").append("4.0.0").append(" (").append(13L).append(")\n");
        sb.append("Build number: ").append("1796183783").append(".c7d1110b\n");
        sb.append("Build type: ").append("release").append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("")
                .append(Build.SUPPORTED_ABIS[0]).append("\n");
        sb.append("Native core: ").append(NativeCore.loaded ? "loaded" : "not available");
        return sb.toString();
    }

    public static void buildCidrs(int network, int prefix, CidrRange[] excluded, ArrayList<CidrRange> out) {
        boolean covered = false;
        boolean overlap = false;
        for (CidrRange e : excluded) {
            int ep = e.prefixLength;
            boolean sameNetwork = true;
            // An excluded range at least as wide as the block, with the same leading ep bits,
            // covers it entirely. Prefix 0 is handled separately because Java masks the shift
            // count, so -1 << 32 would be -1 rather than 0.
            if (ep <= prefix) {
                if (ep == 0) {
                    covered = true;
                } else {
                    int mask = (-1) << (32 - ep);
                    if ((e.address & mask) == (network & mask)) {
                        covered = true;
                    }
                }
            }
            // The two ranges overlap when they agree on the bits both define (the shorter prefix).
            // A /0 on either side always overlaps.
            int cmp = Math.min(ep, prefix);
            if (cmp == 0) {
                overlap = true;
            } else {
                int mask2 = (-1) << (32 - cmp);
                if ((e.address & mask2) != (network & mask2)) {
                    sameNetwork = false;
                }
                if (sameNetwork) {
                    overlap = true;
                }
            }
        }
        // A covered block is dropped even though overlap is also set.
        if (covered) {
            return;
        }
        if (!overlap) {
            out.add(new CidrRange(network, prefix));
        } else {
            buildCidrs(network, prefix + 1, excluded, out);
            buildCidrs(network | (1 << (31 - prefix)), prefix + 1, excluded, out);
        }
    }

    public static CidrRange cidrOf(int a, int b, int prefix) {
        return new CidrRange((a << 24) | (b << 16), prefix);
    }

    /**
     * Maps a proxy test status to a string resource via ErrorCodes.resultCodeOf. Results 0 to 5
     * have their own messages and any other value falls back to the no-internet message.
     */
    public static int getProxyResultString(int status) {
        int resId;
        switch (ErrorCodes.resultCodeOf(status)) {
            case 0:
                resId = R.string.proxy_result_ok;
                break;
            case 1:
                resId = R.string.proxy_result_not_running;
                break;
            case 2:
                resId = R.string.proxy_result_timeout;
                break;
            case 3:
                resId = R.string.proxy_result_not_a_proxy;
                break;
            case 4:
                resId = R.string.proxy_result_login_required;
                break;
            case 5:
                resId = R.string.proxy_result_login_failed;
                break;
            default:
                resId = R.string.proxy_result_no_internet;
                break;
        }
        return resId;
    }

    /**
     * Shows the per-app routing dialog. The mode radios, search field, system-apps checkbox and
     * app list are wired to shared state, and the installed apps are loaded on executor while a
     * progress bar shows. The listeners share the same sets and one-element flag arrays, so a mode
     * switch or the checkbox seen by one is seen by the others. Saving to prefs and calling
     * onChanged are handed to the show listener.
     */
    public static void showSplitTunnelDialog(Activity activity, SharedPreferences prefs, Executor executor, SplitTunnelLabels labels, Runnable onChanged) {
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_split_tunnel, null);
        TextView tvTitle = content.findViewById(R.id.tv_split_title);
        TextView tvDesc = content.findViewById(R.id.tv_split_desc);
        RadioGroup rgMode = content.findViewById(R.id.rg_routing_mode);
        RadioButton rbExclude = content.findViewById(R.id.rb_mode_exclude);
        RadioButton rbInclude = content.findViewById(R.id.rb_mode_include);
        EditText etSearch = content.findViewById(R.id.et_search_apps);
        ProgressBar pbLoading = content.findViewById(R.id.pb_loading_apps);
        RecyclerView rvApps = content.findViewById(R.id.rv_split_apps);
        tvTitle.setText(labels.title);
        rbExclude.setText(labels.excludeLabel);
        rbInclude.setText(labels.includeLabel);

        rgMode.setVisibility(View.VISIBLE);

        rvApps.setLayoutManager(new LinearLayoutManager(activity));
        AppsAdapter adapter = new AppsAdapter();
        rvApps.setAdapter(adapter);
        pbLoading.setVisibility(View.VISIBLE);

        // Both stored sets are loaded whatever the current mode, so switching modes in the dialog
        // can show either list without reading prefs again.
        HashSet excludedSet = SplitTunnelPrefs.copyOf(prefs.getStringSet(labels.excludedAppsKey, null));
        HashSet includedSet = SplitTunnelPrefs.copyOf(prefs.getStringSet(labels.includedAppsKey, null));
        // One-element arrays act as mutable cells the anonymous listeners and the load task can
        // all update and read.
        final boolean[] include = {SplitTunnelPrefs.isIncludeMode(prefs, labels)};
        final boolean[] showSystem = {false};

        rbExclude.setChecked(!include[0]);
        rbInclude.setChecked(include[0]);
        tvDesc.setText(include[0] ? labels.includeDesc : labels.excludeDesc);
        rgMode.setOnCheckedChangeListener(new RoutingCheckedListener(include, showSystem, includedSet, excludedSet, adapter, tvDesc, labels));

        etSearch.addTextChangedListener(new SearchWatcher(0, adapter));
        CheckBox cbSystem = content.findViewById(R.id.cb_show_system);
        adapter.showSystemApps = false;
        adapter.reload();
        cbSystem.setOnCheckedChangeListener(new CheckedListener(adapter, 0));

        Context appCtx = activity.getApplicationContext();
        // The load task gets the application context as well as the activity, so the package
        // lookup does not need the activity itself.
        executor.execute(new AppsLoadTask(appCtx, activity, pbLoading, adapter, include, includedSet, excludedSet, showSystem, cbSystem));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(content);
        // The save button gets no listener here. RoutingShowListener receives the dialog, the
        // sets, prefs and onChanged once the dialog is shown.
        builder.setPositiveButton(R.string.routing_save, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // The dismiss listener gets the adapter so it can act on the list when the dialog closes
        // by any route.
        dialog.setOnDismissListener(new DismissListener(0, adapter));
        dialog.setOnShowListener(new RoutingShowListener(dialog, showSystem, adapter, include, includedSet, excludedSet, activity, labels, prefs, onChanged));
        dialog.show();
    }

    /**
     * Warns that the running Android release is not supported, with a how-to text and a "don't
     * show again" checkbox. Padding is 20 dp, e.g. 40 px on the sides and 20 px on top at density
     * 2.0.
     */
    public static void showUnsupportedAndroidDialog(Activity activity, SharedPreferences prefs) {
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (density * 20.0F);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(pad, pad / 2, pad, 0);

        TextView warning = new TextView(activity);
        String release = Build.VERSION.RELEASE;
        warning.setText(activity.getString(R.string.android_unsupported_body, release));
        warning.setTextColor(activity.getColor(R.color.text_primary));
        warning.setTextSize(14.0f);
        wrap.addView(warning);

        TextView howto = new TextView(activity);
        howto.setText(R.string.android_unsupported_howto);
        howto.setTextColor(activity.getColor(R.color.text_secondary));
        howto.setTextSize(13.0f);
        howto.setPadding(0, pad / 2, 0, 0);
        wrap.addView(howto);

        CheckBox cb = new CheckBox(activity);
        cb.setText(R.string.battery_dont_show);
        cb.setTextColor(activity.getColor(R.color.text_secondary));
        cb.setTextSize(12.0f);
        wrap.addView(cb);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_dialog_warning);
        builder.setTitle(activity.getString(R.string.android_unsupported_title, release));
        builder.setView(wrap);
        builder.setPositiveButton(R.string.battery_open_app_info, null);
        builder.setNeutralButton(R.string.battery_open_list, null);
        // Only the "later" button is wired at build time, with the checkbox and prefs. The other
        // two buttons are set up by ShowListener once the dialog is shown.
        builder.setNegativeButton(R.string.battery_later, new DialogClickListener(prefs, 0, cb));
        AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new ShowListener(dlg, prefs, cb, activity));
        dlg.show();
    }

    /**
     * Records the acknowledgement only when the checkbox was ticked. It stores the current API
     * level, so the saved value names the Android version the warning was dismissed on.
     */
    public static void saveUnsupportedAck(SharedPreferences prefs, boolean dontShowAgain) {
        if (!dontShowAgain) {
            return;
        }
        prefs.edit().putInt("android_unsupported_warning_ack_sdk", Build.VERSION.SDK_INT).apply();
    }

    /**
     * Shows the coexistence guide with the DNS port read from the "dns_prefs" preferences, 5353
     * when unset. The listener passed in is run through the dialog's dismiss listener.
     */
    public static void showCoexistDialog(Activity activity, SwitchRunnable onOpenBatterySettings) {
        String portText = "" + activity.getSharedPreferences("dns_prefs", Context.MODE_PRIVATE).getInt("server_port", 5353);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_dialog_warning);
        builder.setTitle(R.string.coexist_guide_title);
        builder.setMessage(activity.getString(R.string.coexist_guide_body, portText));
        builder.setPositiveButton(R.string.coexist_guide_copy, null);
        builder.setNegativeButton(R.string.coexist_guide_close, null);
        AlertDialog dlg = builder.create();
        dlg.setOnDismissListener(new DismissListener(2, onOpenBatterySettings));
        dlg.show();
        // The button exists only after show(). Setting its click listener directly means a tap on
        // copy does not close the dialog by itself.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(activity, portText, 1, false));
    }

    /**
     * False when no PowerManager is available, as well as when the app is subject to battery
     * optimisation.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the system app-details screen for this package. If no activity can handle it, a long
     * toast tells the user instead of crashing.
     */
    public static void openAppSettings(Activity activity) {
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.battery_settings_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns display names in the same order as LANGUAGE_TAGS, so a choice's position is the
     * index for setAppLocale and matches getLanguageIndex.
     */
    public static CharSequence[] getLanguageNames(Activity activity) {
        return new CharSequence[]{activity.getString(R.string.language_system), activity.getString(R.string.language_english), activity.getString(R.string.language_bengali), activity.getString(R.string.language_hindi), activity.getString(R.string.language_chinese_simplified), activity.getString(R.string.language_chinese_traditional), activity.getString(R.string.language_spanish), activity.getString(R.string.language_arabic), activity.getString(R.string.language_french), activity.getString(R.string.language_urdu), activity.getString(R.string.language_indonesian), activity.getString(R.string.language_portuguese), activity.getString(R.string.language_russian), activity.getString(R.string.language_japanese)};
    }

    /**
     * Shows text in a selectable monospace view inside a scroll view, with a copy button and a
     * cancel button.
     */
    public static void showDebugInfo(MainActivity act, String title, String text) {
        // The view is built with the app theme wrapped around the activity so it takes the app's
        // styled look.
        Context dialogContext = new ContextThemeWrapper(act, R.style.Theme_DorsaZa_M3);
        TextView view = new TextView(dialogContext);
        view.setText(text);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextSize(11.0f);
        view.setTextIsSelectable(true);
        // 24 dp of padding converted to pixels, e.g. 72 px at density 3.0, with half that on top.
        int pad = (int) (act.getResources().getDisplayMetrics().density * 24.0f);
        view.setPadding(pad, pad / 2, pad, 0);
        ScrollView container = new ScrollView(dialogContext);
        container.addView(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(title);
        builder.setView(container);
        builder.setPositiveButton(R.string.dev_copy, new ActionDialogListener((Activity) act, title, text, 0));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Attaches runnable as the click action of view id on the activity. A missing view is skipped
     * silently rather than throwing.
     */
    public static void setClickListener(MainActivity mainActivity, int id, Runnable runnable) {
        View view = mainActivity.findViewById(id);
        if (view != null) {
            view.setOnClickListener(new RunnableClickListener(4, runnable));
        }
    }

}
