package bank.net;

/**
 *消息会话
 * PacketWrapper
 */
public final class PacketWrapper {
	
	Packet packet=null;
	public PacketWrapper(){
		
	}
	
	/**
	 * The length base is 0x6D only for type 0x20 when flow is not 4; otherwise it is 0x22. This
	 * mutates p.
	 */
	public PacketWrapper(Packet p){
		
		//计算长度
		if(p.type == (byte)0x20 && p.flow != (byte)4)
			p.length = 0x6D+Packet.gbkLength(p.subField);
		else
			p.length = 0x22+Packet.gbkLength(p.subField);
		
		//设置发包
		this.packet = p;
	}
	
}
