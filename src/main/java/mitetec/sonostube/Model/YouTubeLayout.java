/*
 * Hosts a video player that can be shown at full size or shrunk into a small floating player near
 * the bottom-right corner, with a detail panel that fades in and out as the player grows and
 * shrinks. Size, margins, elevation and cast-icon size all go through the inner wrapper. Its
 * get/set pairs are the property names that the ObjectAnimators in goMax and goMin resolve by
 * reflection, and dragging sets them directly through updateYouTubeLayout. A touch listener on the
 * player maps its gestures: a vertical drag scales the player continuously, a sideways drag of the
 * minimized player can dismiss it, and a tap on the minimized player maximizes it. curScale,
 * bCanHide and the pending minimize animation are shared by these paths, and onFinishInflate must
 * run first because it finds the child views, builds the wrapper and measures the screen.
 */
package mitetec.sonostube.Model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import mitetec.sonostube.Player.VideoPlayer;
import mitetec.sonostube.R;
import mitetec.sonostube.Utils;

public class YouTubeLayout extends LinearLayout {

    /**
     * Scale factors applied to the full-size player: 1 when maximized, and the minimized size in
     * landscape and in portrait.
     */
    public static final float FULL_SCALE = 1f;
    public static final float LANDSCAPE_SCALE = 0.25f;
    public static final float PORTRAIT_SCALE = 0.35f;


    /**
     * The minimized scale for the current orientation, reset by onMeasure and update; curScale
     * equals it exactly only after a minimize animation has ended.
     */
    private float minScale;
    /**
     * The cast icon's height as a fraction of the player height, and its width-to-height ratio; a
     * 607 px player height gives a 242 by 388 px icon.
     */
    private static final float CAST_TV_HEIGHT_PERCENT = 0.4f;
    private static final float CAST_TV_RATIO = 1.6f;
    private static final float VIDEO_RATIO = 16/9f;
    /**
     * Inset of the minimized player from the bottom and right edges, in dp; onFinishInflate
     * converts them to pixels in marginMaxBottom and marginMaxRight.
     */
    private static final int MARGIN_DP_BOTTOM = 110;
    private static final int MARGIN_DP_RIGHT = 5;
    private int marginMaxRight, marginMaxBottom;
    /**
     * Top margin that puts the minimized player marginMaxBottom pixels above the bottom edge; it
     * is the lower end of the vertical drag range.
     */
    private float marginMaxTop;
    /**
     * screenWidth holds the longer display side and screenHeight the shorter, whatever the
     * orientation at inflation; playerWidth and playerHeight are the full-size player in pixels
     * for the current orientation.
     */
    private int screenWidth, screenHeight, playerWidth, playerHeight;

    private View vPlayer, vDetail;
    private ImageView ivCastTV;

    private float curScale;

    private YouTubeWrapper wYouTube;

    private Callback callback = null;

    /**
     * Set only when a minimize animation finishes; while it holds, a sideways drag slides the mini
     * player and a release may dismiss it.
     */
    private boolean bCanHide;
    /**
     * The minimize animation while it runs. goMax cancels it, so its end no longer shrinks the
     * player that was just maximized.
     */
    private AnimatorSet minAnimator = null;
    private VideoPlayer player;

    /**
     * Each of the layout's own calls fires at the start of the matching action, not when its
     * animation ends, and onVideoMove fires on every move event past the touch slop.
     */
    public interface Callback {
        void onVideoClick();
        void onVideoMin();
        void onVideoMax();
        void onVideoMove();
        void onVideoDismiss();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Animates the player back to full size over 200 ms and fires onVideoMax. curScale becomes
     * FULL_SCALE right after the animation starts, so touches during it already see the full
     * state. In landscape the target is the whole screen with the detail panel hidden; in portrait
     * it is playerWidth by playerHeight with the detail panel shown.
     */
    public void goMax() {
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);

        // Cancelling an AnimatorSet still delivers onAnimationEnd, so the listeners are removed
        // first.
        if (minAnimator != null) {
            minAnimator.removeAllListeners();
            minAnimator.cancel();
            minAnimator = null;
        }

