/*
 * Renders one signing profile row of a lazy list by index and wires its select and delete
 * callbacks to the security store and two shared Compose states. Selecting persists the id and
 * then updates activeId. Deleting removes the profile, reloads profiles from the store and clears
 * activeId if it pointed at the deleted profile.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelvavo.mobile.data.BuildSecurityStore
import com.pelvavo.mobile.data.SigningProfile

internal class KeystoreProfileItemContent(
    private val items: List<SigningProfile>,
    private val store: BuildSecurityStore,
    private val activeId: MutableState<String?>,
    private val profiles: MutableState<List<SigningProfile>>
) {
    @Composable
    operator fun invoke(content: LazyItemScope, index: Int): Unit {
        val profile = items[index]
        val active = profile.id == activeId.value
        SigningProfileRow(
            profile,
            active,
            { store.setActiveSigningProfile(profile.id); activeId.value = profile.id },
            {
                store.deleteSigningProfile(profile.id)
                // Assigning a new list notifies readers of profiles, while items still holds the
                // snapshot this object was built with.
                profiles.value = store.signingProfiles()
                // Clear the active selection when the active profile was deleted
                if (activeId.value == profile.id) activeId.value = null
            })
    }
}
