package bank.message;

/**
 *带长度的数据帧
 * LengthedFrame
 */
public final class LengthedFrame {
	
	Packet frame=null;
	
	public LengthedFrame(){
		
	}
	
	/**
	 * For file frames (flags 0x60) the length is the file byte count plus 1, so a null or empty
	 * file gives 1 and a 10-byte file gives 11.
	 */
	public LengthedFrame(Packet p){
		int len = 0;
		if(p.flags==(byte)0x60){
			//如果是文件类型
			if (p.subFile != null && p.subFile.length > 0)
				len = p.subFile.length;
			else 
				len = 0;
			len += 1;
		} else {
			//字段类型
			len = Packet.gbkLength(p.subField) + 1;
		}
		// Otherwise the length is the GBK length of subField plus 1; the length is written back
		// into p.
		p.subFileLength = len;
		this.frame = p;
	}
	
}
