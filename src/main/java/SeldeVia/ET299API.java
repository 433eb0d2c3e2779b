/*
 * ET299API binds Java methods to a native library named JET299ai20. The constructor first looks
 * for libJET299ai20.so in the directory that getInstallPath derives from this class's own resource
 * URL, and otherwise falls back to the JVM library search path. It then calls the native
 * LoadLibrary. finalize calls FreeLibrary only while bInit is 1. convertSeparator turns the
 * derived path into the platform's separator style. Thrown1 and Thrown2 are public methods that
 * throw RTException.
 */
package SeldeVia;

import java.io.File;
import java.net.URLDecoder;

public class ET299API 
{
    public ET299API()
    {
    	try 
    	{
            // If getInstallPath fails and returns "", this becomes "/libJET299ai20.so", which is a
            // lookup at the filesystem root.
            String strLibraryPath = getInstallPath().concat("/libJET299ai20.so");
            File file = new File(strLibraryPath);
            // System.loadLibrary maps "JET299ai20" to the platform file name, which is
            // libJET299ai20.so on Linux, and searches java.library.path.
            if(file.exists())
                System.load(strLibraryPath);
            else
                System.loadLibrary("JET299ai20");
    	}
    	catch (UnsatisfiedLinkError e)
    	{
    		// Only UnsatisfiedLinkError is caught here, so construction continues and LoadLibrary
    		// below runs outside this try.
    		e.printStackTrace();
    	}
    	// bInit is cleared before LoadLibrary runs, so FreeLibrary in finalize is reached only if
    	// the flag is later set to 1. No Java code here sets it to 1.
    	bInit = 0;
    	LoadLibrary();
    }
    
    public void finalize()
    {
    	if(bInit == 1)
    	{
    		// The flag is reset before FreeLibrary, so a repeated finalize call does not free the
    		// library twice.
    		bInit = 0;
    		FreeLibrary();
    	}
    }

    
    /**
     * Both methods always throw RTException, one with an error number and message and one with
     * just the number.
     */
    public void Thrown1(int ei,String em)
    {
    	throw new RTException(ei,em);
    }
    public void Thrown2(int ei)
    {
    	throw new RTException(ei);
    }
    
    private native void LoadLibrary();
    private native void FreeLibrary();
    public native void FindToken(byte[] buf,int[] flags);
    public native void OpenToken(byte[] pin,int flags);
    public native void CloseToken();
    public native void Read(int offset,int len,byte[] buf);
    public native void Write(int offset,int len,byte[] buf);
    public native void GenRandom(byte[] buf);
    public native void MD5HMAC(int keyNum,byte[] buf,int len,byte[] result);
    public native void Verify(int bSO,byte[] pin);
    public native void ChangeUserPIN(byte[] oldpin,byte[] newpin);
    public native void ResetSecurityState();
    public native void SoftMD5HMAC(byte[] bufKey,int lenKey,byte[] buf,int len,byte[] bufSoKey,byte[] result);
    public native void GenPid(byte[] buf,int len,byte[] result);
    public native void GenSoPIN(byte[] buf,int len,byte[] result);
    public native void ResetPIN(byte[] newuserpin);
    public native void SetKey(int keyNum,byte[] keybuf);
    public native void GetPid(int[] pid);
    public native void GetSN(byte[] buf);
    public native void SetupToken(int lenPublic,int lenPrivate,int oldpuk,int newpuk);
    public native void TurnOnLED();
    public native void TurnOffLED();
    public native void SetKeyEx(int keyNum,int keyType,byte[] buf);
    public native void GetSNEx(byte[] snbuf,int[] len);
    public native void SetSNEx(byte[] snbuf,int len);
    public native void RSAGenKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
    public native void RSASetKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
    public native void RSASetUpdateKey(int keyNum,byte[] bufRSAPublicKey,byte[] bufRSAPrivateKey);
    public native void RSAPublicEncrypt(byte[] buf,int[] len,int nSecType);
    public native void RSAPublicDecrypt(byte[] buf,int[] len,int nSecType);
    public native void RSAPrivateEncrypt(byte[] buf,int[] len,int nSecType);
    public native void RSAPrivateDecrypt(byte[] buf,int[] len,int nSecType);
    public native void TDesEncrypt(int keyNum,byte[] buf,int bufLen);
    public native void TDesDecrypt(int keyNum,byte[] buf,int bufLen);
    public native void SetTimeLicense(int t0,int t1,byte[] buf);
    public native void GetTimeLicense(int flag,int[] t1,byte[] buf);
    public native void StartTimeUnit(int t0);
    public native void StopTimeUnit(int t0);
    public native void AdjustTimer(byte[] buf);
    public native void SetCountLicense(int num,int t0,byte c1);
    public native void GetCountLicense(int num,int[] t0,byte[] buf);
    public native void GenRemoteUpdateFile(byte[] buf,int flags);
    public native void CheckUpdateFile(byte[] buf,int flags);
    public native void RemoteUpdate(byte[] buf,int flags);
    public native void GetVersion(short[] ver);
    
    public String getInstallPath()
    {
        try 
        {
            // The simple name, for example "ET299API.class", is resolved by getResource relative
            // to this class's package.
            String className = this.getClass().getName();
            int pos = className.lastIndexOf('.');
            className = className.substring(pos + 1);
            className += ".class";
            String fileName = getClass().getResource(className).toString(); 
            // keep literal '+' from being decoded into a space
            fileName = fileName.replace("+", "<*^*>");
            fileName = URLDecoder.decode(fileName,"UTF-8");
            fileName = fileName.replace("<*^*>", "+");
            // If "file:/" is absent, pos stays -1 and substring(-1) throws. The catch then returns
            // "".
            pos = fileName.indexOf("file:/");
            // Adding 5 rather than 6 keeps the leading '/'. Example:
            // "file:/opt/app/SeldeVia/ET299API.class" becomes "/opt/app/SeldeVia/ET299API.class",
            // then "/opt/app/".
            if(pos >= 0)
                pos += 5;
            fileName = fileName.substring(pos);
            pos = fileName.lastIndexOf("/SeldeVia");
            if(pos > 0)
                fileName = fileName.substring(0,pos + 1);
            // Jar example: "jar:file:/opt/app/lib.jar!/SeldeVia/ET299API.class" is first cut to
            // "/opt/app/lib.jar!/SeldeVia/ET299API.class" and then to "/opt/app/lib.jar!/".
            // substring(0,pos-1) gives "/opt/app/li", and the cut after the last '/' gives
            // "/opt/app/".
            pos = fileName.lastIndexOf(".jar!/");
            if(pos > 0)
            {
                fileName = fileName.substring(0,pos - 1);
                pos = fileName.lastIndexOf("/");
                if(pos > 0)
                    fileName = fileName.substring(0,pos + 1);
            }
            // On Windows, "/C:/app/" becomes "\C:\app\".
            return convertSeparator(fileName);
        } 
        catch (Exception e) 
        {
            return "";
        }
    }
    
    public static String convertSeparator(String str)
    {
        // Only "\" and "/" separators are handled. In every other case, and when nothing needs
        // replacing, the input string is returned unchanged.
        if(File.separator.equals("\\"))
        {
            if (str.indexOf("/") >= 0)
                return str.replace('/', File.separatorChar);
        }
        else if(File.separator.equals("/"))
        {
            if(str.indexOf("\\") >= 0)
                return str.replace('\\', File.separatorChar);
        }
        return str;
    }
    
    private int hCtx;
    /**
     * finalize treats 1 as meaning the library is held. The Java code here only ever assigns 0.
     */
    private int bInit;
};
