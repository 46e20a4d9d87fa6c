// Stand-in of the Paper API.
package org.bukkit.event.inventory;

public enum DragType { SINGLE, EVEN }
