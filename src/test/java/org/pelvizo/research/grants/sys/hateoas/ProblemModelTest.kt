/*
 * Plain unit tests, with no Spring context, of how problems and problem models serialize to JSON
 * through Jackson.
 */
package org.pelvizo.research.grants.sys.hateoas

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.pelvizo.research.grants.sys.util.Level
import org.springframework.hateoas.EntityModel

class ProblemModelTest {
    private val objectMapper = ObjectMapper()

    /**
     * Serializes through Jackson, so the assertions read the resulting JSON tree.
     */
    private fun json(value: Any): JsonNode = objectMapper.valueToTree(value)

    @Test
    fun `a built problem renders its detail and properties, and the last level written wins`() {
        // A level key in properties, written after level(WARNING), replaces that level in the
        // output.
        val problem = ProblemBuilder()
            .detail("Form rejected.")
            .level(Level.WARNING)
            .properties("field" to "ApplicationType", "level" to Level.SEVERE)
            .build()

        val rendered = json(problem)

        assertEquals("Form rejected.", rendered["detail"].asText())
        assertEquals("SEVERE", rendered["level"].asText())
        assertEquals("ApplicationType", rendered["field"].asText())
        // The two-argument build sets detail and level in a single call.
        assertEquals("INFO", json(ProblemBuilder.build("Saved.", Level.INFO))["level"].asText())
    }

    @Test
    fun `a defeat carries its problems without data, a victory its data`() {
        val defeat = json(ProblemModel.defeat<EntityModel<Map<String, Any>>>(listOf(ProblemBuilder.build("Failed.", Level.SEVERE))))
        val victory = json(ProblemModel.victory(EntityModel.of(mapOf("id" to 7))))

        // A defeat serializes data as JSON null and errors as an array of problems.
        assertTrue(defeat["data"].isNull)
        assertEquals("Failed.", defeat["errors"][0]["detail"].asText())
        assertEquals(7, victory["data"]["id"].asInt())
        // A victory still has an errors field, which is empty.
        assertTrue(victory["errors"].isEmpty)
    }
}
