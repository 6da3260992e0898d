/*
 * AspectJ around-closure for createPendingUpdate_aroundBody2. The target comes from args[0], while
 * the entity type, the operation and an int (unboxed by Conversions.intValue) come from the
 * captured state array at indexes 1 to 3.
 */
package com.elverel.core.search.impl;

import com.elverel.domain.search.IPendingSearchUpdate;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PendingSearchItemsService$AjcClosure3 extends AroundClosure {

public PendingSearchItemsService$AjcClosure3(java.lang.Object[] args) {
    super(args);
}

public java.lang.Object run(java.lang.Object[] args) {
    java.lang.Object[] state = super.state;
    return PendingSearchItemsService.createPendingUpdate_aroundBody2((com.elverel.core.search.impl.PendingSearchItemsService) args[0], (IPendingSearchUpdate.SearchIndexEntityType) state[1], (IPendingSearchUpdate.IndexOperation) state[2], Conversions.intValue(state[3]));
}
}
