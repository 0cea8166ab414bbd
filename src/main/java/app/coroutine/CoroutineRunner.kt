/*
 * Starts a suspend block on the current thread without dispatching, with the completion's thread
 * context installed during the first step. A result or exception from that step goes straight to
 * the completion. If the block suspends, the completion is resumed later by the block itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

public fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R, completion: Continuation<T>
) {
    val probeCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // Context elements apply only to the synchronous part and are restored in finally, even
        // when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, probeCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (ex: Throwable) {
        // An exception during the first step becomes a failed completion instead of propagating to
        // the caller.
        probeCompletion.resumeWith(Result.failure(ex))
        return
    }
    // COROUTINE_SUSPENDED means the result will arrive later through probeCompletion, so nothing
    // is resumed here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        probeCompletion.resumeWith(Result.success(value as T))
    }
}
