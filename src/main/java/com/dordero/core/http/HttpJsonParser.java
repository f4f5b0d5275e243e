/*
 * Turns the server's JSON reply strings into ParserResult objects. Each parse method reads the
 * integer result_code and the result_msg text, and decides success from that code. Some methods
 * also convert result_data into a User, a ShareUrl, a file-name String or a list of Strings, and
 * place it in the result's obj. Six methods treat any nonzero code as success.
 * parseGetStatusResult and parseUploadResult report success whenever the envelope parses, and
 * parseUploadSwitch accepts only code 1. A JSONException never reaches the caller; it becomes
 * parserSuccess false with the exception text as the message.
 */
package com.dordero.core.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dordero.core.share.ShareUrl;
import com.dordero.core.share.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonParser {
	/**
	 * Keys of the reply envelope: every parse method reads CODE and MSG, and DATA holds the
	 * payload when there is one.
	 */
	final static public String MSG = "result_msg";
	final static public String CODE = "result_code";
	final static public String DATA = "result_data";
	final static public String HOT_DATA = "result_data_hot";
	final static public String DOWNLOAD_URL = "update_url";
	final static public String UPDATE_INFO = "update_info";

	/**
	 * 解析登陆发回的信息
	 * 
	 * @param jsonStr
	 *            解析json字符串
	 * @return
	 */
	public static ParserResult parseLoginResult(String jsonStr) {
		ParserResult result = new ParserResult();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));
			// A reply such as {"result_code":1,"result_msg":"ok","result_data":{...}} has code 1,
			// so parserSuccess is true and result_data is mapped onto User. Code 0 keeps only the
			// code and message, with parserSuccess false.
			if (result.getCode() != 0) {
				result.setParserSuccess(true);
				Gson gson = new Gson();
				// getString returns the nested object's JSON text, which Gson maps onto User. A
				// missing result_data throws JSONException, so the reply counts as a parse failure
				// even though its code said success.
				result.setObj(gson.fromJson(jsonObj.getString(DATA), User.class));
			} else {
				result.setParserSuccess(false);
			}
		} catch (JSONException e) {
			result.setParserSuccess(false);
			// The exception text replaces the message already read, so callers see the parse error
			// rather than the server's message.
			result.setMsg(e.toString());
		}
		return result;
	}

	public static ParserResult parseReplenishResult(String jsonStr) {
		ParserResult result = new ParserResult();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));
			if (result.getCode() != 0) {
				result.setParserSuccess(true);
				// Unlike the login reply, result_data is optional here: when it is absent or JSON
				// null, the result is still successful but obj stays unset.
				if(!jsonObj.isNull(DATA)){
					Gson gson = new Gson();
					result.setObj(gson.fromJson(jsonObj.getString(DATA), User.class));
				}
			} else {
				result.setParserSuccess(false);
			}
		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}
		return result;
	}

	public static ParserResult parseRegisterResult(String jsonStr) {
		ParserResult result = new ParserResult();

		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			// This early true is overwritten on every path below; if reading the code or message
			// throws, the catch sets it back to false.
			result.setParserSuccess(true);
			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));
			if (result.getCode() != 0) {
				Gson gson = new Gson();
				result.setObj(gson.fromJson(jsonObj.getString(DATA),
						User.class));
				result.setParserSuccess(true);
			} else {
				result.setParserSuccess(false);
			}
		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}

		return result;
	}

	public static ParserResult parseGetFileIdResult(String jsonStr) {
		ParserResult result = new ParserResult();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));

			if (result.getCode() != 0) {
				// result_data must be a JSON object with a file_name string. That string, not a
				// whole object, becomes obj, and a missing key fails the whole parse.
				JSONObject data = jsonObj.getJSONObject(DATA);
				String file_id = data.getString("file_name");
				result.setParserSuccess(true);
				result.setObj(file_id);
			} else {
				result.setParserSuccess(false);
			}

		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}

		return result;
	}

	public static ParserResult parseGetShareUrlResult(String jsonStr) {
		ParserResult result = new ParserResult();

		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			Gson gson = new Gson();

			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));

			if (result.getCode() != 0) {
				// The ShareUrl payload goes through Gson exactly like the User payloads, and it is
				// required whenever the code is nonzero.
				ShareUrl shareUrl = gson.fromJson(
						jsonObj.getString(DATA), ShareUrl.class);
				
				result.setParserSuccess(true);
				result.setObj(shareUrl);
			} else {
				result.setParserSuccess(false);
			}

		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}

		return result;
	}

	public static ParserResult parseGetStatusResult(String jsonStr) {
		ParserResult result = new ParserResult();

		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));
			// Here success only means the envelope parsed; the caller is left to interpret the
			// code itself.
			result.setParserSuccess(true);

			// Only code 2 carries a payload, read as a JSON array of strings; for example
			// ["a","b"] becomes a two-element List<String> in obj.
			if (result.getCode() == 2) {

				// Checking has plus non-emptiness skips a missing key or an empty-string value, so
				// obj stays unset instead of getJSONArray throwing.
				if (jsonObj.has(DATA)
						&& !TextUtils.isEmpty(jsonObj.getString(DATA))) {
					JSONArray data_array = jsonObj.getJSONArray(DATA);
					List<String> mList = new ArrayList<String>();

					for (int i = 0; i < data_array.length(); i++) {
						mList.add(data_array.getString(i));
					}
					result.setObj(mList);
				}
			}
			// This optional integer flag is copied into hotobj whatever the code is, including
			// when no payload was read.
			if (jsonObj.has("is_qiniu")) {
				result.setHotobj(jsonObj.getInt("is_qiniu"));
			}
		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}

		return result;
	}

	public static ParserResult parseUploadFileResult(String jsonStr) {
		ParserResult result = new ParserResult();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));

			if (result.getCode() != 0) {
				result.setParserSuccess(true);
			} else {
				result.setParserSuccess(false);
			}

		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}

		return result;
	}

	public static ParserResult parseUploadResult(String jsonStr) {
		ParserResult result = new ParserResult();

		// Empty or null input returns at once with code -1 and an empty message, instead of
		// letting the JSONObject constructor fail.
		if (TextUtils.isEmpty(jsonStr)) {
			result.setParserSuccess(false);
			result.setCode(-1);
			result.setMsg("");
			return result;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			result.setCode(jsonObj.getInt(CODE));
			result.setMsg(jsonObj.getString(MSG));
			// The code is recorded but not judged; any well-formed envelope counts as parsed.
			result.setParserSuccess(true);
		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}

		return result;
	}
	public static ParserResult parseUploadSwitch(String jsonStr) {
		ParserResult result = new ParserResult();
		
		if (TextUtils.isEmpty(jsonStr)) {
			result.setParserSuccess(false);
			result.setCode(-1);
			result.setMsg("");
			return result;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			int code = jsonObj.getInt(CODE);
			String msg = jsonObj.getString(MSG);
			
			result.setCode(code);
			result.setMsg(msg);
			// This reply uses code 1, not any nonzero value, as success. For example, code 2 gives
			// parserSuccess false and no payload is read.
			if (code != 1) {
				result.setParserSuccess(false);
			} else {
				result.setParserSuccess(true);
				// Any exception while reading result_data is swallowed, leaving success true with
				// obj unset. The payload is kept as raw text, not converted.
				try {
					if(!jsonObj.isNull(DATA)){
						String data =jsonObj.getString(DATA);
						result.setObj(data);
					}
				} catch (Exception e) {
				}
			}
			
		} catch (JSONException e) {
			result.setParserSuccess(false);
			result.setMsg(e.toString());
		}
		
		return result;
	}
	
}
