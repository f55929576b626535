/*
 * Persisted file row holding its bytes as a large object beside its name, content type and size.
 */
package org.pelvizo.research.grants.proposal.internal.entity

import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.Lob

/**
 * size is stored rather than computed; every caller in this code sets it to data.size.
 */
@Entity
class File(
    var name: String,
    var contentType: String,
    var size: Long,
    @Lob
    var data: ByteArray,
    @Id
    @GeneratedValue
    var id: Long? = null,
)
