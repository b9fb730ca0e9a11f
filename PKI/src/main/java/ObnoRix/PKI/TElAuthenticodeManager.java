package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBProgressEvent;

import org.freepascal.rtl.system;

public class TElAuthenticodeManager extends TSBBaseObject
{
	protected boolean FReadOnly;
	protected boolean FStreamOwned;
	protected int FActualChecksum;
	protected int FSpecifiedChecksum;
	protected int FBufferSize;
	protected int FPEHeaderOffset;
	protected int FPEDelta64Bit;
	protected int FPESignatureOffset;
	protected int FPESignatureSize;
	protected ArrayList FSignatures;
	protected byte[][] FDigests;
	protected byte[] FBuffer;
	protected byte[] FPadding;
	protected TElStream FStream;
	protected TElAuthenticodeChecksum FBaseChecksum;
	protected TSBProgressEvent FOnProgress;
	
	/**
	 * <p>Determine the number of Authenticode signatures associated with the stream.</p>
	 * 
	 * <p>The returned integer indicates the number of Authenticode signatures currently associated with an Authenticode-signed PE-file. Note that a file may be associated with several Authenticode signatures.</p>
	 */
	public final int getSignatureCount()
	{
		int result;
		result = FSignatures.getCount();
		return result;
	}
	
	/**
	 * Feeds the same bytes to each non-null accumulator. Null checksums and null hash slots are
	 * skipped.
	 */
	protected final void calcBuffer(byte[] Buffer, int Offset, int Size, TElAuthenticodeChecksum Checksum1, TElAuthenticodeChecksum Checksum2, TElHashFunction[] Hashes)
	{
		int i;
		
		// A shallow array copy: the hash objects are shared, so updates still reach the caller's
		// hashes.
		Hashes = Hashes != null ? Hashes.clone() : new TElHashFunction[0];
		
		if (Checksum1 != null)
		    Checksum1.update(Buffer, Offset, Size);
		
		if (Checksum2 != null)
		    Checksum2.update(Buffer, Offset, Size);
		
		for (i = 0; (i <= (Hashes != null ? Hashes.length : 0) - 1); i++)
		{
		    if (Hashes[i] != null)
		        Hashes[i].update(Buffer, Offset, Size);
		}
	}
	
	protected final void calcBuffer(byte[] Buffer, TElAuthenticodeChecksum Checksum1, TElAuthenticodeChecksum Checksum2, TElHashFunction[] Hashes)
	{
		Hashes = Hashes != null ? Hashes.clone() : new TElHashFunction[0];
		
		calcBuffer(Buffer, 0, Buffer != null ? Buffer.length : 0, Checksum1, Checksum2, Hashes);
	}
	
	/**
	 * For an unsigned file, sizes FPadding so that a signature appended on save starts on a
	 * 16-byte boundary. Signed files keep an empty FPadding.
	 */
	protected final void calcPadding()
	{
		int pos;
		
		if ((FPESignatureOffset == 0))
		{
		    pos = (int)(SBStreams.streamSize(FStream));
		    // Example: a 1000-byte file gives 1000 & 15 = 8, so 8 zero bytes and the signature at
		    // 1008. A multiple of 16 needs no padding.
		    if ((pos & 0x0F) != 0)
		    {
		        {
		            byte[][] holder = new byte[][] { FPadding };
		            SBUtils.setLength(holder, (16 - (pos & 0x0F)));
		            FPadding = holder[0];
		        }
		        // The padding is at most 15 bytes, so masking the length with 0xFF keeps it whole.
		        SBUtils.fillChar(FPadding, 0, (byte)(((FPadding != null ? FPadding.length : 0)) & 0xFF), (byte)(0));
		    }
		    else
		    {
		        byte[][] holder = new byte[][] { FPadding };
		        SBUtils.setLength(holder, 0);
		        FPadding = holder[0];
		    }
		}
	}
	
	/**
	 * Consumes Stream from its current position up to the absolute ToPosition. If the stream is
	 * already at or past it, nothing is read.
	 */
	protected final void calcPart(TElStream Stream, long ToPosition, long Total, TElAuthenticodeChecksum Checksum1, TElAuthenticodeChecksum Checksum2, TElHashFunction[] Hashes)
	{
		int remaining;
		int blockSize;
		
		Hashes = Hashes != null ? Hashes.clone() : new TElHashFunction[0];
		
		remaining = (int)(ToPosition - SBStreams.streamPosition(Stream));
		
		while (remaining > 0)
		{
		    blockSize = SBUtils.min(remaining, FBuffer != null ? FBuffer.length : 0);
		    {
		        byte[][] holder = new byte[][] { FBuffer };
		        SBStreams.streamRead(Stream, holder, 0, blockSize);
		        FBuffer = holder[0];
		    }
		    calcBuffer(FBuffer, 0, blockSize, Checksum1, Checksum2, Hashes);
		    remaining = (remaining - blockSize);
		    // Reports the absolute position reached, so progress keeps counting across consecutive
		    // parts.
		    doProgress(ToPosition - remaining, Total);
		}
	}
	
	/**
	 * Hashes the opened file once for every distinct file digest algorithm used by the loaded
	 * signatures, fills FDigests and FActualChecksum, and accumulates FBaseChecksum.
	 */
	protected final void calcStream(TElStream Stream)
	{
		TSBAuthenticodeDigestAlgorithm algo;
		int hashesIndex;
		TElHashFunction[] hashes = new TElHashFunction[0];
		TElAuthenticodeChecksum actualChecksum = null;
		
		int[] index;
		int fa;
		int i;
		int i1;
		// Maps an algorithm ordinal (0..10) to its slot in hashes, or -1 when no signature uses
		// it.
		index = new int[11];
		fa = 0;
		hashesIndex = 0;
		
		if (FSignatures.getCount() != 0)
		{
		    for (i = 0; i <= 10; i++)
		    {
		        algo = (TSBAuthenticodeDigestAlgorithm) TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
		        index[algo.fpcOrdinal()] = -1;
		    }
		
		    // Gives each distinct algorithm one slot, in order of first use. For signatures using
		    // A, B, A: index[A] = 0, index[B] = 1, fa = 2.
		    for (i = 0; (i <= (FSignatures.getCount() - 1)); i++)
		    {
		        if (index[((TElAuthenticodeSignature)(FSignatures.getItem(i))).getFileDigestAlgorithm().fpcOrdinal()] < 0)
		        {
		            index[((TElAuthenticodeSignature)(FSignatures.getItem(i))).getFileDigestAlgorithm().fpcOrdinal()] = fa;
		            fa++;
		        }
		    }
		
		    {
		        TElHashFunction[][] holder = new TElHashFunction[][] { hashes };
		        SBAuthenticode.hfaSetLength(holder, fa);
		        hashes = holder[0];
		    }
		}
		else
		{
		    TElHashFunction[][] holder = new TElHashFunction[][] { hashes };
		    SBAuthenticode.hfaSetLength(holder, 0);
		    hashes = holder[0];
		}

		actualChecksum = new TElAuthenticodeChecksum();
		try
		{
		    if ((hashes != null ? hashes.length : 0) != 0)
		    {
		        for (i = 0; i <= 10; i++)
		        {
		            algo = (TSBAuthenticodeDigestAlgorithm) TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
		            if (index[algo.fpcOrdinal()] >= 0)
		                hashes[index[algo.fpcOrdinal()]] = new TElHashFunction(SBAuthenticode.getDigestAlgorithm(algo), (TElCustomCryptoProvider) null);
		        }
		    }
		
		    calcStream(Stream, actualChecksum, true, hashes);
		    // The actual checksum is finished with the full stream size, including any signature
		    // block.
		    FActualChecksum = actualChecksum.finish((int)(SBStreams.streamSize(Stream)));
		    finishHashes(hashes);
		}
		finally
		{
		    for (i1 = 0; i1 <= (hashes != null ? hashes.length : 0) - 1; i1++)
		    {
		        {
		             Object[] temp = new Object[1];
		             temp[0] = hashes[i1];
		            SBUtils.freeAndNil(temp);
		            hashes[i1] = (TElHashFunction) temp[0];}
		    }
		    {
		         Object[] temp = new Object[1];
		         temp[0] = actualChecksum;
		        SBUtils.freeAndNil(temp);
		        actualChecksum = (TElAuthenticodeChecksum) temp[0];}
		}
	}
	
