package com.melvonix.firmament.universe

/**
 * Thrown when OMUniverse.shared() is reached before OMUniverse.begin() has set the application key.
 */
object OMUniverseGenesisException : Exception("OMUniverse.begin() must be called with an application key first.")
