/*
 * Runs recorded-video downloads in the background. Broadcasts from the app add, delete, begin or
 * stop downloads on a VodDownLoader, and the loader calls back into this service as each download
 * prepares, starts, progresses, stops, fails or finishes. Each lifecycle callback loads the
 * matching LiveVod row through DatabaseUtil, rewrites its status (and on finish its local path)
 * and saves it. Every command and callback ends in notifyData, which broadcasts a snapshot of the
 * loader's whole list. onBind returns null, so the service offers no binder.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {

	private static final String TAG = "DownloadService";

	/**
	 * Passed as the duration argument of the toasts shown in download.
	 */
	private final static int DURTIME = 2000;

	private IntentFilter filter;

	private LiveReceiver receiver;

	/**
	 * Set in onDLPrepare to the id of the download being prepared.
	 */
	private String currentVodId;

	private DatabaseUtil baseUtil;

	private VodDownLoader mVodDownLoader;

	/**
	 * Static, so the broadcast sequence number keeps counting across service instances within one
	 * process. notifyData sends the current value and then increments it.
	 */
	private static int index = 0;

	/**
	 * 接收数据
	 * 
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.v("LiveLoad", "action: " + action);

			// Adding goes through download(), which reports refusal codes by toast. The begin
			// branch below calls the loader directly and ignores its return value.
			if ("com.solvito.ccbp.tiku.live.vod.add".equals(action)) {

				String vodId = intent.getStringExtra("vodId");

				download(vodId);

			} else if ("com.solvito.ccbp.tiku.live.vod.delete".equals(action)) {

				// The ids to delete arrive as a string ArrayList under "vodlist".
				mVodDownLoader
						.delete(intent.getStringArrayListExtra("vodlist"));

				// notifyData checks its argument only for 5, which adds extra logging. Every value
				// sends the same broadcast.
				notifyData(1);

			} else if ("com.solvito.ccbp.tiku.live.vod.begin".equals(action)) {

				mVodDownLoader.download(intent.getStringExtra("vodId"));

				notifyData(2);

			} else if ("com.solvito.ccbp.tiku.live.vod.stop".equals(action)) {

				mVodDownLoader.stop(intent.getStringExtra("vodId"));

				notifyData(3);
			} else if ("com.solvito.ccbp.tiku.live.vod.notifylist.service"
					.equals(action)) {
				notifyData(4);
			}

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(LiveDownloadService.this);

		ChatResource.initChatResource(LiveDownloadService.this);
		// The service passes itself as the download listener, so the onDL* methods below receive
		// the loader's callbacks.
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);

		List<VodDownLoadEntity> downloadList = mVodDownLoader
				.getDownloadList();

		// Resume downloads that were started, queued or interrupted
		for (int i = 0; i < downloadList.size(); i++) {

			// Only entries in START, BEGIN, WAIT or DENY status are handed back to the loader. An
			// entry in any other status, such as FINISH, is left untouched.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {

				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		// The receiver is registered only after the loader exists, so no command can arrive while
		// mVodDownLoader is still null.
		receiver = new LiveReceiver();
		filter = new IntentFilter();

		filter.addAction("com.solvito.ccbp.tiku.live.vod.add");
		filter.addAction("com.solvito.ccbp.tiku.live.vod.delete");
		filter.addAction("com.solvito.ccbp.tiku.live.vod.begin");
		filter.addAction("com.solvito.ccbp.tiku.live.vod.stop");
		filter.addAction("com.solvito.ccbp.tiku.live.vod.notifylist.service");

		// Only senders holding "com.solvito.custom.permission" can deliver these actions.
		registerReceiver(receiver, filter,
				"com.solvito.custom.permission", null);

	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Each callback loads the row for the download id, sets the status to a loader status code
		// as text, saves it under the same id and broadcasts the list. The query result is used
		// without a null check, so a row must exist for every id the loader reports.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + "" + vodBean.status
				+ ", localPath= " + localPath);

	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// The percent argument is not used. The broadcast snapshot carries each entry's percent
		// read from the loader.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {

		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);

		currentVodId = downLoadId;

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// In the prepare step the status is written as the literal "100" rather than as a
		// VodDownLoadStatus code.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);

	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);

		vodBean.status = VodDownLoadStatus.START.getStatus() + "";

		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);

	}

	@Override
	public void onDLStop(String downLoadId) {

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left unchanged, and no broadcast is sent for
		// it.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);

		}

	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);

		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";

		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(10);

	}

	@Override
	public void onDestroy() {

		// The receiver is unregistered before the loader is released and cleared, so no later
		// command can reach a null loader.
		unregisterReceiver(receiver);

		mVodDownLoader.release();
		mVodDownLoader = null;

		super.onDestroy();
	}

	/**
	 * 点播文件下载
	 * 
	 * @param vodId
	 *            点播Id
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// Serialises the loader's download call with any other code that holds the service's
		// monitor.
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			// Return codes 1, 3, 4, 5 and 6 each show a short message. Any other code shows
			// nothing.
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	private void notifyData(int tag) {

		// The snapshot is rebuilt on each call from the loader's current list. An empty list still
		// sends a broadcast carrying an empty ArrayList.
		List<VodDownLoadEntity> downloadList = mVodDownLoader
				.getDownloadList();

		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();

		// For tag 5, sent from onDLFinish, the list size and each entry's name are logged before
		// the shared loop.
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());

			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload",
						"downloadList : " + downloadList.get(i).getNickName());
			}
		}

		for (int i = 0; i < downloadList.size(); i++) {

			VodDownEntity entity = new VodDownEntity();

			Log.e("LiveLoadDownload",
					"downloadList : " + downloadList.get(i).getNickName());

			// Only status, subject, percent, id and length are copied. Receivers therefore get
			// plain VodDownEntity objects, not the loader's own entities.
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();

			downlist.add(entity);

		}

		Intent intent = new Intent("com.solvito.ccbp.tiku.live.vod.notifyWTKlist");

		// The cast relies on ArrayList being Serializable. Receivers read the list back under
		// "vodentity", with flag always 0.
		intent.putExtra("vodentity", (Serializable) downlist);

		intent.putExtra("flag", 0);

		intent.putExtra("index", index++);

		sendBroadcast(intent);
	}

}
