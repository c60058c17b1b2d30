/*
 * Runs mail push as a started service. On every start, whatever action it carries, it rereads the
 * push preferences and the default account. It then either hands the account to the push connector
 * and arms a wake-up alarm that starts the service again, or clears the connector and cancels that
 * alarm. The static isPushServiceRun flag, set on start and cleared by stopPush, gates a screen-on
 * receiver that resumes connector sessions.
 */
package com.youdao.mail.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.youdao.mail.R;
import com.youdao.mail.info.Account;

public class MailPushService extends Service {
   
    private static final String TAG = "MailPushService";
	
	public static final String CHECK_MAIL_ACTION = "com.youdao.mail.intent.action.CHECK_MAIL";
	public static final String ACCOUNT_CHANGED_ACTION = "com.youdao.mail.intent.action.UPDATE";
	
	private static final long ONE_MINUTE = 60 * 1000;
	private static final long CHECK_INTERVAL = ONE_MINUTE;
	
	/**
	 * Static, so the registration guard spans service instances; onDestroy resets it so that a
	 * later start registers again.
	 */
	private static boolean isReceiverInstalled = false;
	
	private static boolean isPushServiceRun = false;
	private static final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	
	private PendingIntent alarmIntent;
	private PushServerConnector connector;
    private ScreenEventReceiver receiver = null;
    
    public static void startPushService(Context context) {
        Intent push = new Intent(CHECK_MAIL_ACTION, null, context, MailPushService.class);
        context.startService(push);
	}
	
	/**
	 * Uses a different action from startPushService, but onStart never checks the action, so both
	 * trigger the same reevaluation.
	 */
	public static void updateServiceState(Context context) {
	    Log.d(TAG, "The push service was updated");
		Intent update = new Intent(ACCOUNT_CHANGED_ACTION, null, context, MailPushService.class);
        context.startService(update);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		Log.d(TAG, "Push service start");
		
		isPushServiceRun = true;
		
		if (connector == null) {
		    connector = PushServerConnector.getInstance(this);
		}
		
		tryToSetPushAccount();
		
        if (!isReceiverInstalled) {
            // keep the registered receiver so onDestroy unregisters the same one
            receiver = new ScreenEventReceiver(connector);
            registerReceiver(receiver, filter);
            isReceiverInstalled = true;
        }
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
        if (isReceiverInstalled) {
            Log.d(TAG, "unRegister Screen On Receiver! ");
            unregisterReceiver(receiver);
            isReceiverInstalled = false;
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * With method "1", push is limited to minutes 480 to 1200 of the day (08:00 to 20:00). At
	 * 10:00 the interval is one minute, so the account is added and rechecked a minute later. At
	 * 22:30 (1350) it is 1440 - 1350 + 480 = 570 minutes, so push stops until 08:00. Any other
	 * method keeps CHECK_INTERVAL and adds the account.
	 */
	private void tryToSetPushAccount() {
	    
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean pushSwitch = preferences.getBoolean(getString(R.string.sync_mails_switcher_key), true);
	    Account account = Account.createAsDefault(this);
	    
		if (pushSwitch && !account.isEmpty()) {
		    String method = preferences.getString(getString(R.string.sync_mails_method_key), "0");
			long interval = CHECK_INTERVAL;
			Time current = new Time();
			current.setToNow();
			long currentMinutes = toMinutes(current);
			Log.d(TAG, "Current hour is " + current.hour);
			//  From 8 p.m to 8 a.m is the night time
			if ("1".equals(method)) {
				interval = countWakeupInterval(8 * 60, 20 * 60, currentMinutes);
			}
			if (interval < 0) {
				stopPush();
				return;
			}
			else if (interval <= CHECK_INTERVAL) {
			    Log.d(TAG, "Add new account : " + account.toString());
			    connector.addPushAccount(account);
				reschedule(CHECK_INTERVAL, account);
				return;
			}
			else {
				Log.d(TAG, "Close it first and weak up after " + interval);
				// Stopping must come first: stopPush cancels the alarm, so calling it after
				// reschedule would remove the new wake-up.
				stopPush();
				reschedule(interval, account);
				return;
			}
		}
		else {
		    Log.d(TAG, "The push service is close");
			stopPush();
			return;
		}
	}
	
	/**
	 * Clamps the delay to at least one minute and uses an elapsed-realtime wakeup alarm, so it
	 * fires even while the device sleeps and is unaffected by clock changes. Setting the same
	 * PendingIntent replaces any pending alarm.
	 */
	private void reschedule(long delay, Account account) {
		if (delay < ONE_MINUTE) {
			delay = ONE_MINUTE;
		}
		long time = SystemClock.elapsedRealtime() + delay;
		AlarmManager manager = getAlarmManager();
		manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, getAlarmIntent());
	}
	
	private void stopPush() {
	    isPushServiceRun = false;
		this.connector.clearPushAccount();
		getAlarmManager().cancel(getAlarmIntent());
	}
	
	private static long toMinutes(Time time) {
		return (time.hour * 60) + time.minute;
	}
	
	/**
	 * Returns milliseconds until the window opens, ONE_MINUTE when inside it, and -1 when both
	 * bounds are equal. When evening is after morning, the window runs from morning to evening
	 * with both ends included. Otherwise the window wraps midnight, and only times strictly
	 * between evening and morning wait.
	 */
	private static long countWakeupInterval(long morning, long evening, long current) {
		if (evening == morning) {
			return -1;
		}
		//normal day time
		else if (evening > morning) {
			if (current > evening) {
				return ((24 * 60 - current + morning) * ONE_MINUTE);
			}
			else if (current < morning) {
				return (morning - current) * ONE_MINUTE;
			}
			else {
				return ONE_MINUTE; // awake right now
			}
		}
		// night time
		else {
			if (current < morning && current > evening) {
				return (morning - current) * ONE_MINUTE;
			}
			else {
				return ONE_MINUTE;
			}
		}
	}
	
	private AlarmManager getAlarmManager() {
		return (AlarmManager)getSystemService(ALARM_SERVICE);
	}
	
	/**
	 * Cached, so that set and cancel use the same PendingIntent; its intent restarts this service
	 * with CHECK_MAIL_ACTION.
	 */
	private PendingIntent getAlarmIntent() {
        if (this.alarmIntent == null) {
            this.alarmIntent = PendingIntent.getService(this, 0, new Intent(CHECK_MAIL_ACTION, null, this, MailPushService.class), 0);
        }
        return alarmIntent;
    }
	
	/**
	 * Registered for screen-on broadcasts; it resumes connector sessions only while push is marked
	 * running.
	 */
	private static class ScreenEventReceiver extends BroadcastReceiver {

        private PushServerConnector connector;

        public ScreenEventReceiver(PushServerConnector connector) {
            this.connector = connector;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPushServiceRun) {
                Log.d("MailPushServiceRunner", intent.getAction());
                connector.resumeSessions();
            }
        }
    }
}
