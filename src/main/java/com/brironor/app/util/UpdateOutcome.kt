/*
 * Result of one download-and-install attempt, as reported to the caller.
 */
package com.brironor.app.util

enum class UpdateOutcome {
    INSTALLED,
    PERMISSION_REQUIRED,
    FAILED
}
