package com.elverel.core.util;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LUIDValidator {
  private static final Log LOGGER = LogFactory.getLog(LUIDValidator.class);

  /**
   * Method to parse possible LUID string or other UUIDs
   * @param luid String containing presumably LUID or some other UUID
   * @return UUID is parsing is successful null if not valid LUID
   */
  public static UUID parseLuid(String luid) {

    UUID uuid = null;
    if(luid == null) {
      return null;
    }
    try {
      uuid = UUID.fromString(luid);

      // UUID.fromString also accepts non-canonical forms, such as short groups like "1-2-3-4-5",
      // which it pads. Only input already in the canonical 8-4-4-4-12 form (any letter case)
      // survives this round-trip comparison.
      if(uuid.toString().equalsIgnoreCase(luid)){
        return uuid;
      } else {
        LOGGER.debug(String.format("Canot parse luid. String: '%s' in order to be accepted need to be transformed to: '%s'." +
            " Only string LUID that does not require transformation is accepted.",
            luid.toLowerCase(), uuid.toString().toLowerCase()));
        return null;
      }
    } catch (IllegalArgumentException ia) {
      LOGGER.debug("Cannot parse LUID: '" + luid + "'", ia);
      return null;
    }
  }
}
