package ObnoRix.PKI;

/**
 * How the functions of a PKCS#11 module are found: automatically, through C_GetFunctionList, or by their exported names.
 */
public enum TSBPKCS11ProcAccess
{
	ppaAuto,
	ppaAutoRelaxed,
	ppaGetFunctionList,
	ppaGetProcAddress;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
