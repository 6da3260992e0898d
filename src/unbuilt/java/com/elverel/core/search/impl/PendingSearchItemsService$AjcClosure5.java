/*
 * AspectJ around-closure for deletePendingUpdate_aroundBody4. It runs that body on the service in
 * args[0] with the int unboxed from captured state[1], and returns null.
 */
package com.elverel.core.search.impl;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PendingSearchItemsService$AjcClosure5 extends AroundClosure {

public PendingSearchItemsService$AjcClosure5(java.lang.Object[] args) {
    super(args);
}

public java.lang.Object run(java.lang.Object[] args) {
    java.lang.Object[] state = super.state;
    PendingSearchItemsService.deletePendingUpdate_aroundBody4((com.elverel.core.search.impl.PendingSearchItemsService) args[0], Conversions.intValue(state[1]));
    return null;
}
}
