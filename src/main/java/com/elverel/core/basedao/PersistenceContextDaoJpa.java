/*
 * Exposes two transaction-level operations on the "workgroup" persistence unit. One flushes
 * pending entity changes to the database, and the other runs a native SQL statement that defers
 * all deferrable constraint checks until commit.
 */
package com.elverel.core.basedao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class PersistenceContextDaoJpa implements IPersistenceContextDao {
	@PersistenceContext(unitName="workgroup")
	private EntityManager m_entityManager;

	@Override
	public void flush() {
		m_entityManager.flush();
	}

	@Override
	public void deferConstraints() {
		Query query = m_entityManager.createNativeQuery("SET CONSTRAINTS ALL DEFERRED;");
		query.executeUpdate();
	}
}
