/*
 * Returns the intercepted form of a continuation when it is a ContinuationImpl whose intercepted()
 * is non-null, and the continuation itself otherwise. A null argument is rejected by the Kotlin
 * parameter check before anything else runs.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class ContinuationsKt {
    public static <T> Continuation<T> intercepted(Continuation<? super T> completion) {
        Continuation<Object> interceptedContinuation;
        Intrinsics.checkNotNullParameter(completion, "<this>");
        ContinuationImpl continuationImpl = completion instanceof ContinuationImpl ? (ContinuationImpl) completion : null;
        // 有拦截后的续体时优先返回它
        if (continuationImpl != null && (interceptedContinuation = continuationImpl.intercepted()) != null) {
            return (Continuation<T>) interceptedContinuation;
        }
        return (Continuation<T>) completion;
    }
}
