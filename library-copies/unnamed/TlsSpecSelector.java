/*
 * Chooses, over repeated calls, which TlsSpec from an ordered list to apply to an SSLSocket. Each
 * call resumes at nextCandidate, takes the first spec the socket is compatible with, and moves
 * nextCandidate past it, so a later call on the same selector tries the next spec. It records
 * whether a later compatible spec remains, narrows the socket's enabled protocols and cipher
 * suites to the chosen spec, and appends TLS_FALLBACK_SCSV when fallbackEnabled is set. When no
 * compatible spec is left, it throws UnknownServiceException.
 */
package unnamed;

import java.net.UnknownServiceException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

public final class TlsSpecSelector {
    /**
     * The index where the next scan starts; it advances only when a compatible spec is found.
     */
    public int nextCandidate;
    /**
     * True when some spec after the one last chosen is also compatible with that socket.
     */
    public boolean hasMoreSpecs;
    /**
     * Read on each call: when true, the fallback signalling suite is appended, and the value
     * appears in the error message.
     */
    public boolean fallbackEnabled;
    public final List connectionSpecs;

    public TlsSpecSelector(List list) {
        // Throws NullPointerException for a null list here rather than on first use.
        list.getClass();
        this.connectionSpecs = list;
    }

    /**
     * Picks the next spec the socket supports and applies its protocols and cipher suites to the socket.
     */
    public final TlsSpec configureSecureSocket(SSLSocket socket) throws UnknownServiceException {
        int candidate = this.nextCandidate;
        List list = this.connectionSpecs;
        int size = list.size();
        TlsSpec tlsSpec;
        // A linear scan from nextCandidate. For example, with specs [A, B, C], nextCandidate 0, A
        // incompatible and B compatible, it picks B and sets nextCandidate to 2.
        while (true) {
            if (candidate >= size) {
                tlsSpec = null;
                break;
            }
            tlsSpec = (TlsSpec) list.get(candidate);
            if (tlsSpec.isCompatible(socket)) {
                this.nextCandidate = candidate + 1;
                break;
            }
            candidate++;
        }
        if (tlsSpec != null) {
            int next = this.nextCandidate;
            int size2 = list.size();
            boolean hasMore;
            // Looks ahead without moving nextCandidate; in the example above, hasMoreSpecs becomes
            // whether C is compatible.
            while (true) {
                if (next >= size2) {
                    hasMore = false;
                    break;
                }
                if (((TlsSpec) list.get(next)).isCompatible(socket)) {
                    hasMore = true;
                    break;
                }
                next++;
            }
            this.hasMoreSpecs = hasMore;
            boolean isFallback = this.fallbackEnabled;
            String[] specVersions = tlsSpec.tlsVersions;
            String[] specCipherSuites = tlsSpec.cipherSuites;
            String[] cipherSuites;
            // The spec's suites restrict the socket's enabled suites through HexUtils.intersect
            // with cipherSuiteOrder; a null list in the spec keeps every enabled suite.
            if (specCipherSuites != null) {
                String[] enabledCipherSuites = socket.getEnabledCipherSuites();
                enabledCipherSuites.getClass();
                cipherSuites = HexUtils.intersect(enabledCipherSuites, specCipherSuites, Comparators.cipherSuiteOrder);
            } else {
                cipherSuites = socket.getEnabledCipherSuites();
            }
            String[] tlsVersions;
            // The same narrowing for protocol versions, using OrderComparator.DEFAULT; a null list
            // keeps the enabled protocols.
            if (specVersions != null) {
                String[] enabledProtocols = socket.getEnabledProtocols();
                enabledProtocols.getClass();
                tlsVersions = HexUtils.intersect(enabledProtocols, specVersions, OrderComparator.DEFAULT);
            } else {
                tlsVersions = socket.getEnabledProtocols();
            }
            String[] supportedCipherSuites = socket.getSupportedCipherSuites();
            supportedCipherSuites.getClass();
            StringComparator c = Comparators.cipherSuiteOrder;
            int length = supportedCipherSuites.length;
            int fallbackIndex = 0;
            // Searches the supported suites, not the enabled ones, for TLS_FALLBACK_SCSV with the
            // cipher-suite comparator; -1 means the socket does not support it.
            while (true) {
                if (fallbackIndex >= length) {
                    fallbackIndex = -1;
                    break;
                } else if (c.compare(supportedCipherSuites[fallbackIndex], "TLS_FALLBACK_SCSV") == 0) {
                    break;
                } else {
                    fallbackIndex++;
                }
            }
            // Appended as the last element, so enabled [X, Y] becomes [X, Y, TLS_FALLBACK_SCSV].
            // Nothing is added when the suite is unsupported or fallback is off.
            if (isFallback && fallbackIndex != -1) {
                cipherSuites.getClass();
                String fallbackSuite = supportedCipherSuites[fallbackIndex];
                fallbackSuite.getClass();
                cipherSuites = Arrays.copyOf(cipherSuites, cipherSuites.length + 1);
                cipherSuites[cipherSuites.length - 1] = fallbackSuite;
            }
            // Builds a new spec from the chosen spec's flags and passes it copies of the computed
            // arrays.
            TlsSpecBuilder builder = new TlsSpecBuilder(0);
            builder.isTls = tlsSpec.isTls;
            builder.cipherSuites = specCipherSuites;
            builder.tlsVersions = specVersions;
            builder.supportsTlsExtensions = tlsSpec.supportsTlsExtensions;
            cipherSuites.getClass();
            builder.cipherSuites(Arrays.copyOf(cipherSuites, cipherSuites.length));
            tlsVersions.getClass();
            builder.tlsVersions(Arrays.copyOf(tlsVersions, tlsVersions.length));
            TlsSpec spec2 = builder.build();
            // Each list is applied to the socket only when the built spec exposes it as non-null.
            if (spec2.tlsVersionList() != null) {
                socket.setEnabledProtocols(spec2.tlsVersions);
            }
            if (spec2.cipherSuiteList() != null) {
                socket.setEnabledCipherSuites(spec2.cipherSuites);
            }
            // Returns the entry from the list, not the built spec.
            return tlsSpec;
        }
        // No compatible spec remains from nextCandidate onward. nextCandidate is left unchanged,
        // so another call with a socket of the same support fails the same way.
        boolean fallback = this.fallbackEnabled;
        String modes = String.valueOf(list);
        String[] enabledProtocols = socket.getEnabledProtocols();
        enabledProtocols.getClass();
        String arrays = Arrays.toString(enabledProtocols);
        arrays.getClass();
        throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + fallback + ", modes=" + modes + ", supported protocols=" + arrays);
    }
}
