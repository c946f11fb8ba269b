/*
 * Sets up process-wide state when the application starts. onCreate fills static and singleton
 * fields of AppContext (context, preferences, chat database, current user, config, device info),
 * initialises the streaming and image-loading libraries, and installs a crash handler as the
 * default uncaught exception handler. onLowMemory and onTerminate both hand cleanup to
 * AppContext.release.
 */
package bank.app;

import android.app.Application;
import android.content.Context;

import bank.app.crash.CrashHandler;
import bank.core.data.AccountStore;
import bank.data.model.GroupMember;
import bank.tools.ChatDatabase;
import bank.tools.Preferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pili.pldroid.streaming.StreamingEnv;

public class DaApplication extends Application {



    @Override
    public void onCreate() {
        AppContext uiContext = AppContext.getInstance();
        Context context = getApplicationContext();
        // The application context is stored, not the Application object itself, so the singleton
        // holds the process-wide context.
        uiContext.context = context;

        AppContext.preferences = Preferences.getInstance(context);

        AppContext.chatDatabase = new ChatDatabase(context, "BANK.db", (byte) 0);

        // restore the stored user when one was saved
        if (AccountStore.getInstance(context).getUserInfo() != null) {
            GroupMember member = new GroupMember();
            member.setUserInfo(AccountStore.getInstance(context).getUserInfo());
            AppContext.CurrentUser = member;
        } else {
            // With no stored user, an empty GroupMember is used, so CurrentUser is not left null
            // after startup.
            AppContext.CurrentUser = new GroupMember();
        }

        uiContext.config = AppContext.createConfig();

        AppContext.deviceInfo = AppContext.loadDeviceInfo(context);

        StreamingEnv.init(context);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.context = context;
        // The previous default handler is read before the replacement below, so the crash handler
        // keeps a reference to it.
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        AppContext.init(getApplicationContext());

        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AppContext uiContext = AppContext.getInstance();
        uiContext.release();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        AppContext uiContext = AppContext.getInstance();
        uiContext.release();
    }
}
