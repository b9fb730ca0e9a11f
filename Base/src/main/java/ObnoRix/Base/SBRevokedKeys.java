package ObnoRix.Base;

import org.freepascal.rtl.system;

public final class SBRevokedKeys  {
	
    public static final boolean isKeyRevoked(String Key) {
        byte[] Bytes = new byte[0];
        byte[] Hash = new byte[0];
        boolean Result = false;
        int I;
        Bytes = SBUtils.bytesOfString(Key);
        Hash = calculateHashNET(Bytes);
        for (Result = false, I = 0; I <= 15; I++) {
            if (!SBUtils.compareMem(_RevokedKeys[I], Hash)) { continue; }

            Result = true;
            break;
        }
        return Result;
    }

    static final byte[] calculateHashNET(byte[] Key) {
        TRC4Context Ctx= new TRC4Context();
        byte[/*20*/] Result = new byte[0];
        byte[] SymKey = new byte[0];
        byte[] EncSrc = new byte[0];
        byte[] EncRes = new byte[0];
        int I;
        short XorResult1;
        short AddResult1;
        short XorResult2;
        short AddResult2;
        short XorResult3;
        short AddResult3;
        int AddResult4;
        XorResult1 = 0;
        AddResult1 = 0;
        XorResult2 = 90;
        AddResult2 = 12 ;
        XorResult3 = 255;
        AddResult3 = 34 ;
        AddResult4 = 0;
        for (I = 0; I <= (Key == null ? 0 : Key.length )-1; I++) {
            XorResult1 = (short) (0xFF&(XorResult1^(short)(0xFF&Key[I])));
            AddResult1 = (short) (0xFF&(AddResult1 + (short)(0xFF&Key[I])));
            XorResult2 = (short) (0xFF&((AddResult1^XorResult2)));
            AddResult2 = (short) (0xFF&((AddResult2 + XorResult1)));
            XorResult3 = (short) (0xFF&((XorResult3 - AddResult2)+(0xFF& (~Key[I]) )));
            AddResult3 = (short) (0xFF&((AddResult3 + AddResult1 + XorResult1 + XorResult2 + XorResult3)));
            AddResult4= 0xFFFF & (AddResult4 + (XorResult2 | ((0xFF&Key[I]) << 8)));
        }
        SymKey = new byte[8];
        SymKey[0] = (byte)(XorResult1);
        SymKey[1] = (byte)(AddResult1);
        SymKey[2] = (byte)(XorResult2);
        SymKey[3] = (byte)(AddResult2);
        SymKey[4] = (byte)(XorResult3);
        SymKey[5] = (byte)((AddResult4 >>> 8)&0xFF);
        SymKey[6] = (byte)(AddResult4 &0x00FF);
        SymKey[7] = (byte)(AddResult3);
        SBRC4.initialize(Ctx, SymKey);
        EncSrc = new byte[20];
        EncRes = new byte[20];
        system.fillchar(EncSrc,20,(byte)(0));
        SBUtils.sbMove(Key, 0, EncSrc, 0, intMin((Key == null ? 0 : Key.length ), 20));
        byte[][] EncResHolder = new byte[][] {EncRes};
        SBRC4.encrypt(Ctx, EncSrc, EncResHolder, 20);
        EncRes = EncResHolder[0];
        Result = new byte[20];
        SBUtils.sbMove(EncRes, 0, Result, 0, (Result == null ? 0 : Result.length));
        return Result;
    }
    public static final int intMin(int A, int B) {
        int Result = 0;
        if (B <= A) {Result = B;
        } else {Result = A;}
        return Result;
    }
    static byte[][] _RevokedKeys = new byte[16][20];
    static  {
        system.fpc_tcon_byte_array_from_string(
            "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000",
            _RevokedKeys[0], 0, 20
        );	
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[1], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[2], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[3], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[4], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[5], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[6], 0, 20
        );	
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[7], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[8], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[9], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[10], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[11], 0, 20
        );    
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[12], 0, 20
        );
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[13], 0, 20
        );
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[14], 0, 20
        );
        system.fpc_tcon_byte_array_from_string(
            "",
            _RevokedKeys[15], 0, 20
        );
    }

}