	/**
	 * Feeds one pass over the PE image to a checksum, the optional base checksum and the digests.
	 * The checksum field and the certificate table entry are left out of the digests because
	 * saving rewrites both after a signature has been computed.
	 */
	protected final void calcStream(TElStream Stream, TElAuthenticodeChecksum Checksum, boolean CalcBaseChecksum, TElHashFunction[] Hashes)
	{
		long streamSize;
		TElAuthenticodeChecksum bChecksum = null;
		TElHashFunction[] noHashes = new TElHashFunction[0];
		
		Hashes = Hashes != null ? Hashes.clone() : new TElHashFunction[0];

		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.setLength(holder, FBufferSize);
		    FBuffer = holder[0];
		}
		try
		{
		    // Only calcStream(Stream) asks for the base checksum. It is accumulated, never reset
		    // here, so one open must run this pass with it exactly once; clear() resets it.
		    bChecksum = (CalcBaseChecksum == true) ? FBaseChecksum : null;
		    {
		        TElHashFunction[][] holder = new TElHashFunction[][] { noHashes };
		        SBAuthenticode.hfaSetLength(holder, 0);
		        noHashes = holder[0];
		    }
		    SBStreams.streamRewind(Stream);
		    streamSize = SBStreams.streamSize(Stream);
		    doProgress(0, streamSize);
		    // up to the checksum field, which is skipped
		    calcPart(Stream, (FPEHeaderOffset + 88 & 0xFFFFFFFFL), streamSize, Checksum, bChecksum, Hashes);
		    // The 4-byte checksum field at header offset 88 is skipped by every accumulator,
		    // including the actual checksum, so the stored value never feeds its own calculation.
		    SBStreams.streamSkip(Stream, 4);
		    // On 64-bit images FPEDelta64Bit is 16, so the certificate table entry moves from
		    // header offset 152 to 168.
		    calcPart(Stream, (FPEHeaderOffset + FPEDelta64Bit + 152 & 0xFFFFFFFFL), streamSize, Checksum, bChecksum, Hashes);
		    // certificate table entry is excluded from the hashes
		    calcPart(Stream, (FPEHeaderOffset + FPEDelta64Bit + 152 + 8 & 0xFFFFFFFFL), streamSize, Checksum, null, noHashes);
		    // In a signed file only the bytes before the signature block are hashed. The block and
		    // anything after it reach only the actual checksum.
		    if (FPESignatureOffset != 0)
		    {
		        calcPart(Stream, (FPESignatureOffset & 0xFFFFFFFFL), streamSize, Checksum, bChecksum, Hashes);
		        calcPart(Stream, SBStreams.streamSize(Stream), streamSize, Checksum, null, noHashes);
		    }
		    else
		    {
		        // In an unsigned file the whole file is hashed and base-checksummed. The padding
		        // is then hashed too, so the digest matches the file as saveSignedFile will write
		        // it, with the padding placed before the appended signature.
		        calcPart(Stream, SBStreams.streamSize(Stream), streamSize, Checksum, bChecksum, Hashes);
		        if ((FPadding != null ? FPadding.length : 0) != 0)
		            calcBuffer(FPadding, null, null, Hashes); // not included in the checksum, so Checksum is nil
		
		    }
		}
		finally
		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.releaseArray(holder);
		    FBuffer = holder[0];
		}
	}
	
	/**
	 * A file is loaded only while a stream is attached and a PE header offset was read. A header
	 * at offset 0 counts as not loaded.
	 */
	protected final void checkLoaded()
	{
		if (( FStream == null || FPEHeaderOffset == 0 )) 
		    throw new EElAuthenticodeError(9224, "No PE file open");
	}
	
	/**
	 * Read-only means the existing signature block does not end at the end of the file, so
	 * rewriting it would cut off the data after it.
	 */
	protected final void checkReadOnly()
	{
		if (FReadOnly)
		    throw new EElAuthenticodeError(9225, "Authenticode block is not at the file end so, it's not safe to remove it");
	}
	
	/**
	 * Returns the manager to the state it had before open. Called by open before every load, so
	 * offsets and the 64-bit delta never carry over between files.
	 */
	protected final void clear()
	{
		clearSignatures();
		clearDigests();
		FActualChecksum = 0;
		// The base checksum is reset here and nowhere else, so it must be cleared before the next
		// calcStream(Stream).
		FBaseChecksum.clear();
		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.releaseArray(holder);
		    FBuffer = holder[0];
		}
		{
		    byte[][] holder = new byte[][] { FPadding };
		    SBUtils.releaseArray(holder);
		    FPadding = holder[0];
		}

		FPEDelta64Bit = 0;
		FPEHeaderOffset = 0;
		FPESignatureOffset = 0;
		FPESignatureSize = 0;
		// Read-only until a file is opened.
		FReadOnly = true;
		FSpecifiedChecksum = 0;
		// Only a stream opened from a file name is freed. A caller's stream is just detached.
		if (FStreamOwned == false)
		    FStream = null;
		else
		{
		     Object[] temp = new Object[1];
		     temp[0] = FStream;
		    SBUtils.freeAndNil(temp);
		    FStream = (TElStream) temp[0];}
	}
	
	protected final void clearDigests()
	{
		TSBAuthenticodeDigestAlgorithm algo;
		int i;
		
		for (i = 0; i <= 10; i++)
		{
		    algo = (TSBAuthenticodeDigestAlgorithm) TSBAuthenticodeDigestAlgorithm.fpcValueOf(i);
		    byte[][] holder = new byte[][] { FDigests[algo.fpcOrdinal()] };
		    SBUtils.releaseArray(holder);
		    FDigests[algo.fpcOrdinal()] = holder[0];
		}
	}
	
	protected final void clearSignatures()
	{
		int i;
		TElAuthenticodeSignature sig = null;
		
		for (i = 0; (i <= FSignatures.getCount() - 1); i++)
		{
		    sig = (TElAuthenticodeSignature) FSignatures.getItem(i);
		    // The slot is nulled before the signature is freed, so the list never holds a freed
		    // object, even briefly.
		    FSignatures.setItem(i, null);
		    {
		         Object[] temp = new Object[1];
		         temp[0] = sig;
		        SBUtils.freeAndNil(temp);
		        sig = (TElAuthenticodeSignature) temp[0];}
		}
		
		((java.util.ArrayList) FSignatures).clear();
	}
	
	/**
	 * Copies FromStream from its current position up to the absolute EndPosition into ToStream,
	 * adding each block to Checksum when one is given.
	 */
	protected final void copyStreamPart(TElStream FromStream, TElStream ToStream, long EndPosition, long Total, TElAuthenticodeChecksum Checksum)
	{
		int partSize;
		int remaining;
		remaining = (int)(EndPosition - SBStreams.streamPosition(FromStream));
		
		while (remaining > 0)
		{
		    partSize = SBUtils.min(remaining, FBuffer != null ? FBuffer.length : 0);
		    {
		        byte[][] holder = new byte[][] { FBuffer };
		        SBStreams.streamRead(FromStream, holder, 0, partSize);
		        FBuffer = holder[0];
		    }
		    if (Checksum != null)
		        Checksum.update(FBuffer, 0, partSize);		
		    SBStreams.streamWrite(ToStream, FBuffer, 0, partSize);
		    remaining = (remaining - partSize);
		    doProgress(EndPosition - remaining, Total);
		}

	}
	
	/**
	 * Raises EElAuthenticodeError 9218 when the handler sets cancel. A save that is cancelled this
	 * way leaves NewStream partly written.
	 */
	protected final void doProgress(long Current, long Total)
	{
		TSBBoolean cancel = new TSBBoolean();
		
		cancel = TSBBoolean.assign(false);
		// With no handler assigned, progress is silent and cannot cancel.
		if (FOnProgress.method.code != null)
		{
		    FOnProgress.invoke(this, Total, Current, cancel);
		    if (TSBBoolean.assign(cancel))
		        throw new EElAuthenticodeError(9218, "Operation cancelled");
		}
	}
	
	/**
	 * Stores each finished hash into FDigests under the algorithm it reports, replacing any
	 * earlier digest for that algorithm. Null slots are skipped.
	 */
	protected final void finishHashes(TElHashFunction[] Hashes)
	{
		int i;
		TSBAuthenticodeDigestAlgorithm algo;
		int n;
		
		Hashes = Hashes != null ? Hashes.clone() : new TElHashFunction[0];
		
		algo = TSBAuthenticodeDigestAlgorithm.acdUnknown;
		n = Hashes != null ? Hashes.length : 0;
		if (n != 0)
		{
		    for (i = 0; (i <= n - 1); i++)
		    {
		        if (Hashes[i] != null)
		        {
		            algo = SBAuthenticode.getAuthenticodeDigestAlgorithm(Hashes[i].getAlgorithm());
		            {
		                byte[][] holder = new byte[][] { FDigests[algo.fpcOrdinal()] };
		                SBUtils.releaseArray(holder);
		                FDigests[algo.fpcOrdinal()] = holder[0];
		            }
		            FDigests[algo.fpcOrdinal()] = Hashes[i].finish();
		        }
		    }
		}
	}
	
	/**
	 * Returns the file digest for one algorithm. It is computed on first request with a full pass
	 * over the stream (no checksums) and then cached until clear.
	 */
	protected final byte[] getDigest(TSBAuthenticodeDigestAlgorithm DigestAlgorithm)
	{
		byte[] result = new byte[0];
		TElHashFunction[] hashes = new TElHashFunction[0];

		// Ordinal 0 is rejected as an invalid algorithm, just as in addSignature.
		if (DigestAlgorithm.fpcOrdinal() != 0)
		{
		    if ((FDigests[DigestAlgorithm.fpcOrdinal()] != null ? FDigests[DigestAlgorithm.fpcOrdinal()].length : 0) == 0)
		    {
		        {
		            TElHashFunction[][] holder = new TElHashFunction[][] { hashes };
		            SBAuthenticode.hfaSetLength(holder, 1);
		            hashes = holder[0];
		        }
		        hashes[0] = new TElHashFunction(SBAuthenticode.getDigestAlgorithm(DigestAlgorithm), (TElCustomCryptoProvider) null);
		        try
		        {
		            calcStream(FStream, null, false, hashes);
		            FDigests[DigestAlgorithm.fpcOrdinal()] = hashes[0].finish();
		        }
		        finally
		        {
		            {
		                 Object[] temp = new Object[1];
		                 temp[0] = hashes[0];
		                SBUtils.freeAndNil(temp);
		                hashes[0] = (TElHashFunction) temp[0];}
		            
		            {
		                TElHashFunction[][] holder = new TElHashFunction[][] { hashes };
		                SBAuthenticode.hfaSetLength(holder, 0);
		                hashes = holder[0];
		            }
		        }
		    }
		
		    result = (byte[])SBUtils.cloneArray(FDigests[DigestAlgorithm.fpcOrdinal()]);
		}
		else
			throw new EElAuthenticodeError(9217, "Invalid algorithm or unsupported algorithm");
		return result;
	}
	
	protected final TElAuthenticodeSignature getSignature(int Index)
	{
		TElAuthenticodeSignature result = null;
		result = (TElAuthenticodeSignature) FSignatures.getItem(Index);
		return result;
	}
	
	/**
	 * Each nested blob becomes a separate signature appended after the main one, in storage order.
	 */
	protected final void loadNestedAuthenticode(TElByteArrayList Storage)
	{
		int i;
		TElAuthenticodeSignature authenticode = null;
		TElMemoryStream stream = null;
		
		if (Storage.getCount() != 0)
		{
		    for (i = 0; (i <= Storage.getCount() - 1); i++)
		    {
		        stream = new TElMemoryStream();
		        try
		        {
		            SBStreams.streamWrite(stream, Storage.getItem(i), 0, Storage.getItem(i) != null ? Storage.getItem(i).length : 0);
		            SBStreams.streamRewind(stream);
		            authenticode = new TElAuthenticodeSignature(this);
		            try
		            {
		                // The signature is added to the list before load.
		                FSignatures.add(authenticode);
		                authenticode.load(stream, false);
		                // Once load returns, the local reference is dropped, so the memory stream
		                // is not freed below.
		                stream = null;
		            }
		            catch (Exception e)
		            {
		                ((java.util.ArrayList) FSignatures).remove(authenticode);
		                {
		                     Object[] temp = new Object[1];
		                     temp[0] = authenticode;
		                    SBUtils.freeAndNil(temp);
		                    authenticode = (TElAuthenticodeSignature) temp[0];}		
		                // The error is rethrown only when defaultExceptionHandler returns true.
		                if (SBUtils.defaultExceptionHandler(e))
		                    throw e;
		            }
		        }
		        catch (Throwable e)
		        {
		             Object[] temp = new Object[1];
		             temp[0] = stream;
		            SBUtils.freeAndNil(temp);
		            stream = (TElMemoryStream) temp[0];
		            throw e;
		        }
		    }
		
		}
	}
	
	/**
	 * Moves a signature given by reference. NewIndex is clamped to 0..count-1, and a signature not
	 * in the list is ignored.
	 */
	protected final void moveSignature(TElAuthenticodeSignature Signature, int NewIndex)
	{
		int curIndex;
		
		curIndex = ((java.util.ArrayList) FSignatures).indexOf(Signature);
		if (curIndex >= 0)
		{
		    if (NewIndex >= 0)
		    {
		        if (FSignatures.getCount() <= NewIndex)
		            NewIndex = FSignatures.getCount() - 1;
		    }
		    else
		    	NewIndex = 0;
		    
		    moveSignature(curIndex, NewIndex);
		}
	}
	
	/**
	 * Parses a certificate table block: a 4-byte length equal to the whole block length, a 4-byte
	 * magic value, then the main signature.
	 */
	protected final void parseAuthenticode(byte[] Buffer)
	{
		int size;
		TElMemoryStream stream = null;
		TElAuthenticodeSignature authenticode = null;
		TElPKCS7Attributes attrs = null;
		int i;
		
		if ((Buffer != null ? Buffer.length : 0) > 8)
		{
		    size = SBAuthenticode.bytesToUInt32(Buffer, 0);
		    // Example: a 1032-byte block must store 1032, leaving 1024 bytes of signature data
		    // from offset 8.
		    if ((Buffer != null ? Buffer.length : 0) == size)
		    {
		        // The same magic value that saveSignedFile writes after the length.
		        if (SBAuthenticode.bytesToUInt32(Buffer, 4) == 131584)
		        {
		            stream = new TElMemoryStream();
		            try
		            {
		                SBStreams.streamWrite(stream, Buffer, 8, (size - 8));
		                SBStreams.streamRewind(stream);
		                authenticode = new TElAuthenticodeSignature(this);
		                try
		                {
		                    // The main signature is added only after it loads, so it is always
		                    // index 0 and nested ones follow it.
		                    authenticode.load(stream, true);
		                    stream = null;
		                    FSignatures.add(authenticode);
		                }
		                catch (Throwable e)
		                {
		                    {
		                         Object[] temp = new Object[1];
		                         temp[0] = authenticode;
		                        SBUtils.freeAndNil(temp);
		                        authenticode = (TElAuthenticodeSignature) temp[0];}
		                    throw e;
		                }
		            }
		            finally
		            {
		                 Object[] temp = new Object[1];
		                 temp[0] = stream;
		                SBUtils.freeAndNil(temp);
		                stream = (TElMemoryStream) temp[0];}
		
		            // Nested signatures travel as unsigned attributes of the main signature. They
		            // are moved into FSignatures and the attributes removed, so that
		            // assembleSignatures, which re-embeds signatures 1..n, does not write them
		            // twice.
		            attrs = authenticode.FMessage.getSignature(0).getCustomUnsignedAttributes();
		            // i advances only when nothing is removed, because removal shifts the
		            // following attributes down.
		            for (i = 0; (i <= attrs.getCount() - 1); )
		            {
		                if ( SBUtils.compareContent(attrs.getAttribute(i) , TByteArrayConst.assign(SBConstants.SB_OID_SPC_NESTED_SIGNATURE)) )
		                {
		                    loadNestedAuthenticode(attrs.getValue(i));
		                    attrs.remove(i);
		                }
		                else
		                	i++;
		            }
		        }
		        else
		        	throw new EElAuthenticodeError(9223, "There is no \"magic\" number, the signature must be corrupted");
		    }
		    else
		    	throw new EElAuthenticodeError(9223, "Actual signature size differs from the size stored in the signature");
		}
		else
			throw new EElAuthenticodeError(9223, "Signature section is too small, so it must be corrupted");
	}
	
	/**
	 * Validates the DOS and PE headers, reads the checksum and the certificate table entry, parses
	 * any signatures, and then computes digests and checksums. Returns true only when the file has
	 * a signature block.
	 */
	protected final boolean readStream(TElStream Stream)
	{
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		    throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		return internalReadStream(Stream);
	}

	/** readStream, behind its licence check. */
	final boolean internalReadStream(TElStream Stream)
	{
		boolean result = false;
		byte[] buffer = new byte[0];
		
		if (SBUtils.getVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)
		    SBAuthenticode.tickCounter();
			
		result = false;
		
		// 64 bytes is the smallest size accepted before the header offset at 0x3C is read.
		if (SBStreams.streamSize(Stream) < 64)
		    throw new EElAuthenticodeError(9219, "File size is too small, so it is not a correct EXE-file");
		
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBUtils.setLength(holder, 4);
		    buffer = holder[0];
		}
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBStreams.streamRead(Stream, holder, 0, 2);
		    buffer = holder[0];
		}
		// The first two bytes must be 'M' and 'Z'.
		if (((buffer[0] & 0xFF) != 77) || ((buffer[1] & 0xFF) != 90))
		    throw new EElAuthenticodeError(9220, "The file seems not to be a valid EXE-file as it doesn't contain a correct MZ stamp");
		
		// get PE-header offset
		SBStreams.streamSetPosition(Stream, 0x3C);
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBStreams.streamRead(Stream, holder, 0, 4);
		    buffer = holder[0];
		}
		FPEHeaderOffset = SBAuthenticode.bytesToUInt32(buffer, 0);
		// The PE header must leave 160 bytes inside the file, enough for every field read below.
		if ((FPEHeaderOffset + 160 & 0xFFFFFFFFL) > SBStreams.streamSize(Stream))
		    throw new EElAuthenticodeError(9221, "PE header offset %d is greater then file size %d", FPEHeaderOffset + 160, (int)(SBStreams.streamSize(Stream)));
		
		SBStreams.streamSetPosition(Stream, FPEHeaderOffset & 0xFFFFFFFFL);
		// check PE-stamp
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBStreams.streamRead(Stream, holder, 0, 4);
		    buffer = holder[0];
		}
		// The stamp must be 'P', 'E', 0, 0.
		if (((buffer[0] & 0xFF) != 80) || ((buffer[1] & 0xFF) != 69) || ((buffer[2] & 0xFF) != 0) || ((buffer[3] & 0xFF) != 0))
		    throw new EElAuthenticodeError(9221, "The file seems not to be a valid PE-file as it doesn't contain a correct PE stamp");
		
		
		// check 64-bit marker
		if (SBStreams.streamPosition(Stream) + 20 < SBStreams.streamSize(Stream))
		{
		    // The two bytes read here are compared against the 64-bit marker 11, 2. Only that
		    // value shifts the later fields by 16.
		    SBStreams.streamSetPosition(Stream, SBStreams.streamPosition(Stream) + 20);
		    {
		        byte[][] holder = new byte[][] { buffer };
		        SBStreams.streamRead(Stream, holder, 0, 2);
		        buffer = holder[0];
		    }
		    if ((buffer[0] & 0xFF) == 11)
		    {
		        if ((buffer[1] & 0xFF) == 2)
		            FPEDelta64Bit = 16;
		
		    }
		}
		else
			throw new EElAuthenticodeError(9219, "File size is too small, so it is not a correct EXE-file");
		
		// Example: with the header at 0x80, the checksum is at 0xD8 and the certificate table
		// entry at 0x118, or 0x128 on 64-bit.
		SBStreams.streamSetPosition(Stream, FPEHeaderOffset + 88 & 0xFFFFFFFFL);
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBStreams.streamRead(Stream, holder, 0, 4);
		    buffer = holder[0];
		}
		FSpecifiedChecksum = SBAuthenticode.bytesToUInt32(buffer, 0);
		SBStreams.streamSetPosition(Stream, (FPEHeaderOffset + 152 + FPEDelta64Bit & 0xFFFFFFFFL));
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBStreams.streamRead(Stream, holder, 0, 4);
		    buffer = holder[0];
		}
		// The certificate table entry holds the block offset and then its size, read back to back.
		FPESignatureOffset = SBAuthenticode.bytesToUInt32(buffer, 0);
		{
		    byte[][] holder = new byte[][] { buffer };
		    SBStreams.streamRead(Stream, holder, 0, 4);
		    buffer = holder[0];
		}
		FPESignatureSize = SBAuthenticode.bytesToUInt32(buffer, 0);
		
		
		// check signature
		if (FPESignatureOffset != 0)
		{
		    // A nonzero offset needs a nonzero size and a block that fits in the file. All sums
		    // are taken as unsigned 32-bit.
		    if ((FPESignatureSize == 0) || ((FPESignatureOffset + FPESignatureSize & 0xFFFFFFFFL) > SBStreams.streamSize(Stream)))
		        throw new EElAuthenticodeError(9223, "Signature parameters are invalid");
		
		}
		else
			FPESignatureSize = 0;

		
		if (FPESignatureOffset != 0)
		{
		    // parse signature table
		    SBStreams.streamSetPosition(Stream, FPESignatureOffset & 0xFFFFFFFFL);
		    {
		        byte[][] holder = new byte[][] { buffer };
		        SBUtils.setLength(holder, FPESignatureSize);
		        buffer = holder[0];
		    }
		    {
		        byte[][] holder = new byte[][] { buffer };
		        SBStreams.streamRead(Stream, holder, 0, FPESignatureSize);
		        buffer = holder[0];
		    }
		    parseAuthenticode(buffer);
		    result = true;
		}

		{
		    byte[][] holder = new byte[][] { buffer };
		    SBUtils.releaseArray(holder);
		    buffer = holder[0];
		}
		// Unsigned files are always writable, since a signature can be appended at the end.
		if ((result == true))
			FReadOnly = ((FPESignatureOffset + FPESignatureSize & 0xFFFFFFFFL) != SBStreams.streamSize(Stream));
		else
			FReadOnly = false;

		// Padding must be known before calcStream, which hashes it.
		calcPadding();
		// Must follow parseAuthenticode: the loaded signatures decide which digest algorithms are
		// computed.
		calcStream(Stream);
		return result;
	}
	
	protected final void removeSignature(TElAuthenticodeSignature Signature)
	{
		((java.util.ArrayList) FSignatures).remove(Signature);
		{
		     Object[] temp = new Object[1];
		     temp[0] = Signature;
		    SBUtils.freeAndNil(temp);
		    Signature = (TElAuthenticodeSignature) temp[0];}
	}
	
	/**
	 * Requires at least one signature. Signature 0 is saved as the outer one and every later
	 * signature is embedded in it as a nested blob.
	 */
	protected final byte[] assembleSignatures(TElStream OriginalStream)
	{
		byte[] result = new byte[0];
		int i;
		TElAuthenticodeSignature signature = null;
		byte[] buffer = new byte[0];
		TElAuthenticodeSignature mainSignature = null;
		TElByteArrayList nestedSignatures = null;
		
		mainSignature = (TElAuthenticodeSignature) FSignatures.getItem(0);
		nestedSignatures = null;
		try
		{
		    if (FSignatures.getCount() > 1)
		    {
		        nestedSignatures = new TElByteArrayList();
		        for (i = 1; (i <= FSignatures.getCount() - 1); i++)
		        {
		            signature = (TElAuthenticodeSignature) FSignatures.getItem(i);
		            buffer = signature.save(null, false);
		            nestedSignatures.add(buffer);
		            {
		                byte[][] holder = new byte[][] { buffer };
		                SBUtils.releaseArray(holder);
		                buffer = holder[0];
		            }
		        }
		    }
		
		    result = mainSignature.save(nestedSignatures, true);

		}
		finally
		{
		    {
		         Object[] temp = new Object[1];
		         temp[0] = nestedSignatures;
		        SBUtils.freeAndNil(temp);
		        nestedSignatures = (TElByteArrayList) temp[0];}
		
		}
		return result;
	}
	
	/**
	 * Writes the whole file with a new certificate table. NewAuthenticode false reuses the old
	 * block offset, dropping the old block. True appends the block after the original end plus the
	 * padding.
	 */
	protected final void saveSignedFile(TElStream OriginalStream, TElStream NewStream, boolean NewAuthenticode)
	{
		byte[] signatures = new byte[0];

		byte[] temp = new byte[0];
		TElAuthenticodeChecksum newChecksum = null;
		int tempInt = 0;
		int signatureOffset;
		int signatureSize;
		long streamSize;
		
		signatures = assembleSignatures(OriginalStream);
		// The certificate table entry is padded with zeros to a multiple of 8 bytes (PE/COFF), and
		// its length and the data directory size count the padding.
		{
		    byte[][] holder = new byte[][] { signatures };
		    SBUtils.setLength(holder, ((signatures != null ? signatures.length : 0) + 7) & ~7);
		    signatures = holder[0];
		}
		
		if (NewAuthenticode == false)
		    signatureOffset = FPESignatureOffset;
		else
		{
		    // Example: a 1000-byte original with 8 bytes of padding places the block at 1008.
		    signatureOffset = (int)(SBStreams.streamSize(OriginalStream));
		    signatureOffset = (signatureOffset + (FPadding != null ? FPadding.length : 0));
		}
		
		// The block size counts its 8-byte length and magic header. Continuing the example with a
		// 2000-byte blob: size 2008, total file 3016.
		signatureSize = (signatures != null ? signatures.length : 0) + 8; // table header (8 bytes)
		
		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.setLength(holder, FBufferSize);
		    FBuffer = holder[0];
		}
		newChecksum = new TElAuthenticodeChecksum();
		try
		{
		    SBStreams.streamRewind(OriginalStream);
		
		    streamSize = (signatureOffset + signatureSize & 0xFFFFFFFFL);
		    doProgress(0, streamSize);
		
		    // newChecksum collects every byte written except the checksum field, mirroring
		    // calcStream.
		    copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 88 & 0xFFFFFFFFL), streamSize, newChecksum);
		
		    SBStreams.streamSkip(OriginalStream, 4);
		
		    // A zero placeholder. The real checksum is patched in at the end, once all bytes are
		    // known.
		    temp = SBAuthenticode.uInt32ToBytes(0);
		    SBStreams.streamWrite(NewStream, temp);
		    {
		        byte[][] holder = new byte[][] { temp };
		        SBUtils.releaseArray(holder);
		        temp = holder[0];
		    }
		
		    copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + FPEDelta64Bit + 152 & 0xFFFFFFFFL), streamSize, newChecksum);
		
		    // The old offset and size are skipped and replaced by the new ones.
		    SBStreams.streamSkip(OriginalStream, 8);

		    temp = SBAuthenticode.uInt32ToBytes(signatureOffset);
		    SBStreams.streamWrite(NewStream, temp);
		    newChecksum.update(temp);
		    {
		        byte[][] holder = new byte[][] { temp };
		        SBUtils.releaseArray(holder);
		        temp = holder[0];
		    }

		    temp = SBAuthenticode.uInt32ToBytes(signatureSize);
		    SBStreams.streamWrite(NewStream, temp);
		    newChecksum.update(temp);
		    {
		        byte[][] holder = new byte[][] { temp };
		        SBUtils.releaseArray(holder);
		        temp = holder[0];
		    }
		
		    // For an existing block the copy stops at its offset, so the old signature data is not
		    // carried over.
		    if (NewAuthenticode == false)
		        copyStreamPart(OriginalStream, NewStream, (signatureOffset & 0xFFFFFFFFL), streamSize, newChecksum);
		    else
		    {
		        copyStreamPart(OriginalStream, NewStream, SBStreams.streamSize(OriginalStream), streamSize, newChecksum);
		        if ((FPadding != null ? FPadding.length : 0) != 0)
		        {
		            SBStreams.streamWrite(NewStream, FPadding);
		            newChecksum.update(FPadding);
		        }
		    }
		
		    // The block header written here must match what parseAuthenticode checks: the length
		    // first, then the magic value.
		    temp = SBAuthenticode.uInt32ToBytes(signatureSize);
		    SBStreams.streamWrite(NewStream, temp);
		    newChecksum.update(temp);
		    {
		        byte[][] holder = new byte[][] { temp };
		        SBUtils.releaseArray(holder);
		        temp = holder[0];
		    }
		
		    temp = SBAuthenticode.uInt32ToBytes(131584);
		    SBStreams.streamWrite(NewStream, temp);
		    newChecksum.update(temp);
		    {
		        byte[][] holder = new byte[][] { temp };
		        SBUtils.releaseArray(holder);
		        temp = holder[0];
		    }
		
		    doProgress(signatureOffset + 8 & 0xFFFFFFFFL, streamSize);
		    SBStreams.streamWrite(NewStream, signatures);
		    newChecksum.update(signatures);
		
		    doProgress((signatureOffset + signatureSize & 0xFFFFFFFFL), streamSize);
		
		    // Seeks back to an absolute offset, so NewStream must be seekable and must start empty
		    // at position 0.
		    SBStreams.streamSetPosition(NewStream, (FPEHeaderOffset + 88 & 0xFFFFFFFFL));
		    tempInt = newChecksum.finish((int)(streamSize));
		    temp = SBAuthenticode.uInt32ToBytes(tempInt);
		    SBStreams.streamWrite(NewStream, temp);
		    {
		        byte[][] holder = new byte[][] { temp };
		        SBUtils.releaseArray(holder);
		        temp = holder[0];
		    }

		}
		finally
		{
		    {
		         Object[] temp2 = new Object[1];
		         temp2[0] = newChecksum;
		        SBUtils.freeAndNil(temp2);
		        newChecksum = (TElAuthenticodeChecksum) temp2[0];}
		
		    {
		        byte[][] holder = new byte[][] { FBuffer };
		        SBUtils.releaseArray(holder);
		        FBuffer = holder[0];
		    }

		    {
		        byte[][] holder = new byte[][] { signatures };
		        SBUtils.releaseArray(holder);
		        signatures = holder[0];
		    }

		}
	}
	
	/**
	 * Writes a file without a certificate table, reusing FBaseChecksum instead of reading the file
	 * again.
	 */
	protected final void saveUnsignedFile(TElStream OriginalStream, TElStream NewStream, boolean RemoveAuthenticode)
	{
		byte[] bytes = new byte[0];
		int newChecksum;
		long streamSize;
		
		SBStreams.streamRewind(OriginalStream);
		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.setLength(holder, FBufferSize);
		    FBuffer = holder[0];
		}
		try
		{
		    // The file never had a table: it is copied unchanged, and the checksum field is
		    // rewritten only when the stored value differs from the computed one.
		    if (RemoveAuthenticode == false)
		    {
		        streamSize = SBStreams.streamSize(OriginalStream);
		        doProgress(0, streamSize);
		        newChecksum = FBaseChecksum.finish((int)(SBStreams.streamSize(OriginalStream)));
		        if (FSpecifiedChecksum != newChecksum)
		        {
		            copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 88 & 0xFFFFFFFFL), streamSize, null);
		            bytes = SBAuthenticode.uInt32ToBytes(newChecksum);
		            SBStreams.streamWrite(NewStream, bytes);
		            {
		                byte[][] holder = new byte[][] { bytes };
		                SBUtils.releaseArray(holder);
		                bytes = holder[0];
		            }
		
		            SBStreams.streamSkip(OriginalStream, 4);

		            copyStreamPart(OriginalStream, NewStream, SBStreams.streamSize(OriginalStream), streamSize, null);
		        }
		        else
		        	copyStreamPart(OriginalStream, NewStream, SBStreams.streamSize(OriginalStream), streamSize, null);
		
		    }
		    else
		    {
		        // Removing a table truncates the output at the old block offset, so the checksum
		        // is finished with that length.
		        streamSize = (FPESignatureOffset & 0xFFFFFFFFL);
		        doProgress(0, streamSize);
		        newChecksum = FBaseChecksum.finish(FPESignatureOffset);

		        copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + 88 & 0xFFFFFFFFL), streamSize, null);
		        bytes = SBAuthenticode.uInt32ToBytes(newChecksum);
		        SBStreams.streamWrite(NewStream, bytes);
		        {
		            byte[][] holder = new byte[][] { bytes };
		            SBUtils.releaseArray(holder);
		            bytes = holder[0];
		        }
		        SBStreams.streamSkip(OriginalStream, 4);

		        copyStreamPart(OriginalStream, NewStream, (FPEHeaderOffset + FPEDelta64Bit + 152 & 0xFFFFFFFFL), streamSize, null);
		
		        // Zeros for both offset and size. The base checksum never included this entry.
		        bytes = SBAuthenticode.uInt32ToBytes(0);
		        SBStreams.streamWrite(NewStream, bytes);
		        SBStreams.streamWrite(NewStream, bytes);
		        {
		            byte[][] holder = new byte[][] { bytes };
		            SBUtils.releaseArray(holder);
		            bytes = holder[0];
		        }

		        SBStreams.streamSkip(OriginalStream, 8);
		
		        copyStreamPart(OriginalStream, NewStream, (FPESignatureOffset & 0xFFFFFFFFL), streamSize, null);
		
		    }
		}
		finally
		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.releaseArray(holder);
		    FBuffer = holder[0];
		}
	}
	
	/**
	 * <p>Adds an Authenticode digital signature to the stream.</p>
	 * 
	 * <p>Call this method to add a new signature to the file opened in the manager.</p>
	 * 
	 * @param DigestAlgorithm The digest algorithm to use.
	 * @param SigningCertificate The certificate for signing.
	 * @param StatementType The type of the statement to sign with.
	 * @param Description The description of the signature.
	 * @param URL The URL for the signature.
	 * @param IncludeSigningTime Specifies if a signing time must be included into the signature.
	 */
	public final TElAuthenticodeSignature addSignature(TSBAuthenticodeDigestAlgorithm DigestAlgorithm, TElX509Certificate SigningCertificate, TSBAuthenticodeStatementType StatementType, String Description, String URL, boolean IncludeSigningTime)
	{
		TElAuthenticodeSignature result = null;
		// Checked in this order: loaded, writable, algorithm, statement type, certificate and
		// private key.
		checkLoaded();
		checkReadOnly();
		if (DigestAlgorithm.fpcOrdinal() != 0)
		{
		    if (StatementType.fpcOrdinal() != 0)
		    {
		        if (SigningCertificate != null)
		        {
		            if (SigningCertificate.getPrivateKeyExists() == false)
		                throw new EElAuthenticodeError(9217, "The signing certificate must have its private key available");		
		            result = new TElAuthenticodeSignature(this);
		            try
		            {
		                // The signature is computed before it joins the list, so on failure it is
		                // freed, the exception is rethrown and the list is unchanged.
		                result.init(DigestAlgorithm, SigningCertificate, StatementType, Description, URL, IncludeSigningTime);
		                result.calcSignature();
		            }
		            catch (Throwable e)
		            {
		
		                {
		                     Object[] temp = new Object[1];
		                     temp[0] = result;
		                    SBUtils.freeAndNil(temp);
		                    result = (TElAuthenticodeSignature) temp[0];}
		                throw e;
		            }
		            FSignatures.add(result);
		        }
		        else
		        	throw new EElAuthenticodeError(9217, "Signing certificate cannot be null/nil");
		
		    }
		    else
		    	throw new EElAuthenticodeError(9217, "Statement type cannot have \"unknown\" value");
		
		}
		else
			throw new EElAuthenticodeError(9217, "Invalid algorithm or unsupported algorithm");
		
		return result;
	}
	
	/**
	 * <p>Call this method to move the signature in the list.</p>
	 * 
	 * <p>Changes the position of a signature in the list of signatures.</p>
	 * 
	 * @param CurrentIndex The current location of the signature.
	 * @param NewIndex The new location of the signature.
	 */
	public final void moveSignature(int CurrentIndex, int NewIndex)
	{
		TElAuthenticodeSignature signature = null;
		
		// The removal happens before the insert, so NewIndex refers to positions after removal.
		// Moving 0 to 2 in a list of three puts the signature last. The signature at index 0 is
		// saved as the outer one.
		if (NewIndex != CurrentIndex)
		{
		    checkReadOnly();
		    signature = getSignatures(CurrentIndex);
		    ((java.util.ArrayList) FSignatures).remove(CurrentIndex);
		    ((java.util.ArrayList) FSignatures).add(NewIndex, signature);
		}
	}
	
	/**
	 * <p>Removes the signature with given index.</p>
	 * 
	 * <p>Call this method to delete a signature with the specified index from the list of signatures.</p>
	 * 
	 * @param Index Specifies the index of the signature to be removed in the list.
	 */
	public final void removeSignature(int Index)
	{
		checkReadOnly();
		removeSignature(getSignatures(Index));
	}
	
	/**
	 * <p>Call this method to remove all signatures from this stream.</p>
	 * 
	 * <p>This method removes all Authenticode signatures from this stream.</p>
	 */
	public final void removeSignatures()
	{
		// Save then strips the certificate table, or leaves an unsigned file without one.
		clearSignatures();
	}
	
	/**
	 * <p>Call this method to read the Authenticode signature from the stream.</p>
	 * 
	 * <p>This method loads Authenticode signatures from the given stream.</p>
	 * 
	 * <p>Use <i>Signatures</i> array property to access the signature objects representing signatures that are added to the document (you can retrieve both already present within the signed file and implicitly added signature objects via this property).</p>
	 * 
	 * <p>This method returns <b>True</b> if the signatures could be successfully read.</p>
	 * 
	 * @param Stream The stream to load from.
	 * @return Indicates whether the stream contains an Authenticode signature.
	 */
	public boolean open(TElStream Stream)
	{
		boolean result = false;
		close();
		// Reading starts from position 0. The stream stays the caller's and is not freed by close.
		if (SBStreams.streamPosition(Stream) != 0)
		    SBStreams.streamRewind(Stream);
		
		FStream = Stream;
		FStreamOwned = false;
		result = readStream(Stream);
		return result;
	}
	
	/**
	 * <p>Loads Authenticode signatures from a file on disk.</p>
	 * 
	 * <p>This method loads Authenticode signatures from a file on disk. See <i> TElAuthenticodeManager.open(element 0) </i> for more details.</p>
	 * 
	 * @param FileName The name of the file to load from.
	 * @return Indicates whether the file contains an Authenticode signature.
	 */
	public boolean open(String FileName)
	{
		boolean result = false;
		close();
		// The stream is owned here and freed by close.
		FStream = new TElFileStream(FileName, 66);
		FStreamOwned = true;
		result = readStream(FStream);
		return result;
	}
	
	/**
	 * <p>Call this method to save the Authenticode-signed stream.</p>
	 * 
	 * <p>This method stores the current Authenticode signatures to a new stream.</p>
	 * 
	 * <p>For newly signed documents, the contents of the current stream will be copied to the new location and then, Authenticode signatures added to the file will be appended to the new stream. Hence, note that the new stream should not contain any data when this method is called.</p>
	 * 
	 * <p>In case if no signatures were loaded from the signed document or all signatures were deleted from the loaded document, the contents of the new stream will exactly match the contents of the current stream, except that if the file had an Authenticode-table it will be removed (for the PE-file not to contain an Authenticode-table anymore).</p>
	 * 
	 * <p>For signed documents, all the signatures of the document will normally be saved into the document. However, if you open a signed document, remove some of the signatures and save the changes, then the <i>Save</i> method will remove all signatures from the document and add only those signatures that are left after the manipulations. In the end, all the signatures will appear to be newly added to the document.</p>
	 * 
	 * <p>In case if signatures were already added to the document, calling this method only saves the signatures to storage. Delete the required signatures before invoking this method if you need the corresponding signature data to be removed from the output file.</p>
	 * 
	 * @param NewStream The stream to save signatures to.
	 */
	public final void save(TElStream NewStream)
	{

		checkLoaded();
		// Files with an existing table must be writable. The four cases are: rewrite the table in
		// place, strip it, append a new one, or copy the file with a corrected checksum.
		if (FPESignatureOffset != 0)
		{
		    checkReadOnly();
		    if (FSignatures.getCount() != 0)
		        saveSignedFile(FStream, NewStream, false);
		    else
		        saveUnsignedFile(FStream, NewStream, true);
		}
		else
		
		if (FSignatures.getCount() != 0)
		    saveSignedFile(FStream, NewStream, true);
		else
		    saveUnsignedFile(FStream, NewStream, false);
	}
	
	/**
	 * <p>Saves Authenticode signatures to a file on disk.</p>
	 * 
	 * <p>This method stores the current Authenticode signatures to the file specified. See <i> TElAuthenticodeManager.save(element 0) </i> for more details.</p>
	 * 
	 * @param NewFileName The filename to save to.
	 */
	public final void save(String NewFileName)
	{

		TElFileStream newStream = null;
		checkLoaded();
		// The output file is freed after saving, even when save fails.
		newStream = new TElFileStream(NewFileName, 65);
		try
		{
		    save(newStream);

		}
		finally
		{
		
		    {
		         Object[] temp = new Object[1];
		         temp[0] = newStream;
		        SBUtils.freeAndNil(temp);
		        newStream = (TElFileStream) temp[0];}

		}
	}
	
	/**
	 * <p>Call this method to close the PE-file associated with the manager.</p>
	 * 
	 * <p>This method closes the association between the manager and the PE-file.</p>
	 * 
	 * <p>If the object uses owned stream, it will also be closed. If you want to continue working with the stream after calling this method, use detached stream in an explicitly created Authenticode manager (or, simply keep the stream open).</p>
	 */
	public final void close()
	{
		clear();
	}
	
	/**
	 * <p>Actual checksum value.</p>
	 * 
	 * <p>Conventional 32-bit checksum value computed over the contents of the PE-file.</p>
	 * 
	 * <p>Note that the value in <i>SpecifiedCheckSum</i> may differ from ActualChecksum.</p>
	 */
	public int getActualChecksum()
	{
		int result;
		result = FActualChecksum;
		return result;
	}
	
	/**
	 * True also while no file is open.
	 */
	public boolean getReadOnly()
	{
		boolean result;
		result = FReadOnly;
		return result;
	}
	
	/**
	 * <p>Accesses the Authenticode signatures associated with the stream.</p>
	 * 
	 * <p>Use this property to access Authenticode signatures associated with the stream.</p>
	 * 
	 * <p>Use <i>SignatureCount</i> property to determine the actual number of signatures in the stream.</p>
	 */
	public final TElAuthenticodeSignature getSignatures(int Index)
	{
		TElAuthenticodeSignature result = null;
		result = getSignature(Index);
		return result;
	}
	
	/**
	 * <p>PE-file checksum.</p>
	 * 
	 * <p>This property represents the checksum associated with the document as it is stored. The actual checksum computed with the contents of the stream may differ from this value. Refer to the <i>ActualChecksum</i> property.</p>
	 * 
	 * <p>A valid document should have its <i>SpecifiedChecksum</i> equal to <i>ActualChecksum</i>.</p>
	 */
	public int getSpecifiedChecksum()
	{
		int result;
		result = FSpecifiedChecksum;
		return result;
	}
	
	/**
	 * <p>Allows to set the size of the buffer used for stream operations.</p>
	 * 
	 * <p>Use this property to control trade off between the amount of memory allocated for buffering and the general speed of stream processing (on the border where it becomes I/O bound).</p>
	 * 
	 * <p>Default value for <i>BufferSize</i> property is 100 kilobytes.</p>
	 */
	public int getBufferSize()
	{
		int result;
		result = FBufferSize;
		return result;
	}
	public void setBufferSize(int Value)
	{
		FBufferSize = Value;
	}
	/**
	 * <p>Allows to get information about processing progress.</p>
	 * 
	 * <p>During various operations, it may be required to process arbitrary big amounts of data (for example, when computing stream digests). To provide the application with the feedback on what is currently happening, Authenticode manager fires progress event, where it reports current position of the operation and total number of units that have to be processed to complete the operation.</p>
	 * 
	 * <p>Additionally, you may control whether the user wishes to cancel operation via the last argument passed to the event handler.</p>
	 */
	public TSBProgressEvent getOnProgress()
	{
		TSBProgressEvent result = new TSBProgressEvent();
		(FOnProgress).fpcDeepCopy(result);
		return result;
	}
	/**
	 * Copied into the existing event object, so FOnProgress is never null when doProgress reads
	 * it.
	 */
	public void setOnProgress(TSBProgressEvent Value)
	{
		(Value).fpcDeepCopy(FOnProgress);
	}
	
	public TElAuthenticodeManager() {
		// One digest slot per algorithm ordinal, 0..10.
		byte[][] digests = new byte[11][];
		system.fpc_initialize_array_dynarr(digests, 0);
		FDigests = digests;
		FOnProgress = new TSBProgressEvent();
		FActualChecksum = 0;
		FBaseChecksum = new TElAuthenticodeChecksum();
		{
		    byte[][] holder = new byte[][] { FBuffer };
		    SBUtils.setLength(holder, 0);
		    FBuffer = holder[0];
		}
		// 102400 bytes is the 100 KB default block size for reads and copies.
		FBufferSize = 102400;
		{
		    byte[][] holder = new byte[][] { FPadding };
		    SBUtils.setLength(holder, 0);
		    FPadding = holder[0];
		}
		FPEDelta64Bit = 0;
		FPEHeaderOffset = 0;
		FPESignatureOffset = 0;
		FPESignatureSize = 0;
		FReadOnly = true;
		FSignatures = new ArrayList();
		FSpecifiedChecksum = 0;
		FStream = null;
		FStreamOwned = false;
	}
		
	@Override
	public void Destroy()
	{
		// clear uses FSignatures and FBaseChecksum, so it must run before they are freed.
		clear();
		{
		     Object[] temp = new Object[1];
		     temp[0] = FSignatures;
		    SBUtils.freeAndNil(temp);
		    FSignatures = (ArrayList) temp[0];}
		{
		     Object[] temp = new Object[1];
		     temp[0] = FBaseChecksum;
		    SBUtils.freeAndNil(temp);
		    FBaseChecksum = (TElAuthenticodeChecksum) temp[0];}
		super.Destroy();
	}
	
}
