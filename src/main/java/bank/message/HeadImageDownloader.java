/*
 * Downloads one contact's head image over its own socket and saves it on external storage as
 * workgroup/head/<uin>.jpeg. The constructor builds the tab-separated request text. run() connects
 * through SocketClient, sends that request, then reads length-prefixed replies through the
 * selector. Each decoded packet is handled by its cmdCode: 68 starts a chunk list, 72 adds a
 * chunk, 76 writes the chunks to the file and raises event 899 on success, and other commands
 * mostly close the connection. The finished field is written only from run() and the constructor.
 */
package bank.message;

import android.os.Environment;

import bank.model.Stop;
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
 * 下载头像任务
 */
public final class HeadImageDownloader extends SocketClient implements Runnable {

    /**
     * 大文件头像接收器
     */
    private List<byte[]> headChunks;

    /**
     * Key of the contact whose image is fetched; also the file name of the saved image.
     */
    private String uin;

    /**
     * Starts false; run() sets it true on a failed connect, an unconnected channel, a handled last
     * chunk, a failure while handling a key, and when the read loop breaks out.
     */
    boolean finished;

    /**
     * Request text built once in the constructor and sent as the only request before replies are
     * read.
     */
    private String subField;

    /**
     * The request joins stop key, stop source, "<contactKey>_<headId>.jpeg", "0" and "0" with
     * tabs; for example, key "A", source "S", and contact "B" with head id 7 give
     * "A\tS\tB_7.jpeg\t0\t0".
     */
    public HeadImageDownloader(Stop stop, Stop touxiang) {
        uin = touxiang.getKey();
        finished = false;
        // 发送字段
        subField = stop.getKey() + "\t" + stop.getSource() + "\t" + touxiang.getKey() + "_" + touxiang.getHeadId() + ".jpeg\t0\t0";
        new StringBuilder("subField ---------------------> ").append(subField);
    }

