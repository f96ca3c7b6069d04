package com.melvonix.firmament.universe

/**
 * Exception thrown during deserialization.
 */
class DeserializationException constructor(message: String? = null) : Exception(message)
