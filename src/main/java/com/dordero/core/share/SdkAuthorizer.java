/*
 * Implements the authorizer against HTTP endpoints under Constants.HOST. initUser reloads the
 * saved User and logs in again with its stored name and password, or registers an anonymous
 * account when none is saved. Each successful path puts the parsed User into the shared static
 * field and saves it. Login failures clear that field and throw AuthorizerException, while
 * registration failures clear it and return null. initUser must run before login, because it is
 * the only place that assigns the preferences helper that login uses.
 */
package com.dordero.core.share;

import com.dordero.core.Constants;
import com.dordero.core.LYCore;
import com.dordero.core.http.HttpJsonParser;
import com.dordero.core.http.HttpPostEntity;
import com.dordero.core.http.HttpResult;
import com.dordero.core.http.ParserResult;
import com.dordero.core.utils.LogUtils;
import com.dordero.core.utils.MD5Utils;
import com.dordero.core.utils.SharedPreferencesUtils;
import com.dordero.core.utils.StatUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SdkAuthorizer extends Authorizer {

	private final static String TAG = SdkAuthorizer.class.getSimpleName();
	private SharedPreferencesUtils mSharedPreferencesUtils;

	@Override
	public void initAuthorizer() {
		// Runs initUser on a new thread, so its network requests happen off the calling thread. An
		// AuthorizerException is only logged, so callers learn the outcome through getUser or
		// checkLogin.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initUser();
				} catch (AuthorizerException e) {
					LogUtils.e(TAG, "initAuthorizer e.msg = " + e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public User initUser() throws AuthorizerException {
		mSharedPreferencesUtils = SharedPreferencesUtils.getInstance();
		mUser = User.getUser();
		if (mUser != null) {
			// The stored password is passed back into login, which sends it unchanged when it is
			// 32 characters long.
			return login(mUser.getUsername(), mUser.getUserpwd());
		} else {
			return autoRegister();
		}
	}
	
	@Override
	public boolean checkLogin(){
		// Re-reads the saved user into the shared field on every call, so true means a user is
		// saved locally; no request is made.
		mUser = User.getUser();
		if (mUser != null) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public User autoRegister() {
		String url = Constants.HOST + "/index.php?s=userapi/inser_user_uid";
		HttpResult result = HttpPostEntity.postEntity(url, null);
		// Any status other than 200 ends registration with a null user instead of an exception.
		if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
			LogUtils.d(TAG, "autoRegister : result.getCode()" + result.getStatusCode());
			mUser = null;
			return null;
		}
		ParserResult parserResult = HttpJsonParser.parseRegisterResult(result.getResult());
		if (parserResult.isParserSuccess()) {
			mUser = (User) parserResult.getObj();
		} else {
			LogUtils.d(TAG, "autoRegister : parserResult.getCode()" + parserResult.getCode() + " parserResult.getMsg()" + parserResult.getMsg());
			mUser = null;
			return null;
		}

		LogUtils.i(TAG, "autoRegister  baidu statistics anonymous_register");
		StatUtils.onEvent(LYCore.context, "youshixiu_anonymous_register", "anonymous_register");
		// The event is sent and the user saved only after both the HTTP status check and the parse
		// succeed.
		mUser.saveUser();
		return mUser;
	}

	@Override
	public User login(String username, String pwd) throws AuthorizerException {
		String url = Constants.HOST + "/index.php?s=user/logon";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(Constants.USER_NAME, username));
		// A null password adds no password parameter. A 32-character value is sent unchanged, and
		// any other length, such as a 6-character typed password, is first passed through
		// MD5Utils.getFileNameMd5.
		if (pwd != null) {
			// 长度为32视为已是MD5值
			if (pwd.length() == 32) {
				params.add(new BasicNameValuePair(Constants.USER_PWD, pwd));
			} else {
				params.add(new BasicNameValuePair(Constants.USER_PWD, MD5Utils.getFileNameMd5(pwd)));
			}
		}
		params.add(new BasicNameValuePair(Constants.IS_PHONE, "1"));
		HttpResult result = HttpPostEntity.postEntity(url, params);

		if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
			LogUtils.d(TAG, "login : result.getCode()" + result.getStatusCode());
			mUser = null;
			throw new AuthorizerException("网络未连接");
		}
		ParserResult parserResult = HttpJsonParser.parseLoginResult(result.getResult());
		if (!parserResult.isParserSuccess()) {
			LogUtils.d(TAG, "login : parserResult.getCode()" + parserResult.getCode() + " parserResult.getMsg()" + parserResult.getMsg());
			mUser = null;
			throw new AuthorizerException("登陆失败！ " + parserResult.getMsg());
		}

		// The first-login flag guards this block, and firstLogin records the flag before the event
		// is sent. mSharedPreferencesUtils is assigned only in initUser.
		if (mSharedPreferencesUtils.isFirstLogin(LYCore.context)) {
			LogUtils.i(TAG, "login  baidu statistics first account");
			mSharedPreferencesUtils.firstLogin(LYCore.context);
			StatUtils.onEvent(LYCore.context, "youshixiu_login_account", "login_account");
		}		
		mUser = (User) parserResult.getObj();
		mUser.saveUser();
		return mUser;
	}

	@Override
	public User replenishUserInfo(int userId, String username, String nickname, String email, String opwd, String pwd) throws AuthorizerException {
		String url = Constants.HOST + "/index.php?s=userapi/edit_anonymous_user_data";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(Constants.USER_NAME, username));
		// The new password is always hashed here, unlike in login, while the old password is sent
		// as given.
		params.add(new BasicNameValuePair(Constants.USER_PWD, MD5Utils.getFileNameMd5(pwd)));
		params.add(new BasicNameValuePair(Constants.UID, String.valueOf(userId)));
		params.add(new BasicNameValuePair(Constants.MAIL, email));
		params.add(new BasicNameValuePair(Constants.NICKNAME, nickname));
		params.add(new BasicNameValuePair(Constants.OLD_PWD, opwd));

		HttpResult result = HttpPostEntity.postEntity(url, params);
		if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
			LogUtils.d(TAG, "replenishUserInfo : result.getCode()" + result.getStatusCode());
			throw new AuthorizerException("网络未连接");
		}
		ParserResult parserResult = HttpJsonParser.parseReplenishResult(result.getResult());
		if (!parserResult.isParserSuccess()) {
			LogUtils.d(TAG, "replenishUserInfo : parserResult.getCode()" + parserResult.getCode() + " parserResult.getMsg()" + parserResult.getMsg());
			throw new AuthorizerException("补全用户信息失败！ " + parserResult.getMsg());
		}
		User newUser = (User) parserResult.getObj();
		// When the server returns no user object, the saved User is patched locally with the
		// submitted values and the hashed password; otherwise the server's user replaces it.
		// Failures in this method throw without clearing the shared user.
		if (newUser == null) {
			mUser = User.getUser();
			mUser.setUsername(username);
			mUser.setUserpwd(MD5Utils.getFileNameMd5(pwd));
			mUser.setNickname(nickname);
			mUser.setMail(email);
			mUser.saveUser();
		} else {
			mUser = newUser;
			mUser.saveUser();
		}
		return mUser;
	}

	@Override
	@Deprecated
	public User changePassword(String username, String newPassword, String oldPwd) {
		// Sends no request and returns the current shared user unchanged.
		return mUser;
	}

	@Override
	public void release() {
		// Saves before clearing, so a later initUser or checkLogin can reload the same account.
		if (mUser != null) {
			mUser.saveUser();
			mUser = null;
		}
	}

}
