/*
 * Holds one protocol packet: header values (flag, code, counts, source and target ids, time) and a
 * tab-separated text body in subField. decodeFlags splits the flag byte into type (top three
 * bits), flow (bits 2 to 4) and priority (low two bits). The subField setters append a tab except
 * in the code 100 cases. compareTo sorts packets by index, and toString prints the font fields
 * only for type 0x20 packets not on flow 4.
 */
package bank.net;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Comments: Packet
 * 
 */
public final class Packet implements Serializable, Cloneable, Comparable {

	public Packet() {};

	/**
	 * decodeFlags runs before code is assigned, and it reads only flag; flag 0 gives type, flow
	 * and priority of 0.
	 */
	public Packet(final byte flag, final byte code, final String oid,
			final String tid) {
		this.flag = flag;
		decodeFlags();
		this.code = code;
		this.oid = oid;
		this.tid = tid;
	}

	/**
	 * This constructor always uses flag 0 and stores name as subField, with a tab unless code is
	 * 100; a later setSubField call replaces that value.
	 */
	public Packet(final byte code, final String oid, final String tid,
			final String name) {
		this((byte) 0, code, oid, tid);
		if (code == 100) {
			this.subField = name;
		} else {
			this.subField = name + "\t";
		}
	}

	/**
	 * 获取GBK长度
	 */
	public static int gbkLength(String subField) {
		int len = 0;
		if (subField != null && !"".equals(subField)) {
			try {
				len = subField.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return len;
	}

	/**
	 * 根据标志位解析类型、流向和优先级
	 */
	public final void decodeFlags() {
		// The cast keeps the sign, so flag 0xA0 gives -96; 0xE0 gives -32, which matches no case
		// and leaves type unchanged.
		switch ((byte) (flag & 0xe0)) {
		case -128:
			type = -128;
			break;
		case -96:
			type = -96;
			break;
		case -64:
			type = -64;
			break;
		case 0:
			type = 0;
			break;
		case 32:
			type = 32;
			break;
		case 64:
			type = 64;
			break;
		case 96:
			type = 96;
			break;
		}
		// Masked values 24 and 28 match no case, so flow keeps its previous value; flag 0x24 (36)
		// gives type 32, flow 4 and priority 0.
		switch (flag & 0x1c) {
		case 0:
			flow = 0;
			break;
		case 4:
			flow = 4;
			break;
		case 8:
			flow = 8;
			break;
		case 12:
			flow = 12;
			break;
		case 16:
			flow = 16;
			break;
		case 20:
			flow = 20;
			break;
		}
		switch (flag & 3) {
		case 0:
			priority = 0;
			break;
		case 1:
			priority = 1;
			break;
		case 2:
			priority = 2;
			break;
		case 3:
			priority = 3;
			break;
		}
	}

	/**
	 * 设置流向
	 * 
	 * @param flow
	 */
	public final void setFlow(final byte flow) {
		this.flow = flow;
	}

	/**
	 * 获取类型码
	 */
	public final byte getCode() {
		return code;
	}

	/**
	 * 设置拼接部分
	 * 
	 * @param subField
	 */
	public final void setSubField(final String subField) {
		// This check reads the current flow, so setFlow must run first for the flow 4 case to add
		// the tab.
		if (code == 100
				&& flow != 4) {
			this.subField = subField;
		} else {
			this.subField = subField + "\t";
		}
	}

	/**
	 * 获得num值
	 */
	public final int getNum() {
		return this.num;
	}

	@Override
	public final int compareTo(final Object o) {
		// Any object that is not a Packet throws ClassCastException; a negative result puts this
		// packet first.
		final Packet dp = (Packet) o;
		return this.index - dp.index;
	}

	/**
	 * 获得索引值
	 */
	public final int getIndex() {
		return this.index;
	}

	/**
	 * 获得源用户ID
	 */
	public final String getOid() {
		return oid;
	}

	/**
	 * 获得TID值
	 */
	public final String getTid() {
		return tid;
	}

	/**
	 * 获得拼接部分
	 */
	public final String getSubFieldValue() {
		return this.subField;
	}

	/**
	 * 获得流向
	 * 
	 * @return flow
	 */
	public final byte getFlow() {
		return flow;
	}

	/**
	 * 获取时戳
	 */
	public final int getTime() {
		return this.time;
	}

	/**
	 * 获取发言顺序
	 */
	public final int getSeq() {
		return seq;
	}

	/**
	 * 将packet信息打印出来
	 */
	@Override
	public final String toString() {

		// Only type 0x20 packets not on flow 4 print the sequence, subtype and font fields.
		if (this.type == 0x20 && this.flow != 4) {

			return "[LEN]" + length + "[FLAG]" + flag + "[TYPE]" + type
					+ "[FLOW]" + flow + "[CODE]" + code + "[NUM]" + num
					+ "[IDX]" + index + "[OID]" + oid + "[TID]" + tid
					+ "[TIME]" + time + "[SEQ]" + seq + "[SUBTYPE]" + subtype
					+ "[font]" + font + "[size]" + size + "[typeFace]"
					+ typeFace + "[color]" + color + "[name]" + name + "[SUB]"
					+ subField;

		} else {
			return "[LEN]" + length + "[FLAG]" + flag + "[TYPE]" + type
					+ "[FLOW]" + flow + "[CODE]" + code + "[NUM]" + num
					+ "[IDX]" + index + "[OID]" + oid + "[TID]" + tid
					+ "[TIME]" + time + "[SUB]" + subField;
		}
	}

	/**
	 * 数据包的总长度
	 */
	public int length = 0;
	/**
	 * 数据包的标志信息
	 */
	public byte flag = 0;
	/**
	 * 数据包的类型信息
	 */
	public byte type;
	/**
	 * 数据包的流向信息
	 */
	public byte flow;
	/**
	 * 数据包的优先级信息
	 */
	byte priority;
	/**
	 * 数据包的类型码
	 */
	public byte code = 0;
	/**
	 * 包的数量
	 */
	public int num = 0;
	/**
	 * 包序号
	 */
	public int index = 0;
	/**
	 * 源用户ID
	 */
	public String oid = "0";
	/**
	 * 目标用户ID
	 */
	public String tid = "00001";
	/**
	 * 子包
	 */
	public String subField = null;
	/**
	 * 时戳
	 */
	public int time = 0;
	/**
	 * 发言顺序
	 */
	public int seq = 0;
	/**
	 * 消息的子类型
	 */
	public byte subtype = 0;
	/**
	 * 字体
	 */
	public byte font = 0;
	/**
	 * 字号
	 */
	public byte size = 0x09;
	/**
	 * 字体名
	 */
	public String typeFace = "宋体";
	/**
	 * 字颜色
	 */
	public int color = 0;
	/**
	 * 用户标志名
	 */
	public String name = "";
	/**
	 * 数据包的字节流
	 */
	public byte[] data;

}
