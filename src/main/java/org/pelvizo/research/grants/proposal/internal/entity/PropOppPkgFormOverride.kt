/*
 * Form override entity: a named, versioned form within a package that owns its PDF, XML and
 * attachment files.
 */
package org.pelvizo.research.grants.proposal.internal.entity

import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne

/**
 * pdfFile, xmlFile and the attachment list cascade ALL, so saving or removing an override does the
 * same to its files. propOppPackage has no cascade and must refer to a package that is already
 * stored.
 */
@Entity
class PropOppPkgFormOverride(
    var name: String,
    var formVersion: String,
    var schemaUrl: String,
    var active: Boolean,
    @OneToOne(cascade = [CascadeType.ALL])
    var pdfFile: File,
    @OneToOne(cascade = [CascadeType.ALL])
    var xmlFile: File,
    @ManyToOne
    var propOppPackage: PropOppPackage,
    @OneToMany(mappedBy = "formOverride", cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    var formOvrdAttachments: MutableList<PropOppPkgFormOvrdAttachment> = mutableListOf(),
    @Id
    @GeneratedValue
    var id: Long? = null,
) {
    /**
     * This only appends to the list. Because the list is mappedBy formOverride, the link is
     * persisted only if the attachment's own formOverride already points at this override.
     */
    fun add(formOvrdAttachment: PropOppPkgFormOvrdAttachment) {
        formOvrdAttachments.add(formOvrdAttachment)
    }
}
