package bank.net;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * CORE命令数据类
 */
@SuppressWarnings("serial")
public final class Frame implements Serializable {

    private static final byte FILE_BEGIN = 0x48;

    private static final byte NORMAL_BEGIN = 0x44;
    private static final byte PACKET_REQUEST = 0x50;

    /**
     * 命令类型
     */
    public byte type = 0;

    /**
     * 保留位
     */
    public byte command;

    /**
     * Packet the next Packet size
     */
    public int length;

    /**
     * When built from a String, the field always ends with a tab.
     */
    public String text;

    public byte[] data;

    public Frame() {
    }

    public Frame(byte type) {
        // Every packet from this constructor has type NORMAL_BEGIN and therefore command 0.
        this.type = NORMAL_BEGIN;
        parseType();
    }

    public Frame(String text) {
        // 发送文件接收文件
        type = PACKET_REQUEST;
        parseType();
        this.text = text + "\t";
    }

    /**
     * 获取字符串的GBK长度
     *
     * @param str 要计算长度的字符串
     * @return int 字符串长度
     */
    public static int gbkLength(String str) {
        // Counts bytes, not characters: "ab中" gives 4 in GBK. Null, an empty string or an
        // unsupported charset gives 0.
        if (str == null || "".equals(str))
            return 0;

        try {
            return str.getBytes("GBK").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 更新标记
     */
    public final void parseType() {
        // Call this after every type change, or command keeps the value from the old command.
        switch (this.type) {
            case FILE_BEGIN :
            case 8 :
                command = (byte) 0x60;
                break;
            default :
                command = 0;
        }
    }

    @Override
    public final String toString() {
        String result = "type = " + type + ", " + "text = " + text
                + "----<>----" + "data = "
                + (data == null ? "null" : data.length);
        return result;
    }
}
