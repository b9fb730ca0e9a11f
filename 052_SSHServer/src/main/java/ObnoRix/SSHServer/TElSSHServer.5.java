/*
 * Implements the server-side packet handling of an SSH-2 connection on top of the shared SSH base
 * class. Incoming bytes pass through ssh2ParseTransportLayerHeader, which reads the length header
 * and works out how many bytes are still needed. Once a packet is complete it reaches
 * ssh2ParseOnTransportLayer, which may decompress it and then routes it by message code to
 * transport, user-authentication or connection handlers. The service state, the authentication
 * flag and the one-shot key exchange skip flag decide whether a code is accepted. Outgoing helpers
 * fill FOutBuffer from offset 5 and hand it to ssh2SendOnTransportLayer.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.SBSSHUtils;
import ObnoRix.SSHCommon.TElSSHClass;
import ObnoRix.SSHCommon.TSSHReceiveState;

public class TElSSHServer extends TElSSHClass {
    /**
     * Software-name part of the client's identification line (the text after the version and its
     * dash), filled by parseClientIdentificationString.
     */
    protected byte[] FClientSoftwareName;

    /**
     * Its ordinal gates dispatch: user-authentication codes need at least 1, connection codes need
     * exactly 2 plus passed authentication.
     */
    protected TSSHServerProtService FActiveService;

    /**
     * Incoming packets are decompressed only while this is set, so an enabled compression
     * algorithm has no effect until it is true.
     */
    protected boolean FZlibInitialized;

    /**
     * Receives the output of ssh2DecompressPacket; its length replaces the packet size during
     * dispatch.
     */
    protected byte[] FDecompressionBuffer;
    /**
     * When set, the next message with code 30 is dropped unparsed and the flag is cleared, so it
     * skips exactly one packet.
     */
    protected boolean FIgnoreNextKexPacket;

    /**
     * Sends an SSH_MSG_CHANNEL_REQUEST (code 98) with the exit-signal request on RemoteChannel,
     * with want-reply false and an empty language tag after the message.
     */
    protected final void ssh2SendChannelExitSignal(int RemoteChannel, String ExitSignal, String ExitMessage, boolean CoreDumped) {
        byte[] Tmp = new byte[0];
        byte[] Tmp1 = new byte[0];
        byte[] Tmp2 = new byte[0];
        byte[][] TmpArray = new byte[0][];
        byte[][] SBUtilsTempArray0 = null;
        byte[][][] SBUtilsTempArray1 = null;
        int i = 0;
        int ToSend = 0;
        // The message code goes at offset 5 and the payload at offset 6, so
        // ssh2SendOnTransportLayer gets the payload length plus one byte for the code.
        this.FOutBuffer[5] = 98;
        Tmp1 = SBStrUtils.strToUTF8(ExitSignal);
        Tmp2 = SBStrUtils.strToUTF8(ExitMessage);

        // The one-element outer array lets setLength resize TmpArray in place and hand back the
        // new reference; the same wrapping is used around every setLength and releaseArray call.
        SBUtilsTempArray1 = new byte[1][][];
        SBUtilsTempArray1[0] = TmpArray;
        SBUtils.setLength(SBUtilsTempArray1, 7);
        TmpArray = SBUtilsTempArray1[0];
        // Field order follows the channel request layout: channel, request name, want-reply,
        // signal name, core-dumped flag, error message, language tag.
        TmpArray[0] = SBUtils.getBytes32(RemoteChannel);
        TmpArray[1] = SBSSHUtils.writeString(TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_EXIT_SIGNAL), false);
        TmpArray[2] = SBSSHUtils.writeBoolean(false);
        TmpArray[3] = SBSSHUtils.writeString(Tmp1, false);
        TmpArray[4] = SBSSHUtils.writeBoolean(CoreDumped);
        TmpArray[5] = SBSSHUtils.writeString(Tmp2, false);
        TmpArray[6] = SBSSHUtils.writeString(SBUtils.emptyArray(), false);
        Tmp = SBUtils.sbConcatMultipleArrays(TmpArray);

        // Starting at -1 with the increment first makes the loop release indexes 0 through 6, all
        // seven parts, after they have been joined into Tmp.
        i = 0;
        i--;
        do {
            i++;
            SBUtilsTempArray0 = new byte[1][];
            SBUtilsTempArray0[0] = TmpArray[i];
            SBUtils.releaseArray(SBUtilsTempArray0);
            TmpArray[i] = SBUtilsTempArray0[0];
        } while (i < 6);
        SBUtilsTempArray0 = new byte[1][];
        SBUtilsTempArray0[0] = Tmp1;
        SBUtils.releaseArray(SBUtilsTempArray0);
        Tmp1 = SBUtilsTempArray0[0];
        SBUtilsTempArray0 = new byte[1][];
        SBUtilsTempArray0[0] = Tmp2;
        SBUtils.releaseArray(SBUtilsTempArray0);
        Tmp2 = SBUtilsTempArray0[0];
        // A null concatenation result sends only the message code.
        ToSend = Tmp != null ? Tmp.length : 0;
        SBUtils.sbMove(Tmp, 0, this.FOutBuffer, 6, ToSend);
        SBUtilsTempArray0 = new byte[1][];
        SBUtilsTempArray0[0] = Tmp;
        SBUtils.releaseArray(SBUtilsTempArray0);
        Tmp = SBUtilsTempArray0[0];
        ssh2SendOnTransportLayer(ToSend + 1);
    }

    /**
     * Checks the client's identification line and rebuilds FHandshakeParams.ClientVersionString
     * from the version and software name. The first four bytes are skipped as the identifier
     * prefix and the version ends at the first dash after them. For "SSH-2.0-abc" with Size 11,
     * the tail is "2.0-abc", Index is 3, the version is "2.0" and the software name is 11-3-5 = 3
     * bytes from offset 8, "abc". A line shorter than 8 bytes or without a dash raises error 1. A
     * version matching neither accepted constant raises error 2.
     */
    protected final void parseClientIdentificationString(byte[] Buffer, int Size) {
        byte[] VersionStr = new byte[0];
        byte[] LTmpBuf = new byte[0];
        int Index = 0;
        byte[][] SBUtilsTempArray0 = null;
        if (Size >= 8) {
            SBUtilsTempArray0 = new byte[1][];
            SBUtilsTempArray0[0] = LTmpBuf;
            SBUtils.setLength(SBUtilsTempArray0, Size - 4);
            LTmpBuf = SBUtilsTempArray0[0];
            SBUtils.sbMove(Buffer, 4, LTmpBuf, 0, Size - 4);
            // Index counts from offset 4 of Buffer, so the version occupies Buffer[4 .. 4+Index)
            // and the software name starts at Index+5, past the prefix and the dash.
            Index = SBSSHServer.memPos(TByteArrayConst.assign(
                    SBConstants.DashByteArray), SBUtils.constLength(SBConstants.DashByteArray), LTmpBuf, Size - 4);
            SBUtilsTempArray0 = new byte[1][];
            SBUtilsTempArray0[0] = LTmpBuf;
            SBUtils.releaseArray(SBUtilsTempArray0);
            LTmpBuf = SBUtilsTempArray0[0];
            if (Index >= 0) {
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = VersionStr;
                SBUtils.setLength(SBUtilsTempArray0, Index);
                VersionStr = SBUtilsTempArray0[0];
                try {
                    SBUtils.sbMove(Buffer, 4, VersionStr, 0, Index);
                    if (SBUtils.compareContent(VersionStr, TByteArrayConst.assign(
                            SBSSHConstants.SSH_CONST_BUF_VERSION_STR_199)) ||
                            SBUtils.compareContent(VersionStr, TByteArrayConst.assign(
                                    SBSSHConstants.SSH_CONST_BUF_VERSION_STR_200))) {
                        if (Size - Index - 5 >= 0) {
                            SBUtilsTempArray0 = new byte[1][];
                            SBUtilsTempArray0[0] = this.FClientSoftwareName;
                            SBUtils.setLength(SBUtilsTempArray0, Size - Index - 5);
                            this.FClientSoftwareName = SBUtilsTempArray0[0];
                            SBUtils.sbMove(Buffer, Index + 5, this.FClientSoftwareName, 0, Size - Index - 5);
                            SBUtilsTempArray0 = new byte[4][];
                            SBUtilsTempArray0[0] = TByteArrayConst.assign(SBSSHConstants.SSH_IDENTIFIER);
                            SBUtilsTempArray0[1] = VersionStr;
                            SBUtilsTempArray0[2] = TByteArrayConst.assign(SBConstants.DashByteArray);
                            SBUtilsTempArray0[3] = this.FClientSoftwareName;
                            this.FHandshakeParams.ClientVersionString = SBUtils.sbConcatMultipleArrays(SBUtilsTempArray0);
                        } else {
                            this.doError(2);
                        }
                    } else
                        this.doError(2);
                } finally {
                    SBUtilsTempArray0 = new byte[1][];
                    SBUtilsTempArray0[0] = VersionStr;
                    SBUtils.releaseArray(SBUtilsTempArray0);
                    VersionStr = SBUtilsTempArray0[0];
                }
            } else
                this.doError(1);
        } else
            this.doError(1);
    }

    /**
     * Handles the first block of a packet: decrypts it when FSSH2State's ordinal is 1, reads the
     * length header, moves the rest into FInBuffer and sets FInBufferNeeded to the bytes still
     * missing. A packet that arrives whole in this block is parsed at once. Sizes below the header
     * length return without changing any state.
     */
    protected final void ssh2ParseTransportLayerHeader(byte[] Buffer, int Size) {
        byte[][] SBUtilsTempArray0 = null;
        if (Size >= 0) {
            if (this.FSSH2State.fpcOrdinal() == 1) {
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = Buffer;
                ssh2DecryptPacket(Buffer, 0, SBUtilsTempArray0, 0, Size);
                Buffer = SBUtilsTempArray0[0];
            }
            // these algorithms carry only a 4-byte length in the packet header
            if ((this.FSSH2State.fpcOrdinal() == 1) &&
                    ((this.FSSH2Params.EncryptionAlgorithmCS == 31) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 32) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 33) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 34) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 35) ||
                    (this.FSSH2Params.EncryptionAlgorithmCS == 36))) {
                if (Size < 4) {
                    return;
                }
                // Big-endian 32-bit packet length. There is no padding byte in the header, so the
                // whole length is still to come.
                this.FInBufferNeeded = ((Buffer[0] & 255 & 255) << 24) |
                        ((Buffer[1] & 255 & 255) << 16) | ((Buffer[2] & 255 & 255) << 8) |
                        ((Buffer[3] & 255 & 255));
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = this.FInBufferHeader;
                SBUtils.setLength(SBUtilsTempArray0, 4);
                this.FInBufferHeader = SBUtilsTempArray0[0];
                SBUtils.sbMove(Buffer, 0, this.FInBufferHeader, 0, 4);
                SBUtils.sbMove(Buffer, 4, this.FInBuffer, 0, Size - 4);
                this.FInBufferIndex = Size - 4;
            } else {
                if (Size < 5) {
                    return;
                }
                // The length counts the padding-length byte, which is already consumed at
                // Buffer[4], hence the minus one. Example: a length of 28 in an 8-byte first block
                // gives 27, and after subtracting the 3 body bytes already read, 24 remain.
                this.FInBufferNeeded = (((Buffer[0] & 255 & 255) << 24) | ((Buffer[1] & 255 & 255) << 16) |
                        ((Buffer[2] & 255 & 255) << 8) | ((Buffer[3] & 255 & 255))) - 1;
                this.FPaddingSize = Buffer[4] & 255 & 255;
                SBUtilsTempArray0 = new byte[1][];
                SBUtilsTempArray0[0] = this.FInBufferHeader;
                SBUtils.setLength(SBUtilsTempArray0, 5);
                this.FInBufferHeader = SBUtilsTempArray0[0];
                SBUtils.sbMove(Buffer, 0, this.FInBufferHeader, 0, 5);
                SBUtils.sbMove(Buffer, 5, this.FInBuffer, 0, Size - 5);
                this.FInBufferIndex = Size - 5;
            }
            this.FInBufferNeeded -= this.FInBufferIndex;
            if (this.FObfuscatePackets) {
                this.FInBufferDeobfuscatedBytes = this.FInBufferIndex;
            }
            // In this state a MAC trails the packet, so its size from SSH2MacDigestSizes is added
            // to the bytes to read (24 plus a 32-byte MAC gives 56). FInBufferOffset marks how
            // much of FInBuffer was already decrypted here.
            if (this.FSSH2State.fpcOrdinal() == 1) {
                this.FInBufferNeeded += SBSSHConstants.SSH2MacDigestSizes[this.FSSH2Params.MacAlgorithmCS];
                this.FInBufferOffset = this.FInBufferIndex;
            }

            if (this.FInBufferNeeded != 0) {
                // Lengths of 263168 or more, or negative ones from a malformed or wrapped length
                // field, clear the count so no more bytes are awaited, then close the connection.
                if ((this.FInBufferNeeded >= 263168) || (this.FInBufferNeeded < 0)) {
                    this.FInBufferNeeded = 0;
                    this.doError(11);
                    this.closeByError(2, "Invalid packet size");
                }
            } else {
                // Nothing more is needed, so the packet is parsed at once. The receiver is then
                // reset to expect the next header: 4 bytes for the length-only algorithms,
                // otherwise at least 8 bytes or one cipher block.
                ssh2ParseOnTransportLayer(this.FInBuffer, this.FInBufferIndex);
                this.FInBufferIndex = 0;
                this.FReceiveState = TSSHReceiveState.rsRecordHeaderWanted;
                if (this.FSSH2State.fpcOrdinal() == 1) {
                    if ((this.FSSH2Params.EncryptionAlgorithmCS == 31) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 32) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 33) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 34) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 35) ||
                            (this.FSSH2Params.EncryptionAlgorithmCS == 36)) {
                        this.FInBufferNeeded = 4;
                    } else
                        this.FInBufferNeeded = SBSSHServer.max(8, this.FSSH2Params.EncCSBlockSize);
                } else
                    this.FInBufferNeeded = SBSSHServer.max(8, this.FSSH2Params.EncCSBlockSize);
            }
        }
    }

    /**
     * Decompresses a complete packet body when needed and routes it by its first byte. Codes 50–79
     * go to the user-authentication handler, 80–127 to the connection handler, and the rest to
     * transport or key exchange handlers. Unknown codes close the connection. The client sequence
     * number goes up once for every packet of at least one byte, including rejected ones.
     */
    protected final void ssh2ParseOnTransportLayer(byte[] Buffer, int Size) {
        byte[] Ptr = new byte[0];

        if (Size >= 0) {
            // Packets pass through unchanged unless compression algorithm 1 or 2 is active, the
            // state ordinal is 1 and zlib is initialized.
            if (((this.FSSH2Params.CompAlgorithmCS != 1) &&
                    (this.FSSH2Params.CompAlgorithmCS != 2)) ||
                        (this.FSSH2State.fpcOrdinal() != 1) || !this.FZlibInitialized)
                    Ptr = Buffer;
            else {
                try {
                    ssh2DecompressPacket(Buffer, Size);
                    Ptr = this.FDecompressionBuffer;
                } catch (Exception ex) {
                    // Exceptions that defaultExceptionHandler does not claim become error 106 and
                    // close the connection, and the method returns without touching the sequence
                    // number. Claimed ones are rethrown.
                    if (!SBUtils.defaultExceptionHandler(ex)) {
                        this.doError(106);
                        this.closeByError(6, ex.getMessage());
                        return;
                    } else
                        throw ex;
                }

                Size = this.FDecompressionBuffer != null ? this.FDecompressionBuffer.length : 0;
            }

            if (Size >= 1) {
                // Records the message code of every dispatched packet, even one rejected further
                // down.
                this.FSSH2ClientLastMessage = Ptr[0] & 255 & 255;
                if ((Ptr[0] & 255 & 255) >= 50 && (Ptr[0] & 255 & 255) <= 79)
                    if (this.FActiveService.fpcOrdinal() >= 1)
                        ssh2ParseOnUserauthLayer(Ptr, Size);
                    else {
                        this.doError(102);
                        this.closeByError(2, "Premature use of 'ssh-userauth'");
                    }
                else if ((Ptr[0] & 255 & 255) >= 80 && (Ptr[0] & 255 & 255) <= 127) {
                    if (this.FActiveService.fpcOrdinal() == 2 && this.FSSH2AuthenticationPassed)
                        ssh2ParseOnConnectionLayer(Ptr, Size);
                    else {
                        this.doError(102);
                        this.closeByError(2, "Premature use of 'ssh-connection'");
                    }
                } else
                    switch (Ptr[0] & 255 & 255) {
                        case 1: // SSH_MSG_DISCONNECT
                            ssh2ParseClientDisconnect(Ptr, Size);
                            break;
                        case 2: // SSH_MSG_IGNORE
                            doSpecialMessageReceived(Ptr[0] & 255 & 255, Ptr, Size);
                            break;
                        case 3: // SSH_MSG_UNIMPLEMENTED
                            doSpecialMessageReceived(Ptr[0] & 255 & 255, Ptr, Size);
                            break;
                        case 4: // SSH_MSG_DEBUG
                            ssh2ParseClientDebug(Ptr, Size);
                            break;
                        case 5: // SSH_MSG_SERVICE_REQUEST
                            ssh2ParseClientServiceRequest(Ptr, Size);
                            break;
                        case 20: // SSH_MSG_KEXINIT
                            ssh2ParseKexInit(Ptr, Size);
                            break;
                        case 21: // SSH_MSG_NEWKEYS
                            ssh2ParseClientNewkeys(Ptr, Size);
                            break;
                        case 30: // SSH_MSG_KEXDH_INIT
                            // The KexAlgorithm value selects which key exchange parser reads code
                            // 30. Values 0 and 3 treat it as the older group-exchange request, and
                            // unlisted values close the connection.
                            if (!this.FIgnoreNextKexPacket) {
                                switch (this.FSSH2Params.KexAlgorithm) {
                                    case 1:
                                    case 2:
                                        ssh2ParseKexDHInit(Ptr, Size);
                                        break;
                                    case 0:
                                    case 3:
                                        ssh2ParseKexDHGexRequestOld(Ptr, Size);
                                        break;
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                        ssh2ParseKexECDHInit(Ptr, Size);
                                        break;
                                    case 19:
                                        ssh2ParseKexC25519Init(Ptr, Size);
                                        break;
                                    default:
                                        this.doError(3);
                                        this.closeByError(2, "Invalid packet");
                                }
                            } else
                                this.FIgnoreNextKexPacket = false;

                            break;
                        case 31: // SSH_MSG_KEXRSA_SECRET
                            ssh2ParseKexRSASecret(Ptr, Size);
                            break;
                        case 32: // SSH_MSG_KEX_DH_GEX_INIT
                            ssh2ParseKexDHGexInit(Ptr, Size);
                            break;
                        case 34: // SSH_MSG_KEX_DH_GEX_REQUEST
                            ssh2ParseKexDHGexRequest(Ptr, Size);
                            break;
                        default:
                            this.doError(3);
                            this.closeByError(2, "Invalid packet");
                    }
                this.FSSH2ClientSequenceNumber++;
            }
        }
    }

    /**
     * Accepts messages only before authentication passes. Afterwards every user-authentication
     * code is dropped silently.
     */
    protected final void ssh2ParseOnUserauthLayer(byte[] Buffer, int Size) {
        if (!this.FSSH2AuthenticationPassed) {
            if ((Buffer[0] & 255 & 255) >= 50) {
                if ((Buffer[0] & 255 & 255) == 50) {
                    ssh2ParseClientUserauthRequest(Buffer, Size);
                    return;
                }
                // An info response outside keyboard-interactive authentication is dropped without
                // error, unlike other unexpected codes, which close the connection.
                if ((Buffer[0] & 255 & 255) == 61) {
                    // info responses are only accepted for keyboard-interactive authentication
                    if (this.FSSH2LastUserauthMethod != 16) {
                        return;
                    }
                    ssh2ParseClientUserauthInfoResponse(Buffer, Size);
                    return;
                }
            }

            this.doError(3);
            this.closeByError(2, "Invalid packet");
        }
    }

    protected final void ssh2ParseOnConnectionLayer(byte[] Buffer, int Size) {
        // message codes without a handler here are ignored
        if ((Buffer[0] & 255 & 255) >= 80) {
            if ((Buffer[0] & 255 & 255) == 80) {
                ssh2ParseClientGlobalRequest(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 91) {
                ssh2ParseClientChannelOpenConfirmation(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 92) {
                ssh2ParseClientChannelOpenFailure(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 90) {
                ssh2ParseClientChannelOpen(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 96) {
                ssh2ParseClientChannelEOF(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 97) {
                ssh2ParseClientChannelClose(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 93) {
                ssh2ParseClientChannelWindowAdjust(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 94) {
                ssh2ParseClientChannelData(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 95) {
                ssh2ParseClientChannelExtendedData(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 98) {
                ssh2ParseClientChannelRequest(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 99) {
                ssh2ParseClientChannelSuccess(Buffer, Size);
                return;
            }

            if ((Buffer[0] & 255 & 255) == 100) {
                ssh2ParseClientChannelFailure(Buffer, Size);
                return;
            }
        }
    }

    /**
     * Computes the MAC for an outgoing packet with the server-to-client algorithm and key and the
     * server sequence number, passing P as both arguments of the overload with offset 0. The
     * server sequence number must still match the packet being sent when this is called.
     */
    protected final byte[] ssh2ComputeMAC(byte[] P, int Size) {
        byte[] Result = new byte[0];
        Result = ssh2ComputeMAC(P, Size, P, 0, this.FSSH2ServerSequenceNumber
                , this.FSSH2Params.MacAlgorithmSC, this.FSSH2Params.MacKeySC);
        return Result;
    }
}
