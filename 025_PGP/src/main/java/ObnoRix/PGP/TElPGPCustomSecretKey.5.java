package ObnoRix.PGP;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Base for secret keys that make binding, direct-key and revocation signatures over public key
 * packets; FPacketData collects the packet bytes that get hashed.
 */
public class TElPGPCustomSecretKey extends TObject
{
    byte[] FPacketData;
    boolean FReadOnly;
    protected TElPGPCustomPublicKey FPublicKey;
    protected TElPGPSecretKeyEntity FKey;

    /**
     * Only version 4 keys are accepted. This must be a primary key with Key a subkey (class 24),
     * or a subkey with Key a primary key (class 25); any other pairing throws.
     */
    public final void sign(TElPGPCustomPublicKey Key, TElPGPSignature Signature, TElPGPSignature EmbeddedSignature)
    {
      try {
        TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
        TElPGPEntity Packet = null;
        TElPGPSignatureSubpacket Subpacket = null;
        TElHashFunction HashFunc = null;
        int Index = 0;
        // Every entry point requires FReadOnly to be true and throws EElPGPKeyException otherwise.
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        HashFunc = null;
        if ((((TElPGPPublicKeyEntity) FKey).getVersion() == 4))
        {
            Signature.setVersion((byte) 4);
            if ((this instanceof TElPGPSecretKey) && (Key instanceof TElPGPPublicSubkey))
                Signature.FSignature.setSignatureClass((byte) 24);
            else if (this instanceof TElPGPSecretSubkey && Key instanceof TElPGPPublicKey)
                Signature.FSignature.setSignatureClass((byte) 25);
            else
                throw new EElPGPUserException("Invalid parameter");
            acquireLock();
            try
            {
                 Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
                 TElHashFunction[] localHF0 = new TElHashFunction[1];
                 SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
                 HashFunc = localHF0[0];
                 // FPacketData is emptied first so bytes left from an earlier call are not hashed.
                 byte[][] tmp = new byte[1][]; system.fpc_initialize_array_dynarr(tmp, 0); tmp[0] = FPacketData; SBUtils.setLength(tmp, 0); FPacketData = tmp[0];

                // This key's own public packet is hashed before Key's packet; swapping the order
                // changes the digest.
                Packet = FPublicKey.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                // "[B" is the JVM name of byte[], matching writePacketData's third parameter.
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                // FPacketData is null when nothing was written, so that case hashes zero bytes.
                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    // Cleared after hashing so the next packet's bytes start from empty.
                    byte[][] tmp0 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
                }

                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte[][] tmp0 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
                }

                // An embedded signature is attached only for class 24 when Key's algorithm can
                // sign; otherwise EmbeddedSignature is ignored.
                if (((Signature.FSignature.getSignatureClass() & 0xFF) == 24) && (SBPGPUtils.algorithmCanSign(Key.getPublicKeyAlgorithm()) != false))
                    if (EmbeddedSignature != null)
                    {
                        Index = Signature.addExtension(TSBPGPSignatureExtension.seEmbeddedSig, true, false);

                        Subpacket = (TElPGPSignatureSubpacket) Signature.getExtensions(Index);
                        ((TElPGPEmbeddedSignatureSignatureSubpacket)Subpacket).getSignature().assign(EmbeddedSignature.FSignature);
                    }

                // The lock stays held until signing ends; the finally block releases it even when
                // signing throws.
                this.sign(HashFunc, Signature, 255);
            } finally { 
             releaseLock();
             Packet = null;
             Subpacket = null;
            }
        }
        else
            throw new EElPGPInvalidKeyException("Invalid key version");
      } catch (Throwable undeclared$) {
        // Wraps checked exceptions, such as the one Class.forName declares, into what the method
        // may throw.
        throw rethrow$(undeclared$);
      }
    }


    /**
     * Always makes a version 4, class 0x1F signature over Key's packet alone, whatever the key
     * version.
     */
    public final void directSign(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
    {
      try {
        TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
        TElPGPEntity Packet = null;
        TElHashFunction HashFunc = null;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        Signature.setVersion((byte) 4);
        Signature.FSignature.setSignatureClass((byte) 0x1F);
        Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
        HashFunc = null;
         TElHashFunction[] localHF0 = new TElHashFunction[1];
         SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
         HashFunc = localHF0[0];

        // The hash algorithm is chosen and the hasher is set up before the lock; only packet
        // capture runs under it.
        acquireLock();
        try {
          byte[][] tmp0 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
          Packet = Key.FKey;
          ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
          Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
          Packet.setWriteFlags(3);
          Packet.save(null, null);
          Packet.setWriteFlags(0); 
          Packet.setOnWrite(OldWriteHandler);

          HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
            {
                byte[][] tmp1 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp1, 0); tmp1[0] = FPacketData; SBUtils.setLength(tmp1, 0); FPacketData = tmp1[0];
            }
        } finally { 
         releaseLock();
        }
        Packet = null;

        // Signing runs after the lock is released.
        this.sign(HashFunc, Signature, 255);
      } catch (Throwable undeclared$) {
        throw rethrow$(undeclared$);
      }
    }

    /**
     * Class 32 revokes a primary key and class 40 revokes a subkey; any other Key type throws. The
     * version comes from calculateSignatureVersion.
     */
    public final void revoke(TElPGPCustomPublicKey Key, TElPGPSignature Signature)
    {
      try {
        TSBPGPWriteEvent OldWriteHandler = new TSBPGPWriteEvent();
        TElPGPEntity Packet = null;
        TElPGPSignatureSubpacket Subpacket = null;
        TElHashFunction HashFunc = null;
        int Index = 0;
        if (!FReadOnly)
            throw new EElPGPKeyException("Key data not set");
        acquireLock();
        try {
            HashFunc = null;
            Signature.setVersion((byte) (calculateSignatureVersion(Signature) & 0xFF));
            if (Key instanceof TElPGPPublicKey)
                Signature.FSignature.setSignatureClass((byte) 32);
            else if (Key instanceof TElPGPPublicSubkey) 
                Signature.FSignature.setSignatureClass((byte) 40);
            else
                throw new EElPGPUserException("Invalid parameter");
    
            Signature.setHashAlgorithm(calculateSignatureHashAlgorithm(Signature));
            if ((Signature.getVersion() & 0xFF) == 4)
            {

                 TElHashFunction[] localHF0 = new TElHashFunction[1];
                 SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
                 HashFunc = localHF0[0];

                byte[][] tmp = new byte[1][]; system.fpc_initialize_array_dynarr(tmp, 0); tmp[0] = FPacketData;  SBUtils.setLength(tmp, 0); FPacketData = tmp[0];
                // a subkey revocation also covers the primary key packet
                if (Key instanceof TElPGPPublicSubkey)
                {
                    // The primary key packet is captured before the subkey's, so its bytes come
                    // first in the single hash update below.
                    Packet = ((TElPGPCustomPublicKey)((TElPGPPublicSubkey)Key).getSupkey()).FKey;
                    ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                    Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                    Packet.setWriteFlags(3);
                    Packet.save(null, null);
                    Packet.setWriteFlags(0); 
                    Packet.setOnWrite(OldWriteHandler);
                }

                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte [][] tmp0 = new byte[1][];   system.fpc_initialize_array_dynarr(tmp0, 0); tmp0[0] = FPacketData; SBUtils.setLength(tmp0, 0); FPacketData = tmp0[0];
                }

                // A reason-for-revocation subpacket is added only when none exists, with reason 0
                // and an empty comment; an existing one is kept as is.
                Subpacket = Signature.getExtensionByType(TSBPGPSignatureExtension.seReasonForRevocation, 0);
                if (Subpacket == null)
                {
                    Index = Signature.addExtension(TSBPGPSignatureExtension.seReasonForRevocation, true, false);
                    Subpacket = Signature.getExtensions(Index);
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setComment("");
                    ((TElPGPReasonForRevocationSignatureSubpacket)Subpacket).setReason(0);
                    Signature.FSignature.getSubpackets().add(Subpacket);
                }
            }
            else if ((Signature.getVersion() & 0xFF) == 3)
            {

                 TElHashFunction[] localHF0 = new TElHashFunction[1];
                 SBPGPMD.mdInitialize(localHF0, Signature.getHashAlgorithm());
                 HashFunc = localHF0[0];

                byte[][] tmp1 = new byte[1][]; system.fpc_initialize_array_dynarr(tmp1, 0); tmp1[0] = FPacketData; SBUtils.setLength(tmp1, 0); FPacketData = tmp1[0];
                Packet = Key.FKey;
                ((FpcBaseProcVarType)Packet.getOnWrite()).fpcDeepCopy(OldWriteHandler);
                Packet.setOnWrite(new TSBPGPWriteEvent(this, "writePacketData", new Class[]{TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
                Packet.setWriteFlags(3);
                Packet.save(null, null);
                Packet.setWriteFlags(0); 
                Packet.setOnWrite(OldWriteHandler);

                HashFunc.update(FPacketData, 0, (FPacketData != null) ? FPacketData.length : 0);
                {
                    byte[][] tmp2 = new byte[1][];
                    system.fpc_initialize_array_dynarr(tmp2, 0);
                    tmp2[0] = FPacketData;
                    SBUtils.setLength(tmp2, 0);
                    FPacketData = tmp2[0];
                }
            }

            this.sign(HashFunc, Signature, 255);
        } finally {
            releaseLock();
            Packet = null;
            Subpacket = null;
        }
      } catch (Throwable undeclared$) {
        throw rethrow$(undeclared$);
      }
    }

}
