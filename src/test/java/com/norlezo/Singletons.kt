package com.norlezo

import app.state.PrefStore
import app.state.SessionState
import com.norlezo.enums.DevelopDataHandler
import com.norlezo.enums.DevelopDataStorage

/**
 * Drops the stores' kept instances, which would otherwise outlive each test's application.
 */
fun resetSingletons() {
    for (type in listOf(DevelopDataStorage::class.java, DevelopDataHandler::class.java, PrefStore::class.java, SessionState::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
