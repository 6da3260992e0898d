/*
 * Around-advice closure that calls GlobalSettingService.getSettings_aroundBody6 with the target
 * from args[0] and the captured settings list.
 */
package com.elverel.core.configuration;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;

public class GlobalSettingService$AjcClosure7 extends AroundClosure {
   public GlobalSettingService$AjcClosure7(Object[] state) {
      super(state);
   }

   public Object run(Object[] args) {
      Object[] state = this.state;
      return GlobalSettingService.getSettings_aroundBody6((GlobalSettingService)args[0], (List)state[1]);
   }
}
