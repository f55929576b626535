/*
 * Attachment entity linking one stored file, under a key and a name, to its form override.
 */
package org.pelvizo.research.grants.proposal.internal.entity

import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToOne

/**
 * formOverride is the owning side of the override's attachment list and holds the foreign key;
 * removing an attachment cascades to its file.
 */
@Entity
class PropOppPkgFormOvrdAttachment(
    var fileKey: String,
    var fileName: String,
    @OneToOne(cascade = [CascadeType.ALL])
    var attachmentFile: File,
    @ManyToOne
    var formOverride: PropOppPkgFormOverride,
    @Id
    @GeneratedValue
    var id: Long? = null,
)
