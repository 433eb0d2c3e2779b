/*
 * Declares the token calls: finding and opening a token by pid, PIN levels, data memory, keys,
 * HMAC, RSA and triple-DES, time and count licences, and remote updates. TokenTest calls OpenToken
 * before every other call, then Verify with 0 for the user PIN or 1 for the SO PIN to unlock the
 * guarded calls. Callers allocate every output array at its final size, for example 8 bytes for
 * GenPid and GetSN.
 */
package SeldeVia;

/** The token calls; results come back in the arrays passed in, failures as RTException. */
public interface IET299
{
	/**
	 * flags[0] receives how many tokens match the pid; TokenTest expects 1.
	 */
	void FindToken(byte[] buf,int[] flags);
	void OpenToken(byte[] pin,int flags);
	void CloseToken();
	void Read(int offset,int len,byte[] buf);
	void Write(int offset,int len,byte[] buf);
	void GenRandom(byte[] buf);
	void MD5HMAC(int keyNum,byte[] buf,int len,byte[] result);
	void Verify(int bSO,byte[] pin);
	void ChangeUserPIN(byte[] oldpin,byte[] newpin);
	void ResetSecurityState();
	void SoftMD5HMAC(byte[] bufKey,int lenKey,byte[] buf,int len,byte[] bufSoKey,byte[] result);
	void GenPid(byte[] buf,int len,byte[] result);
	void GenSoPIN(byte[] buf,int len,byte[] result);
	void ResetPIN(byte[] newuserpin);
	void SetKey(int keyNum,byte[] keybuf);
	void GetSN(byte[] buf);
	void SetupToken(int lenPublic,int lenPrivate,int oldpuk,int newpuk);
	void TurnOnLED();
	void TurnOffLED();
	void SetKeyEx(int keyNum,int keyType,byte[] buf);
	/**
	 * len[0] receives the serial's length, so callers read only that many bytes of snbuf.
	 */
	void GetSNEx(byte[] snbuf,int[] len);
	void SetSNEx(byte[] snbuf,int len);
	void RSAGenKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
	void RSASetKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
	void RSASetUpdateKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
	/**
	 * len is an in/out one-element array: in TokenTest 7 goes in, and after RSAPrivateEncrypt it
	 * holds 128.
	 */
	void RSAPublicEncrypt(byte[] buf,int[] len,int nSecType);
	void RSAPublicDecrypt(byte[] buf,int[] len,int nSecType);
	void RSAPrivateEncrypt(byte[] buf,int[] len,int nSecType);
	void RSAPrivateDecrypt(byte[] buf,int[] len,int nSecType);
	void TDesEncrypt(int keyNum,byte[] buf,int bufLen);
	void TDesDecrypt(int keyNum,byte[] buf,int bufLen);
	void SetTimeLicense(int t0,int t1,byte[] buf);
	void GetTimeLicense(int flag,int[] t1,byte[] buf);
	void StartTimeUnit(int t0);
	void StopTimeUnit(int t0);
	void AdjustTimer(byte[] buf);
	void SetCountLicense(int num,int t0,byte c1);
	void GetCountLicense(int num,int[] t0,byte[] buf);
	void GenRemoteUpdateFile(byte[] buf,int flags);
	void CheckUpdateFile(byte[] buf,int flags);
	void RemoteUpdate(byte[] buf,int flags);
	void GetVersion(short[] ver);
}
