package bank.message;

/**
 *消息会话
 * FramedRequest
 */
public final class FramedRequest {
	
	Message frame=null;
	public FramedRequest(){
		
	}
	
	/**
	 * The checksum base is 0x6D only for kind 0x20 when flags is not 4; otherwise it is 0x22. This
	 * mutates p.
	 */
	public FramedRequest(Message p){
		
		//计算校验和
		if(p.kind == (byte)0x20 && p.flags != (byte)4)
			p.checksum = 0x6D+Message.checksumOf(p.payload);
		else
			p.checksum = 0x22+Message.checksumOf(p.payload);
		
		//设置发包
		this.frame = p;
	}
	
}
