/*
 * Holds helpers that the main screen calls to fetch a remote notice and show it once for each new
 * text, to read and write the system screen brightness, and to send the current stream to a cast
 * receiver. Each method takes the MainActivity to work on, and all of them except getBrightness do
 * nothing when it is null. Shared state lives in static Utils fields: the saved notice, the dark
 * mode flag, the stream URL, the remote media client and the cast status values. Dialogs and cast
 * calls are posted with runOnUiThread.
 */
package mitetec.sonostube;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import mitetec.sonostube.Activity.MainActivity;
import mitetec.sonostube.Media.Media;

import org.json.JSONException;
import org.json.JSONObject;

public class Program {
    /**
     * Kept between calls so that repeated setBrightness calls without the write permission do not
     * stack dialogs. A new dialog is built only when none exists yet or the last one is no longer
     * showing.
     */
    private MaterialDialog brightnessPermissionDialog = null;

    public void readNotice(MainActivity mainActivity) {
        if (mainActivity != null) {
            View rootView = mainActivity.getWindow().getDecorView().getRootView();
            // The fetch starts from a global layout listener on the root view. The listener stays
            // registered, so later layout passes start the request again, and the comparison with
            // the stored notice below keeps the same text from being shown twice.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> new Thread(() -> {
                // Requests JSON from Utils.noticeUrl at immediate priority. onError is empty, so a
                // failed fetch leaves the stored notice and the screen unchanged.
                AndroidNetworking.get(Utils.noticeUrl).setPriority(Priority.IMMEDIATE).build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if(jsonObject.has("Notice")) {
                            try {
                                String noticeString = jsonObject.getString("Notice");
                                // Acts only when the text differs from Utils.notice. The new text
                                // is kept in memory and also saved in shared preferences under
                                // key_notice, even when it ends up not being shown.
                                if(!noticeString.equals(Utils.notice)){
                                    Utils.notice = noticeString;
                                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                                    editor.putString(mainActivity.getString(R.string.key_notice), Utils.notice);
                                    editor.apply();
                                    // An empty notice is not shown. Neither is one whose text
                                    // contains the current Utils.appVer string, so it is stored
                                    // silently.
                                    if(!noticeString.equals("") && !noticeString.contains(Utils.appVer)){
                                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                                        int contentColor = Utils.darkMode ? Color.rgb(155,155,155) : Color.rgb(100, 100, 100);
                                        // The dialog is built on the UI thread with colors that
                                        // follow dark mode. Because autoDismiss and cancelable are
                                        // false, only the OK button closes it.
                                        mainActivity.runOnUiThread(() -> new MaterialDialog.Builder(rootView.getContext())
                                                .titleColor(titleColor)
                                                .backgroundColor(backgroundColor)
                                                .contentColor(contentColor)
                                                .title(R.string.app_name)
                                                .content(noticeString)
                                                .positiveText(R.string.OK)
                                                .autoDismiss(false)
                                                .cancelable(false)
                                                .onPositive((materialDialog, dialogAction) -> materialDialog.dismiss())
                                                .show());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onError(ANError anError) { }
                });
            }).start());
        }
    }

    /**
     * Brightness is on a 0 to 255 scale. It is written to the system setting and also to the
     * window as a fraction, so 128 becomes 128 / 255.0, about 0.502.
     */
    public void setBrightness(MainActivity mainActivity,int brightness) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                ContentResolver cResolver = mainActivity.getContentResolver();
                Window window = mainActivity.getWindow();
                // From Android M on, writing system settings needs the user's grant, which
                // canWrite checks. Below M the value is written with no check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(mainActivity)) {
                        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                        layoutParams.screenBrightness = (brightness / 255.0f);
                        window.setAttributes(layoutParams);
                    } else if (brightnessPermissionDialog == null || !brightnessPermissionDialog.isShowing()) {
                        int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
                        int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
                        int contentColor = Utils.darkMode ? Color.rgb(155,155,155) : Color.rgb(100, 100, 100);
                        brightnessPermissionDialog = new MaterialDialog.Builder(mainActivity)
                                .titleColor(titleColor)
                                .backgroundColor(backgroundColor)
                                .contentColor(contentColor)
                                .title(R.string.app_name)
                                .content("SonosTube needs your permission to adjust screen brightness. Do you grant the permission?")
                                .autoDismiss(false)
                                .cancelable(false)
                                .positiveText(R.string.Yes)
                                .onPositive((materialDialog, dialogAction) -> {
                                    materialDialog.dismiss();
                                    mainActivity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + mainActivity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                })
                                .negativeText(R.string.No)
                                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                                .show();
                    }
                }
                else{
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,brightness);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.screenBrightness = (brightness / 255.0f);
                    window.setAttributes(layoutParams);
                }
            });
        }
    }
    /**
     * Reads the system brightness on the 0 to 255 scale. If the setting is missing, it falls back
     * to 255, full brightness.
     */
    public int getBrightness(MainActivity mainActivity){
        try {
            return Settings.System.getInt(mainActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return 255;
        }
    }

    /**
     * Sends the given media to the cast receiver as an mp4 buffered stream. It autoplays from
     * position, a millisecond offset as MediaLoadOptions expects.
     */
    public void loadCastVideo(MainActivity mainActivity, Media media, long position){
        if(mainActivity != null) {
            mainActivity.runOnUiThread(() -> {
                if(media != null && Utils.videoStreamUrl != null) {
                    MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                    movieMetadata.putString(MediaMetadata.KEY_TITLE, media.title);
                    movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, media.description);
                    movieMetadata.addImage(new WebImage(Uri.parse(media.thumbnailURL)));
                    // The stream duration is whole seconds from Utils.secFromDuration times 1000,
                    // so 210 seconds gives 210000 milliseconds.
                    MediaInfo mediaInfo = new MediaInfo.Builder(Utils.videoStreamUrl)
                            .setContentType("video/mp4")
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .setMetadata(movieMetadata)
                            .setStreamDuration(Utils.secFromDuration(media.duration) * 1000L)
                            .build();
                    Utils.remoteMediaClient.load(mediaInfo, new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(position).build());
                    // The cast status values are cleared right after the load is sent, so any
                    // earlier state does not carry over to the new item.
                    Utils.castReady = false;
                    Utils.lastCastPlayerState = 0;
                    Utils.lastCastIdleReason = 0;
                }
                else{
                    // Shown when there is no media or no stream URL to cast.
                    mainActivity.showMessage(R.string.no_video_cast);
                }
            });
        }
    }
}
