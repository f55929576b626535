/*
 * Boots the Spring application from the command line, stores one package with the given schema,
 * and creates a form override from a PDF and attachment files. It then reads the override back and
 * deletes it. Each step's result is printed as a JSON problem model through report, which turns an
 * absent result or any error into a defeat. All lookups use proposal id 1, opportunity id 1 and
 * the generated package id, so they pass the scope checks in the repository queries.
 */
package org.pelvizo.research.grants

import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Files
import java.nio.file.Path
import org.pelvizo.research.grants.proposal.internal.dto.FileInsertDto
import org.pelvizo.research.grants.proposal.internal.dto.PropOppPkgFormOverrideInsertDto
import org.pelvizo.research.grants.proposal.internal.dto.PropOppPkgFormOvrdAttachmentInsertDto
import org.pelvizo.research.grants.proposal.internal.entity.File
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPackage
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgFormOverride
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgSchema
import org.pelvizo.research.grants.proposal.internal.repository.PropOppPackageRepository
import org.pelvizo.research.grants.proposal.internal.service.PropOppPkgFormOverrideService
import org.pelvizo.research.grants.proposal.internal.util.Error
import org.pelvizo.research.grants.sys.hateoas.ProblemBuilder
import org.pelvizo.research.grants.sys.hateoas.ProblemModel
import org.springframework.beans.factory.getBean
import org.springframework.boot.Banner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.hateoas.EntityModel

/**
 * The example application, on H2; the tests boot from it too.
 */
@SpringBootApplication
class GrantsExampleApplication

/**
 * One mapper is reused for every printed report.
 */
private val objectMapper = ObjectMapper()

/**
 * data is null when a lookup found nothing; errors default to none for the read steps.
 */
private fun report(label: String, data: Map<String, Any?>?, errors: List<Error> = listOf()) {
    val problems = errors.map { ProblemBuilder().detail(it.message).level(it.level).build() }
    // Success needs both data and no errors. A lookup that found nothing prints a defeat with an
    // empty problem list.
    val model = if (data != null && errors.isEmpty()) {
        ProblemModel.victory(EntityModel.of(data))
    } else {
        ProblemModel.defeat<EntityModel<Map<String, Any?>>>(problems)
    }
    println("$label: ${objectMapper.writeValueAsString(model)}")
}

/**
 * Reads the whole file into memory. The DTO name is only the last path segment, so dir/form.pdf
 * becomes form.pdf.
 */
private fun readFile(path: String, contentType: String): FileInsertDto {
    val file = Path.of(path)
    return FileInsertDto(file.fileName.toString(), contentType, Files.readAllBytes(file))
}

/**
 * A null input gives null, so a missing result reaches report as null data.
 */
private fun describe(formOverride: PropOppPkgFormOverride?) = formOverride?.let { mapOf("id" to it.id, "name" to it.name) }

private fun describe(file: File?) = file?.let { mapOf("name" to it.name, "contentType" to it.contentType, "size" to it.size) }

/**
 * Arguments: SCHEMA.xsd NAMESPACE FORM.pdf ATTACHMENT...
 */
fun main(args: Array<String>) {
    // use closes the context when the block ends, including on the early return below.
    runApplication<GrantsExampleApplication>(*args) {
        setBannerMode(Banner.Mode.OFF)
        // Sets root logging to warn so that the printed reports are not buried in startup logs.
        setDefaultProperties(mapOf("logging.level.root" to "warn"))
    }.use { context ->
        val service = context.getBean<PropOppPkgFormOverrideService>()
        // args[0] is the schema path, args[1] its namespace, args[2] the PDF, and any remaining
        // arguments are attachments.
        val schema = readFile(args[0], "application/xml")
        val schemaFile = File(schema.name, schema.contentType, schema.data.size.toLong(), schema.data)
        // Saving the package cascades to its schema and the schema's file, so one save stores all
        // three and returns the id used below.
        val packageId = context.getBean<PropOppPackageRepository>()
            .save(PropOppPackage(proposalId = 1, propOpportunityId = 1, mutableListOf(PropOppPkgSchema(args[1], schemaFile))))
            .id!!
        // schemaUrl is just the schema's file name. Attachments come from the arguments after the
        // third, so five arguments yield two attachments.
        val (created, errors) = service.createPropOppPkgFormOverride(
            1,
            1,
            packageId,
            PropOppPkgFormOverrideInsertDto(
                name = "SF424_4_0",
                formVersion = "4.0",
                schemaUrl = schema.name,
                active = true,
                pdfFile = readFile(args[2], "application/pdf"),
                formOvrdAttachments = args.drop(3).map {
                    val file = readFile(it, "application/octet-stream")
                    // The file name serves as both key and name, so two attachments with the same
                    // file name share a key.
                    PropOppPkgFormOvrdAttachmentInsertDto(fileKey = file.name, fileName = file.name, attachmentFile = file)
                },
            ),
        )
        report("create", describe(created), errors)
        // Stops here if create failed, since every later step needs the new override's id.
        val id = created?.id ?: return

        report("list", mapOf("overrides" to service.getAllPropOppPkgFormOverridesForPackage(1, 1, packageId).map { describe(it) }))
        // Each file is fetched by its own id under this override, as the repository's per-file
        // queries require.
        report("pdf", describe(service.getPropOppPkgFormOverridePdfFileById(1, 1, packageId, id, created.pdfFile.id!!)))
        report("xml", describe(service.getPropOppPkgFormOverrideXmlFileById(1, 1, packageId, id, created.xmlFile.id!!)))
        for (attachment in created.formOvrdAttachments) {
            // Attachment reads need the attachment id as well as its file id.
            val file = service.getPropOppPkgFormOverrideAttachmentFileById(1, 1, packageId, id, attachment.id!!, attachment.attachmentFile.id!!)
            report("attachment", describe(file))
        }
        // Delete runs last because the reads above need the override to exist.
        val (deleted, deleteErrors) = service.deletePropOppPkgFormOverride(1, 1, packageId, id)
        report("delete", describe(deleted), deleteErrors)
    }
}
