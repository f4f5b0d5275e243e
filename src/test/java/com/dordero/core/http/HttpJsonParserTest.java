/*
 * Unit tests of HttpJsonParser's rules for each endpoint, applied to JSON replies built from
 * result_code, result_msg and result_data. They pin down which codes count as success, when
 * result_data is required, and what ends up in a ParserResult's obj, code, msg and hotobj. Each
 * call parses a literal string, with no network involved.
 */
package com.dordero.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordero.core.share.ShareUrl;
import com.dordero.core.share.User;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpJsonParserTest {

	/**
	 * The user object placed in result_data for login replies; its id 7 is checked after parsing.
	 */
	private static final String USER = "{\"id\":7,\"username\":\"7\",\"userpwd\":\"e10adc3949ba59abbe56e057f20f883e\"}";

	@Test
	public void loginNeedsNonZeroCodeAndUserData() {
		ParserResult ok = HttpJsonParser.parseLoginResult(
				"{\"result_code\":1,\"result_msg\":\"ok\",\"result_data\":" + USER + "}");
		assertTrue(ok.isParserSuccess());
		assertEquals(7, ((User) ok.getObj()).getId());

		ParserResult refused = HttpJsonParser.parseLoginResult(
				"{\"result_code\":0,\"result_msg\":\"wrong password\",\"result_data\":null}");
		assertFalse(refused.isParserSuccess());
		// A refused login still reports the server's result_msg.
		assertEquals("wrong password", refused.getMsg());

		// Code 1 without result_data fails for both login and register.
		assertFalse(HttpJsonParser.parseLoginResult("{\"result_code\":1,\"result_msg\":\"ok\"}").isParserSuccess());
		assertFalse(HttpJsonParser.parseRegisterResult("{\"result_code\":1,\"result_msg\":\"ok\"}").isParserSuccess());
	}

	@Test
	public void replenishToleratesMissingOrNullData() {
		// Replenish succeeds on code 1 whether result_data is missing or null, leaving obj null;
		// code 0 fails.
		ParserResult missing = HttpJsonParser.parseReplenishResult("{\"result_code\":1,\"result_msg\":\"ok\"}");
		assertTrue(missing.isParserSuccess());
		assertNull(missing.getObj());
		ParserResult nullData = HttpJsonParser.parseReplenishResult("{\"result_code\":1,\"result_msg\":\"ok\",\"result_data\":null}");
		assertTrue(nullData.isParserSuccess());
		assertNull(nullData.getObj());
		assertFalse(HttpJsonParser.parseReplenishResult("{\"result_code\":0,\"result_msg\":\"bad id\"}").isParserSuccess());
	}

	@Test
	public void statusAcceptsAnyCodeAndListsPartsOnlyForTwo() {
		// With code 2, the result_data list becomes obj and is_qiniu becomes hotobj.
		ParserResult parts = HttpJsonParser.parseGetStatusResult(
				"{\"result_code\":2,\"result_msg\":\"12\",\"result_data\":[\"3_0.tmp\",\"3_2.tmp\"],\"is_qiniu\":1}");
		assertTrue(parts.isParserSuccess());
		assertEquals(Arrays.asList("3_0.tmp", "3_2.tmp"), parts.getObj());
		assertEquals(1, parts.getHotobj());

		// Other codes such as 3 still parse successfully, with no hotobj.
		ParserResult nothing = HttpJsonParser.parseGetStatusResult("{\"result_code\":3,\"result_msg\":\"12\"}");
		assertTrue(nothing.isParserSuccess());
		assertEquals(3, nothing.getCode());
		assertNull(nothing.getHotobj());

		// Code 2 with null data fails, since it needs the part list.
		assertFalse(HttpJsonParser.parseGetStatusResult(
				"{\"result_code\":2,\"result_msg\":\"12\",\"result_data\":null}").isParserSuccess());
	}

	@Test
	public void switchSucceedsOnlyOnCodeOne() {
		ParserResult on = HttpJsonParser.parseUploadSwitch(
				"{\"result_code\":1,\"result_msg\":\"\",\"result_data\":\"{\\\"is_qiniu\\\":1}\"}");
		assertTrue(on.isParserSuccess());
		assertEquals("{\"is_qiniu\":1}", on.getObj());
		assertFalse(HttpJsonParser.parseUploadSwitch("{\"result_code\":2,\"result_msg\":\"\"}").isParserSuccess());
		// Empty input fails with code -1.
		ParserResult empty = HttpJsonParser.parseUploadSwitch("");
		assertFalse(empty.isParserSuccess());
		assertEquals(-1, empty.getCode());
	}

	@Test
	public void uploadRepliesAndIds() {
		// The upload reply succeeds on code 0 and a null reply gives code -1, while the
		// upload-file reply fails on code 0.
		assertTrue(HttpJsonParser.parseUploadResult("{\"result_code\":0,\"result_msg\":\"\"}").isParserSuccess());
		assertEquals(-1, HttpJsonParser.parseUploadResult(null).getCode());
		assertFalse(HttpJsonParser.parseUploadFileResult("{\"result_code\":0,\"result_msg\":\"\"}").isParserSuccess());

		// The file id is read from result_data.file_name; a plain string as data fails.
		assertEquals("15", HttpJsonParser.parseGetFileIdResult(
				"{\"result_code\":1,\"result_msg\":\"\",\"result_data\":{\"file_name\":\"15\"}}").getObj());
		assertFalse(HttpJsonParser.parseGetFileIdResult(
				"{\"result_code\":1,\"result_msg\":\"\",\"result_data\":\"15\"}").isParserSuccess());

		ParserResult url = HttpJsonParser.parseGetShareUrlResult(
				"{\"result_code\":1,\"result_msg\":\"\",\"result_data\":{\"url\":\"http://h/v?a=1\"}}");
		assertEquals("http://h/v?a=1", ((ShareUrl) url.getObj()).getUrl());
	}
}
