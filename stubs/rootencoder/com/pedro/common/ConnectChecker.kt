// Stand-in for RootEncoder's ConnectChecker (RootEncoder is not served by Maven Central): written
// from this app's callers, with just the callbacks that this folder's clients make.
package com.pedro.common

/** How a video client reports its connection to its user; called on the client's own thread. */
interface ConnectChecker {
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onDisconnect()
    fun onAuthError()
}
