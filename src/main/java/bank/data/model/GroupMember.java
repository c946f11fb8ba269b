/*
 * A user record on top of SessionInfo: id, name, type and headUrl come from the base class. Most
 * methods are alias getters and setters, and several map to one field: uin, owner id and user id
 * all read id; mood, mood text and sign all reach signature; dept and dept name both reach
 * department. setUserInfo copies a stored profile over this object field by field. Equality and
 * the hash use only id, while ordering uses sortKey, so the two need not agree.
 */
package bank.data.model;

/**
 * A user: contact, group member or the logged-in user. id (from SessionInfo) is the user id,
 * which callers also read as uin, userId and ownerId.
 */
public class GroupMember extends SessionInfo implements Comparable<GroupMember> {

	public String account;
	public String code;
	public String role;
	public String memberFlag;
	/** In a group: "1" joined (a member read or made without one), "2" invited, not yet agreed. */
	public String status = "1";
	public String department;
	public String deptId;
	public String signature;
	public String mail;
	public String phone;
	public String mobilePhone;
	public String post;
	public String remark;
	public String extra;
	public String extension;
	public String fax;
	public String sortFlag;
	public String sortKey;
	public int lmtPerNumGp;
	public int lmtPerSms;
	public int lmtPerLbs;
	public int lmtPerSzTransfile;
	public int callStatus;
	public boolean checked;
	public boolean selectable;
	/**
	 * online and login are private and reach callers only through isOnline/setOnline and
	 * isLogin/setLoggedIn.
	 */
	private boolean online;
	private boolean login;
	private String sex;
	private String birthDate;
	private String cardNumber;
	private String initFlag;

	public final String getUin() {
		return id;
	}

	public final void setUin(String id) {
		this.id = id;
	}

	public final String getOwnerId() {
		return id;
	}

	public final String getUserName() {
		return name;
	}

	public final int getUserType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final String getAccount() {
		return account;
	}

	public final void setAccount(String account) {
		this.account = account;
	}

	public final String getCode() {
		return code;
	}

	/**
	 * getPeerId returns code, the same field that getCode returns.
	 */
	public final String getPeerId() {
		return code;
	}

	public final String getRole() {
		return role;
	}

	public final void setRole(String role) {
		this.role = role;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stores the number as text, so 2 becomes "2", matching the String overload.
	 */
	public final void setStatus(int status) {
		this.status = String.valueOf(status);
	}

	public final String getDept() {
		return department;
	}

	public final void setDept(String department) {
		this.department = department;
	}

	public final String getDeptName() {
		return department;
	}

	public final void setDeptName(String department) {
		this.department = department;
	}

	public final String getDeptId() {
		return deptId;
	}

	/**
	 * Returns deptId, the same value as getDeptId; there is no separate group id field.
	 */
	public final String getGroupId() {
		return deptId;
	}

	public final String getMood() {
		return signature;
	}

	public final void setMood(String signature) {
		this.signature = signature;
	}

	public final String getMoodText() {
		return signature;
	}

	public final void setMoodText(String signature) {
		this.signature = signature;
	}

	public final void setSign(String signature) {
		this.signature = signature;
	}

	public final void setMail(String mail) {
		this.mail = mail;
	}

	public final void setTelephone(String phone) {
		this.phone = phone;
	}

	public final String getMobilePhone() {
		return mobilePhone;
	}

	/**
	 * setPhone writes mobilePhone, while setTelephone writes phone, so these two setters fill
	 * different fields.
	 */
	public final void setPhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public final void setPosition(String post) {
		this.post = post;
	}

	public final void setTitle(String post) {
		this.post = post;
	}

	public final void setNote(String remark) {
		this.remark = remark;
	}

	public final void setEnabled(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * The head column holds a number here; it is kept as the head id text.
	 */
	public final void setHeadIndex(int index) {
		headUrl = String.valueOf(index);
	}

	public final boolean isOnline() {
		return online;
	}

	public final void setOnline(boolean online) {
		this.online = online;
	}

	public final boolean isLogin() {
		return login;
	}

	public final void setLoggedIn(boolean login) {
		this.login = login;
	}

	public final String getSex() {
		return sex;
	}

	public final void setSex(String sex) {
		this.sex = sex;
	}

	public final String getBirthDate() {
		return birthDate;
	}

	public final String getCardNumber() {
		return cardNumber;
	}

	public final void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public final void setInitFlag(String initFlag) {
		this.initFlag = initFlag;
	}

	/**
	 * Takes over the profile of the stored user (its rtx_user row).
	 */
	public final void setUserInfo(GroupMember user) {
		// Copies only these eleven fields; account, code, status, phone, the flags and the rest
		// keep their current values. user must not be null, since its fields are read directly.
		id = user.id;
		name = user.name;
		headUrl = user.headUrl;
		signature = user.signature;
		sex = user.sex;
		deptId = user.deptId;
		department = user.department;
		mobilePhone = user.mobilePhone;
		mail = user.mail;
		post = user.post;
		role = user.role;
	}

	/**
	 * Orders by the pinyin sort key; a member without one throws.
	 */
	@Override
	public int compareTo(GroupMember another) {
		// A plain String comparison, so keys sort by UTF-16 code unit rather than by locale, and
		// equal keys give 0 even when the ids differ.
		return sortKey.compareTo(another.sortKey);
	}

	/**
	 * Members are equal when their ids are, so lists hold one entry per user.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof GroupMember)) {
			return false;
		}
		String otherId = ((GroupMember) o).id;
		// Two members whose ids are both null count as equal.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: the same id gives the same hash, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
}
