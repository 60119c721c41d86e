/*
 * Shows installed applications in a list, filtered by a spinner and sorted by label, and opens the
 * system app-details screen for a tapped entry. onCreate builds the spinner from one of two option
 * arrays, depending on whether external storage is mounted, and a media-scanner receiver rebuilds
 * it later. onResume loads the installed apps into a fresh AppInfoAdapter, which keeps the full
 * list and a filtered copy; each filter change refilters the full list through AppFilter, resorts
 * it and notifies the list. The filter lives in mFilterOption and the scroll position in the
 * static positionToSave, which onStop writes and initListView reads.
 */
package zte.com.cn.taskmanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationListActivity extends ListActivity implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Current filter: 1 keeps apps that can live on external storage, 2 keeps those that cannot, 3
	 * keeps downloaded apps and updated system apps, and 0 or any other value keeps every app.
	 */
	private int mFilterOption = 0;
	private int FILTER_OPTION_SD = 1;
	private int FILTER_OPTION_PHONE = 2;
	
	private AppInfoAdapter mAppInfoAdapter;
	private ListView mListView;
	private PackageManager mPm;
	private AlertDialog mSelectOptionDlg;
	Spinner sp;
	ArrayAdapter<CharSequence> adapter;
	
	/**
	 * Static, so the scroll position kept by onStop carries over to a new instance of the activity
	 * in the same process.
	 */
	static int positionToSave=0;
	
	/**
	 * Rebuilds the list on every resume, so installs and uninstalls made on the details screen
	 * show on return. The current mFilterOption is reapplied.
	 */
	@Override
	protected void onResume() {

		List<ApplicationInfo> appList = getInstalledApps();
		mAppInfoAdapter = new AppInfoAdapter(this, appList);

		mAppInfoAdapter.initAppFromList(appList, mFilterOption);
		initListView();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
        Log.d("activity_filer","app onSaveInstanceState");    
        super.onSaveInstanceState(icicle);  
    }  

	
	/**
	 * 
	 * refresh spinner
	 */
	private void updateMemoryStatus() {

		Environment.getExternalStorageState();
		if (SDCardExists()) {
			try{
			adapter = ArrayAdapter.createFromResource(
					ApplicationListActivity.this, R.array.filter,
					android.R.layout.simple_spinner_item);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			}catch(IllegalArgumentException e){
				return ;
			}
		}else {
			adapter = ArrayAdapter.createFromResource(
					ApplicationListActivity.this, R.array.filter_nosdcard,
					android.R.layout.simple_spinner_item);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
		}
		
	}

	/**
	 * Mounted read-write or read-only on the first removable volume counts as present. With no
	 * removable volume it falls back to primary external storage, where only MEDIA_MOUNTED counts,
	 * so a read-only primary reports false.
	 */
	public boolean SDCardExists() {
		final StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

		final StorageVolume sdcardVolume = getSdCardVolume();
		boolean sdCardExist;
		if (sdcardVolume != null) {
			final String sdcardState = mStorageManager.getVolumeState(sdcardVolume
					.getPath());
			if (Environment.MEDIA_MOUNTED.equals(sdcardState)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState)) {
				sdCardExist = true;
			} else {
				sdCardExist = false;
			}
		} else {
			String state = Environment.getExternalStorageState();  
		if (state.equals(Environment.MEDIA_MOUNTED)) {  
			sdCardExist = true;  
		} else {  
			sdCardExist = false;
		}
		}
		return sdCardExist;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.manage_applications_list);
        mPm = getPackageManager();

        // register receiver
        IntentFilter ft = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        ft.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media scanner intents carry a file: URI, and a filter without a data scheme does not
        // match intents that have data, so the receiver would never fire.
        ft.addDataScheme("file");
        registerReceiver(mReceiver, ft);
        
		ListView lv = (ListView) findViewById(android.R.id.list);
		mListView = lv;
		lv.setOnItemClickListener(this);
        sp = (Spinner) findViewById(R.id.spinner);

		
		 if(SDCardExists()) {
				adapter =  ArrayAdapter.createFromResource(
						ApplicationListActivity.this, R.array.filter,
						android.R.layout.simple_spinner_item);
			}else{
				adapter =  ArrayAdapter.createFromResource(
						ApplicationListActivity.this, R.array.filter_nosdcard,
						android.R.layout.simple_spinner_item);
			}
		 
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		
		
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions above 3 are ignored and leave the filter unchanged.
				switch (position) {
				case 0:
				case 1:
				case 2:
				case 3:
					int newOption = position;
					if (newOption != mFilterOption)
						mFilterOption = newOption;

					// without an SD card the spinner lacks the SD entry, so shift the option
					if(!SDCardExists()){
						// Traced without a card: position 1 becomes 2 in this test, and the next
						// test sets newOption+1, which is still 2; position 2 becomes 3; positions
						// 0 and 3 pass unchanged.
						if(mFilterOption == FILTER_OPTION_SD){
							mFilterOption = newOption+1;
						}
						if(mFilterOption == FILTER_OPTION_PHONE){
							mFilterOption = newOption+1;
						}
					}
					// Any exception from refiltering is printed to standard error instead of
					// ending the activity.
					try {
						mAppInfoAdapter.resetAppList(mFilterOption);
					} catch (Exception e) {
						System.err.print("RunScript have a error :"
								+ e.getMessage());
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		super.onCreate(savedInstanceState);
	}

	List<ApplicationInfo> getInstalledApps() {
		List<ApplicationInfo> listApp = mPm
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		if (listApp == null)
			return new ArrayList<ApplicationInfo>();
		else
			return listApp;
	}


	/**
	 * AppFilter base app filter
	 */
	private boolean AppFilter(ApplicationInfo info, int filterOption) {

		boolean flag = false;
			
		// if filterOption is sdcard only
		if (filterOption == FILTER_OPTION_SD) {
			// Option 1 keeps the apps the checker accepts and option 2 keeps the rest. Each call
			// builds a new checker and reads the device default install location again, once per
			// app.
			CanBeOnSdCardChecker biz = new CanBeOnSdCardChecker();
			biz.init();
			flag = biz.check(info);
			Log.e("lrm", "flag = " + flag);
			return flag;
		}
		
		if(filterOption == FILTER_OPTION_PHONE){
			CanBeOnSdCardChecker biz = new CanBeOnSdCardChecker();
			boolean flagtemp = false;
			biz.init();
			flagtemp = biz.check(info);
			if (!flagtemp)
				flag = true;
			else
				flag = false;
			Log.e("lrm", "flag = " + flag);
			return flag;
		}
		
		// Option 3 keeps an app that is an updated system app or has no FLAG_SYSTEM: an updated
		// bundled app passes, an untouched bundled app does not. Any other option, including 0,
		// keeps everything.
		if (filterOption == 3) {
			// updated system apps and non-system apps
			if (((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
			{
				flag = true;
			} else {
				if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
					flag = true;
			}
			return flag;

		} else{
			flag=true;
			return flag;
		}
	}

	private void initListView() {

		// Sorts before attaching, because initAppFromList does not sort.
		mAppInfoAdapter.sortAppList();

		mListView.setAdapter(mAppInfoAdapter);

		// Restores the first visible row saved in onStop; on first launch it is 0.
		mListView.setSelection(positionToSave);
	}

	class AppInfoAdapter extends BaseAdapter {

		/**
		 * Filtered, sorted rows the adapter shows. It is null until initAppFromList or
		 * resetAppList runs, so getCount and getView need one of them first.
		 */
		private List<ApplicationInfo> mAppList;
		/**
		 * Unfiltered source list from the constructor; every refilter starts from it.
		 */
		private List<ApplicationInfo> mBaseAppList;
		private LayoutInflater mInflater;
		AlphaComparator mAlphaComparator = new AlphaComparator();

		public AppInfoAdapter(Context ctx, List<ApplicationInfo> appList) {
			mBaseAppList = appList;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mAppList.size();
		}

		public Object getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View selectedView = null;
			AppViewHolder holder;

			// A recycled row already carries its AppViewHolder tag, so findViewById runs only for
			// newly inflated rows.
			if (convertView == null) {

				selectedView = mInflater.inflate(
						R.layout.manage_applications_item, null);

				holder = new AppViewHolder();
				holder.appName = (TextView) selectedView
						.findViewById(R.id.app_name);
				holder.appIcon = (ImageView) selectedView
						.findViewById(R.id.app_icon);
				holder.appSize = (TextView) selectedView.findViewById(R.id.app_size);
				selectedView.setTag(holder);
			} else {
				selectedView = convertView;
				holder = (AppViewHolder) selectedView.getTag();
			}

			ApplicationInfo appInfo = mAppList.get(position);
			
			if (appInfo != null) {
				
				// Label and icon are loaded from the package manager on every bind.
				String mAppName = appInfo.loadLabel(mPm).toString();
				if (mAppName != null)
					holder.appName.setText(mAppName);
				
				Drawable drawable_icon = appInfo.loadIcon(mPm);
				if (drawable_icon != null)
					holder.appIcon.setImageDrawable(drawable_icon);
			}
			return selectedView;
		}

		

		public void sortAppList(List<ApplicationInfo> appList) {
			Collections.sort(appList,mAlphaComparator);
		}

		public void sortAppList() {
			sortAppList(mAppList);
		}

		private void InitAdapterList(List<ApplicationInfo> list) {

			// Copies the list, so later sorting never reorders the caller's list.
			mAppList = new ArrayList<ApplicationInfo>(list);

		}

		public void initAppFromList(List<ApplicationInfo> pAppList,
				int filterOption) {
			// A null argument falls back to the base list without notifying. A non-null list is
			// filtered in its place and observers are notified, but the base list itself is not
			// replaced.
			boolean needNotify = false;
			List<ApplicationInfo> appList = mBaseAppList;
			if (pAppList == null)
				appList = mBaseAppList;
			else {
				appList = pAppList;
				needNotify = true;
			}

			InitAdapterList(getFilteredApps(appList, filterOption));
			if (needNotify)
				notifyDataSetChanged();
		}

		public void resetAppList(int filter_option) {
			// Always refilters from the base list, so going from option 1 to 2 does not filter an
			// already narrowed list.
			InitAdapterList(getFilteredApps(mBaseAppList, filter_option));
			sortAppList();
			notifyDataSetChanged();
		}

		
		public List<ApplicationInfo> getFilteredApps(List<ApplicationInfo> pAppList,
				int filterOption) {
			List<ApplicationInfo> retList= new ArrayList<ApplicationInfo>();
			if (pAppList != null) {
				for (ApplicationInfo appInfo : pAppList) {
					// Entries whose package and process names match are fetched again from the
					// package manager; if the package is gone, the old entry is kept and still
					// filtered.
					if (appInfo.packageName.equals(appInfo.processName)) {
						try {
							appInfo = mPm.getApplicationInfo(
									appInfo.packageName,
									PackageManager.GET_UNINSTALLED_PACKAGES);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					// One package is excluded by name under every filter.
					if(appInfo.packageName.equals("com.synchronoss.sm"))
					{continue;}
					if (!AppFilter(appInfo, filterOption))
						continue;
					else retList.add(appInfo);
				}
			}
				return retList;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The position indexes the filtered, sorted list, so it matches the row the user tapped.
		ApplicationInfo appInfo = (ApplicationInfo)mAppInfoAdapter.getItem(position);
		String aPackageName = appInfo.packageName;
		Log.e("lrm", "packageName = " + aPackageName);
		startApplicationDetailsActivity(aPackageName);

	}
	
	private void startApplicationDetailsActivity(String aPackageName) {

		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", aPackageName, null));
		startActivityForResult(intent, 1);
	}
	/**
	 * AlphaComparator
	 */
	class AlphaComparator implements Comparator<ApplicationInfo> {
		/**
		 * Collator gives a locale-aware order of labels; each comparison loads both labels again.
		 */
		private final Collator   sCollator = Collator.getInstance();
		public final int compare(ApplicationInfo a, ApplicationInfo b) {
			return sCollator.compare(a.loadLabel(mPm).toString(), b.loadLabel(mPm).toString());
		}
	}
	
	/**
	 * Caches a row's child views in its tag so getView skips lookups on recycled rows.
	 */
	static class AppViewHolder {
		TextView appName;
		ImageView appIcon;
		TextView appSize;
	}
	

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Here the item index maps straight to the filter option with no storage shift, unlike
			// the spinner handler.
			int newOption = which;
			mSelectOptionDlg.dismiss();
			if (newOption != mFilterOption)
				mFilterOption = newOption;
			mAppInfoAdapter.resetAppList(mFilterOption);
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Each media-scanner start or finish rebuilds the spinner options from the current
			// storage state.
			updateMemoryStatus();

		}
	};
	
	
	
	@Override
	protected void onDestroy() {
		try {
			// An exception from unregistering is printed instead of thrown, so super.onDestroy
			// still runs.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			System.err.print("RunScript have a error :" + e.getMessage());
		}

		super.onDestroy();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Kept in the static field so initListView can restore it on the next resume.
		positionToSave=mListView.getFirstVisiblePosition();
	}
	/**
	 * returns the first removable storage volume, or null if there is none
	 */
	public StorageVolume getSdCardVolume() {
		final StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
		StorageVolume result = null;
		// A null volume list yields null, which makes SDCardExists fall back to the primary
		// external storage state.
		final StorageVolume[] storageVolumes = mStorageManager.getVolumeList();
		if (storageVolumes != null) {
			for (final StorageVolume volume : storageVolumes) {
				if(volume.isRemovable()){
					result = volume;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * CanBeOnSdCardChecker
	 *
	 */
	final class CanBeOnSdCardChecker {
	    /**
	     * Device-wide default install location, read by init, so check needs init first. After a
	     * RemoteException it stays 0, which is not INSTALL_LOCATION_PREFER_EXTERNAL, so apps with
	     * an unspecified location then fail.
	     */
	    int mInstallLocation;
	    final IPackageManager mPm;

	    CanBeOnSdCardChecker() {
	        // Uses the binder interface of the package service, which exposes getInstallLocation.
	        mPm = IPackageManager.Stub.asInterface(
	                ServiceManager.getService("package"));
	    }

	    void init() {
	        try {
	            mInstallLocation = mPm.getInstallLocation();
	        } catch (RemoteException e) {
	            Log.e("CanBeOnSdCardChecker", "Is Package Manager running?");
	        }
	    }

	    /**
	     * The order decides: an app already on external storage wins. System apps never qualify
	     * (forward locking left the platform). Otherwise prefer-external or auto qualifies, and
	     * unspecified qualifies only when the device default is prefer-external.
	     */
	    boolean check(ApplicationInfo info) {
	        boolean canBe = false;
	        if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
	            canBe = true;
	        } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
	            canBe = false;
	        } else if (info.installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
	                || info.installLocation == PackageInfo.INSTALL_LOCATION_AUTO) {
	            canBe = true;
	        } else if (info.installLocation == PackageInfo.INSTALL_LOCATION_UNSPECIFIED
	                && mInstallLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
	            canBe = true;
	        }
	        return canBe;
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		Log.i("ApplicationListActivity","keycode="+keyCode);
		switch(keyCode){
		// Back also sends the force-stop broadcast before finishing, and the key counts as
		// handled; every other key takes the default path.
		case KeyEvent.KEYCODE_BACK:
			Log.i("ApplicationListActivity","KEYCODE_BACK");
			sendBroadcast(new Intent("zte.com.cn.taskmanager.forcestop"));
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
}
