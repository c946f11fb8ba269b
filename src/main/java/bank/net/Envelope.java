package bank.net;

/**
 *带长度的数据帧
 * Envelope
 */
public final class Envelope {
	
	Frame frame=null;
	
	public Envelope(){
		
	}
	
	/**
	 * For file frames (command 0x60) the length is the file byte count plus 1, so a null or empty
	 * file gives 1 and a 10-byte file gives 11.
	 */
	public Envelope(Frame p){
		int len = 0;
		if(p.command==(byte)0x60){
			//如果是文件类型
			if (p.data != null && p.data.length > 0)
				len = p.data.length;
			else 
				len = 0;
			len += 1;
		} else {
			//字段类型
			len = Frame.gbkLength(p.text) + 1;
		}
		// Otherwise the length is the GBK length of text plus 1; the length is written back
		// into p.
		p.length = len;
		this.frame = p;
	}
	
}
