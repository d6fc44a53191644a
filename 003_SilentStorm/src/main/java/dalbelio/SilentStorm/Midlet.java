/*
 * MIDlet entry point for the game: the constructor stores it as the static instance. startApp
 * shows and starts the Game singleton, pauseApp pauses it and destroyApp ends the MIDlet.
 * loadConfig reads the /cfg resource line by line into the left, right and middle softkey values
 * and an extra parameter, which the getters return. The Code getters parse these values as key
 * codes.
 */
package dalbelio.SilentStorm;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	public static Midlet instance;
	private String softkeyLeft = "";
	private String softkeyRight = "";
	private String softkeyMiddle = "";
	private String extraParam = "";

	public static final Midlet getInstance()
	{
		return instance;
	}

	public Midlet()
	{
		instance = this;
	}

	public final void startApp()
	{
		try
		{
			Display.getDisplay(this).setCurrent(Game.getInstance());
			Game.getInstance().start();
			return;
		} catch (final Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void pauseApp()
	{
		Game.getInstance().pause();
	}

	public final void destroyApp(final boolean unconditional)
	{	
		this.notifyDestroyed();
	}

	public final String getSoftkeyLeft()
	{
		if (this.softkeyLeft == null)
		{
			System.out.println("NO L_Softkey PARAM IN JAD FILE");
			this.softkeyLeft = "SOFT1";
		}
		return this.softkeyLeft ;
	}

	public final int getSoftkeyLeftCode()
	{
		try
		{
			// An empty or non-numeric value falls back to 9999.
			return Integer.parseInt(this.softkeyLeft);
		}
		catch (NumberFormatException ex)
		{
			return 9999;
		}		
	}

	public final String getSoftkeyRight()
	{
		if (this.softkeyRight == null)
		{
			System.out.println("NO R_Softkey PARAM IN JAD FILE");
			this.softkeyRight = "SOFT2";
		}
		return this.softkeyRight;
	}
	
	public final int getSoftkeyRightCode()
	{
		try
		{
			return Integer.parseInt(this.softkeyRight);
		}
		catch (NumberFormatException ex)
		{
			return 9999;
		}		
	}

	public final int getSoftkeyMiddleCode()
	{
		try
		{
			return Integer.parseInt(this.softkeyMiddle);
		}
		catch (NumberFormatException ex)
		{
			return 9999;
		}		
	}

	public final String getExtraParam()
	{
		return this.extraParam;
	}

	/**
	 * Lines go in order to the left, right and middle softkeys, then the extra parameter; later
	 * lines are read and dropped. Returns the text after the last line feed, which is empty when
	 * the file ends with one. An empty line makes the substring call throw, ending the read with
	 * the values set so far.
	 */
	public final String loadConfig()
	{
		String config = "";
		try
		{
			InputStream is = this.getClass().getResourceAsStream("/cfg");
			if(is!=null)
			{
				DataInputStream cfg = new DataInputStream(is);
				int ch, i = 0;
				while ((ch = cfg.read()) != -1)
				{
					if (ch == 0x0A)
					{
						// drop the character before the line feed
						config = config.substring(0, config.length() - 1);
						switch (i)
						{
							case 0: 
								this.softkeyLeft = config;
								break;
							case 1: 
								this.softkeyRight = config;
								break;
							case 2: 
								this.softkeyMiddle = config;
								break;
							case 3: 
								this.extraParam = config;
								break;								
						}
						config = "";
						i++;
						continue;
					}

					// bytes 192..255 are Windows-1251 Cyrillic letters, shifted to their Unicode range
					if (ch < 192 || ch > 255)
					{
						config = config + (char)ch;
					}
					else
					{
						config = config + (char)(848 + ch);
					}
				}
				cfg.close();
			}
		}
		catch (Exception ex)
		{
		}
		return config;
	}	
}
