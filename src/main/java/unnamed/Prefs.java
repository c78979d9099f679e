package unnamed;

import android.app.ActionBar;
import android.app.Activity;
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Prefs {
    public static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final String[] LANGUAGE_TAGS = {"", "", "", "", "", "", "", "", "", "", "", "", "",
            ""};
    public static final SizedTable DEFAULT_TABLE = new SizedTable(26);
    public static final Object LOCK = new Object();

    public static Method cachedMethod;
    public static boolean cachedMethodResolved;
    public static boolean statusFlag;

    public static volatile Context appContext;

    public static volatile ProxyConfig proxyConfig;
    public static final Object networkLock = new Object();
    public static long cachedNetworkHandle = -1L;
    public static DnsHttpClient cachedClient;
    public static ProxyConfig cachedProxyConfig;

    public static boolean menuMethodResolved;
    public static Method onMenuKeyEventMethod;
    public static boolean dialogListenerResolved;
    public static Field dialogKeyListenerField;

    public static final String canonicalHost(String host) {
        if (StringUtils.contains(host, ":")) {
            InetAddress address = (StringRegions.startsWith(host, "[", false) && host.endsWith("]"))
                    ? parseIpv6(host, 1, host.length() - 1)
                    : parseIpv6(host, 0, host.length());
            if (address == null) return null;

            byte[] byAddress = address.getAddress();
            if (byAddress.length == 16) {
                int longestCompressionStart = -1;
                int longestCompressionLength = 0;
                for (int i = 0; i < byAddress.length; ) {
                    int j = i;
                    while (j < 16 && byAddress[j] == 0 && byAddress[j + 1] == 0) {
                        j += 2;
                    }
                    int currentCompressionLength = j - i;
                    if (currentCompressionLength > longestCompressionLength
                            && currentCompressionLength >= 4) {
                        longestCompressionStart = i;
                        longestCompressionLength = currentCompressionLength;
                    }
                    i = j + 2;
                }
                DataBuffer result = new DataBuffer();
                int i = 0;
                while (i < byAddress.length) {
                    if (i == longestCompressionStart) {
                        result.writeByte(':');
                        i += longestCompressionLength;
                        if (i == 16) {
                            result.writeByte(':');
                        }
                    } else {
                        if (i > 0) {
                            result.writeByte(':');
                        }
                        byte b = byAddress[i];
                        byte b2 = byAddress[i + 1];
                        result.writeShort(
                                (b & 255) << 8 | (b2 & 255)
                        );
                        i += 2;
                    }
                }
                return result.readString(
                        result.size,
                        AddressFormatter.charset
                );
            }
            if (byAddress.length != 4) {
                throw new AssertionError("Invalid IPv6 address: '" + host + "'");
            }
            else {
                return address.getHostAddress();
            }
        } else {
            try {
                String ascii = IDN.toASCII(host);
                Locale english = Locale.US;
                String lowercase = ascii.toLowerCase(english);

                if (lowercase.isEmpty()) {
                    return null;
                } else {
                    for (int i = 0, length = lowercase.length(); i < length; ++i) {
                        char charAt = lowercase.charAt(i);
                        if (ProfileUtils.compareChars(charAt, 31) <= 0
                                || ProfileUtils.compareChars(charAt, 127) >= 0
                                || StringUtils.indexOfChar("", charAt, 0, 6) != -1) {
                            return null;
                        }
                    }
                    return lowercase;
                }
            } catch (IllegalArgumentException unused) {
                return null;
            }
        }
    }

    public static final InetAddress parseIpv6(String ipv6, int pos, int limit) {
        byte[] address = new byte[16];
        int b = 0;
        int compressBegin = -1;
        int groupOffset = -1;

        while (pos < limit) {
            if (b == 16) {
                return null;
            }

            if (pos + 2 <= limit && StringRegions.regionMatchesAt(ipv6, "::", pos, false)) {
                if (compressBegin != -1) {
                    return null;
                }

                pos += 2;
                b += 2;
                compressBegin = b;
                if (pos == limit) {
                    break;
                }
            } else if (b != 0) {
                if (StringRegions.regionMatchesAt(ipv6, ":", pos, false)) {
                    pos++;
                } else {
                    if (StringRegions.regionMatchesAt(ipv6, ".", pos, false)) {
                        // Trailing dotted IPv4 part, read again from the start of the last group.
                        int addressOffset = b - 2;
                        int firstOffset = addressOffset;
                        int p = groupOffset;
                        while (p < limit) {
                            if (addressOffset == 16) {
                                return null;
                            }
                            if (addressOffset != firstOffset) {
                                if (ipv6.charAt(p) != '.') {
                                    return null;
                                }
                                p++;
                            }

                            int sum = 0;
                            int j;
                            for (j = p; j < limit; ++j) {
                                char c = ipv6.charAt(j);
                                if (ProfileUtils.compareChars(c, 48) < 0 || ProfileUtils.compareChars(c, 57) > 0) {
                                    break;
                                }
                                if (sum == 0 && p != j) {
                                    return null;
                                }
                                sum = sum * 10 + c - 48;
                                if (sum > 255) {
                                    return null;
                                }
                            }

                            if (j - p == 0) {
                                return null;
                            }

                            address[addressOffset] = (byte) sum;
                            addressOffset++;
                            p = j;
                        }

                        if (addressOffset == b + 2) {
                            b += 2;
                            break;
                        }
                    }
                    return null;
                }
            }

            groupOffset = pos;
            int groupValue = 0;
            for (pos = groupOffset; pos < limit; ++pos) {
                int hexValue = HexUtils.digitValue(ipv6.charAt(pos));
                if (hexValue == -1) {
                    break;
                }

                groupValue = (groupValue << 4) + hexValue;
            }

            int groupLength = pos - groupOffset;
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }

            address[b] = (byte) (255 & groupValue >>> 8);
            address[b + 1] = (byte) (groupValue & 255);
            b += 2;
        }

        if (b != 16) {
            if (compressBegin == -1) {
                return null;
            }
            int moved = b - compressBegin;
            System.arraycopy(address, compressBegin, address, 16 - moved, moved);
            Arrays.fill(address, compressBegin, 16 - b + compressBegin, (byte) 0);
        }

        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            // A 16-byte address is always accepted.
            throw new AssertionError(e);
        }
    }

    public static Socket openSocket(String host, int port, int timeoutMs) throws IOException {
        ProxyConfig cfg = proxyConfig;
        if (cfg != null) {
            Socket s = connectViaProxy(cfg, host, port, timeoutMs);
            s.setSoTimeout(timeoutMs);
            return s;
        }
        Network net = findActiveNetwork();
        InetAddress[] candidates = (net != null) ? net.getAllByName(host) : InetAddress.getAllByName(host);
        IOException lastError = null;
        for (InetAddress ip : candidates) {
            Socket s = (net != null) ? net.getSocketFactory().createSocket() : new Socket();
            try {
                s.connect(new InetSocketAddress(ip, port), timeoutMs);
                s.setSoTimeout(timeoutMs);
                return s;
            } catch (IOException e) {
                lastError = e;
                try {
                    s.close();

                } catch (Exception ignored) {}
            }
        }
        if (lastError != null) {
            throw lastError;
        } else {
            throw new IOException("No address found for " + host);
        }
    }

    public static DnsHttpClient getNetworkClient() {
        ProxyConfig cfg = proxyConfig;
        Network net = (cfg != null)
                ? null
                : findActiveNetwork();

        long handle = (net != null)
                ? net.getNetworkHandle()
                : 0L;

        synchronized (networkLock) {
            DnsHttpClient cached = cachedClient;
            if (cached != null
                    && cachedNetworkHandle == handle
                    && cachedProxyConfig == cfg) {

                return cached;
            }

            LazyPackageDelegate builder = ClientBuilderFactory.newDefaultConfig();

            if (cfg != null) {
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved((String) cfg.host,
                        cfg.port));
                proxy.equals(builder.proxy);
                builder.proxy = proxy;
            } else if (net != null) {
                SocketFactory socketFactory = net.getSocketFactory();
                if (socketFactory instanceof SSLSocketFactory) {
                    throw new IllegalArgumentException("socketFactory instanceof SSLSocketFactory");
                }
                socketFactory.equals(builder.socketFactory);
                builder.socketFactory = socketFactory;
                builder.socketConnector = new NetworkSocketFactory(net);
            }
            DnsHttpClient previous = cachedClient;
            cachedClient = new DnsHttpClient(builder);
            cachedNetworkHandle = handle;
            cachedProxyConfig = cfg;

            if (previous != null) {
                previous.connectionPool.evictIdleConnections();
            }

            return cachedClient;
        }
    }

    public static void setProxyConfig(ProxyConfig config) {
        proxyConfig = config;
        synchronized (networkLock) {
            cachedClient = null;
        }
        if (config != null && !((String) config.username).isEmpty()) {
            String username = (String) config.username;
            String password = (String) config.password;
            Authenticator.setDefault(new ProxyAuthenticator(username, password));
            return;
        }
        Authenticator.setDefault(null);
    }

    public static Socket connectViaProxy(ProxyConfig cfg, String host, int port, int timeoutMs) throws IOException, ProxyException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            try {
                socket.connect(new InetSocketAddress((String) cfg.host, cfg.port), timeoutMs);
            } catch (SocketTimeoutException e) {
                throw new ProxyException(2, "Proxy did not answer", e);
            } catch (IOException e) {
                throw new ProxyException(1, "Cannot reach proxy " + cfg, e);
            }
            socket.setSoTimeout(timeoutMs);
            try {
                socks5Handshake(socket, cfg, host, port);
            } catch (SocketTimeoutException e) {
                throw new ProxyException(2, "Proxy stopped answering", e);
            } catch (EOFException e) {
                throw new ProxyException(3, "Proxy closed the connection", e);
            }
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException | RuntimeException e2) {
            try {
                socket.close();
            } catch (IOException ignored) {}

            throw e2;
        }
    }

    public static void socks5Handshake(Socket socket, ProxyConfig cfg, String host, int port) throws IOException, ProxyException {
        OutputStream out = socket.getOutputStream();
        DataInputStream proxy = new DataInputStream(socket.getInputStream());
        boolean hasLogin = !((String) cfg.username).isEmpty();
        if (hasLogin) {
            out.write(new byte[]{});
        } else {
            out.write(new byte[]{});
        }
        out.flush();
        int ver = proxy.readUnsignedByte();
        int method = proxy.readUnsignedByte();
        if (ver != 5) {
            throw new ProxyException(3, "Not a SOCKS5 proxy", null);
        }
        if (method == 255) {
            throw new ProxyException(4, "Proxy needs a login", null);
        }
        if (method == 2) {
            if (!hasLogin) {
                throw new ProxyException(4, "Proxy needs a login", null);
            }
            Charset charset = StandardCharsets.UTF_8;
            byte[] userBytes = ((String) cfg.username).getBytes(charset);
            byte[] passBytes = ((String) cfg.password).getBytes(charset);
            if (userBytes.length > 255 || passBytes.length > 255) {
                throw new ProxyException(5, "Login too long", null);
            }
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
            throw new ProxyException(7, ErrorCodes.concat(method, "Unsupported SOCKS5 method "), null);
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(5);
        request.write(1);
        request.write(0);
        ByteArrayOutputStream address = new ByteArrayOutputStream();

        byte[] v4 = null;

        String[] parts = host.split("\\.", -1);

        if (parts.length == 4) {
            v4 = new byte[4];
            int i = 0;
            while (true) {
                if (i >= 4) {
                    break;
                }

                String part = parts[i];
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
            byte[] nameBytes = host.getBytes(StandardCharsets.UTF_8);
            if (nameBytes.length == 0 || nameBytes.length > 255) {
                throw new ProxyException(7, "Bad host name", null);
            }
            address.write(3);
            address.write(nameBytes.length);
            address.write(nameBytes);
        }
        request.write(address.toByteArray());
        request.write((port >> 8) & 255);
        request.write(port & 255);
        out.write(request.toByteArray());
        out.flush();
        int reVer = proxy.readUnsignedByte();
        int reply = proxy.readUnsignedByte();
        proxy.readUnsignedByte();
        int atyp = proxy.readUnsignedByte();
        if (reVer != 5) {
            throw new ProxyException(7, "Bad SOCKS5 reply", null);
        }
        int addrLen = atyp == 1 ? 4
                : atyp == 4 ? 16
                : atyp == 3 ? proxy.readUnsignedByte()
                : -1;
        if (addrLen < 0) {
            throw new ProxyException(7, "Bad SOCKS5 address type", null);
        }
        proxy.readFully(new byte[addrLen + 2]);
        if (reply != 0) {
            throw new ProxyException(6, "Proxy could not reach " + host + ":" + port + " (code " + reply + ")", null);
        }
    }

    public static Network findActiveNetwork() {
        int i;
        Context ctx = appContext;

        if (ctx == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService("connectivity");
            if (cm == null) {
                return null;
            }
            Network best = null;
            int bestScore = -1;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasCapability(12) && !caps.hasTransport(4)) {
                    int score = 0;
                    if (caps.hasCapability(16)) {
                        i = 2;
                    } else {
                        i = 0;
                    }

                    if (!caps.hasTransport(0)) {
                        i++;
                    }

                    score += i;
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

    public static DnsQuestion parseDnsQuery(byte[] data, int len) {
        if (data != null && len >= 12) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(data, 0, len);
                DnsQuestion question = new DnsQuestion();
                question.id = buffer.getShort(0) & 65535;
                int qdCount = buffer.getShort(4) & 65535;
                if (qdCount < 1) {
                    return null;
                }
                StringBuilder domain = new StringBuilder();
                int pos = 12;
                while (pos < len) {
                    int labelLen = data[pos] & 255;
                    if (labelLen == 0) {
                        pos++;
                        break;
                    }
                    if ((data[pos] & 192) == 192) {
                        pos += 2;
                        break;
                    }
                    pos++;
                    if (pos + labelLen > len) {
                        return null;
                    }
                    for (int i = 0; i < labelLen; i++) {
                        domain.append((char) (data[pos] & 255));
                        pos++;
                    }
                    domain.append('.');
                }
                if (domain.length() > 0 && domain.charAt(domain.length() - 1) == '.') {
                    domain.setLength(domain.length() - 1);
                }
                question.domain = domain.toString().toLowerCase(Locale.ROOT);
                if (pos + 4 <= len) {
                    question.qtype = ((data[pos] & 255) << 8) | (data[pos + 1] & 255);

                    pos += 4;
                }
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
            out.write(data[0]);
            out.write(data[1]);
            int flags = isBlocked ? 34179 : 34176;
            out.write(133);
            out.write(flags & 255);
            out.write(0);
            out.write(1);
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
            int questionLen = questionEnd <= len ? questionEnd : len;
            out.write(data, 12, questionLen - 12);
            if (!isBlocked) {
                out.write(192);
                out.write(12);
                if (q.qtype == 28) {
                    out.write(0);
                    out.write(28);
                    out.write(0);
                    out.write(1);
                    out.write(new byte[]{});
                    out.write(0);
                    out.write(16);
                    out.write(new byte[16]);
                } else {
                    out.write(0);
                    out.write(1);
                    out.write(0);
                    out.write(1);
                    out.write(new byte[]{});
                    out.write(0);
                    out.write(4);
                    out.write(new byte[]{});
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] buildDnsResponseNoAnswer(byte[] data, int len) {
        int i;
        DnsQuestion q = parseDnsQuery(data, len);
        if (q == null) {
            return null;
        }
        int qtype = q.qtype;

        if (qtype == 1) {
            i = 1;
        } else {
            i = 0;
        }

        boolean isA = i == 1;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data[0]);
            out.write(data[1]);
            out.write(133);
            out.write(128);
            out.write(0);
            out.write(1);
            out.write(0);
            out.write(isA ? 1 : 0);
            out.write(new byte[]{});
            int questionEnd = q.questionLength + 12;
            out.write(data, 12, Math.min(questionEnd, len) - 12);
            if (isA) {
                out.write(192);
                out.write(12);
                out.write(new byte[]{});
                out.write(new byte[]{});
                out.write(new byte[]{});
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getLanguageIndex() {
        LocaleListHolder tags;
        if (Build.VERSION.SDK_INT >= 33) {
            Object localeManager = AppLocaleManager.getLocaleManager();
            if (localeManager != null) {
                LocaleList frameworkLocales = LocaleApi.getApplicationLocales(localeManager);
                tags = new LocaleListHolder(new LocaleListWrapper(frameworkLocales));
            } else {
                tags = LocaleListHolder.EMPTY;
            }
        } else {
            tags = AppLocaleManager.currentLocales;
            if (tags == null) {
                tags = LocaleListHolder.EMPTY;
            }
        }
        LocaleListWrapper currentLocales = tags.locales;
        LocaleListWrapper currentLocales2 = tags.locales;
        if (currentLocales.localeList.isEmpty() || currentLocales2.localeList.get(0) == null) {
            return 0;
        }
        Locale currentLang = currentLocales2.localeList.get(0);
        String lang;
        if ("".equals(currentLang.getLanguage())) {
            lang = "";
        } else {
            lang = currentLang.getLanguage();
        }
        String langTag = currentLang.toLanguageTag();
        for (int i = 1; i < 14; i++) {
            if (LANGUAGE_TAGS[i].equalsIgnoreCase(langTag)) {
                return i;
            }
        }
        if ("".equals(lang)) {
            if (!"Hant".equals(currentLang.getScript()) && !"".equals(currentLang.getCountry())
                    && !"".equals(currentLang.getCountry())) {
                return 4;
            }
            return 5;
        }
        for (int i2 = 1; i2 < 14; i2++) {
            if (LANGUAGE_TAGS[i2].equals(lang)) {
                return i2;
            }
        }
        return 0;
    }

    public static void setAppLocale(int index) {
        LocaleListHolder forLanguageTags = LocaleListHolder.forLanguageTags(LANGUAGE_TAGS[index]);
        Objects.requireNonNull(forLanguageTags);
        if (Build.VERSION.SDK_INT >= 33) {
            Object localeManager = AppLocaleManager.getLocaleManager();
            if (localeManager != null) {
                LocaleApi.setApplicationLocales(localeManager,
                        LocaleList.forLanguageTags(forLanguageTags.locales.localeList.toLanguageTags()));
            }
            return;
        }
        if (!forLanguageTags.equals(AppLocaleManager.currentLocales)) {
            synchronized (AppLocaleManager.lock) {
                AppLocaleManager.currentLocales = forLanguageTags;
                AppLocaleManager.applyLocales();
            }
        }
    }

    public static String buildDebugReport(DebugContext ctx) {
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

    public static byte[] readFully(InputStream input, int size) throws IOException {
        byte[] bytes = new byte[size];
        int n = 0;
        while (n < size) {
            int count = input.read(bytes, n, size - n);
            if (count < 0) {
                Logger.error(ErrorCodes.concat(size, "Not enough bytes to read: "));
                return null;
            }
            n += count;
        }
        return bytes;
    }

    public static List<List<byte[]>> readStringArrays(Resources resources, int id) {
        if (id == 0) {
            return Collections.EMPTY_LIST;
        }
        TypedArray a = resources.obtainTypedArray(id);
        try {
            if (a.length() == 0) {
                return Collections.EMPTY_LIST;
            }
            ArrayList list = new ArrayList();
            if (a.getType(0) == 1) {
                for (int i = 0; i < a.length(); i++) {
                    int r = a.getResourceId(i, 0);
                    if (r != 0) {
                        String[] strArray = resources.getStringArray(r);
                        ArrayList decoded = new ArrayList();
                        for (String str : strArray) {
                            decoded.add(Base64.decode(str, 0));
                        }
                        list.add(decoded);
                    }
                }
            } else {
                String[] strArray = resources.getStringArray(id);
                ArrayList decoded = new ArrayList();
                for (String str : strArray) {
                    decoded.add(Base64.decode(str, 0));
                }
                list.add(decoded);
            }
            return list;
        } finally {
            a.recycle();
        }
    }

    public static void buildCidrs(int network, int prefix, CidrRange[] excluded, ArrayList<CidrRange> out) {
        boolean covered = false;
        boolean overlap = false;
        for (CidrRange e : excluded) {
            int ep = e.prefixLength;
            boolean z = true;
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
            int cmp = Math.min(ep, prefix);
            if (cmp == 0) {
                overlap = true;
            } else {
                int mask2 = (-1) << (32 - cmp);
                if ((e.address & mask2) != (network & mask2)) {
                    z = false;
                }
                if (z) {
                    overlap = true;
                }
            }
        }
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

    public static byte[] inflateStream(FileInputStream stream, int exact, int uncompressedSize) throws IOException {
        Inflater inflater = new Inflater();
        try {
            byte[] output = new byte[uncompressedSize];
            byte[] input = new byte[2048];
            int totalBytesRead = 0;
            int totalBytesWritten = 0;
            while (!inflater.finished() && !inflater.needsDictionary() && totalBytesRead < exact) {
                int bytesRead = stream.read(input);
                if (bytesRead < 0) {
                    throw new IllegalStateException("Invalid zip data. Stream ended after $totalBytesRead bytes. Expected "
                            + exact + " bytes");
                }
                inflater.setInput(input, 0, bytesRead);
                try {
                    int bytesWritten = inflater.inflate(output, totalBytesWritten, uncompressedSize - totalBytesWritten);
                    totalBytesWritten += bytesWritten;
                    totalBytesRead += bytesRead;
                } catch (DataFormatException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
            if (totalBytesRead != exact) {
                throw new IllegalStateException("Didn't read enough bytes during decompression. expected=" + exact
                        + " actual=" + totalBytesRead);
            }
            if (inflater.finished()) {
                return output;
            }
            throw new IllegalStateException("Inflater did not finish");
        } finally {
            inflater.end();
        }
    }

    public static int getProxyResultString(int status) {
        int i;
        switch (ErrorCodes.resultCodeOf(status)) {
            case 0:
                i = R.string.proxy_result_ok;
                break;
            case 1:
                i = R.string.proxy_result_not_running;
                break;
            case 2:
                i = R.string.proxy_result_timeout;
                break;
            case 3:
                i = R.string.proxy_result_not_a_proxy;
                break;
            case 4:
                i = R.string.proxy_result_login_required;
                break;
            case 5:
                i = R.string.proxy_result_login_failed;
                break;
            default:
                i = R.string.proxy_result_no_internet;
                break;
        }
        return i;
    }

    public static void showSplitTunnelDialog(Activity activity, SharedPreferences prefs, Executor executor, SplitTunnelLabels labels, Runnable onChanged) {
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_split_tunnel, null);
        TextView tvTitle = (TextView) content.findViewById(R.id.tv_split_title);
        TextView tvDesc = (TextView) content.findViewById(R.id.tv_split_desc);
        RadioGroup rgMode = (RadioGroup) content.findViewById(R.id.rg_routing_mode);
        RadioButton rbExclude = (RadioButton) content.findViewById(R.id.rb_mode_exclude);
        RadioButton rbInclude = (RadioButton) content.findViewById(R.id.rb_mode_include);
        EditText etSearch = (EditText) content.findViewById(R.id.et_search_apps);
        ProgressBar pbLoading = (ProgressBar) content.findViewById(R.id.pb_loading_apps);
        RecyclerView rvApps = (RecyclerView) content.findViewById(R.id.rv_split_apps);
        tvTitle.setText(labels.title);
        rbExclude.setText(labels.excludeLabel);
        rbInclude.setText(labels.includeLabel);

        rgMode.setVisibility(View.VISIBLE);

        rvApps.setLayoutManager(new LinearLayoutManager());
        AppsAdapter adapter = new AppsAdapter();
        rvApps.setAdapter(adapter);
        pbLoading.setVisibility(View.VISIBLE);

        HashSet excludedSet = SplitTunnelPrefs.copyOf(prefs.getStringSet(labels.excludedAppsKey, null));
        HashSet includedSet = SplitTunnelPrefs.copyOf(prefs.getStringSet(labels.includedAppsKey, null));
        final boolean[] include = {SplitTunnelPrefs.isIncludeMode(prefs, labels)};
        final boolean[] showSystem = {false};

        rbExclude.setChecked(!include[0]);
        rbInclude.setChecked(include[0]);
        tvDesc.setText(include[0] ? labels.includeDesc : labels.excludeDesc);
        rgMode.setOnCheckedChangeListener(new RoutingCheckedListener(include, showSystem, includedSet, excludedSet, adapter, tvDesc, labels));

        etSearch.addTextChangedListener(new SearchWatcher(0, adapter));
        CheckBox cbSystem = (CheckBox) content.findViewById(R.id.cb_show_system);
        adapter.showSystemApps = false;
        adapter.reload();
        cbSystem.setOnCheckedChangeListener(new CheckedListener(adapter, 0));

        Context appCtx = activity.getApplicationContext();
        executor.execute(new AppsLoadTask(appCtx, activity, pbLoading, adapter, include, includedSet, excludedSet, showSystem, cbSystem));
        DialogBuilder builder = DialogFactory.newBuilder(activity);
        ((DialogParams) builder.params).view = content;
        builder.setPositiveButton(R.string.routing_save, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialogHost dialog = builder.create();
        dialog.setOnDismissListener(new DismissListener(0, adapter));
        dialog.setOnShowListener(new RoutingShowListener(dialog, showSystem, adapter, include, includedSet, excludedSet, activity, labels, prefs, onChanged));
        dialog.show();
    }

    public static void showUnsupportedAndroidDialog(Activity activity, SharedPreferences prefs) {
        float f = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (f * 20.0F);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(1);
        wrap.setPadding(pad, pad / 2, pad, 0);

        TextView warning = new TextView(activity);
        Object obj = Build.VERSION.RELEASE;
        warning.setText(activity.getString(R.string.android_unsupported_body, obj));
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

        DialogBuilder builder = DialogFactory.newBuilder(activity);
        DialogParams params = (DialogParams) builder.params;
        params.icon = R.drawable.ic_dialog_warning;
        params.title = activity.getString(R.string.android_unsupported_title, obj);
        params.view = wrap;
        builder.setPositiveButton(R.string.battery_open_app_info, null);
        builder.setNeutralButton(R.string.battery_open_list, null);
        builder.setNegativeButton(R.string.battery_later, new LaterClickListener(prefs, 0, cb));
        AlertDialogHost dlg = builder.create();
        dlg.setOnShowListener(new ShowListener(dlg, prefs, cb, activity));
        dlg.show();
    }

    public static void saveUnsupportedAck(SharedPreferences prefs, boolean dontShowAgain) {
        if (!dontShowAgain) {
            return;
        }
        prefs.edit().putInt("android_unsupported_warning_ack_sdk", Build.VERSION.SDK_INT).apply();
    }

    public static void showCoexistDialog(Activity activity, CoexistCallback onOpenBatterySettings) {
        Object[] objArr = new Object[1];
        objArr[0] = "" + activity.getSharedPreferences("dns_prefs", 0).getInt("server_port", 5353);
        String portText = (String) objArr[0];
        DialogBuilder builder = DialogFactory.newBuilder(activity);
        DialogParams params = (DialogParams) builder.params;
        params.icon = R.drawable.ic_dialog_warning;
        builder.setTitle(R.string.coexist_guide_title);
        params.message = activity.getString(R.string.coexist_guide_body, objArr);
        builder.setPositiveButton(R.string.coexist_guide_copy, null);
        builder.setNegativeButton(R.string.coexist_guide_close, null);
        AlertDialogHost dlg = builder.create();
        dlg.setOnDismissListener(new DismissListener(2, onOpenBatterySettings));
        dlg.show();
        dlg.getButton(-1).setOnClickListener(new ButtonClickListener(activity, portText, 1, false));
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService("power");
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void openAppSettings(Activity activity) {
        try {
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.battery_settings_error, 1).show();
        }
    }

    public static CharSequence[] getLanguageNames(Activity activity) {
        String string = activity.getString(R.string.language_system);
        return new CharSequence[]{string, activity.getString(R.string.language_english), activity.getString(R.string.language_bengali), activity.getString(R.string.language_hindi), activity.getString(R.string.language_chinese_simplified), activity.getString(R.string.language_chinese_traditional), activity.getString(R.string.language_spanish), activity.getString(R.string.language_arabic), activity.getString(R.string.language_french), activity.getString(R.string.language_urdu), activity.getString(R.string.language_indonesian), activity.getString(R.string.language_portuguese), activity.getString(R.string.language_russian), activity.getString(R.string.language_japanese)};
    }

    public static byte[] deflate(byte[] bytes) throws IOException {
        Deflater deflater = new Deflater(1);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(output, deflater)) {
            out.write(bytes);
        } finally {
            deflater.end();
        }
        return output.toByteArray();
    }

    public static void writeShort(ByteArrayOutputStream stream, int value) throws IOException {
        writeLittleEndian(stream, value, 2);
    }

    public static void writeLittleEndian(ByteArrayOutputStream stream, long value, int size) throws IOException {
        byte[] bytes = new byte[size];
        int i = 0;
        while (i < size) {
            int i2 = i;
            i++;
            bytes[i2] = (byte) ((value >> (i2 * 8)) & 255L);
        }
        stream.write(bytes);
    }

    public static long readLittleEndianLong(InputStream input, int amount) throws IOException {
        byte[] bytes = readFully(input, amount);
        long j = 0;
        for (int i = 0; i < amount; i++) {
            j += (long) (bytes[i] & 255) << (i * 8);
        }
        return j;
    }

    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case 2:
                    depth++;
                    break;
                case 3:
                    depth--;
                    break;
            }
        }
    }

    public static FontResult parseFontFamily(XmlResourceParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        do {
            type = parser.next();
            if (type == 2) {
                break;
            }
        } while (type != 1);
        if (type != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        parser.require(2, null, "font-family");
        if (parser.getName().equals("font-family")) {
            TypedArray it = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY_ATTRS);

            String authority = it.getString(0);
            String providerPackage = it.getString(5);
            String query = it.getString(6);
            String systemQuery = it.getString(2);
            int certs = it.getResourceId(1, 0);
            int fetchStrategy = it.getInteger(3, 1);
            int fetchTimeout = it.getInteger(4, 500);
            String systemFontFamilyName = it.getString(7);
            it.recycle();
            if (authority == null || providerPackage == null) {
                List fonts = new ArrayList();
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (parser.getName().equals("font")) {
                            TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_ATTRS);

                            int weight = attributes.getInt(attributes.hasValue(8) ? 8 : 1, 400);
                            boolean italic = 1 == attributes.getInt(attributes.hasValue(6) ? 6 : 2, 0);
                            int ttcIndex = attributes.getInt(attributes.hasValue(9) ? 9 : 3, 0);
                            String fontVariationSetting = attributes.getString(attributes.hasValue(7) ? 7 : 4);
                            int resourceIndex = 0;
                            if (attributes.hasValue(5)) {
                                resourceIndex = 5;
                            }
                            int resourceId = attributes.getResourceId(resourceIndex, 0);
                            String filePath = attributes.getString(resourceIndex);
                            attributes.recycle();
                            while (parser.next() != 3) {
                                skipElement(parser);
                            }
                            fonts.add(new FontEntry(weight, ttcIndex, resourceId, filePath, fontVariationSetting, italic));
                        } else {
                            skipElement(parser);
                        }
                    }
                }
                if (fonts.isEmpty()) {
                    return null;
                }
                return new FontFamily((FontEntry[]) fonts.toArray(new FontEntry[0]));
            } else {
                List fetcherCertificates = readStringArrays(resources, certs);
                List fallbacks = new ArrayList();
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (parser.getName().equals("fallback")) {
                            TypedArray attributes2 = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FALLBACK_ATTRS);

                            FontQuery fallback;
                            try {
                                String str = attributes2.getString(0);
                                String fallbackPackage = attributes2.getString(1);
                                String fallbackCertificates = attributes2.getString(2);
                                if (str == null) {
                                    throw new XmlPullParserException("query attribute must be set in fallback element");
                                }
                                while (parser.next() != 3) {
                                    skipElement(parser);
                                }
                                fallback = new FontQuery(authority, providerPackage, str, fetcherCertificates, fallbackPackage, fallbackCertificates);
                            } catch (Throwable e) {
                                try {
                                    closeAttributes(attributes2);
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                                throw e;
                            }
                            closeAttributes(attributes2);
                            fallbacks.add(fallback);
                        } else {
                            skipElement(parser);
                        }
                    }
                }
                if (!fallbacks.isEmpty()) {
                    return new FontRequestResult(fallbacks, fetchStrategy, fetchTimeout, systemFontFamilyName);
                }
                if (query == null) {
                    Logger.warn("The provider font XML requires query attribute or fallback children.");
                    return null;
                }
                fallbacks.add(new FontQuery(authority, providerPackage, query, fetcherCertificates, null, null));
                if (systemQuery != null) {
                    fallbacks.add(new FontQuery(authority, providerPackage, systemQuery, fetcherCertificates, null, null));
                }
                return new FontRequestResult(fallbacks, fetchStrategy, fetchTimeout, systemFontFamilyName);
            }
        } else {
            skipElement(parser);
            return null;
        }
    }

    // Closes the attributes where TypedArray is closeable, otherwise recycles them.
    private static void closeAttributes(TypedArray array) {
        if (array instanceof AutoCloseable) {
            array.close();
        } else if (array instanceof ExecutorService) {
            ExecutorService service = (ExecutorService) array;
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    boolean interrupted = false;
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            array.recycle();
        }
    }

    public static long parseHttpDate(int limit, String value) {
        int pos = indexOfDelimiter(value, 0, limit, false);
        Matcher timeMatcher = DateRegexes.timePattern.matcher(value);
        int year = -1;
        int hour = -1;
        int dayOfMonth = -1;
        int month = -1;
        int minute = -1;
        int second = -1;
        while (pos < limit) {
            int end = indexOfDelimiter(value, pos + 1, limit, true);
            timeMatcher.region(pos, end);
            if (hour == -1 && timeMatcher.usePattern(DateRegexes.timePattern).matches()) {
                hour = Integer.parseInt(timeMatcher.group(1));
                minute = Integer.parseInt(timeMatcher.group(2));
                second = Integer.parseInt(timeMatcher.group(3));
            } else if (dayOfMonth == -1 && timeMatcher.usePattern(DateRegexes.dayPattern).matches()) {
                dayOfMonth = Integer.parseInt(timeMatcher.group(1));
            } else if (month != -1 || !timeMatcher.usePattern(DateRegexes.monthPattern).matches()) {
                if (year == -1 && timeMatcher.usePattern(DateRegexes.yearPattern).matches()) {
                    year = Integer.parseInt(timeMatcher.group(1));
                }
            } else {
                String monthString = timeMatcher.group(1);
                String lowerCase = monthString.toLowerCase(Locale.US);
                String monthPattern = DateRegexes.monthPattern.pattern();
                month = StringUtils.indexOfString(monthPattern, lowerCase, 0, false) / 4;
            }
            pos = indexOfDelimiter(value, end + 1, limit, false);
        }
        if (70 <= year && year < 100) {
            year += 1900;
        }
        if (year >= 0 && year < 70) {
            year += 2000;
        }
        if (!(year >= 1601)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(month != -1)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(1 <= dayOfMonth && dayOfMonth < 32)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(hour >= 0 && hour < 24)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(minute >= 0 && minute < 60)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(second >= 0 && second < 60)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else {
            Calendar calendar = new GregorianCalendar(HexUtils.UTC);
            calendar.setLenient(false);
            calendar.set(1, year);
            calendar.set(2, month - 1);
            calendar.set(5, dayOfMonth);
            calendar.set(11, hour);
            calendar.set(12, minute);
            calendar.set(13, second);
            calendar.set(14, 0);
            return calendar.getTimeInMillis();
        }
    }

    public static int indexOfDelimiter(String input, int startIndex, int endIndex, boolean isQuotedString) {
        int i = startIndex;
        while (i < endIndex) {
            char charAt = input.charAt(i);
            boolean isDelimiter = ((charAt >= ' ' || charAt == '\t') && charAt < 127 && !(('0' <= charAt && charAt < ':') || ('a' <= charAt && charAt < '{') || (('A' <= charAt && charAt < '[') || charAt == ':')));
            if (isDelimiter != (!isQuotedString)) {
                return i;
            }
            i++;
        }
        return endIndex;
    }

    public static final int hexValue(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        }
        if ('a' <= c && c < 'g') {
            return (c - 'a') + 10;
        }
        if ('A' <= c && c < 'G') {
            return (c - 'A') + 10;
        }
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    public static void checkNotNull(Object registry, String message) {
        if (registry == null) {
            throw new NullPointerException(message);
        }
    }

    public static float getEdgeDistance(EdgeEffect effect) {
        return Build.VERSION.SDK_INT >= 31 ? EdgeEffectApi31.getDistance(effect) : 0.0f;
    }

    public static float onPullEdge(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement);
        }
        effect.onPull(deltaDistance, displacement);
        return deltaDistance;
    }

    public static void setParentElevation(View view, ElevatedDrawable drawable) {
        ElevationOverlay overlay = drawable.drawableState.elevationOverlay;
        if (overlay != null && overlay.enabled) {
            ViewParent parent = view.getParent();
            float elevation = 0.0F;
            for (; parent instanceof View; parent = parent.getParent()) {
                elevation += ((View) parent).getElevation();
            }
            DrawableState state = drawable.drawableState;
            if (state.parentAbsoluteElevation != elevation) {
                state.parentAbsoluteElevation = elevation;
                drawable.updateZ();
            }
        }
    }

    public static boolean dispatchUnhandledKey(View view, KeyEvent evt) {
        if (Build.VERSION.SDK_INT < 28) {
            UnhandledKeyTracker manager = (UnhandledKeyTracker) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference current = null;
            if (manager == null) {
                manager = new UnhandledKeyTracker();
                manager.viewsWithListeners = null;
                manager.keyMap = null;
                manager.lastEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            Reference lastEvent = manager.lastEvent;
            if (lastEvent == null || lastEvent.get() != evt) {
                manager.lastEvent = new WeakReference<>(evt);
                if (manager.keyMap == null) {
                    manager.keyMap = new SparseArray<>();
                }
                SparseArray map = manager.keyMap;
                if (evt.getAction() == 1) {
                    int index = map.indexOfKey(evt.getKeyCode());
                    if (index >= 0) {
                        current = (WeakReference) map.valueAt(index);
                        map.removeAt(index);
                    }
                }
                if (current == null) {
                    current = (WeakReference) map.get(evt.getKeyCode());
                }
                if (current != null) {
                    View targetView = (View) current.get();
                    if (targetView != null && targetView.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) targetView.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int i = listeners.size() - 1;
                            if (i >= 0) {
                                listeners.get(i).getClass();
                                Logger.logUnhandledDispatch();
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static void showDebugInfo(MainActivity act, String title, String text) {
        Context dialogContext = new ContextThemeWrapper(act, R.style.Theme_DorsaZa_M3);
        TextView view = new TextView(dialogContext);
        view.setText(text);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextSize(11.0f);
        view.setTextIsSelectable(true);
        int pad = (int) (act.getResources().getDisplayMetrics().density * 24.0f);
        view.setPadding(pad, pad / 2, pad, 0);
        ScrollView container = new ScrollView(dialogContext);
        container.addView(view);
        DialogBuilder builder = DialogFactory.newBuilder(act);
        DialogParams params = (DialogParams) builder.params;
        params.title = title;
        params.view = container;
        builder.setPositiveButton(R.string.dev_copy, new CopyClickListener((Activity) act, (Object) title, (Object) text, 0));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    public static void installProfile(Context context, Executor executor, ProfileCallback callback, boolean isFromDiagnostics) {
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        AssetManager assets = applicationContext.getAssets();
        String apkName = new File(applicationInfo.sourceDir).getName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onResult(7, e);
            ProfileResultHandler.finish(context, false);
            return;
        }
        File filesDir = context.getFilesDir();
        if (!isFromDiagnostics) {
            File file = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
            boolean hasAlreadyWrittenProfileForThisInstall = false;
            if (file.exists()) {
                try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
                    hasAlreadyWrittenProfileForThisInstall = stream.readLong() == packageInfo.lastUpdateTime;
                } catch (IOException e) {
                    hasAlreadyWrittenProfileForThisInstall = false;
                }
                if (hasAlreadyWrittenProfileForThisInstall) {
                    callback.onResult(2, null);
                }
            }
            if (hasAlreadyWrittenProfileForThisInstall) {
                context.getPackageName();
                ProfileResultHandler.finish(context, false);
                return;
            }
        }
        context.getPackageName();
        byte[] magic = ProfileUtils.PROFILE_MAGIC;
        File targetFile = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
        ProfileWriter profileWriter = new ProfileWriter(assets, executor, callback, apkName, targetFile);
        byte[] dexChecksum = profileWriter.dexChecksum;
        boolean writeResult = false;
        attempt:
        {
            if (dexChecksum == null) {
                profileWriter.reportResult(3, Build.VERSION.SDK_INT);
                break attempt;
            }
            if (targetFile.exists()) {
                if (!targetFile.canWrite()) {
                    profileWriter.reportResult(4, null);
                    break attempt;
                }
            } else {
                try {
                    if (!targetFile.createNewFile()) {
                        profileWriter.reportResult(4, null);
                        break attempt;
                    }
                } catch (IOException e) {
                    profileWriter.reportResult(4, null);
                    break attempt;
                }
            }
            profileWriter.supportsAot = true;

            // Read the baseline profile shipped in the assets.
            FileInputStream inputStream;
            try {
                inputStream = profileWriter.openProfileAsset(assets, "dexopt/baseline.prof");
            } catch (FileNotFoundException e) {
                callback.onResult(6, e);
                inputStream = null;
            } catch (IOException e) {
                callback.onResult(7, e);
                inputStream = null;
            }
            if (inputStream != null) {
                ProfileClass[] profileClasses;
                try {
                    if (!Arrays.equals(magic, readFully(inputStream, 4))) {
                        throw new IllegalStateException("Invalid magic");
                    }
                    profileClasses = ProfileUtils.readProfile(inputStream, readFully(inputStream, 4), profileWriter.dexName);
                } catch (IOException e) {
                    callback.onResult(7, e);
                    profileClasses = null;
                } catch (IllegalStateException e) {
                    callback.onResult(8, e);
                    profileClasses = null;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        callback.onResult(7, e);
                    }
                }
                profileWriter.profileClasses = profileClasses;
            }

            // Apply the profile metadata where the platform reads it.
            ProfileClass[] profileClasses2 = profileWriter.profileClasses;
            if (profileClasses2 != null) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 31 || sdk == 24 || sdk == 25) {
                    try (FileInputStream metaStream = profileWriter.openProfileAsset(assets, "dexopt/baseline.profm")) {
                        if (metaStream != null) {
                            if (!Arrays.equals(ProfileUtils.PROFILE_META_MAGIC, readFully(metaStream, 4))) {
                                throw new IllegalStateException("Invalid magic");
                            }
                            profileWriter.profileClasses = ProfileUtils.readMetaProfile(metaStream, readFully(metaStream, 4), dexChecksum, profileClasses2);
                        }
                    } catch (FileNotFoundException e) {
                        callback.onResult(9, e);
                    } catch (IOException e) {
                        callback.onResult(7, e);
                    } catch (IllegalStateException e) {
                        profileWriter.profileClasses = null;
                        callback.onResult(8, e);
                    }
                }
            }

            // Serialize the profile for the device.
            ProfileCallback writerCallback = profileWriter.callback;
            ProfileClass[] profileClasses3 = profileWriter.profileClasses;
            byte[] version = profileWriter.dexChecksum;
            if (profileClasses3 != null && version != null) {
                if (!profileWriter.supportsAot) {
                    Logger.error("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                    return;
                }
                try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
                    bout.write(magic);
                    bout.write(version);
                    if (!ProfileUtils.writeProfile(bout, version, profileClasses3)) {
                        writerCallback.onResult(5, null);
                        profileWriter.profileClasses = null;
                    } else {
                        profileWriter.compressedProfile = bout.toByteArray();
                    }
                } catch (IOException e) {
                    writerCallback.onResult(7, e);
                } catch (IllegalStateException e) {
                    writerCallback.onResult(8, e);
                }
                profileWriter.profileClasses = null;
            }

            // Write the serialized profile to the target file under a lock.
            byte[] compressedProfile = profileWriter.compressedProfile;
            if (compressedProfile != null) {
                if (!profileWriter.supportsAot) {
                    Logger.error("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                    return;
                }
                try {
                    try (InputStream in = new ByteArrayInputStream(compressedProfile);
                         FileOutputStream fileOutputStream = new FileOutputStream(profileWriter.targetFile);
                         FileChannel channel = fileOutputStream.getChannel();
                         FileLock lock = channel.tryLock()) {
                        if (lock == null || !lock.isValid()) {
                            throw new IOException("Unable to acquire a lock on the underlying file channel.");
                        }
                        byte[] buffer = new byte[512];
                        while (true) {
                            int read = in.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                        profileWriter.reportResult(1, null);
                    }
                    writeResult = true;
                } catch (FileNotFoundException e) {
                    profileWriter.reportResult(6, e);
                } catch (IOException e) {
                    profileWriter.reportResult(7, e);
                } finally {
                    profileWriter.compressedProfile = null;
                    profileWriter.profileClasses = null;
                }
            }
            if (writeResult) {
                writeProfileMarker(packageInfo, filesDir);
            }
        }
        ProfileResultHandler.finish(context, writeResult && isFromDiagnostics);
    }

    public static void buildTrie(long nodeOffset, DataBuffer node, int byteStringOffset, ArrayList byteStrings, int fromIndex, int toIndex, ArrayList indexes) {
        if (fromIndex >= toIndex) {
            Logger.warn("Failed requirement.");
            return;
        }
        for (int i = fromIndex; i < toIndex; i++) {
            if (((TrieEntry) byteStrings.get(i)).size() < byteStringOffset) {
                Logger.warn("Failed requirement.");
                return;
            }
        }
        TrieEntry from = (TrieEntry) byteStrings.get(fromIndex);
        TrieEntry to = (TrieEntry) byteStrings.get(toIndex - 1);
        int prefixIndex;
        if (byteStringOffset == from.size()) {
            prefixIndex = ((Number) indexes.get(fromIndex)).intValue();
            fromIndex++;
            from = (TrieEntry) byteStrings.get(fromIndex);
        } else {
            prefixIndex = -1;
        }
        if (from.getByte(byteStringOffset) != to.getByte(byteStringOffset)) {
            // Select node: one branch per distinct byte at this offset.
            int selectChoiceCount = 1;
            for (int i = fromIndex + 1; i < toIndex; i++) {
                if (((TrieEntry) byteStrings.get(i - 1)).getByte(byteStringOffset) != ((TrieEntry) byteStrings.get(i)).getByte(byteStringOffset)) {
                    selectChoiceCount++;
                }
            }
            long childNodesOffset = node.size / 4L + nodeOffset + 2L + selectChoiceCount * 2;
            node.writeInt(selectChoiceCount);
            node.writeInt(prefixIndex);
            for (int i = fromIndex; i < toIndex; i++) {
                byte rangeByte = ((TrieEntry) byteStrings.get(i)).getByte(byteStringOffset);
                if (i == fromIndex || rangeByte != ((TrieEntry) byteStrings.get(i - 1)).getByte(byteStringOffset)) {
                    node.writeInt(rangeByte & 255);
                }
            }
            DataBuffer childNodes = new DataBuffer();
            int rangeStart = fromIndex;
            while (rangeStart < toIndex) {
                byte rangeByte = ((TrieEntry) byteStrings.get(rangeStart)).getByte(byteStringOffset);
                int rangeEnd = toIndex;
                for (int i = rangeStart + 1; i < toIndex; i++) {
                    if (rangeByte != ((TrieEntry) byteStrings.get(i)).getByte(byteStringOffset)) {
                        rangeEnd = i;
                        break;
                    }
                }
                if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == ((TrieEntry) byteStrings.get(rangeStart)).size()) {
                    node.writeInt(((Number) indexes.get(rangeStart)).intValue());
                } else {
                    node.writeInt((int) (childNodes.size / 4L + childNodesOffset) * -1);
                    buildTrie(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, rangeStart, rangeEnd, indexes);
                }
                rangeStart = rangeEnd;
            }
            node.writeAll(childNodes);
            return;
        }
        // Scan node: bytes shared by all entries in the range.
        int scanByteCount = 0;
        int max = Math.min(from.size(), to.size());
        for (int i = byteStringOffset; i < max && from.getByte(i) == to.getByte(i); i++) {
            scanByteCount++;
        }
        long childNodesOffset = node.size / 4L + nodeOffset + 2L + scanByteCount + 1L;
        node.writeInt(-scanByteCount);
        node.writeInt(prefixIndex);
        int scanEnd = byteStringOffset + scanByteCount;
        for (int i = byteStringOffset; i < scanEnd; i++) {
            node.writeInt(from.getByte(i) & 255);
        }
        if (fromIndex + 1 == toIndex) {
            if (scanEnd == ((TrieEntry) byteStrings.get(fromIndex)).size()) {
                node.writeInt(((Number) indexes.get(fromIndex)).intValue());
                return;
            }
            Logger.error("Check failed.");
            return;
        }
        DataBuffer childNodes = new DataBuffer();
        node.writeInt((int) (childNodes.size / 4L + childNodesOffset) * -1);
        buildTrie(childNodesOffset, childNodes, scanEnd, byteStrings, fromIndex, toIndex, indexes);
        node.writeAll(childNodes);
    }

    public static void writeProfileMarker(PackageInfo packageInfo, File dir) {
        File lastUpdateTimeFile = new File(dir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (DataOutputStream lastUpdateTime = new DataOutputStream(new FileOutputStream(lastUpdateTimeFile))) {
            lastUpdateTime.writeLong(packageInfo.lastUpdateTime);
        } catch (IOException e) {
        }
    }

    public static boolean dispatchKeyEvent(KeyEventComponent component, View view, Window.Callback callback, KeyEvent event) {
        boolean handled = false;
        if (component != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                return component.superDispatchKeyEvent(event);
            }
            boolean result = true;
            if (callback instanceof Activity) {
                Activity activity = (Activity) callback;
                activity.onUserInteraction();
                Window win = activity.getWindow();
                if (win.hasFeature(8)) {
                    ActionBar actionBar = activity.getActionBar();
                    if (event.getKeyCode() == 82 && actionBar != null) {
                        if (!menuMethodResolved) {
                            try {
                                onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                            } catch (NoSuchMethodException e) {
                                // The action bar has no menu key hook.
                            }
                            menuMethodResolved = true;
                        }
                        Method method = onMenuKeyEventMethod;
                        if (method != null) {
                            try {
                                Object ret = method.invoke(actionBar, event);
                                if (ret != null) {
                                    handled = (Boolean) ret;
                                }
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                // Treated as not handled.
                            }
                        }
                        if (handled) {
                            return true;
                        }
                    }
                }
                if (!win.superDispatchKeyEvent(event)) {
                    View decorView = win.getDecorView();
                    if (!KeyEventHelper.dispatchToView(decorView, event)) {
                        result = event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null,
                                activity);
                    }
                }
                return result;
            }
            if (callback instanceof Dialog) {
                Dialog dialog = (Dialog) callback;
                if (!dialogListenerResolved) {
                    try {
                        Field f = Dialog.class.getDeclaredField("mOnKeyListener");
                        dialogKeyListenerField = f;
                        f.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                        // The dialog has no key listener field.
                    }
                    dialogListenerResolved = true;
                }
                Field field = dialogKeyListenerField;
                DialogInterface.OnKeyListener onKeyListener;
                if (field != null) {
                    try {
                        onKeyListener = (DialogInterface.OnKeyListener) field.get(dialog);
                    } catch (IllegalAccessException e2) {
                        onKeyListener = null;
                    }
                } else {
                    onKeyListener = null;
                }
                if (onKeyListener == null || !onKeyListener.onKey(dialog, event.getKeyCode(), event)) {
                    Window win = dialog.getWindow();
                    if (!win.superDispatchKeyEvent(event)) {
                        View decorView = win.getDecorView();
                        if (!KeyEventHelper.dispatchToView(decorView, event)) {
                            result = event.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : null,
                                    dialog);
                        }
                    }
                }
                return result;
            }
            if (view != null && KeyEventHelper.dispatchToView(view, event) || component.superDispatchKeyEvent(event)) {
                return true;
            }
        }
        return false;
    }

    public long getDefaultValue() {
        return -1L;
    }

    public static boolean isSourceMatch(MotionEvent event, int source) {
        return (event.getSource() & source) == source;
    }

    public static final Object[] toObjectArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result = new Object[size];
                int i = 0;
                while (true) {
                    int next = i + 1;
                    result[i] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        int newSize = next * 3 + 1 >>> 1;
                        if (newSize <= next) {
                            newSize = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newSize);
                    } else if (!iterator.hasNext()) {
                        return Arrays.copyOf(result, next);
                    }
                    i = next;
                }
            }
        }
        return EMPTY_OBJECTS;
    }

    public static final Object[] toTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        int i = 0;
        if (size == 0) {
            if (array.length > 0) {
                array[0] = null;
                return array;
            }
        } else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result;
                if (size <= array.length) {
                    result = array;
                } else {
                    result = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                }
                while (true) {
                    int next = i + 1;
                    result[i] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        int newSize = next * 3 + 1 >>> 1;
                        if (newSize <= next) {
                            newSize = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newSize);
                    } else if (!iterator.hasNext()) {
                        if (result == array) {
                            array[next] = null;
                            return array;
                        }
                        return Arrays.copyOf(result, next);
                    }
                    i = next;
                }
            }
            if (array.length > 0) {
                array[0] = null;
            }
        }
        return array;
    }

    public static void setClickListener(MainActivity mainActivity, int id, Runnable runnable) {
        View viewFindViewById = mainActivity.findViewById(id);
        if (viewFindViewById != null) {
            viewFindViewById.setOnClickListener(new RunnableClickListener(4, runnable));
        }
    }

    public static DialogFactory createFactory(int type) {
        if (type == 1) {
            return new AlternateDialogFactory();
        }
        return new DefaultDialogFactory();
    }

    public abstract Snapshot currentState();

    public abstract List filterByName(List items, String name);

    public abstract boolean replaceEntry(Key key, Listener expected, Listener update);

    public abstract boolean matchesPair(Key key, Object expected, Object update);

    public abstract boolean canHandle(Key key, Event event);

    public abstract void onEvent(Payload payload);

    public abstract void onThreadBound(Listener listener, Thread thread);

    public abstract void onPairChanged(Listener first, Listener second);
}
