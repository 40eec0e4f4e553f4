package expo.modules.pensopaymentnotifications

/**
 * Pequeno envoltorio sobre Regex que permite leer un grupo con nombre (`(?<last4>...)`)
 * en runtime a partir del indice del grupo en el patron.
 */
class NamedRegex(pattern: String) {
    /**
     * IGNORE_CASE applies to every pattern, so rules match regardless of letter case.
     */
    val regex = Regex(pattern, RegexOption.IGNORE_CASE)

    /** Nombre de grupo -> indice 1-based del grupo de captura en el patron. */
    private val indexes: Map<String, Int> = groupIndexes(pattern)

    /**
     * Null when the name is not in the pattern or the group did not take part in this match.
     */
    fun group(match: MatchResult, name: String): String? =
        indexes[name]?.let { match.groups[it]?.value }

    companion object {
        /**
         * Indices de los grupos con nombre, contando los grupos de captura en orden de aparicion
         * del `(`. Los grupos que empiezan con `?` y no son `(?<name>` no suman. Ignora parentesis
         * dentro de clases de caracteres `[...]` y omite escapes `\` para no contarlos como grupos.
         */
        fun groupIndexes(pattern: String): Map<String, Int> {
            val result = mutableMapOf<String, Int>()
            var groupCount = 0
            var inClass = false
            var i = 0
            while (i < pattern.length) {
                val c = pattern[i]
                when {
                    // Checked before inClass, so an escaped ']' never closes a class and an
                    // escaped '(' is never counted; this i++ plus the one at the loop end skips
                    // both characters.
                    c == '\\' -> i++ // saltar el caracter escapado
                    inClass -> if (c == ']') inClass = false
                    c == '[' -> inClass = true
                    c == '(' -> {
                        val rest = pattern.substring(i + 1)
                        when {
                            !rest.startsWith("?") -> groupCount++ // grupo capturante simple
                            rest.startsWith("?<") && rest.length > 2 && rest[2].isLetter() -> {
                                // Grupo con nombre `(?<name>...)` pero NO lookbehind `(?<=` / `(?<!`.
                                groupCount++
                                val name = rest.substring(2, rest.indexOf('>'))
                                // Example: in "(\d+) (?<last4>\d{4})" the plain group is 1, so
                                // last4 maps to 2.
                                result[name] = groupCount
                            }
                            else -> Unit // no capturante u otro lookaround: no suma
                        }
                    }
                }
                i++
            }
            return result
        }
    }
}
