/*
 * Runs CET299 and ET299API against the token file named by TOKEN_FILE. The file is deleted before
 * each test, so every test starts from a blank token. All tests share the pid and SO PIN derived
 * from "seed". open() reaches a PIN level and fails() asserts the RTException code.
 */
package SeldeVia;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

public class TokenTest
{
	private CET299 t;
	private byte[] pid = new byte[8], so = new byte[16];

	@Before
	public void blank()
	{
		// Deleting the file resets every PIN, key and licence, so tests stay independent.
		new File(System.getenv("TOKEN_FILE")).delete();
		t = new CET299();
		t.GenPid(bytes("seed"),4,pid);
		t.GenSoPIN(bytes("seed"),4,so);
	}

	static byte[] bytes(String s)
	{
		return s.getBytes();
	}

	/** level: 0 no PIN, 1 the user's, 2 the SO's */
	private void open(int level)
	{
		t.OpenToken(pid,0);
		if(level > 0)
			t.Verify(level - 1,level == 1 ? bytes("1234") : so);
	}

	static void fails(int code,Runnable call)
	{
		try
		{
			call.run();
			fail();
		}
		catch (RTException e)
		{
			assertEquals(code,e.getCode());
		}
	}

	@Test
	public void loadsFromInstallPath()
	{
		ET299API api = new ET299API();
		assertTrue(new File(api.getInstallPath(),"libJET299ai20.so").exists());
		api.OpenToken(pid,0);
		api.finalize();
		// Once finalize has run, calls fail with code 2.
		fails(2,() -> api.CloseToken());
	}

	@Test
	public void findOpenCloseByPid()
	{
		ET299API api = new ET299API();
		int[] count = new int[1];
		api.FindToken(pid,count);
		assertEquals(1,count[0]);
		api.OpenToken(pid,0);
		api.GetPid(count);
		// Parsing as long and then casting lets pids of 80000000 or more wrap, for example
		// FE4C0F30 becomes -28569808, where Integer.parseInt would throw.
		assertEquals((int)Long.parseLong(new String(pid),16),count[0]);
		api.CloseToken();
		fails(1,() -> api.FindToken(bytes("00000000"),count));
	}

	@Test
	public void pidAndSoPinFromSeed()
	{
		// MD5("seed") is FE4C0F30AA359C41D9F9A5F69C8C4192
		assertEquals("FE4C0F30",new String(pid));
		assertEquals("D9F9A5F69C8C4192",new String(so));
	}

	@Test
	public void pins()
	{
		open(0);
		fails(3,() -> t.Verify(0,bytes("0000")));
		t.ChangeUserPIN(bytes("1234"),bytes("5678"));
		t.Verify(0,bytes("5678"));
		// User level cannot reset the PIN, code 4; that needs the SO level.
		fails(4,() -> t.ResetPIN(bytes("1234")));
		open(2);
		t.ResetPIN(bytes("4321"));
		t.ResetSecurityState();
		// ResetSecurityState drops back below SO level, so the reset fails again.
		fails(4,() -> t.ResetPIN(bytes("1234")));
		t.Verify(0,bytes("4321"));
	}

	@Test
	public void identityAndSetup()
	{
		byte[] sn = new byte[8], snx = new byte[32];
		open(2);
		t.SetSNEx(bytes("SN-42"),5);
		// Old value 5 is rejected with code 3; the blank token accepts 0.
		fails(3,() -> t.SetupToken(100,200,5,1));
		t.SetupToken(100,200,0,7);
		open(0);
		t.GetSN(sn);
		assertFalse(Arrays.equals(sn,new byte[8]));
		int[] len = new int[1];
		t.GetSNEx(snx,len);
		assertEquals("SN-42",new String(snx,0,len[0]));
		// 20 bytes from offset 290 reach 310, past the 100 + 200 just set up, so code 5.
		fails(5,() -> t.Read(290,20,snx));
		short[] ver = new short[2];
		t.GetVersion(ver);
		assertArrayEquals(new short[] {1,0},ver);
		t.TurnOnLED();
		t.TurnOffLED();
	}

	@Test
	public void dataMemoryZones()
	{
		open(1);
		byte[] buf = new byte[6];
		t.Write(0,5,bytes("hello"));
		t.Write(600,6,bytes("secret"));
		t.ResetSecurityState();
		t.Read(0,5,buf);
		assertEquals("hello",new String(buf,0,5));
		// Offset 600 needs the user PIN, which ResetSecurityState dropped, so code 4.
		fails(4,() -> t.Read(600,6,buf));
		// 1020 + 6 passes the end, so code 5 comes back even without a PIN.
		fails(5,() -> t.Read(1020,6,buf));
		t.Verify(0,bytes("1234"));
		t.Read(600,6,buf);
		assertEquals("secret",new String(buf));
	}

	@Test
	public void randomFillsBuffer()
	{
		open(0);
		byte[] a = new byte[32];
		t.GenRandom(a);
		assertFalse(Arrays.equals(a,new byte[32]));
	}

