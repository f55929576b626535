/*
 * Declares the operations for reading, creating and deleting form overrides that belong to a
 * package, each scoped by proposal, opportunity and package ids, along with lookups of the PDF,
 * XML and attachment files an override holds. Single lookups return a nullable result, and create
 * and delete return the affected entity paired with a list of errors.
 */
package org.pelvizo.research.grants.proposal.internal.service

import org.pelvizo.research.grants.proposal.internal.dto.PropOppPkgFormOverrideInsertDto
import org.pelvizo.research.grants.proposal.internal.entity.File
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPkgFormOverride
import org.pelvizo.research.grants.proposal.internal.util.Error

/**
 * Implementations report create and delete problems through the error list of the returned pair
 * rather than only through a null entity.
 */
interface PropOppPkgFormOverrideService {
    fun getAllPropOppPkgFormOverridesForPackage(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
    ): List<PropOppPkgFormOverride>

    fun getPropOppPkgFormOverrideById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        id: Long,
    ): PropOppPkgFormOverride?

    fun getPropOppPkgFormOverridePdfFileById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        id: Long,
    ): File?

    fun getPropOppPkgFormOverrideXmlFileById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        id: Long,
    ): File?

    fun getPropOppPkgFormOverrideAttachmentFileById(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        formOverrideId: Long,
        attachmentFileId: Long,
        id: Long,
    ): File?

    fun createPropOppPkgFormOverride(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        propOppPkgFormOverrideInsertDto: PropOppPkgFormOverrideInsertDto,
    ): Pair<PropOppPkgFormOverride?, List<Error>>

    /**
     * The returned pair can carry the entity even when deletion failed, so callers tell success by
     * an empty error list, not by a non-null first element.
     */
    fun deletePropOppPkgFormOverride(
        proposalId: Long,
        propOpportunityId: Long,
        packageId: Long,
        id: Long,
    ): Pair<PropOppPkgFormOverride?, List<Error>>
}
