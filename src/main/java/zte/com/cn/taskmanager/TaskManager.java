/*
 * Lists running application processes and lets the user stop them. Each load runs on a
 * ResourceLoaderThread, which gathers and filters the processes and builds a list adapter. It then
 * posts a MessageData to mHandler, and the handler installs the results on the UI thread and
 * dismisses the loading or refreshing dialog. The Refresh, Kill-all and Sort buttons and a tap on
 * a row drive reloads, kills, sorting and a details screen. If process data cannot be read, a
 * restart dialog is shown and the app stops its own package three seconds later.
 */
package zte.com.cn.taskmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TaskManager extends ListActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    boolean canshow = false;
    private boolean checkKilledPackage = false;
    /**
     * Processes chosen for stopping; kill() reads it. It is static, so every instance of this
     * activity shares it, and each reload and each Kill-all press clears it first.
     */
    public static LinkedList<DetailProcess> checkListDetailProcess = new LinkedList<DetailProcess>();
    private ProcessInfo pinfo = null;
    private PackagesInfo packageinfo = null;
    ActivityManager am = null;
    /**
     * List mode. Only 0 is ever assigned here, and loadResource() posts a result only while it is
     * 0.
     */
    private int currentStat = 0;
    private ListView lv = null;
    /**
     * Same list object that the current adapter was built from, so a row position from the
     * ListView indexes it directly. It stays null until the first load finishes.
     */
    ArrayList<DetailProcess> dpList = null;
    TaskListAdapters.ProcessListAdapter adapter = null;
    Dialog mdlgloading = null;
    Dialog mdlgrefreshing = null;

    // Sort orders.
    public int mSortOrder = SORT_BY_CPU;
    private static final int SORT_BY_NAME = 0;
    private static final int SORT_BY_PID = 1;
    static final int SORT_BY_MEM = 2;
    private static final int SORT_BY_CPU = 3;

    // Message When Load data or refresh
    private static final int MSG_FINISH_LOAD = 1;
    private static final int MSG_FINISH_REFRESH = 2;
    private static final int MSG_KILL_APP = 3;
    private static final int LOAD_FAIL = 4;

    /**
     * Ids shared by showDialog(), onCreateDialog() and dismissDialog().
     */
    private static final int DIALOG_LOADING_ID = 0;
    private static final int DIALOG_RESTART_ID = 1;
    private static final int DIALOG_SORT_ID = 2;
    private static final int DIALOG_REFRESHING_ID = 3;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView(), so this call
        // has to stay first.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        // initial Intent
        switchAction();
        // init list view
        lv = (ListView) findViewById(android.R.id.list);
        this.setProgressBarIndeterminate(true);

        View br = findViewById(R.id.refresh);
        br.setOnClickListener(this);

        View bk = findViewById(R.id.kill_all);
        bk.setOnClickListener(this);
        View bs = findViewById(R.id.sort);
        bs.setOnClickListener(this);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View convertView, int pos, long arg3) {
                // pos indexes dpList, which is valid because the adapter shown in lv was built
                // from that same list.
                DetailProcess dp = dpList.get(pos);
                MiscUtil.startApplicationDetailsActivity(TaskManager.this,dp);
            }

        });
    }

    /**
     * Clears the selection and starts a fresh load behind the refreshing dialog. The thread starts
     * itself in its constructor, so creating it is enough.
     */
    void refresh() {
        showRefreshingMsg();
        switchAction();
        checkListDetailProcess.clear();
        new ResourceLoaderThread();
    }

    void killrefresh() {
        // checkKilledPackage is never reset in this class, so every later load also checks for
        // the cannot-end case.
        checkKilledPackage = true;
        // As in refresh(), the selection is cleared and a load is started, but no dialog is shown.
        switchAction();
        checkListDetailProcess.clear();
        new ResourceLoaderThread();
    }

    /**
     * Stops every selected package except this app's own. Entries for which cannotEndProcess() is
     * true are skipped, and specialProcess() runs just before each stop. If this app's package was
     * selected, it is stopped after the loop and the activity finishes. For example, selection [A,
     * zte.com.cn.taskmanager, B] stops A, then B, then this app.
     */
    void kill() {
        if (checkListDetailProcess.size() > 0) {
            DetailProcess dp;
            boolean bTaskManagerSelected = false;
            int size = checkListDetailProcess.size();
            Log.e("lrm", "lrm" + size);
            for (int i = 0; i < size; i++) {
                dp = checkListDetailProcess.get(i);
                if (dp.getPackageName().equalsIgnoreCase("zte.com.cn.taskmanager")) {
                    bTaskManagerSelected = true;
                } else if (!dp.cannotEndProcess()) {
                    dp.specialProcess();
                    try {
                        // fall back to killBackgroundProcesses if forceStopPackage fails
                        am.forceStopPackage(dp.getPackageName());
                    } catch (Exception e1) {
                        am.killBackgroundProcesses(dp.getPackageName());
                    }
                }
            }
            if (bTaskManagerSelected) {
                // the task manager itself was selected, stop it last
                try {
                    am.forceStopPackage("zte.com.cn.taskmanager");
                } catch (Exception e1) {
                    am.killBackgroundProcesses("zte.com.cn.taskmanager");
                }
                finish();
            }
        }
    }

    /**
     * Sets currentStat to 0 only for the ACTION_TASK intent; for any other action the current
     * value stays.
     */
    private void switchAction() {
        Intent i = getIntent();
        if (i.getAction().equals("zte.com.cn.taskmanager.ACTION_TASK")) {
            currentStat = 0;
        }
    }

    private void showLoadingMsg() {
        showDialog(DIALOG_LOADING_ID);
    }

    private void showRefreshingMsg() {
        showDialog(DIALOG_REFRESHING_ID);
    }

    private void showRestartMsg() {
        showDialog(DIALOG_RESTART_ID);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every resume shows the loading dialog and reloads, so the list is rebuilt whenever the user
     * comes back from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lv.refreshDrawableState();
        switchAction();
        showLoadingMsg();
        new ResourceLoaderThread();
    }

    public void onSaveInstanceState(Bundle icicle) {
        Log.d("activity_filer", "Task onSaveInstanceState");
        super.onSaveInstanceState(icicle);
    }

    /**
     * Loads process data off the UI thread. Its am, pinfo and packageinfo fields hide the
     * activity's fields of the same names, so the activity's copies are written only by mHandler
     * on the UI thread.
     */
    public class ResourceLoaderThread extends Thread {
        private PackageManager pm;

        private ProcessInfo pinfo = null;
        private boolean isShowDialog = false;
        ActivityManager am = null;
        Application app = null;
        private PackagesInfo packageinfo = null;

        public ResourceLoaderThread() {
            this.start();

        }

        public void run() {
            initApp();
        }

        private void initApp() {
            am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            pm = getApplicationContext().getPackageManager();
            packageinfo = new PackagesInfo(TaskManager.this);
            pinfo = new ProcessInfo();
            // bLoad false means process data could not be read; the handler then shows the restart
            // dialog instead of a list.
            if (!pinfo.bLoad) {
                Message msg = mHandler.obtainMessage();
                msg.arg1 = LOAD_FAIL;
                mHandler.sendMessage(msg);
            } else {
                loadResource();
            }
        }

        private void loadResource() {
            // The title-bar progress indicator belongs to the window, so it is switched on through
            // the UI thread.
            TaskManager.this.runOnUiThread(new Runnable() {
                public void run() {
                    TaskManager.this.setProgressBarIndeterminateVisibility(true);
                }
            });
            if (currentStat == 0) {
                ArrayList<DetailProcess> listRunningApp = getRunningProcess();
                // The adapter is only built here; it is attached to the ListView later, in
                // mHandler, on the UI thread.
                TaskListAdapters.ProcessListAdapter adapterProcessList = new TaskListAdapters.ProcessListAdapter(TaskManager.this, listRunningApp);
                Message msg = mHandler.obtainMessage();
                MessageData msgData = new MessageData();
                msgData.dpList = listRunningApp;
                msgData.am = am;
                msgData.adapter = adapterProcessList;
                msgData.packageinfo = packageinfo;
                msgData.pinfo = pinfo;
                msgData.canshow = isShowDialog;
                msg.obj = msgData;
                msg.arg1 = MSG_FINISH_LOAD;
                // The handler replaces the list only when arg2 is 0.
                msg.arg2 = currentStat;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Builds the list from am.getRunningAppProcesses(). Processes with the listed names are
         * skipped, and each other process gets a DetailProcess filled from packageinfo, the
         * package data and its row in pinfo. A process is kept only if isGoodProcess() is true and
         * no kept entry holds the same ApplicationInfo object. The check compares references, so
         * two processes whose getAppinfo() return the same object appear once, and the first one
         * wins.
         */
        private ArrayList<DetailProcess> getRunningProcess() {
            ArrayList<DetailProcess> list = new ArrayList<DetailProcess>();
            DetailProcess dp;
            List<ActivityManager.RunningAppProcessInfo> listRun = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> ite = listRun.iterator();
            while (ite.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = ite.next();
                // Taken before the current process is examined; entries are only added after the
                // duplicate check, so this count covers all kept entries.
                int size = list.size();
                boolean flag = false;
                if ((!info.processName.equals("com.android.phone")) && (!info.processName.equals("jp.aplix.midp"))
                        && (!info.processName.equals("android.process.acore"))
                        && !info.processName.equals("com.zte.milauncher") && !info.processName.equals("com.redbend.vdmc")
                        && !info.processName.equals("com.google.android.partnersetup")
                        && !info.processName.equals("com.orange.homescreen")
                        && !info.processName.equals("com.synchronoss.sm")&&!info.processName.equals("com.google.process.gapps")) {
                    dp = new DetailProcess(pm, info, TaskManager.this);

                    dp.fetchApplicationInfo(packageinfo);
                    dp.fetchPackageInfo();
                    dp.fetchPsRow(pinfo);
                    if (checkKilledPackage) {
                        // Only reached after killrefresh() has set checkKilledPackage. A running
                        // process named DetailProcess.killedPackageName then makes the finished
                        // load show the cannot-end dialog.
                        if (info.processName.equals(DetailProcess.killedPackageName)) {
                            this.isShowDialog = true;
                        }
                    }

                    // skip processes whose application is already listed
                    for (int i = 0; i < size; i++) {
                        if (dp.getAppinfo() == list.get(i).getAppinfo()) {
                            flag = true;
                            break;
                        }
                    }
                    if (dp.isGoodProcess() && (flag == false)) {
                        list.add(dp);
                    }
                }
            }
            return list;
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mdlgloading = null;
        mdlgrefreshing = null;
        finish();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_LOADING_ID) {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getText(R.string.loading));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(this);
            progress.setCanceledOnTouchOutside(false);
            mdlgloading = dialog;

        } else if (id == DIALOG_REFRESHING_ID) {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(getText(R.string.refreshing));
            progress.setIndeterminate(true);
            progress.setCanceledOnTouchOutside(false);
            progress.setOnCancelListener(this);
            mdlgrefreshing = dialog;
        } else if (id == DIALOG_RESTART_ID) {
            dialog = new Dialog(this);
            dialog.setTitle(getText(R.string.restart));
            dialog.setOnCancelListener(this);
        } else if (id == DIALOG_SORT_ID) {
            final CharSequence[] MenuItems = {
                    getText(R.string.menu_sort_order_alpha), getText(R.string.menu_sort_order_mem) };
            dialog = new AlertDialog.Builder(TaskManager.this).setTitle(R.string.menu_sort_order).setNeutralButton(
                    android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setSingleChoiceItems(MenuItems, SORT_BY_NAME, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case SORT_BY_NAME:
                            if (adapter != null) {
                                mSortOrder = SORT_BY_CPU;
                                adapter.sortlist(mSortOrder);
                            }
                            break;
                        case SORT_BY_PID:
                            if (adapter != null) {
                                mSortOrder = SORT_BY_MEM;
                                adapter.sortlist(mSortOrder);
                            }
                            break;
                    }
                    dialog.dismiss();
                }
            }).create();
        } else {
            dialog = null;
        }
        return dialog;
    }

    /**
     * dismissDialog() throws if no dialog was ever created for the id, so it is called only when
     * the dialog exists and is showing.
     */
    private void dismissLoadingMsg() {

        if ((mdlgloading != null) && mdlgloading.isShowing()) {
            dismissDialog(DIALOG_LOADING_ID);
        }
    }

    private void dismissRefreshingMsg() {
        if ((mdlgrefreshing != null) && mdlgrefreshing.isShowing()) {
            dismissDialog(DIALOG_REFRESHING_ID);
        }

    }

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
     * thread; it dispatches on arg1.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case MSG_FINISH_LOAD:
                    MessageData msgData = (MessageData) msg.obj;
                    // The loader's results become the activity's state: kill() uses am, the sort
                    // dialog uses adapter, and row taps use dpList.
                    packageinfo = msgData.packageinfo;
                    pinfo = msgData.pinfo;
                    am = msgData.am;
                    adapter = msgData.adapter;
                    canshow = msgData.canshow;
                    if (msg.arg2 == 0) {
                        dpList = msgData.dpList;
                        lv.setAdapter(adapter);
                        adapter.sortlist(mSortOrder);
                    }

                    if (canshow) {
                        showCannotEndDialog();
                    }

                    // Both dismissals run because a load may have been started from onResume
                    // (loading dialog) or from refresh() (refreshing dialog).
                    dismissLoadingMsg();
                    dismissRefreshingMsg();
                    break;

                case MSG_FINISH_REFRESH:
                    if (msg.arg2 == 0) {
                        lv.setAdapter(adapter);
                    }
                    break;

                // Sent only by the delayed thread started under LOAD_FAIL; it stops this app's own
                // package.
                case MSG_KILL_APP:
                    Log.e("FreeTaskManager", "End the Application...");
                    ActivityManager aManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    try {
                        // fall back to killBackgroundProcesses if forceStopPackage fails
                        aManager.forceStopPackage("zte.com.cn.taskmanager");
                    } catch (Exception e) {
                        aManager.killBackgroundProcesses("zte.com.cn.taskmanager");
                    }
                    break;

                case LOAD_FAIL:
                    dismissLoadingMsg();
                    dismissRefreshingMsg();
                    showRestartMsg();
                    // Leaves the restart dialog visible for 3000 ms before posting MSG_KILL_APP.
                    // If the sleep is interrupted, no message is sent.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                System.out.println("LOAD_FAIL sleep.");
                                Thread.sleep(3000);
                                Message msg = mHandler.obtainMessage();
                                msg.arg1 = MSG_KILL_APP;
                                mHandler.sendMessage(msg);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();

                    break;
            }
        };
    };

    /**
     * Carries one load's results from ResourceLoaderThread to mHandler in Message.obj.
     */
    private class MessageData {
        boolean canshow = false;
        ProcessInfo pinfo = null;
        PackagesInfo packageinfo = null;
        ActivityManager am = null;
        TaskListAdapters.ProcessListAdapter adapter = null;
        ArrayList<DetailProcess> dpList = null;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.refresh:
                refresh();
                break;

            case R.id.kill_all:
                // Selects every listed process and stops them. This app's own package is stopped
                // too if it is in the list, and that finishes the activity. Nothing happens before
                // the first load has set dpList.
                checkListDetailProcess.clear();
                if (dpList != null) {
                    for (DetailProcess process : dpList) {
                        checkListDetailProcess.add(process);
                    }
                    kill();
                }
                break;

            case R.id.sort:
                showDialog(DIALOG_SORT_ID);
                break;
        }
    }

    private void showCannotEndDialog() {
        // Showing a dialog on an activity that is finishing can fail, so the dialog is skipped
        // then; any other exception from show() is caught and printed.
        if (TaskManager.this.isFinishing()) {
            // caller activity isFinishing
            return;
        }
        try {
            new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.alert_dialog_info).setMessage(
                    R.string.alert_dialog_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            }).create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("FreeTaskManager", "keycode=" + keyCode);
        switch (keyCode) {
            // Back sends the forcestop broadcast before finishing; every other key gets the
            // default handling.
            case KeyEvent.KEYCODE_BACK:
                Log.i("FreeTaskManager", "KEYCODE_BACK");
                sendBroadcast(new Intent("zte.com.cn.taskmanager.forcestop"));
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
