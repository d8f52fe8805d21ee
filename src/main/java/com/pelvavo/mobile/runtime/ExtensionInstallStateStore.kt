/*
 * Keeps the latest install progress snapshot for each extension in memory and in private
 * SharedPreferences, and publishes it through two StateFlows. The observe, current and update
 * calls run initialize first, which reads the stored JSON once per process. update replaces one
 * extension's entry and rewrites the whole list. clear empties both flows and removes the stored
 * keys.
 */
package com.pelvavo.mobile.runtime

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object ExtensionInstallStateStore {
    private const val PREFERENCES = "calnevia_extension_install_state"
    private const val KEY_SNAPSHOT = "snapshot"
    private const val KEY_SNAPSHOTS = "snapshots"
    /**
     * Keyed by extensionId, so a new snapshot for an extension replaces its older one.
     */
    private val mutableSnapshots = MutableStateFlow<Map<String, ExtensionInstallSnapshot>>(emptyMap())
    /**
     * Holds the snapshot from the last update. Right after loading, it holds the stored entry with
     * the largest updatedAt.
     */
    private val mutableSnapshot = MutableStateFlow<ExtensionInstallSnapshot?>(null)
    /**
     * Set once, by initialize or clear, and never reset.
     */
    private var initialized = false

    fun observe(context: Context): StateFlow<ExtensionInstallSnapshot?> {
        initialize(context)
        return mutableSnapshot.asStateFlow()
    }

    fun observeAll(context: Context): StateFlow<Map<String, ExtensionInstallSnapshot>> {
        initialize(context)
        return mutableSnapshots.asStateFlow()
    }

    fun current(context: Context): ExtensionInstallSnapshot? {
        initialize(context)
        // Chooses the newest entry by updatedAt, so it can differ from the observe flow after an
        // update with an older timestamp. Returns null when the map is empty.
        return mutableSnapshots.value.values.maxByOrNull { it.updatedAt }
    }

    fun current(context: Context, extensionId: String): ExtensionInstallSnapshot? {
        initialize(context)
        return mutableSnapshots.value[extensionId]
    }

    @Synchronized
    fun update(context: Context, snapshot: ExtensionInstallSnapshot) {
        // Loads the stored snapshots first, which marks the store as loaded, so the other
        // extensions' snapshots are kept and a later initialize cannot replace this state.
        initialize(context)
        mutableSnapshots.value = mutableSnapshots.value + (snapshot.extensionId to snapshot)
        mutableSnapshot.value = snapshot
        // Writes both keys, the single snapshot and the full map as a JSON array. apply saves them
        // in the background.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY_SNAPSHOT, snapshot.toJson().toString())
            .putString(KEY_SNAPSHOTS, mutableSnapshots.value.values.buildJsonArray().toString())
            .apply()
    }

    @Synchronized
    fun clear(context: Context) {
        // Marking the store as loaded stops a later initialize from reading back the keys that
        // this call removes.
        initialized = true
        mutableSnapshots.value = emptyMap()
        mutableSnapshot.value = null
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .remove(KEY_SNAPSHOT)
            .remove(KEY_SNAPSHOTS)
            .apply()
    }

    @Synchronized
    private fun initialize(context: Context) {
        if (initialized) return
        initialized = true
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A stored array takes priority. If any element fails to parse, the result is an empty map
        // and the single-snapshot key is not read, because the ?: fallback runs only when the
        // array key is absent. When ids repeat, the last one is kept.
        val snapshots = preferences.getString(KEY_SNAPSHOTS, null)?.let {
            runCatching {
                val array = JSONArray(it)
                buildMap {
                    for (index in 0 until array.length()) {
                        val snapshot = array.getJSONObject(index).toSnapshot()
                        put(snapshot.extensionId, snapshot)
                    }
                }
            }.getOrDefault(emptyMap())
        } ?: preferences.getString(KEY_SNAPSHOT, null)?.let {
            runCatching { JSONObject(it).toSnapshot() }.getOrNull()?.let { snapshot ->
                mapOf(snapshot.extensionId to snapshot)
            }
        }.orEmpty()
        mutableSnapshots.value = snapshots
        mutableSnapshot.value = mutableSnapshots.value.values.maxByOrNull { it.updatedAt }
    }

    private fun ExtensionInstallSnapshot.toJson(): JSONObject {
        return JSONObject()
            .put("extensionId", extensionId)
            .put("status", status.name)
            .put("stage", stage)
            .put("downloadedBytes", downloadedBytes)
            .put("totalBytes", totalBytes ?: JSONObject.NULL)
            .put("error", error ?: JSONObject.NULL)
            .put("logPath", logPath ?: JSONObject.NULL)
            .put("updatedAt", updatedAt)
    }

    private fun Iterable<ExtensionInstallSnapshot>.buildJsonArray(): JSONArray {
        return JSONArray().also { array -> forEach { array.put(it.toJson()) } }
    }

    /**
     * getString and valueOf throw on a missing id, a missing status or an unknown status name, and
     * initialize catches that. A missing updatedAt becomes the load time, which makes that entry
     * the newest.
     */
    private fun JSONObject.toSnapshot(): ExtensionInstallSnapshot {
        return ExtensionInstallSnapshot(
            extensionId = getString("extensionId"),
            status = ExtensionInstallStatus.valueOf(getString("status")),
            stage = optString("stage"),
            downloadedBytes = optLong("downloadedBytes"),
            totalBytes = if (has("totalBytes") && !isNull("totalBytes")) optLong("totalBytes") else null,
            error = if (has("error") && !isNull("error")) optString("error") else null,
            logPath = if (has("logPath") && !isNull("logPath")) optString("logPath") else null,
            updatedAt = optLong("updatedAt", System.currentTimeMillis())
        )
    }
}
