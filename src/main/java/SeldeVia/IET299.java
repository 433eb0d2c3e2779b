package SeldeVia;

/**
 * The token calls that CET299 implements. None returns a value: results come back through the
 * arrays passed in, and a failure is thrown as RTException.
 */
public interface IET299
{
	public void FindToken(byte[] buf,int[] flags);
	public void OpenToken(byte[] pin,int flags);
	public void CloseToken();
	public void Read(int offset,int len,byte[] buf);
	public void Write(int offset,int len,byte[] buf);
	public void GenRandom(byte[] buf);
	public void MD5HMAC(int keyNum,byte[] buf,int len,byte[] result);
	public void Verify(int bSO,byte[] pin);
	public void ChangeUserPIN(byte[] oldpin,byte[] newpin);
	public void ResetSecurityState();
	public void SoftMD5HMAC(byte[] bufKey,int lenKey,byte[] buf,int len,byte[] bufSoKey,byte[] result);
	public void GenPid(byte[] buf,int len,byte[] result);
	public void GenSoPIN(byte[] buf,int len,byte[] result);
	public void ResetPIN(byte[] newuserpin);
	public void SetKey(int keyNum,byte[] keybuf);
	public void GetSN(byte[] buf);
	public void SetupToken(int lenPublic,int lenPrivate,int oldpuk,int newpuk);
	public void TurnOnLED();
	public void TurnOffLED();
	public void SetKeyEx(int keyNum,int keyType,byte[] buf);
	public void GetSNEx(byte[] snbuf,int[] len);
	public void SetSNEx(byte[] snbuf,int len);
	public void RSAGenKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
	public void RSASetKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
	public void RSASetUpdateKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
	public void RSAPublicEncrypt(byte[] buf,int[] len,int nSecType);
	public void RSAPublicDecrypt(byte[] buf,int[] len,int nSecType);
	public void RSAPrivateEncrypt(byte[] buf,int[] len,int nSecType);
	public void RSAPrivateDecrypt(byte[] buf,int[] len,int nSecType);
	public void TDesEncrypt(int keyNum,byte[] buf,int bufLen);
	public void TDesDecrypt(int keyNum,byte[] buf,int bufLen);
	public void SetTimeLicense(int t0,int t1,byte[] buf);
	public void GetTimeLicense(int flag,int[] t1,byte[] buf);
	public void StartTimeUnit(int t0);
	public void StopTimeUnit(int t0);
	public void AdjustTimer(byte[] buf);
	public void SetCountLicense(int num,int t0,byte c1);
	public void GetCountLicense(int num,int[] t0,byte[] buf);
	public void GenRemoteUpdateFile(byte[] buf,int flags);
	public void CheckUpdateFile(byte[] buf,int flags);
	public void RemoteUpdate(byte[] buf,int flags);
	public void GetVersion(short[] ver);
}
