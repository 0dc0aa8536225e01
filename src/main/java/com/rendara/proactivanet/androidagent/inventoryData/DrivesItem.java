/*
 * Describes storage as a "Drives" node holding two nested lists: "Storages" for three fixed
 * Android directories and "Partitions" for mounted filesystems. fillPartitions runs two shell
 * commands in sequence. First, processMounts reads /proc/mounts and seeds a map of Partition
 * records keyed by mount path. Then processDF matches df output lines to those records and fills
 * in their total and free sizes in MB. Only partitions given a positive size by df are reported.
 * The shared map is the only link between the two parsers, so processMounts must run first.
 */
package com.rendara.proactivanet.androidagent.inventoryData;

import android.content.Context;
import android.os.Environment;

import com.rendara.proactivanet.androidagent.inventory.InventoryErrors;
import com.rendara.proactivanet.androidagent.inventory.InventoryItem;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemList;
import com.rendara.proactivanet.androidagent.inventory.InventoryItemListener;
import com.rendara.proactivanet.androidagent.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inventory item for all disk partitions.
 *
 */
public class DrivesItem extends InventoryItemList {

    public static final String DRIVES_TAG = "Drives";
    public static final String STORAGES_TAG = "Storages";
    public static final String STORAGE_TAG = "Storage";
    public static final String PARTITIONS_TAG = "Partitions";
    public static final String PARTITION_TAG = "Partition";
    protected static final String STORAGE_NAME_ATT = "name";
    protected static final String STORAGE_TYPE_ATT = "type";
    protected static final String STORAGE_MOUNT_PATH = "mountPath";
    protected static final String STORAGE_CAPACITY_ATT = "capacity";
    protected static final String PARTITION_VOLUMN_ATT = "volumn";
    protected static final String PARTITION_FILESYSTEM_ATT = "fileSystem";
    protected static final String PARTITION_SIZE_ATT = "size";
    protected static final String PARTITION_FREE_ATT = "free";
    protected static final String PARTITION_NAME_ATT = "name";

    public DrivesItem(Context context, InventoryErrors errList, InventoryItemListener listener ) {
        super(context, DrivesItem.DRIVES_TAG, errList );
        setListener( listener);
    }

    /**
     * Storages are added before partitions, so the two lists appear in that order inside the node.
     */
    @Override
    protected void fillItems() {
        fillStorages();
        fillPartitions();
        super.complete();
    }

    protected void fillStorages() 
    {
        InventoryItemList storageList = new InventoryItemList(this.mContext, STORAGES_TAG, mErrorList);
        
        // The system, data and external storage roots are listed in this fixed order, and each
        // becomes one Storage item.
        File[] storages = {
                Environment.getRootDirectory(),
                Environment.getDataDirectory(),
                Environment.getExternalStorageDirectory() };
        
        for(int i=0; i<storages.length; i++)
        {
            File storage = storages[i];

            InventoryItem item = new InventoryItem(this.mContext, STORAGE_TAG, mErrorList);
            item.addAttribute(STORAGE_NAME_ATT, storage.getName());
            // RW or RO reflects only whether File.canWrite returns true for this app. It does not
            // reflect the mount flags.
            String type =  storage.canWrite() ? "RW" : "RO" ;
            item.addAttribute(STORAGE_TYPE_ATT, type);
            item.addAttribute(STORAGE_MOUNT_PATH, storage.getAbsolutePath());
            // getTotalSpace returns bytes, and dividing by 1048576 (1024*1024) gives MB. For
            // example, 4294967296 bytes becomes "4096.00".
            String capacity =  String.format("%.2f", (storage.getTotalSpace() / 1048576f ));// MB
            item.addAttribute(STORAGE_CAPACITY_ATT, capacity);

            storageList.addInventoryItem(item);
        }
        
        storageList.calculateMD5();
        addInventoryItem(storageList);
    }

    protected void fillPartitions() {
        InventoryItemList partitionList = new InventoryItemList(this.mContext, PARTITIONS_TAG, mErrorList);
        
        Map<String,Partition> partitions = new HashMap<String, Partition>();

        try
        {
            // processDF only updates entries that processMounts has already put in the map;
            // swapping these two calls would leave every size at 0.
            processMounts(partitions);
            processDF(partitions);
            
            for(Partition partition:partitions.values()){
                
            
                // A mount with no matching df line keeps totalSpace 0 and is left out, as is any
                // entry that df reports with zero size.
                if (partition.totalSpace > 0) {
                    InventoryItem item = new InventoryItem(this.mContext, PARTITION_TAG, mErrorList);

                    item.addAttribute(PARTITION_NAME_ATT, partition.path);
                    item.addAttribute(PARTITION_FILESYSTEM_ATT, partition.filesystem);
                    item.addAttribute(PARTITION_SIZE_ATT, String.format("%.2f", partition.totalSpace));
                    item.addAttribute(PARTITION_FREE_ATT, String.format("%.2f", partition.freeSpace));

                    partitionList.addInventoryItem(item);

                }
            
            }
            
           
        }
        catch(IOException ex) {
            // If either command throws, the loop is skipped. The Partitions list is then still
            // attached, but empty, and the message is recorded as an error.
            ex.printStackTrace();
            addError(ex.getMessage());
        }

        partitionList.calculateMD5();
    	addInventoryItem(partitionList);
    }
    

