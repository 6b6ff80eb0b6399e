// Stand-in for media3's constants (androidx.media3.common.C), which only Google's repository serves:
// the two that DiamondVaultDataSource uses.
package androidx.media3.common

object C {
    /** A length that is not known, or not bounded. */
    const val LENGTH_UNSET = -1L

    /** What a read returns once the input has ended. */
    const val RESULT_END_OF_INPUT = -1
}
