/*
 * Every public method ends in one private post that streams a single multipart body. The
 * path-based instance methods report progress to the listener given at construction; the static
 * methods pass none. A missing file or any exception gives "", which uploadFiles uses to skip
 * failed files. The body length is worked out in advance, so the connection can stream it with a
 * fixed Content-Length instead of buffering the whole file.
 */
package bank.tools;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传文件到服务器: one multipart/form-data POST of a file (field "file", plus the voice
 * duration as field "duration", or the fields and FormFile a caller gives), answering the
 * server's reply text.
 */
public final class HttpUploader {

	/** Bytes sent so far of the whole file. */
	public interface ProgressListener {
		void onProgress(long sendCount, long totalCount);
	}

	/**
	 * Marks where each part ends, so it must not appear inside any field value or in the file
	 * bytes.
	 */
	private static final String BOUNDARY = "---------7d4a6d158c9";

	private ProgressListener listener;

	public HttpUploader(ProgressListener listener) {
		this.listener = listener;
	}

	public final String upload(String url, String path) {
		return post(url, path, null, listener);
	}

	public final String uploadImage(String url, String path) {
		return post(url, path, null, listener);
	}

	public final String uploadFile(String url, String path) {
		return post(url, path, null, listener);
	}

	/** The video of a short video (its picture went first). */
	public final String uploadLive(String url, String path) {
		return post(url, path, null, listener);
	}

	/** Each file in turn; answers the replies of those that went through, in order. */
	public final ArrayList<String> uploadFiles(String url, List<String> paths) {
		ArrayList<String> replies = new ArrayList<String>();
		for (String path : paths) {
			String reply = post(url, path, null, listener);
			// A reply that is itself empty text is dropped too, since it cannot be told apart from
			// a failure.
			if (!"".equals(reply)) {
				replies.add(reply);
			}
		}
		return replies;
	}

	/** The fields, then the file as formFile names it. */
	public static String upload(String url, Map<String, String> params, FormFile formFile) {
		return post(url, params, formFile, null);
	}

	/** A voice note with its duration, e.g. "3''". */
	public static String uploadAudio(String url, String duration, String path) {
		return post(url, path, duration, null);
	}

	public static String postVoice(String url, String duration, String path) {
		return post(url, path, duration, null);
	}

	/**
	 * Answers the reply body, or "" when the file is missing or the request fails.
	 */
	private static String post(String urlPath, String path, String duration, ProgressListener listener) {
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (duration != null) {
			fields.put("duration", duration);
		}
		// Each file is sent as field "file" under its own file name, with a generic binary content
		// type.
		return post(urlPath, fields, new FormFile("file", file, file.getName(), "application/octet-stream"), listener);
	}

	private static String post(String urlPath, Map<String, String> fields, FormFile formFile, ProgressListener listener) {
		HttpURLConnection connection = null;
		InputStream in = null;
		DataOutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(urlPath).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The field parts and the file part's header are built in memory first, so their byte
			// size is known before anything is sent.
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (Map.Entry<String, String> field : fields.entrySet()) {
				head.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
						+ field.getValue() + "\r\n").getBytes("UTF-8"));
			}
			head.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + formFile.name + "\"; filename=\""
					+ formFile.fileName + "\"\r\nContent-Type: " + formFile.contentType + "\r\n\r\n").getBytes("UTF-8"));
			byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
			long total = formFile.file.length();
			// The declared length is head plus file plus tail, the tail being the boundary plus 8
			// framing bytes; the bytes written afterwards must add up to exactly this total for
			// the request to complete.
			connection.setFixedLengthStreamingMode(head.size() + total + tail.length);
			out = new DataOutputStream(connection.getOutputStream());
			head.writeTo(out);
			long sent = 0;
			in = formFile.stream;
			byte[] buffer = new byte[4096];
			int n;
			// The listener fires after each read of at most 4096 bytes; with full reads, a
			// 10,000-byte file reports 4096, 8192 and 10000 out of 10000.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				sent += n;
				if (listener != null) {
					listener.onProgress(sent, total);
				}
			}
			in.close();
			out.write(tail);
			out.flush();
			out.close();
			// Reading the reply completes the request; an HTTP error status throws an IOException
			// here, which the catch turns into "".
			InputStream reply = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((n = reply.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			reply.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Closing again after the normal path does no harm; this covers streams left open when
			// an exception cut the upload short.
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
