/*
 * Reports basic processor details: the core count visible to the runtime, the maximum frequency of
 * cpu0, the architecture property and the primary ABI.
 */
package com.rendara.proactivanet.androidagent.utils;

import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ProcessorData {
   
    public int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * cpuinfo_max_freq holds kHz, so dividing by 1000 gives MHz; 2016000 becomes 2016. If the file
     * can't be read, 0 is returned.
     */
    public long getProcessorFrecuency() {
        String fichero = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        long freq = 0;

        try
        {
            RandomAccessFile reader = new RandomAccessFile(fichero, "r");
            String line = reader.readLine();
            reader.close();
            freq = Long.parseLong(line)/1000;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return freq;
    }

    public String getProcessorArchitecture() {
        return System.getProperty("os.arch");
    }
    
    public String getProcessorInstruction() {
        // Concatenating with an empty string turns a null ABI into the text null rather than a
        // null reference.
        return "" + Build.CPU_ABI;
    }
    
}
