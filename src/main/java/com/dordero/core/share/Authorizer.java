/*
 * Defines the user authorization contract and keeps the current user in a static field shared by
 * the whole process. getInstance lazily creates one SdkAuthorizer, which implements registration,
 * login and profile completion, and getUser returns whatever user that implementation last stored.
 */
package com.dordero.core.share;

import com.dordero.core.utils.LogUtils;

/**
 * 用户授权
 * 
 */
public abstract class Authorizer {

	private final static String TAG = Authorizer.class.getSimpleName();
	private static Authorizer authorizer;
	/**
	 * Written by subclass methods. It is null until initUser, login or autoRegister succeeds, and
	 * again after release.
	 */
	protected static User mUser;

	/**
	 * 返回用户user
	 * 
	 * @return
	 */
	public static User getUser() {
		// Returns the cached field as it is, without reloading from storage the way checkLogin
		// does.
		if (mUser != null) {
			LogUtils.d(TAG, "getUser user = " + mUser.toString());
		}
		return mUser;
	}

	protected Authorizer() {
	}

	/**
	 * Builds the single SdkAuthorizer on the first call, and every later call returns that same
	 * instance.
	 */
	public static Authorizer getInstance() {
		LogUtils.d(TAG, "Authorizer start getInstance");
		if (authorizer == null) {
			authorizer = new SdkAuthorizer();
		}
		return authorizer;
	}

	/**
	 * 初始化Authorizer
	 */
	public abstract void initAuthorizer();

	/**
	 * 初始化用户
	 * 
	 * @throws AuthorizerException
	 */
	public abstract User initUser() throws AuthorizerException;
	
	public abstract boolean checkLogin();

	/**
	 * 自动注册登录
	 * 
	 * @return
	 */
	public abstract User autoRegister();

	/**
	 * 登录
	 * 
	 * @param username
	 * @param password
	 * @return
	 * @throws AuthorizerException
	 */
	public abstract User login(String username, String password) throws AuthorizerException;

	/**
	 * 完善用户信息
	 * 
	 * @return
	 */
	public abstract User replenishUserInfo(int userId, String username, String nickname, String email, String oldPwd, String pwd)
			throws AuthorizerException;

	/**
	 * 更改密码
	 * 
	 * @return
	 */
	@Deprecated
	public abstract User changePassword(String username, String newPassword, String oldPwd);

	public abstract void release();

}
