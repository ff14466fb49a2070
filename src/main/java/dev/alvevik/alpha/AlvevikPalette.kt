/*
 * Holds the app's appearance state (a base surface scheme, an accent preset or custom accent, and
 * an optional outgoing color) and stores it in SharedPreferences. load fills the fields once, and
 * select, selectBase, selectCustom, selectOutgoing and reset update both the fields and their
 * preference keys. Color getters are computed on every read from base and the accent choice, so
 * they follow changes at once. Accents pass through readableAccent, which measures contrast
 * against the raised surface of the current base.
 */
package dev.alvevik.alpha

import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.graphics.ColorUtils

object AlvevikPalette {
    enum class Base(val label: String) { AFTER_HOURS("alvevik"), DARK("Dark"), BLACK("Black"), LIGHT("Light") }
    /**
     * KEY holds either a preset name or the CUSTOM_KEY string itself, which marks that the custom
     * accent is active.
     */
    private const val KEY = "appearancePreset"; private const val CUSTOM_KEY = "appearanceCustomAccent"; val default = Preset.COPPER
    /**
     * selection and outgoing may be null, as for ALVEVIK; the getters then derive them by blending
     * the accent into panel.
     */
    enum class Preset(val label: String, val accent: Int, val selection: Int? = null, val outgoing: Int? = null) {
        COPPER("Copper", 0xFFE49A73.toInt(), 0xFF2C1722.toInt(), 0xFF201217.toInt()),
        ALVEVIK("Legacy amber", 0xFFFFB04A.toInt()), BLUE("Blue", 0xFF8FCAFF.toInt(), 0xFF243B51.toInt(), 0xFF20394B.toInt()),
        TEAL("Teal", 0xFF72DFCF.toInt(), 0xFF21433F.toInt(), 0xFF203D38.toInt()), VIOLET("Violet", 0xFFCBB1FF.toInt(), 0xFF3D3155.toInt(), 0xFF382E4C.toInt()),
        RED("Red", 0xFFFF9090.toInt(), 0xFF4A2B32.toInt(), 0xFF42282F.toInt()), GREEN("Green", 0xFF9CDD90.toInt(), 0xFF2A422E.toInt(), 0xFF263C2B.toInt()),
        YELLOW("Yellow", 0xFFF4DF78.toInt(), 0xFF46402A.toInt(), 0xFF3D3827.toInt()), ORANGE("Orange", 0xFFFFAC75.toInt(), 0xFF4B362B.toInt(), 0xFF423128.toInt())
    }
    var base = Base.AFTER_HOURS; private set
    var current = default; private set
    var customAccent: Int? = null; private set
    fun load(prefs: SharedPreferences) {
        // Any saved appearance key marks an existing setup, so a missing base falls back to BLACK
        // and a missing preset to ALVEVIK instead of the after-hours defaults.
        val explicit = listOf("appearanceBase", KEY, CUSTOM_KEY, "appearanceOutgoing").any(prefs::contains)
        // A stored name that matches no Base counts as absent and gets the same fallback.
        base = prefs.getString("appearanceBase", null)?.let { stored -> Base.entries.find { it.name == stored } } ?: if (explicit) Base.BLACK else Base.AFTER_HOURS
        outgoingColor = if (prefs.contains("appearanceOutgoing")) prefs.getInt("appearanceOutgoing", 0) else null
        val stored = prefs.getString(KEY, null)
        // Base must be set first because isAfterHours reads it. Example: only "appearanceOutgoing"
        // saved gives explicit true, base BLACK and preset ALVEVIK.
        current = if (stored == "AMBER") Preset.ALVEVIK else Preset.entries.find { it.name == stored } ?: if (explicit && !isAfterHours) Preset.ALVEVIK else default
        // Rewrite the legacy "AMBER" value as ALVEVIK
        if (stored == "AMBER") prefs.edit().putString(KEY, Preset.ALVEVIK.name).apply()
        // The custom accent applies only when KEY holds the marker and a color exists. It is
        // re-adjusted because readableAccent depends on the base just loaded.
        customAccent = if (stored != CUSTOM_KEY || !prefs.contains(CUSTOM_KEY)) null else readableAccent(prefs.getInt(CUSTOM_KEY, default.accent))
    }
    /**
     * Clearing customAccent makes label, accent and the derived colors fall back to the preset.
     */
    fun select(prefs: SharedPreferences, preset: Preset) { current = preset; customAccent = null; prefs.edit().putString(KEY, preset.name).apply() }
    /**
     * Only AFTER_HOURS forces COPPER and drops the custom accent; the other bases keep the current
     * accent choice.
     */
    fun selectBase(prefs: SharedPreferences, value: Base) { base = value; val editor = prefs.edit().putString("appearanceBase", value.name); if (value == Base.AFTER_HOURS) { current = Preset.COPPER; customAccent = null; editor.putString(KEY, current.name).remove(CUSTOM_KEY) }; editor.apply() }
    /**
     * The stored color is the adjusted one, and KEY is set to the marker so load restores the
     * custom accent.
     */
    fun selectCustom(prefs: SharedPreferences, color: Int) { customAccent = readableAccent(color); prefs.edit().putString(KEY, CUSTOM_KEY).putInt(CUSTOM_KEY, customAccent!!).apply() }
    // Blends toward black or white until the accent reaches 4.5:1 contrast against raised surfaces
    fun readableAccent(color: Int): Int { var accent = ColorUtils.setAlphaComponent(color, 0xFF); val target = if (base == Base.LIGHT) Color.BLACK else Color.WHITE; while (ColorUtils.calculateContrast(accent, raised) < 4.5) accent = ColorUtils.blendARGB(accent, target, 0.08f); return accent }
    /**
     * Mixes 22% accent into panel, used when no fixed selection color applies.
     */
    fun customSelection(accent: Int) = ColorUtils.blendARGB(panel, accent, 0.22f)
    /**
     * Same blend at 18%, used for outgoing when no fixed color applies.
     */
    fun customOutgoing(accent: Int) = ColorUtils.blendARGB(panel, accent, 0.18f)
    /**
     * ALVEVIK stays loadable for old settings but is not offered.
     */
    val selectablePresets: List<Preset> get() = Preset.entries.filterNot { it == Preset.ALVEVIK }
    val isAfterHours: Boolean get() = base == Base.AFTER_HOURS
    /**
     * The copper preset is labelled "alvevik" only under the after-hours base.
     */
    val label: String get() = if (customAccent != null) "Custom color" else current.takeIf { isAfterHours && it == Preset.COPPER }?.let { "alvevik" } ?: current.label
    /**
     * black defaults to dark, so a call with two values uses the dark color under BLACK and
     * AFTER_HOURS too.
     */
    private fun surface(dark: Long, light: Long, black: Long = dark): Int = when (base) { Base.DARK -> dark; Base.BLACK, Base.AFTER_HOURS -> black; Base.LIGHT -> light }.toInt()
    /**
     * Picks whichever of white or black contrasts more with the background; a tie gives white.
     */
    fun foreground(background: Int) = if (ColorUtils.calculateContrast(Color.WHITE, background) >= ColorUtils.calculateContrast(Color.BLACK, background)) Color.WHITE else Color.BLACK
    val screen: Int get() = surface(0xFF101419, 0xFFF5F7FA, 0xFF000000)
    val header: Int get() = if (isAfterHours) Color.BLACK else panel
    val panel: Int get() = if (isAfterHours) 0xFF090909.toInt() else surface(0xFF171D24, 0xFFFFFFFF, 0xFF0C0C0C)
    val menu: Int get() = if (isAfterHours) 0xFF111011.toInt() else surface(0xFF1C252E, 0xFFE9EEF3, 0xFF161616)
    val field: Int get() = if (isAfterHours) 0xFF080808.toInt() else surface(0xFF232C36, 0xFFE2E8EE, 0xFF202020)
    val raised: Int get() = if (isAfterHours) 0xFF111011.toInt() else surface(0xFF293440, 0xFFDCE3EB, 0xFF292929)
    val placeholder: Int get() = if (isAfterHours) 0xFF101010.toInt() else surface(0xFF202A32, 0xFFE3E9EF, 0xFF191919)
    val text: Int get() = if (isAfterHours) 0xFFF1E9E8.toInt() else surface(0xFFEEF2F5, 0xFF17212B)
    val secondaryText: Int get() = if (isAfterHours) 0xFFB7A5AE.toInt() else surface(0xFFA8B4C0, 0xFF526170)
    val divider: Int get() = if (isAfterHours) 0xFF33262D.toInt() else surface(0xFF485360, 0xFFADB8C3)
    val hint: Int get() = if (isAfterHours) 0xFF9C8B95.toInt() else secondaryText
    val controlBorder: Int get() = if (isAfterHours) 0xFF6B5762.toInt() else divider
    val muted: Int get() = if (isAfterHours) hint else surface(0xFF68737E, 0xFF64717D)
    /**
     * Preset accents are also adjusted, so under LIGHT a bright preset is darkened until it
     * reaches 4.5:1.
     */
    val accent: Int get() = readableAccent(customAccent ?: current.accent)
    /**
     * The fixed dark text applies only while the adjusted accent still equals the raw COPPER
     * value.
     */
    val accentText: Int get() = if (isAfterHours && accent == Preset.COPPER.accent) 0xFF21100D.toInt() else foreground(accent)
    /**
     * LIGHT always derives from the accent, since preset selections are dark tones. Other bases
     * try the custom accent, then the preset value, then the blend.
     */
    val selection: Int get() = if (base == Base.LIGHT) customSelection(accent) else customAccent?.let(::customSelection) ?: current.selection ?: customSelection(accent)
    /**
     * A user override set by load or selectOutgoing; when non-null it beats every derived outgoing
     * color.
     */
    var outgoingColor: Int? = null; private set
    /**
     * null removes the key, so the next load reads no override.
     */
    fun selectOutgoing(prefs: SharedPreferences, value: Int?) { outgoingColor = value; prefs.edit().apply { if (value == null) remove("appearanceOutgoing") else putInt("appearanceOutgoing", value) }.apply() }
    val outgoing: Int get() = outgoingColor ?: if (base == Base.LIGHT) customOutgoing(accent) else customAccent?.let(::customOutgoing) ?: current.outgoing ?: customOutgoing(accent)
    /**
     * Text uses the scheme's own color only while outgoing equals COPPER's fixed outgoing value.
     */
    val outgoingText: Int get() = if (isAfterHours && outgoing == Preset.COPPER.outgoing) text else foreground(outgoing)
    /**
     * Translucent overlays: a dark tint on LIGHT, a white tint elsewhere.
     */
    val pressed: Int get() = if (base == Base.LIGHT) 0x22000000 else 0x33FFFFFF
    val warning: Int get() = if (isAfterHours) 0xFFE5BE7B.toInt() else accent
    val success: Int get() = if (isAfterHours) 0xFF9BC7AF.toInt() else surface(0xFF9CDD90, 0xFF256F3A)
    val recording: Int get() = 0xFFFF5969.toInt()
    val destructive: Int get() = if (isAfterHours) 0xFFF58A96.toInt() else surface(0xFFFFA8A2, 0xFFAC2828)

    /**
     * Base and preset are written out explicitly, not removed, so the next load finds saved keys
     * and uses the stored AFTER_HOURS and COPPER values.
     */
    fun reset(prefs: SharedPreferences) { base = Base.AFTER_HOURS; current = default; customAccent = null; outgoingColor = null; prefs.edit().putString("appearanceBase", base.name).putString(KEY, default.name).remove(CUSTOM_KEY).remove("appearanceOutgoing").remove("afterHoursMotion").apply() }
}
