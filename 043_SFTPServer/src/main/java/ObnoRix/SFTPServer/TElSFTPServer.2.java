package ObnoRix.SFTPServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SFTPCommon.TElSFTPServerExtendedRequestEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAbsolutePathEvent;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerRequestAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSendEvent;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributes2Event;
import ObnoRix.SFTPCommon.TElSFTPServerSetAttributesEvent;
import ObnoRix.SFTPCommon.TElSFTPServerTextSeekEvent;
import ObnoRix.SFTPCommon.TElSFTPServerWriteEvent;
import ObnoRix.SFTPCommon.TElSftpFileAttributes;
import ObnoRix.SFTPCommon.TElSftpFileInfo;
import ObnoRix.SFTPCommon.TElSftpServerVersionChangeEvent;
import ObnoRix.SFTPCommon.TSBSftpFileType;
import ObnoRix.SFTPCommon.TSBSftpRealpathControl;
import ObnoRix.SSHCommon.SBSSHUtils;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSFTPServer extends TSBBaseObject
{
    protected byte[] FInBuffer;
    protected TElSFTPServerRequestAbsolutePathEvent FOnRequestAbsolutePath;
    protected TElSFTPServerRequestAttributesEvent FOnRequestAttributes;
    protected TElSFTPServerRequestAttributes2Event FOnRequestAttributes2;
    protected TElSFTPServerSendEvent FOnSend;
    protected TElSFTPServerSetAttributesEvent FOnSetAttributes;
    protected TElSFTPServerSetAttributes2Event FOnSetAttributes2;
    protected TElSFTPServerTextSeekEvent FOnTextSeek;
    protected TElSftpServerVersionChangeEvent FOnVersionChange;
    protected TElSFTPServerWriteEvent FOnWriteFile;
    protected TElSFTPServerExtendedRequestEvent FOnExtendedRequest;
    protected ArrayList FHandles;
    protected int FServerVersion;
    protected String FLangTag;

    /**
     * The values are copied into boxed holders so the handler can replace them, then copied back.
     * With no handler assigned, AbsolutePath, ErrorCode and Comment keep the caller's values.
     */
    protected void doRequestAbsolutePath(String Path, String[] AbsolutePath, TSBSftpRealpathControl Control, TElStringList ComposePath, int[] ErrorCode, String[] Comment)
    {        
        TSBInteger SErrorCode;
        TSBString SComment;
        TSBString SAbsolutePath;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        SAbsolutePath = new TSBString();
        if (this.FOnRequestAbsolutePath.method.code != null)
        {
            TSBString.assign(AbsolutePath[0]).fpcDeepCopy(SAbsolutePath);
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnRequestAbsolutePath.invoke(this, Path, SAbsolutePath, Control, ComposePath, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
            AbsolutePath[0] = TSBString.assign(SAbsolutePath);
        }
    }

    /**
     * With no handler assigned, ErrorCode and Comment are left as the caller set them, so the
     * caller's defaults decide the reply.
     */
    protected void doRequestAttributes(String Path, boolean FollowSymLinks, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnRequestAttributes.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnRequestAttributes.invoke(this, Path, FollowSymLinks, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doRequestAttributes2(TObject Data, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnRequestAttributes2.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnRequestAttributes2.invoke(this, Data, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * With no handler assigned, the outgoing data is silently discarded.
     */
    protected void doSend(byte[] Buffer, int Offset, int Size)
    {
        if (this.FOnSend.method.code != null)
            this.FOnSend.invoke(this, Buffer, Offset, Size);
    }

    protected void doSetAttributes(String Path, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnSetAttributes.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnSetAttributes.invoke(this, Path, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected void doSetAttributes2(TObject Data, TElSftpFileAttributes Attributes, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnSetAttributes2.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnSetAttributes2.invoke(this, Data, Attributes, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * LineNumber is passed through to the handler unchanged. Without a handler, the caller's
     * ErrorCode and Comment stand.
     */
    protected void doTextSeek(TObject Data, long LineNumber, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnTextSeek.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnTextSeek.invoke(this, Data, LineNumber, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * Called with the version value. With no handler assigned, nothing happens.
     */
    protected final void doVersionChange(short Version)
    {
        if (this.FOnVersionChange.method.code != null)
            this.FOnVersionChange.invoke(this, Version);
    }

    /**
     * Buffer holds Count bytes starting at BufferOffset, to be written at the file position
     * Offset. Without a handler, the error fields are not touched.
     */
    protected void doWriteFile(TObject Data, long Offset, byte[] Buffer, int BufferOffset, int Count, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnWriteFile.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnWriteFile.invoke(this, Data, Offset, Buffer, BufferOffset, Count, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    /**
     * The handler writes any reply data into Response. Without a handler, ErrorCode and Comment
     * stay unchanged and Response is untouched.
     */
    protected final void doExtendedRequest(String Request, byte[] Buffer, int BufferOffset, int Size, TElStream Response, int[] ErrorCode, String[] Comment)
    {
        TSBInteger SErrorCode;
        TSBString SComment;

        SErrorCode = new TSBInteger();
        SComment = new TSBString();
        if (this.FOnExtendedRequest.method.code != null)
        {
            TSBInteger.assign(ErrorCode[0]).fpcDeepCopy(SErrorCode);
            TSBString.assign(Comment[0]).fpcDeepCopy(SComment);
            this.FOnExtendedRequest.invoke(this, Request, Buffer, BufferOffset, Size, Response, SErrorCode, SComment);
            ErrorCode[0] = TSBInteger.assign(SErrorCode);
            Comment[0] = TSBString.assign(SComment);
        }
    }

    protected String getLangTag()
    {
        String result;

        result = "";
        result = this.FLangTag;
        return result;
    }

    protected void setLangTag(String __fpc_newval__)
    {
        this.FLangTag = __fpc_newval__;
    }

    /**
     * Sets the table to exactly Count slots. Growing appends new handles. Shrinking frees every
     * handle at index Count or above before the list is truncated.
     */
    protected final void allocateHandles(int Count)
    {        
        int I;
        TSBSftpHandle SH;

        I = 0;
        SH = null;
        while (this.FHandles.getCount() < Count)
            this.FHandles.add(new TSBSftpHandle());
        if (this.FHandles.getCount() > Count)
        {
            for (int forEnd = this.FHandles.getCount() - 1, _I_ = Count; _I_ <= forEnd; _I_++)
            {
                I = _I_;
                SH = (TSBSftpHandle)(this.FHandles.getItem(I));
                Object[] handleRef = new Object[1];
                handleRef[0] = SH;
                SBUtils.freeAndNil(handleRef);
                SH = (TSBSftpHandle)handleRef[0];
            }
            SBUtils.setArrayListSize(this.FHandles, Count);
        }
    }

    /**
     * Returns the lowest unallocated slot, but does not mark it allocated. The caller must set the
     * allocated flag, or the next call returns the same index.
     */
    protected final int getNextFreeHandle()
    {
        int result;

        int I;
        int Index;

        Index = 0;
        result = 0;
        Index = -1;
        for (int forEnd = this.FHandles.getCount() - 1, _I_ = 0; _I_ <= forEnd; _I_++)
        {
            I = _I_;
            if (!((TSBSftpHandle)(this.FHandles.getItem(I))).getAllocated())
            {
                Index = I;
                break;
            }
        }
        // No free slot: grow the table in steps of 16, up to 128 handles
        if ((Index == -1) && (this.FHandles.getCount() < 128))
        {
            // The first new slot is returned. With 120 slots the table grows to 128 and 120 is
            // returned. With 128 slots all allocated the result stays -1.
            Index = this.FHandles.getCount();
            allocateHandles((int)(SBUtils.min((long)(this.FHandles.getCount() + 16), 128L)));
        }
        result = Index;
        return result;
    }

    protected final byte[] handleToString(int Handle)
    {
        byte[] result;

        result = new byte[0];
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = result;
        SBUtils.setLength(holderRef, 4);
        result = holderRef[0];
        // Big-endian, 4 bytes: handle 258 becomes {0,0,1,2}. stringToHandle must keep the same
        // byte order.
        result[0] = (byte)(((Handle >>> 24) & 255));
        result[1] = (byte)((((Handle >>> 16) & 255) & 255));
        result[2] = (byte)((((Handle >>> 8) & 255) & 255));
        result[3] = (byte)(((Handle & 255) & 255));
        return result;
    }

    protected final int stringToHandle(byte[] Str)
    {
        int result;

        if ((Str != null ? Str.length : 0) != 4)
            result = -1;
        else
            result = ((((int)(((Str[1] & 255) & 255))) << 16) | (((int)(((Str[0] & 255) & 255))) << 24) | (((int)((Str[2] & 255) & 255)) << 8) | ((Str[3] & 255) & 255));
        return result;
    }

    protected final boolean isValidHandle(int Handle)
    {
        boolean result;

        // A slot that exists but is not allocated counts as invalid. Lookups that require an open
        // handle should go through here rather than getHandle.
        if ((Handle < 0) || (this.FHandles.getCount() <= Handle) || !((TSBSftpHandle)(this.FHandles.getItem(Handle))).FAllocated)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Returns the slot whether or not it is allocated, and null only when Index is out of range.
     */
    protected final TSBSftpHandle getHandle(int Index)
    {
        TSBSftpHandle result;

        if ((Index < 0) || (this.FHandles.getCount() <= Index))
            result = null;
        else
            result = (TSBSftpHandle)(this.FHandles.getItem(Index));
        return result;
    }

    protected final TSBSftpHandle getHandles(int Index)
    {
        TSBSftpHandle result;

        result = getHandle(Index);
        return result;
    }

    protected final void clearFileInfo(TElSftpFileInfo Info)
    {
        Info.setName("");
        Info.setLongName("");
        // With no included attributes and an unknown type, a reused info object carries nothing
        // over from its previous file.
        Info.getAttributes().setIncludedAttributes(0);
        Info.getAttributes().setFileType(TSBSftpFileType.ftUnknown);
    }

    /**
     * Returns the slot to the free state that getNextFreeHandle looks for, and drops the reference
     * held in FData.
     */
    protected final void clearHandleInfo(TSBSftpHandle Handle)
    {
        Handle.FAllocated = false;
        Handle.FName = "";
        clearFileInfo(Handle.FInfo);
        Handle.FInfoUsed = false;
        Handle.FEof = false;
        Handle.FData = null;
        Handle.FDirectory = false;
    }

    protected byte[] fakeAttrs()
    {
        byte[] result;

        int i;
        int size;

        result = new byte[0];
        i = 0;
        // Zero-filled attribute block. The zero flags word means no attribute fields follow. From
        // version 4 on, one more byte is added, so the length matches the version's layout.
        if (this.FServerVersion <= (int)(3))
            size = 4;
        else
            size = 5;
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = result;
        SBUtils.setLength(holderRef, size);
        result = holderRef[0];
        for (int forEnd = size - 1, _i_ = 0; _i_ <= forEnd; _i_++)
        {
            i = _i_;
            result[i] = (byte)0;
        }
        return result;
    }

    protected byte[] makeAttrs(TElSftpFileInfo f)
    {
        byte[] result;

        result = new byte[0];
        // The encoding depends on the negotiated FServerVersion. Changing the version changes the
        // bytes produced for the same attributes.
        result = f.getAttributes().saveToBuffer(this.FServerVersion);
        return result;
    }

    protected void loadAttrs(byte[] Buffer, int Offset, int Size, TElSftpFileAttributes Attrs)
    {
        byte[] TmpBuf;

        TmpBuf = new byte[0];
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = TmpBuf;
        SBUtils.setLength(holderRef, Size);
        TmpBuf = holderRef[0];
        // Copies Size - Offset bytes starting at Offset, so Size acts as an end position within
        // Buffer rather than a byte count.
        SBUtils.sbMove(Buffer, Offset, TmpBuf, 0, Size - Offset);
        try
        {
            // Parsing follows FServerVersion, which must match the version the client used to
            // encode the block.
            Attrs.loadFromBuffer(TmpBuf, Size - Offset, this.FServerVersion);
        }
        finally
        {
            byte[][] releaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseHolder, 0);
            byte[][] releaseRef = releaseHolder;
            releaseRef[0] = TmpBuf;
            SBUtils.releaseArray(releaseRef);
            TmpBuf = releaseRef[0];
        }
    }

    // Reads a 4-byte length prefix, then the packet body into FInBuffer
    protected boolean getDataPacket(byte[][] Buffer, int[] Size)
    {
        boolean result;

        TSBInteger written;
        byte[] Tmp;
        int pktsize;

        written = new TSBInteger();
        Tmp = new byte[0];
        pktsize = 0;
        result = false;
        result = true;
        TSBInteger.assign(0).fpcDeepCopy(written);
        byte[][] holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        byte[][] holderRef = holder;
        holderRef[0] = Tmp;
        SBUtils.setLength(holderRef, 4);
        Tmp = holderRef[0];
        try
        {
            byte[][] headerHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(headerHolder, 0);
            byte[][] headerRef = headerHolder;
            headerRef[0] = Tmp;
            doReceive(headerRef, 4, written);
            Tmp = headerRef[0];
            pktsize = SBSSHUtils.readLength(Tmp, 0, 4);
            // Only after all 4 header bytes arrived is pktsize trusted; it is read first but
            // ignored on a short read, which fails with error 101.
            if (!TSBInteger.not_equal(written, 4))
            {
                pktsize = SBUtils.swapInt32(pktsize);
                // The body length must lie in 1..132072. Zero, negative (a high bit set after the
                // swap) or larger values fail with error 101 and nothing more is read.
                if ((pktsize < 1) || (pktsize > 132072))
                {
                    doError(101, "Invalid packet size");
                    result = false;
                }
                else
                {
                    byte[][] bodyHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(bodyHolder, 0);
                    byte[][] bodyRef = bodyHolder;
                    bodyRef[0] = this.FInBuffer;
                    doReceive(bodyRef, pktsize, written);
                    this.FInBuffer = bodyRef[0];
                    // Size is set only when the full body arrived. On any failure it keeps the
                    // caller's value and the result is false.
                    if (!TSBInteger.not_equal(written, pktsize))
                    {
                        Size[0] = pktsize;
                        result = true;
                    }
                    else
                    {
                        doError(101, "Invalid packet size");
                        result = false;
                    }
                }
            }
            else
            {
                doError(101, "Invalid packet size");
                result = false;
            }
        }
        finally
        {
            byte[][] releaseHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(releaseHolder, 0);
            byte[][] releaseRef = releaseHolder;
            releaseRef[0] = Tmp;
            SBUtils.releaseArray(releaseRef);
            Tmp = releaseRef[0];
        }
        return result;
    }
}