    /**
     * SD卡是否被挂载
     */
    private static boolean isSdCardMounted() {
        // Compares the external storage state with MEDIA_MOUNTED; run() checks it before
        // connecting and again before saving.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 下载任务启动
     */
    public final void run() {

        // Without mounted storage, run() returns at once without connecting and leaves finished
        // false.
        if (isSdCardMounted()) {
            try {
                // A failed connect ends the task as finished without sending anything, and closes
                // what it opened.
                connect2();
            } catch (Exception e) {
                close();
                finished = true;
                return;
            }

            // connect2 connects in blocking mode before switching to non-blocking, so a channel
            // that is still unconnected here ends the task without sending.
            if (!channel.isConnected()) {
                finished = true;
            } else {
                Packet dPacket = new Packet(subField);
                LengthedFrame dFrame = new LengthedFrame(dPacket);
                // 发送数据
                sendPacket(dFrame);

                try {
                    Exception error;
                    // A select() result of zero or less returns from run(), with the finally block
                    // still closing. An exception from select() or from the key iterator breaks
                    // out to the code after the loop, which marks the task finished.
                    selectLoop:
                    while (true) {
                        Iterator<SelectionKey> it;
                        try {
                            if (selector.select() <= 0)
                                return;
                            it = selector.selectedKeys().iterator();
                        } catch (Exception e) {
                            error = e;
                            break;
                        }
                        while (true) {
                            SelectionKey key;
                            try {
                                // When this batch of keys is used up, control returns to select()
                                // for the next batch.
                                if (!it.hasNext())
                                    continue selectLoop;
                                key = it.next();
                            } catch (Exception e) {
                                error = e;
                                break;
                            }
                            try {
                                // The selector never removes keys from its selected set itself, so
                                // each key is removed by hand to keep it from being returned
                                // again.
                                selector.selectedKeys().remove(key);
                                Packet dp = null;
                                if (key.isReadable()) {
                                    SocketChannel sc = (SocketChannel) key.channel();

                                    // 读取数据
                                    ByteBuffer buffer = ByteBuffer.allocate(4);// 读取长度

                                    // Each reply starts with a 4-byte length; clear() only resets
                                    // the position, so the array still holds the length bytes that
                                    // become lenBuf.
                                    SocketClient.readFully(sc, 4, buffer);
                                    buffer.clear();
                                    byte lenBuf[] = buffer.array();
                                    // 转换为长度
                                    int coutLen = (int) ByteUtils.bytesToLong(lenBuf);

                                    // Only lengths from 1 to 1023 are read; any other length
                                    // leaves dp null and the key is skipped.
                                    if (coutLen < 1024 && coutLen > 0) {
                                        // The body buffer holds the 4 length bytes followed by the
                                        // body, so a length of 100 gives a 104-byte buffer that
                                        // PacketCodec.decode receives whole.
                                        ByteBuffer reBuf = ByteBuffer.allocate(coutLen + 4);
                                        reBuf.clear();
                                        reBuf.put(lenBuf);
                                        SocketClient.readFully(sc, coutLen, reBuf);
                                        dp = PacketCodec.decode(reBuf);
                                    }
                                }

                                if (dp == null)
                                    continue;

                                // Each instance keeps its own chunk list.
                                switch (dp.cmdCode) {
                                    // A 72 or 77 that arrives before any 68 finds a null list,
                                    // throws, and goes to the handler that marks the task finished
                                    // and closes it.
                                    case 68 :
                                        // 初始化接收大文件
                                        headChunks = new ArrayList<byte[]>();
                                        headChunks.clear();
                                        break;
                                    case 69 :
                                        close();
                                        break;
                                    case 72 :
                                        headChunks.add(dp.subFile);
                                        break;
                                    case 76 :
                                        // 最后一块数据包
                                        if (headChunks != null) {
                                            // Command 76 does anything only when a 68 created the
                                            // list; otherwise the connection stays open.
                                            if (isSdCardMounted()) {
                                                // 将数据保存到SD卡上
                                                new FileUtils();
                                                String headDir = "workgroup" + File.separator + "head";
                                                if (!FileUtils.externalDirExists(headDir))
                                                    FileUtils.createExternalDir(headDir);
                                                // The file sits in the directory ensured just above,
                                                // under FileUtils.externalRoot.
                                                File file = new File(FileUtils.externalRoot + "workgroup" + File.separator
                                                        + "head" + File.separator + uin + ".jpeg");
                                                // 旧文件删除失败时不写入
                                                boolean oldFileKept = file.exists() && file.isFile() && !file.delete();
                                                // Event 899 is sent only when no old file blocked
                                                // the write and appendBytes reported success.
                                                if (!oldFileKept && FileUtils.appendBytes(headChunks, file))
                                                    BaseActivity.sendEvent(899);
                                            }
                                            // The chunks are cleared and the task is finished and
                                            // closed whether or not storage was still mounted or
                                            // the write succeeded.
                                            headChunks.clear();
                                            finished = true;
                                            close();
                                        }
                                        break;
                                    case 77 :
                                        headChunks.clear();
                                        close();
                                        break;
                                    case 80 :
                                        // Command 80 closes when its subField starts with "Err";
                                        // otherwise it replies with a packet built from byte 0x00.
                                        if (dp.subField.startsWith("Err"))
                                            close();
                                        else {
                                            Packet ok = new Packet((byte) 0x00);
                                            LengthedFrame okFrame = new LengthedFrame(ok);
                                            sendPacket(okFrame);
                                        }
                                        break;
                                    case 81 :
                                        close();
                                        break;
                                    // Any command not listed closes the connection.
                                    default :
                                        close();
                                        break;
                                }
                            } catch (Exception e) {
                                // A failure while handling one key marks the task finished and
                                // closes it. The loop itself is left only if this cleanup also
                                // throws.
                                try {
                                    e.printStackTrace();
                                    selector.selectedKeys().remove(key);
                                    finished = true;
                                    close();
                                } catch (Exception ex) {
                                    error = ex;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // The loop ends only through a break that sets error first, so error is always
                    // assigned here.
                    finished = true;
                    error.printStackTrace();
                } finally {
                    // Runs on every exit from the try, including the return when select() yields
                    // nothing.
                    close();
                }
            }
        }
    }
}
