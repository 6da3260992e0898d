/*
 * AspectJ around-closure that, when proceeded, invokes the
 * recoverUnexecutedPendingUpdates_aroundBody0 body on the service passed in args[0] and returns
 * null.
 */
package com.elverel.core.search.impl;

import org.aspectj.runtime.internal.AroundClosure;

public class PendingSearchItemsService$AjcClosure1 extends AroundClosure {

public PendingSearchItemsService$AjcClosure1(java.lang.Object[] args) {
    super(args);
}

public java.lang.Object run(java.lang.Object[] args) {
    PendingSearchItemsService.recoverUnexecutedPendingUpdates_aroundBody0((com.elverel.core.search.impl.PendingSearchItemsService) args[0]);
    return null;
}
}
