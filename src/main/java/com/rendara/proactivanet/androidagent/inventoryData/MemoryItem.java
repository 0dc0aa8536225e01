/*
 * Reports total and available RAM in mebibytes as two attributes. The total comes from the first
 * line of /proc/meminfo and the available amount from ActivityManager. A caught failure in either
 * records an error and reports 0.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.app.ActivityManager;
import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemoryItem extends InventoryItem
{
	public final static String MEMORY_TAG = "Memory";
	protected final static String MEMORY_SIZE_ATT = "totalSize";
	protected final static String MEMORY_AVAILABLE_ATT = "available";
	
	public MemoryItem(Context context, InventoryErrors inventoryErrors, InventoryItemListener listener)
	{
		super(context, MEMORY_TAG, inventoryErrors);
		setListener(listener);
	}
	
	@Override
	protected void fillItem()
	{
		addAttribute(MEMORY_SIZE_ATT, "" + getTotalMemory());
		addAttribute(MEMORY_AVAILABLE_ATT, "" + getAvialableRAM());
		super.complete();
	}

	public long getTotalMemory()
	{
		long totalSize = 0;
		
		try
		{
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			
			String load = reader.readLine();
			// Example: "MemTotal:  3882540 kB" splits into "MemTotal:", "3882540", "kB", and
			// 3882540 / 1024 truncates to 3791. Only IOException is caught here, so a missing or
			// non-numeric line is not recorded as an error.
			String[] fields = load.split("\\s+");
			totalSize = Integer.valueOf(fields[1]).intValue()/1024L;
			reader.close();
		}
		catch (IOException ex)
		{
			addError(ex.getMessage());
		}
		
		return totalSize;
	}

	protected long getAvialableRAM()
	{
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// availMem is in bytes, so 2147483648 / 1048576 gives 2048.
			return mi.availMem / 1048576L;
		}
		catch (Exception e)
		{
			addError(e.getMessage());
			return 0;
		}	
	}
}
