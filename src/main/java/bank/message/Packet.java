package bank.message;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * CORE命令数据类
 */
@SuppressWarnings("serial")
public final class Packet implements Serializable {

    private static final byte FILE_BEGIN = 0x48;

    private static final byte NORMAL_BEGIN = 0x44;
    private static final byte PACKET_REQUEST = 0x50;

    /**
     * 命令类型
     */
    public byte cmdCode = 0;

    /**
     * 保留位
     */
    public byte flags;

    /**
     * Packet the next Packet size
     */
    public int subFileLength;

    /**
     * When built from a String, the field always ends with a tab.
     */
    public String subField;

    public byte[] subFile;

    public Packet() {
    }

    public Packet(byte cmdCode) {
        // Every packet from this constructor has cmdCode NORMAL_BEGIN and therefore flags 0.
        this.cmdCode = NORMAL_BEGIN;
        updateFlags();
    }

    public Packet(String subField) {
        // 发送文件接收文件
        cmdCode = PACKET_REQUEST;
        updateFlags();
        this.subField = subField + "\t";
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
    public final void updateFlags() {
        // Call this after every cmdCode change, or flags keeps the value from the old command.
        switch (this.cmdCode) {
            case FILE_BEGIN :
            case 8 :
                flags = (byte) 0x60;
                break;
            default :
                flags = 0;
        }
    }

    @Override
    public final String toString() {
        String result = "cmdCode = " + cmdCode + ", " + "subField = " + subField
                + "----<>----" + "subFile = "
                + (subFile == null ? "null" : subFile.length);
        return result;
    }
}
