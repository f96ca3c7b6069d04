package com.melvonix.firmament.universe

/**
 * Acts only as a namespace: each nested error extends Exception directly, so catch them by their
 * own types, not as OMUniverseError.
 */
sealed class OMUniverseError {
/**
     * The resource request did not succeed.
     */
    class ObjectNotFound (message: String) : Exception(message)
/**
     * The associated Person's identity has not been validated.
     */
    class AuthUnverifiedIdentity(message: String) : Exception(message)
/**
     * The correct authentication challenge/response did not match what was expected.
     */
    class AuthInvalidIdentifierOrChallenge(message: String) : Exception(message)
/**
     * The submitted identifier has been taken.
     */
    class AuthIdentifierTaken(message: String) : Exception(message)
/**
     * The user account is not authorized to login/use the service.
     */
    class AuthAccountSuspended(message: String) : Exception(message)
}
