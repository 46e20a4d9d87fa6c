/*
 * Holds a kit service, player, menu builder and configuration so that each (slot, kit) invocation
 * is passed unchanged to placeKit.
 */
package org.bralevan.axoutils.modules.kit

import org.bralevan.axoutils.core.menu.MenuBuilder
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player

private class PlaceKitSecond(
    private val service: KitService,
    private val player: Player,
    private val gui: MenuBuilder,
    private val cfg: YamlConfiguration,
) : (Int, Kit) -> Unit {
    override fun invoke(slot: Int, kit: Kit) {
        service.placeKit(player, gui, cfg, slot, kit)
    }
}
