/*
 * Caches what a PKCS#11 library reports about one slot and its token, and serves it through
 * getters. refresh and refreshSlot build native slot and token info structures laid out for
 * FModule's platform, call c_GetSlotInfo and then c_GetTokenInfo, and copy the results in through
 * setSlotData and setTokenData. refreshSupportedAlgorithms fills two parallel arrays: the
 * mechanism codes and their infos. Consumers registered with addConsumer are asked in Destroy to
 * close their sessions on this slot, and Destroy then frees the mechanism infos and the consumer
 * list. FModule and FSlotID must be set before any refresh, because every native call uses the
 * module's library handle and this slot's ID.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBUtils;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11SlotInfo extends TObject
{
    /**
     * Slot identifier passed to every native call; setSlotData rewrites it with the value it is
     * given.
     */
    protected long FSlotID;
    /**
     * Consumers registered through addConsumer; Destroy drains this list before freeing it.
     */
    protected ArrayList FConsumers = new ArrayList(); /* of TElPKCS11Consumer */;
    /**
     * Supplies the library handle and the platform alignment, pointer size and long size used to
     * lay out every native structure.
     */
    protected TElPKCS11Module FModule;
    protected String FManufacturerID;
    protected String FSlotDescription;
    protected TPKCS11Version FHWVersion;
    protected TPKCS11Version FFWVersion;
    protected boolean FTokenPresent;
    protected String FTokenManID;
    protected String FTokenLabel;
    protected String FTokenModel;
    protected String FTokenSerial;
    protected int FTokenFlags;
    protected int FRwSessionCount;
    protected int FMaxRwSessionCount;
    protected int FSessionCount;
    protected int FMaxSessionCount;
    /**
     * Parallel to FSupportedPKCS11MechanismInfos: after refreshSupportedAlgorithms, entry i of one
     * belongs to entry i of the other. It is null until first filled, which the count getter
     * treats as zero.
     */
    protected long[] FSupportedPKCS11Mechanisms;
    /**
     * When true, refresh frees and reloads both mechanism arrays; while false, refresh leaves them
     * as they are.
     */
    protected boolean FAutoRefreshSupportedAlgorithms = false;
    protected long FHandle;
    protected boolean FReadOnly;
    protected TPKCS11Version FTokenHWVersion;
    protected TPKCS11Version FTokenFWVersion;
    protected java.util.Date FUTCTime;
    protected int FLoggedIn;
    protected int FMaxPinLen;
    protected int FMinPinLen;
    protected int FTotalPublicMemory;
    protected int FFreePublicMemory;
    protected int FTotalPrivateMemory;
    protected int FFreePrivateMemory;
    protected TPKCS11MechanismInfo[] FSupportedPKCS11MechanismInfos = new TPKCS11MechanismInfo[0];

    /**
     * Each text field is read with its own fixed width, 32 for the manufacturer and 64 for the
     * description.
     */
    protected final void setSlotData(long SlotID, TPKCS11SlotInfo SlotInfo)
    {
        FSlotID = SlotID;
        FManufacturerID = SBPKCS11Base.getPKCS11String(SlotInfo.manufacturerID, 32);
        FSlotDescription = SBPKCS11Base.getPKCS11String(SlotInfo.slotDescription, 64);
        FHWVersion = SlotInfo.hardwareVersion;
        FFWVersion = SlotInfo.firmwareVersion;
    }

    /**
     * Only a set 0x2 bit in the flags sets FReadOnly; a clear bit leaves FReadOnly as it was.
     */
    protected final void setTokenData(TPKCS11TokenInfo TokenInfo)
    {
        FTokenManID = SBPKCS11Base.getPKCS11String(TokenInfo.manufacturerID, 32);
        FTokenLabel = SBPKCS11Base.getPKCS11String(TokenInfo._label, 32);
        FTokenModel = SBPKCS11Base.getPKCS11String(TokenInfo.model, 16);
        FTokenSerial = SBPKCS11Base.getPKCS11String(TokenInfo.serialNumber, 16);
        FTokenHWVersion = TokenInfo.hardwareVersion;
        FTokenFWVersion = TokenInfo.firmwareVersion;
        FTokenFlags = TokenInfo.flags;
        if ((TokenInfo.flags & 0x2) != 0)
            FReadOnly = true;
    }

    /**
     * A null array counts as zero, so this can be called before any mechanism list has been
     * loaded.
     */
    public final int getSupportedPKCS11MechanismCount()
    {
        int result = 0;
        long[] ls = FSupportedPKCS11Mechanisms;
        result = ls != null ? ls.length : 0;
        return result;
    }

    public final TElPKCS11Consumer getConsumer(int Index)
    {
        TElPKCS11Consumer result = null;
        // Index must be below getConsumerCount().
        result = (TElPKCS11Consumer)(FConsumers.getItem(Index));
        return result;
    }

    public final long getSupportedPKCS11Mechanism(int Index)
    {
        long result = 0L;
        // Index must be below getSupportedPKCS11MechanismCount().
        result = FSupportedPKCS11Mechanisms[Index];
        return result;
    }

    public TElPKCS11SlotInfo()
    {
        super();
    }

    public void Destroy()
    {
        TPKCS11MechanismInfo oldInfo = null;
        int I = 0;
        /* free member objects */
        while (FConsumers.getCount() > 0)
            ((TElPKCS11Consumer)(FConsumers.getItem(0))).closeAllSessions(this);
        TPKCS11MechanismInfo[] infos = FSupportedPKCS11MechanismInfos;
        int last = (infos != null ? infos.length : 0) - 1;
        I = 0;
        if (last >= I)
        {
            I--;
            do
            {
                I++;
                oldInfo = FSupportedPKCS11MechanismInfos[I];
                Object[] holder = new Object[1];
                holder[0] = oldInfo;
                SBUtils.freeAndNil(holder);
                oldInfo = (TPKCS11MechanismInfo)holder[0];
            } while (last > I);
        }
        // The one-element array passes the variable by reference, so freeAndNil can free the
        // object and store the cleared reference back.
        Object[] holder1 = new Object[1];
        holder1[0] = FConsumers;
        SBUtils.freeAndNil(holder1);
        FConsumers = (ArrayList)holder1[0];
        /* inherited Destroy */;
        super.Destroy();
    }

    public final void addConsumer(TElPKCS11Consumer Consumer)
    {
        FConsumers.add(Consumer);
    }

    /**
     * Reads the flags stored by the last setTokenData: flags 0x102 give false because bit 0x100 is
     * set, while 0x002 gives true.
     */
    public final boolean pinNeeded()
    {
        boolean result = false;
        if ((FTokenFlags & 0x100) != 0)
            result = false;
        else
            result = true;
        return result;
    }

    public final void refresh()
    {
        TPKCS11SlotInfo RSlotInfo = null;
        TPKCS11TokenInfo RTokenInfo = null;
        JNI$Pointer PSlotInfo = null;
        JNI$Pointer PTokenInfo = null;
        long CKRes = 0;
        TPKCS11MechanismInfo oldInfo = null;
        int I = 0;
        // Both structures are sized from FModule's platform values so their layout matches what
        // the native library writes.
        RSlotInfo = new TPKCS11SlotInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        RTokenInfo = new TPKCS11TokenInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        try 
        {
            if (FAutoRefreshSupportedAlgorithms)
            {
                // Each old info is freed before the arrays are emptied, so a failed reload leaves
                // empty arrays rather than freed objects.
                TPKCS11MechanismInfo[] infos = FSupportedPKCS11MechanismInfos;
                int last = (infos != null ? infos.length : 0) - 1;
                I = 0;
                if (last >= I)
                {
                    I--;
                    do
                    {
                        I++;
                        oldInfo = FSupportedPKCS11MechanismInfos[I];
                        Object[] holder = new Object[1];
                        holder[0] = oldInfo;
                        SBUtils.freeAndNil(holder);
                        oldInfo = (TPKCS11MechanismInfo)holder[0];
                    } while (last > I);
                }
                // setLength through a one-element holder shrinks the mechanism codes to zero
                // length, and the infos are replaced by a new empty array to match.
                long[][] ls = new long[1][];
                system.fpc_initialize_array_dynarr(ls, 0);
                long[][] ls1 = ls;
                ls1[0] = FSupportedPKCS11Mechanisms;
                SBUtils.setLength(ls1, 0);
                FSupportedPKCS11Mechanisms = ls1[0];
                FSupportedPKCS11MechanismInfos = new TPKCS11MechanismInfo[0];
            }
            // The native call writes through the structure's pointer, and deserialize runs
            // whatever the result, before the result code is checked.
            PSlotInfo = RSlotInfo.getPointer();
            CKRes = SBPKCS11Base.c_GetSlotInfo(FModule.getHLib(), FSlotID, PSlotInfo);
            RSlotInfo.deserialize();
            if (CKRes == 0L)
            {
                setSlotData(FSlotID, RSlotInfo);
                // Mechanisms are reloaded only after slot info succeeds, and before the token is
                // queried.
                if (FAutoRefreshSupportedAlgorithms)
                	refreshSupportedAlgorithms();
                PTokenInfo = RTokenInfo.getPointer();
                // Token info is requested only when slot info succeeded; otherwise the slot call's
                // code is the one classified below.
                CKRes = SBPKCS11Base.c_GetTokenInfo(FModule.getHLib(), FSlotID, PTokenInfo);
                RTokenInfo.deserialize();
            }
            /* these results mean that no usable token is in the slot */
            if (CKRes != 0L)
                if (CKRes == 3L
                    || CKRes == 48L
                    || CKRes == 225L)
                    FTokenPresent = false;
                else
                    if (CKRes == 224L
                        || CKRes == 50L
                        || CKRes == 6L
                        || CKRes == 5L)
                        FTokenPresent = false;
                    else
                        SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 5, CKRes);
            else
            {
                // Reached only when both calls returned zero. Each nonzero code in the two lists
                // above marks the token absent without touching the token fields, so their getters
                // keep the values from an earlier refresh. Any other code goes to
                // pkcs11CheckError.
                FTokenPresent = true;
                setTokenData(RTokenInfo);
            }
        }
        finally
        {
            {
                // The finally block frees both structures on every exit, including when
                // pkcs11CheckError does not return normally.
                Object[] holder2 = new Object[1];
                holder2[0] = RSlotInfo;
                SBUtils.freeAndNil(holder2);
                RSlotInfo = (TPKCS11SlotInfo)holder2[0];
            }
            {
                Object[] holder3 = new Object[1];
                holder3[0] = RTokenInfo;
                SBUtils.freeAndNil(holder3);
                RTokenInfo = (TPKCS11TokenInfo)holder3[0];
            }
        }
    }

    /**
     * Same query sequence as refresh, but it never reloads mechanisms and never calls
     * setTokenData, so only FTokenPresent changes on the token side.
     */
    public final void refreshSlot()
    {
        TPKCS11SlotInfo RSlotInfo = null;
        TPKCS11TokenInfo RTokenInfo = null;
        JNI$Pointer PSlotInfo = null;
        JNI$Pointer PTokenInfo = null;
        long CKRes = 0;
        RSlotInfo = new TPKCS11SlotInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        RTokenInfo = new TPKCS11TokenInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
        try
        {
        PSlotInfo = RSlotInfo.getPointer();
        CKRes = SBPKCS11Base.c_GetSlotInfo(FModule.getHLib(), FSlotID, PSlotInfo);
        RSlotInfo.deserialize();
        if (CKRes == 0L)
        {
            setSlotData(FSlotID, RSlotInfo);
            PTokenInfo = RTokenInfo.getPointer();
            CKRes = SBPKCS11Base.c_GetTokenInfo(FModule.getHLib(), FSlotID, PTokenInfo);
            RTokenInfo.deserialize();
        }
        /* these results mean that no usable token is in the slot */
        if (CKRes != 0L)
            if (CKRes == 3L
                || CKRes == 48L
                || CKRes == 225L)
                FTokenPresent = false;
            else
                if (CKRes == 224L
                    || CKRes == 50L
                    || CKRes == 6L
                    || CKRes == 5L)
                    FTokenPresent = false;
                else
                    SBPKCS11Base.pkcs11CheckError(FModule.getHLib(), 5, CKRes);
        else
            FTokenPresent = true;
        }
        finally
        {
        {
            // Both temporary structures are freed here whether or not the classification above
            // completed.
            Object[] holder4 = new Object[1];
            holder4[0] = RSlotInfo;
            SBUtils.freeAndNil(holder4);
            RSlotInfo = (TPKCS11SlotInfo)holder4[0];
        }
        {
            Object[] holder5 = new Object[1];
            holder5[0] = RTokenInfo;
            SBUtils.freeAndNil(holder5);
            RTokenInfo = (TPKCS11TokenInfo)holder5[0];
        }
        }
    }

    /**
     * Uses two calls: the first passes a null buffer to learn the count, and the second fills a
     * native array of that size. When the first call fails or reports zero mechanisms, both arrays
     * keep their previous contents.
     */
    public final void refreshSupportedAlgorithms()
    {
        long[] Mechs = new long[0];
        long Cnt = 0;
        int I = 0;
        long CKRes = 0;
        TPKCS11MechanismInfo Info = null;
        JNI$Pointer PInfo = null;
        JNI$Pointer MechsPin = null;
        try 
        {
            Cnt = 0;
            long[] count = new long[] { Cnt };
            long c_GetMechanismList = SBPKCS11Base.c_GetMechanismList(FModule.getHLib(), FSlotID, JNI$Pointer.getNull(), count);
            Cnt = count[0];
            CKRes = c_GetMechanismList;
            if (CKRes == 0L && Cnt > 0L)
            {
                // The native buffer holds Cnt entries and is freed in the finally block, after its
                // values have been copied into Mechs.
                MechsPin = JNI$Pointer.allocateNativeArray((int)Cnt);
                try 
                {
                    long[] count1 = new long[] { Cnt };
                    // The second call can update Cnt, and the resize and the loop below use that
                    // updated value.
                    long c_GetMechanismList1 = SBPKCS11Base.c_GetMechanismList(FModule.getHLib(), FSlotID, MechsPin, count1);
                    Cnt = count1[0];
                    CKRes = c_GetMechanismList1;
                    Mechs = MechsPin.getNativeArrayAsLongs();
                }
                finally
                {
                    MechsPin.free();
                }
                // When the second call fails, neither array changes.
                if (CKRes == 0L)
                {
                    long[][] ls = new long[1][];
                    system.fpc_initialize_array_dynarr(ls, 0);
                    long[][] ls1 = ls;
                    ls1[0] = FSupportedPKCS11Mechanisms;
                    // Both arrays are resized to Cnt so that their indexes stay aligned.
                    SBUtils.setLength(ls1, (int)Cnt);
                    FSupportedPKCS11Mechanisms = ls1[0];
                    FSupportedPKCS11MechanismInfos = (TPKCS11MechanismInfo[])(system.fpc_setlength_dynarr_generic(FSupportedPKCS11MechanismInfos, new TPKCS11MechanismInfo[(int)Cnt], false, true));
                    // For Cnt = 3, last is 2 and the loop fills indexes 0 to 2, using the same I-1
                    // then increment pattern as in Destroy.
                    int last = (int)(Cnt - 1);
                    I = 0;
                    if (last >= I)
                    {
                        I--;
                        do
                        {
                            I++;
                            // Each mechanism gets a new native structure, which is kept in the
                            // array only when its info call succeeds.
                            Info = new TPKCS11MechanismInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                            PInfo = Info.getPointer();
                            FSupportedPKCS11Mechanisms[I] = Mechs[I];
                            CKRes = SBPKCS11Base.c_GetMechanismInfo(FModule.getHLib(), FSlotID, Mechs[I], PInfo);
                            // On failure, a placeholder with zero key sizes and zero flags fills
                            // entry I, so every index below Cnt holds an info object.
                            if (CKRes != 0L)
                            {
                                /* ignore failed mechanism info calls */
                                {
                                    Object[] holder = new Object[1];
                                    holder[0] = Info;
                                    SBUtils.freeAndNil(holder);
                                    Info = (TPKCS11MechanismInfo)holder[0];
                                }
                                TPKCS11MechanismInfo trg2 = new TPKCS11MechanismInfo(FModule.getPlatformAlignment(), FModule.getPlatformPointerSize(), FModule.getPlatformLongIntSize());
                                FSupportedPKCS11MechanismInfos[I] = trg2;
                                FSupportedPKCS11MechanismInfos[I].ulMinKeySize = 0;
                                FSupportedPKCS11MechanismInfos[I].ulMaxKeySize = 0;
                                FSupportedPKCS11MechanismInfos[I].flags = 0;
                            }
                            else
                            {
                                Info.deserialize();
                                FSupportedPKCS11MechanismInfos[I] = Info;
                            }
                        } while (last > I);
                    }
                }
            }
        }
        finally
        {
            // Runs on every exit and drops the local copy of the codes; the field arrays keep
            // their own entries.
            Mechs = new long[0];
        }
    }

    public final void removeConsumer(TElPKCS11Consumer Consumer)
    {
        ((java.util.ArrayList)FConsumers).remove(Consumer);
    }

    public int getTokenFlags()
    {
        int result = 0;
        result = FTokenFlags;
        return result;
    }

    public final int getConsumerCount()
    {
        int result = 0;
        result = FConsumers.getCount();
        return result;
    }

    /**
     * Stays false until a refresh sees both native calls succeed.
     */
    public boolean getTokenPresent()
    {
        boolean result = false;
        result = FTokenPresent;
        return result;
    }

    /**
     * Major is masked to its low 8 bits and then cast, so a value of 200 reads back as -56 because
     * Java bytes are signed; the other version getters below work the same way.
     */
    public final byte getSlotHardwareVersionHi()
    {
        byte result = 0;
        result = (byte)(((FHWVersion.Major & 255) & 255));
        return result;
    }

    public final byte getSlotFirmwareVersionHi()
    {
        byte result = 0;
        result = (byte)(((FFWVersion.Major & 255) & 255));
        return result;
    }

    public final byte getSlotHardwareVersionLo()
    {
        byte result = 0;
        result = (byte)(((FHWVersion.Minor & 255) & 255));
        return result;
    }

    public final byte getSlotFirmwareVersionLo()
    {
        byte result = 0;
        result = (byte)(((FFWVersion.Minor & 255) & 255));
        return result;
    }

    /**
     * FLoggedIn counts the sessions on the slot that are logged in (TElPKCS11SessionInfo.login); only a
     * positive count reads as logged in.
     */
    public final boolean getLoggedIn()
    {
        boolean result = false;
        if (FLoggedIn <= 0)
            result = false;
        else
            result = true;
        return result;
    }

    public final byte getTokenHardwareVersionHi()
    {
        byte result = 0;
        result = (byte)(((FTokenHWVersion.Major & 255) & 255));
        return result;
    }

    public final byte getTokenFirmwareVersionHi()
    {
        byte result = 0;
        result = (byte)(((FTokenFWVersion.Major & 255) & 255));
        return result;
    }

    public final byte getTokenHardwareVersionLo()
    {
        byte result = 0;
        result = (byte)(((FTokenHWVersion.Minor & 255) & 255));
        return result;
    }

    public final byte getTokenFirmwareVersionLo()
    {
        byte result = 0;
        result = (byte)(((FTokenFWVersion.Minor & 255) & 255));
        return result;
    }

    /**
     * Reflects the 0x2 flag bit as applied by setTokenData.
     */
    public boolean getReadOnly()
    {
        boolean result = false;
        result = FReadOnly;
        return result;
    }

    public String getSlotManufacturerID()
    {
        String result = "";
        result = FManufacturerID;
        return result;
    }

    public String getSlotDescription()
    {
        String result = "";
        result = FSlotDescription;
        return result;
    }

    public String getTokenManufacturerID()
    {
        String result = "";
        result = FTokenManID;
        return result;
    }

    public String getTokenLabel()
    {
        String result = "";
        result = FTokenLabel;
        return result;
    }

    public String getTokenModel()
    {
        String result = "";
        result = FTokenModel;
        return result;
    }

    public String getTokenSerial()
    {
        String result = "";
        result = FTokenSerial;
        return result;
    }

    public TElPKCS11Module getModule()
    {
        TElPKCS11Module result = null;
        result = FModule;
        return result;
    }

    public long getSlotID()
    {
        long result = 0;
        result = FSlotID;
        return result;
    }

}
