package org.selrivo;

public class User {
	
	long	userIdx		= 0;
	String	userToken	= "";
	
	public User(long userIdx, String userToken) {
		this.userIdx = userIdx;
		this.userToken = userToken;
	}
	
	public long getUserIdx() {
		return userIdx;
	}
	
	public String getUserToken() {
		return userToken;
	}
	
}
