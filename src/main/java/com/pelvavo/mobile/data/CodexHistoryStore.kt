/*
 * Persists AI conversation history as one JSON string in private shared preferences. The store
 * keeps at most 30 conversations, each with at most 80 messages. load parses that string, or, when
 * it is missing, converts the legacy flat message list into one conversation and saves it. save
 * sorts by last update, trims, rewrites the string and deletes the legacy key. Both paths choose
 * the active conversation the same way: the stored id if it still exists, otherwise the most
 * recently updated conversation.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class CodexHistoryStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): AiConversationHistory {
        // Any exception while reading or parsing, including malformed JSON, makes load return an
        // empty history. The early return for a blank string runs inside this block, so errors
        // during migration are absorbed too.
        return runCatching {
            val rawHistory = preferences.getString(KEY_CONVERSATIONS, null)
            if (rawHistory.isNullOrBlank()) return migrateLegacyHistory()
            val root = JSONObject(rawHistory)
            val conversations = root.optJSONArray("conversations")
                ?.readConversations()
                .orEmpty()
                .sortedByDescending { it.updatedAt }
                .take(MAX_CONVERSATIONS)
            // optString gives an empty string when the key is absent, and blank ids are dropped on
            // read, so that never matches. The newest conversation then becomes active, or none if
            // the list is empty.
            val requestedActive = root.optString("active_conversation_id").trim()
            AiConversationHistory(
                activeConversationId = requestedActive
                    .takeIf { id -> conversations.any { it.id == id } }
                    ?: conversations.firstOrNull()?.id,
                conversations = conversations,
            )
        }.getOrDefault(AiConversationHistory())
    }

    fun save(history: AiConversationHistory) {
        val storedConversations = history.conversations
            .sortedByDescending { it.updatedAt }
            .take(MAX_CONVERSATIONS)
        // The active id is written only if it survived trimming; otherwise the newest stored id is
        // used. With no conversations, orEmpty writes an empty string, which load treats as no
        // match.
        val root = JSONObject()
            .put("version", 2)
            .put(
                "active_conversation_id",
                history.activeConversationId?.takeIf { id -> storedConversations.any { it.id == id } }
                    ?: storedConversations.firstOrNull()?.id
                    .orEmpty(),
            )
            .put(
                "conversations",
                JSONArray().apply {
                    storedConversations.forEach { conversation ->
                        put(
                            JSONObject()
                                .put("id", conversation.id)
                                .put("title", conversation.title)
                                .put("created_at", conversation.createdAt)
                                .put("updated_at", conversation.updatedAt)
                                .put("project_id", conversation.projectId ?: JSONObject.NULL)
                                .put("messages", conversation.messages.writeMessages()),
                        )
                    }
                },
            )
        // Deleting the legacy message list means a later migration finds nothing to convert.
        preferences.edit()
            .putString(KEY_CONVERSATIONS, root.toString())
            .remove(KEY_MESSAGES)
            .apply()
    }

    /**
     * Created and updated times share one timestamp; the clock and id can both be overridden.
     */
    fun newConversation(projectId: String? = null, now: Long = System.currentTimeMillis(), id: String = UUID.randomUUID().toString()): AiConversation =
        AiConversation(
            id = id,
            title = DEFAULT_TITLE,
            createdAt = now,
            updatedAt = now,
            projectId = projectId,
        )

    // Converts the old single message list into one conversation and stores it in the new format.
    private fun migrateLegacyHistory(): AiConversationHistory {
        val legacyMessages = JSONArray(preferences.getString(KEY_MESSAGES, "[]")).readMessages()
        // An absent legacy key parses as an empty array, so a fresh install writes nothing.
        if (legacyMessages.isEmpty()) return AiConversationHistory()
        val conversation = newConversation().copy(
            title = titleFrom(legacyMessages.firstOrNull { it.role == "user" }?.content),
            messages = legacyMessages,
        )
        return AiConversationHistory(
            activeConversationId = conversation.id,
            conversations = listOf(conversation),
        ).also(::save)
    }

    private fun JSONArray.readConversations(): List<AiConversation> =
        (0 until length()).mapNotNull { index ->
            val value = optJSONObject(index) ?: return@mapNotNull null
            val id = value.optString("id").trim()
            if (id.isBlank()) return@mapNotNull null
            val createdAt = value.optLong("created_at", System.currentTimeMillis())
            // A missing created_at falls back to the current time, and a missing updated_at falls
            // back to created_at. save writes a JSON null for project_id, which optString renders
            // as the text null, so that text means no project.
            AiConversation(
                id = id,
                title = value.optString("title", DEFAULT_TITLE).trim().ifBlank { DEFAULT_TITLE },
                createdAt = createdAt,
                updatedAt = value.optLong("updated_at", createdAt),
                projectId = value.optString("project_id").trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                messages = value.optJSONArray("messages")?.readMessages().orEmpty(),
            )
        }

    private fun JSONArray.readMessages(): List<CodexMessage> =
        (0 until length()).mapNotNull { index ->
            val value = optJSONObject(index) ?: return@mapNotNull null
            // Entries with blank content are skipped, a missing id becomes the array index and a
            // missing role becomes assistant. The limit applies after filtering, so 100 valid
            // entries load as the last 80.
            val content = value.optString("content").trim()
            if (content.isBlank()) return@mapNotNull null
            CodexMessage(
                id = value.optLong("id", index.toLong()),
                role = value.optString("role", "assistant"),
                content = content,
            )
        }.takeLast(MAX_MESSAGES)

    private fun List<CodexMessage>.writeMessages(): JSONArray =
        JSONArray().apply {
            takeLast(MAX_MESSAGES).forEach { message ->
                put(
                    JSONObject()
                        .put("id", message.id)
                        .put("role", message.role)
                        .put("content", message.content),
                )
            }
        }

    companion object {
        const val DEFAULT_TITLE = "新会话"
        private const val PREFERENCES_NAME = "codex_history"
        private const val KEY_CONVERSATIONS = "conversations_v2"
        private const val KEY_MESSAGES = "messages"
        private const val MAX_CONVERSATIONS = 30
        private const val MAX_MESSAGES = 80

        /**
         * Collapses whitespace runs, trims and keeps the first 24 characters, so "  Fix\n the
         * build " becomes "Fix the build". Null or blank input gives DEFAULT_TITLE.
         */
        fun titleFrom(content: String?): String =
            content.orEmpty()
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(24)
                .ifBlank { DEFAULT_TITLE }
    }
}
