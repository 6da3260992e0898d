package com.elverel.domain.user.standin;

import com.elverel.domain.user.ISystemUserService;
import com.elverel.domain.user.IUserPref;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for the larger server's system user service, whose code cannot be had: it answers a user's language and
 * locale preference from the {@code language_id} and {@code locale_id} of the user's {@code system_users} row.
 */
public class SystemUserServiceStandIn implements ISystemUserService {

    private final JdbcTemplate m_jdbc;

    public SystemUserServiceStandIn(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    /** @return the preference of the user's row (either part may be null), or null when there is no such row */
    @Override
    public IUserPref getUserPref(int systemUserId) {
        List<IUserPref> prefs = m_jdbc.query("SELECT language_id, locale_id FROM system_users WHERE id = ?",
                                             (rs, row) -> pref(rs.getString("language_id"), rs.getString("locale_id")),
                                             systemUserId);
        return prefs.isEmpty() ? null : prefs.get(0);
    }

    private static IUserPref pref(String languageId, String localeId) {
        return new IUserPref() {
            @Override
            public String getLanguageId() {
                return languageId;
            }

            @Override
            public String getLocaleId() {
                return localeId;
            }
        };
    }
}
