/*
 * Around-advice closure that calls GlobalSettingService.setBoolean_aroundBody8 with the target
 * from args[0] and a captured user and setting. The boxed flag is unboxed via Conversions; the
 * closure then returns null.
 */
package com.elverel.core.configuration;

import com.elverel.domain.user.IAuthenticatedUser;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GlobalSettingService$AjcClosure9 extends AroundClosure {
   public GlobalSettingService$AjcClosure9(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      GlobalSettingService.setBoolean_aroundBody8((GlobalSettingService)args[0], (IAuthenticatedUser)state[1], (GlobalSetting.Setting)state[2], Conversions.booleanValue(state[3]));
      return null;
   }
}
