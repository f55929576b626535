/*
 * Spring Boot tests of the form override service, run against the application's database. Each
 * test stores a fresh package under proposal 1 and opportunity 2 with schemas from the classpath,
 * then creates an override through the service. The tests check what is stored, what lookups under
 * other ids return, how validation errors are reported, and how replace and delete treat the
 * files. Nothing is rolled back between tests, so assertions rely on the ids each test just
 * created rather than on totals across tables.
 */
package org.pelvizo.research.grants.proposal.internal.service

import org.apache.xmlbeans.XmlOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.pelvizo.research.grants.proposal.internal.dto.FileInsertDto
import org.pelvizo.research.grants.proposal.internal.dto.PropOppPkgFormOverrideInsertDto
import org.pelvizo.research.grants.proposal.internal.dto.PropOppPkgFormOvrdAttachmentInsertDto
import org.pelvizo.research.grants.proposal.internal.entity.File
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPackage
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgSchema
import org.pelvizo.research.grants.proposal.internal.repository.PropOppPackageRepository
import org.pelvizo.research.grants.sys.util.Level
import org.pelvizo.research.grants.sys.xml.XmlBeansService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.ClassPathResource
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Every schema in these tests is registered under this one namespace.
 */
private const val NAMESPACE = "http://apply.grants.gov/forms/SF424_4_0-V4.0"

