/*
 * Keeps SSH keys in an in-memory list and moves their public parts to and from text streams, files
 * and Java streams. Every read or change of the list goes through the inherited FSharedResource
 * lock, which is released in a finally block. Loading reads the input, splits it into
 * CR/LF-separated lines, parses each line into a temporary key and hands it to add, which stores
 * its own instance, so the temporary is freed at once. Saving works the other way, writing each
 * stored key in OpenSSH form with CRLF endings. The Java-stream overloads reuse the TElStream
 * versions through a memory stream.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBEOLMarker;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;

import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.system;

public class TElSSHMemoryKeyStorage extends TElSSHCustomKeyStorage {
    /**
     * Owns the stored TElSSHKey objects, which remove, clear and Destroy free; every access in
     * this class except Destroy's final free happens under FSharedResource.
     */
    ArrayList FList = new ArrayList();

    public TElSSHMemoryKeyStorage() {
    }
    
    public int getCount() {
        int result = 0;
        // A read lock lets several readers share access while add, remove and clear wait for
        // exclusive write access.
        this.FSharedResource.waitToRead();

        try {
            result = this.FList.getCount();
        } finally {
            this.FSharedResource.done();
        }

        return result;
    }

    public TElSSHKey getKey(int Index) {
        TElSSHKey result = null;
        this.FSharedResource.waitToRead();

        try {
            // An index at or past the end yields null instead of an exception; the key returned is
            // the stored object itself, so a later remove or clear frees it.
            if((this.FList.getCount()) <= Index) {
                result = null;
                return result;
            }

            result = ((TElSSHKey)(this.FList.getItem(Index)));
        } finally {
            this.FSharedResource.done();
        }

        return result;
    }

    public void Destroy()  {
        // clear must run while FList still exists, since it walks and frees the list's keys before
        // the list itself is freed.
        clear();
        Object[] listRef = new Object[1];;
        listRef[0] = FList;
        SBUtils.freeAndNil(listRef);
        FList = (ArrayList)((ArrayList)(listRef[0]));
        super.Destroy();
    }

    public void add(TElSSHKey Key) {
        TSBObject P = new TSBObject();
        TElSSHKey NewKey = null;
        SBUtils.checkLicenseKey();
        // Either the client or the server SSH license type is enough; without both the call fails
        // before any lock is taken.
        if(!(SBUtils.getLicense().contains ((TSBLicenseType.ltSSHC))) && !(SBUtils.getLicense().contains ((TSBLicenseType.ltSSHS)))) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }

        if(Key != null) {
            this.FSharedResource.waitToWrite();

            try {
                // A fresh instance of the key's own class gets this storage's crypto provider
                // manager before Key.copy fills it through the holder P, and the stored object is
                // whatever P holds afterwards; loadPublic relies on the storage keeping its own
                // instance, because it frees its temporary key right after add.
                NewKey = (TElSSHKey)((TElSSHKey)(Key.createObjectInstance()));
                NewKey.setCryptoProviderManager(this.FCryptoProviderManager);
                TSBObject.assign(NewKey).fpcDeepCopy(P);
                Key.copy(P);
                NewKey = ((TElSSHKey)(P.value));
                this.FList.add(NewKey);
            } finally {
                this.FSharedResource.done();
            }
        }
    }

    public void remove(int Index) {
        TElSSHKey Key = null;
        SBUtils.checkLicenseKey();
        if(!(SBUtils.getLicense().contains ((TSBLicenseType.ltSSHC))) && !(SBUtils.getLicense().contains ((TSBLicenseType.ltSSHS)))) {
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        }

        this.FSharedResource.waitToWrite();

        try {
            // An index at or past the end is ignored silently, with no error; the removed key is
            // freed, not returned.
            if((int)((this.FList.getCount())) > Index) {
                Key = (TElSSHKey)((TElSSHKey)(this.FList.getItem(Index)));
                this.FList.removeAt(Index);
                if(Key != null) {
                    Object[] keyRef = new Object[1];;
                    keyRef[0] = Key;
                    SBUtils.freeAndNil(keyRef);
                    Key = ((TElSSHKey)(keyRef[0]));
                }

            }
        } finally {
            this.FSharedResource.done();
        }

    }

    public void clear()  {
        TElSSHKey P = null;
        this.FSharedResource.waitToWrite();

        try {
            // Always taking item 0 until the list is empty removes and frees each key in order
            // without index bookkeeping.
            while((this.FList.getCount()) > 0) {
                P = ((TElSSHKey)(this.FList.getItem(0)));
                this.FList.removeAt(0);
                if(P != null) {
                    Object[] keyRef = new Object[1];;
                    keyRef[0] = P;
                    SBUtils.freeAndNil(keyRef);
                    P = ((TElSSHKey)(keyRef[0]));
                }

            }
        } finally {
            this.FSharedResource.done();
        }

    }

    public int loadPublic(TElStream F,int Count) {
        TSBSSHKeyStorageLoadPublicVars nestedVars = new TSBSSHKeyStorageLoadPublicVars();
        byte[] Buf = new byte[0];
        byte[] Ln = new byte[0];
        int result = 0;
        int CurrIndex = 0;
        int Processed = 0;
        TElSSHKey Key = null;
        int R = 0;
        Processed = 0;
        // A Count of 0 means read everything from the stream's current position to its end, e.g.
        // position 10 in a 60-byte stream gives 50 bytes.
        if(Count == 0) {
            long position = F.getPosition();
            Count = (int)(F.getLength() - position);
        }

        byte[][] bufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(bufRef,0);
        bufRef[0] = Buf;
        SBUtils.setLength(bufRef,Count);
        Buf = ((byte[])(bufRef[0]));
        F.read(Buf,0,Buf != null ? Buf.length : 0);
        CurrIndex = 0;
        result = 0;
        while((Buf != null ? Buf.length : 0)  > CurrIndex) {
            int[] readCount = new int[]{Processed};
            // readLine consumes at least one byte whenever bytes remain, so CurrIndex always
            // advances and the loop ends; for bytes CR LF 'A' 'B' CR LF the first call returns
            // "AB" with 4 consumed, the next returns an empty line with 2 consumed and ends the
            // buffer.
            Ln =  readLine( nestedVars, Buf,CurrIndex,(Buf != null ? Buf.length : 0)  - CurrIndex, readCount);
            Processed = readCount[0];
            // Blank lines, such as those between CR and LF, are skipped without touching the
            // result.
            if((Ln != null ? Ln.length : 0)  > 0) {
                try {
                    Key = new TElSSHKey();
                    try {
                        Key.setCryptoProviderManager(this.FCryptoProviderManager);
                        R = Key.loadPublicKey(Ln,(Ln != null ? Ln.length : 0) );
                        // A line that fails to parse does not stop the load: its code becomes the
                        // result, so the last failing line's code is returned while all good lines
                        // are still added.
                        if(R != 0) {
                            result = R;
                        } else {
                            add(Key);
                        }

                    } finally {
                        // The temporary key is freed whether or not it was added, since add stores
                        // its own instance.
                        Object[] keyRef = new Object[1];;
                        keyRef[0] = Key;
                        SBUtils.freeAndNil(keyRef);
                        Key = ((TElSSHKey)(keyRef[0]));
                    }
                } catch (Exception e) {
                    // Exceptions from a single line are swallowed unless the default handler asks
                    // for a rethrow, so the remaining lines still load.
                    if (SBUtils.defaultExceptionHandler(e))
                       throw e;
                }

            }

            CurrIndex = CurrIndex + Processed;
        }

        byte[][] releaseBufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(releaseBufRef,0);
        releaseBufRef[0] = Buf;
        SBUtils.releaseArray(releaseBufRef);
        Buf = ((byte[])(releaseBufRef[0]));
        byte[][] lineRef = new byte[1][];
        system.fpc_initialize_array_dynarr(lineRef,0);
        lineRef[0] = Ln;
        SBUtils.releaseArray(lineRef);
        Ln = ((byte[])(lineRef[0]));
        return result;
    }

    // Skips leading CR/LF bytes, then returns the bytes up to the next CR/LF; Read[0] receives the number of bytes consumed
    public static final byte[] readLine(TSBSSHKeyStorageLoadPublicVars parentVars, byte[] Buffer,
            int StartIndex, int Size, int[] Read) {
        byte[] result = new byte[0];
        int Ptr = 0;
        int Start = 0;
        int Len = 0;
        Ptr = StartIndex;
        Read[0] = 0;
        while(Size > 0) {
            int c = Buffer[Ptr] & 0xff;
            if(c != 10 && c != 13) {
                break;
            }
            Ptr++;
            Size--;
            Read[0]++;
        }
        Len = 0;
        Start = Ptr;
        while(Size > 0) {
            int c = Buffer[Ptr] & 0xff;
            if(c == 10 || c == 13) {
                break;
            }
            Len++;
            Ptr++;
            Size--;
            Read[0]++;
        }
        result = SBUtils.cloneArray(Buffer, Start, Len);
        return result;
    }

    public int loadPublic(String Filename)  {
        int result = 0;
        TElFileStream F = null;
        try {
            F = new TElFileStream(Filename, "r", true);
            try {
                result = loadPublic(F,0);
            } finally {
                Object[] streamRef = new Object[1];;
                streamRef[0] = F;
                SBUtils.freeAndNil(streamRef);
                F = ((TElFileStream)(streamRef[0]));
            }
        } catch (Exception e) {
            if (SBUtils.defaultExceptionHandler(e))
               throw e;
            // Any exception that the handler does not rethrow, such as failing to open the file,
            // becomes this read-error code instead of the load result.
            result = SBSSHKeyStorage.SB_ERROR_SSH_KEYS_FILE_READ_ERROR;
        }

        return result;
    }

    /**
     * Writes each key in OpenSSH format with CRLF line ends. A key that fails to save is skipped,
     * and the result is always 0. The read lock is held across the whole loop.
     */
    public int savePublic(TElStream F) {
        TSBInteger Size = new TSBInteger();
        byte[] Buf = new byte[0];
        int result = 0;
        TElSSHKey Key = null;
        int I = 0;
        result = 0;
        this.FSharedResource.waitToRead();
        try {
        int last = ((this.FList.getCount() - 1));
        I = 0;
        if(last >= I) {
            // Starting from -1 and incrementing at the top of each pass visits indices 0 through
            // last inclusive.
            for(--I;I < last;) {
                I++;
                // The key is cloned so the OpenSSH format set below changes only the copy, not the
                // stored key.
                Key = (((TElSSHKey)(this.FList.getItem(I))).clone_2());
                try {
                    Key.setKeyFormat(TSBSSHKeyFormat.kfOpenSSH);
                    // The first call with Size 0 only asks for the needed length; the buffer is
                    // then resized to that length and the second call writes the text.
                    TSBInteger.assign(0).fpcDeepCopy(Size);
                    Key.savePublicKey(Buf,Size,TSBEOLMarker.emCRLF);
                    byte[][] bufRef = new byte[1][];
                    system.fpc_initialize_array_dynarr(bufRef,0);
                    bufRef[0] = Buf;
                    SBUtils.setLength(bufRef,TSBInteger.assign(Size));
                    Buf = ((byte[])(bufRef[0]));
                    // Only a successful second call is written; a failing key adds nothing and
                    // does not change the result.
                    if(Key.savePublicKey(Buf,Size,TSBEOLMarker.emCRLF) == 0) {
                        F.write(Buf,0,TSBInteger.assign(Size));
                    }

                } finally {
                    Object[] keyRef = new Object[1];;
                    keyRef[0] = Key;
                    SBUtils.freeAndNil(keyRef);
                    Key = ((TElSSHKey)(keyRef[0]));
                }

            }

        }
        } finally {
            this.FSharedResource.done();
        }

        byte[][] releaseBufRef = new byte[1][];
        system.fpc_initialize_array_dynarr(releaseBufRef,0);
        releaseBufRef[0] = Buf;
        SBUtils.releaseArray(releaseBufRef);
        Buf = ((byte[])(releaseBufRef[0]));
        return result;
    }

    public int savePublic(String Filename)  {
        int result = 0;
        TElFileStream F = null;
        try {
            F = new TElFileStream(Filename, 1);
            try {
                result = savePublic(F);
            } finally {
                Object[] streamRef = new Object[1];;
                streamRef[0] = F;
                SBUtils.freeAndNil(streamRef);
                F = ((TElFileStream)(streamRef[0]));
            }
        } catch (Exception e) {
            if (SBUtils.defaultExceptionHandler(e))
               throw e;
            // Exceptions that the default handler does not rethrow replace the save result with
            // this fixed code.
            result = 3331;
        }

        return result;
    }

    public int loadPublic(InputStream F,int Count) {
        int result = 0;
        TElMemoryStream MS = null;
        result = 0;
        // The whole Java input is wrapped in a memory stream and loaded with Count 0, i.e. from
        // the memory stream's position to its end.
        MS = new TElMemoryStream(F);
        try {
            result = loadPublic(MS,0);
        } finally {
            Object[] streamRef = new Object[1];;
            streamRef[0] = MS;
            SBUtils.freeAndNil(streamRef);
            MS = ((TElMemoryStream)(streamRef[0]));
        }

        return result;
    }

    public int savePublic(OutputStream F) {
        try {
            int result = 0;
            TElMemoryStream MS = null;
            result = 0;
            MS = new TElMemoryStream();
            try {
                // Saving into a memory stream first lets the text be written to the Java stream in
                // one call of exactly MS.getSize() bytes.
                result = savePublic(MS);
                MS.setPosition(0L);
                F.write(SBUtils.byteArrayToJByteArray(MS.getBuffer()),0,(int)(MS.getSize()));
            } finally {
                Object[] streamRef = new Object[1];;
                streamRef[0] = MS;
                SBUtils.freeAndNil(streamRef);
                MS = ((TElMemoryStream)(streamRef[0]));
            }

            return result;
        } catch (Throwable undeclared) {
            // Checked exceptions from OutputStream.write are rethrown unchanged without a throws
            // clause.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * A key matches only when both its MD5 and SHA-1 fingerprints are equal. The first match's
     * index is returned, or -1 if none matches. The read lock is held across the whole loop.
     */
    public int indexOf(TElSSHKey Key) {
        byte[] KeyMD5 = new byte[0];
        byte[] KeySHA1 = new byte[0];
        byte[] CandMD5 = new byte[0];
        byte[] CandSHA1 = new byte[0];
        int result = 0;
        int I = 0;
        result = -1;
        // The searched key's fingerprints are computed once, before the lock, so a null Key fails
        // here with no lock held.
        KeyMD5 = SBUtils.digestToBinary128(Key.getFingerprintMD5());
        KeySHA1 = SBUtils.digestToBinary160(Key.getFingerprintSHA1());
        this.FSharedResource.waitToRead();
        try {
        int last = ((this.FList.getCount() - 1));
        I = 0;
        if(last >= I) {
            // Same loop shape as savePublic: indices 0 through last, stopping at the first index
            // whose two fingerprints both match.
            for(--I;I < last;) {
                I++;
                CandMD5 = SBUtils.digestToBinary128(((TElSSHKey)(this.FList.getItem(I))).getFingerprintMD5());
                CandSHA1 = SBUtils.digestToBinary160(((TElSSHKey)(this.FList.getItem(I))).getFingerprintSHA1());
                if(SBUtils.compareContent(KeyMD5,CandMD5) && SBUtils.compareContent(KeySHA1,CandSHA1)) {
                    result = I;
                    break;
                }

            }

        }
        } finally {
            this.FSharedResource.done();
        }

        byte[][] keyMD5Ref = new byte[1][];
        system.fpc_initialize_array_dynarr(keyMD5Ref,0);
        keyMD5Ref[0] = KeyMD5;
        SBUtils.releaseArray(keyMD5Ref);
        KeyMD5 = ((byte[])(keyMD5Ref[0]));
        byte[][] keySHA1Ref = new byte[1][];
        system.fpc_initialize_array_dynarr(keySHA1Ref,0);
        keySHA1Ref[0] = KeySHA1;
        SBUtils.releaseArray(keySHA1Ref);
        KeySHA1 = ((byte[])(keySHA1Ref[0]));
        byte[][] candMD5Ref = new byte[1][];
        system.fpc_initialize_array_dynarr(candMD5Ref,0);
        candMD5Ref[0] = CandMD5;
        SBUtils.releaseArray(candMD5Ref);
        CandMD5 = ((byte[])(candMD5Ref[0]));
        byte[][] candSHA1Ref = new byte[1][];
        system.fpc_initialize_array_dynarr(candSHA1Ref,0);
        candSHA1Ref[0] = CandSHA1;
        SBUtils.releaseArray(candSHA1Ref);
        CandSHA1 = ((byte[])(candSHA1Ref[0]));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, this cast is unchecked at run time, so any Throwable leaves the
        // method as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }
}
