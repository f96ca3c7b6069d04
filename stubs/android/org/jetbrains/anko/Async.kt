// Stand-in for Anko's doAsync (org.jetbrains.anko), which is not served: runs the block on a
// background thread, as the callers expect, and returns its Future. As in Anko, an exception the
// block throws is printed, not rethrown.
package org.jetbrains.anko

import java.util.concurrent.Executors
import java.util.concurrent.Future

private val executor = Executors.newCachedThreadPool()

fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> {
    val receiver = this
    return executor.submit<Unit> {
        try {
            receiver.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
