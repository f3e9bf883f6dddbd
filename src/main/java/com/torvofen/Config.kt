/*
 * Parses a JSON hunt configuration into plain Kotlin values when constructed. The "targets",
 * "notify" and "post" arrays become lists of maps through plain(), and the "catch" object is laid
 * over CATCH_PLAN. str() and num() read from that merged plan. Every property above the init block
 * is set before it runs, so init can check each rule's keys and require at least one target,
 * throwing IllegalArgumentException otherwise.
 */
package com.torvofen

import org.json.JSONArray
import org.json.JSONObject

// Hunt configuration parsed from JSON, with the default catch plan merged in.
class Config(json: String) {
    private val o = JSONObject(json)

    val webhook = o.optString("webhook", "")
    val ping = o.optString("ping", "")

    val debugWebhook = o.optString("debug_webhook", DEBUG_WEBHOOK)

    val targets = rules("targets")
    val notify = rules("notify")
    val post = rules("post")

    /**
     * On duplicate keys the config's value wins: {"max_balls": 12} gives max_balls 12 and keeps
     * the other defaults.
     */
    val `catch`: Map<String, Any> = CATCH_PLAN + (o.optJSONObject("catch")?.let { plain(it) as Map<String, Any> } ?: emptyMap<String, Any>())

    fun str(key: String) = `catch`[key]?.toString() ?: ""
    /**
     * A missing key or a non-number value yields 0.0, so "max_balls": "8" reads as 0.0.
     */
    fun num(key: String) = (`catch`[key] as? Number)?.toDouble() ?: 0.0

    val saveAfterCatch = o.optBoolean("save_after_catch", true)
    val keepaliveSeconds = o.optDouble("keepalive_seconds", 5.0)
    val statusEveryMinutes = o.optDouble("status_every_minutes", 60.0)
    val quietAlertMinutes = o.optDouble("quiet_alert_minutes", 3.0)

    /**
     * A missing array gives an empty list; a non-object element makes getJSONObject throw.
     */
    private fun rules(key: String): List<Map<String, Any>> = o.optJSONArray(key)?.let { a ->
        List(a.length()) { plain(a.getJSONObject(it)) as Map<String, Any> }
    } ?: emptyList()

    init {
        // Validate every rule up front so an unknown field fails loudly.
        for (rule in targets + notify + post) {
            val bad = rule.keys - Rules.FIELDS.toSet() - "not_species"
            require(bad.isEmpty()) { "unknown field(s) ${bad.sorted().joinToString(", ")} in ${Rules.show(rule)}; use ${Rules.FIELDS.joinToString(", ")}" }
        }
        require(targets.isNotEmpty()) { "no targets, nothing to hunt for" }
    }

    companion object {
        const val DEBUG_WEBHOOK = "https://discord.com/api/webhooks/000000000000000000/" +
            "WEBHOOK_TOKEN_PLACEHOLDER"

        // Default catch plan; every field can be overridden from the config's "catch" object.
        val CATCH_PLAN = mapOf(
            "first_ball" to "Quick Ball", "sleep_move" to "Yawn", "guard_move" to "Protect",
            "asleep_ball" to "Dream Ball", "awake_ball" to "Repeat Ball", "max_balls" to 8,
            "max_turns" to 30, "legendary_max_balls" to 30, "legendary_max_turns" to 90,
            "heal_below" to 0.4, "heal_item" to "Full Restore", "pp_item" to "Max Elixir",
            "on_fail" to "hold", "sleep_with" to "Clodsire")

        /**
         * Converts nested JSON recursively, and JSONObject.NULL becomes Kotlin null.
         */
        fun plain(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
            is JSONArray -> List(v.length()) { plain(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
