/*
 * Holds the curtain effect's appearance and response settings as an immutable value and persists
 * them as one JSON string in a private SharedPreferences file. Saving goes through exportJson,
 * which serializes a validated copy, and save then stores that string. Loading goes through load
 * and then fromJson, which fills each missing field from the defaults and passes the result
 * through validated. Any failure while loading yields the defaults, so callers always get a usable
 * object. withProfile replaces the tuning values with a named preset.
 */
package dev.alvevik.alpha

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class CurtainSettings(
    val enabled: Boolean = true,
    val palette: String = "spectrum",
    val responseProfile: String = "fluid",
    val sensitivity: Float = 1.0f,
    val motionIntensity: Float = 0.50f,
    val foldDensity: Int = 164,
    val brightness: Float = 0.75f,
    val gentleDrift: Boolean = true,
    val attackMs: Int = 45,
    val releaseMs: Int = 180,
    val customColors: List<String> = SPECTRUM,
    val visualStyle: String = "soft-halo",
) {
    // Clamps numeric fields into range and replaces unknown choices with defaults.
    fun validated(): CurtainSettings {
        // An entry matches only if it is a hash followed by exactly six hex digits, so three-digit
        // or alpha forms are rejected.
        val hex = Regex("^#[0-9A-Fa-f]{6}$")
        // The list is kept only when it has 2 to 8 entries and every entry matches; one bad entry
        // replaces the whole list with SPECTRUM rather than being dropped. Kept entries are
        // upper-cased, so "#ff287a" becomes "#FF287A".
        val colors =
            customColors
                .takeIf { it.size in 2..8 && it.all(hex::matches) }
                ?.map(String::uppercase)
                ?: SPECTRUM
        // An unrecognised style, palette or profile name falls back to its default instead of
        // failing.
        val style =
            visualStyle.takeIf {
                it in listOf("soft-halo", "aurora-orb", "living-curtain")
            } ?: "soft-halo"
        val safePalette =
            palette.takeIf { it in listOf("spectrum", "copper", "custom") }
                ?: "spectrum"
        val safeProfile =
            responseProfile.takeIf {
                it in listOf("subtle", "fluid", "expressive", "custom")
            } ?: "fluid"
        // Floats go through bounded so that NaN or infinity takes the fallback, e.g. sensitivity
        // 3.0 becomes 2.0 and NaN becomes 1.0. The integers are clamped directly, e.g. attackMs 10
        // becomes 30.
        return copy(
            palette = safePalette,
            responseProfile = safeProfile,
            sensitivity = bounded(sensitivity, .25f, 2f, 1f),
            motionIntensity = bounded(motionIntensity, 0f, 1f, .5f),
            foldDensity = foldDensity.coerceIn(24, 220),
            brightness = bounded(brightness, .25f, 1f, .75f),
            attackMs = attackMs.coerceIn(30, 60),
            releaseMs = releaseMs.coerceIn(150, 220),
            customColors = colors,
            visualStyle = style,
        )
    }

    /**
     * Sets the profile name together with its sensitivity, motion and timing values, all inside
     * the ranges validated enforces. Any other name, including "custom", returns this unchanged.
     */
    fun withProfile(name: String): CurtainSettings =
        when (name) {
            "subtle" ->
                copy(
                    responseProfile = name,
                    sensitivity = .75f,
                    motionIntensity = .25f,
                    attackMs = 60,
                    releaseMs = 220,
                )

            "fluid" ->
                copy(
                    responseProfile = name,
                    sensitivity = 1f,
                    motionIntensity = .50f,
                    attackMs = 45,
                    releaseMs = 180,
                )

            "expressive" ->
                copy(
                    responseProfile = name,
                    sensitivity = 1.25f,
                    motionIntensity = .80f,
                    attackMs = 30,
                    releaseMs = 150,
                )

            else -> this
        }

    /**
     * Every value comes from a validated copy, so out-of-range fields are clamped before storage,
     * and floats are widened to Double for JSONObject. The kind and schemaVersion fields are
     * written, but fromJson does not read them.
     */
    fun exportJson(): String =
        JSONObject()
            .put("kind", "alvevik.living-curtain")
            .put("schemaVersion", 2)
            .put("visualStyle", validated().visualStyle)
            .put("enabled", validated().enabled)
            .put("palette", validated().palette)
            .put("responseProfile", validated().responseProfile)
            .put("sensitivity", validated().sensitivity.toDouble())
            .put(
                "motionIntensity",
                validated().motionIntensity.toDouble(),
            )
            .put("foldDensity", validated().foldDensity)
            .put("brightness", validated().brightness.toDouble())
            .put("gentleDrift", validated().gentleDrift)
            .put("attackMs", validated().attackMs)
            .put("releaseMs", validated().releaseMs)
            .put("customColors", JSONArray(validated().customColors))
            .toString(2)

    /**
     * apply writes asynchronously, and the string replaces any earlier value under "settings".
     */
    fun save(context: Context) {
        prefs(context).edit().putString("settings", exportJson()).apply()
    }

    /**
     * Unlike coerceIn on its own, this treats NaN and infinities as invalid and returns fallback
     * for them.
     */
    private fun bounded(
        value: Float,
        low: Float,
        high: Float,
        fallback: Float,
    ): Float =
        if (value.isFinite()) value.coerceIn(low, high) else fallback

    companion object {
        /**
         * Used as the default custom colours and as the replacement whenever a stored list fails
         * validation.
         */
        val SPECTRUM =
            listOf(
                "#FF287A",
                "#9C35FF",
                "#3158FF",
                "#00CFE8",
                "#24E898",
                "#C4E83D",
                "#FFAA45",
            )
        val COPPER =
            listOf("#5A271A", "#A95736", "#E49A73", "#F0BD98")

        /**
         * Any unknown style maps to "Soft Halo", which matches the fallback in validated.
         */
        fun styleLabel(style: String): String =
            when (style) {
                "living-curtain" -> "Living Curtain"
                "aurora-orb" -> "Aurora Orb"
                else -> "Soft Halo"
            }

        fun defaults(): CurtainSettings = CurtainSettings()
        /**
         * save and load share the file name "living-curtain" and the key "settings", so changing
         * either leaves earlier saved settings unread.
         */
        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(
                "living-curtain",
                Context.MODE_PRIVATE,
            )

        fun load(context: Context): CurtainSettings =
            load(prefs(context))

        /**
         * A missing key returns the defaults directly, and malformed JSON throws inside
         * runCatching, which also yields the defaults.
         */
        fun load(prefs: SharedPreferences): CurtainSettings {
            return runCatching {
                val encoded =
                    prefs.getString("settings", null)
                        ?: return defaults()
                fromJson(JSONObject(encoded))
            }.getOrDefault(defaults())
        }

        fun fromJson(json: JSONObject): CurtainSettings {
            val fallback = defaults()
            // optDouble returns the default when the key is absent or not numeric, and a
            // non-finite result also takes the default.
            fun number(
                name: String,
                default: Float,
            ): Float =
                json.optDouble(name, default.toDouble())
                    .toFloat()
                    .takeIf(Float::isFinite) ?: default

            // Entries are read with optString, so a non-string entry becomes its text form and
            // then fails the hex check in validated, which swaps in SPECTRUM.
            val colorsJson = json.optJSONArray("customColors")
            val colors =
                colorsJson?.let { array ->
                    List(array.length(), array::optString)
                } ?: fallback.customColors
            // Each absent field takes its default value, and the final validated call clamps the
            // rest, so foldDensity 500 in the JSON loads as 220.
            return CurtainSettings(
                enabled = json.optBoolean("enabled", fallback.enabled),
                palette = json.optString("palette", fallback.palette),
                responseProfile =
                    json.optString(
                        "responseProfile",
                        fallback.responseProfile,
                    ),
                sensitivity =
                    number("sensitivity", fallback.sensitivity),
                motionIntensity =
                    number(
                        "motionIntensity",
                        fallback.motionIntensity,
                    ),
                foldDensity =
                    json.optInt(
                        "foldDensity",
                        fallback.foldDensity,
                    ),
                brightness =
                    number("brightness", fallback.brightness),
                gentleDrift =
                    json.optBoolean(
                        "gentleDrift",
                        fallback.gentleDrift,
                    ),
                attackMs =
                    json.optInt("attackMs", fallback.attackMs),
                releaseMs =
                    json.optInt("releaseMs", fallback.releaseMs),
                customColors = colors,
                visualStyle =
                    json.optString(
                        "visualStyle",
                        fallback.visualStyle,
                    ),
            ).validated()
        }
    }
}
