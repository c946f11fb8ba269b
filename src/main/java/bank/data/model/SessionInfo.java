/*
 * The base record shared by conversations, users, groups and departments, holding the id, name,
 * session key and head fields plus counters. Many accessor names alias these fields: getNearId,
 * getUserId and getId all read id; getKey, getSessionId, getTargetId and getSessionName all read
 * sessionName, which setGid and setSessionKey also write; getHeadId, getAvatar, getIcon and the
 * others all read headUrl. Subclasses reuse these fields instead of declaring their own.
 */
package bank.data.model;

import java.io.Serializable;

/**
 * One conversation row (rtx_near) and the base of members, groups and departments. id is the
 * near id, name the near name and sessionName the session key, e.g. "G" + group id.
 */
public class SessionInfo implements Serializable {

	public String id;
	public String name;
	public String sessionName;
	public String headUrl;
	public int type;
	public String time;
	public String content;
	public int unreadCount;
	public int atCount;
	public int atMax;
	public int readSeq;
	public int seq;
	/**
	 * msgSubType is a byte, so it holds only -128 to 127.
	 */
	public byte msgSubType;
	public int top;
	public int noDisturb;
	public String atContainSelf;

	public SessionInfo() {

	}

	public SessionInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * getId, setId, getName and setName are not final, unlike the aliases, so a subclass may
	 * override them; getNearId and getUserId read the field directly and would bypass such an
	 * override.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public final String getNearId() {
		return id;
	}

	public final void setNearId(String id) {
		this.id = id;
	}

	public final String getUserId() {
		return id;
	}

	public final void setUserId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public final String getNearName() {
		return name;
	}

	public final void setNearName(String name) {
		this.name = name;
	}

	public final String getSessionName() {
		return sessionName;
	}

	public final void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public final String getKey() {
		return sessionName;
	}

	public final void setKey(String sessionName) {
		this.sessionName = sessionName;
	}

	public final String getSessionId() {
		return sessionName;
	}

	public final void setSessionId(String sessionName) {
		this.sessionName = sessionName;
	}

	public final void setSessionKey(String sessionName) {
		this.sessionName = sessionName;
	}

	public final void setGid(String sessionName) {
		this.sessionName = sessionName;
	}

	public final String getTargetId() {
		return sessionName;
	}

	public final void setTargetId(String sessionName) {
		this.sessionName = sessionName;
	}

	public final String getHeadId() {
		return headUrl;
	}

	public final void setHeadId(String headUrl) {
		this.headUrl = headUrl;
	}

	public final String getHeadID() {
		return headUrl;
	}

	public final String getHeadUrl() {
		return headUrl;
	}

	public final void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public final String getAvatar() {
		return headUrl;
	}

	public final String getAvatarUrl() {
		return headUrl;
	}

	public final String getIcon() {
		return headUrl;
	}

	public final void setIcon(String headUrl) {
		this.headUrl = headUrl;
	}
}
