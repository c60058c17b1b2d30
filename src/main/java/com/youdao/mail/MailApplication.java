package com.youdao.mail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.youdao.mail.push.MailPushService;
import com.youdao.mail.push.PushServerConnector;

public class MailApplication
    extends Application
{

    public static void stopHandleMail(Context context)
    {
        setHandleMail(context, false);
    }

    public static void startHandleMail(Context context)
    {
        setHandleMail(context, true);
    }

    /**
     * The push service is started only when enable is true and the service component is not
     * explicitly disabled. The default enabled state also counts as enabled. Stopping disables the
     * component, stops the service and closes its push sessions.
     */
    private static void setHandleMail(Context context, boolean enable)
    {
        PackageManager pm = context.getPackageManager();
        ComponentName service = new ComponentName(context, MailPushService.class);
        if (enable
                && pm.getComponentEnabledSetting(service) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            MailPushService.startPushService(context);
        } else if (!enable) {
            pm.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            context.stopService(new Intent(context, MailPushService.class));
            PushServerConnector.getInstance(context).clearPushAccount();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs once per process start.
        MailApplication.startHandleMail(this);
    }
}
