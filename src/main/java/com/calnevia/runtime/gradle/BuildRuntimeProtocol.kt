/*
 * Fixes the integer codes and string keys that both ends of the build runtime's messages must
 * agree on, together with a protocol version.
 */
package com.calnevia.runtime.gradle

object BuildRuntimeProtocol {
    const val PROTOCOL_VERSION = 1

    /**
     * Message codes run from 1 to 6, while event codes start at 100, so the two ranges never
     * overlap.
     */
    const val MSG_STATUS = 1
    const val MSG_INSTALL = 2
    const val MSG_BUILD = 3
    const val MSG_CANCEL = 4
    const val MSG_CLEAN_CACHE = 5
    const val MSG_REMOVE_ENVIRONMENT = 6

    const val EVENT_STATUS = 100
    const val EVENT_PROGRESS = 101
    const val EVENT_LOG = 102
    const val EVENT_SUCCESS = 103
    const val EVENT_ERROR = 104
    const val EVENT_CANCELLED = 105

    /**
     * The sender and the receiver must use these exact strings to find the values carried with a
     * message.
     */
    const val KEY_PROTOCOL_VERSION = "protocol_version"
    const val KEY_READY = "ready"
    const val KEY_BUSY = "busy"
    const val KEY_STAGE = "stage"
    const val KEY_PROGRESS = "progress"
    const val KEY_MESSAGE = "message"
    const val KEY_OUTPUT_PATH = "output_path"
    const val KEY_INSTALLED_BYTES = "installed_bytes"
    const val KEY_PROJECT_PATH = "project_path"
    const val KEY_VARIANT = "variant"
    const val KEY_OFFLINE = "offline"
    const val KEY_PARALLEL = "parallel"
    const val KEY_MAX_WORKERS = "max_workers"
    const val KEY_MAX_HEAP_MB = "max_heap_mb"
    const val KEY_SDK_VERSION = "sdk_version"
    const val KEY_JAVA_VERSION = "java_version"
    const val KEY_GRADLE_VERSION = "gradle_version"
}
