/*
 * Builds Spring HATEOAS extended problems in one of two ways: in a single call from a detail and a
 * level, or fluently by setting a detail and accumulating properties on one mutable instance
 * before calling build().
 */
package org.pelvizo.research.grants.sys.hateoas

import org.pelvizo.research.grants.sys.util.Level
import org.springframework.hateoas.mediatype.problem.Problem

@Suppress("unused")
class ProblemBuilder {
    private var detail: String? = null
    /**
     * A later write to the same key overwrites the earlier value, and level() writes under the
     * same "level" key.
     */
    private val properties: MutableMap<String, Any> = mutableMapOf()

    companion object {
        // Shortcut that needs no builder instance, and the level becomes the only extra property.
        fun build(detail: String, level: Level): Problem {
            return Problem.ExtendedProblem.create()
                .withDetail(detail)
                .withProperties(mapOf("level" to level))
        }
    }

    fun detail(detail: String): ProblemBuilder {
        this.detail = detail
        return this
    }

    fun level(level: Level): ProblemBuilder {
        property("level", level)
        return this
    }

    fun property(key: String, value: Any): ProblemBuilder {
        properties[key] = value
        return this
    }

    fun property(pair: Pair<String, Any>): ProblemBuilder {
        properties[pair.first] = pair.second
        return this
    }

    fun properties(vararg pairs: Pair<String, Any>): ProblemBuilder {
        pairs.forEach { properties[it.first] = it.second }
        return this
    }

    fun properties(map: Map<String, Any>): ProblemBuilder {
        properties.putAll(map)
        return this
    }

    /**
     * The detail stays null if detail() was never called.
     */
    fun build(): Problem {
        return Problem.ExtendedProblem.create()
            .withDetail(detail)
            .withProperties(properties)
    }
}
