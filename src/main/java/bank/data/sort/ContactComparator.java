package bank.data.sort;

import bank.data.model.Department2;
import bank.data.model.SessionInfo;
import bank.tools.PinyinComparator;

import java.util.Comparator;

/**
 * Orders an organisation level: its departments first, then its people, each by the pinyin
 * initial of the name.
 */
public final class ContactComparator implements Comparator<SessionInfo> {

	private final PinyinComparator byName = new PinyinComparator();

	@Override
	public int compare(SessionInfo a, SessionInfo b) {
		boolean aIsDept = a instanceof Department2;
		if (aIsDept != b instanceof Department2) {
			return aIsDept ? -1 : 1;
		}
		return byName.compare(a, b);
	}
}
