package bank.net;

import android.os.Message;

import bank.chat.model.ChatMessage;
import bank.chat.model.GroupInfo;
import bank.chat.model.GroupMember;
import bank.chat.model.GroupMessage;
import bank.chat.model.JoinNotice;
import bank.chat.model.SessionInfo;
import bank.userdb.AppContext;
import bank.userdb.ChatManager;
import bank.userdb.MessageDao;
import bank.custom.chat.ChatListener;
import bank.scroll.content.ConversationFragment;
import bank.service.NetService;
import bank.tools.ChatDatabase;
import bank.tools.ImageOptions;
import bank.tools.Preferences;
import cn.velnonia.workgroup.BaseActivity;
import cn.velnonia.workgroup.Gp_AgreeApplysActivity;
import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Packet handlers for one chat connection: they write notices and session rows to the local
 * stores, then post numbered UI messages. Each handler branches on packet.flow, and only the
 * values 4, 8 and 12 are acted on.
 */
public final class ChatConnection extends Thread{
	 private AppContext Chatdao2;
	 private static GroupMember currentAccount2;
	 private ChatManager groupDao2;
	 public static String currentGroupId;
	 public   List<String> addedIds = new ArrayList<String>();
	 public  MessageDispatcher dispatcher;
	 private  MessageDao messageDao;
	 public  GroupMember currentUser;
	 public   ChatDatabase messageStore;
	 protected HashMap<String,GroupInfo> groupMap2;
	 
