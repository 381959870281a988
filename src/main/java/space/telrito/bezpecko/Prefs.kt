package space.telrito.bezpecko

import android.content.Context
import android.content.SharedPreferences

/** Malé lokálne úložisko (token žiačky, základná URL servera). */
object Prefs {
    private lateinit var ctx: Context
    /**
     * Only the application context is kept, so no activity is held. Any use before init throws.
     */
    fun init(c: Context) { ctx = c.applicationContext }
    private val prefs: SharedPreferences get() = ctx.getSharedPreferences("bezpecko", Context.MODE_PRIVATE)

    /**
     * Missing keys read as "", so callers test isNotEmpty rather than null.
     */
    fun get(k: String): String = prefs.getString(k, "") ?: ""
    /**
     * apply() writes in the background, but get sees the new value at once.
     */
    fun put(k: String, v: String) { prefs.edit().putString(k, v).apply() }

    /** Základná URL servera; predvolená, ak nie je uložená iná. */
    val base: String get() = get("base").ifEmpty { "https://server.example" }
}
