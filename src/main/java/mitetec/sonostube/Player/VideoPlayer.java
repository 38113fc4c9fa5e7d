/*
 * Plays a progressive HTTP stream from a Uri in a TextureView inside a FrameLayout, driving an
 * ExoPlayer SimpleExoPlayer and forwarding its events to a VideoCallback. onFinishInflate creates
 * the player and texture, and prepare() starts loading only once a surface, a source and a player
 * all exist; setSource, onSurfaceTextureAvailable and onFinishInflate each try it, and whichever
 * meets the conditions last begins loading. mIsStartPrepare marks a prepare in flight, and
 * mIsPrepared is set when onPlayerStateChanged sees READY, which gates most callbacks and polls.
 * Three Handlers repost Runnables to poll progress, buffered position and actual playback. Texture
 * and video sizes meet in adjustAspectRatio, which fits the picture through the texture transform.
 */
package mitetec.sonostube.Player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

@SuppressWarnings("all")
public class VideoPlayer extends FrameLayout implements
        IUserMethods,TextureView.SurfaceTextureListener,Player.EventListener, VideoListener {

    /**
     * Repost periods in milliseconds for the progress, buffer and catch-play runnables.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 100; //100ms
    private static final int GET_BUFFER_INTERVAL = 1000; //1000ms
    private static final int CATCH_PLAY_INTERVAL = 100; //100ms

    /**
     * True from prepareAsync until READY is accepted as prepared; it blocks a second
     * player.prepare, and stop and reset clear it.
     */
    private boolean mIsStartPrepare = false;
    /**
     * Set only in onPlayerStateChanged; progress reports, buffer reports, mute and onImmediatePlay
     * all wait for it.
     */
    private boolean mIsPrepared;
    private Uri mSource;
    private VideoCallback mCallback;
    private SimpleExoPlayer mPlayer;

    private int mTextureWidth;
    private int mTextureHeight;
    private int mPlayerWidth;
    private int mPlayerHeight;
    private TextureView mTextureView;
    private Context mContext;
    /**
     * When false at the first READY, onPlayerStateChanged flips it to true instead of marking the
     * player prepared, so onPrepared waits for the next READY report.
     */
    private boolean mAutoplay = false;
    private boolean mSurfaceAvailable;
    private Surface mSurface;
    /**
     * Built with the no-argument constructor, so each Handler runs its runnables on the looper of
     * the thread that constructs the view.
     */
    private Handler hUpdateProgress = new Handler();
    private Handler hGetBuffer = new Handler();
    private Handler hCatchPlay = new Handler();
    private DataSource.Factory mMediaDataSourceFactory;

    /**
     * Reports the position while prepared, but it keeps rescheduling itself even when not
     * prepared, until pause, stop or release removes it.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            if (mIsPrepared && mCallback != null) {
                mCallback.onVideoProgressUpdate(getCurrentPosition());
            }
            if (hUpdateProgress != null) {
                // Removing before reposting keeps at most one pending copy, even if start() has
                // already posted another.
                hUpdateProgress.removeCallbacks(mUpdateProgress);
                hUpdateProgress.postDelayed(this, UPDATE_PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * Reports the buffered position every second once loading starts; toggleBufferGetting(false)
     * and release() remove it.
     */
    private final Runnable mGetBuffer = new Runnable() {
        @Override
        public void run() {
            // This only reports the buffered position once; the scheduling is done by the lines
            // below.
            toggleBufferGetting(true);
            if (hGetBuffer != null) {
                hGetBuffer.removeCallbacks(mGetBuffer);
                hGetBuffer.postDelayed(this, GET_BUFFER_INTERVAL);
            }
        }
    };

    /**
     * Polls every 100 ms until the player is prepared and actually playing (play-when-ready and
     * READY), then stops reposting.
     */
    private final Runnable mCatchPlay = new Runnable() {
        @Override
        public void run() {
            if (!mIsPrepared || hCatchPlay == null || !isPlaying()) {
                if (hCatchPlay != null) {
                    hCatchPlay.removeCallbacks(mCatchPlay);
                    hCatchPlay.postDelayed(this, CATCH_PLAY_INTERVAL);
                }
            } else {
                // Playback is turned off once it is confirmed. This bypasses pause(), so onPaused
                // is not called and the progress poll keeps running.
                togglePlay(false);
                if (mCallback != null) {
                    mCallback.onPlaybackReady();
                }
            }
        }
    };

    /*
     * Start User methods.
     */

    public VideoPlayer(Context context) {
        super(context);
        init(context,null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void setSource(@NonNull Uri source, boolean autoplay) {
        // A previous source means the player may already be loaded; stop() clears both prepare
        // flags so the new source can be prepared.
        boolean hadSource = mSource != null;
        if (hadSource) {
            stop();
        }

        mSource = source;
        mAutoplay = autoplay;

        // Without a player (before onFinishInflate) the source is only stored, and the prepare()
        // in onFinishInflate picks it up.
        if (mPlayer != null) {
            if (hadSource) {
                // A replacement source goes straight to setSourceInternal, skipping prepare()'s
                // surface check; the player already holds the surface from the first prepare.
                sourceChanged();
            } else {
                prepare();
            }
        }
    }

    @Override
    public void setCallback(@NonNull VideoCallback callback) {
        mCallback = callback;
    }

    @Override
    @CheckResult
    public boolean isPrepared() {
        return mPlayer != null && mIsPrepared;
    }

    @Override
    @CheckResult
    public boolean isPlaying() {
        // Play-when-ready alone is not enough: while buffering the state is not READY, so this
        // returns false.
        return mPlayer != null && mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Override
    @CheckResult
    public long getDuration() {
        // Each getter returns -1 when there is no player, which happens before onFinishInflate and
        // after release, so callers must handle the negative value.
        if (mPlayer == null) return -1L;
        return mPlayer.getDuration();
    }

    @Override
    @CheckResult
    public long getCurrentPosition() {
        if (mPlayer == null) return -1L;
        return mPlayer.getCurrentPosition();
    }

    @Override
    @CheckResult
    public long getBufferedPosition() {
        if (mPlayer == null) return -1L;
        return mPlayer.getBufferedPosition();
    }

    @Override
    public void start(boolean catchPlay) {
        if (mPlayer == null) {
            return;
        }

        // Play-when-ready is set first; if the player is not READY yet, playback begins once it
        // is.
        togglePlay(true);

        // With catchPlay, onStarted is never called; mCatchPlay fires onPlaybackReady instead,
        // once playback is confirmed.
        if (catchPlay) {
            if (hCatchPlay != null) {
                hCatchPlay.removeCallbacks(mCatchPlay);
                hCatchPlay.post(mCatchPlay);
            }
        } else {
            if (mCallback != null) {
                mCallback.onStarted();
            }
        }

        // The progress poll is restarted on both paths; its reports stay silent until mIsPrepared
        // is set.
        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
            hUpdateProgress.post(mUpdateProgress);
        }
    }

    @Override
    public void seekTo(long millis) {
        if (mPlayer == null) return;
        mPlayer.seekTo(millis);
    }

    @Override
    public void setSpeed(float speed) {
        if (mPlayer == null) return;
        // A speed of 1.0 is normal rate, and 2.0 plays twice as fast.
        PlaybackParameters params = new PlaybackParameters(speed);
        mPlayer.setPlaybackParameters(params);
    }

    @Override
    public void mute() {
        // Before preparation this call does nothing.
        if (mPlayer != null && mIsPrepared) {
            mPlayer.setVolume(0);
        }
    }

    @Override
    public void pause() {
        // No-op only when already paused: a pause during buffering turns play-when-ready off,
        // so playback does not start once the buffer is full.
        if (mPlayer == null || !mPlayer.getPlayWhenReady()) {
            return;
        }

        togglePlay(false);

        if (mCallback != null) {
            mCallback.onPaused();
        }

        // Cancelling the catch-play poll keeps onPlaybackReady from firing after the user has
        // paused.
        if (hCatchPlay != null) {
            hCatchPlay.removeCallbacks(mCatchPlay);
        }

        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
        }
    }

    @Override
    public void stop() {
        if (mPlayer == null) return;

        mPlayer.stop();
        // With both flags cleared, prepare and prepareAsync can run again. The buffer poll is not
        // removed here, but toggleBufferGetting reports nothing while mIsPrepared is false.
        mIsStartPrepare = false;
        mIsPrepared = false;

        if (hCatchPlay != null) {
            hCatchPlay.removeCallbacks(mCatchPlay);
        }

        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
        }
    }

    @Override
    public void reset() {
        if (mPlayer == null) return;
        // setSourceInternal calls this before every prepare, so a new source starts at 0 with
        // play-when-ready off, and the cleared mIsStartPrepare lets prepareAsync go ahead.
        mIsStartPrepare = false;
        mIsPrepared = false;
        mPlayer.seekTo(0);
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void release() {
        mIsPrepared = false;

        if (mPlayer != null) {
            // Nulling the player makes every null-checked method a no-op from here on; in this
            // class only onFinishInflate creates a player.
            mPlayer.release();
            mPlayer = null;
        }

        if (hCatchPlay != null) {
            hCatchPlay.removeCallbacks(mCatchPlay);
        }

        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
        }

        if (hGetBuffer != null) {
            hGetBuffer.removeCallbacks(mGetBuffer);
        }
    }

    /*
     * TextureView listeners
     */

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // This size, and each later one from onSurfaceTextureSizeChanged, is what
        // onVideoSizeChanged scales against.
        mTextureWidth = width;
        mTextureHeight = height;
        mSurfaceAvailable = true;
        // The Surface wrapping the texture is kept so that prepare() can hand it to the player.
        mSurface = new Surface(surfaceTexture);
        // A prepared player, such as one whose surface was destroyed and recreated, only needs the
        // new surface reattached; otherwise the arrival of a surface may be the last condition
        // prepare() was waiting for.
        if (mIsPrepared) {
            if (mPlayer != null) {
                mPlayer.setVideoSurface(mSurface);
            }
        } else {
            prepare();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        mTextureWidth = width;
        mTextureHeight = height;
        // Refits the picture with the new texture size and the last video size from
        // onVideoSizeChanged.
        adjustAspectRatio(width, height, mPlayerWidth, mPlayerHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mPlayer != null) {
            // The player is detached before the Surface is released, so it does not keep drawing
            // into a released Surface.
            mPlayer.setVideoSurface(null);
        }
        mSurfaceAvailable = false;
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        // The view releases the SurfaceTexture, which nothing here uses any more.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /*
     * ExoPlayer Listeners
     */

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Loading started, so the buffer poll is (re)started, and removing first avoids a
        // duplicate.
        if (isLoading) {
            if (hGetBuffer != null) {
                hGetBuffer.removeCallbacks(mGetBuffer);
                hGetBuffer.post(mGetBuffer);
            }
        } else {
            // Loading has stopped; this signals onImmediatePlay only when prepared and does not
            // stop the buffer poll.
            if (mCallback != null && mIsPrepared) {
                mCallback.onImmediatePlay(this);
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Example with autoplay false: the first READY sets mAutoplay to true and leaves
        // mIsStartPrepare set; the next READY report, such as the one after start() turns on
        // play-when-ready, marks the player prepared and calls onPrepared. With autoplay true, the
        // first READY does both.
        if (mIsStartPrepare && playbackState == Player.STATE_READY) {
            if (mAutoplay) {
                mIsStartPrepare = false;
                mIsPrepared = true;
                if (mCallback != null) {
                    mCallback.onPrepared(this);
                }
            } else {
                mAutoplay = true;
            }
        } else if (playbackState == Player.STATE_ENDED) {
            if (mCallback != null) {
                mCallback.onCompletion(this);
            }
        } else if (playbackState == Player.STATE_READY && mIsPrepared) {
            // ExoPlayer 2.14 calls onSeekProcessed at once, with the buffer masked to the seek
            // position; the seek is done when the player is ready again.
            toggleBufferGetting(true);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Message format example: "Source Error: <message>" plus "\nReason: <cause message>" when
        // there is a cause. Types outside these four cases leave the message empty, and onError
        // still fires.
        String errorMessage = "";
        switch (e.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                errorMessage = "Source Error: " + e.getSourceException().getMessage();
                Throwable sourceCause = e.getSourceException().getCause();
                if (sourceCause != null) {
                    errorMessage += "\nReason: " + sourceCause.getMessage();
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                errorMessage = "Renderer Error: " + e.getRendererException().getMessage();
                Throwable rendererCause = e.getRendererException().getCause();
                if (rendererCause != null) {
                    errorMessage += "\nReason: " + rendererCause.getMessage();
                }
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorMessage = "Unexpected Error: " + e.getUnexpectedException().getMessage();
                Throwable unexpectedCause = e.getUnexpectedException().getCause();
                if (unexpectedCause != null) {
                    errorMessage += "\nReason: " + unexpectedCause.getMessage();
                }
                break;
            case ExoPlaybackException.TYPE_REMOTE:
                errorMessage = "Remote Error: " + e.getMessage();
                Throwable remoteCause = e.getCause();
                if (remoteCause != null) {
                    errorMessage += "\nReason: " + remoteCause.getMessage();
                }
                break;
        }
        if (mCallback != null) {
            mCallback.onError(errorMessage);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {
        // Reports the buffered position right after a seek, if prepared.
        toggleBufferGetting(true);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The video size is stored so that later texture size changes can refit against it.
        mPlayerWidth = width;
        mPlayerHeight = height;
        // Fits the video into the texture's latest size.
        adjustAspectRatio(mTextureWidth, mTextureHeight, width, height);
    }

    @Override
    public void onRenderedFirstFrame() {

    }

    /*
    * Internal Methods
     */

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor preview no player or texture is created, so every player call stays
        // a no-op.
        if (isInEditMode()) {
            return;
        }

        // The screen stays on while this view is shown.
        setKeepScreenOn(true);

        //Create Exo player
        mPlayer = new SimpleExoPlayer.Builder(mContext).build();
        mPlayer.addListener(this);
        mPlayer.addVideoListener(this);
        mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        mPlayer.setShuffleModeEnabled(false);
        // Scale-to-fit lets the decoder fill the surface, while adjustAspectRatio corrects the
        // proportions through the texture transform.
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The texture fills the frame; its surface arrives later through
        // onSurfaceTextureAvailable, once the view is attached.
        mTextureView = new TextureView(getContext());
        addView(mTextureView, params);
        mTextureView.setSurfaceTextureListener(this);

        // This succeeds only if a surface and a source already exist; usually it returns early and
        // onSurfaceTextureAvailable prepares instead.
        prepare();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    public void togglePlay(boolean enabled) {
        if (mPlayer == null) {
            return;
        }

        // The player starts or resumes as soon as it is READY with this flag on; turning it off
        // pauses without releasing anything.
        mPlayer.setPlayWhenReady(enabled);
    }

    public void toggleBufferGetting(boolean enabled) {
        if (enabled) {
            // Enabled reports the buffered position once and schedules nothing; disabled only
            // cancels the repeating poll.
            if (mIsPrepared && hGetBuffer != null) {
                long bufferPosition = getBufferedPosition();
                if (mCallback != null) {
                    mCallback.onBuffering(this, bufferPosition);
                }
            }
        } else {
            if (hGetBuffer != null) hGetBuffer.removeCallbacks(mGetBuffer);
        }
    }

    private void init(Context context, AttributeSet attributeSet) {

        // Lets vector drawables be loaded from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The black background shows through wherever the scaled texture leaves bars.
        setBackgroundColor(Color.BLACK);

        mContext = context;

        // The user agent is built from the app's package name and sent with each HTTP request.
        String userAgent = Util.getUserAgent(mContext, mContext.getPackageName());
        // ExoPlayer's default connect and read timeouts, so a stalled stream ends in an error;
        // redirects between http and https are allowed.
        mMediaDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }

    private void sourceChanged() {
        // Unlike prepare(), this does not check for a surface or the prepared flag, and it needs
        // mSource to be set, as setSource does before calling it.
        setSourceInternal();
    }

    private void prepare() {
        // Each condition is filled by a different caller, so an early return here is normal.
        // mIsPrepared stops a prepared player from being loaded again.
        if (!mSurfaceAvailable || mSource == null || mPlayer == null || mIsPrepared) {
            return;
        }

        mPlayer.setVideoSurface(mSurface);

        setSourceInternal();
    }

    private void setSourceInternal() {
        // reset() must come first: it clears mIsStartPrepare, without which prepareAsync would
        // return without loading.
        reset();
        MediaSource videoSource = new ProgressiveMediaSource
                .Factory(mMediaDataSourceFactory)
                .createMediaSource(Uri.parse(mSource.toString()));
        prepareAsync(videoSource);
    }

    private void prepareAsync(MediaSource source) {
        // A prepare already in flight wins, so a second call loads nothing.
        if (mIsStartPrepare) {
            return;
        }

        mIsStartPrepare = true;
        if (mPlayer != null) {
            // Loading runs asynchronously, and completion arrives as a READY state in
            // onPlayerStateChanged.
            mPlayer.prepare(source);
        }
    }

    /**
     * vw and vh are the texture size, and pw and ph the video size. Example: a 1080x1920 texture
     * with a 1920x1080 video gives a ratio of 0.5625 and newWidthH 607; 1920 > 607, so the picture
     * is 1080x607, offset 656 down. A 1920x1080 texture with a 640x480 video gives a ratio of 0.75
     * and newWidthH 1440; 1080 < 1440, so the picture is 1440x1080, offset 240 right.
     */
    private void adjustAspectRatio(int vw, int vh, int pw, int ph) {
        double aspectRatio = (double) ph / pw;

        int newWidth, newHeight;
        int newWidthH = (int) (vw * aspectRatio);
        if (vh > newWidthH) {
            newWidth = vw;
            newHeight = newWidthH;
        } else {
            newWidth = (int) (vh / aspectRatio);
            newHeight = vh;
        }

        int xoffset = (vw - newWidth) / 2;
        int yoffset = (vh - newHeight) / 2;

        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        // setScale replaces whatever getTransform copied in, so each call starts fresh rather than
        // compounding earlier scales.
        txform.setScale((float) newWidth / vw, (float) newHeight / vh);
        // The scale is relative to the full texture size, and the translation then centres the
        // fitted picture.
        txform.postTranslate(xoffset, yoffset);

        mTextureView.setTransform(txform);
    }

}
