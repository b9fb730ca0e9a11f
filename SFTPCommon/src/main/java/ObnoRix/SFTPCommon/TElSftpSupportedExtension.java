/*
 * Holds a capability record (attribute masks, open and access modes, a maximum read size, two
 * 16-bit block-mode vectors and two name lists) and converts it to and from the raw payload kept
 * in the inherited FExtType and FExtData. loadFromBuffer picks a layout by comparing FExtType with
 * SSH_EXT_SUPPORTED or SSH_EXT_SUPPORTED2, parses FExtData into the fields and records the layout
 * as FVersion 1 or 2. saveToBuffer does the reverse: it chooses the layout from FVersion and
 * rebuilds both inherited fields. clear resets every field and empties the lists, and fillDefault,
 * assign and loadFromBuffer each start by calling it; the is/set pairs query and edit the block
 * vectors and name lists in place.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.SSHCommon.SBSSHUtils;

import org.freepascal.rtl.system;

//
// Supported extension response
//
public class TElSftpSupportedExtension extends TSBSftpExtendedAttribute {
    /**
     * Kept in converted form: loadFromBuffer passes the wire value through uInt32ToAttributes and
     * saveToBuffer reverses it with attributesToUInt32, so this is not the raw uint32.
     */
    int FSupportedAttributes;
    int FSupportedAttribBits;
    int FSupportedAccessModes;
    /**
     * Open modes and access modes share one wire uint32: loadFromBuffer decodes the same word into
     * both fields and saveToBuffer ORs the two encodings back into one word.
     */
    int FSupportedOpenModes;
    int FSupportedAccessMask;
    int FMaxReadSize;
    /**
     * Both lists are created with the object and live until Destroy; clear empties them but never
     * replaces them, so references handed out by the getters stay valid.
     */
    TElStringList FSupportedAttrExtensions = new TElStringList();
    TElStringList FSupportedExtensions = new TElStringList();
    /**
     * Bit i of each vector marks block-mode index i (0 to 15) as supported. The value is held in a
     * short, so every read masks with 0xffff to stop sign extension; for example 65535 is stored
     * as -1 and reads back as 65535.
     */
    short FSupportedOpenBlockVector;
    short FSupportedBlockVector;
    /**
     * 0 means no layout chosen, 1 means the SSH_EXT_SUPPORTED layout and 2 means the
     * SSH_EXT_SUPPORTED2 layout; saveToBuffer branches on it.
     */
    int FVersion;

    public TElSftpSupportedExtension() {
        super();
        // Field initializers run before this body, so both lists already exist when clear empties
        // them.
        clear();
    }

    public void Destroy() {
        // Each list reference goes through a one-element array so freeAndNil can replace it, and
        // the field then takes whatever the helper left there; the inherited Destroy runs last.
        Object[] attrExtRef = new Object[1];
        attrExtRef[0] = FSupportedAttrExtensions;
        SBUtils.freeAndNil(attrExtRef);
        FSupportedAttrExtensions = (TElStringList) attrExtRef[0];
        Object[] extRef = new Object[1];
        extRef[0] = FSupportedExtensions;
        SBUtils.freeAndNil(extRef);
        FSupportedExtensions = (TElStringList) extRef[0];
        super.Destroy();
    }

    public void assign(TSBSftpExtendedAttribute Source) {
        int index = 0;
        // The inherited assign runs before the type check, so it has already been called when a
        // source of the wrong type raises EElSFTPError.
        super.assign(Source);
        if (!(Source instanceof TElSftpSupportedExtension)) {
            throw new EElSFTPError("Invalid parameter");
        }
        // Emptying the lists first makes the copy loops below append to empty lists instead of
        // adding to entries that were already there.
        clear();
        FSupportedAttributes = ((TElSftpSupportedExtension) Source).FSupportedAttributes;
        FSupportedAttribBits = ((TElSftpSupportedExtension) Source).FSupportedAttribBits;
        FSupportedAccessModes = ((TElSftpSupportedExtension) Source).FSupportedAccessModes;
        FSupportedOpenModes = ((TElSftpSupportedExtension) Source).FSupportedOpenModes;
        FSupportedAccessMask = ((TElSftpSupportedExtension) Source).FSupportedAccessMask;
        FMaxReadSize = ((TElSftpSupportedExtension) Source).FMaxReadSize;
        FSupportedOpenBlockVector = (short) (((TElSftpSupportedExtension) Source).FSupportedOpenBlockVector & 0xffff);
        FSupportedBlockVector = (short) (((TElSftpSupportedExtension) Source).FSupportedBlockVector & 0xffff);
        FVersion = ((TElSftpSupportedExtension) Source).FVersion;
        // For an empty source list attrLast is -1 and the guard skips the loop. Otherwise index
        // starts at -1 and the first increment makes it 0; with three source entries attrLast is 2
        // and entries 0, 1 and 2 are copied in order.
        int attrLast = ((TElSftpSupportedExtension) Source).FSupportedAttrExtensions.getCount() - 1;
        index = 0;
        if (attrLast >= index) {
            index--;
            do {
                index++;
                FSupportedAttrExtensions.add(((TElSftpSupportedExtension) Source).FSupportedAttrExtensions.getString(index));
            } while (!(attrLast == index));
        }
        // The extension names are copied the same way, keeping their order and any duplicates.
        int extLast = ((TElSftpSupportedExtension) Source).FSupportedExtensions.getCount() - 1;
        index = 0;
        if (extLast >= index) {
            index--;
            do {
                index++;
                FSupportedExtensions.add(((TElSftpSupportedExtension) Source).FSupportedExtensions.getString(index));
            } while (!(extLast == index));
        }
    }

    public final void clear() {
        FVersion = 0;
        FSupportedAttribBits = 0;
        FSupportedAccessMask = 0;
        FMaxReadSize = 0;
        FSupportedBlockVector = 0;
        FSupportedOpenBlockVector = 0;
        FSupportedAccessModes = 0;
        FSupportedAttributes = 0;
        FSupportedOpenModes = 0;
        FSupportedAttrExtensions.clear();
        FSupportedExtensions.clear();
    }

    public final void fillDefault() {
        // Starts from clear, so FVersion stays 0. Until setVersion picks 1 or 2, saveToBuffer
        // would write an empty type and payload for these defaults.
        clear();
        // -1 sets all 32 bits of the converted attribute mask.
        FSupportedAttributes = -1;
        FSupportedAccessModes = 15;
        FSupportedOpenModes = 2047;
        // Names are appended in this order, and saveToBuffer writes them in list order.
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_NEWLINE));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_NEWLINE_VANDYKE));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_VERSION_SELECT));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_FILENAME_TRANSLATION_CONTROL));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_TEXTSEEK));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_VENDOR_ID));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_CHECK_FILE));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_SPACE_AVAILABLE));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_HOME_DIRECTORY));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_COPY_FILE));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_COPY_DATA));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_GET_TEMP_FOLDER));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_MAKE_TEMP_FOLDER));
        FSupportedExtensions.add(SBUtils.stringOfBytes(SBSftpCommon.SSH_EXT_STATVFS));
        FSupportedAttribBits = 4095;
        FSupportedAccessMask = 2032127;
        // 65535 sets all sixteen bits, so isSupportedOpenBlockMode and isSupportedBlockMode return
        // true for every Mode after fillDefault.
        FSupportedOpenBlockVector = (short) 65535;
        FSupportedBlockVector = (short) 65535;
    }

    /**
     * Always starts with clear, so a failed or unmatched parse leaves zeroed fields, empty lists
     * and FVersion 0. If FExtType matches neither name, the method returns false without reading
     * FExtData.
     */
    public boolean loadFromBuffer() {
        boolean result = false;
        int Val = 0;
        int Item = 0;
        int AttrCount = 0;
        int Index = 0;
        int Size = 0;
        result = false;
        clear();
        Index = 0;
        // A null payload counts as size 0, so it fails both minimum-length checks and the method
        // returns false.
        Size = (super.FExtData != null ? super.FExtData.length : 0);
        if (SBUtils.compareContent(super.FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED))) {
            // The five uint32 fields take 20 bytes, which is exactly a record with an empty
            // name list.
            if (Size >= 20) {
                try {
                    // Index is a local int passed by value, so each read is followed by an
                    // explicit advance; readLength does not move it.
                    Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    FSupportedAttributes = SBSftpCommon.uInt32ToAttributes(Val);
                    Index += 4;
                    FSupportedAttribBits = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    // The third word is decoded twice, once for open modes and once for access
                    // modes.
                    Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    FSupportedOpenModes = SBSftpCommon.uInt32ToFileOpenModes(Val);
                    FSupportedAccessModes = SBSftpCommon.uInt32ToFileOpenAccess(Val);
                    Index += 4;
                    FSupportedAccessMask = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    FMaxReadSize = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    // This layout has no name count, so names are read until Index reaches Size.
                    // readString takes the name at Index, readLength re-reads its length prefix,
                    // and Index skips that 4-byte prefix plus the body; a 9-byte name at offset 20
                    // moves Index to 33.
                    while (!(Size <= Index)) {
                        FSupportedExtensions.add(SBSSHUtils.readString(super.FExtData, Index, Size));
                        Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                        Index += Val + 4;
                    }
                    // FVersion is set only after every read has succeeded, so it always names the
                    // layout that was actually parsed.
                    FVersion = 1;
                    result = true;
                } catch (Exception ex_result) {
                    // defaultExceptionHandler decides the outcome: if it returns true the
                    // exception is rethrown, otherwise the partly filled fields are cleared and
                    // false is returned.
                    if (SBUtils.defaultExceptionHandler(ex_result)) {
                        throw ex_result;
                    } else {
                        clear();
                        result = false;
                    }
                }
            }
        } else if (SBUtils.compareContent(super.FExtType, TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED2))) {
            // 32 bytes is the smallest valid record in this layout: five uint32 fields (20), two
            // uint16 vectors (4) and two uint32 counts (8), with both name lists empty.
            if (Size >= 32) {
                try {
                    Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    FSupportedAttributes = SBSftpCommon.uInt32ToAttributes(Val);
                    Index += 4;
                    FSupportedAttribBits = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    FSupportedOpenModes = SBSftpCommon.uInt32ToFileOpenModes(Val);
                    FSupportedAccessModes = SBSftpCommon.uInt32ToFileOpenAccess(Val);
                    Index += 4;
                    FSupportedAccessMask = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    FMaxReadSize = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    // The two block vectors are 16-bit, so each one advances Index by 2 rather
                    // than 4.
                    FSupportedOpenBlockVector = (short) (SBSSHUtils.readUINT16(super.FExtData, Index, Size) & 0xffff);
                    Index += 2;
                    FSupportedBlockVector = (short) (SBSSHUtils.readUINT16(super.FExtData, Index, Size) & 0xffff);
                    Index += 2;
                    // This layout gives an explicit count before each list. The
                    // attribute-extension names come first and the general extension names second,
                    // and saveToBuffer writes them in the same order.
                    AttrCount = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    // counts are unsigned 32-bit values
                    for (Item = 1; Integer.compareUnsigned(Item, AttrCount) <= 0; Item++) {
                        FSupportedAttrExtensions.add(SBSSHUtils.readString(super.FExtData, Index, Size));
                        Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                        Index += Val + 4;
                    }
                    // AttrCount is reused here for the second list's count.
                    AttrCount = SBSSHUtils.readLength(super.FExtData, Index, Size);
                    Index += 4;
                    for (Item = 1; Integer.compareUnsigned(Item, AttrCount) <= 0; Item++) {
                        FSupportedExtensions.add(SBSSHUtils.readString(super.FExtData, Index, Size));
                        Val = SBSSHUtils.readLength(super.FExtData, Index, Size);
                        Index += Val + 4;
                    }
                    FVersion = 2;
                    result = true;
                } catch (Exception ex_result2) {
                    if (SBUtils.defaultExceptionHandler(ex_result2)) {
                        throw ex_result2;
                    } else {
                        clear();
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Overwrites both FExtType and FExtData to match FVersion, so the object's fields, not any
     * earlier payload, decide the output. loadFromBuffer followed by saveToBuffer rebuilds the
     * same layout.
     */
    public void saveToBuffer() {
        byte[][] parts = new byte[8][];
        system.fpc_initialize_array_dynarr(parts, 0);
        // TmpArray aliases the eight-slot parts array and serves as scratch space: the header
        // fields and, later, the per-name temporaries all pass through its slots.
        byte[][] TmpArray = parts;
        int Index = 0;
        int Flags = 0;
        switch (FVersion) {
            case 1: {
                // Rejoins into one word the two fields that loadFromBuffer split from the same
                // uint32.
                Flags = SBSftpCommon.fileOpenAccessToUInt32(FSupportedAccessModes) | SBSftpCommon.fileOpenModesToUInt32(FSupportedOpenModes);
                super.FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED);
                TmpArray[0] = SBUtils.getBytes32(SBSftpCommon.attributesToUInt32(FSupportedAttributes));
                TmpArray[1] = SBUtils.getBytes32(FSupportedAttribBits);
                TmpArray[2] = SBUtils.getBytes32(Flags);
                TmpArray[3] = SBUtils.getBytes32(FSupportedAccessMask);
                TmpArray[4] = SBUtils.getBytes32(FMaxReadSize);
                byte[][] parts1 = new byte[5][];
                system.fpc_initialize_array_dynarr(parts1, 0);
                byte[][] partsRef = parts1;
                byte[][] partsAlias = partsRef;
                partsAlias[0] = TmpArray[0];
                partsAlias[1] = TmpArray[1];
                partsAlias[2] = TmpArray[2];
                partsAlias[3] = TmpArray[3];
                partsAlias[4] = TmpArray[4];
                // The five header words are joined in wire order. Each temporary is then passed to
                // releaseArray through a one-element cell, so the helper can replace the slot's
                // reference.
                super.FExtData = SBUtils.sbConcatMultipleArrays(partsRef);
                for (Index = 0; Index <= 4; Index++) {
                    byte[][] cell = new byte[1][];
                    system.fpc_initialize_array_dynarr(cell, 0);
                    byte[][] cellRef = cell;
                    cellRef[0] = TmpArray[Index];
                    SBUtils.releaseArray(cellRef);
                    TmpArray[Index] = cellRef[0];
                }
                // Version 1 writes no count and no attribute-extension names. Each extension name
                // is appended as writeString output after the current FExtData, and the loader
                // reads names until the data ends.
                int attrLast = FSupportedExtensions.getCount() - 1;
                Index = 0;
                if (attrLast >= Index) {
                    Index--;
                    do {
                        Index++;
                        // The old payload is parked in slot 0 only so it can be released once the
                        // concatenation has produced the new one.
                        TmpArray[0] = super.FExtData;
                        TmpArray[1] = SBUtils.bytesOfString(FSupportedExtensions.getString(Index));
                        TmpArray[2] = SBSSHUtils.writeString(TmpArray[1], false);
                        super.FExtData = SBUtils.sbConcatArrays(TmpArray[0], TmpArray[2]);
                        byte[][] cell = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell, 0);
                        byte[][] cellRef = cell;
                        cellRef[0] = TmpArray[0];
                        SBUtils.releaseArray(cellRef);
                        TmpArray[0] = cellRef[0];
                        byte[][] cell2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell2, 0);
                        byte[][] cellRef2 = cell2;
                        cellRef2[0] = TmpArray[1];
                        SBUtils.releaseArray(cellRef2);
                        TmpArray[1] = cellRef2[0];
                        byte[][] cell3 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell3, 0);
                        byte[][] cellRef3 = cell3;
                        cellRef3[0] = TmpArray[2];
                        SBUtils.releaseArray(cellRef3);
                        TmpArray[2] = cellRef3[0];
                    } while (!(attrLast == Index));
                }
                break;
            }
            case 2: {
                Flags = SBSftpCommon.fileOpenAccessToUInt32(FSupportedAccessModes) | SBSftpCommon.fileOpenModesToUInt32(FSupportedOpenModes);
                super.FExtType = TByteArrayConst.assign(SBSftpCommon.SSH_EXT_SUPPORTED2);
                TmpArray[0] = SBUtils.getBytes32(SBSftpCommon.attributesToUInt32(FSupportedAttributes));
                TmpArray[1] = SBUtils.getBytes32(FSupportedAttribBits);
                TmpArray[2] = SBUtils.getBytes32(Flags);
                TmpArray[3] = SBUtils.getBytes32(FSupportedAccessMask);
                TmpArray[4] = SBUtils.getBytes32(FMaxReadSize);
                TmpArray[5] = SBUtils.getBytes16((short) (FSupportedOpenBlockVector & 0xffff));
                TmpArray[6] = SBUtils.getBytes16((short) (FSupportedBlockVector & 0xffff));
                // The attribute-extension count is the eighth header field, and the names it
                // counts follow directly after the header.
                TmpArray[7] = SBUtils.getBytes32(FSupportedAttrExtensions.getCount());
                byte[][] parts1 = new byte[8][];
                system.fpc_initialize_array_dynarr(parts1, 0);
                byte[][] partsRef = parts1;
                byte[][] partsAlias = partsRef;
                partsAlias[0] = TmpArray[0];
                partsAlias[1] = TmpArray[1];
                partsAlias[2] = TmpArray[2];
                partsAlias[3] = TmpArray[3];
                partsAlias[4] = TmpArray[4];
                partsAlias[5] = TmpArray[5];
                partsAlias[6] = TmpArray[6];
                partsAlias[7] = TmpArray[7];
                super.FExtData = SBUtils.sbConcatMultipleArrays(partsRef);
                for (Index = 0; Index <= 7; Index++) {
                    byte[][] cell = new byte[1][];
                    system.fpc_initialize_array_dynarr(cell, 0);
                    byte[][] cellRef = cell;
                    cellRef[0] = TmpArray[Index];
                    SBUtils.releaseArray(cellRef);
                    TmpArray[Index] = cellRef[0];
                }
                // Same append loop as in version 1, but over FSupportedAttrExtensions; an empty
                // list writes nothing after the zero count.
                int attrLast = FSupportedAttrExtensions.getCount() - 1;
                Index = 0;
                if (attrLast >= Index) {
                    Index--;
                    do {
                        Index++;
                        TmpArray[0] = super.FExtData;
                        TmpArray[1] = SBUtils.bytesOfString(FSupportedAttrExtensions.getString(Index));
                        TmpArray[2] = SBSSHUtils.writeString(TmpArray[1], false);
                        super.FExtData = SBUtils.sbConcatArrays(TmpArray[0], TmpArray[2]);
                        byte[][] cell = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell, 0);
                        byte[][] cellRef = cell;
                        cellRef[0] = TmpArray[0];
                        SBUtils.releaseArray(cellRef);
                        TmpArray[0] = cellRef[0];
                        byte[][] cell2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell2, 0);
                        byte[][] cellRef2 = cell2;
                        cellRef2[0] = TmpArray[1];
                        SBUtils.releaseArray(cellRef2);
                        TmpArray[1] = cellRef2[0];
                        byte[][] cell3 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell3, 0);
                        byte[][] cellRef3 = cell3;
                        cellRef3[0] = TmpArray[2];
                        SBUtils.releaseArray(cellRef3);
                        TmpArray[2] = cellRef3[0];
                    } while (!(attrLast == Index));
                }
                // The extension count is written only after all attribute-extension names,
                // matching the order in which loadFromBuffer reads them.
                TmpArray[0] = super.FExtData;
                TmpArray[1] = SBUtils.getBytes32(FSupportedExtensions.getCount());
                super.FExtData = SBUtils.sbConcatArrays(TmpArray[0], TmpArray[1]);
                byte[][] cell = new byte[1][];
                system.fpc_initialize_array_dynarr(cell, 0);
                byte[][] cellRef = cell;
                cellRef[0] = TmpArray[0];
                SBUtils.releaseArray(cellRef);
                TmpArray[0] = cellRef[0];
                byte[][] cell2 = new byte[1][];
                system.fpc_initialize_array_dynarr(cell2, 0);
                byte[][] cellRef2 = cell2;
                cellRef2[0] = TmpArray[1];
                SBUtils.releaseArray(cellRef2);
                TmpArray[1] = cellRef2[0];
                // Appends every extension name after its count, again releasing the three
                // temporaries on each pass.
                int extLast = FSupportedExtensions.getCount() - 1;
                Index = 0;
                if (extLast >= Index) {
                    Index--;
                    do {
                        Index++;
                        TmpArray[0] = super.FExtData;
                        TmpArray[1] = SBUtils.bytesOfString(FSupportedExtensions.getString(Index));
                        TmpArray[2] = SBSSHUtils.writeString(TmpArray[1], false);
                        super.FExtData = SBUtils.sbConcatArrays(TmpArray[0], TmpArray[2]);
                        byte[][] cell4 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell4, 0);
                        byte[][] cellRef4 = cell4;
                        cellRef4[0] = TmpArray[0];
                        SBUtils.releaseArray(cellRef4);
                        TmpArray[0] = cellRef4[0];
                        byte[][] cell5 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell5, 0);
                        byte[][] cellRef5 = cell5;
                        cellRef5[0] = TmpArray[1];
                        SBUtils.releaseArray(cellRef5);
                        TmpArray[1] = cellRef5[0];
                        byte[][] cell6 = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell6, 0);
                        byte[][] cellRef6 = cell6;
                        cellRef6[0] = TmpArray[2];
                        SBUtils.releaseArray(cellRef6);
                        TmpArray[2] = cellRef6[0];
                    } while (!(extLast == Index));
                }
                break;
            }
            default: {
                // Any other FVersion, including 0 after clear or fillDefault, leaves FExtType and
                // FExtData at length zero instead of writing a record.
                byte[][] typeCell = new byte[1][];
                system.fpc_initialize_array_dynarr(typeCell, 0);
                byte[][] typeRef = typeCell;
                typeRef[0] = super.FExtType;
                SBUtils.setLength(typeRef, 0);
                super.FExtType = typeRef[0];
                byte[][] dataCell = new byte[1][];
                system.fpc_initialize_array_dynarr(dataCell, 0);
                byte[][] dataRef = dataCell;
                dataRef[0] = super.FExtData;
                SBUtils.setLength(dataRef, 0);
                super.FExtData = dataRef[0];
            }
        }
    }

    /**
     * The four tests copy bits 0 to 3 of Mode into Index, so Index equals Mode & 15 and higher
     * bits are ignored. For example, Mode 21 (binary 10101) gives Index 5, and the method tests
     * bit value 32 of FSupportedOpenBlockVector.
     */
    public final boolean isSupportedOpenBlockMode(int Mode) {
        boolean result = false;
        int Index = 0;
        Index = 0;
        if ((Mode & 1) != 0) {
            Index = (Index | 1) & 0xffff;
        }
        if ((Mode & 2) != 0) {
            Index = (Index | 2) & 0xffff;
        }
        if ((Mode & 4) != 0) {
            Index = (Index | 4) & 0xffff;
        }
        if ((Mode & 8) != 0) {
            Index = (Index | 8) & 0xffff;
        }
        if ((1 << Index & (FSupportedOpenBlockVector & 0xffff)) == 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Maps Mode to a bit the same way as isSupportedOpenBlockMode, then sets or clears only that
     * bit. For example, Mode 3 with Supported false clears bit value 8 and leaves the other
     * fifteen bits as they were.
     */
    public final void setSupportedOpenBlockMode(int Mode, boolean Supported) {
        int Index = 0;
        Index = 0;
        if ((Mode & 1) != 0) {
            Index = (Index | 1) & 0xffff;
        }
        if ((Mode & 2) != 0) {
            Index = (Index | 2) & 0xffff;
        }
        if ((Mode & 4) != 0) {
            Index = (Index | 4) & 0xffff;
        }
        if ((Mode & 8) != 0) {
            Index = (Index | 8) & 0xffff;
        }
        if (!Supported) {
            TElSftpSupportedExtension extension = this;
            extension.FSupportedOpenBlockVector = (short) (extension.FSupportedOpenBlockVector & 0xffff & ~(1 << Index) & 0xffff);
        } else {
            TElSftpSupportedExtension extension = this;
            extension.FSupportedOpenBlockVector = (short) ((extension.FSupportedOpenBlockVector & 0xffff | (1 << Index)) & 0xffff);
        }
    }

    /**
     * Same Mode-to-bit mapping as isSupportedOpenBlockMode (Index = Mode & 15), but tested against
     * FSupportedBlockVector.
     */
    public final boolean isSupportedBlockMode(int Mode) {
        boolean result = false;
        int Index = 0;
        Index = 0;
        if ((Mode & 1) != 0) {
            Index = (Index | 1) & 0xffff;
        }
        if ((Mode & 2) != 0) {
            Index = (Index | 2) & 0xffff;
        }
        if ((Mode & 4) != 0) {
            Index = (Index | 4) & 0xffff;
        }
        if ((Mode & 8) != 0) {
            Index = (Index | 8) & 0xffff;
        }
        if ((1 << Index & (FSupportedBlockVector & 0xffff)) == 0) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Sets or clears a single bit of FSupportedBlockVector, chosen as Mode & 15; all other bits
     * are kept.
     */
    public final void setSupportedBlockMode(int Mode, boolean Supported) {
        int Index = 0;
        Index = 0;
        if ((Mode & 1) != 0) {
            Index = (Index | 1) & 0xffff;
        }
        if ((Mode & 2) != 0) {
            Index = (Index | 2) & 0xffff;
        }
        if ((Mode & 4) != 0) {
            Index = (Index | 4) & 0xffff;
        }
        if ((Mode & 8) != 0) {
            Index = (Index | 8) & 0xffff;
        }
        if (!Supported) {
            TElSftpSupportedExtension extension = this;
            extension.FSupportedBlockVector = (short) (extension.FSupportedBlockVector & 0xffff & ~(1 << Index) & 0xffff);
        } else {
            TElSftpSupportedExtension extension = this;
            extension.FSupportedBlockVector = (short) ((extension.FSupportedBlockVector & 0xffff | (1 << Index)) & 0xffff);
        }
    }

    /**
     * Matches the name as a whole list entry through indexOf, where -1 means absent.
     */
    public final boolean isSupportedExtension(String ExtName) {
        boolean result = false;
        if (FSupportedExtensions.indexOf(ExtName) == -1) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Adding is skipped when the name is already present, so this method never creates a
     * duplicate. Removal deletes only the first match, so a duplicate that came from a parsed
     * buffer is still reported as supported afterwards.
     */
    public final void setSupportedExtension(String ExtName, boolean Support) {
        int Index = 0;
        Index = FSupportedExtensions.indexOf(ExtName);
        if (!Support) {
            if (Index > -1) {
                FSupportedExtensions.removeAt(Index);
            }
        }
        if (Support) {
            if (Index == -1) {
                FSupportedExtensions.add(ExtName);
            }
        }
    }

    /**
     * Checks FSupportedAttrExtensions with the same whole-entry indexOf test used for extension
     * names.
     */
    public final boolean isSupportedAttrExtension(String ExtName) {
        boolean result = false;
        if (FSupportedAttrExtensions.indexOf(ExtName) == -1) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Same add-if-absent and remove-first-match rules as setSupportedExtension, applied to
     * FSupportedAttrExtensions.
     */
    public final void setSupportedAttrExtension(String ExtName, boolean Support) {
        int Index = 0;
        Index = FSupportedAttrExtensions.indexOf(ExtName);
        if (!Support) {
            if (Index > -1) {
                FSupportedAttrExtensions.removeAt(Index);
            }
        }
        if (Support) {
            if (Index == -1) {
                FSupportedAttrExtensions.add(ExtName);
            }
        }
    }

    /**
     * Returns the converted attribute mask, not the wire uint32 (see attributesToUInt32 in
     * saveToBuffer).
     */
    public int getSupportedAttributes() {
        int result = 0;
        result = FSupportedAttributes;
        return result;
    }

    public void setSupportedAttributes(int value) {
        FSupportedAttributes = value;
    }

    public int getSupportedAttribBits() {
        int result = 0;
        result = FSupportedAttribBits;
        return result;
    }

    public void setSupportedAttribBits(int value) {
        FSupportedAttribBits = value;
    }

    /**
     * Holds only the open-mode half of the shared wire word; the access-mode half is in
     * getSupportedAccessModes.
     */
    public int getSupportedOpenModes() {
        int result = 0;
        result = FSupportedOpenModes;
        return result;
    }

    public void setSupportedOpenModes(int value) {
        FSupportedOpenModes = value;
    }

    public int getSupportedAccessModes() {
        int result = 0;
        result = FSupportedAccessModes;
        return result;
    }

    public void setSupportedAccessModes(int value) {
        FSupportedAccessModes = value;
    }

    public int getSupportedAccessMask() {
        int result = 0;
        result = FSupportedAccessMask;
        return result;
    }

    public void setSupportedAccessMask(int value) {
        FSupportedAccessMask = value;
    }

    public int getMaxReadSize() {
        int result = 0;
        result = FMaxReadSize;
        return result;
    }

    public void setMaxReadSize(int value) {
        FMaxReadSize = value;
    }

    /**
     * Returns the live internal list, not a copy, so a caller's edits change what saveToBuffer
     * writes; in version 1 this list is not written at all.
     */
    public TElStringList getSupportedAttrExtensions() {
        TElStringList result = null;
        result = FSupportedAttrExtensions;
        return result;
    }

    /**
     * Also the live list. isSupportedExtension and setSupportedExtension work on the same object.
     */
    public TElStringList getSupportedExtensions() {
        TElStringList result = null;
        result = FSupportedExtensions;
        return result;
    }

    public int getVersion() {
        int result = 0;
        result = FVersion;
        return result;
    }

    /**
     * Chooses the layout saveToBuffer writes; any value other than 1 or 2 makes it empty both
     * FExtType and FExtData.
     */
    public void setVersion(int value) {
        FVersion = value;
    }
}  // TElSftpSupportedExtension
