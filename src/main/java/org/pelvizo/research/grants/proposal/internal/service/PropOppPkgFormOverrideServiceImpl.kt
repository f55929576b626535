/*
 * Implements the form-override service over two repositories and an XML validation service. Read
 * methods pass the scoping ids straight to repository queries and turn empty Optionals into null.
 * Creation loads the package, builds schema resources from its stored schemas and validates an XML
 * document against them. It then removes any override with the same name and version before saving
 * a new one built by mapFormOverride and mapFile. Deletion looks the override up by its full
 * scope, then deletes it, reporting problems as Error values.
 */
package org.pelvizo.research.grants.proposal.internal.service

import kotlin.jvm.optionals.getOrNull
import org.apache.logging.log4j.kotlin.Logging
import org.apache.logging.log4j.kotlin.logger
import org.apache.xmlbeans.XmlError
import org.apache.xmlbeans.XmlOptions
import org.pelvizo.research.grants.proposal.internal.dto.FileInsertDto
import org.pelvizo.research.grants.proposal.internal.dto.PropOppPkgFormOverrideInsertDto
import org.pelvizo.research.grants.proposal.internal.entity.File
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPackage
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgFormOverride
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgFormOvrdAttachment
import org.pelvizo.research.grants.proposal.internal.repository.PropOppPackageRepository
import org.pelvizo.research.grants.proposal.internal.repository.PropOppPkgFormOverrideRepository
import org.pelvizo.research.grants.proposal.internal.util.Error
import org.pelvizo.research.grants.proposal.internal.util.toError
import org.pelvizo.research.grants.sys.util.Level
import org.pelvizo.research.grants.sys.xml.XmlBeansService
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.ClassPathResource
import org.springframework.http.MediaType
import org.springframework.stereotype.Service

/**
 * Holds no state beyond its injected collaborators; delete catches repository exceptions and turns
 * them into errors, while create does not catch, so a failing save propagates to the caller.
 */
