/*
 * Orders kits by id using plain, case-sensitive string comparison.
 */
package org.bralevan.axoutils.modules.kit

private class KitIdComparator : Comparator<Kit> {
    override fun compare(a: Kit, b: Kit): Int =
        compareValues(a.id, b.id)
}
