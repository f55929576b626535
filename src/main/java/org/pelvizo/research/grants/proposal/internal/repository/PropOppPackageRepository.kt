/*
 * Looks up a package only when its proposal and opportunity ids match as well.
 */
package org.pelvizo.research.grants.proposal.internal.repository

import java.util.Optional
import org.pelvizo.research.grants.proposal.internal.entity.PropOppPackage
import org.springframework.data.jpa.repository.JpaRepository

interface PropOppPackageRepository : JpaRepository<PropOppPackage, Long> {
    /**
     * Spring Data derives this query from the method name. If any of the three ids differs, the
     * result is an empty Optional, never some other package.
     */
    fun findByProposalIdAndPropOpportunityIdAndId(
        proposalId: Long,
        propOpportunityId: Long,
        id: Long,
    ): Optional<PropOppPackage>
}