@SpringBootTest
class PropOppPkgFormOverrideServiceTest(
    @Autowired private val service: PropOppPkgFormOverrideService,
    @Autowired private val packageRepository: PropOppPackageRepository,
    @Autowired private val jdbcTemplate: JdbcTemplate,
) {
    /**
     * Each path serves as both the classpath location and the stored file name. With no paths, the
     * package gets an empty schema list.
     */
    private fun savePackage(vararg schemaPaths: String): Long {
        val schemas = schemaPaths.map {
            val data = ClassPathResource(it).contentAsByteArray
            PropOppPkgSchema(NAMESPACE, File(it, "application/xml", data.size.toLong(), data))
        }
        // Proposal 1 and opportunity 2 match the ids that create passes, so lookups must use 1 and
        // 2 to find anything.
        return packageRepository.save(PropOppPackage(1, 2, schemas.toMutableList())).id!!
    }

    /**
     * schemaUrl is the only field a test varies, so a second create with the same name and version
     * can be told apart from the first.
     */
    private fun create(packageId: Long, schemaUrl: String = "SF424_4_0-V4.0.xsd") = service.createPropOppPkgFormOverride(
        1,
        2,
        packageId,
        PropOppPkgFormOverrideInsertDto(
            name = "SF424_4_0",
            formVersion = "4.0",
            schemaUrl = schemaUrl,
            active = true,
            pdfFile = FileInsertDto("form.pdf", "application/pdf", "%PDF-1.4".toByteArray()),
            formOvrdAttachments = listOf(
                PropOppPkgFormOvrdAttachmentInsertDto("budget", "budget.txt", FileInsertDto("budget.txt", "text/plain", "12 000".toByteArray())),
            ),
        ),
    )

    /**
     * Returns the package id together with the created override, and fails through !! if the
     * accepting schema reported errors.
     */
    private fun createAccepted() = savePackage("sf424-accepting.xsd").let { it to create(it).first!! }

    /**
     * Counts rows in the file table directly, so a file removed by cascade shows up as absent
     * without any repository for files.
     */
    private fun fileExists(id: Long?) = jdbcTemplate.queryForObject("select count(*) from file where id = ?", Int::class.java, id) != 0

    @Test
    fun `create stores the validated form with its pdf, xml and attachments`() {
        val (packageId, created) = createAccepted()

        // Reads the override back through the service to check what was actually persisted, not
        // what create returned.
        val stored = service.getPropOppPkgFormOverrideById(1, 2, packageId, created.id!!)!!
        val form = ClassPathResource("org/pelvizo/research/grants/proposal/internal/controller/SF424_4_0-V4.0.xml")
        // The stored XML must equal this classpath form byte for byte.
        assertEquals(form.contentAsByteArray.decodeToString(), stored.xmlFile.data.decodeToString())
        assertEquals(form.contentLength(), stored.xmlFile.size)
        // The PDF content %PDF-1.4 is eight ASCII bytes, so a size of 8 shows that size is taken
        // from the byte array.
        assertEquals(8, stored.pdfFile.size)
        // Attachments keep the key given in the insert DTO.
        assertEquals(listOf("budget"), stored.formOvrdAttachments.map { it.fileKey })
    }

    @Test
    fun `list and get find an override only under its own proposal, opportunity and package`() {
        val (packageId, created) = createAccepted()
        val id = created.id!!

        // The new package holds exactly this one override.
        assertEquals(listOf(id), service.getAllPropOppPkgFormOverridesForPackage(1, 2, packageId).map { it.id })
        assertEquals(id, service.getPropOppPkgFormOverrideById(1, 2, packageId, id)?.id)
        // Changing any one of proposal, opportunity or package id hides the override; here the
        // proposal is 9.
        assertNull(service.getPropOppPkgFormOverrideById(9, 2, packageId, id))
        assertNull(service.getPropOppPkgFormOverrideById(1, 9, packageId, id))
        // A second package, created on the spot, has the right proposal and opportunity ids but
        // does not contain this override.
        assertNull(service.getPropOppPkgFormOverrideById(1, 2, createAccepted().first, id))
    }

    @Test
    fun `files are read by the override's id and their own`() {
        val (packageId, created) = createAccepted()
        val id = created.id!!
        val attachment = created.formOvrdAttachments.single()
        // File ids are taken from the create result, because every file lookup requires them.
        val (pdfId, xmlId) = created.pdfFile.id!! to created.xmlFile.id!!

        assertEquals("form.pdf", service.getPropOppPkgFormOverridePdfFileById(1, 2, packageId, id, pdfId)?.name)
        assertEquals("SF424_4_0-V4.0.xml", service.getPropOppPkgFormOverrideXmlFileById(1, 2, packageId, id, xmlId)?.name)
        val attachmentFile = service.getPropOppPkgFormOverrideAttachmentFileById(1, 2, packageId, id, attachment.id!!, attachment.attachmentFile.id!!)
        assertEquals("12 000", attachmentFile?.data?.decodeToString())
        // Passing the XML id to the PDF lookup misses, because the query matches only the PDF's
        // own id.
        assertNull(service.getPropOppPkgFormOverridePdfFileById(1, 2, packageId, id, xmlId))
        // A wrong proposal id hides even a correct file.
        assertNull(service.getPropOppPkgFormOverrideXmlFileById(9, 2, packageId, id, xmlId))
        // The attachment lookup checks the file id too, so the PDF id misses.
        assertNull(service.getPropOppPkgFormOverrideAttachmentFileById(1, 2, packageId, id, attachment.id!!, pdfId))
    }

    @Test
    fun `create without a package, or with a package without schemas, saves nothing`() {
        val packageId = savePackage()

        // The id 1000 past the new package is expected to name no package, and create then reports
        // a single missing-package error. The package without schemas gets a single
        // missing-schemas error.
        assertEquals("No package found for proposal.", create(packageId + 1000).second.single().message)
        assertEquals("No schemas found for package.", create(packageId).second.single().message)
        // Neither failure leaves an override behind.
        assertEquals(listOf<Any>(), service.getAllPropOppPkgFormOverridesForPackage(1, 2, packageId))
    }

    @Test
    fun `create reports each error of a rejecting schema with its level and position and saves nothing`() {
        // The rejecting schema makes validation of the stored form fail.
        val packageId = savePackage("sf424-rejecting.xsd")

        val (formOverride, errors) = create(packageId)

        assertNull(formOverride)
        assertEquals(listOf("Line 2", "Line 4"), errors.map { it.message.substringBefore(",") })
        // These errors map to SEVERE, because toError sends every severity other than info and
        // warning there.
        assertTrue(errors.all { it.level == Level.SEVERE })
        // A rejected form saves nothing.
        assertEquals(listOf<Any>(), service.getAllPropOppPkgFormOverridesForPackage(1, 2, packageId))
    }

    @Test
    fun `create again with the same name and version replaces the override and its files`() {
        val (packageId, first) = createAccepted()

        // Uses the same name, SF424_4_0, and version, 4.0, as the first create, and differs only
        // in schemaUrl.
        create(packageId, schemaUrl = "replaced.xsd")

        // Only the second override remains, identified by its schemaUrl.
        assertEquals(listOf("replaced.xsd"), service.getAllPropOppPkgFormOverridesForPackage(1, 2, packageId).map { it.schemaUrl })
        // The first override's PDF row is gone, so replacing removes the old files instead of
        // leaving them behind.
        assertFalse(fileExists(first.pdfFile.id))
    }

    @Test
    fun `validation reports a schema that does not compile, xml that does not parse and an undefined namespace`(
        @Autowired xmlBeansService: XmlBeansService,
    ) {
        // Calls the XML validator directly, without going through the service.
        val form = ClassPathResource("org/pelvizo/research/grants/proposal/internal/controller/SF424_4_0-V4.0.xml").contentAsByteArray
        val schema = ClassPathResource("sf424-accepting.xsd").contentAsByteArray.decodeToString()
        // Each call gets a fresh error listener list, so errors from one call do not carry over
        // into the next.
        fun validate(xml: ByteArray, namespace: String = NAMESPACE, xsd: String = schema) = xmlBeansService.validateXml(
            ByteArrayResource(xml),
            namespace,
            setOf(ByteArrayResource(xsd.toByteArray())),
            XmlOptions().setErrorListener(mutableListOf()),
        )

        // The form validated against the accepting schema gives no errors.
        assertEquals(listOf<Any>(), validate(form))
        // Swapping xs:string for an undefined type makes schema compilation fail.
        assertTrue(validate(form, xsd = schema.replace("xs:string", "xs:nothing")).isNotEmpty())
        // An unclosed start tag makes parsing fail.
        assertTrue(validate("<SF424_4_0".toByteArray()).isNotEmpty())
        // No compiled document type has this namespace, so the single error names it.
        assertTrue(validate(form, namespace = "urn:other").single().message.contains("urn:other"))
    }

    @Test
    fun `delete removes the override with its files, and reports an unknown id`() {
        val (packageId, created) = createAccepted()
        val id = created.id!!

        // A successful delete returns the removed override and no errors.
        val (deleted, errors) = service.deletePropOppPkgFormOverride(1, 2, packageId, id)

        assertEquals(id to listOf<Any>(), deleted?.id to errors)
        assertNull(service.getPropOppPkgFormOverrideById(1, 2, packageId, id))
        // The XML file row is deleted together with the override.
        assertFalse(fileExists(created.xmlFile.id))
        // Deleting the same id again finds nothing, returning null with one SEVERE error.
        assertEquals(null to Level.SEVERE, service.deletePropOppPkgFormOverride(1, 2, packageId, id).let { it.first to it.second.single().level })
    }

    @Test
    fun `a delete that fails returns the override with an error`() {
        val (packageId, created) = createAccepted()
        val id = created.id!!
        // A table with a foreign key to the override table makes deleting this override's row fail
        // in the database.
        jdbcTemplate.execute("create table blocker (override_id bigint references prop_opp_pkg_form_override (id))")
        try {
            // This blocking row references this override's id.
            jdbcTemplate.update("insert into blocker values (?)", id)

            val (formOverride, errors) = service.deletePropOppPkgFormOverride(1, 2, packageId, id)

            // On failure the service still returns the override it tried to delete, along with one
            // error.
            assertEquals(id, formOverride?.id)
            assertEquals("Error deleting form override with id = $id.", errors.single().message)
            // The override is still stored after the failed delete.
            assertEquals(id, service.getPropOppPkgFormOverrideById(1, 2, packageId, id)?.id)
        } finally {
            // The table is dropped in finally so that later tests can delete overrides.
            jdbcTemplate.execute("drop table blocker")
        }
    }
}