	    /**
	     * Flow 8 stores a friend-request notice under the "Notic" system session. Flow 4 maps the
	     * reply prefix to 313 or 421.
	     */
	    private void showSystemNotice(Packet packet) {
	        // toString is called on subField, so it must be non-null here.
	        String content = packet.subField.toString();
	        String oid = packet.oid;
	        String tid = packet.tid;
	        if(packet.flow == 8){
	            	SessionInfo dialog = new GroupInfo();
	            	dialog.setId("Notic");
	            	dialog.setName("系统通知");
	            	dialog.type=2;
	                dialog.time=String.valueOf(packet.time);
	                dialog.setContent("系统通知");
	                dialog.setAccount("");	
	                // The current count is read before the contact row is saved, and the update
	                // below writes it plus one.
	                int msgNo = messageStore.getNearMsgNo(currentUser.getAccount(),dialog.getSessionId());
	                messageStore.saveNearContact(dialog,currentUser.getAccount(),"系统通知",msgNo);
		     		// The contact row keeps the packet time, while the count update uses the local
		     		// time.
		     		dialog.time=ImageOptions.currentTime();
	    		 JoinNotice notice;
	             	notice = new JoinNotice();
	            	 // The limit of -1 keeps trailing empty fields. Example "Ann|u1|hi\tx" gives
	            	 // pheads {"Ann","u1","hi"}, and "Ann|u1|" still gives 3 fields.
	            	 String[] stringContent= content.split("\t",-1);
	                  String[] pheads = stringContent[0].split("\\|",-1);
	                  // With fewer than 3 fields the contact row has already been saved, but no
	                  // notice or UI message follows.
	                  if (pheads.length < 3) {
	                      return;
	                  }
	                  notice.groupId = oid;
	                 notice.tid = tid;
	                 notice.from = oid;
	                 notice.kind = "AF"; 
	                   notice.name = pheads[0];
	                  notice.account = pheads[1];
	                  notice.extra = pheads[2];
	                  messageDao.saveJoinNotice(notice,currentUser.getAccount());
	
	            	try {
	           	 messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(),pheads[0]+"想添加您为好友",msgNo+1,dialog.time);
	            	} catch (Exception e) {
					}
	            
	                 // Both refresh messages follow the store writes, so receivers read updated
	                 // rows.
	                 Message msg = Message.obtain();
	         		 msg.what=500;
	         		 msg.arg1=1;
	         		 BaseActivity.enqueueMessage(msg);
	         		Message msgconversation = new Message();
	      			msgconversation.what = 2000;
	      			msgconversation.arg1 = 1;
	      			ConversationFragment.postMessage(msgconversation);
	        }else if(packet.flow == 4){
			    // Any content not starting with "S" sends 421.
			    if(content!=null && content.startsWith("S")){
	        		BaseActivity.sendMessage(313);
	        	}else{
	        		BaseActivity.sendMessage(421);
	        	}
	        }
	    }
	    protected Selector selector = null;
	    protected SocketChannel channel = null;
	    protected Vector<ChatListener> listeners;
	    protected byte state = 1;
	    protected boolean running;
	    private boolean loggedIn = false;
	   private Preferences settings;
	   private  List<String> pendingGroupIds = new ArrayList<String>();
	    /**
	     * Synchronized because notify() requires this object's monitor. It wakes one thread
	     * waiting on it after the socket is closed.
	     */
	    private synchronized void shutdown() {
	    	closeConnection();
	    	notify();
	    }

	    /**
	     * Flow 8 carries the other side's answer and flow 4 the server's reply to our own answer.
	     * Both read subField without a null check.
	     */
	    private void handleFriendReply(Packet packet) {
	    	 int msgNo=0 ;
	    	 String content = packet.subField;
	       	 Message gp_msg ;
	       	 String oid = packet.oid;
	       	 JoinNotice fj ;
	       	 String[] valueFields;
	         gp_msg = Message.obtain();
	         if(packet.flow == 8){
		    		SessionInfo dialog = new GroupInfo();
		            dialog.setId("Notic");
		            dialog.setName("系统通知");
		            dialog.type=2;
		            dialog.time=String.valueOf(packet.time);
		            dialog.setContent("系统通知");
		            dialog.setAccount("");
		            msgNo = messageStore.getNearMsgNo(currentUser.getAccount(),dialog.getSessionId());
		            messageStore.saveNearContact(dialog,currentUser.getAccount(),"系统通知",msgNo);
		     		 dialog.time=ImageOptions.currentTime();
	        	 // The id is recorded and AddFriendTask started before the field check, so they
	        	 // run even if the content is too short to save a notice.
	        	 if(content.startsWith("S")){
	        		 addedIds.add(oid);
	        			new AddFriendTask(oid).execute(new String[0]);
	        		fj = new JoinNotice();
	        		 // Field 0 holds the status, and fields 1 and 2 hold name and account. Example
	        		 // "S\tAnn\tu1" gives name "Ann" and account "u1".
	        		 valueFields = content.split("\t",-1);
	        		 if (valueFields.length < 3) {
	        			 return;
	        		 }
	        		 fj.groupId = oid;
	        		 fj.from = oid;
	        		 fj.kind ="SSF";
	        		 fj.name = valueFields[1];
	        		 fj.account = valueFields[2];
	        		 messageDao.saveJoinNotice(fj,currentUser.getAccount());
	          			 
	        		 try {
	        			 messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(),valueFields[1]+"同意添加您为好友",msgNo+1,dialog.time);
	        		 } catch (Exception e) {
	        			 
	        		 }
	        		
	        		 gp_msg.what = 314;
	        		 BaseActivity.enqueueMessage(gp_msg);
	        		 
	 	        }else{
	         		 fj = new JoinNotice();
	         		 valueFields = content.split("\t",-1);
	         		 if (valueFields.length < 3) {
	         			 return;
	         		 }
	         		 fj.groupId = oid;
	         		 fj.from = oid;
	         		 fj.kind ="FF";
	         		 fj.name = valueFields[1];
	         		 fj.account = valueFields[2];
	         		 messageDao.saveJoinNotice(fj,currentUser.getAccount());
	         		 
	    	    	    try { 
	    	    	    	messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(),valueFields[1]+"拒绝添加您为好友",msgNo+1,dialog.time);
	    	    	    } catch (Exception e) {
	    	    	    }	         		 
	    	    	   
	         		   gp_msg.what = 315;
	         		 gp_msg.obj=packet.oid;
	         		 BaseActivity.enqueueMessage(gp_msg);
	         	 }
	        	
	    		 
	    		 // A fresh Message is obtained because one already enqueued cannot be sent again.
	    		 gp_msg =Message.obtain();
					gp_msg.what=500;
					gp_msg.arg1=1;
					
					   BaseActivity.enqueueMessage(gp_msg);
					   
					   Message gp_msg2 = new Message();
							gp_msg2.what = 2000;
							gp_msg2.arg1 = 1;
	            	 
							ConversationFragment.postMessage(gp_msg2);
				  gp_msg2 =Message.obtain();
				  gp_msg2.what=1999;
				  BaseActivity.enqueueMessage(gp_msg2);
	         }else if(packet.flow == 4 && content.startsWith("S")){
			        	 if(Gp_AgreeApplysActivity.agreeFlag){
					        	addedIds.add(oid);
					        	AddFriendTask addFriendTask = new AddFriendTask(oid);
					        	addFriendTask.execute(new String[0]);
				        	 }
			        	
				            gp_msg.what=316;
				            gp_msg.obj=oid;
				            BaseActivity.enqueueMessage(gp_msg);
			}
	    }

	    private void closeConnection() {
	        // Resetting state first means the connection reads as closed even if a close call
	        // below throws.
	        state = 1;
	        
	        if (currentUser != null) {
	            currentUser.setOnline(false);
	        }
	        
	        try {
	            if (channel != null) {
	                // Each field is nulled after closing, so a later call skips what is already
	                // closed.
	                channel.socket().close();
	                channel.close();
	                channel = null;
	                 
	            }
	            if (selector != null) {
	                selector.close();
	                 
	                selector = null;
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	        
	        if (currentUser != null)  {
	             
	            // markDisconnected is only reported for a user still marked as logged in.
	            if (currentUser.isLogin()) {
	                NetService.markDisconnected();
	            }
	        }
	    }
	     
	     protected ArrayList<ChatMessage> entries;
	    
	    private void handleGroupExit(Packet packet) {
	    	GroupInfo group2;
	    	GroupMessage msg ;
	    	 Message gp_msg;
	    	 String delName;
	         String content= packet.subField;
	         // "S" means the exit request succeeded. The group comes from the static
	         // currentGroupId, which must name the group being left.
	         if(packet.flow == 4){
	               if(content!=null && !"".equals(content)){
	            	   gp_msg = Message.obtain();
	            	   if(content.startsWith("S")){
		            	 msg = new GroupMessage();
	            	 group2 = new GroupInfo(currentGroupId);
	            	 msg.group = group2;
	            	 msg.account = currentUser.getAccount();
	            	 msg.type = 321;
	            	 dispatcher.enqueue(msg);
	            	 messageStore.saveNearSession(new SessionInfo("G"+group2.getId(),group2.getName()),currentUser.getAccount());
	         		 messageStore.deleteHistoryByUin(currentUser.getAccount(),"G"+group2.getId());
	         		 Chatdao2.deleteNearBySession(currentUser.getAccount(),"G"+group2.getId());
	         		// This removes from the map held by NetService.connectionManager's manager,
	         		// which need not be this instance's groupMap2.
	         		if(NetService.connectionManager!=null)
	         		 NetService.connectionManager.manager.groupMap2.remove(currentGroupId);
	         		 
	         		 gp_msg.what = 319;
	            	   }else{
	                      String[] fields = content.split("\t",-1);
	                      // A failure reply with fewer than 2 fields posts nothing.
	                      if (fields.length < 2) {
	                          return;
	                      }
	                      gp_msg.what = 320;
	                      gp_msg.obj = fields[1];
	            	   }
		           BaseActivity.enqueueMessage(gp_msg);
	               }
	           }else if(packet.flow == 12 && content!=null && !"".equals(content)){
              gp_msg = Message.obtain();
				gp_msg.what=321;
				gp_msg.obj=content.split("\t",-1)[0];
				delName = groupDao2.getGroupName(currentUser.getAccount(),content.split("\t",-1)[0]);
				msg = new GroupMessage();
            	 group2 = new GroupInfo(content.split("\t",-1)[0]);
            	 msg.group = group2;
            	 msg.account = currentUser.getAccount();
            	 msg.type = 321;
            	 dispatcher.enqueue(msg);
            	 messageStore.saveNearSession(new SessionInfo("G"+group2.getId(),group2.getName()),currentUser.getAccount());
         		 messageStore.deleteHistoryByUin(currentUser.getAccount(),"G"+group2.getId());
         		 Chatdao2.deleteNearBySession(currentUser.getAccount(),"G"+group2.getId());
         		if(NetService.connectionManager!=null)
         		 NetService.connectionManager.manager.groupMap2.remove(group2.getId());	
				
				BaseActivity.enqueueMessage(gp_msg);
				try {
					// An empty name skips the notice. A null name throws inside the try and is
					// swallowed, so again no notice is written.
					if(!delName.equals("")){
		        		 SessionInfo dialog = new GroupInfo();
	     			    dialog.setId("Notic");
	     			    dialog.setName("系统通知");
	     			    dialog.type=2;
	     			    dialog.time=String.valueOf(packet.time);
	     			    dialog.setContent("系统通知");
	     			    dialog.setAccount("");
	     		        // The contact is saved with count 0, then the count is read back, so the
	     		        // update stores that value plus one.
	     		        messageStore.saveNearContact(dialog,currentUser.getAccount(),"系统通知",0);
			            int msgNo = messageStore.getNearMsgNo(currentUser.getAccount(),dialog.getSessionId());
				     	dialog.time=ImageOptions.currentTime();
		        		
						JoinNotice notice = new JoinNotice();
		         		 notice.groupId = content.split("\t",-1)[0];
						 notice.kind = "del";
						 notice.name = delName;
						 notice.extra = "群主解散了群聊："+delName;
						 messageDao.saveJoinNotice(notice,currentUser.getAccount());
							 messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(),"群主已解散群聊： "+delName,msgNo+1,dialog.time);
		         		 gp_msg =Message.obtain();
		 				gp_msg.what=500;
		 				gp_msg.arg1=1;
		 				
		 				   BaseActivity.enqueueMessage(gp_msg);
		        		 }
				} catch (Exception e) {
					
				}
		         
				 // These two messages are sent whether or not the notice was written.
				 gp_msg = Message.obtain();
					gp_msg.what=2017;
			     gp_msg.obj="G"+group2.getId();
			     BaseActivity.enqueueMessage(gp_msg);
	            	 gp_msg = Message.obtain();
		     			gp_msg.what = 2000;
		     			gp_msg.arg1 = 1;
		     			ConversationFragment.postMessage(gp_msg);
	           }
	    }
	 

	    private void handleGroupNotice(Packet packet) {
	    	 String content = packet.subField;
	    	 // Split before the flow check, so subField must be non-null for every flow.
	    	 String[] lstrSub = content.split("\t",-1);
	    	Message gp_msg;
        	 GroupInfo gp;
        	 String groupName;
             JoinNotice notice;
    	    	 if(packet.flow==4){
    	    		 // Full group replies carry at least 7 tab fields. Example
    	    		 // "S\t100\tA\tB\tC\tD\tE" gives id 100 with extra "E", and field 3 is not
    	    		 // read. Replies with 5 or 6 fields are dropped.
    	    		 if(content.startsWith("S\t")){
    	    			 if(lstrSub.length>4){
    	    			 	if(lstrSub.length < 7){
    	    			 		return;
    	    			 	}
    	    			 	gp = new GroupInfo(lstrSub[1], lstrSub[2], lstrSub[4], String.valueOf(packet.time), lstrSub[5]);
    	    			 	groupName = lstrSub[6];
    	    			 	gp.prefix="G"+lstrSub[1];
    	    			 	gp.extra=groupName;
    			            groupMap2.put(gp.getId(), gp);
    			            groupDao2.saveGroup(gp, currentUser.getAccount());
    			          
    			             gp_msg = Message.obtain();
    			            gp_msg.what = 2002;
	    					gp_msg.obj = gp;
    			             BaseActivity.enqueueMessage(gp_msg);
    	    			 }else{
		    				 // A stored version of "0" sends a rename with "0". Any other version
		    				 // sends a reverse request only if members are stored, and a rename
		    				 // only if it differs from the group record's version.
		    				 String clientVerison= groupDao2.getGroupVersion(lstrSub[1],currentUser.getAccount());
    	    				if(!"0".equals(clientVerison)){
    	    					List<GroupMember> members= groupDao2.getGroupMembers(lstrSub[1],currentUser.getAccount());
    	    					GroupInfo g = groupDao2.getGroup(currentUser.getAccount(), lstrSub[1]);
    	    					if(members.size() >0 && NetService.connectionManager!=null){
    	    							 NetService.connectionManager.sendReverse(lstrSub[1],"G");
    	    					}
				    			if(!g.version.equals(clientVerison) && NetService.connectionManager!=null){
					    				NetService.connectionManager.sendRename(lstrSub[1], clientVerison);
				    			}
		    				 }else{
					    			if(NetService.connectionManager!=null)
			    				 NetService.connectionManager.sendRename(lstrSub[1], "0");
				    			}

    	        			  notice = messageDao.findJoinNotice(lstrSub[1], currentUser.getAccount());
    	        			 
   	        	            // The "IN" flag applies to this one reply only, because it is cleared
   	        	            // below whether or not a notice was found.
   	        	            if ("IN".equals(settings.getString("sysmsgtype","")) && notice!=null) {
   	        					gp = new GroupInfo();
   	        					gp.setId(notice.groupId);
   	        					gp.setAccount(notice.account);
   	        					gp.setName(notice.name);
   	        					gp.detail=notice.detail;
   	        					gp.leader=notice.note;
   	        					gp.version=""+packet.time;
   	        					gp.extra = notice.remark;	 
   	         		            groupDao2.saveGroup(gp, currentUser.getAccount());
   	         		         if(NetService.connectionManager!=null)
   	         		          NetService.connectionManager.manager.groupMap2.put(gp.getId(), gp);
   	        		        String sessionId = "G"+notice.groupId;
   	        		        
						     	messageStore.hasNearContact(currentUser.getAccount(),sessionId);
  						         new GroupFetchTask(notice.groupId).execute(new String[0]);
   	        	            }
   	        	            settings.putString("sysmsgtype", "");
    	    			 gp_msg = Message.obtain();
          	            gp_msg.what = 2001;
    					gp_msg.obj = lstrSub[1];
    			         BaseActivity.enqueueMessage(gp_msg);
    	    		 }
    	    		 
                
    	    		 }else if(content.startsWith("F\t")){
    	             gp_msg = Message.obtain();
    	             gp_msg.what = 326;
    	             gp_msg.obj = lstrSub[1];
    	             BaseActivity.enqueueMessage(gp_msg);
    	    	 }
    	    	 }else if(packet.flow==12){


			          if (lstrSub.length < 2) {
			              return;
			          }
			          String[] array = lstrSub[1].split("\\|",-1);
			  		 for (int i = 0; i < array.length; i++) {
							if(array[i].equals(currentUser.getAccount())){
								
								 gp = groupDao2.getGroup(currentUser.getAccount(),lstrSub[0]);
								 if(gp!=null){
									 
			    					 String clientVerison= groupDao2.getGroupVersion(lstrSub[0],currentUser.getAccount());
					    				if(!"0".equals(clientVerison)){
					    					if(groupDao2.getGroupMembers(lstrSub[0],currentUser.getAccount()).size()> 0 && NetService.connectionManager!=null){
					    							 NetService.connectionManager.sendReverse(lstrSub[0],"G");
					    					}
					    					
					    					if(!gp.version.equals(clientVerison) && NetService.connectionManager!=null){
								    				NetService.connectionManager.sendRename(lstrSub[0], clientVerison);
					    					}
			    				
					    			 }else{
						    			if(NetService.connectionManager!=null)
				    				 NetService.connectionManager.sendRename(lstrSub[0], "0");
					    			}
							 }else{
								// Unknown group: the id is queued and groups newer than the
								// highest local sequence are requested.
								pendingGroupIds.add(lstrSub[0]);
								 long maxSeq = groupDao2.getMaxSeq(currentUser.getAccount());
					             if(NetService.connectionManager!=null){
					            	 // ask the server for groups newer than the local sequence
					            	 ConnectionManager connection = NetService.connectionManager;
					            	 String seq = String.valueOf(maxSeq);
					            	 Packet request = new Packet((byte) 0, (byte) 41, connection.manager.currentUser.getAccount(), "00001");
					            	 request.setBody(seq);
					            	 connection.send(new OutgoingPacket(request));
					             }
							 }
							}else if(groupDao2.getGroup(currentUser.getAccount(),lstrSub[0])!=null){
									String clientVerison= groupDao2.getGroupVersion(lstrSub[0],currentUser.getAccount());
									if(!"0".equals(clientVerison) && NetService.connectionManager!=null){
					    				NetService.connectionManager.sendRename(lstrSub[0], clientVerison);
									}else{
							    		if(NetService.connectionManager!=null)
					    						NetService.connectionManager.sendRename(lstrSub[0], "0");
									}
							}
						}
    	    	       	    	 }else if(packet.flow==8){
    	    	       	    		 SessionInfo dialog ;
    	    						try {
    	    							dialog = new GroupInfo();
    	    							dialog.setId("Notic");
    	    							dialog.setName("系统通知");
    	    							dialog.type=2;
    	    							dialog.time=String.valueOf(packet.time);
    	    							dialog.setContent("系统通知");
    	    							dialog.setAccount("");
    	    					        int msgNo = messageStore.getNearMsgNo(currentUser.getAccount(),dialog.getSessionId());
    	    					        messageStore.saveNearContact(dialog,currentUser.getAccount(),"系统通知",msgNo);
    	    						     dialog.time=ImageOptions.currentTime();
    	    				            
    	    						     if("IR".equals(lstrSub[2])){
    	    						    	 GroupMember mem;
    	    						    	GroupInfo gp2;
    	    						    	
    	    						    	// Both the member and the group must already be stored
    	    						    	// locally for the "IR" text to be built.
    	    						    	mem = groupDao2.getGroupMember(lstrSub[0], currentUser.getAccount(), lstrSub[1]);
    	    						    	gp2= groupDao2.getGroup(currentUser.getAccount(),lstrSub[0]);
    	    						    		notice = new JoinNotice();
    							            	 notice.groupId = lstrSub[0];
    							            	 notice.tid = lstrSub[1];
    							            	 notice.kind = lstrSub[2];
    							            	 notice.name = mem.getName();
    							            	 notice.account = mem.getLoginName();
    							            	notice.title = gp2.getName();
    							            	notice.note = lstrSub[3];
    							            	messageDao.saveJoinNotice(notice,currentUser.getAccount());
    							 messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(),mem.getName()+" 拒绝加入群聊 "+gp2.getName(),msgNo+1,dialog.time);
    	    						    	 
    	    						     } else if("R".equals(lstrSub[2])){
    	    						    	   notice = new JoinNotice();
    							            	 notice.groupId = lstrSub[0];
    							            	 notice.tid = lstrSub[1];
    							            	 notice.kind = lstrSub[2];
    							            	 notice.name = lstrSub[4];
    							            	 notice.account = lstrSub[5];
    							            	notice.note = lstrSub[3];
    							            	  messageDao.saveJoinNotice(notice,currentUser.getAccount());
    						        			  messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(),"管理员拒绝了您的加群申请",msgNo+1,dialog.time);
    	    						     }  else {
    	    	    								notice = new JoinNotice();
    	    					            	 notice.groupId = lstrSub[0];
    	    					            	 notice.tid = lstrSub[1];
    	    					            	 notice.kind = lstrSub[2];
    	    					            	 notice.title = lstrSub[3];
    	    					            	 notice.name = lstrSub[4];
    	    					            	 notice.account = lstrSub[5];
    	    					            	notice.note = lstrSub[6];
    						            		 notice.detail=lstrSub[7];
    	    					            	notice.remark = lstrSub[8];
    	    					            	notice.from = packet.oid;
    	    					            	gp=new GroupInfo();
    	    					            	gp.setId(lstrSub[0]);
    	    					            	gp.setName(lstrSub[4]);
 							            		gp.setAccount(lstrSub[5]);
 							            		gp.leader=lstrSub[6];
 							            		gp.extra=lstrSub[8];
 						            	        // The invited group is only put into the in-memory
 						            	        // map with type 10. It is not written through
 						            	        // groupDao2.
 						            	        gp.type=10;
 						            	        groupMap2.put(gp.getId(), gp);
    	    					            	messageDao.saveJoinNotice(notice,currentUser.getAccount());
		    						        			 messageStore.updateNearMsgNo(currentUser.getAccount(),dialog.getSessionId(), lstrSub[3]+" 邀请您加入群聊 " +lstrSub[4],msgNo+1,dialog.time);
		    						        			 
    	    						     }
    	    						} catch (Exception e) {
    	    							
    	    						}
    	    						
    	    				        gp_msg = Message.obtain();
    	    						gp_msg.what = 500;
    	    						gp_msg.arg1 = 1;
    	    						BaseActivity.enqueueMessage(gp_msg);
    	    						Message gp_msg2 = new Message();
    	    						gp_msg2.what = 2000;
    	    						gp_msg2.arg1 = 1;
    	    						ConversationFragment.postMessage(gp_msg2);
    	    				         gp_msg = Message.obtain();
    	    				            gp_msg.what = 1999;
    	    		         		 BaseActivity.enqueueMessage(gp_msg);
    	    	       	    	 }
	    }
}
