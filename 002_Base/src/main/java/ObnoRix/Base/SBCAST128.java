package ObnoRix.Base;

public final class SBCAST128
{
  static int[] S1;
  static int[] S2;
  static int[] S3;
  static int[] S4;
  static int[] S5;
  static int[] S6;
  static int[] S7;
  static int[] S8;
  
  static
  {
	S1 = new int[256];
	S2 = new int[256];
	S3 = new int[256];
	S4 = new int[256];
	S5 = new int[256];
	S6 = new int[256];
	S7 = new int[256];
	S8 = new int[256];

	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S1, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S2, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S3, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S4, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S5, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S6, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S7, 0, 256);
	org.freepascal.rtl.system.fpc_tcon_cardinal_array_from_string("", S8, 0, 256); 
  }

  // Working words of the key schedule: Buf[0..3] and Buf[4..7] are the two halves being mixed.
  static final class KeyState
  {
    int[] Buf = new int[8];
  }

  // ExpandedKey[0..15] receives the masking subkeys, ExpandedKey[16..31] the 5-bit rotation subkeys.
  public static final void expandKey(byte[] Key, int[] ExpandedKey)
  {
    int[] x = new int[8];
    KeyState KS = new KeyState();
    
    SBUtils.intCheckA();
    KS.Buf[0] = (((((int)(Key[0] & 0xff) & 0xff) << 24) | (((int)(Key[1] & 0xff) & 0xff) << 16)) | (((int)(Key[2] & 0xff) & 0xff) << 8)) | ((int)(Key[3] & 0xff) & 0xff);
    KS.Buf[1] = (((((int)(Key[4] & 0xff) & 0xff) << 24) | (((int)(Key[5] & 0xff) & 0xff) << 16)) | (((int)(Key[6] & 0xff) & 0xff) << 8)) | ((int)(Key[7] & 0xff) & 0xff);
    KS.Buf[2] = (((((int)(Key[8] & 0xff) & 0xff) << 24) | (((int)(Key[9] & 0xff) & 0xff) << 16)) | (((int)(Key[10] & 0xff) & 0xff) << 8)) | ((int)(Key[11] & 0xff) & 0xff);
    KS.Buf[3] = (((((int)(Key[12] & 0xff) & 0xff) << 24) | (((int)(Key[13] & 0xff) & 0xff) << 16)) | (((int)(Key[14] & 0xff) & 0xff) << 8)) | ((int)(Key[15] & 0xff) & 0xff);
    KS.Buf[4] = ((S5[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ KS.Buf[0]);
    KS.Buf[5] = ((S5[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ KS.Buf[2]);
    KS.Buf[6] = ((S5[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ KS.Buf[3]);
    KS.Buf[7] = ((S5[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ KS.Buf[1]);
    ExpandedKey[0] = ((S5[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 18)))))]));
    ExpandedKey[1] = ((S5[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]));
    ExpandedKey[2] = ((S5[((int)(0xff & ((int)(getByte(KS, 28)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 29)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 25)))))]));
    ExpandedKey[3] = ((S5[((int)(0xff & ((int)(getByte(KS, 30)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 31)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 28)))))]));
    KS.Buf[0] = ((S5[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ KS.Buf[6]);
    KS.Buf[1] = ((S5[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ KS.Buf[4]);
    KS.Buf[2] = ((S5[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ KS.Buf[5]);
    KS.Buf[3] = ((S5[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ KS.Buf[7]);
    ExpandedKey[4] = ((S5[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 8)))))]));
    ExpandedKey[5] = ((S5[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 13)))))]));
    ExpandedKey[6] = ((S5[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 3)))))]));
    ExpandedKey[7] = ((S5[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 7)))))]));
    KS.Buf[4] = ((S5[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ KS.Buf[0]);
    KS.Buf[5] = ((S5[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ KS.Buf[2]);
    KS.Buf[6] = ((S5[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ KS.Buf[3]);
    KS.Buf[7] = ((S5[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ KS.Buf[1]);
    ExpandedKey[8] = ((S5[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 28)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 29)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 25)))))]));
    ExpandedKey[9] = ((S5[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 30)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 31)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 28)))))]));
    ExpandedKey[10] = ((S5[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 18)))))]));
    ExpandedKey[11] = ((S5[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]));
    KS.Buf[0] = ((S5[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ KS.Buf[6]);
    KS.Buf[1] = ((S5[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ KS.Buf[4]);
    KS.Buf[2] = ((S5[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ KS.Buf[5]);
    KS.Buf[3] = ((S5[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ KS.Buf[7]);
    ExpandedKey[12] = ((S5[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 3)))))]));
    ExpandedKey[13] = ((S5[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 7)))))]));
    ExpandedKey[14] = ((S5[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]));
    ExpandedKey[15] = ((S5[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 13)))))]));
    KS.Buf[4] = ((S5[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ KS.Buf[0]);
    KS.Buf[5] = ((S5[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ KS.Buf[2]);
    KS.Buf[6] = ((S5[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ KS.Buf[3]);
    KS.Buf[7] = ((S5[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ KS.Buf[1]);
    ExpandedKey[16] = (((S5[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 18)))))])) & 0x1f);
    ExpandedKey[17] = (((S5[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))])) & 0x1f);
    ExpandedKey[18] = (((S5[((int)(0xff & ((int)(getByte(KS, 28)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 29)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 25)))))])) & 0x1f);
    ExpandedKey[19] = (((S5[((int)(0xff & ((int)(getByte(KS, 30)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 31)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 28)))))])) & 0x1f);
    KS.Buf[0] = ((S5[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ KS.Buf[6]);
    KS.Buf[1] = ((S5[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ KS.Buf[4]);
    KS.Buf[2] = ((S5[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ KS.Buf[5]);
    KS.Buf[3] = ((S5[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ KS.Buf[7]);
    ExpandedKey[20] = (((S5[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 8)))))])) & 0x1f);
    ExpandedKey[21] = (((S5[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 13)))))])) & 0x1f);
    ExpandedKey[22] = (((S5[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 3)))))])) & 0x1f);
    ExpandedKey[23] = (((S5[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 7)))))])) & 0x1f);
    KS.Buf[4] = ((S5[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ KS.Buf[0]);
    KS.Buf[5] = ((S5[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ KS.Buf[2]);
    KS.Buf[6] = ((S5[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ KS.Buf[3]);
    KS.Buf[7] = ((S5[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ KS.Buf[1]);
    ExpandedKey[24] = (((S5[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 28)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 29)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 25)))))])) & 0x1f);
    ExpandedKey[25] = (((S5[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 30)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 31)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 28)))))])) & 0x1f);
    ExpandedKey[26] = (((S5[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 24)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 25)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 18)))))])) & 0x1f);
    ExpandedKey[27] = (((S5[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 26)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 27)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))])) & 0x1f);
    KS.Buf[0] = ((S5[((int)(0xff & ((int)(getByte(KS, 21)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 23)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 20)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 22)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 16)))))]) ^ KS.Buf[6]);
    KS.Buf[1] = ((S5[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 18)))))]) ^ KS.Buf[4]);
    KS.Buf[2] = ((S5[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 17)))))]) ^ KS.Buf[5]);
    KS.Buf[3] = ((S5[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 19)))))]) ^ KS.Buf[7]);
    ExpandedKey[28] = (((S5[((int)(0xff & ((int)(getByte(KS, 8)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 9)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 7)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 6)))))]) ^ (S5[((int)(0xff & ((int)(getByte(KS, 3)))))])) & 0x1f);
    ExpandedKey[29] = (((S5[((int)(0xff & ((int)(getByte(KS, 10)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 11)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 5)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 4)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 7)))))])) & 0x1f);
    ExpandedKey[30] = (((S5[((int)(0xff & ((int)(getByte(KS, 12)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 13)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 3)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 2)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 8)))))])) & 0x1f);
    ExpandedKey[31] = (((S5[((int)(0xff & ((int)(getByte(KS, 14)))))]) ^ (S6[((int)(0xff & ((int)(getByte(KS, 15)))))]) ^ (S7[((int)(0xff & ((int)(getByte(KS, 1)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 0)))))]) ^ (S8[((int)(0xff & ((int)(getByte(KS, 13)))))])) & 0x1f);
  }

  // Returns byte Index (0 = most significant byte of Buf[0]) of the key state.
    public static final byte getByte(KeyState KS, int Index)
  {
    short result;

    result = 0;
    result = (short)(0xff & (KS.Buf[(Index) >>> 2] >>> (24 - (((Index % 4)) << 3))) & 0xff);
    return (byte)result;
  }

  public static final void encrypt16(int[] B0, int[] B1, int[] ExpandedKey)
  {
    int L;
    int R;
    int Br;
    int Rc;
    int Km;
    int Kr;

    L = 0;
    R = 0;
    Br = 0;
    Rc = 0;
    Km = 0;
    Kr = 0;
    SBUtils.intCheckB();
    int w0 = B0[0]; L=((w0 << 24) | ((w0 << 8) & 0x00FF0000) | ((w0 >>> 24) | ((w0 >>> 8) & 0xFF00 ))); 
    int w1 = B1[0]; R=((w1 << 24) | ((w1 << 8) & 0x00FF0000 ) | ((w1 >>> 24) | ((w1 >>> 8) & 0xFF00))); 
    Km = 0;
    Kr = 16;
    Br = R;
    int _out0[] = new int[1];
		cast128Type1(_out0, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out0[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out1[] = new int[1];
		cast128Type2(_out1, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out1[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out2[] = new int[1];
		cast128Type3(_out2, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out2[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out3[] = new int[1];
		cast128Type1(_out3, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out3[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out4[] = new int[1];
		cast128Type2(_out4, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out4[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out5[] = new int[1];
		cast128Type3(_out5, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out5[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out6[] = new int[1];
		cast128Type1(_out6, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out6[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out7[] = new int[1];
		cast128Type2(_out7, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out7[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out8[] = new int[1];
		cast128Type3(_out8, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out8[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out9[] = new int[1];
		cast128Type1(_out9, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out9[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out10[] = new int[1];
		cast128Type2(_out10, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out10[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out11[] = new int[1];
		cast128Type3(_out11, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out11[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out12[] = new int[1];
		cast128Type1(_out12, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out12[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out13[] = new int[1];
		cast128Type2(_out13, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out13[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out14[] = new int[1];
		cast128Type3(_out14, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out14[0];
    R = L ^ Rc;
    L = Br;
    Km++;
    Kr++;
    Br = R;
    int _out15[] = new int[1];
		cast128Type1(_out15, R, ExpandedKey[Km], ExpandedKey[Kr]);
		Rc = _out15[0];
    R = L ^ Rc;
    L = Br;
    int w2 = R; B0[0]=((w2 << 24) | ((w2 << 8) & 0x00ff0000) | ((w2 >>> 24) | ((w2 >>> 8) & 0x00ff00))); 
    int w3 = L; B1[0]=((w3 << 24) | ((w3 << 8) & 0x00ff0000) | ((w3 >>> 24) | ((w3 >>> 8) & 0x00ff00))); 
  }

  public static final void decrypt16(int[] B0, int[] B1, int[] ExpandedKey)
  {
    int L;
    int R;
    int Bl;
    int Rc;
    int Km;
    int Kr;

    L = 0;
    R = 0;
    Bl = 0;
    Rc = 0;
    Km = 0;
    Kr = 0;
    SBUtils.intCheckB();
    int w0 = B0[0]; R=((w0 << 24) | ((w0 << 8) & 0x00ff0000) | ((w0 >>> 24) | ((w0 >>> 8) & 0x00ff00 ))); 
    int w1 = B1[0]; L=((w1 << 24) | ((w1 << 8) & 0x00ff0000 ) | ((w1 >>> 24) | ((w1 >>> 8) & 0x00ff00))); 
    Km = 15;
    Kr = 31;
    Bl = L;
    int _out0[] = new int[1];
    cast128Type1(_out0, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out0[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out1[] = new int[1];
    cast128Type3(_out1, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out1[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out2[] = new int[1];
    cast128Type2(_out2, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out2[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out3[] = new int[1];
    cast128Type1(_out3, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out3[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out4[] = new int[1];
    cast128Type3(_out4, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out4[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out5[] = new int[1];
    cast128Type2(_out5, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out5[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out6[] = new int[1];
    cast128Type1(_out6, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out6[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out7[] = new int[1];
    cast128Type3(_out7, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out7[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out8[] = new int[1];
    cast128Type2(_out8, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out8[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out9[] = new int[1];
    cast128Type1(_out9, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out9[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out10[] = new int[1];
    cast128Type3(_out10, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out10[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out11[] = new int[1];
    cast128Type2(_out11, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out11[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out12[] = new int[1];
    cast128Type1(_out12, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out12[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out13[] = new int[1];
    cast128Type3(_out13, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out13[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out14[] = new int[1];
    cast128Type2(_out14, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out14[0];
    L = R ^ Rc;
    R = Bl;
    Km--;
    Kr--;
    Bl = L;
    int _out15[] = new int[1];
    cast128Type1(_out15, L, ExpandedKey[Km], ExpandedKey[Kr]);
    Rc = _out15[0];
    L = R ^ Rc;
    R = Bl;
    int w2 = L; B0[0]=((w2 << 24) | ((w2 << 8) & 0x00ff0000) | ((w2 >>> 24) | ((w2 >>> 8) & 0x00ff00))); 
    int w3 = R; B1[0]=((w3 << 24) | ((w3 << 8) & 0x00ff0000) | ((w3 >>> 24) | ((w3 >>> 8) & 0x00ff00))); 
  }

  static final void cast128Type1(int[] Rc, int D, int Km, int Kr)
  {
    int f;
    int I;

    Rc[0] = 0;
    f = 0;
    I = 0;
    I = Km + D;
    int r = I;
    I = ((r << Kr) | (r >>> (32 - Kr)));
    int v = I; f=((S2[(v >>> 16) & 0xff] ^ S1[(v >>> 24)]) - S3[(v >>> 8) & 0xff]); 
    Rc[0] = f + S4[v & 0xff];
  }

  static final void cast128Type2(int[] Rc, int D, int Km, int Kr)
  {
    int f;
    int I;

    Rc[0] = 0;
    f = 0;
    I = 0;
    I = Km ^ D;
    int r = I;
    I = ((r << Kr) | (r >>> (32 - Kr)));
    int v = I; f=(S1[v >>> 24] - S2[(v >>> 16) & 0xff]);f=(f + S3[(v >>> 8) & 0xff]); 
    Rc[0] = (f ^ S4[v & 0xff]);
  }

  static final void cast128Type3(int[] Rc, int D, int Km, int Kr)
  {
    int f;
    int I;

    Rc[0] = 0;
    f = 0;
    I = 0;
    I = Km - D;
    int r = I;
    I = ((r << Kr) | (r >>> (32 - Kr)));
    int v = I; f=(S2[(v >>> 16) & 0xff] + S1[(v >>> 24)]);f=(S3[(v >>> 8) & 0xff] ^ f); 
    Rc[0] = (f - S4[v & 0xff]);
  }
}
