/*
 * Stores a named jail location: world name, coordinates and facing angles.
 */
package org.bralevan.axoutils.modules.moderation

data class Jail(val name: String, val world: String, val x: Double, val y: Double, val z: Double, val yaw: Float, val pitch: Float)
