/*
 * Stand-in for the host library's plugin activator: publishes every plugin folder found in the
 * repositories that the given properties name to a new JPF plugin manager.
 */
package com.tandbergtv.metadatamanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.standard.StandardPluginLocation;

public class JPFActivator {

    private static final String PLUGINS_REPOSITORIES = "org.java.plugin.boot.pluginsRepositories";

    private PluginManager pluginManager;

    /**
     * Reads the comma-separated repository folders; each folder in them that holds a plugin
     * manifest is published.
     */
    public void start(Properties properties) throws Exception {
        pluginManager = ObjectFactory.newInstance().createManager();
        List<PluginLocation> locations = new ArrayList<PluginLocation>();
        for (String repository : properties.getProperty(PLUGINS_REPOSITORIES, "").split(",")) {
            File[] folders = new File(repository.trim()).listFiles(File::isDirectory);
            if (folders == null) {
                continue;
            }
            for (File folder : folders) {
                PluginLocation location = StandardPluginLocation.create(folder);
                if (location != null) {
                    locations.add(location);
                }
            }
        }
        pluginManager.publishPlugins(locations.toArray(new PluginLocation[0]));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