    private void processDF(Map<String,Partition> partitions) throws IOException {
    	File df = new File("/system/bin/df");
    	ProcessBuilder pb;
    	
    	
		// When /system/bin/df resolves to toybox, "-h" is passed so that sizes carry unit suffixes
		// that parseSize scales. Otherwise plain df is run, and unsuffixed numbers are read as
		// bytes.
		if (df.getCanonicalPath().equals("/system/bin/toybox")) {
			pb = new ProcessBuilder().command("df", "-h");
		} else {
			pb = new ProcessBuilder().command("df");
		}    	
    	
        Process process = pb.start();
        
        BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        while ((line = stdout.readLine()) != null) {
            Log.i("PROACTIVANET", this.getClass().getSimpleName(), "(df) " + line);
            //in case we find a partition we add it to the list
            Matcher m = dfOutputPattern.matcher(line);
            if(m.matches()){
                // Group 1 is the first column and group 2 the size. Group 4, the third numeric
                // column, is read as free space. Group 6 is the optional trailing mount path,
                // which is null when absent.
                String path = m.group(1);
                double totalSpace = parseSize(m.group(2));
                double freeSpace = parseSize(m.group(4));
                String mountedOn = m.group(6);
                
                //first we search by device path
                Partition p = partitions.get(path);
                
                if(p == null){
                    //then we search by mount path
                    p = partitions.get(mountedOn);
                }
                
                // A df line that matches no mount record is ignored. When two lines reach the same
                // record, the later line's sizes win.
                if(p != null){
                    p.totalSpace = totalSpace;
                    p.freeSpace = freeSpace;
                }
            }
        }    	
        stdout.close();
        process.destroy();
    	
    }
    
    
    public void processMounts(Map<String,Partition> partitions) throws IOException{

        // A matching /proc/mounts line has six fields: device, mount point, type, options and two
        // numbers. Group 2 (the mount point) becomes both the map key and the reported name, and
        // group 3 becomes the filesystem.
        ProcessBuilder pb = new ProcessBuilder().command("cat", "/proc/mounts");
        Process process = pb.start();

        BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        while ((line = stdout.readLine()) != null) {
            Log.i("PROACTIVANET", this.getClass().getSimpleName(), "(mounts) " + line);
            //in case we find a partition we add it to the list
            Matcher m = mountsOuputPattern.matcher(line);
            if(m.matches()){
                String path = m.group(2);
                String filesystem = m.group(3);
                
                // A mount point listed twice keeps only its last line, because put replaces the
                // earlier record.
                partitions.put(path, new Partition(path, filesystem));
            }            
        }
        stdout.close();
        process.destroy();
    }
    
    // Converts a df size (optionally suffixed K..Y, otherwise bytes) to MB
    private double parseSize(String size){
        // n counts the suffix characters to strip, and d converts to MB. For example, "1.5G" gives
        // 1.5*1024 = 1536 MB, "2048K" gives 2 MB, and an unsuffixed "1048576" is taken as bytes
        // and gives 1 MB.
        int n = 0;
        double d = 1.0/(1024*1024);
        if(size.endsWith("Y")){d = 1024d*1024*1024*1024*1024*1024;n=1;}
        else if(size.endsWith("Z")){d = 1024d*1024*1024*1024*1024;n=1;}
        else if(size.endsWith("E")){d = 1024d*1024*1024*1024;n=1;}
        else if(size.endsWith("P")){d = 1024d*1024*1024;n=1;}
        else if(size.endsWith("T")){d = 1024d*1024;n=1;}
        else if(size.endsWith("G")){d = 1024;n=1;}
        else if(size.endsWith("M")){d = 1;n=1;}
        else if(size.endsWith("K")){d = 1.0/1024;n=1;}
        
        double value = Double.parseDouble(size.substring(0, size.length() - n));
        return value * d;
        
    }
    
    /**
     * The pattern needs four numeric columns followed by an integer column that may end in %. Each
     * number may carry one optional unit letter. A header line fails because its second column is
     * not numeric.
     */
    private static final Pattern dfOutputPattern = Pattern.compile(
            "^(/?.+?)\\p{Blank}+([0-9]+\\.?[0-9]*\\p{Blank}?[KMGTPEZY]?)\\p{Blank}+([0-9]+\\.?[0-9]*\\p{Blank}?[KMGTPEZY]?)\\p{Blank}+([0-9]+\\.?[0-9]*\\p{Blank}?[KMGTPEZY]?)\\p{Blank}+([0-9]+%?)\\p{Blank}*(/.+)*$");
    
    /**
     * The pattern requires whitespace-separated fields that end in two integers, as /proc/mounts
     * lines do.
     */
    private static final Pattern mountsOuputPattern = Pattern.compile(
    		"^([/]?.+)\\p{Blank}+(/.*)\\p{Blank}+(.+)\\p{Blank}+(.+)+\\p{Blank}+([0-9]+)\\p{Blank}+([0-9]+)$");
    
    
    /**
     * Holds one mount record. Its sizes stay 0 until a df line matches it by first column or mount
     * path.
     */
    class Partition {
        private double totalSpace;
        private double freeSpace;
        private String path;
        private String filesystem;
        
        public Partition(String path, String filesystem) {
            super();
            this.path = path;
            this.filesystem = filesystem;
        }
       
    }

}
