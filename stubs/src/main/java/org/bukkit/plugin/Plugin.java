// Stand-in for the Bukkit API, not the real Bukkit.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    PluginDescriptionFile getDescription();
}
