/*
 * Package entity tying a proposal and opportunity pair to a list of stored schemas, each a
 * namespace with its schema file.
 */
package org.pelvizo.research.grants.proposal.internal.entity

import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany

/**
 * schemas uses a join column on the schema table, so a schema has no field pointing back to its
 * package. Cascade ALL saves and removes schemas with the package, and EAGER loads them whenever
 * the package loads. id stays null until the first save.
 */
@Entity
class PropOppPackage(
    var proposalId: Long,
    var propOpportunityId: Long,
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    @JoinColumn(name = "prop_opp_package_id")
    var schemas: MutableList<PropOppPkgSchema> = mutableListOf(),
    @Id
    @GeneratedValue
    var id: Long? = null,
)
