package bank.message;

import bank.app.AppContext;
import bank.tools.PacketCodec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Socket 通讯客户端 <br>
 * 通讯长度使用 高位补0的4位字节
 */
public abstract class SocketClient {

    /**
     * 数据通道
     */
    protected SocketChannel channel;

    /**
     * 通道选择器
     */
    protected Selector selector;

    /**
     * 读取数据
     */
    static void readFully(SocketChannel sc, int coutLen, ByteBuffer byteBuffer)
            throws IOException {
        // Appends exactly coutLen bytes to byteBuffer at its position, so the buffer needs that
        // much room left. On a nonblocking channel, read() returns 0 when nothing is ready; -1 (the
        // peer closed) throws at once. The outer loop spins until enough bytes arrive, or throws
        // IOException after 30 seconds.
        ByteBuffer buf;
        int current;
        int readNum = 0;
        long end;
        long timeNow = System.currentTimeMillis();

        long beginSendTime = timeNow;
        while (readNum < coutLen) {
            // Sized to the bytes still missing, so no bytes past this frame are read.
            buf = ByteBuffer.allocate(coutLen - readNum);
            // 读取数据
            while ((current = sc.read(buf)) > 0) {
                readNum += current;
                buf.flip();
                byteBuffer.put(buf);
            }
            if (current < 0)
                throw new IOException("Connection closed after " + readNum + " of " + coutLen + " bytes");
            end = System.currentTimeMillis();
            if (end - beginSendTime > 30 * 1000) {
                sc.read(buf);
                throw new IOException();
            }
        }
    }

    /**
     * 连接远程服务器
     *
     * @throws IOException IO错误
     */
    public final void connect2() throws IOException {
        // The connect blocks for up to 30 seconds before the channel is switched to nonblocking
        // mode.
        selector = Selector.open();

        // 服务配置
        InetSocketAddress isa = new InetSocketAddress(AppContext.serverHost("203.0.113.10"), 3773);
        channel = SocketChannel.open();

        // 连接
        channel.socket().connect(isa, 30000); // 连接超时：30秒
        channel.socket().setSoTimeout(30000); // 读取超时：30秒
        channel.socket().setKeepAlive(true);
        // register() only accepts a nonblocking channel, so this must come first.
        channel.configureBlocking(false);
        channel.register(selector, (SelectionKey.OP_READ));
        new StringBuilder("InetSocketAddress+==============").append(channel.isConnected());
    }

    /**
     * 发送数据包 返回表示成功
     *
     * @param frame 数据包
     * @return 是否成功发送
     */
    public final boolean sendPacket(LengthedFrame frame) {
        try {
            ByteBuffer lengthedBuffer = PacketCodec.encode(frame.frame);

            // Sends the whole backing array from index 0, whatever the position and limit of
            // lengthedBuffer are.
            ByteBuffer buf = ByteBuffer.wrap(lengthedBuffer.array());

            int rem = buf.remaining();
            // One nonblocking write may send only part of the data, so writing repeats until the
            // rest is sent.
            int sent = 0;
            while (sent < rem)
                sent += channel.write(buf);
            if (sent == rem)
                return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 关闭所有资源
     */
    public final void close() {
        // Both resources are closed independently, so a failure on the selector still closes the
        // channel.
        if (this.selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
