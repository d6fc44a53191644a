/*
 * Runs one request to the score server on its own thread. run sets state to 1 and calls fetch,
 * which appends command to baseUrl, reads the whole reply through Connector and passes it to
 * parseResponse, which writes the '|' fields into the shared game.replyFields array. state then
 * becomes 2, and result holds the number in the second field, or 1 if fetch failed or that field is
 * no number.
 */
package dalbelio.SilentStorm;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

public final class ScoreRequest implements Runnable
{
	/**
	 * state is 0 before the first run, 1 while fetching and 2 once finished either way; command
	 * must be set before the thread starts.
	 */
	public byte		state;
	public String	command;
	public int		result;
	
	private String		error;
	private String		response;
	private String		baseUrl;
	private Game game;

	public ScoreRequest(Game game)
	{
		baseUrl = "http://scores.example/scores.php";
		error = null;
		state = 0;
		baseUrl = Midlet.getInstance().getExtraParam();
		this.game = game;
	}

	// Sends the command and takes the result code from the second reply field
	public final synchronized void run()
	{
		System.out.println("run");
		
		try
		{
			error = null;
			result = 0;
			state = 1;
			fetch();
			result = Integer.parseInt(game.replyFields[1]);
			state = 2;
		}
		catch (Exception e)
		{
			System.out.println("commandFails");
			state	= 2;
			result = 1;
			System.out.println(error);
		}
	}

	public final void fetch() throws IOException
	{
		// Does nothing unless called from run, which sets state to 1 first.
		if (state != 1)
			return;
			
		System.out.println(baseUrl+command);

		DataInputStream dis= null;
		try
		{
			dis = Connector.openDataInputStream(baseUrl+command);

			StringBuffer sb = new StringBuffer();
			int ch;
			while ((ch = dis.read()) != -1)
			{
				sb.append((char) ch);
			}
			response = sb.toString();

			parseResponse();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new IOException("Failed to execute command, " + ex);
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		if (error != null)
			throw new IOException(error);
	}

	// Splits the '|'-separated reply into game.replyFields
	final void parseResponse()
	{
		int i;
		System.out.println(("returnValue="+response));
		System.out.println("--------------------------");
		i = response.indexOf("|");
		
		game.replyFields[0] = response.substring(0, i);
		if (i != -1)
		{
			i++;
			// For "a|b|c|" this gives replyFields[0]="a", [1]="b", [2]="c", [3]=""; text after
			// the last '|' is the last field, so "a|b" gives replyFields[1]="b".
			for(int m = 1; ; m++)
			{
				game.replyFields[m] = response.substring(i);
				int j;
				if( (j=response.indexOf("|", i)) == -1)
					break;
				game.replyFields[m] = response.substring(i, j);
				response = response.substring(j+1);
				i = 0;
			}
		}
		
		for (int k = 0; k <11; k++)
			System.out.println("retValue["+k+"]="+game.replyFields[k]);
		System.out.println("end parce");
	}
}
