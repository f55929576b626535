/*
 * Declares a contract for types exposing a list of Problem errors.
 */
package org.pelvizo.research.grants.sys.hateoas

import org.springframework.hateoas.mediatype.problem.Problem

interface Defeatable {
    val errors: List<Problem>
}
