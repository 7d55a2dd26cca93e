/*
 * Plain holder for one account's id, nick name, phone and type, each with a getter and setter,
 * plus a reserve field that only toString reads. toString labels each field with an m-prefixed
 * name, e.g. mAccountId=..., and prints null for any field not set.
 */
package com.hm.push.data;

public class UserInfo {
	
	private String accountId; 
	private String nickName; 
	private String phone; 
	private String type;
	private String reserve; 
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String toString() {
		return "UserInfo [mAccountId=" + accountId + ", mNickName="
				+ nickName + ", mPhone=" + phone + ", mType=" + type
				+ ", mReserve=" + reserve + "]";
	}
	
	
}
