/*
 * Receives playback events from VideoPlayer: start, pause, preparation, buffer and progress
 * reports, completion, errors and two readiness signals.
 */
package mitetec.sonostube.Player;

public interface VideoCallback {

    void onStarted();

    void onPaused();

    void onPrepared(VideoPlayer player);

    void onBuffering(VideoPlayer player, long bufferedPosition);

    void onVideoProgressUpdate(long position);

    void onCompletion(VideoPlayer player);

    void onError(String reason);

    void onPlaybackReady();

    void onImmediatePlay(VideoPlayer player);
}
