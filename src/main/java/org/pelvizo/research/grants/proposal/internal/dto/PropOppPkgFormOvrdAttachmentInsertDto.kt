/*
 * Input for one override attachment: its key and name plus the file to store.
 */
package org.pelvizo.research.grants.proposal.internal.dto

class PropOppPkgFormOvrdAttachmentInsertDto(
    val fileKey: String,
    val fileName: String,
    val attachmentFile: FileInsertDto,
)