	@Test
	public void hmacOnTokenEqualsSoftware()
	{
		open(2);
		byte[] data = bytes("data"), soKey = new byte[64], soft = new byte[16], hard = new byte[16];
		// The 100-byte key is longer than MD5's 64-byte HMAC block, so it covers the path where
		// the key is hashed first.
		byte[][] keys = {bytes("short"),new byte[100]};
		String[] hmacs = {"8579A97B742F24606E1E17551E6A796F","DDED5F08D000F5AA73B184D8BC16E8B5"};
		for(int i = 0; i < 2; i++)
		{
			t.SoftMD5HMAC(keys[i],keys[i].length,data,4,soKey,soft);
			assertEquals(hmacs[i],String.format("%032X",new BigInteger(1,soft)));
			// soKey, the 64-byte key SoftMD5HMAC filled, becomes key 1, so the token's MD5HMAC
			// must give the same 16 bytes.
			t.SetKey(1,soKey);
			t.MD5HMAC(1,data,4,hard);
			assertArrayEquals(soft,hard);
		}
	}

	@Test
	public void rsaRoundTrips()
	{
		open(2);
		byte[] pub = new byte[128], priv = new byte[128], buf = Arrays.copyOf(bytes("message"),128);
		int[] len = {7};
		t.RSAGenKey(0,pub,priv);
		t.RSASetKey(5,pub,priv);
		t.RSAPublicEncrypt(buf,len,0);
		t.RSAPrivateDecrypt(buf,len,5);
		t.RSAPrivateEncrypt(buf,len,5);
		// The private-key result fills the whole 128-byte buffer.
		assertEquals(128,len[0]);
		t.RSAPublicDecrypt(buf,len,0);
		assertEquals("message",new String(buf,0,len[0]));
	}

	@Test
	public void tripleDesEcb()
	{
		open(2);
		byte[] key = bytes("0123456789abcdef"), buf = bytes("8 bytes!8 bytes!");
		t.SetKeyEx(3,1,key);
		t.TDesEncrypt(3,buf,16);
		// Both 8-byte plaintext halves are the same, so in ECB the two cipher blocks are the same
		// too.
		assertEquals("3C8B5E6873AD7E0B3C8B5E6873AD7E0B",String.format("%032X",new BigInteger(1,buf)));
		t.TDesDecrypt(3,buf,16);
		assertEquals("8 bytes!8 bytes!",new String(buf));
		// 15 is not a multiple of the 8-byte block, so code 5; key type 2 and key number 8 are
		// rejected the same way.
		fails(5,() -> t.TDesEncrypt(3,buf,15));
		fails(5,() -> t.SetKeyEx(3,2,key));
		fails(5,() -> t.SetKeyEx(8,1,key));
	}

	static byte[] bigEndian(long v)
	{
		// Keeps the low 32 bits, big-endian: 0x12345678 becomes 12 34 56 78.
		return ByteBuffer.allocate(4).putInt((int)v).array();
	}

	@Test
	public void timeLicence()
	{
		open(2);
		fails(6,() -> t.StartTimeUnit(1));
		long clock = System.currentTimeMillis() / 1000;
		int[] left = new int[1];
		byte[] expiry = new byte[4];
		t.SetTimeLicense(1,1000,bigEndian(clock + 50));
		t.StartTimeUnit(1);
		t.AdjustTimer(bigEndian(clock + 40));
		t.StopTimeUnit(1);
		t.GetTimeLicense(1,left,expiry);
		// 1000 units less the 40 seconds advanced gives 960; the delta of 2 absorbs seconds that
		// pass during the test.
		assertEquals(960,left[0],2);
		t.AdjustTimer(bigEndian(clock + 60));
		// Moving the clock to 60 passes the expiry at 50, so starting fails with code 6.
		fails(6,() -> t.StartTimeUnit(1));
	}

	@Test
	public void countLicence()
	{
		open(2);
		int[] left = new int[1];
		byte[] c1 = new byte[1];
		t.SetCountLicense(2,2,(byte)1);
		t.GetCountLicense(2,left,c1);
		t.GetCountLicense(2,left,c1);
		// A count of 2 is used up by two reads; c1 still reads back 1.
		assertEquals(0,left[0]);
		assertEquals(1,c1[0]);
		fails(6,() -> t.GetCountLicense(2,left,c1));
	}

	@Test
	public void remoteUpdate()
	{
		open(2);
		byte[] pub = new byte[128], priv = new byte[128], file = new byte[4 + 5 + 128], buf = new byte[5];
		t.RSAGenKey(0,pub,priv);
		t.RSASetUpdateKey(4,pub,priv);
		// The header's bytes 1 and 3 give offset 20 and length 5, matching Read(20,5), followed by
		// the 5 data bytes and 128 bytes for the signature.
		file[1] = 20;
		file[3] = 5;
		System.arraycopy(bytes("fresh"),0,file,4,5);
		t.GenRemoteUpdateFile(file,4);
		open(0);
		t.CheckUpdateFile(file,4);
		t.RemoteUpdate(file,4);
		t.Read(20,5,buf);
		assertEquals("fresh",new String(buf));
		// Changing one data byte breaks the check, code 7.
		file[5]++;
		fails(7,() -> t.CheckUpdateFile(file,4));
	}
}
