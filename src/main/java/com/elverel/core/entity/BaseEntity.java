/*
 * Gives entities created_at and updated_at timestamps, mapped through the annotated getters and
 * stamped by JPA lifecycle callbacks just before insert and update.
 */
package com.elverel.core.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Base of the entities with created_at and updated_at columns (property access).
 */
@MappedSuperclass
public abstract class BaseEntity {
	private Date m_createdAt;
	private Date m_updatedAt;

	@Column(name = "created_at")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedAt() {
		return m_createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		m_createdAt = createdAt;
	}

	@Column(name = "updated_at")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getUpdatedAt() {
		return m_updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		m_updatedAt = updatedAt;
	}

	@PrePersist
	protected void onPrePersist() {
		// One instant for both fields, so a new row starts with equal timestamps; values set
		// earlier are overwritten.
		Date now = new Date();
		m_createdAt = now;
		m_updatedAt = now;
	}

	@PreUpdate
	protected void onPreUpdate() {
		// created_at keeps its loaded value; only updated_at moves.
		m_updatedAt = new Date();
	}
}
