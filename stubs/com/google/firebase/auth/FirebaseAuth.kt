/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here. Anonymous
 * sign-in always succeeds with a random uid that is kept for the life of the process.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<FirebaseUser> {
        val usuario = currentUser ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "")).also { currentUser = it }
        return TaskCompletionSource<FirebaseUser>().apply { setResult(usuario) }.task
    }

    companion object {
        private val instancia = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instancia
    }
}
