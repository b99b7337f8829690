package com.dalvavex.ta

import android.content.Context

/**
 * Session model.
 *
 * On successful login the basic user identity is stored here in SharedPreferences.
 */
object Session {

    /**
     * All reads and writes go through this one private preferences file, so renaming it makes
     * previously stored sessions unreachable.
     */
    private const val PREF          = "ta_session"
    private const val KEY_ID        = "userId"
    private const val KEY_USER      = "username"
    private const val KEY_ROLE      = "role"
    private const val KEY_NAME      = "fullName"

    // ── Write ────────────────────────────────────────────────────────────────

    fun save(
        context:      Context,
        userId:       Int,
        username:     String,
        role:         String,
        fullName:     String
    ) {
        // The four values go into a single editor, so they are stored together; apply() updates
        // the in-memory copy at once and writes to disk in the background, so a following
        // isLoggedIn call already sees the new username.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt(KEY_ID,       userId)
            .putString(KEY_USER,  username)
            .putString(KEY_ROLE,  role)
            .putString(KEY_NAME,  fullName)
            .apply()
    }

    // ── Read ─────────────────────────────────────────────────────────────────

    fun isLoggedIn(context: Context): Boolean =
        // Logged in if there is a stored, non-blank username
        !context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_USER, null).isNullOrBlank()

    /**
     * A missing key comes back as "" rather than null, so callers never null-check; for example,
     * after clear, username returns "".
     */
    fun username(context: Context):     String = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_USER, "")     ?: ""
    fun role(context: Context):         String = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_ROLE, "")     ?: ""
    fun fullName(context: Context):     String = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_NAME, "")     ?: ""

    // ── Clear ───────────────────────────────────────────────────────────────

    fun clear(context: Context) {
        // Removing every key, userId included, makes isLoggedIn return false because the stored
        // username becomes null.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
