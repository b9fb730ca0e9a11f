package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Secret-key side of OpenPGP signing. Each public method writes the packets it certifies into
 * FPacketData, feeds those bytes to a hash, and hands that hash to sign(HashFunc, Signature,
 * 0xFF). That is why those packets must be serialized in a fixed order.
 */
public class TElPGPCustomSecretKey extends TObject {

    /**
     * Scratch buffer that writePacketData fills while an entity is saved. It is emptied before the
     * first save and again after hashing. Between those points, successive saves append to it.
     */
    byte[] FPacketData;
    boolean FReadOnly;

    public final void revoke(TElPGPPublicKey Key, TElPGPCustomUser User, TElPGPSignature Signature, TElPGPSignature RevokedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            // The lock covers every use of FPacketData, which all the methods here share. It is
            // released in finally, including when an unsupported User type throws below.
            acquireLock();
            try {
                HashFunc = null;
                // Class 0x30 is a certification revocation. Version and hash algorithm are chosen
                // before any data is hashed, because the hash function is created from the
                // algorithm.
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xff));
                Signature.FSignature.setSignatureClass((byte) 0x30);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                // Only versions 3 and 4 hash packet data. For any other version HashFunc stays
                // null and is passed to sign unchanged.
                if ((Signature.getVersion() & 0xff) == 4) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    // Empty the buffer before the first save. Bytes left from an earlier call
                    // would otherwise be prepended to this hash input.
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    Packet = ((TElPGPCustomPublicKey) Key).FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    // These are the parameter types of writePacketData: two objects, a byte array
                    // and two ints. The handler is bound by method name, so this list must match
                    // that method's signature.
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    // The flags affect only this save. They are reset to 0 right after, so later
                    // saves of the same entity produce their normal output.
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    // FPacketData is not cleared between the two saves. The user packet's bytes
                    // follow the key packet's bytes, and both are hashed together by the update
                    // below. Swapping the order changes the digest.
                    if (User instanceof TElPGPUserID)
                        Packet = ((TElPGPUserID) User).FPacket;
                    else if (User instanceof TElPGPUserAttr)
                        Packet = ((TElPGPUserAttr) User).FPacket;
                    else
                        throw new EElPGPUserException("Invalid parameter");
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes2 = new Class[5];
                    Class[] argTypes2Ref = argTypes2;
                    argTypes2Ref[0] = TObject.class;
                    argTypes2Ref[1] = TObject.class;
                    argTypes2Ref[2] = Class.forName("[B");
                    argTypes2Ref[3] = Integer.TYPE;
                    argTypes2Ref[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes2));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    // The key and user packets are hashed here, before any subpackets are added.
                    // Subpacket changes made afterwards are left to sign.
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                    // A reason-for-revocation subpacket already on the signature is kept. Only
                    // when none exists is one added, with reason 0 and an empty comment.
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    if (Subpacket == null) {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                        Subpacket = Signature.getExtensions(Index);
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                        ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    }
                    // When a revoked signature is given, the first Target subpacket is reused, or
                    // one is created if absent. Its algorithm fields and hash are overwritten from
                    // the revoked signature on every call.
                    if (RevokedSignature != null) {
                        if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0) {
                            Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                        }
                        Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 0xff));
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                        TElPGPEntity entity = RevokedSignature.FSignature;
                        Class[] argTypes4 = new Class[5];
                        Class[] argTypes4Ref = argTypes4;
                        argTypes4Ref[0] = TObject.class;
                        argTypes4Ref[1] = TObject.class;
                        argTypes4Ref[2] = Class.forName("[B");
                        argTypes4Ref[3] = Integer.TYPE;
                        argTypes4Ref[4] = Integer.TYPE;
                        entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes4));
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                        ((TElPGPEntity) RevokedSignature.FSignature).save(null, null);
                        ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(0);
                        ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite(OldWriteHandler);
                        ((TElPGPTargetSignatureSubpacket) Subpacket).setHash(SBPGPMD.mdHash(2,
                                FPacketData,
                                FPacketData != null ? FPacketData.length : 0));
                        // Clear the buffer so the revoked signature's bytes do not carry over into
                        // a later save.
                        byte[][] pktBuf3 = new byte[1][];
                        system.fpc_initialize_array_dynarr(pktBuf3, 0);
                        byte[][] pktBuf3Ref = pktBuf3;
                        pktBuf3Ref[0] = FPacketData;
                        SBUtils.setLength(pktBuf3Ref, 0);
                        FPacketData = pktBuf3Ref[0];
                    }
                } else if ((Signature.getVersion() & 0xff) == 3) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    Packet = ((TElPGPCustomPublicKey) Key).FKey;
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    if (User instanceof TElPGPUserID)
                        Packet = ((TElPGPUserID) User).FPacket;
                    else if (User instanceof TElPGPUserAttr)
                        Packet = ((TElPGPUserAttr) User).FPacket;
                    else
                        throw new EElPGPUserException("Invalid parameter");
                    ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Class[] argTypes2 = new Class[5];
                    Class[] argTypes2Ref = argTypes2;
                    argTypes2Ref[0] = TObject.class;
                    argTypes2Ref[1] = TObject.class;
                    argTypes2Ref[2] = Class.forName("[B");
                    argTypes2Ref[3] = Integer.TYPE;
                    argTypes2Ref[4] = Integer.TYPE;
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes2));
                    // A v3 signature writes the user packet with flags 1, where v4 uses 3. The
                    // bytes hashed therefore differ between the two versions.
                    Packet.setWriteFlags(1);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0);
                    Packet.setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                }
                // Every path ends in the same sign call with 0xFF. Any extensions added above are
                // set before this call.
                sign(HashFunc, Signature, 0xFF);
            } finally {
                releaseLock();
                Packet = null;
                Subpacket = null;
            }
        } catch (Throwable undeclared$) {
            // Checked exceptions, such as the one Class.forName can raise, leave this method
            // undeclared.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Always builds a version 4 revocation, whatever calculateSignatureVersion would choose. Only
     * the key packet is hashed; no user packet is involved.
     */
    public final void directRevoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature RevokedSignature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPEntity Packet = null;
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            HashFunc = null;
            Signature.setVersion((byte) 4);
            Signature.FSignature.setSignatureClass((byte) 0x30);
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
            HashFunc = functions[0];
            // Here the hash function is created before the lock is taken. Only the FPacketData
            // work below needs the lock.
            acquireLock();
            try {
                byte[][] pktBuf = new byte[1][];
                system.fpc_initialize_array_dynarr(pktBuf, 0);
                byte[][] pktBufRef = pktBuf;
                pktBufRef[0] = FPacketData;
                SBUtils.setLength(pktBufRef, 0);
                FPacketData = pktBufRef[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType) Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Class[] argTypes = new Class[5];
                Class[] argTypesRef = argTypes;
                argTypesRef[0] = TObject.class;
                argTypesRef[1] = TObject.class;
                argTypesRef[2] = Class.forName("[B");
                argTypesRef[3] = Integer.TYPE;
                argTypesRef[4] = Integer.TYPE;
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0);
                // The original handler is put back only after a successful save.
                Packet.setOnWrite(OldWriteHandler);
                HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                byte[][] pktBuf2 = new byte[1][];
                system.fpc_initialize_array_dynarr(pktBuf2, 0);
                byte[][] pktBuf2Ref = pktBuf2;
                pktBuf2Ref[0] = FPacketData;
                SBUtils.setLength(pktBuf2Ref, 0);
                FPacketData = pktBuf2Ref[0];
                // A missing reason subpacket is added with reason 0 and an empty comment. It is
                // then also appended to FSignature's subpacket list.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null) {
                    Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket) Subpacket).setReason(0);
                    Signature.FSignature.getSubpackets().add(Subpacket);
                }
                if (RevokedSignature != null) {
                    if (Signature.getExtensionCount(TSBPGPSignatureExtension.seTarget) == 0) {
                        Signature.addExtension(TSBPGPSignatureExtension.seTarget, true, false);
                    }
                    Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seTarget, 0);
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setPublicKeyAlgorithm((byte) (RevokedSignature.FSignature.getPublicKeyAlgorithm() & 0xff));
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHashAlgorithm((byte) 2);
                    TElPGPEntity entity = RevokedSignature.FSignature;
                    Class[] argTypes2 = new Class[5];
                    Class[] argTypes2Ref = argTypes2;
                    argTypes2Ref[0] = TObject.class;
                    argTypes2Ref[1] = TObject.class;
                    argTypes2Ref[2] = Class.forName("[B");
                    argTypes2Ref[3] = Integer.TYPE;
                    argTypes2Ref[4] = Integer.TYPE;
                    entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes2));
                    ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(3);
                    ((TElPGPEntity) RevokedSignature.FSignature).save(null, null);
                    ((TElPGPEntity) RevokedSignature.FSignature).setWriteFlags(0);
                    ((TElPGPEntity) RevokedSignature.FSignature).setOnWrite(OldWriteHandler);
                    ((TElPGPTargetSignatureSubpacket) Subpacket).setHash(SBPGPMD.mdHash(2,
                        FPacketData,
                        FPacketData != null ? FPacketData.length : 0));
                    byte[][] pktBuf3 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf3, 0);
                    byte[][] pktBuf3Ref = pktBuf3;
                    pktBuf3Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf3Ref, 0);
                    FPacketData = pktBuf3Ref[0];
                }
            } finally {
                releaseLock();
            }
            // sign runs after the lock is released. The hash has already absorbed the key packet,
            // so FPacketData is no longer used.
            Packet = null;
            Subpacket = null;
            sign(HashFunc, Signature, 0xFF);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Timestamp signature, class 0x40. No packet is hashed here. Only versions 3 and 4 get the
     * creation time and a hash function; other versions pass a null HashFunc to sign.
     */
    public final void sign(Date TimeStamp, TElPGPSignature Signature) {
        TElHashFunction HashFunc = null;
        if (!FReadOnly) {
            throw new EElPGPKeyException("Key data not set");
        }
        HashFunc = null;
        Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xff));
        Signature.FSignature.setSignatureClass((byte) 0x40);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        if ((Signature.getVersion() & 0xff) == 4) {
            Signature.setCreationTime(TimeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
            HashFunc = functions[0];
        } else if ((Signature.getVersion() & 0xff) == 3) {
            Signature.setCreationTime(TimeStamp);
            TElHashFunction[] functions = new TElHashFunction[1];
            SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
            HashFunc = functions[0];
        }
        sign(HashFunc, Signature, 0xFF);
    }

    /**
     * Class 0x50 signature over another signature. The subject's serialized form is hashed, and
     * for v4 the subject is also embedded.
     */
    public final void sign(TElPGPSignature SubjectSignature, TElPGPSignature Signature) {
        try {
            TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
            TElPGPSignatureSubpacket Subpacket = null;
            TElHashFunction HashFunc = null;
            int Index = 0;
            if (!FReadOnly) {
                throw new EElPGPKeyException("Key data not set");
            }
            HashFunc = null;
            acquireLock();
            try {
                Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xff));
                Signature.FSignature.setSignatureClass((byte) 0x50);
                Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                if ((Signature.getVersion() & 0xff) == 4) {
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    ((FpcBaseProcVarType) ((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    TElPGPEntity entity = SubjectSignature.FSignature;
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    // The v4 path saves the subject with flags 7; the v3 path below uses 3.
                    entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(7);
                    ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                    ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                    // A new embedded-signature subpacket is added on every call, even if one
                    // already exists. The subject is assigned into it.
                    Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);
                    Subpacket = Signature.getExtensions(Index);
                    ((TElPGPEmbeddedSignatureSignatureSubpacket) Subpacket).getSignature().assign(SubjectSignature);
                } else if ((Signature.getVersion() & 0xff) == 3) {
                    // The v3 path hashes the subject in the same way but adds no
                    // embedded-signature subpacket.
                    TElHashFunction[] functions = new TElHashFunction[1];
                    SBPGPMD.mdInitialize(functions, Signature.getHashAlgorithm());
                    HashFunc = functions[0];
                    byte[][] pktBuf = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf, 0);
                    byte[][] pktBufRef = pktBuf;
                    pktBufRef[0] = FPacketData;
                    SBUtils.setLength(pktBufRef, 0);
                    FPacketData = pktBufRef[0];
                    ((FpcBaseProcVarType) ((TElPGPEntity) SubjectSignature.FSignature).getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    TElPGPEntity entity = SubjectSignature.FSignature;
                    Class[] argTypes = new Class[5];
                    Class[] argTypesRef = argTypes;
                    argTypesRef[0] = TObject.class;
                    argTypesRef[1] = TObject.class;
                    argTypesRef[2] = Class.forName("[B");
                    argTypesRef[3] = Integer.TYPE;
                    argTypesRef[4] = Integer.TYPE;
                    entity.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", argTypes));
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(3);
                    ((TElPGPEntity) SubjectSignature.FSignature).save(null, null);
                    ((TElPGPEntity) SubjectSignature.FSignature).setWriteFlags(0);
                    ((TElPGPEntity) SubjectSignature.FSignature).setOnWrite(OldWriteHandler);
                    HashFunc.update(FPacketData, 0, FPacketData != null ? FPacketData.length : 0);
                    byte[][] pktBuf2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(pktBuf2, 0);
                    byte[][] pktBuf2Ref = pktBuf2;
                    pktBuf2Ref[0] = FPacketData;
                    SBUtils.setLength(pktBuf2Ref, 0);
                    FPacketData = pktBuf2Ref[0];
                }
                sign(HashFunc, Signature, 0xFF);
            } finally {
                releaseLock();
                Subpacket = null;
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

}
