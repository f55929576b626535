/*
 * Carries an uploaded file's name, content type and raw bytes before they are stored.
 */
package org.pelvizo.research.grants.proposal.internal.dto

class FileInsertDto(
    val name: String,
    val contentType: String,
    val data: ByteArray,
)
