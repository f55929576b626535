/*
 * Schema entity pairing a namespace with its stored schema file, which is saved through the owning
 * package.
 */
package org.pelvizo.research.grants.proposal.internal.entity

import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.OneToOne

/**
 * Cascade ALL creates and removes the file together with the schema.
 */
@Entity
class PropOppPkgSchema(
    var namespace: String,
    @OneToOne(cascade = [CascadeType.ALL])
    var schemaFile: File,
    @Id
    @GeneratedValue
    var id: Long? = null,
)
