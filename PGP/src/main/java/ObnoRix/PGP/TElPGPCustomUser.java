package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * The base of a key's user IDs and user attributes: the certification signatures made over the
 * user (RFC 4880, 11.1) and its trust packet. A user is read-only once loaded or certified.
 */
public class TElPGPCustomUser extends TObject
{
	protected boolean FReadOnly;
	protected TElPGPTrust FTrust;
	protected ArrayList FSignatures;

	public TElPGPCustomUser()
	{
		super();
		FReadOnly = false;
		FTrust = new TElPGPTrust();
		FSignatures = new ArrayList();
	}

	/** Whether Signature may be kept with this user; subclasses decide. */
	protected boolean isValidSignature(TElPGPSignature Signature)
	{
		return true;
	}

	/** Whether Source is the same user; subclasses compare their packets. */
	protected boolean compare(TElPGPCustomUser Source)
	{
		return false;
	}

	@Override
	public void Destroy()
	{
		clearSignatures();
		Object[] Ref = new Object[] { FSignatures };
		SBUtils.freeAndNil(Ref);
		FSignatures = (ArrayList) Ref[0];
		Ref[0] = FTrust;
		SBUtils.freeAndNil(Ref);
		FTrust = (TElPGPTrust) Ref[0];
		super.Destroy();
	}

	/** Copies the read-only flag, the trust and copies of the signatures of Source. */
	public void assign(TElPGPCustomUser Source)
	{
		int I;
		if (!(Source instanceof TElPGPCustomUser))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		clearSignatures();
		FReadOnly = Source.FReadOnly;
		FTrust.assign(Source.FTrust);
		for (I = 0; I <= Source.getSignatureCount() - 1; I++)
			addSignature(Source.getSignature(I));
	}

	public void assignTo(TElPGPCustomUser Dest)
	{
		if (!(Dest instanceof TElPGPCustomUser))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
	}

	/** Adds a copy of Signature and returns its index, or -1 when the user does not take it. */
	public final int addSignature(TElPGPSignature Signature)
	{
		TElPGPSignature Sig;
		if (!isValidSignature(Signature))
			return -1;
		Sig = new TElPGPSignature();
		Sig.assign(Signature);
		return FSignatures.add(Sig);
	}

	public final void clearSignatures()
	{
		int I;
		for (I = 0; I <= FSignatures.getCount() - 1; I++)
			((TElPGPSignature) FSignatures.getItem(I)).Free();
		FSignatures.clear();
	}

	public final int getSignatureCount()
	{
		return FSignatures.getCount();
	}

	public final TElPGPSignature getSignature(int Index)
	{
		if ((Index < 0) || (Index >= FSignatures.getCount()))
			throw new EElPGPInvalidArgException("Index out of bounds");
		return (TElPGPSignature) FSignatures.getItem(Index);
	}
}
