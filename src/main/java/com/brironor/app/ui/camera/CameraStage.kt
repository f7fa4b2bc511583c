/*
 * Defines three stage values, visible only within this module.
 */
package com.brironor.app.ui.camera

internal enum class CameraStage {
    CAPTURING,
    CROP,
    SAVING
}
