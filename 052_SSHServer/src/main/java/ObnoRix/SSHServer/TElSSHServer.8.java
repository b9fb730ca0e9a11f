package ObnoRix.SSHServer;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TElSSHKey;
import ObnoRix.SSHCommon.TSSHKexInitReceivedEvent;

public class TElSSHServer extends TElSSHClass
{
    protected boolean FAfterSendKexInit;
    protected boolean FIgnoreNextKexPacket;
    protected boolean FNegotiationInProgress;
    protected boolean FKexInitSent;


    protected final void ssh2ParseClientDebug(byte[] Buffer, int Size)
    {
        byte[] LTmpBuf = new byte[0];
        int Len;
        try
        {
            Len = SBSSHUtils.readLength(Buffer, 2, Size);
        }
        catch (Exception E)
        {
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    doError(6);
                    closeByError(2,
                        "Invalid packet");
                    return;
                }
                else
                    throw E;
        }
        // the message text starts at offset 6, after the type, the flag and the length
        if (Len + 6 <= Size)
        {
            byte[][] TempRef_LTmpBuf = new byte[1][];
            TempRef_LTmpBuf[0] = LTmpBuf;
            SBUtils.setLength(TempRef_LTmpBuf, Len);
            LTmpBuf = TempRef_LTmpBuf[0];
            SBUtils.sbMove(Buffer, 6, LTmpBuf, 0, Len);
            doDataDebug(LTmpBuf);
            TempRef_LTmpBuf[0] = LTmpBuf;
            SBUtils.releaseArray(TempRef_LTmpBuf);
            LTmpBuf = TempRef_LTmpBuf[0];
        }
        else
        {
            doError(6);
            closeByError(2,
                "Invalid packet");
        }
    }


    protected final void ssh2ParseKexInit(byte[] Buffer, int Size)
    {
        int Index = 0;
        int count;
        String tempStr;
        int strLen;
        TElStringList KexStrings = null;

        if (Size >= 17)
        {
            byte[][] TempRef_ClientKexInit = new byte[1][];
            TempRef_ClientKexInit[0] = FHandshakeParams.ClientKexInit;
            SBUtils.setLength(TempRef_ClientKexInit,
                    Size);
            FHandshakeParams.ClientKexInit = TempRef_ClientKexInit[0];
            SBUtils.sbMove(Buffer, 0, FHandshakeParams.ClientKexInit, 0, Size);

            KexStrings = new TElStringList();

            try
            {
                SBUtils.sbMove(Buffer, 1, FClientCookie, 0, 16);
                Index = 17;
                try
                {
                    count = -1;
                    do
                    {
                        count++;
                        KexStrings.add(SBSSHUtils.readString(Buffer, Index, Size));
                        tempStr = KexStrings.getString(KexStrings.getCount() - 1);
                        if (tempStr == null)
                            strLen = 0;
                        else
                            strLen = tempStr.length();
                        Index = Index + strLen + 4;
                    }
                    while (!(count == 9));
                    if ((Buffer[Index] & 0xff) == 1 && (isTectiaClient() || isWinFIOLClient()))
                    {
                        FIgnoreNextKexPacket = true;
                    }
                    else
                    {
                        FIgnoreNextKexPacket = false;
                    }
                }
                catch (Exception E)
                {
                    if (!SBUtils.defaultExceptionHandler(E))
                    {
                        doError(6);
                        closeByError(2,
                                "Invalid packet");
                        return;
                    }
                    else
                        throw E;
                }

                if (((TSSHKexInitReceivedEvent) FOnKexInitReceived).method.code != null)
                    ((TSSHKexInitReceivedEvent) FOnKexInitReceived).invoke(this, KexStrings);

                ssh2ChooseAlgorithms(KexStrings);

            }
            finally
            {
                Object[] tempObjArray = new Object[1];
                Object tempObj;
				tempObj = KexStrings;
				tempObjArray[0] = tempObj;
				SBUtils.freeAndNil(tempObjArray);
				tempObj = tempObjArray[0];
				KexStrings = (TElStringList)tempObj;
            }

            FNegotiationInProgress = true;
            if (!FKexInitSent)
            {
                if (!FAfterSendKexInit)
                    ssh2SendKexInit();
                else
                    FAfterSendKexInit = false;
            }
            ssh2InitiateKeyExchange();
        }
        else
        {
            doError(6);
            closeByError(2,
                "Invalid packet");
        }
    }

    protected final void ssh2ParseKexDHInit(byte[] Buffer, int Size)
    {
        TMessageDigest160 Hash = new TMessageDigest160();
        byte[] PubKeyStr = new byte[0];
        byte[] EStr = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] FHostAlg = new byte[0];
        byte[] ArrBuf = new byte[0];
        byte[] HashBuf = new byte[0];
        byte[] M = new byte[0];
        byte[] Signature = new byte[0];
        TLInt E = null;
        int Sz = 0;
        int HSz = 0;
        TElHashFunction HashFunc = null;
        TElSSHKey Key = null;
        int KeyIndex = 0;
        byte[][] TempRef_Buf = new byte[1][];

        // checking for key storage

        HSz = 0;
        if (getKeyStorage() == null)
        {
            doError(103);
            closeByError(3,
                "Key exchange failed");
            return ;
        }

        try
        {
            // getting the key

            KeyIndex = findKeyByAlgorithm(tElSSHClass$PublicKeyAlgorithm$public$getter$949());
            Key = getKeyStorage().getKey(KeyIndex);
        }
        catch (Exception E0)
        {
                if (!SBUtils.defaultExceptionHandler(E0))
                {
                    doError(103);
                    closeByError(3,
                        "Key exchange failed");
                    return ;
                }
                else
                    throw E0;
        }

        try
        {
            try
            {
                // reading E

                int[] TempRef_HSz = new int[1];
                TempRef_HSz[0] = HSz;
                EStr = SBSSHUtils.readSSH2MPInt(Buffer, 1, Size, TempRef_HSz);
                HSz = TempRef_HSz[0];
            }
            catch (Exception E1)
            {
                    if (!SBUtils.defaultExceptionHandler(E1))
                    {
                        doError(6);
                        closeByError(2,
                            "Invalid packet");
                        return ;
                    }
                    else
                        throw E1;
            }

            PubKeyStr = getKeyBlob(Key);
            try
            {
                FHostAlg = SBSSHUtils.readBuffer(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
            }
            catch (Exception E3)
            {
                    if (!SBUtils.defaultExceptionHandler(E3))
                    {
                        doError(6);
                        closeByError(2,
                            "Invalid packet");
                        return ;
                    }
                    else
                        throw E3;
            }
            ssh2KexDHGroupGenerate();

            // generating  the  key  exchange  parameter  f	as	f  =  g^y  mod  p
            // first, obtaining g^x  mod  p  from the received data

            TLInt[] TempRef_E = new TLInt[1];
            SBMath.lCreate(TempRef_E);
            E = TempRef_E[0];

            try
            {
                try
                {
                    TLInt[] TempRef_E1 = new TLInt[1];
                    TempRef_E1[0] = E;
                    SBUtils.pointerToLInt(TempRef_E1, EStr);
                    E = TempRef_E1[0];
                    if (!SBMath.lGreater(E,
                        FDHParams.P))
                    {
                        TLInt TempRef_FDHParams_X = FDHParams.X;
                        TLInt TempRef_FDHParams_P = FDHParams.P;
                        TLInt[] TempRef_FDHParams_K = new TLInt[1];
                        TempRef_FDHParams_K[0] = FDHParams.K;
                        ssh2KexDHPower(E,
                            TempRef_FDHParams_X,
                            TempRef_FDHParams_P,
                            TempRef_FDHParams_K);
                        FDHParams.K = TempRef_FDHParams_K[0];

                        // hash calculating

                        HashFunc = new TElHashFunction(
                            28929, // SHA-1
                            null,
                            FCryptoProviderManager,
                            null);
                        try
                        {
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ClientVersionString != null ? FHandshakeParams.ClientVersionString.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ClientVersionString,
                                0,
                                FHandshakeParams.ClientVersionString != null ?
                                    FHandshakeParams.ClientVersionString.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ServerVersionString != null ? FHandshakeParams.ServerVersionString.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ServerVersionString,
                                0,
                                FHandshakeParams.ServerVersionString != null ?
                                    FHandshakeParams.ServerVersionString.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ClientKexInit != null ? FHandshakeParams.ClientKexInit.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ClientKexInit,
                                0,
                                FHandshakeParams.ClientKexInit != null ?
                                    FHandshakeParams.ClientKexInit.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(FHandshakeParams.ServerKexInit != null ? FHandshakeParams.ServerKexInit.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(FHandshakeParams.ServerKexInit,
                                0,
                                FHandshakeParams.ServerKexInit != null ?
                                    FHandshakeParams.ServerKexInit.length :
                                    0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            Tmp = SBUtils.getBytes32(PubKeyStr != null ? PubKeyStr.length : 0);
                            HashFunc.update(Tmp, 0, 4);
                            HashFunc.update(PubKeyStr, 0, PubKeyStr != null ? PubKeyStr.length : 0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];

                            Sz = E.Length << 2;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            int[] TempRef_Sz = new int[1];
                            TempRef_Sz[0] = Sz;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.lIntToPointer(E, TempRef_Buf,
                                TempRef_Sz);
                            ArrBuf = TempRef_Buf[0];
                            Sz = TempRef_Sz[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            Tmp = SBSSHUtils.writeSSH2MPInt(ArrBuf, Sz);
                            HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.releaseArray(TempRef_Buf);
                            ArrBuf = TempRef_Buf[0];

                            Sz = FDHParams.E.Length << 2;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            int[] TempRef_Sz1 = new int[1];
                            TempRef_Sz1[0] = Sz;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.lIntToPointer(FDHParams.E, TempRef_Buf, TempRef_Sz1);
                            ArrBuf = TempRef_Buf[0];
                            Sz = TempRef_Sz1[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            Tmp = SBSSHUtils.writeSSH2MPInt(ArrBuf, Sz);
                            HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
                            TempRef_Buf[0] = Tmp;
                            SBUtils.releaseArray(TempRef_Buf);
                            Tmp = TempRef_Buf[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.releaseArray(TempRef_Buf);
                            ArrBuf = TempRef_Buf[0];

                            // the encoded K stays in Tmp for the key generation
                            Sz = FDHParams.K.Length << 2;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, FDHParams.K.Length << 2);
                            ArrBuf = TempRef_Buf[0];
                            int[] TempRef_Sz2 = new int[1];
                            TempRef_Sz2[0] = Sz;
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.lIntToPointer(FDHParams.K, TempRef_Buf,
                                TempRef_Sz2);
                            ArrBuf = TempRef_Buf[0];
                            Sz = TempRef_Sz2[0];
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.setLength(TempRef_Buf, Sz);
                            ArrBuf = TempRef_Buf[0];
                            Tmp = SBSSHUtils.writeSSH2MPInt(ArrBuf, Sz);
                            HashFunc.update(Tmp, 0, Tmp != null ? Tmp.length : 0);
                            TempRef_Buf[0] = ArrBuf;
                            SBUtils.releaseArray(TempRef_Buf);
                            ArrBuf = TempRef_Buf[0];
                            HashBuf = HashFunc.finish();
                            SBUtils.binaryToDigest(HashBuf, Hash);
                        }
                        finally
                        {
                            Object[] tempObjArray = new Object[1];
                            Object tempObj;
							tempObj = HashFunc;
							tempObjArray[0] = tempObj;
							SBUtils.freeAndNil(tempObjArray);
							tempObj = tempObjArray[0];
							HashFunc = (TElHashFunction)tempObj;
                        }
                    }
                    else
                    {
                        doError(103);
                        closeByError(3,
                            "Key exchange failed");
                        return ;
                    }
                }
                finally
                {
                    TLInt[] TempRef_E2 = new TLInt[1];
                    TempRef_E2[0] = E;
                    SBMath.lDestroy(TempRef_E2);
                    E = TempRef_E2[0];
                }
            }
            catch (Exception E2)
            {
                    if (!SBUtils.defaultExceptionHandler(E2))
                    {
                        doError(103);
                        closeByError(3,
                                "Key exchange failed");
                        return ;
                    }
                    else
                        throw E2;
            }

            // session ID  assignment

            if (FSSH2State.fpcOrdinal() != 1)
            {
                TempRef_Buf[0] = FSSH2Params.SessionID;
                SBUtils.setLength(TempRef_Buf, 20);
                FSSH2Params.SessionID = TempRef_Buf[0];
            }
            TempRef_Buf[0] = M;
            SBUtils.setLength(TempRef_Buf, 20);
            M = TempRef_Buf[0];
            if (FSSH2State.fpcOrdinal() != 1)
                SBUtils.sbMove(SBUtils.digestToByteArray160(Hash), 0, FSSH2Params.SessionID,
                        0, 20);
            SBUtils.sbMove(SBUtils.digestToByteArray160(Hash), 0, M, 0,
                    20);
            ssh2GenerateKeys(Tmp, SBUtils.digestToByteArray160(Hash),
                    20);

            // generating the signature

            Signature = ssh2CalculateSignature(M, KeyIndex);

            //  writing reply

            ssh2SendKexDHReply(getKeyBlob(Key), Signature, 31);
        }
        finally
        {
            TempRef_Buf[0] = PubKeyStr;
            SBUtils.releaseArray(TempRef_Buf);
            PubKeyStr = TempRef_Buf[0];
            TempRef_Buf[0] = EStr;
            SBUtils.releaseArray(TempRef_Buf);
            EStr = TempRef_Buf[0];
            TempRef_Buf[0] = Tmp;
            SBUtils.releaseArray(TempRef_Buf);
            Tmp = TempRef_Buf[0];
            TempRef_Buf[0] = FHostAlg;
            SBUtils.releaseArray(TempRef_Buf);
            FHostAlg = TempRef_Buf[0];
            TempRef_Buf[0] = ArrBuf;
            SBUtils.releaseArray(TempRef_Buf);
            ArrBuf = TempRef_Buf[0];
            TempRef_Buf[0] = M;
            SBUtils.releaseArray(TempRef_Buf);
            M = TempRef_Buf[0];
            TempRef_Buf[0] = Signature;
            SBUtils.releaseArray(TempRef_Buf);
            Signature = TempRef_Buf[0];
        }
    }
}
