/*
 * Dumps this app's log output, reformats each line that fits the logcat pattern, and stores the
 * whole text as the item's content before completing.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogItem extends InventoryItem
{
	public final static String LOG_TAG = "LOG";

	// Formato de línea de logcat: fecha, hora, nivel, etiqueta, mensaje
	private static final Pattern logPattern = Pattern.compile("([0-9]{2}+-[0-9]{2}+)\\p{Blank}([0-9]{2}+:[0-9]{2}+:[0-9]{2}+.[0-9]{3}+)\\p{Blank}([VDIWEF])/(.*)\\([0-9]+\\):\\p{Blank}?(.*)");

	public LogItem(Context context, InventoryErrors inventoryErrors, InventoryItemListener listener)
	{
		super(context, LOG_TAG, "", inventoryErrors);
		setListener(listener);
	}

	@Override
	protected void fillItem()
	{
		String log = getLog();
		setContent(log,true);
		Log.d("PROACTIVANET", getClass().getSimpleName(),"LOG COMPLETADO (" + log.length() + ")");
		super.complete();
	}

	public String getLog()
	{
		String log = "";

		try
		{
			// -d dumps the current buffer and exits, so readLine reaches end of stream. The filter
			// keeps the PROACTIVANET tag at debug level and above and silences every other tag.
			Process p = Runtime.getRuntime().exec("logcat -d -v time PROACTIVANET:D *:S");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line;

			StringBuilder stringBuilder = new StringBuilder();

			while ((line = bufferedReader.readLine()) != null)
			{
				Matcher matcher = logPattern.matcher(line);

				if (matcher.matches())
				{
					// Example: "01-31 12:00:05.123 D/PROACTIVANET(1234): started" becomes "D
					// (01-31 12:00:05.123)[PROACTIVANET]\tstarted". Group 4 is greedy, so it
					// extends to the last "(digits):" in the line.
					line =  String.format("%s (%s %s)[%s]\t%s\n",matcher.group(3), matcher.group(1), matcher.group(2), matcher.group(4), matcher.group(5));
					stringBuilder.append(line);
				}
				else
				{
					// Se mantienen también las líneas que no cumplen el patrón
					stringBuilder.append(line + "\n");
				}
			}

			log = stringBuilder.toString();
			bufferedReader.close();
			p.destroy();
		}
		catch (Exception e)
		{
			Log.e("PROACTIVANET", getClass().getSimpleName(), e);
		}

		// An exception anywhere above leaves this empty, so lines read before the failure are
		// dropped.
		return log;
	}
}
