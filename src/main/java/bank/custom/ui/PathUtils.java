package bank.custom.ui;

/**
 * 路径工具。
 */
public final class PathUtils {

	/** The name of the folder holding the file, e.g. "/sdcard/DCIM/Camera/a.jpg" gives "Camera". */
	public static String getFolderName(String path) {
		String folder = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
		return folder.substring(folder.lastIndexOf('/') + 1);
	}
}
