package com.elverel.domain.content.standin;

import com.elverel.core.encryption.EncryptedKeychainColumnItem;
import com.elverel.core.encryption.IEncryptedAttributesService;
import com.elverel.core.encryption.IEncryptedKeychainColumnItem;
import com.elverel.domain.content.IEncryptionProperty;
import com.elverel.domain.content.IReencryptable;
import com.elverel.domain.user.auth.EncryptedAttribute;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stand-in for one of the larger server's content services that keep encrypted keychains (data sources, flows,
 * workbooks, ...), whose code cannot be had: it re-encrypts the {@code keychain} column of one table of the workgroup
 * database ({@code id}, {@code asset_key_id}, {@code keychain}; see config/workgroup.sql).
 */
public class ReencryptableKeychainTable implements IReencryptable {

    private final String                      m_table;
    private final JdbcTemplate                m_jdbc;
    private final IEncryptedAttributesService m_encryptedAttributesService;

    public ReencryptableKeychainTable(String table, @Qualifier("workgroupDataSource") DataSource dataSource,
                                      IEncryptedAttributesService encryptedAttributesService) {
        m_table = table;
        m_jdbc = new JdbcTemplate(dataSource);
        m_encryptedAttributesService = encryptedAttributesService;
    }

    /**
     * Re-encrypts the keychains that are not under the target key, batchSize rows at a time in the order of their ids;
     * a row that cannot be decrypted is left as it is.
     *
     * @return the number of rows updated
     */
    @Override
    public int reencryptEncryptedKeychains(int batchSize, IEncryptionProperty encryptTo) {
        int updated = 0;
        int lastId = Integer.MIN_VALUE;
        List<IEncryptedKeychainColumnItem> batch;
        do {
            batch = m_jdbc.query("SELECT id, asset_key_id, keychain FROM " + m_table + " WHERE keychain IS NOT NULL"
                                 + " AND asset_key_id IS DISTINCT FROM ? AND id > ? ORDER BY id LIMIT ?",
                                 (rs, row) -> new EncryptedKeychainColumnItem(rs.getInt("id"), new EncryptedAttribute(
                                         (Integer) rs.getObject("asset_key_id"), rs.getString("keychain"))),
                                 encryptTo.getEncryptToKeyId(), lastId, batchSize);
            if (batch.isEmpty()) {
                break;
            }
            m_encryptedAttributesService.reencryptKeychainList(batch, encryptTo);
            for (IEncryptedKeychainColumnItem item : batch) {
                if (item.hasUpdate()) {
                    EncryptedAttribute keychain = item.getNewEncryptedAttribute();
                    updated += m_jdbc.update("UPDATE " + m_table + " SET keychain = ?, asset_key_id = ? WHERE id = ?",
                                             keychain.getEncryptedText(), keychain.getAssetKeyId(), item.getId());
                }
            }
            lastId = batch.get(batch.size() - 1).getId();
        } while (batch.size() == batchSize);
        return updated;
    }
}
