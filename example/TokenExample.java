import SeldeVia.CET299;
import SeldeVia.RTException;

/**
 * Writes TEXT into the token's data memory and reads it back, as a caller would:
 * java -cp target/classes example/TokenExample.java SEED PIN TEXT
 */
public class TokenExample
{
	public static void main(String[] args)
	{
		CET299 token = new CET299();
		try
		{
			byte[] seed = args[0].getBytes();
			byte[] pid = new byte[8];
			token.GenPid(seed,seed.length,pid);
			token.FindToken(pid,new int[1]);
			token.OpenToken(pid,0);
			token.Verify(0,args[1].getBytes());
			byte[] text = args[2].getBytes();
			token.Write(0,text.length,text);
			byte[] read = new byte[text.length];
			token.Read(0,read.length,read);
			byte[] sn = new byte[8];
			token.GetSN(sn);
			StringBuilder hex = new StringBuilder();
			for(byte b : sn)
				hex.append(String.format("%02X",b));
			System.out.println("token " + hex + ": " + new String(read));
			token.CloseToken();
		}
		catch (RTException e)
		{
			System.out.println("error " + e.getCode() + ": " + e.getMessage());
		}
	}
}
