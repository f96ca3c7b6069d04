/*
 * A runnable unit: execute() runs it and commandName gives its name.
 */
package com.melvonix.firmament.command

interface OMCommandProtocol {
    val commandName: String

    fun execute()
}
