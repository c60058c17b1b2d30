package com.youdao.mail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.youdao.mail.push.MailPushService;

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
     * explicitly disabled. The default enabled state also counts as enabled.
     */
    private static void setHandleMail(Context context, boolean enable)
    {
        PackageManager pm = context.getPackageManager();
        if (enable
                && pm.getComponentEnabledSetting(new ComponentName(context, MailPushService.class)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            MailPushService.startPushService(context);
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
