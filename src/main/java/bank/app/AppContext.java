package bank.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bank.data.model.GroupMember;
import bank.tools.ChatDatabase;
import bank.tools.Preferences;

/**
 * The app-wide state that DaApplication fills once per process: the current user, the stores,
 * the host app's login data and the screens' shared flags.
 */
public final class AppContext {

	private static AppContext instance;

	/** The logged-in user; an empty member until the login reply fills it. */
	public static GroupMember CurrentUser;
	public static Preferences preferences;
	public static ChatDatabase chatDatabase;

	/** Given by the host app. */
	public static String deviceId = "";
	public static String token;
	public static String extra;
	public static String version = "";
	public static String deviceInfo;

	public static String GroupId;
	public static String currentGroupId;
	public static String addrStr;
	public static String detailAddress;
	public static String locationAddress;
	public static double addrLatitude;
	public static double addrLongitude;

	public static boolean emptyActivityStarted,
			groupPageOpen, isActive, isInvitePageShowing,
			messagesSynced, needRefresh, netServiceStopped,
			noticeReceived, restartService, syncing;

	public Context context;
	public HashMap<String, String> config;
	public String userId, sessionKey, scheme, callbackUri, platformCode;
	public String orgId = "";
	public boolean running = true;
	public boolean serviceRunning, netServiceRunning, reconnecting, exitFlag, isForeground,
			friendsChanged, liveEnded, finished;
	private final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Reads and clears restartService in one step, so that of two resumes in quick succession
	 * only one starts the service again.
	 */
	public static synchronized boolean takeRestartService() {
		boolean restart = restartService;
		restartService = false;
		return restart;
	}

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	/** The organisation the user logs in to. */
	public static AppContext getAccount() {
		return getInstance();
	}

	public static AppContext getState() {
		return getInstance();
	}

	/**
	 * The server host every address reads (setting "serverHost"); the literal written at the call
	 * is the default.
	 */
	public static String serverHost(String defaultHost) {
		return preferences.getString("serverHost", defaultHost);
	}

	public static HashMap<String, String> createConfig() {
		return new HashMap<String, String>();
	}

	public static String loadDeviceInfo(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	public static void init(Context context) {
		AppContext app = getInstance();
		if (app.context == null) {
			app.context = context.getApplicationContext();
		}
		if (preferences == null) {
			preferences = Preferences.getInstance(context);
		}
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/** Lets go of the screens that were kept. */
	public void release() {
		activities.clear();
	}
}
