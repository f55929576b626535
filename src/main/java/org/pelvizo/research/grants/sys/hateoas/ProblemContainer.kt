package org.pelvizo.research.grants.sys.hateoas

import org.springframework.hateoas.mediatype.problem.Problem

/**
 * An interface which indicates an instance conveys a list of problems.
 */
interface ProblemContainer {
    /**
     * Same signature as Defeatable.errors, so one property can satisfy both.
     */
    val errors: List<Problem>
}
