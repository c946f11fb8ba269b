package bank.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class FormFile {
	/**
	 * 上传文件类型
	 */
	String contentType = "application/octet-stream";
	/**
	 * 请求参数名称
	 */
	String name;
	/**
	 * 上传上去后的文件名称
	 */
	String fileName;
	/**
	 * 文件
	 */
	File file;
	/**
	 * 文件流
	 */
	InputStream stream;
	/**
	 * 文件数据
	 */
	byte[] content;

	/**
	 * @param name
	 *            请求参数名称
	 * @param file
	 *            上传文件
	 * @param fileName
	 *            上传上去后的文件名称
	 * @param contentType
	 *            文件类型
	 */
	public FormFile(String name, File file, String fileName, String contentType) {
		super();
		this.name = name;
		this.fileName = fileName;
		this.file = file;

		// If the file cannot be opened, the error is only printed and stream stays null. This
		// class never closes the stream.
		try {
			this.stream = new FileInputStream(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.contentType = contentType;
	}

}
