/*
 * Stand-in for the live-class SDK's VOD downloader, which no registry serves: a small working
 * replacement of the members the app calls. The VOD server can't be had: a VOD id names the file
 * <address>/<id>, where <address> is the system property "vod.address" (a file: folder or an
 * http: server). Downloads run one at a time on the downloader's own thread into files named by
 * their ids in its folder, where its list is kept too.
 */
package com.gensee.download;

import static com.gensee.download.VodDownLoadStatus.*;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final Thread worker = new Thread(this::work);
	private VodDownLoadEntity current;
	private boolean autoNext, go, released;

	/** dir is the download folder; null takes the app's files folder. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir == null ? context.getFilesDir() : new File(dir));
	}

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
		listFile = new File(dir, "vod.list");
		try (BufferedReader r = new BufferedReader(new FileReader(listFile))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split("\t");
				list.add(new VodDownLoadEntity(f[0], Integer.parseInt(f[1]),
						Integer.parseInt(f[2]), Long.parseLong(f[3])));
			}
		} catch (IOException e) {
			// no list yet
		}
		worker.start();
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/**
	 * Queues the id: 0. Refused: 1 already queued or finished, 3 storage unusable, 4 no such
	 * VOD, 5 empty id, 6 no address set.
	 */
	public synchronized int download(String id) {
		String address = System.getProperty("vod.address");
		if (id == null || id.isEmpty()) return 5;
		if (address == null || address.isEmpty()) return 6;
		try {
			source(id).getInputStream().close();
		} catch (IOException e) {
			return 4;
		}
		if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) return 3;
		VodDownLoadEntity e = find(id);
		if (e != null && (e.queued || e.status == FINISH.getStatus())) return 1;
		if (e == null) list.add(e = new VodDownLoadEntity(id, 0, 0, 0));
		e.queued = true;
		go = true;
		setStatus(e, WAIT);
		notifyAll();
		return 0;
	}

	public void stop(String id) {
		boolean waiting;
		synchronized (this) {
			VodDownLoadEntity e = find(id);
			if (e == null || !e.queued) return;
			e.queued = false;
			waiting = e != current;
			if (waiting) setStatus(e, STOP);
		}
		if (waiting) listener.onDLStop(id);
	}

	public synchronized void delete(List<String> ids) {
		for (String id : ids) {
			VodDownLoadEntity e = find(id);
			if (e == null) continue;
			e.queued = false;
			list.remove(e);
			new File(dir, id).delete();
		}
		save();
	}

	/** Ends the downloader's thread; a running download stays START for the next instance. */
	public void release() {
		synchronized (this) {
			released = true;
			notifyAll();
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void work() {
		while (true) {
			synchronized (this) {
				while (!released && (current = next()) == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) return;
				setStatus(current, BEGIN);
			}
			fetch(current);
			synchronized (this) {
				current = null;
				go = autoNext;
			}
		}
	}

	private VodDownLoadEntity next() {
		if (go) for (VodDownLoadEntity e : list) if (e.queued) return e;
		return null;
	}

	private void fetch(VodDownLoadEntity e) {
		String id = e.getDownLoadId();
		File file = new File(dir, id);
		listener.onDLPrepare(id);
		try {
			URLConnection c = source(id);
			try (InputStream in = c.getInputStream();
					OutputStream out = new FileOutputStream(file, true)) {
				// a stopped download goes on where it ended
				long done = file.length();
				in.skipNBytes(done);
				e.length = c.getContentLengthLong();
				synchronized (this) {
					setStatus(e, START);
				}
				listener.onDLStart(id);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0 && running(e);) {
					out.write(buf, 0, n);
					done += n;
					int percent = e.length > 0 ? (int) (done * 100 / e.length) : 0;
					if (percent != e.percent) listener.onDLPosition(id, e.percent = percent);
				}
			}
		} catch (IOException ex) {
			synchronized (this) {
				e.queued = false;
				setStatus(e, FAILED);
			}
			listener.onDLError(id, 0);
			return;
		}
		boolean stopped;
		synchronized (this) {
			if (released || !list.contains(e)) return;
			stopped = !e.queued;
			e.queued = false;
			if (!stopped) e.percent = 100;
			setStatus(e, stopped ? STOP : FINISH);
		}
		if (stopped) listener.onDLStop(id);
		else listener.onDLFinish(id, file.getPath());
	}

	private synchronized boolean running(VodDownLoadEntity e) {
		return !released && e.queued;
	}

	private URLConnection source(String id) throws IOException {
		return new URL(System.getProperty("vod.address") + "/" + id).openConnection();
	}

	private VodDownLoadEntity find(String id) {
		for (VodDownLoadEntity e : list) if (e.getDownLoadId().equals(id)) return e;
		return null;
	}

	private void setStatus(VodDownLoadEntity e, VodDownLoadStatus status) {
		e.status = status.getStatus();
		save();
	}

	private void save() {
		try (PrintWriter w = new PrintWriter(listFile)) {
			for (VodDownLoadEntity e : list)
				w.println(e.getDownLoadId() + "\t" + e.status + "\t" + e.percent + "\t" + e.length);
		} catch (IOException e) {
			// the list stays in memory
		}
	}
}
