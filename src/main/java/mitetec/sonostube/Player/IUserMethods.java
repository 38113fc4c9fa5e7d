/*
 * Playback controls that VideoPlayer implements: state queries marked @CheckResult so that lint
 * warns when a result is ignored, source and callback setup, and transport calls from start
 * through release.
 */
package mitetec.sonostube.Player;

import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

@SuppressWarnings("unused")
interface IUserMethods {

    @CheckResult
    boolean isPrepared();

    @CheckResult
    boolean isPlaying();

    @CheckResult
    long getDuration();

    @CheckResult
    long getCurrentPosition();

    @CheckResult
    long getBufferedPosition();

    void setSource(@NonNull Uri source,boolean autoplay);

    void setCallback(@NonNull VideoCallback callback);

    void start(boolean catchPlay);

    void seekTo(long millis);

    void setSpeed(float speed);

    void mute();

    void pause();

    void stop();

    void reset();

    void release();
}
