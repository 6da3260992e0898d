/*
 * Supplies the time zone used for the GUI, resolved once and then cached in a volatile field.
 * Resolution tries the wgserver.timezone setting from IApp, then the machine's default zone, then
 * UTC. Any step that yields an unrecognized zone falls through to the next. IApp is optional;
 * without it the configured step is skipped. setGUITimeZoneToUTC overwrites the cached value under
 * the same lock that guards resolution.
 */
package com.elverel.core.configuration;

import com.google.common.base.Strings;

import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeZoneSupportService {
   private volatile TimeZone m_guiTimeZone;
   private Log m_logger;
   @Autowired(
      required = false
   )
   IApp m_app;

   public TimeZoneSupportService() {
      this.m_guiTimeZone = null;
      this.m_logger = LogFactory.getLog(this.getClass());
   }

   public TimeZone getGUITimeZone() {
      // The unlocked read is the fast path once a zone is cached; volatile makes a zone stored by
      // another thread visible here.
      return this.m_guiTimeZone != null?this.m_guiTimeZone:this.getGUITimeZoneSynched();
   }

   private synchronized TimeZone getGUITimeZoneSynched() {
      // Re-checked under the lock because another thread may have resolved the zone while this one
      // waited.
      if (this.m_guiTimeZone != null) {
         return this.m_guiTimeZone;
      } else {
         String tzConfigString = this.m_app != null?this.m_app.getString("wgserver.timezone"):null;
         TimeZone tz;
         if (!Strings.isNullOrEmpty(tzConfigString)) {
            TimeZone configuredTz = this.getTimeZoneFromString(tzConfigString);
            if (configuredTz != null) {
               this.m_guiTimeZone = configuredTz;
               return configuredTz;
            }

            // An unrecognized configured value is logged and is not cached, so resolution
            // continues with the machine zone.
            this.m_logger.error("Could not interpret wgserver.timezone config setting, " + tzConfigString + ". Machine time zone will be used, instead.");
         }

         String machineTimeZoneID = this.getMachineTimeZoneID();
         tz = this.getTimeZoneFromString(machineTimeZoneID);
         if (tz != null) {
            this.m_guiTimeZone = tz;
            return tz;
         } else {
            // Reached only when the machine's own zone ID is also rejected by
            // getTimeZoneFromString.
            tz = this.getTimeZoneFromString("UTC");
            this.m_guiTimeZone = tz;
            return tz;
         }
      }
   }

   public synchronized void setGUITimeZoneToUTC() {
      this.m_guiTimeZone = this.getTimeZoneFromString("UTC");
   }

   private TimeZone getTimeZoneFromString(String zoneString) {
      // Null or empty input yields null without a lookup; an input of exactly "GMT" is accepted,
      // while any other input that comes back as GMT yields null.
      if (zoneString != null && !zoneString.isEmpty()) {
         TimeZone tz = TimeZone.getTimeZone(zoneString);
         // TimeZone.getTimeZone falls back to GMT for unknown IDs
         return "GMT".equals(tz.getID()) && !"GMT".equals(zoneString)?null:tz;
      } else {
         return null;
      }
   }

   private synchronized String getMachineTimeZoneID() {
      return TimeZone.getDefault().getID();
   }
}
