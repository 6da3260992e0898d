/*
 * Reads language_prefs and local_names through their DAOs inside a TransactionTemplate. Sample
 * rows are inserted first, and the transaction is marked rollback-only at the end, so the rows
 * never persist. The template also rolls back when the callback throws, so a failed assertion
 * leaves nothing behind either.
 */
package com.elverel.core.localization.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.ServerContext;
import com.elverel.core.localization.LanguagePref;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Language data read from language_prefs and local_names; the rows are inserted in a transaction that rolls back.
 */
class LanguageDaoTest {

    @Test
    void languageRowsAreRead() {
        JdbcTemplate jdbc = ServerContext.jdbc();
        ILanguagePrefsDao prefs = ServerContext.bean(ILanguagePrefsDao.class);
        ILocalNameDao names = ServerContext.bean(ILocalNameDao.class);
        new TransactionTemplate(ServerContext.bean(PlatformTransactionManager.class)).executeWithoutResult(s -> {
            // Columns are positional. The fourth value (2 for de, 1 for en) is what findAll's
            // order follows, as the assertion below shows.
            jdbc.update("INSERT INTO language_prefs VALUES ('de', 'de_DE', 'Deutsch', 2, NULL), ('en', 'en_US', 'English', 1, NULL)");
            jdbc.update("INSERT INTO local_names VALUES (-1, 'de', 'default', 'project', 'Standard')");

            List<String> ids = prefs.findAll().stream().map(LanguagePref::getLanguageId).collect(Collectors.toList());
            // retainAll drops any other rows already in the table and keeps the relative order of
            // the two inserted ones.
            ids.retainAll(Arrays.asList("de", "en"));
            assertEquals(Arrays.asList("en", "de"), ids);
            // The lookup ignores case ("DE" finds "de") and returns null for a null code.
            assertEquals("Deutsch", prefs.findByLanguageCode("DE").getDisplayName());
            assertNull(prefs.findByLanguageCode(null));

            // The inserted row is picked out by its id of -1, and its 'de' language column comes
            // back as Locale.GERMAN.
            LocalName name = names.findAll().stream().filter(n -> n.getId() == -1).findFirst().get();
            assertEquals(Locale.GERMAN, name.getLocale());
            assertEquals("Standard", name.getLocalName());
            // Marking rollback-only at the very end lets every query above see the uncommitted
            // rows.
            s.setRollbackOnly();
        });
    }
}
