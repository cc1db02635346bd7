/*
 * Static helper that computes (a × b + c) × d entirely in int arithmetic, so overflow wraps.
 */
package unnamed;

public abstract class ArithmeticUtils {
    public static int multiplyAddThenMultiply(
        int firstMultiplicand,
        int multiplierWithTerm,
        int additionTerm,
        int secondMultiplicand
    ) {
        // For example (2, 3, 4, 5) gives (2 × 3 + 4) × 5 = 50.
        return (firstMultiplicand * multiplierWithTerm + additionTerm) * secondMultiplicand;
    }
}
