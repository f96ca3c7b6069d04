// Stand-in for Firebase's instance id, which needs Google's servers to hand out a token. It hands
// back a token made on the device, once per process, through the real Tasks API.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {
    private val result = object : InstanceIdResult {
        override val token = "device-" + UUID.randomUUID().toString()
    }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}
