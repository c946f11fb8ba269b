package bank.tools;

import bank.data.model.SessionInfo;
import cn.changxin.app.widget.PinyinHelper;

import java.util.Comparator;

/**
 * 比较类
 */
public class PinyinComparator implements Comparator {

	/**
	 * 执行联系人比较的过程
	 * 
	 * @param o1
	 * @param o2
	 * @return
	 */
	@Override
	public int compare(Object o1, Object o2) {
		// Both arguments must be SessionInfo (member, group), otherwise the cast throws ClassCastException.
		SessionInfo user1 = (SessionInfo) o1;
		SessionInfo user2 = (SessionInfo) o2;
		return compareByInitial(user1, user2);
	}

	/**
	 * 根据联系人的姓名首字母比较
	 * 
	 * @param contact1
	 * @param contact2
	 * @return
	 */
	private static int compareByInitial(SessionInfo contact1, SessionInfo contact2) {
		String init1 = null;
		String init2 = null;

		try {
			init1 = getPinyinInitial(contact1.getName());
			init2 = getPinyinInitial(contact2.getName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// ☆排在最前，#其次，其余按首字母排序
		if (init1.equals("#") && init2.equals("#")) {
			return 0;
		} else if (init1.equals("\u2606")) {
			return -1;
		} else if (init2.equals("\u2606")) {
			return 1;
		} else if (init1.equals("#")) {
			return -1;
		} else if (init2.equals("#")) {
			return 1;
		}

		return init1.compareTo(init2);
	}

	/**
	 * 获得名字的首字母
	 * 
	 * @param name
	 * @return
	 */
	private static String getPinyinInitial(String name) {
		// Only the first character is converted; an empty name is grouped under "#".
		if (name.isEmpty())
			return "#";
		String firstName = name.substring(0, 1);
		PinyinHelper helper = new PinyinHelper();
		String pinyin = helper.toPinyin(firstName);
		String ret = null;
		if (pinyin != null && !"".equals(pinyin)) {
			// A first pinyin letter outside A to Z, such as a digit, becomes "#". ret stays null
			// when no pinyin comes back.
			ret = pinyin.substring(0, 1).toUpperCase();
			// 如果不在A到Z之内，则设为＃
			if (!ret.matches("[A-Z]"))
				ret = "#";
			else
				ret = ret.toUpperCase();
		}
		return ret;
	}

}
