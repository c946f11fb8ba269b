package bank.tools;

import bank.data.model.GroupInfo;
import bank.data.model.GroupMember;

import java.util.List;

/**
 * 把程序需使用的全局变量或变量做状态共享
 */
public final class SharedData {

	/**
	 * 当前操作的聊天用户或组的信息
	 */
	public static GroupInfo currentContact;
	/**
	 * 联系人列表
	 */
	public static List<GroupMember> contacts;

}
