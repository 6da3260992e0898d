/*
 * Callback that receives the Path of a configuration file reported as reloaded.
 */
package com.elverel.core.configuration;

import java.nio.file.Path;

public interface IConfigReloadListener {
   void configFileReloaded(Path configFile);
}
