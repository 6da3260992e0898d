/*
 * AspectJ around-closure for getPendingSearchUpdateEntity_aroundBody8. It calls that body on the
 * service in args[0] with the int unboxed from captured state[1] and the Date in state[2], and
 * returns its result.
 */
package com.elverel.core.search.impl;

import java.util.Date;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PendingSearchItemsService$AjcClosure9 extends AroundClosure {

public PendingSearchItemsService$AjcClosure9(java.lang.Object[] args) {
    super(args);
}

public java.lang.Object run(java.lang.Object[] args) {
    java.lang.Object[] state = super.state;
    return PendingSearchItemsService.getPendingSearchUpdateEntity_aroundBody8((com.elverel.core.search.impl.PendingSearchItemsService) args[0], Conversions.intValue(state[1]), (Date) state[2]);
}
}
