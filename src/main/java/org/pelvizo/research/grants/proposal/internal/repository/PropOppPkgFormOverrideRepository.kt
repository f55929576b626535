/*
 * Queries form overrides and their files. Every finder declared here is scoped to one proposal,
 * opportunity and package by joining the override's package. Shared JPQL fragments build each
 * query, so the scope check is written once. The file finders also require the file to belong to
 * the named override.
 */
package org.pelvizo.research.grants.proposal.internal.repository

import java.util.Optional
import org.pelvizo.research.grants.proposal.internal.entity.File
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgFormOverride
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

/**
 * Joins the package as p and filters on its three ids; callers append further conditions that
 * begin with and.
 */
private const val IN_PACKAGE = "join o.propOppPackage p where p.proposalId = :proposalId " +
    "and p.propOpportunityId = :propOpportunityId and p.id = :packageId"

/**
 * Puts the override alias o ahead of the join, so each query only needs to add a select clause in
 * front.
 */
private const val OVERRIDE_IN_PACKAGE = "from PropOppPkgFormOverride o $IN_PACKAGE"

/**
 * Each finder runs its own query, since an override holds no proposal or opportunity id of its own.
 */
interface PropOppPkgFormOverrideRepository : JpaRepository<PropOppPkgFormOverride, Long> {
    /**
     * Returns an empty list, not an error, when the package ids do not match.
     */
    @Query("select o $OVERRIDE_IN_PACKAGE")
    fun findByProposalIdAndPropOpportunityIdAndPropOppPackageId(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
    ): List<PropOppPkgFormOverride>

    @Query("select o $OVERRIDE_IN_PACKAGE and o.id = :id")
    fun findByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndId(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        id: Long,
    ): Optional<PropOppPkgFormOverride>

    /**
     * Returns the PDF only if :id is this override's own PDF id, so passing the XML file's id
     * gives an empty result.
     */
    @Query("select o.pdfFile $OVERRIDE_IN_PACKAGE and o.id = :formOverrideId and o.pdfFile.id = :id")
    fun findPdfFileByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndFormOverrideIdAndId(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        id: Long,
    ): Optional<File>

    /**
     * Works like the PDF finder, but checks the XML file's id.
     */
    @Query("select o.xmlFile $OVERRIDE_IN_PACKAGE and o.id = :formOverrideId and o.xmlFile.id = :id")
    fun findXmlFileByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndFormOverrideIdAndId(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        id: Long,
    ): Optional<File>

    /**
     * Starts from the attachment, so both the attachment id and its file id must match within the
     * scoped override.
     */
    @Query(
        "select a.attachmentFile from PropOppPkgFormOvrdAttachment a join a.formOverride o $IN_PACKAGE " +
            "and o.id = :formOverrideId and a.id = :attachmentFileId and a.attachmentFile.id = :id"
    )
    /**
     * attachmentFileId binds to the attachment's own id, while id binds to its file's id.
     */
    fun findAttachmentFileByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndFormOverrideIdAndId(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        attachmentFileId: Long,
        id: Long,
    ): Optional<File>

    /**
     * Finds an override by name and formVersion within the package. With an Optional result,
     * Spring Data throws if more than one row matches.
     */
    @Query("select o $OVERRIDE_IN_PACKAGE and o.name = :name and o.formVersion = :formVersion")
    fun findByProposalIdAndPropOpportunityIdAndPropOppPackageIdAndNameAndVersion(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        name: String,
        formVersion: String,
    ): Optional<PropOppPkgFormOverride>
}
