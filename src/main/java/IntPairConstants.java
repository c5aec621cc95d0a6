/**
 * Exposes one shared two-element int array as an implicitly public static final constant.
 */
interface IntPairConstants {
    /**
     * Holds 14 and 16; the reference is final, but elements remain writable.
     */
    int[] values = {14, 0x10};
}
