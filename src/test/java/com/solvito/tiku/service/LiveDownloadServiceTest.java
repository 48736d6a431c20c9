/*
 * Drives the download service through broadcasts. send inserts the VOD's row and sends an action
 * under the live.vod prefix. Results are read from the row's status and from the list broadcasts
 * kept in lists. Ids name files under the vod.address property, which create points at a temporary
 * folder and serveSlowly repoints at a local HTTP server. Downloads run off the main thread, so
 * await polls while idling the looper.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String V = "com.solvito.ccbp.tiku.live.vod.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	private final List<Intent> lists = new ArrayList<Intent>();
	private ServiceController<LiveDownloadService> controller;
	private HttpServer server;

	@Before
	public void create() throws Exception {
		// Id v1 then names the file written below, which holds hello.
		System.setProperty("vod.address", "file:" + tmp.getRoot());
		Files.writeString(tmp.newFile("v1").toPath(), "hello");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(V + "notifyWTKlist"));
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void destroy() {
		if (controller != null) controller.destroy();
		if (server != null) server.stop(0);
		System.clearProperty("vod.address");
	}

	/** Serves 50 bytes, one every 40 ms, so that a download stays running for two seconds. */
	private void serveSlowly() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The default executor runs one exchange at a time, so a second id's existence check would
		// wait the whole 2 s behind a running download.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", x -> {
			// Declaring all 50 bytes up front gives the downloader a length for its percent.
			x.sendResponseHeaders(200, 50);
			try (OutputStream out = x.getResponseBody()) {
				for (int i = 0; i < 50; i++) {
					out.write('a');
					out.flush();
					Thread.sleep(40);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		System.setProperty("vod.address", "http://localhost:" + server.getAddress().getPort());
	}

	private void send(String action, String vodId) {
		// DatabaseUtil only updates, so the row must exist; insert or ignore keeps one that is
		// already there.
		db.getWritableDatabase().execSQL("insert or ignore into livevod (vodId, status) values (?, '')",
				new Object[] { vodId });
		app.sendBroadcast(new Intent(V + action).putExtra("vodId", vodId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String vodId) {
		return db.queryByVodId(vodId).status;
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void await(String vodId, VodDownLoadStatus s) throws InterruptedException {
		// The status column holds the state number as text, so FINISH is compared as "4".
		await(() -> (s.getStatus() + "").equals(status(vodId)));
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		// lists.get(-1) throws while no list has arrived, so this is read only after one has.
		return (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
	}

	@Test
	public void addDownloadsTheVod() throws Exception {
		send("add", "v1");
		await("v1", VodDownLoadStatus.FINISH);
		assertEquals("hello", Files.readString(new File(db.queryByVodId("v1").localPath).toPath()));
		// The list broadcast can trail the status column, so 100 percent is awaited on its own.
		await(() -> lastList().get(0).getnPercent == 100);
		assertEquals("v1", lastList().get(0).getDownloadId);
		// Every list must carry flag 0, and index must grow strictly from one list to the next.
		for (int i = 0; i < lists.size(); i++) {
			assertEquals(0, lists.get(i).getIntExtra("flag", -1));
			if (i > 0) assertTrue(lists.get(i).getIntExtra("index", 0) > lists.get(i - 1).getIntExtra("index", 0));
		}
	}

	@Test
	public void refusalsShowTheirToasts() {
		// Each refusal shows its own toast: an empty id, an id with no file, a second add of v1
		// while queued or finished, and no address set.
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "none");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		send("add", "v1");
		send("add", "v1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		System.clearProperty("vod.address");
		send("add", "v2");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopThenBeginGoesOn() throws Exception {
		serveSlowly();
		// Downloads run one at a time, so s2 waits while s1 streams.
		send("add", "s1");
		send("add", "s2");
		await("s1", VodDownLoadStatus.START);
		send("stop", "s1");
		send("stop", "s2");
		await("s1", VodDownLoadStatus.STOP);
		// s2 was stopped before it ever started, so its status must stay the empty string that
		// send inserted.
		assertEquals("", status("s2"));
		send("begin", "s1");
		await("s1", VodDownLoadStatus.FINISH);
		// A length of exactly 50 shows that s1 went on from where it stopped rather than writing
		// bytes again.
		assertEquals(50, new File(db.queryByVodId("s1").localPath).length());
	}

	@Test
	public void deleteDropsTheDownloadAndItsFile() throws Exception {
		send("add", "v1");
		await("v1", VodDownLoadStatus.FINISH);
		File file = new File(db.queryByVodId("v1").localPath);
		// delete takes its ids as the string list extra vodlist, not the vodId extra.
		app.sendBroadcast(new Intent(V + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("v1"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertTrue(lastList().isEmpty());
	}

	@Test
	public void notifyListBroadcastsTheList() {
		send("notifylist.service", null);
		assertEquals(1, lists.size());
		assertTrue(lastList().isEmpty());
	}

	@Test
	public void failedDownloadIsMarkedFailed() throws Exception {
		// A folder named v1 sits where the download would write its file, so the download must end
		// FAILED.
		new File(app.getFilesDir(), "v1").mkdirs();
		send("add", "v1");
		await("v1", VodDownLoadStatus.FAILED);
		await(() -> lastList().get(0).getnStatus == VodDownLoadStatus.FAILED.getStatus());
	}

	@Test
	public void newServiceResumesRunningDownloadsOnly() throws Exception {
		serveSlowly();
		send("add", "s1");
		send("add", "s2");
		send("stop", "s2");
		await("s1", VodDownLoadStatus.START);
		// A new service must carry the running s1 to FINISH while s2 stays STOP. Entries keep the
		// order they were added, so s2 is at index 1.
		controller.destroy();
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		await("s1", VodDownLoadStatus.FINISH);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(1).getnStatus);
	}

	@Test
	public void destroyUnregisters() {
		controller.destroy();
		controller = null;
		send("notifylist.service", null);
		assertTrue(lists.isEmpty());
	}
}
