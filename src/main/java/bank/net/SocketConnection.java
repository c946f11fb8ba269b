/*
 * Holds a TCP connection to the chat server as a non-blocking SocketChannel registered for reads
 * on its own Selector. connect2 opens the channel and selector, and send and readFully then use
 * that channel; close releases both. readFully collects an exact number of bytes from the channel,
 * and send writes one encoded frame in full.
 */
package bank.net;

import bank.app.AppContext;
import bank.tools.PacketCodec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public abstract class SocketConnection {

    protected SocketChannel channel;
    protected Selector selector;

    /**
     * Appends exactly desired bytes to dst, so dst needs that much free space. It throws an
     * IOException when the peer ends the stream, for example "Connection closed after 4 of 10
     * bytes", or once 30 seconds pass without all bytes arriving.
     */
    static void readFully(SocketChannel socketChannel, int desired, ByteBuffer dst) throws IOException {
        int got = 0;
        long deadLineMillis = System.currentTimeMillis() + 30000;

        while (got < desired) {
            ByteBuffer bb = ByteBuffer.allocate(desired - got);
            int n;
            while ((n = socketChannel.read(bb)) > 0) {
                got += n;
                bb.flip();
                dst.put(bb);
            }
            if (n < 0) {
                throw new IOException("Connection closed after " + got + " of " + desired + " bytes");
            }
            if (System.currentTimeMillis() - deadLineMillis > 0) {
                // one more read; a negative result means the server closed the connection
                socketChannel.read(bb);
                throw new IOException();
            }
        }
    }

    public final void connect2() throws IOException {
        selector = Selector.open();
        InetSocketAddress inetSocketAddress = new InetSocketAddress(AppContext.serverHost("203.0.113.10"), 3773);
        channel = SocketChannel.open();
        // The connect runs while the channel is still blocking, with a 30-second timeout;
        // socket().connect on a non-blocking channel would throw IllegalBlockingModeException.
        channel.socket().connect(inetSocketAddress, 30 * 1000);
        channel.socket().setSoTimeout(30 * 1000);
        channel.socket().setKeepAlive(true);
        channel.configureBlocking(false);
        // Registering with a selector requires non-blocking mode, so this has to follow
        // configureBlocking(false).
        channel.register(selector, SelectionKey.OP_READ);
        new StringBuilder("InetSocketAddress+==============").append(channel.isConnected());
    }

    /**
     * Returns true only when every byte of the encoded frame was written; an IOException gives
     * false.
     */
    public final boolean send(Envelope env) {
        boolean succ = false;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(PacketCodec.writeFrame(env.frame).array());
            int sum = buffer.remaining();
            // One write on a non-blocking channel may take only part of the buffer, so writing
            // repeats until the whole frame is out.
            int numOfBytesWritten = 0;
            while (numOfBytesWritten < sum)
                numOfBytesWritten += channel.write(buffer);
            if (numOfBytesWritten == sum) succ = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return succ;
    }

    /**
     * Each close has its own try, so a failure closing the selector still lets the channel close;
     * the null checks cover a connection that never got through connect2.
     */
    public final void close() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
