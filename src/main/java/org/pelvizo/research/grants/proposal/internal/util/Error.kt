/*
 * Converts XmlBeans errors into the app's own errors, each a message with a level.
 */
package org.pelvizo.research.grants.proposal.internal.util

import org.apache.xmlbeans.XmlError
import org.pelvizo.research.grants.sys.util.Level

data class Error(
    val message: String,
    val level: Level,
)

fun XmlError.toError(): Error {
    return Error(
        message = "Line $line, column $column: $message",
        level = when (severity) {
            // Any severity other than info or warning falls through to SEVERE, which includes
            // ordinary errors.
            XmlError.SEVERITY_INFO -> Level.INFO
            XmlError.SEVERITY_WARNING -> Level.WARNING
            else -> Level.SEVERE
        },
    )
}
