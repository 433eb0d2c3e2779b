/*
 * CET299 implements IET299 by forwarding every call, with its arguments unchanged, to one ET299API
 * object that it creates in its constructor. Building a CET299 therefore loads the native library
 * as a side effect. Results come back through the array arguments (byte[], int[], short[]), which
 * the callee fills in place, because Java passes primitives by value. This class adds no checks,
 * state or ordering of its own, so any ordering between calls, such as opening a token before
 * reading it, is left to the callee.
 */
package SeldeVia;

public class CET299 implements IET299
{
	/**
	 * The one delegate shared by all methods; it is set once in the constructor and never
	 * replaced.
	 */
	private ET299API ET299 = null;
	public CET299()
	{
		// ET299API's constructor loads the shared library and then calls its native LoadLibrary. A
		// link failure during loading is only printed there, so a CET299 can still be built and
		// fail later, on its first native call.
		ET299 = new ET299API();
	}
	/**
	 * flags is an int[] rather than an int so that the callee can write a value back into
	 * flags[0]. The same pattern applies to the other int[] and short[] parameters below.
	 */
	public void FindToken(byte[] buf,int[] flags)
	{
		ET299.FindToken(buf,flags);
	}
	public void OpenToken(byte[] pin,int flags)
	{
		ET299.OpenToken(pin,flags);
	}
	public void CloseToken() 
	{
		ET299.CloseToken();
	}
	/**
	 * offset, len and buf pass through unchecked, so a len larger than buf.length is left to the
	 * native side. Write has the same contract in the opposite direction.
	 */
	public void Read(int offset,int len,byte[] buf) 
	{
		ET299.Read(offset, len, buf);
	}
	public void Write(int offset,int len,byte[] buf) 
	{
		ET299.Write(offset, len, buf);
	}
	public void GenRandom(byte[] buf) 
	{
		ET299.GenRandom(buf);
	}
	/**
	 * result is an output buffer; the caller must allocate it at whatever size the native side
	 * writes.
	 */
	public void MD5HMAC(int keyNum,byte[] buf,int len,byte[] result)
	{
		ET299.MD5HMAC(keyNum, buf, len, result);
	}
	public void Verify(int bSO,byte[] pin)
	{
		ET299.Verify(bSO, pin);
	}
	public void ChangeUserPIN(byte[] oldpin,byte[] newpin)
	{
		ET299.ChangeUserPIN(oldpin, newpin);
	}
	public void ResetSecurityState()
	{
		ET299.ResetSecurityState();
	}
	/**
	 * The key length and data length are passed separately from their buffers, so they can be
	 * smaller than the arrays.
	 */
	public void SoftMD5HMAC(byte[] bufKey,int lenKey,byte[] buf,int len,byte[] bufSoKey,byte[] result)
	{
		ET299.SoftMD5HMAC(bufKey, lenKey, buf, len, bufSoKey, result);
	}
    public void GenPid(byte[] buf,int len,byte[] result)
    {
    	ET299.GenPid(buf,len,result);
    }
    public void GenSoPIN(byte[] buf,int len,byte[] result)
    {
    	ET299.GenSoPIN(buf,len,result);
    }
    public void ResetPIN(byte[] newuserpin)
    {
    	ET299.ResetPIN(newuserpin);
    }
    public void SetKey(int keyNum,byte[] keybuf)
    {
    	ET299.SetKey(keyNum, keybuf);
    }
    public void GetSN(byte[] buf)
    {
    	ET299.GetSN(buf);
    }
    public void SetupToken(int lenPublic,int lenPrivate,int oldpuk,int newpuk)
    {
    	ET299.SetupToken(lenPublic,lenPrivate,oldpuk,newpuk);
    }
    public void TurnOnLED()
    {
    	ET299.TurnOnLED();
    }
    public void TurnOffLED()
    {
    	ET299.TurnOffLED();
    }
    public void SetKeyEx(int keyNum,int keyType,byte[] buf)
    {
    	ET299.SetKeyEx(keyNum, keyType, buf);
    }
    /**
     * The serial number is written into snbuf, and its length comes back in len[0].
     */
    public void GetSNEx(byte[] snbuf,int[] len)
    {
    	ET299.GetSNEx(snbuf, len);
    }
    public void SetSNEx(byte[] snbuf,int len)
    {
    	ET299.SetSNEx(snbuf, len);
    }
    public void RSAGenKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey)
    {
    	ET299.RSAGenKey(keyNum, bufRSAPublicKey, bufRSAPrivateKey);
    }
    public void RSASetKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey)
    {
    	ET299.RSASetKey(keyNum, bufRSAPublicKey, bufRSAPrivateKey);
    }
    public void RSASetUpdateKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey)
    {
    	ET299.RSASetUpdateKey(keyNum, bufRSAPublicKey, bufRSAPrivateKey);
    }
    /**
     * len is an int[] so that one slot can carry the input length in and the output length out.
     * The buffer is transformed in place. The other three RSA methods follow the same shape.
     */
    public void RSAPublicEncrypt(byte[] buf,int[] len,int nSecType)
    {
    	ET299.RSAPublicEncrypt(buf, len, nSecType);
    }
    public void RSAPublicDecrypt(byte[] buf,int[] len,int nSecType)
    {
    	ET299.RSAPublicDecrypt(buf, len, nSecType);
    }
    public void RSAPrivateEncrypt(byte[] buf,int[] len,int nSecType)
    {
    	ET299.RSAPrivateEncrypt(buf, len, nSecType);
    }
    public void RSAPrivateDecrypt(byte[] buf,int[] len,int nSecType)
    {
    	ET299.RSAPrivateDecrypt(buf, len, nSecType);
    }
    /**
     * bufLen is forwarded unchanged; the buffer is processed in place.
     */
    public void TDesEncrypt(int keyNum,byte[] buf,int bufLen)
    {
    	ET299.TDesEncrypt(keyNum, buf, bufLen);
    }
    public void TDesDecrypt(int keyNum,byte[] buf,int bufLen)
    {
    	ET299.TDesDecrypt(keyNum, buf, bufLen);
    }
    public void SetTimeLicense(int t0,int t1,byte[] buf)
    {
    	ET299.SetTimeLicense(t0, t1, buf);
    }
    /**
     * t1 is written back through t1[0], alongside the byte output in buf.
     */
    public void GetTimeLicense(int flag,int[] t1,byte[] buf)
    {
    	ET299.GetTimeLicense(flag, t1, buf);
    }
    public void StartTimeUnit(int t0)
    {
    	ET299.StartTimeUnit(t0);
    }
    public void StopTimeUnit(int t0)
    {
    	ET299.StopTimeUnit(t0);
    }
    public void AdjustTimer(byte[] buf)
    {
    	ET299.AdjustTimer(buf);
    }
    public void SetCountLicense(int num,int t0,byte c1)
    {
    	ET299.SetCountLicense(num, t0, c1);
    }
    /**
     * Like GetTimeLicense, this returns a count through t0[0] and bytes through buf.
     */
    public void GetCountLicense(int num,int[] t0,byte[] buf)
    {
    	ET299.GetCountLicense(num, t0, buf);
    }
    public void GenRemoteUpdateFile(byte[] buf,int flags)
    {
    	ET299.GenRemoteUpdateFile(buf,flags);
    }
    public void CheckUpdateFile(byte[] buf,int flags)
    {
    	ET299.CheckUpdateFile(buf, flags);
    }
	public void RemoteUpdate(byte[] buf,int flags)
	{
		ET299.RemoteUpdate(buf, flags);
	}
	/**
	 * The version is returned through the short array ver.
	 */
	public void GetVersion(short[] ver)
	{
		ET299.GetVersion(ver);
	}
};
