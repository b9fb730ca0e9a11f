/*
 * Keeps a global tick count that tickCounter raises by one on each call; tickCounterMax starts at
 * 24.
 */
package ObnoRix.ZIP;

public final class SBArcBase
{
    static int tickCounterMax;
    
    static
    {
        tickCounterMax = 24;
    }
    
    static final String SNoOutputHandler = "No output handler";
    static long G_TickCounter = 0L;
    public static final void tickCounter()
    {
        G_TickCounter += 1L;
    }
    
}
