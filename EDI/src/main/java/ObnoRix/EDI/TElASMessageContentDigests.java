/*
 * Computes digests of message content under every signature digest algorithm at once. init frees
 * any earlier state and opens one hash context per algorithm slot. update feeds the same bytes to
 * every open context. finish turns each open context into a digest stored by slot, frees the
 * context, and getValue then reads that slot. clear and Destroy release both digests and contexts,
 * and assign copies finished digests from another instance.
 */
package ObnoRix.EDI;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASMessageContentDigests extends TSBBaseObject 
{
	/**
	 * Maps each algorithm ordinal to the hash algorithm id that init passes to TElHashFunction; it
	 * is filled once by the static block.
	 */
	static int[] algorithms = new int[18];
	// one slot per TSBASSignatureDigestAlgorithm value (ordinals 0..17)
	TObject[] FContexts = new TObject[18];
	byte[][] FDigests = new byte[18][];
	/**
	 * Returns the stored array itself, not a copy; a slot is set only by finish or assign.
	 */
	public final byte[] getValue(TSBASSignatureDigestAlgorithm Algorithm)
	{
		byte[] result = new byte[0];
		result = FDigests[Algorithm.fpcOrdinal()];
		return result;
	}
	
	public TElASMessageContentDigests() 
	{
		super();
		system.fpc_initialize_array_dynarr(FDigests, 0);
		clear();
	}
	
	public void Destroy() 
	{
		clear();
		super.Destroy();
	}
	
	/**
	 * Only finished digests are taken, one slot at a time through SBUtils.cloneArray; the source's
	 * running contexts are not carried over, so this instance cannot go on hashing.
	 */
	public final void assign(TElASMessageContentDigests Source)
	{
		byte[] digest;
		TSBASSignatureDigestAlgorithm algorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		clear();
		for (int i = 0; i <= 17; i++)
		{
			algorithm = (TSBASSignatureDigestAlgorithm) TSBASSignatureDigestAlgorithm.fpcValueOf(i);
			digest = SBUtils.cloneArray(Source.FDigests[algorithm.fpcOrdinal()]);
			FDigests[algorithm.fpcOrdinal()] = digest;
		}
	}
	
	public final void clear()
	{
		{
			// The one-element arrays let releaseArray and freeAndNil reset a slot by reference,
			// and the result is then written back to the field.
			byte[][] digest = new byte[1][];
			system.fpc_initialize_array_dynarr(digest, 0);
			Object[] context = new Object[1];
			TSBASSignatureDigestAlgorithm algorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
			for (int i = 0; i <= 17; i++)
			{
				algorithm = (TSBASSignatureDigestAlgorithm) TSBASSignatureDigestAlgorithm.fpcValueOf(i);
				digest[0] = FDigests[algorithm.fpcOrdinal()];
				SBUtils.releaseArray(digest);
				FDigests[algorithm.fpcOrdinal()] = digest[0];
				context[0] = FContexts[algorithm.fpcOrdinal()];
				SBUtils.freeAndNil(context);
				FContexts[algorithm.fpcOrdinal()] = (TObject) context[0];
			}
		}
	}
	
	public final void finish()
	{
		TSBASSignatureDigestAlgorithm algorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		for (int i = 0; i <= 17; i++)
		{
			algorithm = (TSBASSignatureDigestAlgorithm) TSBASSignatureDigestAlgorithm.fpcValueOf(i);
			// Only slots opened by init and not yet finished hold a context. After this loop every
			// context is null, so a second finish or a later update does nothing until init runs
			// again.
			if (FContexts[algorithm.fpcOrdinal()] != null)
			{
				byte[] tempVar = ((TElHashFunction)(Object)FContexts[algorithm.fpcOrdinal()]).finish();
				FDigests[algorithm.fpcOrdinal()] = tempVar;
				Object[] context = new Object[1];
				context[0] = FContexts[algorithm.fpcOrdinal()];
				SBUtils.freeAndNil(context);
				FContexts[algorithm.fpcOrdinal()] = (TObject) context[0];
			}
		}
	}
	
	public final void init()
	{
		TSBASSignatureDigestAlgorithm algorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		// Clearing first frees the contexts and digests of a previous run before they are
		// replaced.
		clear();
		for (int i = 0; i <= 17; i++)
		{
			algorithm = (TSBASSignatureDigestAlgorithm) TSBASSignatureDigestAlgorithm.fpcValueOf(i);
			TElHashFunction context = new TElHashFunction(algorithms[algorithm.fpcOrdinal()], null);
			((Object[]) FContexts)[algorithm.fpcOrdinal()] = context;
		}
	}
	
	public final void update(byte[] Buffer, int Offset, int Count)
	{
		TSBASSignatureDigestAlgorithm algorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
		// A zero count returns at once without touching any context.
		if (Count == 0)
		{
			return;
		}
		
		for (int i = 0; i <= 17; i++)
		{
			algorithm = (TSBASSignatureDigestAlgorithm) TSBASSignatureDigestAlgorithm.fpcValueOf(i);
			// Slots without a context are skipped, so an update before init has no effect.
			if (FContexts[algorithm.fpcOrdinal()] != null)
			{
				((TElHashFunction)(Object)FContexts[algorithm.fpcOrdinal()]).update(Buffer, Offset, Count);
			}
		}
	}
	
	static
	{
		system.fpc_tcon_longint_array_from_string("", algorithms, 0, 18);
	}
}
