/*
 * Holds the property key that selects the revision file store type, its two accepted values, and
 * the key for the filesystem root. The Type enum pairs each variant with a friendly name equal to
 * the matching value string.
 */
package com.elverel.core.configuration;

public final class RevisionFilestoreConfig {
   public static final String TYPE_KEY = "revisionfilestore.type";
   public static final String TDFS_TYPE_VALUE = "tdfs";
   public static final String FILESYSTEM_TYPE_VALUE = "filesystem";
   public static final String FILESYSTEM_ROOT_KEY = "revisionfilestore.filesystem.root";

   public static enum Type {
      TDFS("tdfs"),
      FILE_SYSTEM("filesystem");

      private final String m_friendlyName;

      private Type(String friendlyName) {
         this.m_friendlyName = friendlyName;
      }

      public String getFriendlyName() {
         return this.m_friendlyName;
      }
   }
}
