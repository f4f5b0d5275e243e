package com.dordero.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dordero.stubs.videohost.VideoHostServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Android host's and the device's part, as the examples and tests under Robolectric need it:
 * the SD card, the network, the microphone, and the video host stand-in that the SDK is pointed at.
 */
public final class Host {

	private static VideoHostServer videoHost;

	private Host() {
	}

	public static void mountSdcard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Wi-Fi and mobile data, each connected or not; the active network is Wi-Fi before mobile. */
	public static void network(boolean wifi, boolean mobile) {
		NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
		connectivity.setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * Starts the video host stand-in on loopback, once for the run, and points the SDK at it as
	 * the SDK reads its host: host= in test.properties on the SD card, and the block-upload
	 * client's qiniu.upHost setting. Call before the SDK is first used.
	 */
	public static VideoHostServer videoHost() throws IOException {
		if (videoHost == null) {
			videoHost = new VideoHostServer(0, Files.createTempDirectory("videohost").toFile()).start();
			System.setProperty("qiniu.upHost", videoHost.url());
		}
		Files.write(new File(Environment.getExternalStorageDirectory(), "test.properties").toPath(),
				("host=" + videoHost.url() + "\n").getBytes(StandardCharsets.UTF_8));
		return videoHost;
	}

	/** A microphone giving 16-bit audio at 8 kHz. */
	public static void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				sleep(sizeInBytes * 1000L / 16000);
				return sizeInBytes;
			}
		});
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
