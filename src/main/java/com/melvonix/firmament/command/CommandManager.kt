/*
 * Provides a lazily created, process-wide command manager; queuing a command runs it at once on
 * the caller's thread.
 */
package com.melvonix.firmament.command

class CommandManager private constructor() {
    companion object {
        @Volatile
        private var SHARED: CommandManager? = null

        val shared: CommandManager get() {
            return SHARED ?: synchronized(this) {
                SHARED ?: CommandManager().also { SHARED = it }
            }
        }
    }

    fun addToQueue(command: OMCommandProtocol) {
        command.execute()
    }

    fun performNextCommands() {

    }

}
