/*
 * An empty listener used only as the registration target for the grave event.
 */
package org.bralevan.axoutils.modules.death

import org.bukkit.event.Listener

internal class GraveEventBridge : Listener
