package ObnoRix.SSHServer;
import ObnoRix.Base.SBECMath;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TLInt;
import ObnoRix.Base.TSBMathProgressFunc;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElSSHClass;

public class TElSSHServer extends TElSSHClass 
{
	protected final void ssh2KexECDHGroupGenerate() {
		int i = 0;
		int qs = 0;
		TElECKeyMaterial _ECKey = null;

		int MR;

		i = -1;
		do {
			i++;
			if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i]) {
				FECDHParams.CurveID = i;
				break;
			}
		} while (!(i >= 12));

		_ECKey = new TElECKeyMaterial();
		try
		{
			_ECKey.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);
			// 24577 is the prime field type
			if (_ECKey.getFieldType() != 24577) 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7 - 1) >>> 3);
			else 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7) >>> 3);


			_ECKey.generate();

			// ECDH generation
			byte[][] ba0 = new byte[][] {FECDHParams.D};
			SBUtils.setLength(ba0, (_ECKey.getD() != null) ? _ECKey.getD().length : 0);
			FECDHParams.D = ba0[0];

			SBUtils.sbMove( _ECKey.getD(), 0, FECDHParams.D, 0, (_ECKey.getD() != null) ? _ECKey.getD().length : 0);

			// the data in QX has big-endian representation,
			// that is, the most significant byte comes first.
			byte[][] ba1 = new byte[][] {FECDHParams.QX};
			SBUtils.setLength(ba1, qs);
			FECDHParams.QX = ba1[0];

			SBUtils.sbMove( _ECKey.getQX(), 0, FECDHParams.QX, qs-(_ECKey.getQX() != null ? _ECKey.getQX().length : 0), 
					(_ECKey.getQX() != null) ? _ECKey.getQX().length : 0);
			for (i = 0; i <= ( qs-(_ECKey.getQX() != null ? _ECKey.getQX().length : 0) - 1); i++) 
				FECDHParams.QX[i] = 0;

			// And we also do the same for QY
			byte[][] ba2 = new byte[][] {FECDHParams.QY};
			SBUtils.setLength(ba2, qs);
			FECDHParams.QY = ba2[0];

			SBUtils.sbMove( _ECKey.getQY(), 0, FECDHParams.QY, qs-(_ECKey.getQY() != null ? _ECKey.getQY().length : 0), 
					(_ECKey.getQY() != null) ? _ECKey.getQY().length : 0);
			for (i = 0; i <= ( qs-(_ECKey.getQY() != null ? _ECKey.getQY().length : 0) - 1); i++) 

				FECDHParams.QY[i] = 0;

			FECDHParams.Q = SBUtils.sbConcatMultipleArrays(
					new byte[][] {SBUtils.getByteArrayFromByte((byte)0x04), FECDHParams.QX, FECDHParams.QY});
			MR = 0;
		}

		catch(Throwable e)
		{
			MR = 2;
		}
		finally {
			{
				Object[] oa0 = new Object[] {_ECKey};
				SBUtils.freeAndNil( oa0);
				_ECKey = (TElECKeyMaterial) oa0[0];
			}
		}

	}

	protected final void ssh2KexECDHPower( byte[] QCx, byte[] QCy) {
		$SBSSHServer$$_fpc_nestedvars$513 nestedVars =
			new $SBSSHServer$$_fpc_nestedvars$513();

		byte[] KA = new byte[0];

		int i = 0;
		int qs = 0;
		int v0 = 0;
		TLInt LA = null;

		TLInt LB = null;

		TLInt LP = null;

		TLInt LX = null;

		TLInt LY = null;

		TLInt LD = null;

		TLInt LDR = null;

		TLInt LKX = null;

		TLInt LKY = null;

		int MR;
		TElECKeyMaterial _ECKey = null;

		{
			TLInt[] oa0 = new TLInt[] {LX};
			SBMath.lCreate( oa0);
			LX = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LY};
			SBMath.lCreate( oa0);
			LY = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LA};
			SBMath.lCreate( oa0);
			LA = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LB};
			SBMath.lCreate( oa0);
			LB = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LP};
			SBMath.lCreate( oa0);
			LP = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LD};
			SBMath.lCreate( oa0);
			LD = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LDR};
			SBMath.lCreate( oa0);
			LDR = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LKX};
			SBMath.lCreate( oa0);
			LKX = oa0[0];
		}
		{
			TLInt[] oa0 = new TLInt[] {LKY};
			SBMath.lCreate( oa0);
			LKY = oa0[0];
		}

		i = -1;
		do {
			i++;
			if (FSSH2Params.KexAlgorithm == SBSSHConstants.SSH2EllipticCurvesKexTable[i]) {
				FECDHParams.CurveID = i;
				break;
			}
		} while (!(i >= 12));

		_ECKey = new TElECKeyMaterial();
		try
		{
			_ECKey.setCurve(SBSSHConstants.SSH2EllipticCurvesConversionTable[FECDHParams.CurveID]);
			// 24577 is the prime field type
			if (_ECKey.getFieldType() != 24577) 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7 - 1) >>> 3);
			else 
				qs = ((SBUtils.bufferBitCount( _ECKey.getP(), 0, (_ECKey.getP() != null) ? _ECKey.getP().length : 0) 
							+ 7) >>> 3);


			// Perform key agreement.
			// The shared secret is the X coordinate in LKX.
			{
				TLInt[] ia0 = new TLInt[] {LP};
				SBUtils.pointerToLInt( ia0, _ECKey.getP(), (_ECKey.getP() != null) ? _ECKey.getP().length : 0);
				LP = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LD};
				ia0[0] = LD;
				$ssh2KexECDHPower$1850$bufferToFieldElement( nestedVars,  FECDHParams.D, ia0, LP);
				LD = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LX};
				ia0[0] = LX;
				$ssh2KexECDHPower$1850$bufferToFieldElement( nestedVars,  QCx, ia0, LP);
				LX = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LY};
				ia0[0] = LY;
				$ssh2KexECDHPower$1850$bufferToFieldElement( nestedVars,  QCy, ia0, LP);
				LY = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LA};
				ia0[0] = LA;
				$ssh2KexECDHPower$1850$bufferToFieldElement( nestedVars,  _ECKey.getA(), ia0, LP);
				LA = ia0[0];
			}

			{
				TLInt[] ia0 = new TLInt[] {LB};
				ia0[0] = LB;
				$ssh2KexECDHPower$1850$bufferToFieldElement( nestedVars,  _ECKey.getB(), ia0, LP);
				LB = ia0[0];
			}

			if (_ECKey.getH() > 1) {
				{
					TLInt[] ia0 = new TLInt[] {LDR};
					SBMath.lCopy( ia0, LD);
					LDR = ia0[0];
				}
				for (i = 2; i <= _ECKey.getH(); i++) 
				{
					TLInt[] ia0 = new TLInt[] {LD};
					SBMath.lAdd( LD, LDR, ia0);
					LD = ia0[0];
				}
			}

			if (_ECKey.getFieldType() != 24577) 
			{
				// 24578 is the binary field type
				if (_ECKey.getFieldType() == 24578) {
					TLInt[] ia0 = new TLInt[] {LKX};
					TLInt[] ia1 = new TLInt[] {LKY};
					SBECMath.ecpf2mPExpLDA( LX, LY, LA, LB, LP, LD, ia0, ia1, 
							_ECKey.getField());
					LKX = ia0[0];
					LKY = ia1[0];
				}

			}
			else {
				TLInt[] ia0 = new TLInt[] {LKX};
				TLInt[] ia1 = new TLInt[] {LKY};
				SBECMath.ecpFpExpJA( LX, LY, LP, LA, LD, ia0, ia1, _ECKey.getField());
				LKX = ia0[0];
				LKY = ia1[0];
			}


			// Truncating K

			v0 = (qs << 1);

			byte[][] ba0 = new byte[][] {KA};
			SBUtils.setLength(ba0, v0);
			KA = ba0[0];

			{
				byte[][] ba1 = new byte[][] {KA};
				int[] ia0 = new int[] {v0};
				SBUtils.lIntToPointer( LKX, ba1, ia0
						);
				KA = ba1[0];
				v0 = ia0[0];
			}

			byte[][] ba2 = new byte[][] {FECDHParams.K};
			SBUtils.setLength(ba2, qs);
			FECDHParams.K = ba2[0];

			SBUtils.sbMove( KA, v0-qs, FECDHParams.K, 0, qs);
			MR = 0;
		}

		catch(Throwable e)
		{
			MR = 2;
		}
		finally {
			{
				Object[] oa0 = new Object[] {_ECKey};
				SBUtils.freeAndNil( oa0);
				_ECKey = (TElECKeyMaterial) oa0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LX};
				SBMath.lDestroy( ia0);
				LX = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LY};
				SBMath.lDestroy( ia0);
				LY = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LA};
				SBMath.lDestroy( ia0);
				LA = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LB};
				SBMath.lDestroy( ia0);
				LB = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LP};
				SBMath.lDestroy( ia0);
				LP = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LD};
				SBMath.lDestroy( ia0);
				LD = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LDR};
				SBMath.lDestroy( ia0);
				LDR = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LKX};
				SBMath.lDestroy( ia0);
				LKX = ia0[0];
			}
			{
				TLInt[] ia0 = new TLInt[] {LKY};
				SBMath.lDestroy( ia0);
				LKY = ia0[0];
			}

			{
				byte[][] ba0 = new byte[][] {KA};
				SBUtils.releaseArray( ba0);
				KA = ba0[0];
			}

		}

	}

	// Loads Buf into A and zero-extends it to the length of P
	public static final void $ssh2KexECDHPower$1850$bufferToFieldElement( $SBSSHServer$$_fpc_nestedvars$513 parentFrame,
			byte[] Buf, TLInt[] A, TLInt P) {
		int i = 0;

		{
			TLInt[] ia0 = new TLInt[] {A[0]};
			SBUtils.pointerToLInt( ia0, Buf);
			A[0] = ia0[0];
		}

		if (P != null) {
			for (i = A[0].Length + 1; i <= P.Length; i++) 
			{
				A[0].Digits[i - 1] = 0;
			}
			A[0].Length = P.Length;
		}

	}

	protected final void ssh2KexC25519Generate() {
		byte[] basePoint = new byte[0];

		int MR;
		int i = 0;
		int qs = 0;

		{
			byte[][] ba0 = new byte[][] {FC25519Params.PrivateKey};
			SBUtils.setLength(ba0, 32);
			FC25519Params.PrivateKey = ba0[0];
		}
		for (i = 0; i <= 31; i++) 
			FC25519Params.PrivateKey[i] = (byte) (SBRandom.sbRndGenerate(255) & 0xff);
		try
		{
			{
				byte[][] ba0 = new byte[][] {basePoint};
				SBUtils.setLength(ba0, 32);
				basePoint = ba0[0];
			}
			// Here we set basePoint (generator point)
			// Since Curve25519 is a Montgomery elliptic curve, it does not need any coordinates except X.
			basePoint[0] = (byte)9;
			for (i = 1; i <= 31; i++) 
				basePoint[i] = (byte) 0;

			// Using basePoint to get the public key
			{
				byte[][] ba0 = new byte[][] {FC25519Params.PublicKey};
				SBUtils.setLength(ba0, 32);
				FC25519Params.PublicKey = ba0[0];
			}
			SBECMath.cryptoScalarMult( FC25519Params.PrivateKey, basePoint, FC25519Params.PublicKey);
			MR = 0;
		}

		finally {
			{
				byte[][] ba0 = new byte[][] {basePoint};
				SBUtils.releaseArray( ba0);
				basePoint = ba0[0];
			}
		}

	}

	protected final void ssh2KexC25519Power( byte[] QC) {

		{
			byte[][] ba0 = new byte[][] {FC25519Params.K};
			SBUtils.setLength(ba0, 32);
			FC25519Params.K = ba0[0];
		}
		// K = PrivateKey * (peer's public key), the shared secret
		SBECMath.cryptoScalarMult( FC25519Params.PrivateKey, QC, FC25519Params.K);

	}

	protected final void ssh2KexGexDHGroupGenerate() {
		TLInt l = null;
		{
			TLInt[] ia0 = new TLInt[] {l};
			SBMath.lCreate( ia0);
			l = ia0[0];
		}
		{
			TLInt[] ia0 = new TLInt[] {FDHParams.Q};
			SBMath.lSub( FDHParams.P, l, ia0);
			FDHParams.Q = ia0[0];
		}
		{
			TLInt[] ia0 = new TLInt[] {FDHParams.Q};
			SBMath.lShr( ia0);
			FDHParams.Q = ia0[0];
		}
		{
			TLInt[] ia0 = new TLInt[] {l};
			SBMath.lDestroy( ia0);
			l = ia0[0];
		}
		generateDHX();
		// E = (G^X) mod P
		{
			TLInt[] ia0 = new TLInt[] {FDHParams.E};
			SBMath.lmModPower( FDHParams.G, FDHParams.X, FDHParams.P, ia0, 
					new TSBMathProgressFunc(), null, false);
			FDHParams.E = ia0[0];
		}

	}

	protected final void generateDHX() {
		// Random X of the same length as P
		SBRandom.sbRndGenerateLInt( FDHParams.X, FDHParams.P.Length);
	}

	protected final int ssh2GetKexByName( String KexStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2KexStrings[i], KexStr) == 0) 
				return i;
		} while (!(i >= 19));
		return -1;

	}

	protected final int ssh2GetEncryptionAlgorithmByName( String EncStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2CipherStrings[i], EncStr) == 0) 
				return i;
		} while (!(i >= 36));
		return -1;

	}

	protected final int ssh2GetPublicKeyAlgorithmByName( String PubStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2PublicStrings[i], PubStr) == 0) 
				return i;
		} while (!(i >= 20));
		return -1;

	}

	protected final int ssh2GetMacAlgorithmByName( String MacStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2MacStrings[i], MacStr) == 0) 
				return i;
		} while (!(i >= 18));
		return -1;

	}

	protected final int ssh2GetCompressionAlgorithmByName( String CompStr) {

		int i = 0;

		i = -1;
		do
		{
			i++;
			if (SBUtils.compareStr(SBSSHConstants.SSH2CompStrings[i], CompStr) == 0) 
				return i;
		} while (!(i >= 2));
		return -1;

	}

}
