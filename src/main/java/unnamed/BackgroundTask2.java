package unnamed;

import android.database.Cursor;
import android.os.Handler;

import com.dorsaza.dns.psbdx.service.DnsVpnService;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Runs one of several jobs picked by type; owner, subject and payload are cast to a different
 * class in each case, so they must match the type given.
 */
public final class BackgroundTask2 implements Runnable {
    public final int type;
    public Object owner;
    public Object subject;
    public Object payload;

    public BackgroundTask2(Object owner, Object subject, Object payload, int type) {
        this.type = type;
        this.owner = owner;
        this.subject = subject;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                // Any failure drops only this query, and no reply is written.
                try {
                    PacketInfo pi = (PacketInfo) this.subject;
                    byte[] dnsPayload = new byte[pi.length];
                    // The DNS message starts at pi.offset inside the raw packet, and only
                    // pi.length bytes are copied.
                    System.arraycopy((byte[]) this.payload, pi.offset, dnsPayload, 0, dnsPayload.length);
                    // Each address is four IPv4 bytes. & 255 turns each signed byte into 0-255, so
                    // (byte) -64 prints as 192.
                    String clientIp = (pi.srcIp[0] & 255) + "." + (pi.srcIp[1] & 255) + "." + (pi.srcIp[2] & 255) + "." + (pi.srcIp[3] & 255);
                    String serverIp = (pi.dstIp[0] & 255) + "." + (pi.dstIp[1] & 255) + "." + (pi.dstIp[2] & 255) + "." + (pi.dstIp[3] & 255);
                    byte[] response = ((DnsVpnService) ((TaskRunnable) this.owner).target).queryHandler.resolve(dnsPayload, dnsPayload.length, clientIp, pi.srcPort, serverIp, pi.dstPort);
                    // The answer is dropped if the service stopped or the tunnel output went away
                    // during the lookup.
                    if (response != null && ((DnsVpnService) ((TaskRunnable) this.owner).target).running && ((DnsVpnService) ((TaskRunnable) this.owner).target).tunOutput != null) {
                        byte[] ipPacket = PacketBuilder.build(pi, response);
                        // Other threads share tunOutput; the lock keeps each packet's write and
                        // flush together.
                        synchronized (((DnsVpnService) ((TaskRunnable) this.owner).target).tunOutput) {
                            ((DnsVpnService) ((TaskRunnable) this.owner).target).tunOutput.write(ipPacket);
                            ((DnsVpnService) ((TaskRunnable) this.owner).target).tunOutput.flush();
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                FilterSource source = new FilterSource((String) this.subject, (String) this.payload, true);
                MainActivity activity = (MainActivity) ((ActionDialogListener) this.owner).target;
                activity.database.addSource(source);
                // The UI update is posted to the activity's handler only after the filter is
                // stored.
                activity.mainHandler.post(new SwitchRunnable(21, this));
                break;
            }
            case 2: {
                AppDatabase appCfg = ((MainActivity) this.owner).database;
                String ip = ((ClientEntry) this.subject).address;
                ArrayList logs = new ArrayList();
                // Holding appCfg stops schema setup and the read from interleaving with other code
                // that locks it. The inner lock on the same monitor is reentrant.
                synchronized (appCfg) {
                    synchronized (appCfg) {
                        appCfg.ensureSchema(appCfg.getWritableDatabase());
                    }
                    // Returns the newest 200 rows for this client.
                    Cursor cursor = appCfg.getReadableDatabase().rawQuery("SELECT * FROM query_logs WHERE client_ip = ? ORDER BY timestamp DESC LIMIT ?", new String[]{ip, String.valueOf(200)});
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            LogEntry entry = new LogEntry();
                            cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                            entry.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                            entry.domain = cursor.getString(cursor.getColumnIndexOrThrow("domain"));
                            entry.queryType = cursor.getString(cursor.getColumnIndexOrThrow("query_type"));
                            entry.status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
                            entry.responseTimeMs = cursor.getLong(cursor.getColumnIndexOrThrow("response_time"));
                            entry.upstream = cursor.getString(cursor.getColumnIndexOrThrow("upstream"));
                            entry.clientIp = cursor.getString(cursor.getColumnIndexOrThrow("client_ip"));
                            logs.add(entry);
                        }
                        cursor.close();
                    }
                }
                ((MainActivity) this.owner).runOnUiThread(new BackgroundTask(this, 0, logs));
                break;
            }
            case 3: {
                // The mode is read on this thread and handed back to the activity through
                // runOnUiThread.
                int mode = ActivityUtils.detectProxyMode((ProxySetupActivity) this.owner, (ProxyConfig) this.subject);
                ((ProxySetupActivity) this.owner).runOnUiThread(new DownloadFinishedTask(this, mode, 5));
                break;
            }
            case 4: {
                PacketRelay relay = (PacketRelay) this.owner;
                PacketInfo pi = (PacketInfo) this.subject;
                byte[] dnsPayload = (byte[]) this.payload;
                // Only RuntimeException is caught, and it drops this query.
                try {
                    int qEnd = NetworkUtils.questionEnd(dnsPayload, dnsPayload.length);
                    // questionEnd is the offset just past QTYPE and QCLASS, or negative. So qEnd-4
                    // and qEnd-3 hold QTYPE: 0x00 0x1C gives 28 (AAAA), and 1 is A.
                    int qType = qEnd < 0 ? -1 : (dnsPayload[qEnd - 4] & 255) << 8 | (dnsPayload[qEnd - 3] & 255);
                    byte[] response;
                    if (qType == 28 && relay.enabled) {
                        // Answer AAAA queries with an empty response built from the question.
                        qEnd = NetworkUtils.questionEnd(dnsPayload, dnsPayload.length);
                        if (qEnd < 0) {
                            response = null;
                        } else {
                            // The reply keeps only the 12-byte header and the question.
                            response = Arrays.copyOf(dnsPayload, qEnd);
                            // Sets QR and keeps the opcode and RD (mask 0x79); AA and TC are
                            // cleared.
                            response[2] = (byte) (128 | response[2] & 255 & 121);
                            // Sets RA with RCODE 0 (no error).
                            response[3] = -128;

                            // ANCOUNT, NSCOUNT and ARCOUNT become 0, while QDCOUNT at bytes 4-5
                            // stays.
                            for (int i = 6; i < 12; ++i) {
                                response[i] = 0;
                            }
                        }
                    } else {
                        String clientIp = PacketRelay.ipToString(PacketRelay.getInt(pi.srcIp, 0));
                        String serverIp = PacketRelay.ipToString(PacketRelay.getInt(pi.dstIp, 0));
                        response = relay.dnsRouter.resolve(dnsPayload, dnsPayload.length, clientIp, pi.srcPort, serverIp, pi.dstPort);
                        // Successful A lookups are cached under the lower-cased query name.
                        if (response != null && qType == 1) {
                            MultiTypeWrapper cache = relay.hostNames;
                            qEnd = NetworkUtils.questionEnd(dnsPayload, dnsPayload.length);
                            String domain;
                            if (qEnd < 0) {
                                domain = null;
                            } else {
                                // Read the length-prefixed labels of the queried name.
                                StringBuilder sb = new StringBuilder();

                                for (int pos = 12; pos < qEnd - 4; ++pos) {
                                    int len = dnsPayload[pos] & 255;
                                    if (len == 0) {
                                        break;
                                    }

                                    if (sb.length() > 0) {
                                        sb.append('.');
                                    }

                                    ++pos;

                                    for (int i = 1; i <= len; ++i) {
                                        sb.append((char) (dnsPayload[pos++] & 255));
                                    }

                                    // Steps back so that the loop's ++pos lands on the next length
                                    // byte.
                                    --pos;
                                }

                                domain = sb.toString().toLowerCase(Locale.ROOT);
                            }

                            cache.cacheEntries(domain, NetworkUtils.toEntries(response, response.length));
                        }
                    }

                    // No reply is written once the relay is stopped.
                    if (response != null && !relay.stopped) {
                        byte[] ipPacket = PacketBuilder.build(pi, response);
                        relay.writeToTun(ipPacket);
                    }
                } catch (RuntimeException ignored) {
                }
                break;
            }
            default: {
                Socket sock = (Socket) this.subject;

                try {
                    // The socket is closed in every case once handling ends.
                    WebShieldProxy.handleClient((WebShieldProxy) this.owner, sock, (ConnectionRequest) this.payload);
                } catch (IOException | RuntimeException ignored) {
                } finally {
                    try {
                        sock.close();
                    } catch (IOException ignored) {
                    }

                }
            }
        }

    }

}
