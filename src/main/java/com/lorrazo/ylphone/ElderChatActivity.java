/*
 * Runs a video call: it fetches configuration from the app server, uses a decoded value from it to
 * create an RTC engine, joins the channel named by the launching intent, and shows local and
 * remote video either as a grid or as one main view with a strip of small views. Engine callbacks
 * arrive off the UI thread and are forwarded with runOnUiThread, mostly through postEvent into
 * handleEvent, which switches on integer event codes. The uid-keyed map videoViews is the state
 * every layout method reads, and layoutMode records the layout last applied. From 15 seconds after
 * creation, a timer polls the server every 3 seconds and ends the call once the server's two-step
 * check confirms it.
 */
package com.lorrazo.ylphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

import io.agora.propeller.b;
import io.agora.propeller.ui.RtlLinearLayoutManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.video.VideoCanvas;
import io.agora.videocall.GridVideoViewContainer;
import io.agora.videocall.c;
import io.agora.videocall.d;
import io.agora.videocall.h;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint suppression covers the Integer-keyed HashMaps below, which lint would otherwise flag in
 * favour of SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class ElderChatActivity extends Activity {
	private AudioManager audioManager;
	private GridVideoViewContainer videoContainer;
	private RecyclerView smallVideoContainer;
	private String channelName;
	RtcEngine engine;
	/**
	 * Keyed by uid; key 0 holds the local preview surface until onJoinChannelSuccess2 moves it to
	 * the assigned uid. Because the values are soft references, a surface may be cleared under
	 * memory pressure.
	 */
	private HashMap<Integer, SoftReference<SurfaceView>> videoViews = new HashMap<>();
	private ImageView speakerButton;
	/**
	 * Local microphone mute state, flipped by onVoiceMuteClicked and applied again once the join
	 * succeeds.
	 */
	private boolean muted = false;
	private c smallVideoAdapter;
	/**
	 * Stays 0 until onJoinChannelSuccess stores the uid the engine assigned.
	 */
	private int localUid = 0;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * Filled by loadConfigAndJoin before initChannel runs, and passed to RtcEngineEx.create.
	 */
	private String token = "";
	BroadcastReceiver hallOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

    /**
     * A DIAL broadcast switches audio off the speakerphone and onto Bluetooth SCO, which also
     * resets the speaker icon.
     */
    BroadcastReceiver dialReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toggleSpeaker(false);
        }
    };


    /**
     * Sends the hang-up request with the encoded channel name. Only when the server answers does
     * it leave, stop the timer and finish; on an error or a cancel it shows a toast and the
     * activity stays open.
     */
    public void hangUp(){
        CtUrlDataLoader loader = new CtUrlDataLoader();
        loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent(){
            @Override
            public void onDataLoaded(CtDataLoader ctrl) {
                try {
                    // If the config fetch never succeeded, engine is null and this throws, so the
                    // catch lets the teardown steps below still run.
                    engine.leaveChannel();
                }
                catch (Exception ex) {
                }

                unregisterCallReceivers();

                // Cancelling here stops any further status poll from starting a second teardown.
                callTimer.cancel();
                callTimerTask.cancel();

                if (engine != null) engine.leaveChannel();
                // Passing false stops the preview, so the null surface is never used.
                ElderChatActivity.this.setupLocalPreview(false,null,0);
                videoViews.clear();
                UserApp.getInstance().setCityInfo("phone", (Object) "");
                ElderChatActivity.this.finish();
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showShortToast("获取数据操作错误");
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }
        });
        loader.showProgress=false;
        loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711259&itemId=1&" + "addparam_sbbz" + "=" + encodeQueryValue(channelName);
        loader.cacheExpireTm=0;
        loader.init(this, 1);
        loader.loadData();
    }
	/**
	 * Set to 0 by switchToGridLayout and to 1 by showMainVideo; the click handler,
	 * updateVideoState, handleEvent and removeRemoteVideo branch on it.
	 */
	public int layoutMode = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elderchat);

		speakerButton = (ImageView)findViewById(R.id.speak);

		audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
		// The fetch is asynchronous, so engine stays null and videoViews stays empty until the
		// config arrives; the mute button returns early on the empty map.
		loadConfigAndJoin();


		IntentFilter hall_off_filter = new IntentFilter();
		hall_off_filter.addAction("qizi.intent.action.HALL_OFF");
		registerReceiver(hallOffReceiver, hall_off_filter);

        IntentFilter dialFilter = new IntentFilter();
        dialFilter.addAction("qizi.intent.action.DIAL");
        registerReceiver(dialReceiver, dialFilter);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the lock is held
		// without a timeout until onDestroy releases it.
		wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK| PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
		wakeLock.acquire();

        UserApp.getInstance().setCityInfo("callphone", (Object) "");
        UserApp.getInstance().setCityInfo("callphoneing", (Object) "true");
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The icon stands in for the speaker state: toggleSpeaker shows btn_tel while the
				// speaker is on and btn_speaker while it is off. A click picks the opposite state,
				// and an icon matching neither does nothing.
				if(speakerButton.getDrawable().getCurrent().getConstantState()
						.equals(getResources().getDrawable(R.drawable.btn_speaker).getConstantState())) {
					toggleSpeaker(true);
				}
				else if(speakerButton.getDrawable().getCurrent().getConstantState()
						.equals(getResources().getDrawable(R.mipmap.btn_tel).getConstantState())) {
					toggleSpeaker(false);
				}
			}
		});
        // The first poll runs after 15000 ms and then every 3000 ms on the timer thread; a
        // TimerTask can be scheduled only once, so this runs once per activity.
        callTimer.schedule(callTimerTask,15000,3000);
	}

	/**
	 * Runs only after the config arrives. The engine must exist before the local surface is bound,
	 * the preview started and the channel joined; without the intent extra the channel name falls
	 * back to a fixed default.
	 */
	private void initChannel(){
        channelName = getIntent().getStringExtra("ecHANEL");
		if (channelName == null) {
			channelName = "MeetingRoom12";
		}
		initEngine();
		configureEngine();
		videoContainer = (GridVideoViewContainer) findViewById(R.id.grid_video_view_container);
		videoContainer.setItemEventHandler(new h() {
			@Override
			public void a(View view, Object item) {
				// With fewer than two views there is nothing to switch between, so the click is
				// ignored.
				if (videoViews.size() < 2) {
					return;
				}

				b user = (b) item;
				// An item value of 0 is replaced by localUid, so a click on the local tile still
				// resolves to the assigned uid.
				int uid = (user.a == 0) ? localUid : user.a;
				if (layoutMode == 0  && videoViews.size() != 1) {
					showMainVideo(uid);
				} else {
					switchToGridLayout();
				}
			}
		});

		SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
		engine.setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0));
		// The local surface stays in normal z-order; in addRemoteVideo only surfaces added outside
		// the first grid render raise theirs.
		surface.setZOrderOnTop(false);
		surface.setZOrderMediaOverlay(false);

		// The local surface is stored under key 0 until the join callback supplies the real uid.
		videoViews.put(0, new SoftReference<>(surface));
		videoContainer.a(getApplicationContext(), 0, videoViews);
		setupLocalPreview(true,surface,0);

		// joinChannel passes uid 0, so the engine picks the uid and reports it in
		// onJoinChannelSuccess.
		joinChannel(channelName);

		TextView textChannelName = (TextView) findViewById(R.id.channel_name);
		textChannelName.setText(channelName);
	}

	/**
	 * Reads the saved index, defaulting to 2. An index above the last valid index of the
	 * referenced array is replaced by 2 and saved; for example, with an array of length 7, a
	 * stored 9 is greater than 6 and becomes 2.
	 */
	private int getVideoProfileIndex() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		int profileIndex = pref.getInt("pref_profile_index", 2);

		if (profileIndex > io.agora.a.a.a_2.a.length - 1) {
			profileIndex = 2;

			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("pref_profile_index", profileIndex);
			editor.apply();
		}

		return profileIndex;
	}

	public void onCustomizedFunctionClicked(View view) {
		onSwitchCameraClicked();
	}

	private void onSwitchCameraClicked() {
		// The null check covers a click that comes before the config has been fetched.
		if (engine != null) engine.switchCamera();
	}

	public void onEndCallClicked(View view) {
		endCall();
	}

	@Override
	public void onBackPressed() {
		// Default back handling runs first, then the same server hang-up as the end-call button.
		super.onBackPressed();

		endCall();
	}

	private void endCall() {
        hangUp();
	}

	/**
	 * Sends a one-entry status map: 1 when muted, 0 otherwise. In mode 1, the entry read from
	 * videoContainer.a(0) decides whether the main container or the small adapter receives it.
	 */
	private void updateVideoState(int peerUid, boolean muted) {
		HashMap<Integer, Integer> status = new HashMap<>();
		status.put(peerUid, muted ? 1 : 0);

		if (layoutMode == 0) {
			videoContainer.a(videoViews, peerUid, status, null);
		} else if (layoutMode == 1) {
			b user = videoContainer.a(0);
			if (user.a == peerUid) {
				videoContainer.a(videoViews, peerUid, status, null);
			} else {
				smallVideoAdapter.a(videoViews, user.a, status, null);
			}
		}
	}

	/**
	 * With no views, the engine may not exist yet, so the click is ignored. A blue multiply tint
	 * marks the muted state.
	 */
	public void onVoiceMuteClicked(View view) {
		if (videoViews.size() == 0) {
			return;
		}

		muted = !muted;
		engine.muteLocalAudioStream(muted);

		ImageView iv = (ImageView) view;
		if (muted) {
			iv.setColorFilter(getResources().getColor(R.color.agora_blue), PorterDuff.Mode.MULTIPLY);
		} else {
			iv.clearColorFilter();
		}
	}

	public void onFirstRemoteVideoDecoded2(int uid, int width, int height, int elapsed) {
		addRemoteVideo(uid);
	}

	/**
	 * Adds the surface on the UI thread, and skips a finishing activity or a uid already in the
	 * map, so a repeated first-frame callback adds nothing.
	 */
	private void addRemoteVideo(final int uid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || videoViews.containsKey(uid))
					return;

				SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
				videoViews.put(uid, new SoftReference<>(surface));

				// isFirstOneRender is false when the map holds exactly two views after the add.
				// For example, local plus the first remote gives size 2: smallVideoAdapter is
				// still null, so the remote uid becomes the main view. A third view in mode 0
				// gives size 3 and goes back to the grid.
				boolean isFirstOneRender = layoutMode == 0 && videoViews.size() != 2;
				surface.setZOrderOnTop(isFirstOneRender ? false : true);
				surface.setZOrderMediaOverlay(isFirstOneRender ? false : true);
				engine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
				if (isFirstOneRender) {
					switchToGridLayout();
				} else {
					// Once the strip exists, the uid from smallVideoAdapter.a() stays as the main
					// view instead of the newcomer.
					int mainUid = smallVideoAdapter == null ? uid : smallVideoAdapter.a();
					showMainVideo(mainUid);
				}
			}
		});
	}

    public void onJoinChannelSuccess2(String channel, final int uid, int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;

                // Moves the placeholder under key 0 to the assigned uid; if key 0 is already gone,
                // nothing is applied.
                SoftReference<SurfaceView> msr = videoViews.remove(0);
                if (msr != null) {
                    videoViews.put(uid, msr);

                    engine.muteLocalAudioStream(muted);
					engine.setEnableSpeakerphone(true);
                }
            }
        });
	}

	public void onUserOffline2(int uid, int reason) {
		removeRemoteVideo(uid);
	}

	/**
	 * Hands the event to handleEvent on the UI thread and drops it once the activity is finishing.
	 */
	public void postEvent(final int event, final Object... args) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				handleEvent(event, args);
			}
		});
	}

	/**
	 * Engine callbacks run off the UI thread. Codes posted here: 9 error, 8 volumes, 10 remote
	 * stats, 6 video mute, 3 stream data, 13 connection state. Codes 3 and 9 match no case in
	 * handleEvent.
	 */
	IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
		@Override
		public void onWarning(int warn) {

		}

		@Override
		public void onError(int err) {
			postEvent(9, err, RtcEngine.getErrorDescription(err));
		}

		@Override
		public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

			// Stored on the engine thread before the UI-thread rekey in onJoinChannelSuccess2
			// reads it.
			localUid = uid;
			Log.d("test", "mUid:::"+localUid);
			onJoinChannelSuccess2(channel, uid, elapsed);
		}

		@Override
		public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {

		}

		@Override
		public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
			if (speakers == null) {
				return;
			}

			postEvent(8, (Object) speakers);
		}

		@Override
		public void onRemoteVideoStats(final RemoteVideoStats stats) {
			postEvent(10, stats);
		}

		@Override
		public void onUserOffline(int uid, int reason) {
			onUserOffline2(uid, reason);
		}

		@Override
		public void onUserMuteVideo(int uid, boolean muted) {
			postEvent(6, uid, muted);
		}

		@Override
		public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
			onFirstRemoteVideoDecoded2(uid, width, height, elapsed);
		}

		@Override
		public void onStreamMessage(int uid, int streamId, byte[] data) {
			postEvent(3, uid, data);
		}

		@Override
		public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
			// Masking with 0xFFFFFFFFL prints the uid as unsigned 32-bit, so -1 shows as
			// 4294967295.
			postEvent(9, error, "on stream msg error " + (uid & 0xFFFFFFFFL) + " " + missed + " " + cached);
		}

		@Override
		public void onConnectionLost() {
			// A lost or an interrupted connection both post state 3, which shows the no-network
			// toast.
			postEvent(13, 3);
		}

		@Override
		public void onConnectionInterrupted() {
			postEvent(13, 3);
		}
	};

	private void handleEvent(int event, Object... args) {
		switch (event) {
			case 6: {
				updateVideoState((int) args[0], (boolean) args[1]);
				break;
			}
			// Status 2 marks muted, and the update is applied against localUid, only in mode 0.
			case 7: {
				int peerUid = (int) args[0];
				boolean muted = (boolean) args[1];
				if (layoutMode == 0) {
					HashMap<Integer, Integer> status = new HashMap<>();
					status.put(peerUid, muted ? 2 : 0);

					videoContainer.a(videoViews, localUid, status, null);
				}
				break;
			}
			case 8: {
				IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) args[0];

				// && binds tighter than ||, so this returns either when the only entry has uid 0
				// or when the layout is not mode 0.
				if (infos.length == 1 && infos[0].uid==0 || layoutMode != 0)
					return;

				HashMap<Integer, Integer> volume = new HashMap<>();

				for (IRtcEngineEventHandler.AudioVolumeInfo each : infos) {
					int uid = each.uid;
					int vol = each.volume;

					// Entries with uid 0 are left out of the volume map.
					if (uid == 0) continue;
					volume.put(uid, vol);
				}
				videoContainer.a(videoViews, localUid, null, volume);
				break;
			}
			case 10: {
				IRtcEngineEventHandler.RemoteVideoStats stats = (IRtcEngineEventHandler.RemoteVideoStats) args[0];

				// When the flag io.agora.propeller.a_2.e is set and mode is 0, it pushes the
				// remote stats, then local figures taken from the resource arrays at the saved
				// profile index.
				if (io.agora.propeller.a_2.e) {
					if (layoutMode == 0) {
						videoContainer.a(stats.uid, new io.agora.propeller.c(stats.width, stats.height, stats.delay, stats.receivedFrameRate, stats.receivedBitrate));

						int uid = localUid;

						int index = getVideoProfileIndex();

						String size = getResources().getStringArray(R.array.string_array_resolutions)[index];
						String fps = getResources().getStringArray(R.array.string_array_frame_rate)[index];
						String bitrate = getResources().getStringArray(R.array.string_array_bit_rate)[index];

						// Splits a "WxH" string and puts the larger side in width; for example,
						// "480x640" gives width 640 and height 480.
						String[] sizes = size.split("x");
						int x = Integer.valueOf(sizes[0]);
						int y = Integer.valueOf(sizes[1]);
						int width = x > y ? x : y;
						int height = x > y ? y : x;
						int frameRate = Integer.valueOf(fps);
						int rate = Integer.valueOf(bitrate);

						videoContainer.a(uid, new io.agora.propeller.c(width, height, 0, frameRate, rate));
					}
				} else {
					videoContainer.a();
				}
				break;
			}
			case 13: {
				int state = (int) args[0];
				if (state == 3) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_no_network_connection), Toast.LENGTH_LONG).show();
				}

				break;
			}
		}
	}

	/**
	 * Returns if the uid was not in the map. If mode is 0, the removed uid was the main one, or
	 * fewer than two views remain, it goes back to the grid, first resetting the strip around
	 * localUid when fewer than two remain. Otherwise the current main view stays.
	 */
	private void removeRemoteVideo(int uid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

                if(videoViews.remove(uid)==null){
                    return;
                }
                // -1 is used while no strip adapter exists.
                int mainUid = -1;
				if (smallVideoAdapter != null)
                    mainUid = smallVideoAdapter.a();
				if(layoutMode==0||uid==mainUid||videoViews.size()<2){
					if (videoViews.size()<2)
						setupSmallVideoView(localUid);
					switchToGridLayout();
				}else{
					showMainVideo(mainUid);
				}
			}
		});
	}

	/**
	 * Hides the strip, hands the whole map to the container, and records mode 0.
	 */
	private void switchToGridLayout() {
		if (smallVideoContainer != null) {
			smallVideoContainer.setVisibility(View.GONE);
		}
		videoContainer.a(getApplicationContext(), 0, videoViews);
		layoutMode = 0;
	}

	/**
	 * Builds a one-entry map for the main container; if the uid is missing, its value is null.
	 */
	private void showMainVideo(int uid) {
		HashMap<Integer, SoftReference<SurfaceView>> extra = new HashMap<>(1);
		extra.put(uid, videoViews.get(uid));

		videoContainer.a(getApplicationContext(), uid, extra);

		setupSmallVideoView(uid);
		layoutMode = 1;
	}

	/**
	 * The adapter is built once, and its item click returns to the grid. Later calls refresh it
	 * through b(localUid) and a(...). The RTL layout manager is used only when exactly two views
	 * exist.
	 */
	private void setupSmallVideoView(int bigOne) {
		boolean needFirstRender = (videoViews.size() == 2);

		smallVideoContainer = (RecyclerView) findViewById(R.id.small_video_view_container);
		boolean firstMake = false;
		if (smallVideoAdapter == null) {
			firstMake = true;
			smallVideoAdapter = new c(this, localUid, bigOne, videoViews, new h() {
				@Override
				public void a(View view, Object item) {
					switchToGridLayout();
				}
			});
			smallVideoAdapter.setHasStableIds(true);
			smallVideoContainer.addItemDecoration(new d());
			smallVideoContainer.setAdapter(smallVideoAdapter);
		}

		smallVideoContainer.setHasFixedSize(true);

		if (needFirstRender) {
			smallVideoContainer.setLayoutManager(new RtlLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		} else {
			smallVideoContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		}

		smallVideoContainer.setDrawingCacheEnabled(true);
		smallVideoContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

		if (!firstMake) {
			smallVideoAdapter.b(localUid);
			smallVideoAdapter.a(videoViews, bigOne, null, null);
		}

		smallVideoContainer.setVisibility(View.VISIBLE);
	}

    /**
     * Runs the same cleanup as the hang-up paths; a second Timer.cancel has no effect, and
     * unregisterCallReceivers skips receivers already nulled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserApp.getInstance().setCityInfo("callphoneing", (Object) "false");
        callTimer.cancel();
        callTimerTask.cancel();
        unregisterCallReceivers();
        if (engine != null) {
            // destroy is static and releases the engine instance; nulling the field keeps later
            // checks from using it.
            RtcEngine.destroy();
            engine = null;
        }
        wakeLock.release();
    }

    /** Unregisters the hang-up and dial receivers of onCreate, each once (hang-up and destroy both call this). */
    private void unregisterCallReceivers() {
        if (hallOffReceiver != null) {
            unregisterReceiver(hallOffReceiver);
            hallOffReceiver = null;
        }
        if (dialReceiver != null) {
            unregisterReceiver(dialReceiver);
            dialReceiver = null;
        }
    }

	/**
	 * Creates the engine once, with the fetched token. Volume indication fires every 200 ms with
	 * smoothing 3, and the SDK log is written under the package folder on external storage.
	 */
	private void initEngine() {
		if (engine == null) {
			engine = RtcEngineEx.create(this, token, engineEventHandler);
			engine.setChannelProfile(0);
			engine.enableVideo();
			engine.enableAudioVolumeIndication(200, 3);
			String logFile = Environment.getExternalStorageDirectory() + File.separator + getPackageName() + "/log/agora-rtc.log";
			engine.setParameters(String.format(Locale.US, "{\"rtc.log_file\":\"%s\"}", logFile));
		}
	}

	/**
	 * Encryption is set only when the key extra is non-empty; the mode extra is used if present,
	 * otherwise "AES-128-XTS".
	 */
	private void configureEngine() {
		engine.enableVideo();
		engine.setVideoProfile(30, false);

		String encryptionKey = getIntent().getStringExtra("xdL_encr_key_");

		String mode = getIntent().getStringExtra("tOK_edsx_Mode");

		if (!TextUtils.isEmpty(encryptionKey)) {
			engine.setEncryptionSecret(encryptionKey);

			if (!TextUtils.isEmpty(mode)) {
				engine.setEncryptionMode(mode);
			} else {
				engine.setEncryptionMode("AES-128-XTS");
			}
		}
	}

	private void joinChannel(String channelName) {
		engine.joinChannel(null, channelName, "", 0);
	}

	/**
	 * The true branch assumes engine is set, as it is in initChannel; the false branch only stops
	 * the preview.
	 */
	public final void setupLocalPreview(boolean flag,SurfaceView local,int uid) {
		if (flag) {
			engine.setupLocalVideo(new VideoCanvas(local, VideoCanvas.RENDER_MODE_HIDDEN, uid));
			engine.startPreview();
		} else if (engine != null) {
			engine.stopPreview();
		}
	}

	/**
	 * Speaker on: Bluetooth SCO is turned off first. Speaker off: the in-call mode is set and SCO
	 * is started. The icon set here is what the click handler compares.
	 */
	private void toggleSpeaker(boolean enabled) {
		if (enabled) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			audioManager.setSpeakerphoneOn(true);
			speakerButton.setImageResource(R.mipmap.btn_tel);
		} else {
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
			speakerButton.setImageResource(R.drawable.btn_speaker);
		}
	}

	/**
	 * Only a result code of "0" proceeds: the APPID field is read, decoded and stored in token
	 * before initChannel. Any other outcome shows a toast, and the engine is never created.
	 */
	public void loadConfigAndJoin(){
        final CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader ctrl) {
                if(ctrl.resultCode.equals("0")){
                    token = DataUtils.toStr(ctrl.dataMap.get("APPID"));
                    token = com.lorrazo.ba.util.StringCodec.decode(token);
                    initChannel();
                } else UserApp.showShortToast("获取数据操作错误");

            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showShortToast("获取数据操作错误");
            }

            @Override
            public void onDataCanceled() {

            }
        });
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?isWM=1&cvId=711185&itemId=1";
        dataLoader.needVerifyCode = true;
        dataLoader.cacheExpireTm=0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Built during construction on the main thread, so its messages are handled there; message 1
     * runs checkCallStatus.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    checkCallStatus();
                    break;
            }
        }
    };

    Timer callTimer = new Timer();
    TimerTask callTimerTask = new TimerTask() {
        @Override
        public void run() {
            // The timer thread only posts a message, so the network request is started from the
            // main thread.
            Message uiMessage = new Message();
            uiMessage.what =1;
            uiHandler.sendMessage(uiMessage);
        }
    };



    /**
     * When ISTHZ converts to 0, endCallIfConfirmed makes the second request; a failing request
     * shows a toast on every 3-second poll.
     */
    public void checkCallStatus(){
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctrl) {
                if(DataUtils.toInt(ctrl.dataMap.get("ISTHZ"))==0)
                    endCallIfConfirmed();
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showShortToast("获取数据操作错误");
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }
        });

        dataLoader.showProgress=false;
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711261&itemId=1&" + "addparam_sbbz" + "=" + encodeQueryValue(channelName);
        dataLoader.cacheExpireTm=0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * Unlike hangUp, it tears down only when the result code converts to 0, and it leaves
     * unregistering the receivers to onDestroy.
     */
    public void endCallIfConfirmed(){
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader ctrl) {
                if(DataUtils.toInt(ctrl.resultCode)==0){
                    try {
                        engine.leaveChannel();
                    }
                    catch (Exception ex) {
                    }
                    callTimer.cancel();
                    callTimerTask.cancel();
                    if (engine != null) engine.leaveChannel();
                    ElderChatActivity.this.setupLocalPreview(false,null,0);
                    videoViews.clear();
                    UserApp.getInstance().setCityInfo("phone", (Object) "");
                    ElderChatActivity.this.finish();
                }
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String errMsg) {
                UserApp.showShortToast("获取数据操作错误");
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("获取数据操作中止");
            }
        });
        dataLoader.showProgress=false;
        dataLoader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=711260&itemId=1&" + "addparam_sbbz" + "=" + encodeQueryValue(channelName);
        dataLoader.cacheExpireTm=0;
        dataLoader.init(this, 1);
        dataLoader.loadData();
    }

    /**
     * String.valueOf turns null into "null", and a value like "Room A&B" becomes "Room+A%26B".
     * UTF-8 is always supported, so the checked exception is only rethrown as unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
