/*
 * Stamps the current time as the updated-at value of one pending search update, through the
 * service's DAO. The service submits it to its thread pool, so the write happens off the caller's
 * thread.
 */
package com.elverel.core.search.impl;

import java.util.Date;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * HeartbeatRunnable keeps a pending search update alive.
 */
class HeartbeatRunnable implements Runnable
{
    final PendingSearchItemsService m_service;
    private final int m_pendingUpdateId;

    HeartbeatRunnable(final PendingSearchItemsService service, final int pendingUpdateId)
    {
        m_service = service;
        m_pendingUpdateId = pendingUpdateId;
    }

    @Override
    @Transactional(rollbackFor = Exception.class,
                   propagation = Propagation.REQUIRED)
    public void run()
    {
        // The id is fixed at construction, so each runnable touches only one row.
        m_service.m_pendingSearchUpdateDao.setUpdatedAt(m_pendingUpdateId, new Date());
    }
}
