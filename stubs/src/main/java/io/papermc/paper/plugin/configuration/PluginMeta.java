// Stand-in of the Paper API: what plugin.yml says about a plug-in.
package io.papermc.paper.plugin.configuration;


public interface PluginMeta {
    String getName();

    String getVersion();
}
