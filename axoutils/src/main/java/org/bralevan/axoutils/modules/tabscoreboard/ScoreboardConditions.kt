/*
 * Evaluates a single condition string. Both sides go through the resolver and are then compared as
 * case-insensitive text, as a substring or as numbers. An expression with no operator is true only
 * when it resolves to "true".
 */
package org.bralevan.axoutils.modules.tabscoreboard

object ScoreboardConditions {
    // Longer operators come first so that ">=" is not taken for ">" or "=".
    private val operators = listOf(">=", "<=", "!=", "==", "~=", "=", ">", "<")

    fun matches(expression: String, resolver: (String) -> String): Boolean {
        val value = expression.trim()
        // The first listed operator found anywhere in the text wins: "a>b=c" has no "=" pair, so
        // it splits on "=" into "a>b" and "c".
        val operator = operators.firstOrNull { value.contains(it) }
            ?: return resolver(value).trim().equals("true", ignoreCase = true)
        // Only the first occurrence is split on; any later operator stays inside the right-hand
        // text.
        val index = value.indexOf(operator)
        val left = resolver(value.substring(0, index).trim()).trim()
        val right = resolver(value.substring(index + operator.length).trim()).trim()
        return when (operator) {
            "=", "==" -> left.equals(right, ignoreCase = true)
            "!=" -> !left.equals(right, ignoreCase = true)
            "~=" -> left.contains(right, ignoreCase = true)
            "<", ">", "<=", ">=" -> compareNumbers(left, right, operator)
            else -> false
        }
    }

    private fun compareNumbers(left: String, right: String, operator: String): Boolean {
        // If either side is not numeric, the ordering comparison is false, so "abc > 1" is false.
        val l = left.toDoubleOrNull() ?: return false
        val r = right.toDoubleOrNull() ?: return false
        return when (operator) {
            "<" -> l < r
            ">" -> l > r
            "<=" -> l <= r
            ">=" -> l >= r
            else -> false
        }
    }
}
