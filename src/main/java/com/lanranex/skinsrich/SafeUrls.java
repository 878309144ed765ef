/*
 * Decides whether a URL may be fetched. The URL must parse, use http or https in any case, have a
 * host, and every address that host resolves to must lie outside the loopback, local, private and
 * multicast ranges.
 */
package com.lanranex.skinsrich;

import java.net.InetAddress;
import java.net.URI;

/** URL checks for everything the mod downloads on behalf of a player (SSRF guard). */
public final class SafeUrls {

    private SafeUrls() {}

    /**
     * True only for an http or https URL whose host resolves, and resolves only to public
     * addresses: loopback, any-local, link-local, site-local (10/8, 172.16/12, 192.168/16),
     * multicast and IPv6 unique-local (fc00::/7) are refused. A malformed URL, another scheme, no
     * host or a host that does not resolve gives false.
     */
    public static boolean isPublicHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (uri.getHost() == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
                return false;
            // Every resolved address is checked, so a single private address among public ones
            // refuses the whole URL. Any failure in parsing or lookup falls to the catch and gives
            // false.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                byte[] raw = address.getAddress();
                // The last test covers IPv6 unique-local addresses. Masking with 0xFE clears the
                // lowest bit of the first byte, so both fc and fd give 0xFC; fd12::1 has first
                // byte 0xFD and is refused.
                if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress() || address.isMulticastAddress()
                        || (raw.length == 16 && (raw[0] & 0xFE) == 0xFC))
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
