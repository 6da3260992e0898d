package com.elverel.domain.user.auth;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

/**
 * The addresses a request came through: the client first, then the proxies.
 */
public class RemoteIPChain {
    private final List<InetAddress> m_addresses;

    public RemoteIPChain(List<InetAddress> addresses) {
        // A read-only view, not a copy: changes the caller later makes to the list still show
        // through.
        m_addresses = Collections.unmodifiableList(addresses);
    }

    public List<InetAddress> getAddresses() {
        return m_addresses;
    }
}
