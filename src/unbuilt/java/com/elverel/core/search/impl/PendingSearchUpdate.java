/*
 * Read-only adapter that exposes a PendingSearchUpdateEntity through IPendingSearchUpdate,
 * translating the entity's own type and operation enums into the interface's constants on every
 * call. Nothing is cached, so each getter reads the wrapped entity afresh. toString and hashCode
 * inherit any exception the translations throw.
 */
package com.elverel.core.search.impl;

import com.google.common.base.Objects;
import com.elverel.core.search.entity.PendingSearchUpdateEntity;
import com.elverel.domain.search.IPendingSearchUpdate;

import java.util.Date;

import org.apache.commons.lang.NotImplementedException;

public class PendingSearchUpdate implements IPendingSearchUpdate {
    @Override
    public int getId() { return m_entity.getId(); }

    @Override
    public SearchIndexEntityType getEntityType() {
        // An entity type with no case here reaches the default and throws NotImplementedException,
        // which also breaks toString and hashCode. A null type makes the switch itself throw
        // NullPointerException.
        switch (m_entity.getEntityType()) {
            case DataConnection:
                return SearchIndexEntityType.DATA_CONNECTION;

            case Datasource:
                return SearchIndexEntityType.DATASOURCE;

            case Favorite:
                return SearchIndexEntityType.FAVORITE;

            case Project:
                return SearchIndexEntityType.PROJECT;

            case View:
                return SearchIndexEntityType.VIEW;

            case Workbook:
                return SearchIndexEntityType.WORKBOOK;

            case SystemUser:
                return SearchIndexEntityType.SYSTEM_USER;

            case User:
                return SearchIndexEntityType.USER;

            case Group:
                return SearchIndexEntityType.GROUP;

            case Site:
                return SearchIndexEntityType.SITE;

            case Domain:
                return SearchIndexEntityType.DOMAIN;

            default:
                throw new NotImplementedException("Unknown EntityType: " + m_entity.getEntityType());
        }
    }

    @Override
    public IndexOperation getOperation() {
        // Same rule as the entity type: an unmapped operation throws NotImplementedException, and
        // a null one throws NullPointerException.
        switch(m_entity.getOperation()) {
            case Update:
                return IndexOperation.UPDATE;

            case UpdateChildren:
                return IndexOperation.UPDATE_CHILDREN;

            case DeleteNonRecursive:
                return IndexOperation.DELETE_NON_RECURSIVE;

            case Delete:
                return IndexOperation.DELETE;

            case UpdateGroupUserCount:
                return IndexOperation.UPDATE_GROUP_USER_COUNT;

            default:
                throw new NotImplementedException("Unknown Operation: " + m_entity.getOperation());
        }
    }

    @Override
    public int getObjectId() { return m_entity.getObjectId(); }

    @Override
    public String toString() {
        return "PendingSearchUpdate " +
                "- Id: " + getId() + ", " +
                "EntityType: " + getEntityType() + ", " +
                "Operation: " + getOperation() + ", " +
                "ObjectId: " + getObjectId();
    }

    @Override
    public int hashCode() {
        // The id and operation are left out, so two updates for the same entity type and object id
        // get equal hashes, e.g. a DELETE and an UPDATE of view 42. equals is not overridden, so
        // instances still compare by identity.
        return Objects.hashCode(this.getEntityType(), this.getObjectId());
    }

    // --------------------------------------------------------------------------------------------
    // Public
    // --------------------------------------------------------------------------------------------

    public Date getCreatedAt() {
        return m_entity.getCreatedAt();
    }

    /**
     * The entity is stored without a null check; a null one surfaces as NullPointerException on
     * the first getter call.
     */
    public PendingSearchUpdate(PendingSearchUpdateEntity entity) {
        m_entity = entity;
    }

    // --------------------------------------------------------------------------------------------
    // Private
    // --------------------------------------------------------------------------------------------

    // Members

    /* * private PendingSearchUpdate.m_entity -- The wrapped entity */
    private final PendingSearchUpdateEntity m_entity;
}
