/*
 * Severities used by errors and problems; the ordinals run from INFO up to SEVERE.
 */
package org.pelvizo.research.grants.sys.util

enum class Level {
    INFO,
    WARNING,
    SEVERE,
}
