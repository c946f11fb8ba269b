package bank.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 复制图片到聊天目录: the picture a chat sends is copied into its own folder first. Only what
 * the group chat calls is here (the attachments work may add resizing).
 */
public final class ImageCopier {

	private ImageCopier() {
	}

	/** A picture already at target (the camera's own file) stays as it is. */
	public static void copy(String source, File target) throws IOException {
		if (new File(source).getCanonicalPath().equals(target.getCanonicalPath())) {
			return;
		}
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
