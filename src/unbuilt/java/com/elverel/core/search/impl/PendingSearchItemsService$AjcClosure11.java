/*
 * AspectJ around-closure for deleteFailedItems_aroundBody10. It runs that body on the service in
 * args[0] and boxes its int result with Conversions.intObject, since run must return an Object.
 */
package com.elverel.core.search.impl;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PendingSearchItemsService$AjcClosure11 extends AroundClosure {

public PendingSearchItemsService$AjcClosure11(java.lang.Object[] args) {
    super(args);
}

public java.lang.Object run(java.lang.Object[] args) {
    return Conversions.intObject(PendingSearchItemsService.deleteFailedItems_aroundBody10((com.elverel.core.search.impl.PendingSearchItemsService) args[0]));
}
}
