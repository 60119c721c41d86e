/*
 * Builds a title-less tab host with three tabs, each an activity launched through an intent and
 * shown with a custom indicator inflated from R.layout.tab. A receiver registered in onCreate and
 * removed in onDestroy finishes the host when the forcestop broadcast arrives. ResourceUseActivity
 * sends that broadcast when its back key is pressed.
 */
package zte.com.cn.taskmanager;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class MyTabActivity extends TabActivity{
	private TabHost myTabhost;	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Hiding Title of Activity
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        myTabhost=this.getTabHost();
        		
        //Add TaskManager Tab
        addTab(this.getString(R.string.tab_task), R.drawable.ic_tab_task,
                R.drawable.ic_tab_selected,TaskManager.class);       
        
        //Add Application List Tab
        addTab(this.getString(R.string.tab_application), R.drawable.ic_tab_application,
                R.drawable.ic_tab_selected,ApplicationListActivity.class);        
                
        //Add Resource List Tab
        addTab(this.getString(R.string.tab_resource), R.drawable.ic_tab_resource,
                R.drawable.ic_tab_selected, ResourceUseActivity.class);
        
        // The host listens for the same action string that ResourceUseActivity broadcasts on back,
        // so leaving that tab also closes the whole tab host.
        IntentFilter intentFilter = new IntentFilter("zte.com.cn.taskmanager.forcestop");
    	intentFilter.addAction("zte.com.cn.taskmanager.forcestop");
    	registerReceiver(exitReceiver, intentFilter);
        
        TabWidget tabWidget = getTabWidget();
        // Turning the strip off removes the strip drawn below the row of tab indicators.
        tabWidget.setStripEnabled(false);
    }
    
    /**
     * tagSpec is both the tab's tag and its visible title, so each added tab needs a distinct
     * label; lineId goes onto the icon_line image of the tab.
     */
    private void addTab(String tagSpec, int iconResId, int lineId,
            Class<?> myClass) {
        final LayoutInflater inflater = LayoutInflater.from(this);

        // Inflating against the tab widget with attachToRoot false gives the view the parent's
        // layout params without adding it, because the tab host adds the indicator itself.
        final View tabLayout = inflater.inflate(R.layout.tab, getTabWidget(),
                false);

        final TextView tv = (TextView) tabLayout.findViewById(R.id.title);
        final ImageView iv = (ImageView) tabLayout.findViewById(R.id.icon);
        final ImageView lv = (ImageView) tabLayout.findViewById(R.id.icon_line);

        final Intent intent = new Intent(MyTabActivity.this, myClass);

        // Only the TaskManager tab's intent carries an action; the other two tabs are launched by
        // class alone.
        if (TaskManager.class == myClass) {
            intent.setAction("zte.com.cn.taskmanager.ACTION_TASK");
        }

        tv.setText(tagSpec);
        iv.setImageResource(iconResId);
        lv.setImageResource(lineId);

        myTabhost.addTab(myTabhost.newTabSpec(tagSpec)
                .setIndicator(tabLayout).setContent(intent));
    }

    
    //------------------------------------------------- Life Cycle -------------------------------------------------
	@Override
    protected void onResume() {
        Log.d("activity_filer","MyTask onResume");
		super.onResume();
    }
    
    public void onSaveInstanceState(Bundle savedInstanceState){
    	Log.d("activity_filer","MyTask onSaveInstanceState");
    	super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	protected void onDestroy() {
		// Paired with the registration in onCreate; without it the receiver would leak when the
		// activity is destroyed.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
     
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For the forcestop action only the activity is finished, and the process keeps
			// running.
			if(action.equals("zte.com.cn.taskmanager.forcestop")) {
				finish();
			} else {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}              
    };
    
  	@Override
  	public void onBackPressed() {
  		Log.i("activity_filer", "onBackPressed Mytask");	
      	super.onBackPressed();	
  	}
}
