/*
 * Holds a group name together with its list of LoadingDrawable items.
 */
package bank.tools;

import java.util.List;

/**
 * 分组最基本类
 */
public final class ContactGroup {
	String name;

	List<LoadingDrawable> items;

	public ContactGroup(String name, List<LoadingDrawable> items) {
		this.name = name;
		this.items = items;
	}
}
