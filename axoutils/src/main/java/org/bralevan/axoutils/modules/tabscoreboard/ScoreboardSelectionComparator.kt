package org.bralevan.axoutils.modules.tabscoreboard

/** Orders scoreboard selections by descending priority; an override's priority takes precedence over the base one. */
class ScoreboardSelectionComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Any argument that is not a ScoreboardSelection throws ClassCastException.
        val selectionB = b as TabScoreboardService.ScoreboardSelection
        val selectionA = a as TabScoreboardService.ScoreboardSelection
        // b is compared before a, so priorities 5 and 2 sort 5 first. A missing priority counts as
        // 0.
        return compareValues(
            selectionB.override?.getInt("priority", selectionB.base.getInt("priority", 0)) ?: selectionB.base.getInt("priority", 0),
            selectionA.override?.getInt("priority", selectionA.base.getInt("priority", 0)) ?: selectionA.base.getInt("priority", 0),
        )
    }
}
