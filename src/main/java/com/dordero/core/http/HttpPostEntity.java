/*
 * Sends HTTP requests with Apache HttpClient and wraps each reply in an HttpResult that holds the
 * status code and the body text. Every method builds a fresh DefaultHttpClient from the shared
 * params returned by getHttpParams. Each method shuts that client's connection manager down in a
 * finally block, so no connection carries over between calls. A thrown exception yields status
 * NETWORK_ERROR with no result. A non-200 reply from the form post or the three GET helpers keeps
 * its status but returns an empty body, while the upload reads the body for any status.
 */
package com.dordero.core.http;

import com.dordero.core.Constants;
import com.dordero.core.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpPostEntity {
	private static final String TAG = HttpPostEntity.class.getSimpleName();
	/**
	 * Shared by every request. It is built lazily in getHttpParams and replaced outright by
	 * setHttpTimeout.
	 */
	private static BasicHttpParams params;

	public static HttpParams getHttpParams() {
		// Built once and then reused, so every client created afterwards reads its timeouts from
		// this same object.
		if (params == null) {
			params = new BasicHttpParams();
			// 设置从连接管理器获取连接的超时时间
			ConnManagerParams.setTimeout(params, 1000);
			// 设置连接超时时间
			HttpConnectionParams.setConnectionTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT);
			// 设置等待数据超时时间
			HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_REQUEST_TIMEOUT);
		}
		return params;
	}

	/**
	 * post 请求
	 * 
	 * @param uri
	 *            请求url
	 * 
	 * @param NameValuePair
	 *            post参数
	 * 
	 * @return HttpResult 结果对象
	 */
	public static HttpResult postEntity(String uri,
			List<NameValuePair> NameValuePair) {
		
		HttpPost httpPost = new HttpPost(uri);
		// A new client is made for each call. Its connection manager is shut down in the finally
		// block below, which still runs when the catch returns early.
		HttpClient httpClient = new DefaultHttpClient(getHttpParams());

		// The body is form-encoded as UTF-8 below, and Content-Type names that charset. The
		// "charset" header is sent as well, as a separate header.
		httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		httpPost.addHeader("charset", "UTF-8");
		HttpResult httpResult = new HttpResult();
		/* Post */

		if (NameValuePair != null) {
			UrlEncodedFormEntity urlencoded = null;
			try {
				urlencoded = new UrlEncodedFormEntity(NameValuePair, "UTF-8");
				httpPost.setEntity(urlencoded);
			} catch (UnsupportedEncodingException e1) {

				e1.printStackTrace();
			}
		}

		StringBuilder sBuilder = new StringBuilder();
		try {
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			// Only a 200 reply is read. Lines are joined without their line breaks, so a
			// multi-line reply arrives as one string, and reading uses the platform default
			// charset rather than the request's UTF-8.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					sBuilder.append(line);
				}
			} else {
				if (httpEntity != null) {
					// Any other status drains the entity so it is released, and the result stays
					// an empty string rather than null.
					httpEntity.consumeContent();
				}
				LogUtils.e(TAG, "Bad response code:" + httpResponse.getStatusLine().getStatusCode());
			}
			httpResult.setStatusCode(httpResponse.getStatusLine().getStatusCode());

		} catch (Exception e) {
			// Timeouts and I/O failures land here. The result string is left null, so callers must
			// check the status before parsing it.
			httpResult.setStatusCode(HttpResult.NETWORK_ERROR);
			LogUtils.e(TAG, "postEntity exception " + e.getMessage());
			return httpResult;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		httpResult.setResult(sBuilder.toString());

		return httpResult;

	}

	/**
	 * Uploads one file as multipart form data: the MD5 string goes in the key part, and the file
	 * goes in the file1 part as application/octet-stream under fileName.
	 */
	public static HttpResult postUploadEntity(String url, String path, String fileName, String fileMD5) {

		HttpClient httpclient = new DefaultHttpClient(getHttpParams());
		String resl = null;
		HttpPost httppost = new HttpPost(url);
		
		LogUtils.d(TAG, "upload file " + fileMD5 + " path =" + path);
		File file = new File(path);

		MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
		ContentBody uploadFilePart = new FileBody(file, fileName,
				"application/octet-stream",  null);

		// If the key part cannot be built, the upload still goes ahead with only the file part.
		try {
			mpEntity.addPart("key", new StringBody(fileMD5));	
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		mpEntity.addPart("file1", uploadFilePart);
		httppost.setEntity(mpEntity);
		LogUtils.d(TAG, "executing request " + httppost.getRequestLine());
		HttpResult httpResult = new HttpResult();
		HttpResponse response;
		try {
			// The file is read while the request is written, so a missing or unreadable path ends
			// in the catch below as NETWORK_ERROR.
			response = httpclient.execute(httppost);
			// Unlike the other methods, the body is read as UTF-8 for any status code, so an error
			// reply's text is returned too. With no entity, the result stays null.
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				resl = EntityUtils.toString(resEntity, "utf-8");
				resEntity.consumeContent();
			}
			httpResult.setStatusCode(response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			
			httpResult.setStatusCode(HttpResult.NETWORK_ERROR);
			LogUtils.e(TAG, "postUploadEntity exception " + e.getMessage());
			return httpResult;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		httpResult.setResult(resl);
		LogUtils.d(TAG, fileMD5 + " Receive:" + resl);
		return httpResult;

	}

	/**
	 * Sends a GET to uri and reads the reply the same way postEntity does: only 200 is read, and
	 * anything else gives an empty result.
	 */
	public static HttpResult postGetStatus(String uri) {
		LogUtils.d(TAG, "postGetStatus ");
		HttpGet httpget = new HttpGet(uri);
		HttpClient httpClient = new DefaultHttpClient(getHttpParams());
		HttpResult httpResult = new HttpResult();
		StringBuilder sBuilder = new StringBuilder();
		try {
			HttpResponse httpResponse = httpClient.execute(httpget);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					sBuilder.append(line);
				}
			} else {
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				LogUtils.e(TAG, "Bad response code:" + httpResponse.getStatusLine().getStatusCode());
			}
			httpResult.setStatusCode(httpResponse.getStatusLine().getStatusCode());
		} catch (Exception e) {
			httpResult.setStatusCode(HttpResult.NETWORK_ERROR);
			 LogUtils.e(TAG, "postGetStatus exception " + e.getMessage());
			return httpResult;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		LogUtils.d(TAG, "Receive:" + sBuilder.toString());
		httpResult.setResult(sBuilder.toString());
		return httpResult;
	}

	public static HttpResult postGetShareUrl(String url, String md5) {
		LogUtils.d(TAG, "postGetShareUrl");
		// md5 is appended directly to url with no separator. The url must therefore already end
		// with whatever the server expects before the hash, such as a slash or an equals sign.
		HttpGet httpget = new HttpGet(url + md5);
		HttpClient httpClient = new DefaultHttpClient(getHttpParams());
		HttpResult httpResult = new HttpResult();
		StringBuilder sBuilder = new StringBuilder();
		try {
			HttpResponse httpResponse = httpClient.execute(httpget);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					sBuilder.append(line);
				}
			} else {
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				LogUtils.e(TAG, "Bad response code:" + httpResponse.getStatusLine().getStatusCode());
			}
			httpResult.setStatusCode(httpResponse.getStatusLine().getStatusCode());
		} catch (Exception e) {
			httpResult.setStatusCode(HttpResult.NETWORK_ERROR);
			LogUtils.e(TAG, "postGetShareUrl exception" + e.getMessage());
			return httpResult;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		LogUtils.d(TAG, "Receive:" + sBuilder.toString());
		httpResult.setResult(sBuilder.toString());
		return httpResult;
	}

	public static HttpResult postGetFileId(String url, String md5) {
		LogUtils.d(TAG, "postGetFileId");
		// The request and reply handling are the same as postGetShareUrl; only the log text
		// differs.
		HttpGet httpget = new HttpGet(url + md5);
		HttpClient httpClient = new DefaultHttpClient(getHttpParams());
		HttpResult httpResult = new HttpResult();
		StringBuilder sBuilder = new StringBuilder();
		try {
			HttpResponse httpResponse = httpClient.execute(httpget);
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = httpEntity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					sBuilder.append(line);
				}
			} else {
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				LogUtils.e(TAG, "Bad response code:" + httpResponse.getStatusLine().getStatusCode());
			}
			httpResult.setStatusCode(httpResponse.getStatusLine().getStatusCode());
		} catch (Exception e) {
			httpResult.setStatusCode(HttpResult.NETWORK_ERROR);
			LogUtils.e(TAG, "postGetFileId" + e.getMessage());
			return httpResult;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		LogUtils.d(TAG, "Receive:" + sBuilder.toString());
		httpResult.setResult(sBuilder.toString());
		return httpResult;
	}

	/**
	 * Replaces the shared params with a new instance that sets only the connect and socket
	 * timeouts, which drops the 1000 ms connection-manager timeout. Only clients created after
	 * this call see the change.
	 */
	public static void setHttpTimeout() {
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Constants.DEFAULT_CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Constants.DEFAULT_REQUEST_TIMEOUT);
	}
}
