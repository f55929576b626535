package org.pelvizo.research.grants.sys.hateoas

import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.mediatype.problem.Problem
import org.springframework.lang.Nullable

/**
 * A [RepresentationModel] subclass intended to indicate success or failure.
 *
 * Indicate success by placing the payload within the [data] property.  If there are any warnings or messages, place
 * them within the [errors] list.
 *
 * Indicate failure by leaving the [data] property null and placing error content in the [errors] list.  Make sure to
 * include information in the errors list to inform the client why the error occurred.
 */
class ProblemModel<T : RepresentationModel<*>> private constructor(
    @field:Nullable
    var data: T?,
    override val errors: List<Problem> = emptyList(),
) : RepresentationModel<ProblemModel<T>>(),
    Defeatable {
    /**
     * With the constructor private, every instance comes from these factories.
     */
    companion object {
        private fun <T : RepresentationModel<*>> of(
            data: T?,
            errors: List<Problem> = emptyList(),
        ): ProblemModel<T> = ProblemModel(data, errors)

        /**
         * The non-null data parameter guarantees a victory carries a payload.
         */
        fun <T : RepresentationModel<*>> victory(
            data: T,
            errors: List<Problem> = emptyList(),
        ): ProblemModel<T> = of(data, errors)

        fun <T : RepresentationModel<*>> emptyVictory(errors: List<Problem> = emptyList()): ProblemModel<T> = of(null, errors)

        /**
         * Builds the same model as emptyVictory, so a null data field alone does not mean failure.
         */
        fun <T : RepresentationModel<*>> defeat(errors: List<Problem> = emptyList()): ProblemModel<T> = of(null, errors)

        /**
         * Neither data nor errors.
         */
        fun <T : RepresentationModel<*>> empty(): ProblemModel<T> = of(null)
    }
}
