/*
 * End-to-end sharing tests that run on Robolectric against a local video host stub. They cover
 * anonymous sign-in and account completion, uploads in 32 KB parts and in blocks, resuming a block
 * upload from its record, letting the server's status decide what is sent, failures, resuming
 * unfinished records at initialize, and the cached net config. setUp mounts the SD card, starts
 * the host and turns on Wi-Fi; a test calls start() only when it needs the core, and tearDown
 * releases the core only in that case. Checks compare the listener's event strings, the host's
 * request log and the files the host keeps per MD5.
 */
package com.dordero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.baidu.mobstat.StatService;
import com.dordero.core.share.Authorizer;
import com.dordero.core.share.AuthorizerException;
import com.dordero.core.share.DBShareMap;
import com.dordero.core.share.ShareFileInfo;
import com.dordero.core.share.ShareType;
import com.dordero.core.share.User;
import com.dordero.core.utils.MD5Utils;
import com.dordero.core.utils.MetadataMap;
import com.dordero.example.Host;
import com.dordero.stubs.videohost.VideoHostServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	private VideoHostServer host;
	private Application app;
	/**
	 * One listener per test instance; start registers it and tearDown unregisters it.
	 */
	private final Events events = new Events();
	/**
	 * Set by start; a test that releases the core itself clears it, so tearDown does not release
	 * twice.
	 */
	private boolean started;

	@Before
	public void setUp() throws Exception {
		Host.mountSdcard();
		host = Host.videoHost();
		Host.network(true, false);
		app = RuntimeEnvironment.getApplication();
	}

	private void start() {
		// Order matters: initialize first, then the app key, then the listener, so events from
		// later publishes are all caught.
		LYCore.initialize(app);
		LYCore.appKey("0123456789abcdef0123456789abcdef" + "game0001");
		LYCore.Sharer.registerListener(events);
		started = true;
	}

	@After
	public void tearDown() {
		// Restores parts mode (0) after publishesInBlocks and the resume test switch to block mode
		// (1).
		host.setUploadMode(0);
		if (started) {
			LYCore.Sharer.unRegisterListener(events);
			LYCore.release(app);
		}
	}

	/** A video of random bytes on the SD card. */
	private File video(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the name's hashCode gives the same bytes, and so the same MD5, on every
		// run, while different names keep their MD5 folders on the host apart.
		new Random(name.hashCode()).nextBytes(bytes);
		File file = new File(RecordConfig.DEFAULT_PATH + app.getPackageName(), name + ".mp4");
		// The per-package folder under DEFAULT_PATH may not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private void awaitStatus(String videoId, int status) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 s, then asserts, so a timeout fails showing
		// the last status.
		for (int i = 0; i < 300 && LYCore.Sharer.getVideoStatus(videoId) != status; i++) {
			Thread.sleep(100);
		}
		assertEquals(status, LYCore.Sharer.getVideoStatus(videoId));
	}

	/**
	 * The host's log keeps every request, so tests count a prefix before and after an action and
	 * compare the two.
	 */
	private int count(String request) {
		int n = 0;
		for (String r : host.requests()) {
			n += r.startsWith(request) ? 1 : 0;
		}
		return n;
	}

	private File hosted(String md5) {
		// The combined video the host keeps for an MD5; comparing its MD5 with the source proves
		// the upload was complete.
		return new File(host.videoFolder(md5), "video.mp4");
	}

	@Test
	public void anonymousPlayerLogsInAndCompletesTheAccount() throws Exception {
		// Counted before start, so the loop below waits for a sign-in request that initialize
		// made.
		int signIns = count("POST user/logon") + count("POST userapi/inser_user_uid");
		start();
		// the sign-in that initialize starts in the background ends first
		for (int i = 0; i < 100 && (User.getUser() == null
				|| count("POST user/logon") + count("POST userapi/inser_user_uid") == signIns); i++) {
			Thread.sleep(100);
		}
		// The extra pause lets the background sign-in finish storing the user after its request
		// shows up in the log.
		Thread.sleep(200);
		final User user = User.getUser();
		assertTrue(user.isAnonymous());
		final Authorizer authorizer = Authorizer.getInstance();

		// A wrong password raises AuthorizerException instead of returning null.
		assertThrows(AuthorizerException.class, () -> authorizer.login(user.getUsername(), "wrong"));
		// a 32-character password is taken as its MD5 already
		assertEquals(user.getId(), authorizer.login(user.getUsername(), user.getUserpwd()).getId());

		// The stored password is given as the old one and "secret" as the new one; afterwards the
		// user has a real name, is no longer anonymous and can log in with the new credentials.
		authorizer.replenishUserInfo(user.getId(), "player1", "Nick", "player1@mail", user.getUserpwd(), "secret");
		assertEquals("player1", User.getUser().getUsername());
		assertFalse(User.getUser().isAnonymous());
		assertEquals("Nick", authorizer.login("player1", "secret").getNickname());
		assertTrue(authorizer.checkLogin());
	}

	@Test
	public void publishesInPartsFromNothingToCompleted() throws Exception {
		start();
		// 100000 bytes in 32768-byte parts make 4 parts: three full ones and a last one of 100000
		// - 98304 = 1696 bytes.
		File video = video("parts", 100000);
		String md5 = MD5Utils.getFileMd5(video.getPath());
		// Metadata is keyed by the file's MD5, which is how it reaches the summary as level = 3.
		MetadataMap.getMap(app.getPackageName()).put(md5, Arrays.asList(new Metadata("level", 3)));

		LYCore.Sharer.publishVideo("video-a", video.getPath(), "My run", "fast");
		events.await("completed video-a", 30000);

		// "preparing" must be the very first event, followed by prepared (with a /v/ link),
		// started and progress, in that order.
		assertEquals(0, events.indexOf("preparing video-a"));
		assertTrue(events.indexOf("prepared video-a " + host.url() + "/v/") > 0);
		assertTrue(events.indexOf("started video-a") > events.indexOf("prepared video-a"));
		assertTrue(events.indexOf("progress video-a") > events.indexOf("started video-a"));
		assertEquals(md5, MD5Utils.getFileMd5(hosted(md5).getPath()));
		File[] xml = host.videoFolder(md5).listFiles((dir, name) -> name.endsWith(".xml"));
		String summary = new String(Files.readAllBytes(xml[0].toPath()), StandardCharsets.UTF_8);
		// The summary separates elements with CRLF, and its Category is the tail of the app key.
		assertTrue(summary, summary.contains("<Name>My run</Name>\r\n<Category>game0001</Category>"));
		assertTrue(summary, summary.contains("<name>level</name>\r\n<value>3</value>"));
		assertEquals(ShareType.FINISH.value(), LYCore.Sharer.getVideoStatus("video-a"));
		// An id that was never published reports UNKNOW.
		assertEquals(ShareType.UNKNOW.value(), LYCore.Sharer.getVideoStatus("video-none"));
		assertTrue(StatService.EVENTS.contains("youshixiu_upload_file:upload_success"));

		LYCore.release(app);
		started = false;
		// After release, status queries return -1.
		assertEquals(-1, LYCore.Sharer.getVideoStatus("video-a"));
	}

	@Test
	public void publishesInBlocks() throws Exception {
		host.setUploadMode(1);
		start();
		// With 4194304-byte blocks, 4500000 bytes make 2 blocks (4194304 + 305696); the 701
		// refusal resends the first block, so 3 mkblk requests are expected.
		File video = video("blocks", 4500000);
		String md5 = MD5Utils.getFileMd5(video.getPath());

		int blocks = count("POST mkblk/");
		// the first block's first bput is refused with 701: that block is sent again from its start
		host.failNext("bput/", 701);
		LYCore.Sharer.publishVideo("video-b", video.getPath(), "Blocks", "");
		events.await("completed video-b", 60000);

		assertTrue(events.indexOf("progress video-b") > events.indexOf("started video-b"));
		assertEquals(md5, MD5Utils.getFileMd5(hosted(md5).getPath()));
		assertEquals(blocks + 3, count("POST mkblk/"));
		assertEquals(1, count("POST uploadvideo/receive/md5key/" + md5));
		assertEquals(1, count("POST uploadvideo/updateStatus/md5key/" + md5));
		assertEquals(ShareType.FINISH.value(), LYCore.Sharer.getVideoStatus("video-b"));
		// The block record under ._qn_upload_cache, named by the MD5, is removed once the upload
		// completes.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "youshixiu/._qn_upload_cache/" + md5).exists());
	}

	@Test
	public void resumesABlockUploadFromItsRecord() throws Exception {
		host.setUploadMode(1);
		start();
		File video = video("resumed-blocks", 4500000);
		String md5 = MD5Utils.getFileMd5(video.getPath());
		// the first block reached the host before the game stopped
		byte[] first = Arrays.copyOf(Files.readAllBytes(video.toPath()), 4194304);
		Files.write(new File(host.blockFolder(), "earlier-4194304").toPath(), first);
		File record = new File(Environment.getExternalStorageDirectory(), "youshixiu/._qn_upload_cache/" + md5);
		record.getParentFile().mkdirs();
		// The record points block 0 at that stored block, so only the second block should need a
		// mkblk (blocks + 1 below).
		Files.write(record.toPath(), ("\n0,earlier-4194304,4194304," + host.url()).getBytes(StandardCharsets.UTF_8));

		int blocks = count("POST mkblk/");
		LYCore.Sharer.publishVideo("video-rb", video.getPath(), "Blocks", "");
		events.await("completed video-rb", 60000);

		assertEquals(blocks + 1, count("POST mkblk/"));
		assertEquals(md5, MD5Utils.getFileMd5(hosted(md5).getPath()));
		assertFalse(record.exists());
	}

	/** Part index of a video cut in 32 KB parts, held by the host as "4_index.tmp". */
	private void hostPart(String md5, byte[] video, int index) throws Exception {
		// Part index i covers bytes i*32768 up to the next multiple or the end of the file; for
		// 100000 bytes, part 3 covers 98304..99999.
		int from = index * 32768;
		Files.write(new File(host.videoFolder(md5), "4_" + index + ".tmp").toPath(),
				Arrays.copyOfRange(video, from, Math.min(from + 32768, video.length)));
	}

	@Test
	public void serverStatusDecidesWhatIsSent() throws Exception {
		start();
		// 1: the host holds the video already: its link is announced and nothing is uploaded
		File known = video("known", 50000);
		String knownMd5 = MD5Utils.getFileMd5(known.getPath());
		// A complete hosted copy makes the server report the video as held, so only the link is
		// fetched.
		Files.copy(known.toPath(), hosted(knownMd5).toPath());
		LYCore.Sharer.publishVideo("video-1", known.getPath(), "Known", "");
		awaitStatus("video-1", ShareType.FINISH.value());
		assertTrue(events.indexOf("prepared video-1 " + host.url() + "/v/") >= 0);
		// No "started" event means no upload began.
		assertEquals(-1, events.indexOf("started video-1"));

		// 2: parts 0 and 2 of 4 are held: only 1 and 3 are sent
		File half = video("half", 100000);
		String halfMd5 = MD5Utils.getFileMd5(half.getPath());
		byte[] halfBytes = Files.readAllBytes(half.toPath());
		hostPart(halfMd5, halfBytes, 0);
		hostPart(halfMd5, halfBytes, 2);
		int uploads = count("POST uploadvideo/upload");
		LYCore.Sharer.publishVideo("video-2", half.getPath(), "Half", "");
		events.await("completed video-2", 30000);
		// Exactly two uploads, for parts 1 and 3.
		assertEquals(uploads + 2, count("POST uploadvideo/upload"));
		assertEquals(halfMd5, MD5Utils.getFileMd5(hosted(halfMd5).getPath()));

		// 4: every part is held: only the combine is left
		File all = video("all-parts", 100000);
		String allMd5 = MD5Utils.getFileMd5(all.getPath());
		byte[] allBytes = Files.readAllBytes(all.toPath());
		for (int i = 0; i < 4; i++) {
			hostPart(allMd5, allBytes, i);
		}
		uploads = count("POST uploadvideo/upload");
		LYCore.Sharer.publishVideo("video-4", all.getPath(), "All", "");
		events.await("completed video-4", 30000);
		// No part is uploaded, yet progress reaches 99.0 before the combine completes the task.
		assertEquals(uploads, count("POST uploadvideo/upload"));
		assertTrue(events.events.contains("progress video-4 99.0"));
		assertEquals(allMd5, MD5Utils.getFileMd5(hosted(allMd5).getPath()));
	}

	@Test
	public void sharesThatCannotCompleteEndInAFailure() throws Exception {
		start();
		// the path id cannot be had: nothing more is sent under a bogus id
		File noId = video("no-path-id", 50000);
		// The file-id request fails with 500; the share must end with -2 and -100 and send no
		// further upload.
		host.failNext("uploadvideo/getfileid", 500);
		int xmls = count("POST uploadvideo/upload");
		LYCore.Sharer.publishVideo("video-n", noId.getPath(), "No id", "");
		events.await("failed video-n -100", 20000);
		assertTrue(events.events.contains("failed video-n -2"));
		assertEquals(xmls, count("POST uploadvideo/upload"));
		assertEquals(ShareType.ERROR.value(), LYCore.Sharer.getVideoStatus("video-n"));

		// 1: the host holds the video, but its link cannot be had: the share is not taken as done
		File known = video("known-no-link", 50000);
		Files.copy(known.toPath(), hosted(MD5Utils.getFileMd5(known.getPath())).toPath());
		// The link request fails, so the share ends with -1; the pause gives the status time to
		// settle, and it must be ERROR, not FINISH.
		host.failNext("uploadvideo/getshareurl", 500);
		LYCore.Sharer.publishVideo("video-k", known.getPath(), "Known", "");
		events.await("failed video-k -1", 20000);
		Thread.sleep(300);
		assertEquals(ShareType.ERROR.value(), LYCore.Sharer.getVideoStatus("video-k"));

		// an empty video has no part to send: the task still ends, refused at the combine
		File empty = video("empty", 0);
		LYCore.Sharer.publishVideo("video-e", empty.getPath(), "Empty", "");
		events.await("failed video-e -3", 20000);
	}

	@Test
	public void unfinishedUploadIsResumedAtInitialize() throws Exception {
		File video = video("unfinished", 70000);
		ShareFileInfo info = new ShareFileInfo();
		info.setVideoPath(video.getPath());
		info.setMD5(MD5Utils.getFileMd5(video.getPath()));
		info.setTitle("Unfinished");
		info.setStatus(ShareType.PROGRESS.value());
		// Stored as PROGRESS before start, so initialize picks this record up and uploads it
		// without any publish call.
		new DBShareMap(app.getPackageName()).insertOrUpdate("video-u", info);

		start();
		awaitStatus("video-u", ShareType.FINISH.value());
		assertNotNull(MD5Utils.getFileMd5(hosted(info.getMD5()).getPath()));
	}

	@Test
	public void netConfigIsDownloadedOnceThenReadFromTheCache() throws Exception {
		start();
		// The cache file for version v1.0.15 sits in the package folder.
		File cache = new File(RecordConfig.DEFAULT_PATH + File.separator + app.getPackageName(), ".o_v1.0.15");
		// the recorder asked for it when it was made: that download ends first
		for (int i = 0; i < 100 && !cache.exists(); i++) {
			Thread.sleep(100);
		}
		// Deleting the cache makes the next call download again.
		cache.delete();
		// a failed download leaves no cache, so the next call downloads again
		int asked = count("GET version/check");
		host.failNext("version/check", 500);
		// getNetConfig returns "" at once while it downloads in the background; the 500 must leave
		// no cache behind.
		assertEquals("", Recorder.getNetConfig("v1.0.15", "Pixel 9"));
		for (int i = 0; i < 100 && count("GET version/check") == asked; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertFalse(cache.exists());
		String list = "# online white list\nPixel 9\n";
		host.setWhiteList(list);

		assertEquals("", Recorder.getNetConfig("v1.0.15", "Pixel 9"));
		// Waits until the cache holds at least the whole list, then the same call is answered from
		// the cache.
		for (int i = 0; i < 100 && cache.length() < list.length(); i++) {
			Thread.sleep(100);
		}
		assertEquals(list, Recorder.getNetConfig("v1.0.15", "Pixel 9"));
		// The request path carries the engine, the version and the device type, with its space as
		// is.
		assertTrue(host.requests().toString(), host.requests().contains("GET version/check/engine/cocos2dx/version/v1.0.15/type/Pixel 9"));
	}
}
