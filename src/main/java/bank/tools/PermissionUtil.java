/*
 * Checks and, when asked, requests groups of Android runtime permissions. Each needs helper
 * returns false below Android M; otherwise it returns true when its permission is not granted or
 * the system reports that a rationale should be shown. Each public method combines some helpers
 * and returns true if its group is still needed; when request is true, it asks for the whole group
 * under its own request code. The request is asynchronous, so the return value describes the state
 * before the user answers, and the answer reaches the activity's permission callback with that
 * code.
 */
package bank.tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionUtil
{
	/**
	 * Passed as request codes so the activity's result callback can tell which group it is
	 * answering; the eight values start out distinct.
	 */
	public static int requestStorage = 0;
	public static int requestStorageCamera = 1;
	public static int requestStorageAudioCamera = 2;
	public static int requestLocationPhone = 3;
	public static int requestCameraAudio = 4;
	public static int requestCameraAudioLocation = 5;
	public static int requestLocation = 6;
	public static int requestAudio = 7;

	private static boolean needsReadStorage(Activity activity)
	{
		// Below M, permissions are granted at install time, so no check is made and false is
		// returned.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			&& ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
			|| activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE));
	}

	/**
	 * 存储权限
	 */
	public static boolean requestStoragePermission(Activity activity, boolean request)
	{
		boolean needsStoragePermission = false;
		// 存储权限
		if (needsReadStorage(activity) || needsWriteStorage(activity))
		{
			// The whole group is requested together, including any permission already granted;
			// with request false only the check runs.
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestStorage);
			}
			needsStoragePermission = true;
		}
		return needsStoragePermission;
	}

	private static boolean needsWriteStorage(Activity activity)
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			&& ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			|| activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	/**
	 * 存储权限+相机权限
	 */
	public static boolean requestStorageCameraPermission(Activity activity, boolean request)
	{
		boolean needsStoragePermission = false;
		// 存储、相机权限
		if (needsReadStorage(activity) || needsWriteStorage(activity) || needsCamera(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
					requestStorageCamera);
			}
			needsStoragePermission = true;
		}
		return needsStoragePermission;
	}

	private static boolean needsCamera(Activity activity)
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			&& ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA))
			|| activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
	}

	/**
	 * 存储权限+麦克风权限+相机权限
	 */
	public static boolean requestStorageAudioCameraPermission(Activity activity, boolean request)
	{
		boolean needsStorageAudioCameraPermission = false;
		// 存储、麦克风、相机权限
		if (needsWriteStorage(activity) || needsAudio(activity) || needsCamera(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA },
					requestStorageAudioCamera);
			}
			needsStorageAudioCameraPermission = true;
		}
		return needsStorageAudioCameraPermission;
	}

	private static boolean needsAudio(Activity activity)
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			&& ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO))
			|| activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
	}

	/**
	 * 定位+手机权限
	 */
	public static boolean requestLocationPhonePermission(Activity activity, boolean request)
	{
		// Starts true and is cleared when nothing is needed, which gives the same result as the
		// false-then-true pattern of the other methods.
		boolean needsLocationPhonePermission = true;
		// 定位权限
		if (needsLocation(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE },
					requestLocationPhone);
			}
		} else
		{
			needsLocationPhonePermission = false;
		}
		return needsLocationPhonePermission;
	}

	private static boolean needsLocation(Activity activity)
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			&& ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
			|| activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
	}

	/**
	 * 相机+麦克风权限
	 */
	public static boolean requestCameraAudioPermission(Activity activity, boolean request)
	{
		boolean needsCameraAudioPermission = false;
		// 相机、麦克风权限
		if (needsCamera(activity) || needsAudio(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
					requestCameraAudio);
			}
			needsCameraAudioPermission = true;
		}
		return needsCameraAudioPermission;
	}

	/**
	 * 相机+麦克风+定位权限
	 */
	public static boolean requestCameraAudioLocationPermission(Activity activity, boolean request)
	{
		boolean needsCameraAudioLocationPermission = false;
		// 相机、麦克风权限
		if (needsCamera(activity) || needsAudio(activity) || needsLocation(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION },
					requestCameraAudioLocation);
			}
			needsCameraAudioLocationPermission = true;
		}
		return needsCameraAudioLocationPermission;
	}

	/**
	 * 定位权限
	 */
	public static boolean requestLocationPermission(Activity activity, boolean request)
	{
		boolean needsLocationPermission = true;
		// 定位权限
		if (needsLocation(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, requestLocation);
			}
		} else
		{
			needsLocationPermission = false;
		}
		return needsLocationPermission;
	}

	/**
	 * 麦克风权限
	 */
	public static boolean requestAudioPermission(Activity activity, boolean request)
	{
		boolean needsAudioPermission = true;
		// 麦克风权限
		if (needsAudio(activity))
		{
			if (request)
			{
				// 申请
				ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, requestAudio);
			}
		} else
		{
			needsAudioPermission = false;
		}
		return needsAudioPermission;
	}
}
