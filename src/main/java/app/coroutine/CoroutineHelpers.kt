/*
 * Low-level starters that run a coroutine's first step through its interceptor, with cancellation
 * support. Any exception thrown synchronously fails the completion continuation and is then
 * rethrown. The suppression allows calling internal kotlinx.coroutines helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * 通过异常恢复协程，然后重新抛出该异常
 */
internal fun Continuation<*>.resumeWithException(exception: Throwable) {
    resumeWith(Result.failure(exception))
    // Rethrowing after resuming means the caller also sees the failure, so both catch blocks below
    // end by throwing.
    throw exception
}

/**
 * 启动协程并捕获异常
 */
internal fun Continuation<Unit>.startCoroutineCatching(completion: Continuation<*>) =
    try {
        intercepted().resumeCancellableWith(Result.success(Unit))
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }

/**
 * 以可取消的方式启动协程
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    try {
        // The optional onCancellation handler is passed through to resumeCancellableWith together
        // with the first resume.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
