/*
 * Answers protection questions from a YAML configuration, reading keys on every call. Prevent and
 * spawn keys may be overridden under worlds.<world>; transformation keys are global only, and any
 * missing key means allowed.
 */
package org.bralevan.axoutils.modules.protection

import org.bukkit.configuration.file.FileConfiguration

class ProtectionConfig(private val config: FileConfiguration) {
    
    fun isEnabled(): Boolean = config.getBoolean("enabled", true)
    
    fun isPrevented(path: String, world: String? = null): Boolean {
        if (world != null) {
            val worldPath = "worlds.$world.prevent.$path"
            // A present world key wins even when false, so a global true with a world false allows
            // it in that world.
            if (config.contains(worldPath)) return config.getBoolean(worldPath)
        }
        return config.getBoolean("prevent.$path", false)
    }
    
    fun isSpawnBlocked(entityType: String, world: String? = null): Boolean {
        if (world != null) {
            val worldPath = "worlds.$world.spawn.$entityType"
            if (config.contains(worldPath)) return config.getBoolean(worldPath)
        }
        return config.getBoolean("spawn.$entityType", false)
    }
    
    fun isTransformationBlocked(type: String): Boolean {
        return config.getBoolean("transformations.$type", false)
    }
}
