// Stand-in of the Paper API: what plugin.yml says about a plug-in.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getMainClass();

    String getVersion();

    String getDescription();

    List<String> getAuthors();

    List<String> getPluginDependencies();

    List<String> getPluginSoftDependencies();

    List<String> getLoadBeforePlugins();

    String getAPIVersion();

    String getWebsite();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
