/*
 * Orders items ascending by the long value of their key, comparing them as numbers rather than as
 * text.
 */
package bank.util;

import bank.model.BaseItem;

import java.util.Comparator;

/**
 * 消息ID比较器
 */
public final class MessageIdComparator implements Comparator{

	@Override
	public final int compare(final Object obj1, final Object obj2) {
		
		BaseItem item = (BaseItem) obj1;
		BaseItem item2 = (BaseItem) obj2;
		String id1 = item.getKey();
		String id2 = item2.getKey();

		// 去掉"Z"及其之前的前缀
		if (id1.contains("Z")) {
			id1 = id1.substring(id1.indexOf("Z") + 1);
		}
		if (id2.contains("Z")) {
			id2 = id2.substring(id2.indexOf("Z") + 1);
		}

		// For example, xZ012 compares as 12, so it sorts after Z9; a remainder that is not a whole
		// number throws NumberFormatException.
		long id = Long.parseLong(id1);
		long id3 = Long.parseLong(id2);
		if (id > id3) {
			return 1;
		} else if (id == id3) {
			return 0;
		} else {
			return -1;
		}
	}

}
