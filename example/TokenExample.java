/*
 * Derives a pid from SEED, opens that token and verifies PIN at user level. It then writes TEXT at
 * offset 0, reads it back and prints it with the serial.
 */
import SeldeVia.CET299;
import SeldeVia.RTException;

/** java -cp target/classes example/TokenExample.java SEED PIN TEXT */
public class TokenExample
{
	public static void main(String[] args)
	{
		CET299 token = new CET299();
		try
		{
			byte[] seed = args[0].getBytes(), pid = new byte[8], sn = new byte[8], text = args[2].getBytes(), read = new byte[text.length];
			token.GenPid(seed,seed.length,pid);
			token.FindToken(pid,new int[1]);
			token.OpenToken(pid,0);
			token.Verify(0,args[1].getBytes());
			token.Write(0,text.length,text);
			token.Read(0,read.length,read);
			token.GetSN(sn);
			// Signum 1 makes the 8 serial bytes unsigned, so %016X prints all 16 hex digits.
			System.out.printf("token %016X: %s%n",new java.math.BigInteger(1,sn),new String(read));
			token.CloseToken();
		}
		catch (RTException e)
		{
			System.out.println("error " + e.getCode() + ": " + e.getMessage());
		}
	}
}
