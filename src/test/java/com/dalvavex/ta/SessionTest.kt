/*
 * Checks Session's storage through the application context. Saved values read back until they are
 * cleared, and whether a user is logged in depends on the username.
 */
package com.dalvavex.ta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun stored() = listOf(Session.username(context), Session.role(context), Session.fullName(context))

    @Test
    fun savedUserReadsBackUntilCleared() {
        Session.save(context, 7, "ravi", "admin", "Ravi Kumar")
        assertTrue(Session.isLoggedIn(context))
        assertEquals(listOf("ravi", "admin", "Ravi Kumar"), stored())

        Session.clear(context)
        assertFalse(Session.isLoggedIn(context))
        // Cleared fields read back as empty strings, not null.
        assertEquals(listOf("", "", ""), stored())
    }

    @Test
    fun blankUsernameIsNotLoggedIn() {
        // A username of only whitespace counts as not logged in.
        Session.save(context, 7, " ", "admin", "")
        assertFalse(Session.isLoggedIn(context))
    }
}
