package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBaseObject;

/**
 * The byte ranges a request asks for (the Range header, "bytes=500-999,-200"): a start and an end
 * for each; -2 stands for a bound that isn't given.
 */
public class TElHTTPRanges extends TSBBaseObject
{
	protected long[] FStarts = new long[0];
	protected long[] FEnds = new long[0];

	public int getRangeCount()
	{
		return FStarts.length;
	}

	/** Sets the number of ranges; new ranges have both bounds missing. */
	public void setRangeCount(int Value)
	{
		int Old = FStarts.length;
		FStarts = java.util.Arrays.copyOf(FStarts, Value);
		FEnds = java.util.Arrays.copyOf(FEnds, Value);
		for (int i = Old; i < Value; i++)
		{
			FStarts[i] = -2;
			FEnds[i] = -2;
		}
	}

	public long getRangeStart(int Index)
	{
		return FStarts[Index];
	}

	public void setRangeStart(int Index, long Value)
	{
		FStarts[Index] = Value;
	}

	public long getRangeEnd(int Index)
	{
		return FEnds[Index];
	}

	public void setRangeEnd(int Index, long Value)
	{
		FEnds[Index] = Value;
	}

	public void assign(TElHTTPRanges Source)
	{
		FStarts = Source.FStarts.clone();
		FEnds = Source.FEnds.clone();
	}
}
