package com.elverel.core.search.entity;

import com.elverel.core.entity.BaseEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * One queued search index change: the object (entityType plus objectId) and the operation to
 * apply. DynamicInsert and DynamicUpdate write only non-null or changed columns, so column
 * defaults can fill unset fields such as attempts.
 */
@Entity
@Table(name = "pending_search_updates")
@DynamicInsert
@DynamicUpdate
public class PendingSearchUpdateEntity extends BaseEntity implements Serializable {

    /**
     * Stored by name, so renaming a constant breaks existing rows, while reordering is harmless.
     */
    public enum EntityType {
        DataConnection,
        Datasource,
        Favorite,
        Project,
        View,
        Workbook,
        SystemUser,
        User,
        Group,
        Site,
        Domain
    }

    /**
     * Stored by name like EntityType, so constants must keep their names.
     */
    public enum IndexOperation {
        Update,
        UpdateChildren,
        DeleteNonRecursive,
        Delete,
        UpdateGroupUserCount
    }

    private Integer m_id;
    private Integer m_lockVersion;
    private Integer m_attemptsCount;

    private EntityType m_entityType;
    private IndexOperation m_operation;
    private Integer m_objectId;

    /**
     * Ids come from pending_search_updates_id_seq, and poll hands out items in id order.
     */
    @Id
    @SequenceGenerator(name="PendingSearchUpdateGen", sequenceName="pending_search_updates_id_seq")
    @GeneratedValue(generator="PendingSearchUpdateGen")
    public Integer getId() {
        return m_id;
    }

    public void setId(Integer id) {
        this.m_id = id;
    }

    /**
     * Identifies record version for concurrency
     */
    @Version
    @Column(name = "lock_version")
    public Integer getLockVersion() {
        return m_lockVersion;
    }

    /**
     * This is an internal setter so Hibernate can manage the optimistic locking flag.
     * @param lockVersion The version number for the record
     */
    protected void setLockVersion(Integer lockVersion) {
        this.m_lockVersion = lockVersion;
    }

    /**
     * attemptsCount used instead of an error flag,
     * so that items are retried until they reach the maximum number of attempts.
     * */
    @Column(name = "attempts")
    public Integer getAttemptsCount() {
        return m_attemptsCount;
    }

    /**
     * Allow hibernate or code to set in-memory value for attemptsCount
     * @param attemptsCount How many times we tried to re-send item to indexer
     */
    public void setAttemptsCount(Integer attemptsCount) {
        this.m_attemptsCount = attemptsCount;
    }

    @Enumerated(EnumType.STRING)
    @Column(name = "entity_type")
    public EntityType getEntityType() {
        return m_entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.m_entityType = entityType;
    }

    @Enumerated(EnumType.STRING)
    public IndexOperation getOperation() {
        return m_operation;
    }

    public void setOperation(IndexOperation operation) {
        this.m_operation = operation;
    }

    @Column(name = "object_id")
    public Integer getObjectId() {
        return m_objectId;
    }

    public void setObjectId(Integer objectId) {
        this.m_objectId = objectId;
    }
}