        // 最小化状態からはまず全画面サイズに戻す
        if (curScale == minScale) {
            // Only goMin's end listener sets curScale to exactly minScale, and it also left the
            // layout at WRAP_CONTENT.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            setLayoutParams(layoutParams);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // On a 1920 by 1080 screen the cast icon becomes 432 by 691 px.
            float castHeight = screenHeight * CAST_TV_HEIGHT_PERCENT;
            float castWidth = castHeight * CAST_TV_RATIO;
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(wYouTube, "playerWidth", wYouTube.getPlayerWidth(), screenWidth),
                    ObjectAnimator.ofFloat(wYouTube, "playerHeight", wYouTube.getPlayerHeight(), screenHeight),
                    ObjectAnimator.ofInt(wYouTube, "marginTop", wYouTube.getMarginTop(), 0),
                    ObjectAnimator.ofInt(wYouTube, "marginRight", wYouTube.getMarginRight(), 0),
                    ObjectAnimator.ofFloat(wYouTube, "z", wYouTube.getZ(), 0),
                    ObjectAnimator.ofFloat(vDetail, "alpha", vDetail.getAlpha(), 1),
                    ObjectAnimator.ofInt(wYouTube, "castTVWidth", wYouTube.getCastTVWidth(), (int)castWidth),
                    ObjectAnimator.ofInt(wYouTube, "castTVHeight", wYouTube.getCastTVHeight(), (int)castHeight),
                    ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 255)
            );
            vDetail.setVisibility(GONE);
        }else{
            // Here the icon follows the full-size player height instead of the screen height.
            float castHeight = playerHeight * CAST_TV_HEIGHT_PERCENT;
            float castWidth = castHeight * CAST_TV_RATIO;
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(wYouTube, "playerWidth", wYouTube.getPlayerWidth(), playerWidth),
                    ObjectAnimator.ofFloat(wYouTube, "playerHeight", wYouTube.getPlayerHeight(), playerHeight),
                    ObjectAnimator.ofInt(wYouTube, "marginTop", wYouTube.getMarginTop(), 0),
                    ObjectAnimator.ofInt(wYouTube, "marginRight", wYouTube.getMarginRight(), 0),
                    ObjectAnimator.ofFloat(wYouTube, "z", wYouTube.getZ(), 0),
                    ObjectAnimator.ofFloat(vDetail, "alpha", vDetail.getAlpha(), 1),
                    ObjectAnimator.ofInt(wYouTube, "castTVWidth", wYouTube.getCastTVWidth(), (int)castWidth),
                    ObjectAnimator.ofInt(wYouTube, "castTVHeight", wYouTube.getCastTVHeight(), (int)castHeight),
                    ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 255)
            );
            vDetail.setVisibility(VISIBLE);
        }
        animatorSet.setDuration(200).start();
        curScale = FULL_SCALE;
        bCanHide = false;

        if (callback != null) callback.onVideoMax();

    }

    /**
     * Animates the player over 200 ms down to minScale of its full size at top margin marginMaxTop
     * and right margin marginMaxRight, lifts it by half that margin, and fades the background and
     * detail panel out. Unlike goMax, curScale and bCanHide change only when the animation ends,
     * while the controls are hidden and the normal system UI flags restored at once.
     */
    public void goMin() {
        setSystemUiVisibility(Utils.normalUIId);
        findViewById(R.id.controller_view).setVisibility(GONE);
        AnimatorSet animatorSet = new AnimatorSet();
        // Portrait example at 1080 by 1920 px and 480 dpi: the player shrinks to 378 by about 212
        // px and the cast icon to 135 by 84 px.
        float castHeight = playerHeight * minScale * CAST_TV_HEIGHT_PERCENT;
        float castWidth = castHeight * CAST_TV_RATIO;
        // ObjectAnimator capitalizes the first letter of a property name, so CastTVWidth here and
        // castTVWidth in goMax both reach setCastTVWidth; the elevation target 15/2 is integer
        // division and gives 7.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(wYouTube, "playerWidth", wYouTube.getPlayerWidth(), playerWidth * minScale),
                ObjectAnimator.ofFloat(wYouTube, "playerHeight", wYouTube.getPlayerHeight(), playerHeight * minScale),
                ObjectAnimator.ofInt(wYouTube, "marginTop", wYouTube.getMarginTop(), (int)marginMaxTop),
                ObjectAnimator.ofInt(wYouTube, "marginRight", wYouTube.getMarginRight(), marginMaxRight),
                ObjectAnimator.ofFloat(wYouTube, "z", wYouTube.getZ(), marginMaxRight/2),
                ObjectAnimator.ofInt(getBackground(), "alpha", getBackground().getAlpha(), 0),
                ObjectAnimator.ofInt(wYouTube, "CastTVWidth", wYouTube.getCastTVWidth(), (int)castWidth),
                ObjectAnimator.ofInt(wYouTube, "CastTVHeight", wYouTube.getCastTVHeight(), (int)castHeight),
                ObjectAnimator.ofFloat(vDetail, "alpha", vDetail.getAlpha(), 0)
        );
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bCanHide = true;
                // 最小化後はレイアウトを内容サイズに縮める
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                setLayoutParams(layoutParams);
                curScale = minScale;
                minAnimator = null;
            }
        });
        minAnimator = animatorSet;
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            vDetail.setVisibility(GONE);
        }else{
            vDetail.setVisibility(VISIBLE);
        }
        animatorSet.setDuration(200).start();

        if (callback != null) callback.onVideoMin();

    }

    /**
     * Recomputes the full-size player, the minimized scale and the drag range for the current
     * orientation and resizes the player view to match. If the layout is visible, it then re-runs
     * goMax when curScale is FULL_SCALE, or goMin for any smaller scale, including a partly
     * dragged one; either way the callback is notified again.
     */
    public void update() {
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
            layoutParams.width = this.screenWidth;
            layoutParams.height = (int)(layoutParams.width / VIDEO_RATIO);
            player.setLayoutParams(layoutParams);
            minScale = LANDSCAPE_SCALE;
            playerWidth = screenWidth;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            // A 1920 by 1080 screen at 480 dpi gives a 1920 by 1080 player and marginMaxTop = 1080
            // - 270 - 330 = 480.
            marginMaxTop = screenHeight - minScale * playerHeight - marginMaxBottom;
        }else {
            ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
            // In portrait screenHeight is the shorter side, so the player spans the screen width:
            // 1080 by 607 px, with marginMaxTop = 1920 - 212.45 - 330 = 1377.55 at 480 dpi.
            layoutParams.width = screenHeight;
            layoutParams.height = (int)(layoutParams.width / VIDEO_RATIO);
            player.setLayoutParams(layoutParams);
            minScale = PORTRAIT_SCALE;
            playerWidth = layoutParams.width;
            playerHeight = layoutParams.height;
            marginMaxTop = screenWidth - minScale * playerHeight - marginMaxBottom;
        }

        if (getVisibility() == VISIBLE) {
            if (curScale == FULL_SCALE) {
                goMax();
            } else {
                goMin();
            }
        }
    }

    /**
     * Has no effect until onFinishInflate has found the detail view.
     */
    public void updateDetailBackground() {
        if (vDetail != null) {
            if (Utils.darkMode) {
                vDetail.setBackgroundColor(Color.rgb(15, 15, 15));
            } else {
                vDetail.setBackgroundColor(Color.WHITE);
            }
        }
    }

    public float getCurScale() {
        return curScale;
    }

    /**
     * Fades the player out over 300 ms, then hides the whole layout, clears Utils.isOpenedPlayer
     * and restores the player's alpha so it is opaque when shown next; onVideoDismiss fires when
     * the fade starts.
     */
    public void dismissView() {
        setSystemUiVisibility(Utils.normalUIId);
        ObjectAnimator animator = ObjectAnimator.ofFloat(vPlayer, "alpha", 1, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(INVISIBLE);
                Utils.isOpenedPlayer = false;
                vPlayer.setAlpha(1);
            }
        });
        animator.setDuration(300).start();
        if (callback != null) callback.onVideoDismiss();
    }

    public YouTubeLayout(Context context) {
        this(context, null);
    }

    public YouTubeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Exposes the player's margins, size and elevation and the cast icon's size as get/set pairs
     * for ObjectAnimator and the drag code. It keeps the player's own LayoutParams object and
     * changes it in place, so it must be built after vPlayer is found, and that view's params must
     * be LinearLayout.LayoutParams.
     */
    public class YouTubeWrapper {

        private LayoutParams lpPlayer;

        YouTubeWrapper() {
            lpPlayer = (LayoutParams)vPlayer.getLayoutParams();
        }

        /**
         * MATCH_PARENT and WRAP_CONTENT are negative, so in those cases the full-size width is
         * reported and an animation starts from a real pixel value.
         */
        public int getPlayerWidth() {
            return lpPlayer.width < 0 ? playerWidth : lpPlayer.width;
        }

        public int getPlayerHeight() {
            return lpPlayer.height < 0 ? playerHeight : lpPlayer.height;
        }

        /**
         * Reaching playerWidth exactly, as goMax's animation does on its last frame, switches back
         * to MATCH_PARENT and clears all four margins so the full-size player follows the parent's
         * width.
         */
        public void setPlayerWidth(float width) {
            if (width == playerWidth) {
                lpPlayer.width = LayoutParams.MATCH_PARENT;
                lpPlayer.setMargins(0, 0, 0, 0);
            } else {
                lpPlayer.width = (int) width;
            }
            vPlayer.setLayoutParams(lpPlayer);
        }

        public void setPlayerHeight(float height) {
            lpPlayer.height = (int) height;
            vPlayer.setLayoutParams(lpPlayer);
        }

        public void setMarginTop(int marginTop) {
            lpPlayer.topMargin = marginTop;
            vPlayer.setLayoutParams(lpPlayer);
        }

        public int getMarginTop() {
            return lpPlayer.topMargin;
        }

        public void setMarginRight(int marginRight) {
            lpPlayer.rightMargin = marginRight;
            vPlayer.setLayoutParams(lpPlayer);
        }

        public int getMarginRight() {
            return lpPlayer.rightMargin;
        }

        /**
         * Elevation is applied as translationZ, which exists from Lollipop; on older versions it
         * is ignored and reads as 0.
         */
        public void setZ(float z) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                vPlayer.setTranslationZ(z);
            }
        }

        public float getZ() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return vPlayer.getTranslationZ();
            } else {
                return 0;
            }
        }

        /**
         * Changes the icon's params in place without setLayoutParams, so the new size shows on the
         * next layout pass.
         */
        public void setCastTVWidth(int width) {
            ivCastTV.getLayoutParams().width = width;
        }

        public int getCastTVWidth() {
            return ivCastTV.getLayoutParams().width;
        }

        public void setCastTVHeight(int height) {
            ivCastTV.getLayoutParams().height = height;
        }

        public int getCastTVHeight() {
            return ivCastTV.getLayoutParams().height;
        }
    }

    /**
     * Looks up the child views, attaches the drag handler, and builds the wrapper once vPlayer is
     * known. It then converts the dp insets to pixels, sizes the player view for the current
     * orientation and starts at full scale. The system UI flags read here become the normal flags
     * that goMin and dismissView restore.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        vPlayer = findViewById(R.id.player_view);
        player = (VideoPlayer) findViewById(R.id.player);
        vDetail = findViewById(R.id.detail_view);
        ivCastTV = (ImageView) findViewById(R.id.cast_tv);

        vPlayer.setOnTouchListener(new PlayerTouchListener());

        wYouTube = new YouTubeWrapper();

        // The density factor is densityDpi / 160. At 480 dpi that gives 3, so the right margin is
        // 15 px and the bottom margin is 330 px; at 420 dpi it is 2.625.
        marginMaxRight = (int) (MARGIN_DP_RIGHT * (getContext().getResources().getDisplayMetrics().densityDpi / 160f));
        marginMaxBottom = (int) (MARGIN_DP_BOTTOM * (getContext().getResources().getDisplayMetrics().densityDpi / 160f));
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // Swaps the sides so screenWidth is the longer one even when inflation happens in
        // portrait.
        if(screenWidth < screenHeight) {
            screenWidth = getContext().getResources().getDisplayMetrics().heightPixels;
            screenHeight = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = (int) (layoutParams.width / VIDEO_RATIO);
            player.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = player.getLayoutParams();
            layoutParams.width = screenHeight;
            layoutParams.height = (int) (layoutParams.width / VIDEO_RATIO);
            player.setLayoutParams(layoutParams);
        }
        curScale = FULL_SCALE;
        Utils.normalUIId = getSystemUiVisibility();
    }

    /**
     * Refreshes minScale, the full-size player and marginMaxTop on every measure pass, so they
     * follow orientation changes; unlike update it leaves the player view's size alone.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            minScale = LANDSCAPE_SCALE;
            playerWidth = screenWidth;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            marginMaxTop = screenHeight - minScale * playerHeight - marginMaxBottom;
        }else{
            minScale = PORTRAIT_SCALE;
            playerWidth = screenHeight;
            playerHeight = (int) (playerWidth / VIDEO_RATIO);
            marginMaxTop = screenWidth - minScale * playerHeight - marginMaxBottom;
        }

    }

    /**
     * Sets the player for a vertical drag position. marginTop is clamped to 0 through marginMaxTop
     * and mapped to percent, 1 at the top and 0 at the bottom, and scale runs linearly from 1 down
     * to minScale. The detail alpha, background alpha and right margin follow percent. With
     * marginMaxTop 1377.55 and a top margin of 688, percent is about 0.5, scale about 0.675, the
     * right margin 7 px and z 3.
     */
    private void updateYouTubeLayout(int marginTop) {

        if (curScale == minScale) {
            // 最小化状態からドラッグし始めたら全画面サイズに戻す
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            setLayoutParams(layoutParams);
        }

        // Any vertical drag makes the player unhideable until a later goMin finishes.
        bCanHide = false;

        if (marginTop > marginMaxTop) {
            marginTop = (int) marginMaxTop;
        }
        if (marginTop < 0) {
            marginTop = 0;
        }
        wYouTube.setMarginTop(marginTop);

        float percent = (marginMaxTop - marginTop) / marginMaxTop;
        float scale = minScale + (FULL_SCALE - minScale) * percent;
        curScale = scale;

        wYouTube.setPlayerWidth(playerWidth * scale);
        wYouTube.setPlayerHeight(playerHeight * scale);
        float castHeight = playerHeight * scale * CAST_TV_HEIGHT_PERCENT;
        float castWidth = castHeight * CAST_TV_RATIO;
        wYouTube.setCastTVWidth((int)castWidth);
        wYouTube.setCastTVHeight((int)castHeight);

        vDetail.setAlpha(percent);

        getBackground().setAlpha((int) (255f * percent));

        int marginRight = (int) ((1 - percent) * marginMaxRight);
        wYouTube.setMarginRight(marginRight);
        wYouTube.setZ(marginRight / 2);

    }

    /**
     * Chooses where a released vertical drag settles. velocityY has no sign, so dy, the last
     * move's vertical step, gives the direction. From full scale the player minimizes if it is at
     * most 75% of full width or is flung downward faster than 15 px per 100 ms. From any other
     * scale it maximizes if at least 75% wide or flung upward, and minimizes otherwise. At 1080 px
     * the cut-off is 810 px, a scale reached at percent about 0.62.
     */
    private void confirmState(float velocityY, int dy) {
        if (curScale == FULL_SCALE) {
            if (vPlayer.getWidth() <= playerWidth * 0.75f || (velocityY > 15 && dy > 0)) {
                goMin();
            } else {
                goMax();
            }
        } else {
            if (vPlayer.getWidth() >= playerWidth * 0.75f || (velocityY > 15 && dy < 0)) {
                goMax();
            } else {
                goMin();
            }
        }
    }

    /**
     * Raw screen coordinates are used because the player moves and resizes during the drag, which
     * would shift view-relative positions. preX and preY are stored after every event, so each
     * move step is measured from the previous event and the first one from the down point.
     */
    private class PlayerTouchListener implements OnTouchListener {
        private int downX, downY, preX, preY, dy;
        private boolean bSlide;
        private VelocityTracker tracker;
        private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            int curX = (int) event.getRawX(), curY = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch-down reports a click only at full size.
                    if (curScale == FULL_SCALE && callback != null) callback.onVideoClick();
                    tracker = VelocityTracker.obtain();
                    downX = curX;
                    downY = curY;
                    bSlide = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    tracker.addMovement(event);
                    int dx = curX - preX;
                    dy = curY - preY;
                    int marginRight = wYouTube.getMarginRight() - dx;
                    int marginTop = wYouTube.getMarginTop() + dy;
                    int moveX = (curX - downX), moveY = (curY - downY);
                    // Nothing moves until the finger has left the touch slop around the down
                    // point; if it comes back inside, the gesture counts as a tap again.
                    if (Math.abs(moveX) > touchSlop || Math.abs(moveY) > touchSlop) {
                        bSlide = true;
                        if (callback != null) callback.onVideoMove();
                        // A mostly sideways drag slides the mini player only once bCanHide is set,
                        // and any other drag scales the player vertically. Dragging right lowers
                        // the right margin, which can go negative.
                        if (Math.abs(moveX) > Math.abs(moveY) && bCanHide) {
                            wYouTube.setMarginRight(marginRight);
                        } else {
                            updateYouTubeLayout(marginTop);
                        }
                    } else {
                        bSlide = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A tap on the fully minimized player maximizes it. Every release path
                    // recycles the tracker, and each touch-down takes a fresh one.
                    if (!bSlide && curScale == minScale) {
                        tracker.recycle();
                        goMax();
                    } else {
                        // Velocity is in pixels per 100 ms.
                        tracker.computeCurrentVelocity(100);
                        float yv = Math.abs(tracker.getYVelocity());
                        tracker.clear();
                        tracker.recycle();
                        if (bCanHide) {
                            // The mini player is dismissed if the vertical speed exceeds the touch
                            // slop or it was slid sideways further than its own width, 378 px in
                            // the portrait example; otherwise it snaps back to its corner.
                            if (yv > touchSlop || Math.abs(wYouTube.getMarginRight()) > minScale * playerWidth) {
                                dismissView();
                            } else  {
                                goMin();
                            }
                        } else {
                            // A tap at full size also reaches here and, with no movement tracked,
                            // normally re-runs goMax.
                            confirmState(yv, dy);
                        }
                    }
                    break;
            }

            preX = curX;
            preY = curY;

            // Consuming every event keeps the whole gesture coming to this listener.
            return true;
        }
    }
}
