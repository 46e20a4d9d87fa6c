/*
 * Sorts strings by integer value; unparseable strings count as Int.MAX_VALUE, so they sort last.
 */
package org.bralevan.axoutils.modules.kit

private class NumericStringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.toIntOrNull() ?: Int.MAX_VALUE, b.toIntOrNull() ?: Int.MAX_VALUE)
}
