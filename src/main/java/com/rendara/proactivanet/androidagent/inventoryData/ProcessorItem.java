/*
 * Fills a single Processor element with the core count, maximum frequency, architecture and
 * instruction set read from a new ProcessorData, then completes it.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.ProcessorData;

public class ProcessorItem extends InventoryItem {

	public static final String PROCESSOR_TAG = "Processor";
	protected static final String PROCESSOR_FREQUENCY_ATT = "maxFrequency";
	protected static final String PROCESSOR_COUNT_ATT = "coreCount";
	protected static final String PROCESSOR_ARCHITECTURE_ATT = "architecture";
	protected static final String PROCESSOR_INSTRUCTION_ATT = "instructionSet";

	public ProcessorItem(Context context, InventoryErrors errorList,
			InventoryItemListener listener) {
		super(context, PROCESSOR_TAG, errorList);

		setListener(listener);
	}

	protected void fillItem() {
		ProcessorData pd = new ProcessorData();

		// Numeric results become text by concatenation with an empty string, so the count and
		// frequency appear in their default string form.
		addAttribute(PROCESSOR_COUNT_ATT, "" + pd.getProcessorCount());
		addAttribute(PROCESSOR_FREQUENCY_ATT, "" + pd.getProcessorFrecuency());
		addAttribute(PROCESSOR_ARCHITECTURE_ATT, pd.getProcessorArchitecture());
		addAttribute(PROCESSOR_INSTRUCTION_ATT, pd.getProcessorInstruction());

		// complete is called only after all four attributes are set.
		super.complete();
	}

}
