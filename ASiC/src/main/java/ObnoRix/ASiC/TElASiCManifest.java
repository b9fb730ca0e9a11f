/*
 * Holds a manifest's list of data object references, its raw contents, file name, ZIP entry and
 * linked signature. References are created through addReference, which stamps each one with the
 * manifest's hash algorithm at the moment it is added. The algorithm must therefore be chosen
 * before the list is built. The manifest owns its references and frees them when it is destroyed.
 * The file entry is only cleared, and the signature is not touched. setSignature keeps a two-way
 * link between the manifest and its signature.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASiCManifest extends TObject
{
	public TElASiCContainer FOwner;
	
	/**
	 * A list of {@link TElASiCDataObjectReference} instances containing the data objects referenced
	 * from the manifest.
	 */
	public ArrayList FReferences;
	
	public byte[] FContents;
	
	public String FFileName;
	
	public TElZipArchiveDirectoryEntry FFileEntry;
	
	public TElASiCSignature FSignature;
	
	public int FHashAlgorithm;
	
	/**
	 * A list of {@link TElASiCDataObjectReference} instances containing the data objects referenced
	 * from the manifest.
	 */
	public final int getReferenceCount()
	{
		int result = 0;
		result = FReferences.getCount();
		return result;
	}
	
	/**
	 * A list of {@link TElASiCDataObjectReference} instances containing the data objects referenced
	 * from the manifest.
	 */
	public final TElASiCDataObjectReference getReferences(int Index)
	{
		TElASiCDataObjectReference result = null;
		// Out-of-range indexes, negatives included, return null rather than throwing, so with
		// three references index 3 gives null.
		if ((Index < 0) || (FReferences.getCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElASiCDataObjectReference) FReferences.getItem(Index);
		}
		return result;
	}
	
	public final void setSignature(TElASiCSignature Signature)
	{
		// detach the previous signature if it still points to this manifest
		if ((FSignature != null) && (FSignature.getManifest() == this))
		{
			// The back link is cleared only when it still points here, so a signature that has
			// since been attached to another manifest keeps its link.
			FSignature.FManifest = null;
		}
		FSignature = Signature;
		// Passing null only detaches the current signature and leaves this manifest with none.
		if (Signature != null)
		{
			FSignature.FManifest = this;
		}
	}
	
	public TElASiCManifest()
	{
		super();
		FReferences = new ArrayList();
		FContents = SBUtils.emptyArray();
		FFileName = SBStrUtils.EmptyString;
		FFileEntry = null;
		FSignature = null;
		// This default algorithm identifier is given to new references, and setHashAlgorithm must
		// be called before addReference for another value to apply.
		FHashAlgorithm = 28929;
	}
	
	@Override
	public void Destroy()
	{
		// References belong to the manifest, so each one is freed here before the list itself is
		// freed.
		for (int i = 0; i < FReferences.getCount(); i++) {Object __ObjectRef[] = new Object[1];__ObjectRef[0] = FReferences.getItem(i);SBUtils.freeAndNil(__ObjectRef);}
		{Object __ObjectFReferences[] = new Object[1];__ObjectFReferences[0] = FReferences;SBUtils.freeAndNil(__ObjectFReferences);FReferences = (ArrayList)__ObjectFReferences[0];}
		{byte[] __ArrayFContents[] = new byte[1][];system.fpc_initialize_array_dynarr(__ArrayFContents,0);__ArrayFContents[0] = FContents;SBUtils.releaseArray(__ArrayFContents);FContents = __ArrayFContents[0];}
		{String __StringFFileName[] = new String[1];system.fpc_initialize_array_unicodestring(__StringFFileName,0);__StringFFileName[0] = FFileName;SBUtils.releaseString(__StringFFileName);FFileName = __StringFFileName[0];}
		FFileEntry = null;
		super.Destroy();
	}
	
	public final int addReference(TElZipArchiveDirectoryEntry Entry)
	{
		int result = 0;
		// An empty media type is stored when none is given.
		result = addReference(Entry, SBStrUtils.EmptyString);
		return result;
	}
	
	public final int addReference(TElZipArchiveDirectoryEntry Entry, String MediaType)
	{
		int result = 0;
		TElASiCDataObjectReference Ref = null;
		Ref = new TElASiCDataObjectReference();
		Ref.setEntry(Entry);
		Ref.setHashAlgorithm(FHashAlgorithm);
		Ref.setMediaType(MediaType);
		// Returns the index the list gives the new reference, which the caller can then pass to
		// getReferences.
		result = FReferences.add(Ref);
		return result;
	}
	
	public String getFileName()
	{
		String result = "";
		result = FFileName;
		return result;
	}
	
	public void setFileName(String value)
	{
		FFileName = value;
	}
	
	public TElZipArchiveDirectoryEntry getFileEntry()
	{
		TElZipArchiveDirectoryEntry result = null;
		result = FFileEntry;
		return result;
	}
	
	public void setFileEntry(TElZipArchiveDirectoryEntry value)
	{
		FFileEntry = value;
	}
	
	public byte[] getContents()
	{
		byte[] result = new byte[0];
		result = FContents;
		return result;
	}
	
	public void setContents(byte[] value)
	{
		FContents = value;
	}
	
	public TElASiCSignature getSignature()
	{
		TElASiCSignature result = null;
		result = FSignature;
		return result;
	}
	
	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}
	
	public void setHashAlgorithm(int value)
	{
		FHashAlgorithm = value;
	}
}
