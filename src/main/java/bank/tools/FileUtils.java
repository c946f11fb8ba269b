/*
 * Static helpers build File paths by joining strings under two roots, the external storage
 * directory and the data directory, and then create, write, check or delete files there. The
 * writers get an empty target file from a create helper and then stream bytes into it; saveBitmap
 * uses createWorkgroupFile and saveStream uses createExternalDir and createExternalFile. The
 * writing methods catch and print I/O failures instead of throwing. createDataFile and
 * createExternalFile pass IOException on to the caller.
 */
package bank.tools;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 此类主要对文件进行操作
 */
public final class FileUtils {
	/** 外部存储空间根目录 */
	public static String externalRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	/** 内部存储空间根目录 */
	public static String dataRoot = Environment.getDataDirectory()
			.getAbsolutePath() + File.separator;

	/**
	 * 保存图片，把图片转换为二进制数据写入文件里面
	 * 
	 * @param bitmap
	 *            bitmap图片
	 * @param fileName
	 *            图片文件名
	 * 
	 * */
	public static File saveBitmap(Bitmap bitmap, String fileName) {
		// The file is returned even when writing failed, because exceptions are only printed; on
		// success it holds JPEG bytes at quality 100 under workgroup/picture with a .jpeg suffix.
		File file = null;

		ByteArrayOutputStream baos = null;
		FileOutputStream out = null;

		try {
			baos = new ByteArrayOutputStream();
			// 把图片压缩为JPEG数据
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// The whole image is compressed into memory first, so the target file is opened only
			// once the bytes are ready.
			byte[] contentBytes = baos.toByteArray();
			file = createWorkgroupFile("picture", fileName, ".jpeg");
			// createWorkgroupFile has already created this file; it is removed here and
			// FileOutputStream creates it again, so the write starts from an empty file.
			if (file.exists()) {
				file.delete();// 删除可能已存在的该文件
			}
			out = new FileOutputStream(file);
			out.write(contentBytes);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// 关闭失败时忽略
				}
			}
		}
		return file;
	}

	/**
	 * 创建外部存储空间子目录
	 */
	public static File createExternalDir(String path) {
		// mkdir creates only the last path segment and its result is ignored, so the returned File
		// exists only if its parent already existed; createExternalDirs also creates parents.
		File dir = new File(externalRoot + path + File.separator);
		dir.mkdir();
		return dir;
	}

	/**
	 * 在内部存储空间创建文件，fileName为所在目录，targetPath为文件名
	 * 
	 * @throws IOException
	 */
	public static File createDataFile(String targetPath, String fileName)
			throws IOException {
		// For fileName "cache" and targetPath "a.txt" this is dataRoot + "cache/a.txt"; the parent
		// directory is not created here, so createNewFile throws IOException when it is missing.
		File target = new File(dataRoot + fileName + File.separator
				+ targetPath);
		if (target.exists()) {
			target.delete();// 删除可能已存在的文件
		}
		target.createNewFile();
		return target;
	}

	/**
	 * 保存数据流到本地文件中
	 * 
	 * @param path
	 *            路径
	 * @param fileName
	 *            文件名
	 * @param is
	 *            文件数据流
	 */
	public static File saveStream(String path, String fileName, InputStream is) {
		File f = null;
		OutputStream os = null;
		try {
			// The directory is made first because createExternalFile calls createNewFile, which
			// fails when the parent directory does not exist.
			createExternalDir(path);
			f = createExternalFile(fileName, path);
			os = new FileOutputStream(f);
			// The copy goes in 1024-byte chunks and writes only the b bytes each read returned, so
			// a short final read adds no stale buffer bytes.
			byte[] buffer = new byte[1024];
			int b;

			while ((b = is.read(buffer)) != -1) {
				os.write(buffer, 0, b);
			}
			os.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			// On any failure the partial file is removed and null is returned, so a non-null
			// result means the whole stream was copied and flushed.
			if (f != null) {
				f.delete();
			}
			f = null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return f;

	}

	/**
	 * 在SD卡上创建文件，SD卡不可用时在内部存储空间创建
	 */
	public static File createWorkgroupFile(String path, String fileName,
			String fileFormat) {
		File file = null;
		try {
			// The root falls back to dataRoot when external storage is not mounted; path
			// "picture", fileName "a" and fileFormat ".jpeg" give root +
			// "workgroup/picture/a.jpeg".
			String rootDir = externalRoot;
			if (!isExternalStorageMounted()) {
				rootDir = dataRoot;
			}
			File fgroup = new File(rootDir + "workgroup" + File.separator
					+ path + File.separator);

			if (!fgroup.exists()) {
				// mkdirs also creates missing parents, so both workgroup and the path directory
				// are made on first use.
				fgroup.mkdirs();
			}
			file = new File(fgroup, fileName + fileFormat);
			// createNewFile leaves an existing file untouched; if it throws, the exception is
			// printed and the File built above is still returned.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 获取外部存储空间是否已挂载（可读写）
	 */
	public static boolean isExternalStorageMounted() {
		// Only the MEDIA_MOUNTED state gives true; a read-only mount and every other state give
		// false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 文件追加数据
	 * 
	 * @param contentByte
	 * @param targetFile
	 * @return
	 */
	public static boolean appendBytes(List<byte[]> contentByte, File targetFile) {
		FileOutputStream fo = null;
		try {
			// The size before appending is the baseline for the length check below; a missing file
			// gives 0 and the append-mode stream creates it.
			long initialSize = targetFile.length();
			fo = new FileOutputStream(targetFile, true);
			int totalSize = 0;// 追加内容总的字节数
			for (int i = 0; i < contentByte.size(); i++) {
				fo.write(contentByte.get(i), 0, contentByte.get(i).length);
				totalSize += contentByte.get(i).length;
			}

			fo.flush();

			// The growth of the file is compared with the appended bytes.
			// For example, chunks of 3 and 5 bytes give 8. False is returned after a delete.
			if (targetFile.exists() && targetFile.isFile()
					&& targetFile.length() - initialSize != totalSize) {
				targetFile.delete();// 如果文件大小不对则删除
				return false;
			}

			return true;
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a caught exception; the file is left as it is, possibly partly
		// appended.
		return false;
	}

	/**
	 * 在内部存储创建目录
	 */
	public static File createDataDir(String path) {
		// Works like createExternalDir, but under dataRoot; mkdir makes only the last segment.
		File dir = new File(dataRoot + path + File.separator);
		dir.mkdir();
		return dir;
	}

	/**
	 * 创建外部存储空间下的文件
	 * 
	 * @param fileName
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public static File createExternalFile(String fileName, String path)
			throws IOException {
		// The arguments come as fileName then path, the reverse of createWorkgroupFile's
		// path-first order.
		File incompleteFile = new File(externalRoot + path + File.separator
				+ fileName);
		if (incompleteFile.exists()) {
			incompleteFile.delete();// 删除已存在的文件
		}
		incompleteFile.createNewFile();
		return incompleteFile;
	}

	/**
	 * 判断外部存储空间是否可用
	 */
	public static boolean isExternalStorageAvailable() {
		// The test matches isExternalStorageMounted: only MEDIA_MOUNTED counts as available.
		String sDStateString = Environment.getExternalStorageState();
		if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 创建外部存储空间目录（含父目录）
	 */
	public static File createExternalDirs(String path) {
		File dir = new File(externalRoot + path + File.separator);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 判断外部存储空间对应的文件是否存在
	 * 
	 * @param filename
	 * @param path
	 * @return
	 */
	public static boolean externalFileExists(String filename, String path) {
		File target = new File(externalRoot + path + File.separator + filename);
		return target.exists();
	}

	/**
	 * 判断文件或文件夹是否存在
	 */
	public static boolean fileExists(String filename) {
		// A relative filename is resolved against the process working directory, not against
		// either root.
		File target = new File(filename);
		return target.exists();
	}

	/**
	 * 判断内部存储空间对应的文件是否存在
	 * 
	 * @param filename
	 * @param path
	 * @return
	 */
	public static boolean dataFileExists(String filename, String path) {
		File target = new File(dataRoot + path + File.separator + filename);
		return target.exists();
	}

	/**
	 * 判断外部存储空间对应的路径是否存在
	 */
	public static boolean externalDirExists(String path) {
		File target = new File(externalRoot + path + File.separator);
		return target.exists();
	}

	/***
	 * 删除外部存储空间中的文件
	 * 
	 * @param filename
	 * @param path
	 * @return
	 */
	public static boolean deleteExternalFile(String filename, String path) {
		File target = new File(externalRoot + path + File.separator + filename);
		// A missing file counts as success and gives true, while deleteFile gives false when
		// nothing exists.
		if (target.exists()) {
			return target.delete();
		}
		return true;
	}

	/**
	 * 从SD卡中读取头像
	 * 
	 * @param filename
	 * @return
	 */
	public static byte[] readHeadImage(String filename) {

		// Returns null when the file is absent or is a directory, and also when reading fails,
		// because buf is set only after the full read.
		File in = new File(externalRoot + "workgroup" + File.separator
				+ "head" + File.separator + filename + ".jpeg");
		if (in.exists() && in.isFile()) {
			FileInputStream binIn = null;
			ByteArrayOutputStream binOut = null;
			byte[] buf = null;
			try {
				binIn = new FileInputStream(in);
				binOut = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int a = -1;
				while ((a = binIn.read(bytes)) != -1) {
					binOut.write(bytes, 0, a);
				}
				binOut.flush();
				buf = binOut.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (binIn != null) {
					try {
						binIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (binOut != null) {
					try {
						binOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return buf;
		} else {
			return null;
		}

	}

	/**
	 * 确保目录在外部存储空间存在
	 * 
	 * @param dir
	 */
	public static void ensureExternalDir(String dir) {
		// An existing directory is left alone; otherwise missing parents are created too.
		if (!FileUtils.externalDirExists(dir)) {
			FileUtils.createExternalDirs(dir);
		}
	}

	/**
	 * 通过路径删除文件或空文件夹
	 * 
	 * @param filePath
	 * @return
	 */
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		// File.delete removes only files and empty directories; the result is false for a missing
		// path or a failed delete.
		if (file.exists()) {
			return file.delete();
		}
		return false;
	}
}
