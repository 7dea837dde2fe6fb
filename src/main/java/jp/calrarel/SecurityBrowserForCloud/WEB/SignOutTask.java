/*
 * Drives automatic sign-out and lock-out with one java.util.Timer. The constructor registers a
 * single receiver for screen-on, screen-off and close-system-dialogs broadcasts. On screen-off or
 * dialog close it calls StartTimer, unless both limits are zero or the first preference key
 * already holds "11", LOCKOUT or AUTOLOGOUT. StartTimer records the start time, schedules
 * MainTimerTask and stores "11". When the task fires, it compares elapsed seconds with the limits,
 * then writes AUTOLOGOUT and finishes the activity, or writes LOCKOUT. CancelTimer and FinishTimer
 * stop the timer and remove the receiver.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.calrarel.SecurityBrowserForCloud.FavoriteLoadURL;
import jp.calrarel.SecurityBrowserForCloud.R;

public class SignOutTask {
	/** コンテキスト */
	Context context;
	/** アクビティ */
	Activity activity;
	/** プリファレンス */
	SharedPreferences pref;
	/** メインタイマー */
	private Timer mainTimer;
	private Calendar nowcal;
	private int SignoutSeconds;
	private int LockOutSecounds;
	/**
	 * Not read anywhere. Rescheduling always goes through a new Timer.
	 */
	private MainTimerTask mainTimerTask;
	FavoriteLoadURL appState;
	/**
	 * コンストラクタ
	 */
	public SignOutTask(int autologouttime, int loudouttime,Context context,Activity activity) {
		this.SignoutSeconds = autologouttime;
		this.LockOutSecounds = loudouttime;
		this.context = context;
		this.activity = activity;
		this.mainTimer = null;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		appState = ((FavoriteLoadURL)context.getApplicationContext());
		appState.setCalendar(null);
		// The receiver field initializer runs before this constructor body, so the field is
		// already set here. One receiver object is registered under three filters.
		context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	/**
	 * Screen ON/ OFF判断
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    if (action == null)
		    	return;
		    if (action.equals(Intent.ACTION_SCREEN_ON)) {
		    	
		    } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					if(SignoutSeconds == 0 && LockOutSecounds == 0){
						return;
					}
					String result =
							pref.getString( context.getResources().getStringArray(
		    			  R.array.preference_ary_favorite_logout)[0],""
		    			 );
		    		// "11": タイマー動作中
		    		if("11".equals(result) ||
		    			PreferenceConstants.LOCKOUT.equals(result) ||
		    			PreferenceConstants.AUTOLOGOUT.equals(result)){
		    			return;
		    		}
				    //動作中のタイマーを停止
		    		if (mainTimer != null) {
		    			mainTimer.cancel();
		    			mainTimer = null;
		    		}
		    		// Clears the start time before StartTimer sets it again. The calendar in
		    		// appState is left until StartTimer overwrites it.
		    		if(nowcal != null){
		    			nowcal = null;
		    		}
					StartTimer();

		    } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (SignoutSeconds == 0 && LockOutSecounds == 0) {
						return;
					}
					String result = pref.getString( context.getResources().getStringArray(
									R.array.preference_ary_favorite_logout)[0],""
									);
					if("11".equals(result) ||
							PreferenceConstants.LOCKOUT.equals(result) ||
							PreferenceConstants.AUTOLOGOUT.equals(result)){
						return;
					}
					//動作中のタイマーを停止
					if(mainTimer!=null){
						mainTimer.cancel();
						mainTimer = null;
					}
					StartTimer();
		    }

		}
	};

	public void StartTimer(){
		// Only one task is scheduled per start. Example: sign-out 600 and lock-out 60 schedules a
		// single 600 s task, because mainTimer is no longer null when the second check runs.
		// Lock-out gets its own delay only when sign-out is 0.
		if(SignoutSeconds!=0 && mainTimer == null){
			nowcal = Calendar.getInstance();
			appState.setCalendar(nowcal);
			mainTimer = new Timer();
    		this.mainTimerTask = new MainTimerTask();
    		// The delay is computed as an int. Limits above 2147483 seconds overflow to a negative
    		// value, and Timer.schedule rejects a negative delay with IllegalArgumentException.
    		this.mainTimer.schedule(mainTimerTask,SignoutSeconds*1000);
    		
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putString(context.getResources().getStringArray(
    	    			  R.array.preference_ary_favorite_logout)[0],"11");
    	    editor.commit();
		}
		
		if(LockOutSecounds!=0 && mainTimer == null){
			nowcal = Calendar.getInstance();
			appState.setCalendar(nowcal);
			mainTimer = new Timer();
    		this.mainTimerTask = new MainTimerTask();
    		this.mainTimer.schedule(mainTimerTask,LockOutSecounds*1000);
    		
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putString(context.getResources().getStringArray(
    	    			  R.array.preference_ary_favorite_logout)[0],"11");
    	    editor.commit();
		}
		
	}
	
	public void FinishTimer(){
		if(broadcastReceiver!=null){
			// A single unregister removes all three registrations. broadcastReceiver is assigned
			// at construction, so the null check always passes. Call this once, because Android
			// rejects a receiver that is no longer registered with IllegalArgumentException.
			context.unregisterReceiver(broadcastReceiver);
		}
	}
	
	public void CancelTimer(){
		if(mainTimer!=null){
			mainTimer.cancel();
			mainTimer = null;
		}
		if(nowcal!=null){
			nowcal = null;
			// The stored "11" is left in place, so the receiver keeps skipping StartTimer until
			// the key changes.
			appState.setCalendar(nowcal);
		}
	}
	
	/**
	 * Android端末からのログアウト処理
	 */
	public class MainTimerTask extends TimerTask {
		@Override
		public void run() {
			// AUTOLOGOUT is written and the activity is finished only when isSignOutCheck is
			// false. Otherwise LOCKOUT is written when isLockCheck is false.
			if (!isSignOutCheck()) {
				SharedPreferences.Editor editor = pref.edit();
	    		editor.putString(context.getResources().getStringArray(
	    	    			  R.array.preference_ary_favorite_logout)[0], PreferenceConstants.AUTOLOGOUT);
	    	    editor.commit();
	    	    // Runs on the Timer thread, not the UI thread.
	    	    activity.finish();
				
			}else{
				if(!isLockCheck()){
					SharedPreferences.Editor editor = pref.edit();
		    		editor.putString(context.getResources().getStringArray(
		    	    			  R.array.preference_ary_favorite_logout)[0], PreferenceConstants.LOCKOUT);
		    	    editor.commit();
				}
			}
			// The task cancels its own timer, which ends that timer's thread after this run.
			// Setting the field to null lets StartTimer schedule again.
			if (mainTimer != null) {
				mainTimer.cancel();
				mainTimer = null;
			}
		}
	}
	
	/**
	 * Android端末用のオートログアウト時間経過確認
	 */
	private boolean isSignOutCheck() {
		// Returns false only when the sign-out limit has passed since nowcal and the state is
		// empty or "11" (the mark StartTimer wrote). nowcal must already be set by StartTimer.
		if (SignoutSeconds == 0) {
			return true;
		}

		String result = pref.getString( context.getResources().getStringArray(
				R.array.preference_ary_favorite_logout)[0],"");

		Calendar cal = Calendar.getInstance();
		// Whole seconds, truncated. 59.9 s gives 59, so a 60 s limit does not count as reached
		// yet.
		long time		= (cal.getTimeInMillis() - nowcal.getTimeInMillis())/ 1000;

		if(SignoutSeconds <= time && ("".equals(result) || "11".equals(result))){
			return false;
		}
		return true;

	}
	
	private boolean isLockCheck() {
		// Same rule as isSignOutCheck, using the lock-out limit.
		if (LockOutSecounds == 0) {
			return true;
		}

		String result = pref.getString( context.getResources().getStringArray(
				R.array.preference_ary_favorite_logout)[0],"");

		Calendar cal = Calendar.getInstance();
		long time		= (cal.getTimeInMillis() - nowcal.getTimeInMillis())/ 1000;

		// Example: lock-out 60, sign-out 0, state "11", 60 s elapsed. This returns false, and run
		// writes LOCKOUT.
		if(LockOutSecounds <= time && ("".equals(result) || "11".equals(result))){
			return false;
		}
		return true;

	}
}
