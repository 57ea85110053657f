/*
 * A lookup table that turns each of five b_2.b_3 constants into a fixed case number from 1 to 5,
 * indexed by ordinal.
 */
package kotlinx.coroutines.f0;

public final class a {
    /**
     * The table is sized from values(), so any constant not assigned below keeps 0. Case numbers
     * stay the same even if the constants are reordered.
     */
    public static final int[] $SwitchMap$kotlinx$coroutines$f0$b_2$b_3 = new int[b_2.b_3.values().length];

    static {
        $SwitchMap$kotlinx$coroutines$f0$b_2$b_3[b_2.b_3.PARKING.ordinal()] = 1;
        $SwitchMap$kotlinx$coroutines$f0$b_2$b_3[b_2.b_3.BLOCKING.ordinal()] = 2;
        $SwitchMap$kotlinx$coroutines$f0$b_2$b_3[b_2.b_3.CPU_ACQUIRED.ordinal()] = 3;
        $SwitchMap$kotlinx$coroutines$f0$b_2$b_3[b_2.b_3.DORMANT.ordinal()] = 4;
        $SwitchMap$kotlinx$coroutines$f0$b_2$b_3[b_2.b_3.TERMINATED.ordinal()] = 5;
    }
}
