/*
 * Shows memory, CPU and storage use. On each resume a background thread repeatedly asks rsInfo to
 * refresh its readings and posts message 1 to the handler, which parses rsInfo's string fields and
 * updates the bars and labels on the main thread. A failed read posts 0 instead, which shows a
 * restart dialog, and three seconds later message 2 force-stops the package. Storage figures come
 * from StatFs on the first removable and first non-removable volumes, and they are also refreshed
 * when the media scanner starts or finishes. A loading spinner stays up from resume until the
 * handler gets its first message.
 */
package zte.com.cn.taskmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ResourceUseActivity extends Activity implements DialogInterface.OnCancelListener{
		
	TextView mMemAvail;
	TextView mCputotal;
	TextView mMemSize;
	TextView mMemUsed;
	TextView cpuPercent;
	TextView mSdSize;
	TextView mSdAvail;
	TextView mSdUsed;
	TextView total_mem;
    
	ProgressBar progressBarMem;
	ProgressBar progressBarCPU;
	ProgressBar progressBarSd;
	ProgressBar progressBarInternal;
	
	/**
	 * Filled by the polling thread and read by the handler on the main thread.
	 */
	ResourceUseInfo rsInfo = new  ResourceUseInfo();
	
	private TextView phone_avail = null;
	private TextView user_total = null;
	private TextView user_free = null;
	private TextView  usb_total = null;
	private TextView  usb_free = null;
	
	/**
	 * Set in onPause and cleared in onResume; volatile so the polling thread sees the change
	 * without locking.
	 */
	volatile boolean finished = false;
	/** The latest resume's polling thread; an older loop that sees another here ends. */
	volatile Thread poller = null;
	
	Dialog mdlgloading = null;
	
	private ActivityManager am;
	
	long cpuTotalTime = 0;
	long cpuUsageTime = 0;
	
	protected void onPause() {
		// Ends the current polling loop at its next check; a round already running still posts its
		// message.
		finished = true;
		super.onPause();
	}
	
	 @Override
     protected void onDestroy() {
		 // Unregistering is wrapped because it throws if the receiver is not registered.
		 try{
			 unregisterReceiver(mReceiver);	
		 }
		 catch(Exception e){
			 System.err.print("RunScript have a error :"+e.getMessage());
		 }
		 super.onDestroy();
     }
	 
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // finished must be cleared before getResource starts, or the new loop would exit at once;
		 // the poller field is what stops a loop left over from an earlier resume.
		 finished = false; 
		 // The spinner is shown on every resume and is dismissed when the handler gets message 1
		 // or 0.
		 showLoadingMsg();
		 getResource();
	 }
	 
	 public void onSaveInstanceState(Bundle savedInstanceState){
		 Log.d("activity_filer","Res onSaveInstanceState");
		 super.onSaveInstanceState(savedInstanceState);
	 }
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.resource_use);
	     
	     IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
         intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
         intentFilter.addDataScheme("file");
         // Media scanner start and finish broadcasts carry file: URIs, so the filter needs that
         // scheme to match them; each one re-reads storage.
         registerReceiver(mReceiver, intentFilter);
	     
	     progressBarMem = (ProgressBar)findViewById(R.id.progressBar_mem);
	     progressBarCPU = (ProgressBar)findViewById(R.id.progressBar_cpu);
	     mMemAvail = (TextView) findViewById(R.id.mem_free_num);
	     mCputotal = (TextView) findViewById(R.id.cup_total);
	     mMemSize = (TextView) findViewById(R.id.mem_total_num);
	     mMemUsed = (TextView) findViewById(R.id.mem_used_num);
	     cpuPercent = (TextView) findViewById(R.id.cpu_percent);
	     
	     progressBarSd = (ProgressBar) findViewById(R.id.progressBar_sd_mem);
	     progressBarInternal = (ProgressBar) findViewById(R.id.progressBar_internal_mem);
	     mSdSize = (TextView)findViewById(R.id.sd_mem_total_num);        
	     mSdAvail = (TextView)findViewById(R.id.sd_mem_free_num);
	     mSdUsed = (TextView)findViewById(R.id.sd_mem_used_num);
	     total_mem = (TextView)findViewById(R.id.Total_mem);
	     usb_total = (TextView)findViewById(R.id.usb_total);
	     usb_free = (TextView)findViewById(R.id.usb_free);
	     
	     am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
	}
	 
	
	/**
	 * Polls until finished is set or a newer loop starts. Each round posts 1 when both reads
	 * succeed; a failed read posts 0 once and ends the loop. exeTop is skipped when exeFree fails.
	 */
	private void getResource(){
	    Thread t = new Thread(){
	    	public void run(){
	    		while(!finished && poller == this){
		    	   // exeFree and exeTop run back to back with no pause, so the pace of each round
		    	   // is set by how long they take.
		    	   if(!rsInfo.exeFree(am)||!rsInfo.exeTop()){
		    		   mhandler.sendEmptyMessage(0);
		    		   break;
		    	   }
		    	   else{
		    		   mhandler.sendEmptyMessage(1);
		    	   }
	    		}
	    	}
	    } ;
	    // poller is set before start, so the new thread's first check already sees itself as the
	    // current loop.
	    poller = t;
	    t.start();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Clearing the reference keeps dismissLoadingMsg away from a dialog the user cancelled;
		// cancelling either dialog closes the activity.
		mdlgloading = null;
		finish();
	}
	
	private void showLoadingMsg(){
		showDialog(0);
	}
	
	private void showRestartMsg(){
		showDialog(1);
	}
	
	private void dismissLoadingMsg(){
		// dismissDialog throws when no dialog with that id was created through showDialog, so it
		// is only called while the loading dialog is showing.
		if(mdlgloading!=null&&mdlgloading.isShowing()){
			dismissDialog(0);
		}
	}
	@Override
	public Dialog onCreateDialog(int id) {
		// onCreateDialog runs once per id for the activity's lifetime, and later showDialog calls
		// reuse that dialog, so mdlgloading keeps pointing at the same spinner.
		Dialog dialog = null;
		if(id == 0){
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog=pdialog;
	        pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        pdialog.setMessage(getText(R.string.loading));
	        pdialog.setIndeterminate(true);
	        pdialog.setCanceledOnTouchOutside(false);
	        pdialog.setOnCancelListener(this);
	        mdlgloading = dialog;
		}
		else if(id == 1){
			dialog = new Dialog(this);
			dialog.setTitle(getText(R.string.restart));
			dialog.setOnCancelListener(this);
		}
		return dialog;
	}
   
    Handler mhandler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 0://has a error,need restart
    			dismissLoadingMsg();
    			showRestartMsg();
    			// The three-second delay runs on its own thread so the main thread keeps drawing
    			// the restart dialog; when it ends, the handler gets message 2.
    			Thread t = new Thread(){
    				public void run() {
    					try {
    						System.out.println("sleep.");
    						Thread.sleep(3000);
    						mhandler.sendEmptyMessage(2);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					} 
    				};
    			};;
    			t.start();
    			break;
    		case 1:
    			NumberFormat formater = DecimalFormat.getInstance();
    			formater.setMaximumFractionDigits(2);
    			formater.setMinimumFractionDigits(2);
            	//total
           	    long total = (long) (Float.parseFloat(rsInfo.total) * 1024);
           	    //free
           	    long free = (long) (Float.parseFloat(rsInfo.free) * 1024);
           	 	//cpu total
           	    long cputotal = (long) (Float.parseFloat(rsInfo.cpuTotal));
           	    
           	    // The memory bar works in rsInfo's own units by dividing the scaled values back by
           	    // 1024: total 2048 and free 512 give max 2048 and progress 1536.
           	    progressBarMem.setMax((int)(total / 1024));
           	    progressBarMem.setProgress((int)((total - free) / 1024));
           	    mMemAvail.setText(" "+formatSize(free));
           	    mMemSize.setText(" "+formatSize(total));
           	    mMemUsed.setText(" "+formatSize(total - free));
           	    // With two fraction digits, a cpuTotal of 1200 shows as 1.20 in the default
           	    // locale's format, followed by the cpu_hz string.
           	    mCputotal.setText(" "+ formater.format(cputotal/1000f) + getText(R.string.cpu_hz)); 
           	    progressBarCPU.setMax(100);
           	    // cpuUsed is read as a whole number for a bar fixed at 0 to 100, and it is also
           	    // shown raw with a percent sign.
           	    progressBarCPU.setProgress(Integer.parseInt(rsInfo.cpuUsed));
           	    cpuPercent.setText(" " + rsInfo.cpuUsed + "%"); 
           	    
           	    // Storage is refreshed on every successful round as well as on scanner broadcasts.
           	    updateMemoryStatus();
           	    
    			dismissLoadingMsg();
    			break;
    		case 2:
  	        	Log.e("ResourceUseActivity", "End the Application...");	 
  	        	try{
  	        		// forceStopPackage needs a system permission; when the call throws,
  	        		// killBackgroundProcesses is used on the same package instead.
  	        		am.forceStopPackage("zte.com.cn.taskmanager");
  	        	} catch(Exception e) {
  	        		am.killBackgroundProcesses("zte.com.cn.taskmanager");
  	        	}  			
  			    break;
    		default:break;
    		}
    	}
    };
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           updateMemoryStatus();
        }
    };
    
    private void updateMemoryStatus() {
            // The read-only check uses the primary external storage state, while the SD figures
            // below come from the first removable volume.
            String status = Environment.getExternalStorageState();
            String readOnly = "";
            StorageManager mStorageManager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
        	StorageVolume sdcardVolume = getSdCardVolume();
            StorageVolume usbStorageVolume = getUsbStorageVolume();
        	String sdcardState = sdcardVolume != null ? mStorageManager.getVolumeState(sdcardVolume.getPath()) : null;
            if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                readOnly = getString(R.string.read_only);
            }
                // Only a mounted removable volume is measured; a missing volume gives a null state
                // and falls through to the unavailable branch.
                if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
                	StatFs stat;
                	try {
                		  stat = new StatFs( sdcardVolume.getPath());
                	      long blockSize = stat.getBlockSize();
                	      long totalBlocks = stat.getBlockCount();
                	      long availableBlocks = stat.getAvailableBlocks();
                	      
                	      Log.e("lrm", "blockSize = " + sdcardVolume.getPath());
                	
                	      mSdSize.setText(" " + formatSize(totalBlocks * blockSize));
                	      
                	      mSdAvail.setText(" " + formatSize(availableBlocks * blockSize) + readOnly);
                	      
                	      mSdUsed
                	      .setText(" "+formatSize((totalBlocks - availableBlocks) * blockSize));
                	      
                	      // The SD bar counts blocks, not bytes, so its max is the block count and
                	      // its progress is the number of used blocks.
                	      progressBarSd.setMax((int)totalBlocks);
                	      progressBarSd.setProgress((int)(totalBlocks - availableBlocks));
                	      
                	      int intusedSdPer = (int) ((totalBlocks - availableBlocks) * 100 / totalBlocks);
                    } catch (IllegalArgumentException e) {
                    // this can occur if the SD card is removed, but we haven't received the
                    // ACTION_MEDIA_REMOVED Intent yet.
                    	 
                    }
                } else {                   
                	 mSdSize.setText(" " + getString(R.string.sd_unavailable));
                     
                     mSdAvail.setText(" " + getString(R.string.sd_unavailable));
                     
                     mSdUsed
                     .setText(" " + getString(R.string.sd_unavailable));
                     progressBarSd.setMax(0);
                     progressBarSd.setProgress(0);                    
                }
                // The non-removable volume fills the usb_ labels and the Total_mem label; without
                // one, the usb_ labels are blanked and the internal bar is emptied.
                if(usbStorageVolume !=null)
                {
                	StatFs stat = new StatFs( usbStorageVolume.getPath()) ;                 	
    								
    				// The block count is widened to long before the multiply so that large volumes
    				// do not overflow int.
    				long totalBytes = (long) stat.getBlockCount()
    						* stat.getBlockSize();
    				long availableBytes = (long) stat.getAvailableBlocks()
    						* stat.getBlockSize();
    				usb_free.setText(Formatter.formatFileSize(this, availableBytes) );
    				usb_total.setText(Formatter.formatFileSize(this, totalBytes) + "  ");
    				
    				total_mem.setText(Formatter.formatFileSize(this, totalBytes)  + "  ");
    				
    				progressBarInternal.setMax((int)stat.getBlockCount());
    				progressBarInternal.setProgress((int)(stat.getBlockCount() - stat.getAvailableBlocks()));
    				
                } else{
    				usb_free.setText("");
    				usb_total.setText("");
    				
    				progressBarInternal.setMax(0);
    				progressBarInternal.setProgress(0);
                }

     }

     private String formatSize(long size) {
     return Formatter.formatFileSize(ResourceUseActivity.this, size);
     }
     /**
      * Returns the first volume that reports itself removable, or null when none does or the
      * volume list is null.
      */
     public StorageVolume getSdCardVolume() {
    	StorageManager storageManager =
    	(StorageManager)getSystemService(Context.STORAGE_SERVICE);
    	StorageVolume sdcardVolume = null;
    	StorageVolume[] volumes = storageManager.getVolumeList();
    	if( volumes != null) {
    	int N = volumes.length;
    	for( int i=0; i<N; i++) {
    	if(volumes[i].isRemovable()) {
    	sdcardVolume = volumes[i];
    	break;
    	}
    	}
    	}
    	return sdcardVolume;
    	}
     /**
      * Returns the first non-removable volume, or null when none is listed.
      */
     public StorageVolume getUsbStorageVolume() {
    	StorageManager storageManager = 	     (StorageManager)getSystemService(Context.STORAGE_SERVICE);
    	StorageVolume usbVolume = null;
    	StorageVolume[] volumes = storageManager.getVolumeList();
    	if( volumes != null) {
    	int N = volumes.length;
    	for( int i=0; i<N; i++) {
    	if(!volumes[i].isRemovable()) {
    	usbVolume = volumes[i];
    	break;
    	}
    	}
    	}
    	return usbVolume;
    	}
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event){
    	    boolean result = true;
		    Log.i("ResourceUseActivity", "keycode="+keyCode);
		 
		    switch(keyCode){    			    	
		        case KeyEvent.KEYCODE_BACK:
		        	Log.i("ResourceUseActivity", "KEYCODE_BACK");
		        	// The broadcast reaches MyTabActivity's receiver, which finishes the tab host,
		        	// so back here closes the whole tabbed screen rather than only this tab.
		        	sendBroadcast(new Intent("zte.com.cn.taskmanager.forcestop"));
		        	finish();
		        	break;		     
		        default: result = super.onKeyDown(keyCode, event);
		     }		    
		     return result;
     }  
 
}
