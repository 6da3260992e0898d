/*
 * Around-advice closure that calls GlobalSettingService.getString_aroundBody4 with the target from
 * args[0] and the setting and string captured in state.
 */
package com.elverel.core.configuration;

import org.aspectj.runtime.internal.AroundClosure;

public class GlobalSettingService$AjcClosure5 extends AroundClosure {
   public GlobalSettingService$AjcClosure5(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return GlobalSettingService.getString_aroundBody4((GlobalSettingService)args[0], (GlobalSetting.Setting)state[1], (String)state[2]);
   }
}
