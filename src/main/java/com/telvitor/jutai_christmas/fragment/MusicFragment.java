/*
 * Plays songs from the SongDB list through MediaPlayer and keeps the title, artist, time labels
 * and seek bar in step, switching tracks by one of four circle modes. Playback is driven by mIndex
 * into songList, while a one-second TimerTask advances mTime itself and, once mTime passes the
 * seek bar maximum, picks the next song. play() stores the current song in SharedPreferences;
 * onResume and the play button read it back to restore the labels or rebuild a player. Each start
 * also starts RecordManager, and each stop or pause stops it, sometimes sending a light-control
 * message to connected devices through MainActivity.sTtcBle. Local broadcasts let other screens
 * change the song, open the song list or stop playback.
 */
package com.telvitor.jutai_christmas.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvitor.jutai_christmas.R;
import com.telvitor.jutai_christmas.constans.Actions;
import com.telvitor.jutai_christmas.constans.Constants;
import com.telvitor.jutai_christmas.constans.Msg;
import com.telvitor.jutai_christmas.db.SongDB;
import com.telvitor.jutai_christmas.dialog.MusicListDialog;
import com.telvitor.jutai_christmas.dialog.SongFormatErrorDialog;
import com.telvitor.jutai_christmas.entity.Song;
import com.telvitor.jutai_christmas.ui.MainActivity;
import com.telvitor.jutai_christmas.util.Logger;
import com.telvitor.jutai_christmas.util.MusicUtil;
import com.telvitor.jutai_christmas.util.RecordManager;
import com.telvitor.jutai_christmas.util.SharePreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MusicFragment extends Fragment implements View.OnClickListener {

	private TextView mTvSongName;
	private TextView mTvSingerName;
	private TextView mTvAllTime;
	private TextView mTvPlayTime;
	private SeekBar mSeekProgress;
	private ImageView mIvCover;
	private ImageView mIvMode;
	private ImageView ivPre;
	private ImageView ivNext;
	private ImageView mIvPlay;

	private Context mContext;

	/**
	 * Replaced wholesale by SongDB.queryAll() in onResume and after a deletion; mIndex is only
	 * meaningful against the list loaded last.
	 */
	private ArrayList<Song> songList = new ArrayList<>();

	// 当前播放时长
	private int mTime = 0;
	/**
	 * Gates the progress task: true while a song plays, false after stop, pause or end of song, so
	 * ticks in between do nothing.
	 */
	private boolean timerGo = true;
	/**
	 * seekTimer is one TimerTask instance, and a TimerTask can be scheduled only once, so this
	 * flag makes play() and the play button schedule it only on the first start.
	 */
	private boolean isFirst = true;
	// 当前播放歌曲的index值 (用于切换歌曲)
	private int mIndex;
	// 媒体播放器
	private MediaPlayer mPlayer = null;
	// 更新播放进度的定时器
	private final Timer mTimer = new Timer();
	// 是否拖动进度条
	private boolean seekbarStop = false;
	// 连接的设备类型
	private String mConnectDevcieType;
	/**
	 * Passed to Msg.control on pause and at the end of sequential play; onCreate sets it to 8 for
	 * the DEVICE_TYPE_EIGHT device type and to 2 otherwise.
	 */
	private int mMode;
	// 声音变灯光工具类
	private RecordManager mRecordManager;
	// 存放录音的目录
	private File mDir;
	// 销毁时是否正在播放
	private boolean isPlayingToStop = false;
	private boolean isGoOn = false;
	// 循环模式(列表循环/随机/单曲循环/顺序播放)
	private int circleMode = 0;

	/**
	 * Re-enables the previous, next and play buttons 200 ms after a tap; it is created lazily
	 * because a cancelled Timer cannot schedule again.
	 */
	private Timer mEnableTimer;

	private final String TAG = "MusicFragment";
	
	/**
	 * Actions handled by mLocalReceiver: "ChangeSong" and "OPEN_LIST" by literal name, plus the
	 * shared STOP_PLAY constant.
	 */
	private IntentFilter makeFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ChangeSong");
		filter.addAction("OPEN_LIST");
		filter.addAction(Actions.STOP_PLAY);
		return filter;
	}
	// 接收其他Activity 或者Fragment 发送的广播信息 -- > 注册广播
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "Index" extra falls back to 0, so a ChangeSong broadcast without it plays
			// the first song.
			int index = intent.getIntExtra("Index", 0);

			// 播放点击选中的状态 (播放 / 修改播放)
			if ("ChangeSong".equals(intent.getAction())) {
				if (mPlayer == null) {
					mIndex = index;
					play(index);
				} else {
					mIndex = index;
					// The old player must be released before play() replaces mPlayer; stop() also
					// resets mTime to 0, so the new song starts at the beginning.
					stop();
					play(index);
				}

				// 打开MusicListDialog
			} else if ("OPEN_LIST".equals(intent.getAction())) {
				MusicListDialog dialog = new MusicListDialog(getActivity());
				dialog.setOnMusicDeleteListener(new MusicListDialog.OnMusicDeleteListener() {
					@Override
					public void stopPlay() {
						//当前listData已经删除，更新songList
						SongDB db = new SongDB(getActivity());
						// After a deletion the saved path is looked up in the reloaded list; when
						// the path is the "null" sentinel nothing matches and mIndex keeps its old
						// value.
						songList = db.queryAll();
						db.close();
						String mPath = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_PATH, "null");
						for (int i = 0; i < songList.size(); i++) {
							if (mPath.equals(songList.get(i).getPath())) mIndex = i;
						}
						// The delete dialog is expected to set MUSIC_PATH to the "null" sentinel
						// when the playing song is removed. Any other deletion reloads songList
						// and moves mIndex to the playing song's new position.
						if (mPath.equals("null")) {
							mTvSongName.setText("");
							mTvSingerName.setText("");
							mTvPlayTime.setText(MusicUtil.formatTime(0));
							mTvAllTime.setText(MusicUtil.formatTime(0));
							if (mPlayer != null) {
								if (mPlayer.isPlaying()) {
									stop();
									//如果删除，歌单中还有歌曲(songList.size != 0)
									if (songList.size() != 0) {
										//正在播放的索引小于歌曲的数量，证明删除的是靠前的歌曲
										if (mIndex < songList.size()) {
											// Because songs after the deleted one move down by
											// one, the old mIndex now names the next song.
											// Example: A, B, C with B playing at 1, delete B, list
											// A, C, play(1) plays C; deleting C at 2 leaves size
											// 2, so play(0) is used.
											play(mIndex);
										} else {
											//证明删除的是最后一首在播放的歌曲,删除播放第一首
											play(0);
											mIndex = 0;
										}
									} else {
										//如果删除所有歌曲(songList.size() == 0),重置所有界面
										mTvSongName.setText("");
										mTvSingerName.setText("");
										mTvPlayTime.setText(MusicUtil.formatTime(0));
										mTvAllTime.setText(MusicUtil.formatTime(0));
										if (mPlayer != null) {
											stop();
										}
									}
								}
							}
						}
					}
				});
				dialog.show();
				
			} else if (Actions.STOP_PLAY.equals(intent.getAction())) {
				stop();
			}
		}
	};

	/**
	 * Runs on the Timer thread every 1000 ms and posts its work to the UI thread, because views
	 * and MediaPlayer are touched only there.
	 */
	private final TimerTask seekTimer = new TimerTask() {

		@Override
		public void run() {
			if (timerGo) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Shows the current value first and then adds one second, so mTime counts
						// ahead of the label by 1000 ms.
						mSeekProgress.setProgress(mTime);
						mTvPlayTime.setText(MusicUtil.formatTime(mTime));
						mTime += 1000;
						// The player loops on its own, so the end of a song is detected only here,
						// against the duration from the song list. Example: max 180500, labels run
						// 0 to 180000, then mTime becomes 181000 and the mode switch runs.
						if (mTime > mSeekProgress.getMax()) {
							// Cleared before switching so later ticks skip until play() sets it
							// again; in sequential mode it stays false and playback ends.
							timerGo = false;
							
							// 循环模式(列表循环/随机/单曲循环/顺序播放)
							switch (circleMode) {
								case 0:
									//列表循环
									if (mPlayer != null) {
										stop();
										// List loop wraps past the last index to 0; play() runs
										// before mIndex moves.
										if (mIndex + 1 <= songList.size() - 1) {
											play(mIndex + 1);
											mIndex += 1;
										} else {
											play(0);
											mIndex = 0;
										}
									}
									break;
								case 1:
									//随机
									if (mPlayer != null) {
										mTime = 0;
										stop();
										// 获取一个0 --> mList.size 当中的随机数
										mIndex = (int) (Math.random() * songList.size());
										// Math.random() is in [0, 1), so the index is 0 to size -
										// 1 and may repeat the song that just ended.
										play(mIndex);
									}
									break;
								case 2:
									//单曲循环
									if (mPlayer != null) {
										stop();
										play(mIndex);
									}
									break;
								case 3:
									//顺序播放
									if (mPlayer != null) {
										// Sequential mode does not advance: it stops, resets the
										// progress display to zero and sends a control message
										// with mMode and 100.
										mTime = 0;
										stop();
										mSeekProgress.setProgress(mTime);
										mTvPlayTime.setText(MusicUtil.formatTime(mTime));
										MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mMode, 100));
									}
									break;
							}

						}
					}
				});
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// mMode is fixed here from the stored device type and is not read again while the fragment
		// lives.
		if (SharePreferencesUtil.getConnectDeviceType(mContext).equals(Constants.DEVICE_TYPE_EIGHT)) {
			mMode = 8;
		} else {
			mMode = 2;
		}
		// 注册广播
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalReceiver, makeFilter());

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_music, container, false);
		initView(v);
		return v;
	}
	
	/**
	 * Only the previous, next and play buttons are affected; the mode and list buttons stay
	 * clickable.
	 */
	private void setAllEnabled(boolean isEnable) {
		ivPre.setEnabled(isEnable);
		ivNext.setEnabled(isEnable);
		mIvPlay.setEnabled(isEnable);
	}

	private void initView(View v) {
		mIvCover = v.findViewById(R.id.iv_music_cover);
		mIvMode = v.findViewById(R.id.iv_music_mode);
		ivPre = v.findViewById(R.id.iv_music_pre);
		ivNext = v.findViewById(R.id.iv_music_next);
		ImageView mIvList = v.findViewById(R.id.iv_music_list);
		mIvPlay = v.findViewById(R.id.iv_music_start);
		mIvPlay.setOnClickListener(this);
		mTvSongName = v.findViewById(R.id.tv_song_name);
		mTvSingerName = v.findViewById(R.id.tv_singer_name);
		mTvAllTime = v.findViewById(R.id.tv_all_time);
		mTvPlayTime = v.findViewById(R.id.tv_play_time);
		mSeekProgress = v.findViewById(R.id.seek_music);
		// 拖动进度条
		mSeekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mPlayer != null) {
					// A seek is done as pause then goOn: seekbarStop tells pause() not to send a
					// light command, and goOn() restarts the player at the new mTime.
					mTime = seekBar.getProgress();// 到指定位置
					seekbarStop = true;
					pause();
					goOn();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		mIvMode.setOnClickListener(this);
		ivPre.setOnClickListener(this);
		ivNext.setOnClickListener(this);
		mIvList.setOnClickListener(this);

		// The cache directory is kept across view recreation; RecordManager is handed a file named
		// "voice" inside it.
		if (mDir == null) {
			mDir = getActivity().getCacheDir();
		}
		if (!mDir.exists()) {
			mDir.mkdirs();
		}
		mRecordManager = new RecordManager(new File(mDir, "voice"), getActivity());

	}

	/**
	 * Expects mPlayer to be null or released and mTime set to the start position; callers run
	 * stop() or set mTime = 0 first.
	 */
	private void play(int position) {
		Log.e("MusicFragment", "play() - ddd " + System.currentTimeMillis());
		// MediaPlayer.create returns null when the file cannot be opened, which is the only
		// failure case handled here.
		mPlayer = MediaPlayer.create(getActivity(), Uri.parse(songList.get(position).getPath()));
		if (mPlayer != null) {
		} else {
			// 无法创建播放器时提示歌曲格式错误
			SongFormatErrorDialog dialog = new SongFormatErrorDialog(getActivity(),
					songList.get(position).getSong());
			dialog.setListener(new SongFormatErrorDialog.OnOkClickListener() {
				@Override
				public void ok() {
					// The dialog is not modal, so by the time OK is tapped the caller has already
					// moved mIndex to the failed song and this skips forward from it. Only list
					// loop and random skip; single repeat and sequential leave playback stopped,
					// and a one-song list does nothing.
					if (songList.size() > 1) {
						switch (circleMode) {
							case 0:
								// 列表循环
								mTime = 0;
								if (mIndex + 1 <= songList.size() - 1) {
									play(mIndex + 1);
									mIndex += 1;
								} else {
									play(0);
									mIndex = 0;
								}
								break;
							case 1:
								// 随机
								mTime = 0;
								stop();
								mIndex = (int) (Math.random() * songList.size());
								play(mIndex);
								break;
						}
					}
				}
			});
			dialog.show();
			return;
		}

		// SharedPreferences 保存当前播放歌曲信息
		SharePreferencesUtil.putValue(getActivity(), Constants.MUSIC_PATH, songList.get(position).getPath());
		// Saved so onResume and the play button can restore the song after the player or the
		// fragment is gone.
		SharePreferencesUtil.putValue(getActivity(), Constants.MUSIC_NAME, songList.get(position).getSong());
		SharePreferencesUtil.putValue(getActivity(), Constants.MUSIC_SINGER, songList.get(position).getSinger());
		SharePreferencesUtil.putValue(getActivity(), Constants.MUSIC_DURATION,
				songList.get(position).getDuration());
		SharePreferencesUtil.putValue(getActivity(), Constants.MUSIC_ALBUM, songList.get(position).getAlbum());
		// Looping keeps sound going past the end until the progress task notices mTime has passed
		// the duration.
		mPlayer.setLooping(true);// 循环播放

		mPlayer.start();
		// Seeking right after start resumes at mTime, which is 0 after stop() or the new position
		// after a drag.
		mPlayer.seekTo(mTime);

		mTvSongName.setText(songList.get(position).getSong());
		mTvSingerName.setText(songList.get(position).getSinger());
		mTvAllTime.setText(MusicUtil.formatTime(songList.get(position).getDuration()));
		mIvPlay.setImageResource(R.drawable.music_stop);
		// The seek bar maximum is the stored duration, which is also the end-of-song limit in
		// seekTimer.
		mSeekProgress.setMax(songList.get(position).getDuration());// 设置最大长度

		// 开始录音
		mRecordManager.startRecord();
		timerGo = true;

		// A later play() only sets timerGo, because the single scheduled task keeps running.
		if (isFirst) {
			// 定时器
			mTimer.schedule(seekTimer, 0, 1000);
			isFirst = false;
		}

		Log.e("MusicFragment", "play() - eee " + System.currentTimeMillis());
	}

	/**
	 * Safe to call again after a stop, since it returns at once when mPlayer is null.
	 */
	private void stop() {
		if (mPlayer == null)
			return;
		Log.e("MusicFragment", "stop() - aaa " + System.currentTimeMillis());
		mPlayer.stop();
		mPlayer.reset();
		// After release the instance cannot be reused, so mPlayer is cleared and a new one must
		// come from MediaPlayer.create.
		mPlayer.release();
		mPlayer = null;
		Log.e("MusicFragment", "stop() - bbb " + System.currentTimeMillis());
		mIvPlay.setImageResource(R.drawable.music_start);
		if (mRecordManager != null) {
			// 退出时正在播放，则发出灯光控制命令
			if (isPlayingToStop) {
				// isPlayingToStop is set only in onDestroy, so this branch sends the last recorded
				// level with the stored LIGHT_MODE (default 1) when the fragment is destroyed
				// during playback.
				int db = mRecordManager.getDb();
				mRecordManager.stopRecord();

				int mode = SharePreferencesUtil.getValue(mContext, Constants.LIGHT_MODE, 1);
				MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mode, 100, db));
			} else {
				mRecordManager.stopRecord();
			}
		}
		// Resetting mTime here is why every stop-then-play sequence starts the next song at zero.
		mTime = 0;
		timerGo = false;
		Log.e("MusicFragment", "stop() - ccc " + System.currentTimeMillis());
	}

	/**
	 * Requires a non-null mPlayer; callers check this before calling.
	 */
	private void pause() {
		Log.e(TAG, "### pause()");
		mPlayer.pause();
		mIvPlay.setImageResource(R.drawable.music_start);
		if (mRecordManager != null) {
			// A user pause sends the current recorded level with mMode to the devices; a pause
			// from a seek-bar drag only stops recording, because goOn follows at once.
			if (!seekbarStop) {
				int db = mRecordManager.getDb();
				mRecordManager.stopRecord();
				MainActivity.sTtcBle.sendToConnectedDevices(Msg.control(mMode, 100, db));
			} else {
				// The flag covers one pause only, so the next user pause sends its light command
				// again.
				seekbarStop = false;
				mRecordManager.stopRecord();
			}
		}
		timerGo = false;
	}

	/**
	 * Resumes from mTime as tracked by the progress task, not from the player's own position.
	 */
	private void goOn() {
		mPlayer.start();
		mPlayer.seekTo(mTime);
		mIvPlay.setImageResource(R.drawable.music_stop);
		mRecordManager.startRecord();
		timerGo = true;
	}

	/**
	 * Tapping previous, next or play disables those buttons for 200 ms so rapid taps cannot start
	 * several stop and play cycles at once.
	 */
	private void startEnableTimer() {
		if (mEnableTimer == null) {
			mEnableTimer = new Timer();
		}
		setAllEnabled(false);
		mEnableTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setAllEnabled(true);
					}
				});
			}
		}, 200);
	}

	/**
	 * Called before startEnableTimer on each tap, so every tap drops the pending re-enable and
	 * starts a fresh 200 ms window.
	 */
	private void cancelEnableTimer() {
		if (mEnableTimer != null) {
			mEnableTimer.cancel();
			mEnableTimer = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			//打开音乐选择界面
			case R.id.iv_music_list:
				final MusicListDialog dialog = new MusicListDialog(getActivity());
				//在Fragment界面删除音乐就用 listener
				dialog.setOnMusicDeleteListener(new MusicListDialog.OnMusicDeleteListener() {
					@Override
					public void stopPlay() {
						//当前listData已经删除，更新songList
						SongDB db = new SongDB(getActivity());
						songList = db.queryAll();
						db.close();
						// Same deletion handling as the OPEN_LIST broadcast: reload the list,
						// relocate mIndex by saved path, and when the "null" sentinel shows the
						// playing song was removed, restart at the shifted index.
						String mPath = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_PATH, "null");
						for (int i = 0; i < songList.size(); i++) {
							if (mPath.equals(songList.get(i).getPath())) mIndex = i;
						}
						Logger.e(TAG, "Fragment --> delete  -- stopPlay");
						if (mPath.equals("null")) {
							Logger.e(TAG, "Fragment --> delete  -- stopPlay true");
							mTvSongName.setText("");
							mTvSingerName.setText("");
							mTvPlayTime.setText(MusicUtil.formatTime(0));
							mTvAllTime.setText(MusicUtil.formatTime(0));
							if (mPlayer != null) {
								if (mPlayer.isPlaying()) {
									stop();
									//如果删除，歌单中还有歌曲(songList.size != 0)
									if (songList.size() != 0) {
										//正在播放的索引小于歌曲的数量，证明删除的是靠前的歌曲
										if (mIndex < songList.size()) {
											play(mIndex);
										} else {
											//证明删除的是最后一首在播放的歌曲,删除播放第一首
											play(0);
											mIndex = 0;
										}
									} else {
										// 如果删除所有歌曲(songList.size() == 0),重置所有界面
										mTvSongName.setText("");
										mTvSingerName.setText("");
										mTvPlayTime.setText(MusicUtil.formatTime(0));
										mTvAllTime.setText(MusicUtil.formatTime(0));
										if (mPlayer != null) {
											stop();
										}
									}
								}
							}
						}
					}
				});
				dialog.show();
				break;
	
			// Each tap moves to the next mode in the order 0, 1, 2, 3 and back to 0, with a
			// matching icon.
			case R.id.iv_music_mode:
				// 循环模式(列表循环/随机/单曲循环/顺序播放)
				switch (circleMode) {
					case 3:
						mIvMode.setImageResource(R.drawable.music_moshi2);
						circleMode = 0;
						break;
					case 0:
						mIvMode.setImageResource(R.drawable.music_moshi1);
						circleMode = 1;
						break;
					case 1:
						mIvMode.setImageResource(R.drawable.music_moshi3);
						circleMode = 2;
						break;
					case 2:
						mIvMode.setImageResource(R.drawable.music_moshi4);
						circleMode = 3;
						break;
				}
				break;
	
			case R.id.iv_music_pre:
				cancelEnableTimer();
				startEnableTimer();
				// Previous does nothing until a player exists; list loop and sequential both wrap
				// from index 0 to the last song.
				switch (circleMode) {
					case 0:
						// 列表循环
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop();
								// Example with 5 songs: mIndex 0 fails the check, so play(4) runs
								// and mIndex becomes 4.
								if (mIndex - 1 >= 0) {
									play(mIndex - 1);
									mIndex -= 1;
								} else {
									play(songList.size() - 1);
									mIndex = songList.size() - 1;
								}
		
							}
						}
						break;
					case 1:
						// 随机
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop();
								mIndex = (int) (Math.random() * songList.size());
								play(mIndex);
							}
						}
						break;
					case 2:
						// 单曲循环
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop();
								play(mIndex);
							}
						}
						break;
					case 3:
						// 顺序播放
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop();
								if (mIndex - 1 >= 0) {
									play(mIndex - 1);
									mIndex -= 1;
								} else {
									play(songList.size() - 1);
									mIndex = songList.size() - 1;
								}
							}
						}
						break;
				}
				break;
	
			case R.id.iv_music_next:
				cancelEnableTimer();
				startEnableTimer();
				// Next mirrors previous: index + 1 with a wrap to 0 in list loop and sequential, a
				// random index in random mode, and the same index in single repeat.
				switch (circleMode) {
					case 0:
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop(); // 停止音乐 --> 然后再选择循环模式
								// Example with 5 songs: mIndex 4 gives 5 <= 4 false, so play(0)
								// runs and mIndex becomes 0.
								if (mIndex + 1 <= songList.size() - 1) {
									play(mIndex + 1);
									mIndex += 1;
								} else {
									play(0);
									mIndex = 0;
								}
							}
						}
						break;
					case 1:
						// 随机
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop();
								mIndex = (int) (Math.random() * songList.size());
								play(mIndex);
							}
						}
						break;
					case 2:
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop(); // 停止音乐 --> 然后再选择循环模式
								play(mIndex);
							}
						}
						break;
					case 3:
						// 顺序播放
						if (mPlayer != null) {
							if (songList.size() > 0) {
								mTime = 0;
								stop();
								if (mIndex + 1 <= songList.size() - 1) {
									play(mIndex + 1);
									mIndex += 1;
								} else {
									play(0);
									mIndex = 0;
								}
		
							}
						}
						break;
				}
				break;
	
			case R.id.iv_music_start:
				cancelEnableTimer();
				startEnableTimer();
				// With a live player the button toggles pause and resume, but only while the list
				// is non-empty and a saved path exists.
				if (mPlayer != null) {
					if (songList.size() > 0
							&& !SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_PATH, "null")
							.equals("null")) {
						if (mPlayer.isPlaying()) {
							pause();
						} else {
							goOn();
	
						}
					}
				} else {
					// With no player, the last saved song is rebuilt from SharedPreferences rather
					// than from songList, so mIndex is whatever onResume found for that path.
					String mPath = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_PATH, "null");
					String mFileName = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_NAME, "null");
					String mSinger = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_SINGER, "null");
					int duration = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_DURATION, 0);
					SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_ALBUM, "null");
					if (!mPath.equals("null")) {
						mPlayer = MediaPlayer.create(getActivity(), Uri.parse(mPath));
						if (mPlayer != null) {
						} else {
							// 无法创建播放器时提示歌曲格式错误
							SongFormatErrorDialog errorDialog = new SongFormatErrorDialog(getActivity(), mFileName);
							errorDialog.setListener(new SongFormatErrorDialog.OnOkClickListener() {
								@Override
								public void ok() {
									if (songList.size() > 1) {
										switch (circleMode) {
											case 0:
												// 列表循环
												mTime = 0;
												if (mIndex + 1 <= songList.size() - 1) {
													play(mIndex + 1);
													mIndex += 1;
												} else {
													play(0);
													mIndex = 0;
												}
												break;
											case 1:
												// 随机
												mTime = 0;
												stop();
												mIndex = (int) (Math.random() * songList.size());
												play(mIndex);
												break;
										}
									}
								}
							});
							errorDialog.show();
							return;
						}
						mPlayer.setLooping(true);// 循环播放
						Log.w(TAG, "### before start");
						// Unlike play(), no seekTo is done, so playback starts at the beginning
						// while mTime holds whatever value stop() or the start left.
						mPlayer.start();
						Log.e(TAG, "### after start");
						mIvPlay.setImageResource(R.drawable.music_stop);
	
						// 开始录音
						mRecordManager.startRecord();
	
						mTvSongName.setText(mFileName);
						mTvSingerName.setText(mSinger);
						mTvAllTime.setText(MusicUtil.formatTime(duration));
						mSeekProgress.setMax(duration);// 设置最大长度
	
						timerGo = true;
	
						if (isFirst) {
							// 定时器
							mTimer.schedule(seekTimer, 0, 1000);
							isFirst = false;
						}
					}
				}
				break;
		}
	
	}
	
	/**
	 * Reloads the song list each time the fragment returns and restores the labels of the saved
	 * song, so later track changes index into the current database contents.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.e(TAG, "onResume");

		SongDB db = new SongDB(getActivity());
		songList = db.queryAll();
		db.close();
		
		String mPath = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_PATH, "null");
		String mFileName = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_NAME, "null");
		String mSinger = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_SINGER, "null");
		int duration = SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_DURATION, 0);
		SharePreferencesUtil.getValue(getActivity(), Constants.MUSIC_ALBUM, "null");
		// When no song was saved, the labels keep their layout values and mIndex is not changed.
		if (!mPath.equals("null")) {
		 	mTvSongName.setText(mFileName);
			mTvSingerName.setText(mSinger);
			mTvAllTime.setText(MusicUtil.formatTime(duration));
		 	
			// 音乐 -- > fragment ---- > MusicList  (播放的时候使用到它的下标)
			
			for(int i = 0; i < songList.size(); i++){
				if(mPath.equals(songList.get(i).getPath())){
					mIndex = i;
					// Returning at the first match leaves mIndex on the first entry with this
					// path.
					return;
				}
			}
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Pauses when the fragment stops being the visible page; the null check covers calls made
		// before any player exists.
		if(!isVisibleToUser){
			if(mPlayer!=null&&mPlayer.isPlaying()){
				pause();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			// Captured before stop() so stop() can tell that music was playing and send the final
			// light command.
			isPlayingToStop = mPlayer.isPlaying();
			stop();
		}
		// Cancels the progress task and the pending re-enable so that neither touches views
		// after destroy.
		mTimer.cancel();
		cancelEnableTimer();
		// Unregistered here to match the registration in onCreate, so broadcasts no longer reach a
		// destroyed fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalReceiver);
	}

}
