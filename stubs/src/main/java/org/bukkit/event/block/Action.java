// Stand-in of the Paper API.
package org.bukkit.event.block;

public enum Action {
}
