/*
 * Wraps a system user's int id in a value type whose equality, hash and text all come from that
 * int alone.
 */
package com.elverel.domain.user;

/**
 * Typed id of a system user.
 */
public final class SystemUserId {
    private final int m_id;

    private SystemUserId(int id) {
        m_id = id;
    }

    public static SystemUserId unsafeFromInt(int id) {
        return new SystemUserId(id);
    }

    public int unsafeToInt() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null, so equals(null) returns false.
        return o instanceof SystemUserId && ((SystemUserId) o).m_id == m_id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(m_id);
    }

    @Override
    public String toString() {
        return String.valueOf(m_id);
    }
}
