/*
 * Input for creating a form override: its name, version, schema URL and active flag, the PDF, and
 * its attachments; no XML file is supplied here, unlike the entity.
 */
package org.pelvizo.research.grants.proposal.internal.dto

class PropOppPkgFormOverrideInsertDto(
    val name: String,
    val formVersion: String,
    val schemaUrl: String,
    val active: Boolean,
    val pdfFile: FileInsertDto,
    val formOvrdAttachments: List<PropOppPkgFormOvrdAttachmentInsertDto>,
)
