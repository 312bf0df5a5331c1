/*
 * Static helpers that build JDK objects or read a cached per-class value, most just forwarding
 * their arguments unchanged and none keeping state.
 */
package kotlin.streams.jdk8

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCached(o: `ClassValueCtorCache$cache$1`, c: java.lang.Class<*>): Any? {
        return o.get(c)
    }

    @JvmStatic
    fun newNoSuchFileException(
        file: String,
        other: String,
        reason: String
    ): java.nio.file.NoSuchFileException {
        // Arguments go in the JDK's order: the missing file, the other file, then the reason.
        return java.nio.file.NoSuchFileException(file, other, reason)
    }

    @JvmStatic
    fun newStringJoiner(sequence: CharSequence, sequence1: CharSequence, sequence2: CharSequence): java.util.StringJoiner {
        // The first argument is the delimiter, then the prefix, then the suffix.
        return java.util.StringJoiner(sequence, sequence1, sequence2)
    }

    @JvmStatic
    fun newCompletableFuture(): java.util.concurrent.CompletableFuture<Any> {
        // The returned future stays incomplete until a caller completes it.
        return java.util.concurrent.CompletableFuture()
    }

    @JvmStatic
    fun noOp() {}
}
