/*
 * Marks a position in the kit menus by menu id and page.
 */
package org.bralevan.axoutils.modules.kit

data class KitMenuLocation(val menuId: String, val page: Int)
