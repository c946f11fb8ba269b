/*
 * Downloads one member's head image over a connection provided by SocketConnection and saves it
 * under workgroup/head on external storage. run connects, sends a tab-separated request line, and
 * then reads length-prefixed frames that PacketCodec.readFrame parses. The frame type drives a
 * small sequence: 68 starts a new chunk list, 72 adds a chunk, and 76 writes the chunks to
 * "<member id>.jpeg" and posts 899 on success. The remaining types close the connection. finished
 * marks a connect failure, a completed write or an error.
 */
package bank.net;

import android.os.Environment;

import bank.data.model.GroupMember;
import bank.tools.ByteUtils;
import bank.tools.FileUtils;
import bank.tools.PacketCodec;

import cn.velnonia.workgroup.BaseActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户头像加载线程
 */
public final class HeadImageDownloader extends SocketConnection implements
		Runnable {

	// 发送给服务器端的行
	private String requestLine;
	/**
	 * Holds the member id, which becomes the saved file name.
	 */
	private String userName;
	/**
	 * Each downloader keeps its own chunk list. Each type 68 frame replaces it.
	 */
	private List<byte[]> headChunks;
	/**
	 * Closes on types 69, 77, 81, unknown types or an "Err" 80 reply leave this flag as it is.
	 */
	boolean finished;

	public HeadImageDownloader(GroupMember currentUser, GroupMember member) {

		userName = member.getId();
		finished = false;

		// For member "m7" in dept "3" the line reads "<own id>\t<own code>\tm7_3.jpeg\t0\t0".
		requestLine = currentUser.getId() + "\t" + currentUser.getCode()
				+ "\t" + member.getId() + "_" + member.getDeptId()
				+ ".jpeg\t0\t0";

	}

	/*
	 * 检查SD卡是否已挂载
	 */
	private static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@Override
	public final void run() {
		// Without mounted external storage the image could not be saved, so no connection is made.
		if (!isSdCardMounted()) {
			return;
		}
		// 请求链接 使用socket
		try {
			super.connect2();
		} catch (Exception e) {
			super.close();
			finished = true;
			return;
		}
		if (!channel.isConnected()) {
			finished = true;
			return;
		}
		Frame frame = new Frame(requestLine);
		send(new Envelope(frame));

		try {
			Frame hf = null;

			// The loop runs while select reports ready keys and ends when it returns 0 or throws.
			while (selector.select() > 0) {
				Iterator<SelectionKey> iterator = selector.selectedKeys()
						.iterator();
				while (iterator.hasNext()) {
					SelectionKey selectedKey = iterator.next();
					try {
						selector.selectedKeys().remove(selectedKey);
						hf = null;
						if (selectedKey.isReadable()) {
							SocketChannel sc = (SocketChannel) selectedKey
									.channel();

							ByteBuffer lenBuf = ByteBuffer.allocate(4);
							SocketConnection.readFully(sc, 4, lenBuf);
							lenBuf.clear();
							byte[] lb = lenBuf.array();
							int length = (int) ByteUtils.bytesToInt(lb);

							// Only lengths 1 to 1023 are read; a prefix of 1024 or more, or of 0
							// or less, yields no frame.
							if (length < 1024 && length > 0) {
								ByteBuffer buf = ByteBuffer.allocate(length + 4);
								buf.clear();
								buf.put(lb);
								SocketConnection.readFully(sc, length, buf);
								hf = PacketCodec.readFrame(buf);

							} else {
								hf = null;
							}

						}

						if (hf != null) {
							switch (hf.type) {
							case 68:
								// Type 68 replaces the list, so any chunks from an earlier
								// sequence are dropped.
								headChunks = new ArrayList<>();
								headChunks.clear();
								break;
							case 69:
								super.close();
								break;
							case 72:
								headChunks.add(hf.data);
								break;
							case 76:
								// A 76 that arrives before any 68 writes nothing and leaves the
								// connection open.
								if (headChunks == null) {
									break;
								}
								if (isSdCardMounted()) {
									new FileUtils();
									String dir = "workgroup" + File.separator + "head";
									if (!FileUtils.externalDirExists(dir)) {
										FileUtils.createExternalDirs(dir);
									}
									File file = new File(FileUtils.externalRoot + "workgroup"
											+ File.separator + "head" + File.separator
											+ userName + ".jpeg");
									// 旧头像无法删除时不写入
									boolean isOk = file.exists() && file.isFile()
											&& !file.delete() ? false
											: FileUtils.appendBytes(
													headChunks, file);
									if (isOk) {
										BaseActivity.sendMessage(899);
									}
								}
								headChunks.clear();
								finished = true;
								super.close();
								break;
							case 77:
								headChunks.clear();
								super.close();
								break;
							case 80:
								if (hf.text.startsWith("Err")) {
									super.close();
								} else {
									Frame fr = new Frame((byte) 0);
									// A type 80 reply that does not start with "Err" is answered
									// with a frame built from byte 0.
									send(new Envelope(fr));
								}
								break;
							case 81:
								super.close();
								break;
							default:
								super.close();
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						selector.selectedKeys().remove(selectedKey);
						finished = true;
						super.close();
					}
				}
			}
		} catch (Exception e) {

			finished = true;
			e.printStackTrace();
		} finally {
			super.close();
		}
	}
}
