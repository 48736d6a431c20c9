/*
 * Plays one audio source at a time in a MediaPlayer, driven by broadcasts. InnerReceiver turns
 * PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE actions into calls to play, pause, stop, seekTo
 * and stopSelf. Results go back out as broadcasts: a play state (1 when prepared, 4 on
 * completion), the buffering percent, and the position once a second. A worker thread sends the
 * position while the player plays and otherwise waits on its own monitor. play, seekTo, onPrepared
 * and onDestroy wake it with notify.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service{

	private MediaPlayer player;
	private Thread workThread;
	/**
	 * Keeps the worker's outer loop running. It is cleared only in onDestroy.
	 */
	private boolean isLooper;
	/**
	 * True only after pause() actually paused a playing player. play(false) and seekTo check it to
	 * resume rather than reload.
	 */
	private boolean isPause;
	/**
	 * Latest buffering percent, 0 to 100. seekTo uses it to limit seeks, and it is reset to 0 for
	 * each new source.
	 */
	private int currentPercent;
	private String currentPath;
	private boolean needUpdate;
	private int totalDuration;
	/**
	 * Set from the "fromanaly" extra. When true, the duration and a start offset come from the
	 * intent instead of from the player.
	 */
	private boolean isFromAnaly;
	/**
	 * Offset in milliseconds that onPrepared seeks to before starting. It is used only when
	 * isFromAnaly is true.
	 */
	private int startMills;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void play(boolean newmedia){
		// Resuming needs both a prior pause and newmedia false. Otherwise the current path is
		// reloaded from the start.
		if(isPause && !newmedia){
			player.start();
		}else{
			try {
				player.reset();
				// An empty path returns right after reset, leaving isPause as it was and the
				// worker not woken.
				if(currentPath.equals("")) return;
				currentPercent=0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" are prepared asynchronously and started in onPrepared.
				// Any other path is prepared and started here, blocking the calling thread until
				// it is ready.
				if(currentPath.contains("http:")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Reported like an error from onError, as playState 4
				Intent intent = new Intent("com.solvito.ccbp.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}
		isPause=false;
		// The worker waits on its own Thread object, so notify must be called while holding that
		// same monitor.
		synchronized(workThread){
			try{
				workThread.notify();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void pause(){
		// Pausing when nothing is playing does nothing, so isPause stays false and a later
		// play(false) reloads instead of resuming.
		if(player.isPlaying()) {
			player.pause();
			isPause=true;
		}
	}
	
	public void stop(){
		// After stop the player needs a new prepare, which is why isPause is cleared so the next
		// play goes through reset.
		player.stop();
		isPause=false;
	}
	
	public void seekTo(int time){
		// Only seek within the part that is already buffered
		int bufferedEnd = totalDuration*currentPercent/100;
		int totalEnd = totalDuration;
		// With isFromAnaly the timeline includes the start offset. For example, totalDuration
		// 60000, startMills 30000 and 50% buffered give totalEnd 90000 and bufferedEnd 45000.
		if(isFromAnaly){
			bufferedEnd = (totalDuration+startMills)*currentPercent/100;
			totalEnd = totalDuration+startMills;
		}
		// A path without "http" counts as fully buffered, so only the total length limits the
		// seek.
		if (!currentPath.contains("http")) {
			bufferedEnd = totalEnd;
		}
		// For a 200000 ms stream at 40% buffered, bufferedEnd is 80000: a seek to 50000 goes
		// through, while a seek to 90000 is ignored.
		if (0 <= time && time < totalEnd && time < bufferedEnd) {
			player.seekTo(time);
			// A seek while paused also resumes playback and wakes the worker, so progress
			// broadcasts start again.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause=false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.ccbp.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});
		
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch(what){
					case MediaPlayer.MEDIA_ERROR_UNKNOWN: break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED: break;
				}
				// Returning false makes MediaPlayer call the completion listener, so an error also
				// ends in a playState 4 broadcast.
				return false;
			}
		});
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
					// With isFromAnaly the intent's duration is kept and playback begins at
					// startMills. Otherwise the duration is read from the prepared source.
					if(isFromAnaly) player.seekTo(startMills);
					else totalDuration = player.getDuration();
					player.start();
					synchronized (workThread) {
						try {
							workThread.notify();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				// playduration is added only when the player supplied it. In the isFromAnaly case
				// the sender already passed it in the PLAY intent.
				Intent intent = new Intent("com.solvito.ccbp.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly) {
					intent.putExtra("playduration", totalDuration);
				}
				MusicPlayService.this.sendBroadcast(intent);
			}
		});
		
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo's buffered limit before being forwarded as secondaryProgress.
				currentPercent = percent;
				Intent intent = new Intent("com.solvito.ccbp.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});
		
		needUpdate=true;
		isLooper=true;
		// Broadcasts the playback position every second while playing, then waits to be notified
		workThread=new Thread(){
			@Override
			public void run() {
				while(isLooper){
					// The position goes out about once a second. The inner loop ends when playback
					// stops or needUpdate is cleared, and the thread then blocks until notified.
					while(needUpdate && player.isPlaying()){
						Intent intent = new Intent("com.solvito.ccbp.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress", player.getCurrentPosition());
						MusicPlayService.this.sendBroadcast(intent);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Here "this" is the Thread subclass itself, the same object the other methods
					// lock and notify through workThread.
					synchronized(this){
						try {
							// A destroy that came while the loop slept has already notified.
							if (isLooper) this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		};
		workThread.start();
		
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.ccbp.tiku.action.PAUSE");
		filter.addAction("com.solvito.ccbp.tiku.action.STOP");
		filter.addAction("com.solvito.ccbp.tiku.action.PLAY");
		filter.addAction("com.solvito.ccbp.tiku.action.SEEKTO");
		filter.addAction("com.solvito.ccbp.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.ccbp.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.ccbp.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter,
				"com.solvito.custom.permission", null);
		currentPath="";
		totalDuration=0;
		isFromAnaly=false;
		startMills=0;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before notify, so the woken worker leaves both loops instead of
		// waiting again.
		isLooper=false;
		needUpdate=false;
		isPause=false;
		synchronized(workThread){
			try{
				workThread.notify();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	};
	
	private InnerReceiver receiver;
	
	private class InnerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.solvito.ccbp.tiku.action.PLAY".equals(action)){
				// newmedia defaults to true, so a PLAY intent without the extra loads the path it
				// carries.
				boolean newmedia=intent.getBooleanExtra("newmedia", true);
				if(newmedia) player.reset();
				if(newmedia){
					currentPath=intent.getStringExtra("newmediapath");
					isFromAnaly=intent.getBooleanExtra("fromanaly", false);
					// totalDuration and startMills keep their earlier values unless fromanaly is
					// true.
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newmedia);
				
			}else if("com.solvito.ccbp.tiku.action.PAUSE".equals(action)){
				pause();
			}
			else if("com.solvito.ccbp.tiku.action.STOP".equals(action)){
				stop();
			}
			else if("com.solvito.ccbp.tiku.action.SEEKTO".equals(action)){
				int progress=intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.ccbp.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Progress broadcasts stop at once. stopSelf then leads to onDestroy, which ends
				// the worker and releases the player.
				needUpdate = false;
				MusicPlayService.this.stopSelf();
			}
		}
		
	}

}