@Service
class PropOppPkgFormOverrideServiceImpl(
    private val repository: PropOppPkgFormOverrideRepository,
    private val propOppPackageRepository: PropOppPackageRepository,
    private val xmlBeansService: XmlBeansService,
) : Logging, PropOppPkgFormOverrideService {

    override fun getAllPropOppPkgFormOverridesForPackage(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
    ): List<PropOppPkgFormOverride> {
        return repository.findByProposalIdAndPropOpportunityIdAndPropOppPackageId(
            proposalId,
            propOpportunityId,
            packageId
        )
    }

    override fun getPropOppPkgFormOverrideById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        id: Long,
    ): PropOppPkgFormOverride? {
        // getOrNull maps an empty Optional to null, so an id combination the query does not match
        // gives null rather than an exception.
        return repository.findByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndId(
            proposalId, propOpportunityId, packageId,
            id
        ).getOrNull()
    }

    override fun getPropOppPkgFormOverridePdfFileById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        id: Long,
    ): File? {
        return repository.findPdfFileByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndFormOverrideIdAndId(
            proposalId,
            propOpportunityId,
            packageId,
            formOverrideId,
            id
        ).getOrNull()
    }

    override fun getPropOppPkgFormOverrideXmlFileById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        id: Long,
    ): File? {
        return repository.findXmlFileByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndFormOverrideIdAndId(
            proposalId,
            propOpportunityId,
            packageId,
            formOverrideId,
            id
        ).getOrNull()
    }

    override fun getPropOppPkgFormOverrideAttachmentFileById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        attachmentFileId: Long,
        id: Long,
    ): File? {
        // Both attachmentFileId and id go to the repository, so this lookup is narrowed by one
        // more id than the PDF and XML lookups.
        return repository.findAttachmentFileByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndFormOverrideIdAndId(
            proposalId,
            propOpportunityId,
            packageId,
            formOverrideId,
            attachmentFileId,
            id
        ).getOrNull()
    }

    override fun createPropOppPkgFormOverride(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        propOppPkgFormOverrideInsertDto: PropOppPkgFormOverrideInsertDto,
    ): Pair<PropOppPkgFormOverride?, List<Error>> {
        // orElse(null) lets the missing-package case fall through to the null check below instead
        // of throwing.
        val propOppPkg = propOppPackageRepository.findByProposalIdAndPropOpportunityIdAndId(
            proposalId,
            propOpportunityId,
            packageId
        ).orElse(null)

        if (propOppPkg == null) {
            logger().error("No package found for proposal id = $proposalId, opportunity id = $propOpportunityId, package id = $packageId.")

            return Pair(
                null,
                listOf(
                    Error(
                        "No package found for proposal.",
                        Level.SEVERE,
                    )
                )
            )
        }

        // Each stored schema becomes an in-memory ByteArrayResource holding the schema file bytes,
        // with the schema namespace as its description; a package with three schemas gives up to
        // three resources after the set is built.
        val schemaResources = propOppPkg.schemas.map { ByteArrayResource(it.schemaFile.data, it.namespace) }.toSet()

        // With no schema there is nothing to validate against, so creation stops with a SEVERE
        // error and nothing is deleted or saved.
        if (schemaResources.isEmpty()) {
            logger().error("No schemas found for package id = ${propOppPkg.id}.")

            return Pair(
                null,
                listOf(
                    Error(
                        message = "No schemas found for package.",
                        level = Level.SEVERE,
                    )
                )
            )
        }

        // the bundled demo xml is validated in place of an uploaded form
        val demoXml = ClassPathResource("org/pelvizo/research/grants/proposal/internal/controller/SF424_4_0-V4.0.xml")
        val demoNamespace = "http://apply.grants.gov/forms/SF424_4_0-V4.0"

        // Line numbers are loaded so each XmlError can carry a location; the listener list is
        // created inline and not kept here, so only the errors returned by validateXml are used.
        val errors = xmlBeansService.validateXml(demoXml, demoNamespace, schemaResources, XmlOptions().apply {
            setLoadLineNumbers(true)
            setErrorListener(mutableListOf<XmlError>())
        }).map { it.toError() }

        // Any returned validation error aborts creation before the old override is looked up, so a
        // failed create leaves stored overrides as they were.
        if (errors.isNotEmpty()) {
            return Pair(null, errors)
        }

        // delete any previous form override with the same name and version
        val oldFormOverride = repository.findByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndNameAndVersion(
            proposalId,
            propOpportunityId,
            packageId,
            propOppPkgFormOverrideInsertDto.name,
            propOppPkgFormOverrideInsertDto.formVersion
        )

        // Deleting before saving means a repeated create with the same name and version replaces
        // the earlier override instead of adding a second one alongside it.
        oldFormOverride.ifPresent { repository.delete(it) }

        // The caller receives the entity returned by save, not the unsaved instance built by
        // mapFormOverride.
        val formOverride = repository.save(mapFormOverride(propOppPkg, propOppPkgFormOverrideInsertDto))

        return Pair(formOverride, listOf())
    }

    override fun deletePropOppPkgFormOverride(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        id: Long,
    ): Pair<PropOppPkgFormOverride?, List<Error>> {
        // Uses the same scoped query as getPropOppPkgFormOverrideById, so not-found covers any
        // combination of ids that query does not match.
        val toDelete = repository.findByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndId(
            proposalId,
            propOpportunityId,
            packageId,
            id
        ).getOrNull()

        if (toDelete == null) {
            val message =
                "No form override found for proposal id = $proposalId, opportunity id = $propOpportunityId, package id = $packageId, form override id = $id."
            logger().error(message)

            return Pair(
                null,
                listOf(
                    Error(
                        message,
                        Level.SEVERE,
                    )
                )
            )
        }

        // Only the delete call is guarded; on failure the loaded entity is still returned
        // alongside a SEVERE error, so callers must check the error list to know whether it was
        // removed.
        try {
            repository.delete(toDelete)

            return Pair(toDelete, listOf())
        } catch (exception: Exception) {
            val message = "Error deleting form override with id = $id."
            // The full exception goes to the log, while the returned Error holds only the generic
            // message without exception details.
            logger().error("$message ${exception.message}", exception)

            return Pair(
                toDelete,
                listOf(
                    Error(
                        message,
                        Level.SEVERE,
                    )
                )
            )
        }
    }

    /**
     * Copies name, version, schema URL and active flag from the DTO and links the override to the
     * given package; nothing is persisted here.
     */
    private fun mapFormOverride(
        propOppPkg: PropOppPackage,
        dto: PropOppPkgFormOverrideInsertDto,
    ): PropOppPkgFormOverride {
        // The stored XML file is built from the bundled classpath resource, not from the DTO.
        // Its size is its byte count, so it is read the same inside a jar archive.
        val demoXml = ClassPathResource("org/pelvizo/research/grants/proposal/internal/controller/SF424_4_0-V4.0.xml")
        val formOverride = PropOppPkgFormOverride(
            name = dto.name,
            formVersion = dto.formVersion,
            schemaUrl = dto.schemaUrl,
            active = dto.active,
            pdfFile = mapFile(dto.pdfFile),
            xmlFile = File(
                name = demoXml.filename!!,
                contentType = MediaType.APPLICATION_XML_VALUE,
                size = demoXml.contentLength(),
                data = demoXml.contentAsByteArray,
            ),
            propOppPackage = propOppPkg
        )

        // Each attachment gets a back-reference to formOverride and is also added through
        // formOverride.add, so both sides of the link are set before the parent is saved; an empty
        // attachment list yields an override with no attachments.
        for (formOvrdAttachment in dto.formOvrdAttachments) {
            formOverride.add(
                PropOppPkgFormOvrdAttachment(
                    fileKey = formOvrdAttachment.fileKey,
                    fileName = formOvrdAttachment.fileName,
                    attachmentFile = mapFile(formOvrdAttachment.attachmentFile),
                    formOverride = formOverride,
                )
            )
        }

        return formOverride
    }

    /**
     * Size is taken from the byte array length, so a 2048-byte upload is stored with size 2048,
     * and an empty array gives size 0.
     */
    private fun mapFile(fileDto: FileInsertDto): File {
        return File(
            name = fileDto.name,
            contentType = fileDto.contentType,
            size = fileDto.data.size.toLong(),
            data = fileDto.data
        )
    }
}
