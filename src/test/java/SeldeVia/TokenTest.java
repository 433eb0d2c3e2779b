package SeldeVia;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import org.junit.Before;
import org.junit.Test;

public class TokenTest
{
	private CET299 t;
	private byte[] pid = new byte[8];

	@Before
	public void blank()
	{
		new File(System.getenv("TOKEN_FILE")).delete();
		t = new CET299();
		t.GenPid("seed".getBytes(),4,pid);
	}

	/** opens the token and verifies nothing (0), the user PIN (1) or the SO PIN (2) */
	private void open(int level)
	{
		t.OpenToken(pid,0);
		byte[] so = new byte[16];
		t.GenSoPIN("seed".getBytes(),4,so);
		if(level > 0)
			t.Verify(level - 1,level == 1 ? "1234".getBytes() : so);
	}

	static void fails(int code,Runnable call)
	{
		try
		{
			call.run();
			fail("no RTException");
		}
		catch (RTException e)
		{
			assertEquals(code,e.getCode());
		}
	}

	@Test
	public void loadsFromInstallPath() throws Exception
	{
		ET299API api = new ET299API();
		Field bInit = ET299API.class.getDeclaredField("bInit");
		bInit.setAccessible(true);
		assertEquals(1,bInit.getInt(api));
		assertTrue(new File(api.getInstallPath(),"libJET299ai20.so").exists());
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
		assertEquals((int)Long.parseLong(new String(pid),16),count[0]);
		api.CloseToken();
		fails(2,() -> api.GetPid(count));
		fails(1,() -> api.OpenToken(pid,1));
		fails(1,() -> api.FindToken("00000000".getBytes(),count));
	}

	@Test
	public void pidAndSoPinFromSeed() throws Exception
	{
		byte[] md = MessageDigest.getInstance("MD5").digest("seed".getBytes());
		byte[] so = new byte[16];
		t.GenSoPIN("seed".getBytes(),4,so);
		String hex = String.format("%032X",new java.math.BigInteger(1,md));
		assertEquals(hex.substring(0,8),new String(pid));
		assertEquals(hex.substring(16),new String(so));
	}

	@Test
	public void pins()
	{
		open(0);
		fails(3,() -> t.Verify(0,"0000".getBytes()));
		fails(3,() -> t.Verify(1,"1234".getBytes()));
		t.ChangeUserPIN("1234".getBytes(),"5678".getBytes());
		fails(3,() -> t.ChangeUserPIN("1234".getBytes(),"9999".getBytes()));
		t.Verify(0,"5678".getBytes());
		fails(4,() -> t.ResetPIN("1234".getBytes()));
		open(2);
		t.ResetPIN("4321".getBytes());
		t.ResetSecurityState();
		fails(4,() -> t.Write(0,1,new byte[1]));
		t.Verify(0,"4321".getBytes());
		t.Write(0,1,new byte[1]);
	}

	@Test
	public void identityAndSetup()
	{
		open(1);
		byte[] sn = new byte[8];
		t.GetSN(sn);
		fails(4,() -> t.SetSNEx(new byte[4],4));
		open(2);
		t.SetSNEx("SN-0042".getBytes(),7);
		fails(3,() -> t.SetupToken(100,200,5,1));
		fails(5,() -> t.SetupToken(600,600,0,1));
		t.SetupToken(100,200,0,7);
		t = new CET299();
		open(1);
		byte[] again = new byte[8];
		t.GetSN(again);
		assertArrayEquals(sn,again);
		byte[] snx = new byte[32];
		int[] len = new int[1];
		t.GetSNEx(snx,len);
		assertEquals("SN-0042",new String(snx,0,len[0]));
		fails(5,() -> t.Read(290,20,new byte[20]));
		short[] ver = new short[2];
		t.GetVersion(ver);
		assertArrayEquals(new short[] {1,0},ver);
		t.TurnOnLED();
		t.TurnOffLED();
	}

	@Test
	public void dataMemoryZones()
	{
		open(0);
		fails(4,() -> t.Write(0,5,"hello".getBytes()));
		t.Verify(0,"1234".getBytes());
		t.Write(0,5,"hello".getBytes());
		t.Write(600,6,"secret".getBytes());
		t.ResetSecurityState();
		byte[] buf = new byte[6];
		t.Read(0,5,buf);
		assertEquals("hello",new String(buf,0,5));
		fails(4,() -> t.Read(600,6,buf));
		fails(5,() -> t.Read(1020,6,buf));
		t.Verify(0,"1234".getBytes());
		t.Read(600,6,buf);
		assertEquals("secret",new String(buf));
	}

	@Test
	public void randomFillsBuffer()
	{
		open(0);
		byte[] a = new byte[32], b = new byte[32];
		t.GenRandom(a);
		t.GenRandom(b);
		assertFalse(java.util.Arrays.equals(a,b));
		assertFalse(java.util.Arrays.equals(a,new byte[32]));
	}
}
