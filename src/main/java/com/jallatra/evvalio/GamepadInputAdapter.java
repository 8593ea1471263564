/*
 * Turns a physical gamepad into a pointer over the Unity player view. Left-stick motion events set
 * stickX/stickY, and a Choreographer frame loop turns them into cursorX/cursorY (measured from the
 * player's top-left) and moves a native cursor view. The A button is replayed as synthetic touch
 * down/move/up events at that point, and B becomes a back key press sent to the activity. The host
 * activity must forward lifecycle, focus, key, generic-motion and touch events, and input is
 * ignored until onResume. hide() cancels any press and stops the frame loop and idle timer; pause,
 * focus loss, mouse or touch input, disconnection and idleness all reach it.
 */
package com.jallatra.evvalio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * Shows an on-screen cursor moved by a physical gamepad's left stick.
 *
 * <p>The cursor is a native view added to the activity content. The A button
 * is turned into touch events at the cursor position, and the B button is
 * sent to the activity as a back key.
 */
final class GamepadInputAdapter
        implements Choreographer.FrameCallback, InputManager.InputDeviceListener {

    private static final String LOG_TAG = "GamepadInput";
    private static final String UNITY_RECEIVER = "GamepadInputListener";
    private static final String UNITY_BREADCRUMB_METHOD = "OnGamepadInputEvent";
    private static final float CURSOR_DIAMETER_DP = 34f;
    private static final float CURSOR_MAX_SPEED_DP_PER_SECOND = 1_200f;
    /**
     * Stick magnitudes at or below this count as centered; readLeftStick rescales the rest so
     * movement starts from zero just past the edge.
     */
    private static final float STICK_DEAD_ZONE = 0.25f;
    private static final float CURSOR_IDLE_ALPHA = 0.35f;
    private static final float CURSOR_Z_DP = 16f;
    /**
     * After this long without gamepad input the cursor is dimmed; after IDLE_HIDE_DELAY_MS it is
     * hidden unless a synthetic press is held.
     */
    private static final long IDLE_DIM_DELAY_MS = 30_000L;
    private static final long IDLE_HIDE_DELAY_MS = 120_000L;
    /**
     * Caps one frame's step so a long gap between frames moves the cursor no farther than 50 ms
     * would: at full deflection and density 2 that is 1200 * 2 * 0.05 = 120 px.
     */
    private static final float MAX_FRAME_SECONDS = 0.05f;
    /**
     * Marks that no gamepad input has been recorded, so onInputDeviceRemoved matches no device
     * until one has.
     */
    private static final int NO_DEVICE_ID = Integer.MIN_VALUE;

    private final Activity activity;
    private final UnityPlayer unityPlayer;
    private final InputManager inputManager;
    private final float density;
    /**
     * Main-looper handler that delivers both input-device callbacks and idle checks on the same
     * thread as the view code.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in hide cancels whichever idle check is
     * pending.
     */
    private final Runnable idleCheck = this::checkIdle;
    /**
     * Reused buffers for getLocationInWindow, avoiding an allocation on every frame or touch.
     */
    private final int[] unityPlayerLocation = new int[2];
    private final int[] cursorParentLocation = new int[2];

    private CursorView cursorView;
    private boolean isResumed;
    private boolean isFrameLoopRunning;
    /**
     * Set when an A down was accepted and its up not yet seen; it can be true while isDown is
     * false, when that press only revealed the cursor.
     */
    private boolean isDownHeld;
    private boolean isBackButtonDown;
    /**
     * True while a synthetic touch gesture is in progress, between beginDown and endDown.
     */
    private boolean isDown;
    /**
     * True while a real finger is down; it blocks starting a synthetic press.
     */
    private boolean isTouchDown;
    /**
     * Zero means the next frame is the first of a run and only records its timestamp.
     */
    private long lastFrameTimeNanos;
    private float stickX;
    private float stickY;
    private float cursorX;
    private float cursorY;
    private int gamepadDeviceId = NO_DEVICE_ID;
    private long lastGamepadInputTime;
    /**
     * Shared downTime for every MotionEvent of one synthetic gesture.
     */
    private long touchDownTime;

    GamepadInputAdapter(Activity activity, UnityPlayer unityPlayer) {
        this.activity = activity;
        this.unityPlayer = unityPlayer;
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        density = activity.getResources().getDisplayMetrics().density;
        // Registered once for the adapter's lifetime so the cursor stays aligned when the player
        // moves or resizes.
        unityPlayer.addOnLayoutChangeListener(this::onUnityPlayerLayoutChange);
    }

    void onResume() {
        isResumed = true;
        inputManager.registerInputDeviceListener(this, handler);
    }

    void onPause() {
        isResumed = false;
        // Clears held-button flags so an up arriving after resume is not paired with a down from
        // before the pause; hide below cancels any synthetic touch.
        isDownHeld = false;
        isBackButtonDown = false;
        isTouchDown = false;
        inputManager.unregisterInputDeviceListener(this);
        hide("pause");
    }

    void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            hide("focus_lost");
        }
    }

    /**
     * Returns true when the event is consumed. Only A and B are handled, and a down counts only
     * from a physical gamepad.
     */
    boolean handleKeyEvent(KeyEvent event) {
        if (!isResumed) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
            return handleBackButton(event);
        }
        if (event.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A) {
            return false;
        }

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (!isFromPhysicalDevice(event, InputDevice.SOURCE_GAMEPAD)) {
                    return false;
                }

                isDownHeld = true;
                // Auto-repeat downs are still consumed but do not press again.
                if (event.getRepeatCount() == 0) {
                    onAButtonDown(event.getDeviceId());
                }
                return true;
            case KeyEvent.ACTION_UP:
                if (!isDownHeld) {
                    // An up with no accepted down is swallowed only if it comes from a physical
                    // gamepad; anything else passes through.
                    return isFromPhysicalDevice(event, InputDevice.SOURCE_GAMEPAD);
                }

                isDownHeld = false;
                // A canceled key up ends the gesture with ACTION_CANCEL instead of ACTION_UP.
                if (event.isCanceled()) {
                    endDown(MotionEvent.ACTION_CANCEL);
                } else {
                    // endDown does nothing if this A press only revealed the cursor.
                    onGamepadInput(event.getDeviceId());
                    endDown(MotionEvent.ACTION_UP);
                }
                return true;
            default:
                return false;
        }
    }

    boolean handleGenericMotionEvent(MotionEvent event) {
        // Mouse motion hides the cursor and is left to the normal event pipeline.
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            hide("mouse");
            return false;
        }
        if (!isResumed || !isFromPhysicalDevice(event, InputDevice.SOURCE_JOYSTICK)) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                // stopFrameLoop also zeroes the stick values.
                stopFrameLoop();
                return true;
            case MotionEvent.ACTION_MOVE:
                readLeftStick(event);
                // A centered stick leaves both values zero, so it neither shows the cursor nor
                // starts the loop; a running loop then stops itself in doFrame.
                if (stickX != 0f || stickY != 0f) {
                    onGamepadInput(event.getDeviceId());
                    show("stick");
                    startFrameLoop();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Only observes real touches and consumes nothing. A finger down hides the gamepad cursor, and
     * isTouchDown keeps A from starting a synthetic press meanwhile.
     */
    void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isTouchDown = true;
                hide("touch");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouchDown = false;
                break;
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // The loop ends itself once the stick is centered; clearing the flag lets the next stick
        // move restart it.
        if (stickX == 0f && stickY == 0f) {
            isFrameLoopRunning = false;
            return;
        }

        // The first frame of a run only records its time. Later frames use the real gap: 16.7 ms
        // apart gives 0.0167 s.
        if (lastFrameTimeNanos != 0L) {
            float elapsedSeconds = Math.min(
                    (frameTimeNanos - lastFrameTimeNanos) / 1_000_000_000f,
                    MAX_FRAME_SECONDS);
            // Movement counts as gamepad activity for the idle timer; pushing against an edge
            // without moving does not.
            if (moveCursor(elapsedSeconds)) {
                resetIdleTimer();
            }
        }
        lastFrameTimeNanos = frameTimeNanos;
        // Choreographer callbacks fire once, so the loop re-posts itself each frame.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {}

    @Override
    public void onInputDeviceChanged(int deviceId) {}

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Only the device that last sent gamepad input hides the cursor when removed.
        if (deviceId == gamepadDeviceId) {
            hide("controller_disconnected");
        }
    }

    /**
     * While the cursor is hidden, A only reveals it; once it is visible, A starts a synthetic
     * touch unless a real finger is down.
     */
    private void onAButtonDown(int deviceId) {
        onGamepadInput(deviceId);
        if (!isCursorVisible()) {
            show("a");
        } else if (!isTouchDown) {
            beginDown();
        }
    }

    private boolean handleBackButton(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (!isFromPhysicalDevice(event, InputDevice.SOURCE_GAMEPAD)) {
                    return false;
                }

                // Back is sent on release only; the down is just recorded so its matching up can
                // be recognized.
                isBackButtonDown = true;
                onGamepadInput(event.getDeviceId());
                return true;
            case KeyEvent.ACTION_UP:
                if (!isBackButtonDown) {
                    return isFromPhysicalDevice(event, InputDevice.SOURCE_GAMEPAD);
                }

                isBackButtonDown = false;
                if (!event.isCanceled()) {
                    onGamepadInput(event.getDeviceId());
                    dispatchBack();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Both events share one timestamp and go down then up, so the activity sees a complete back
     * press.
     */
    private void dispatchBack() {
        long now = SystemClock.uptimeMillis();
        dispatchBackKey(now, KeyEvent.ACTION_DOWN);
        dispatchBackKey(now, KeyEvent.ACTION_UP);
        sendBreadcrumb("gamepad back pressed");
    }

    private void dispatchBackKey(long eventTime, int action) {
        // Arguments are downTime, eventTime, action, KEYCODE_BACK, repeat 0, no meta state, the
        // virtual keyboard device id, scan code 0, no flags and keyboard source.
        KeyEvent backKey = new KeyEvent(
                eventTime,
                eventTime,
                action,
                KeyEvent.KEYCODE_BACK,
                0,
                0,
                KeyCharacterMap.VIRTUAL_KEYBOARD,
                0,
                0,
                InputDevice.SOURCE_KEYBOARD);
        activity.dispatchKeyEvent(backKey);
    }

    private void beginDown() {
        // Prevents a second DOWN while a gesture is already open.
        if (isDown) {
            return;
        }

        isDown = true;
        // Set before the first dispatch so DOWN, every MOVE and the final UP or CANCEL share one
        // downTime.
        touchDownTime = SystemClock.uptimeMillis();
        dispatchTouch(MotionEvent.ACTION_DOWN);
        cursorView.setPressedLook(true);
        sendBreadcrumb("gamepad press started " + describeCursorPosition());
    }

    private void endDown(int action) {
        // No-op without an active press, so hide and layout changes can call it unconditionally.
        if (!isDown) {
            return;
        }

        isDown = false;
        dispatchTouch(action);
        cursorView.setPressedLook(false);
        sendBreadcrumb("gamepad press "
                + (action == MotionEvent.ACTION_UP ? "released" : "cancelled")
                + " " + describeCursorPosition());
    }

    private void dispatchTouch(int action) {
        // Cursor coordinates are relative to the player; adding its window location gives window
        // coordinates. A player at (0, 80) with the cursor at (100, 50) yields (100, 130).
        unityPlayer.getLocationInWindow(unityPlayerLocation);
        float x = unityPlayerLocation[0] + cursorX;
        float y = unityPlayerLocation[1] + cursorY;

        MotionEvent touch = MotionEvent.obtain(
                touchDownTime,
                SystemClock.uptimeMillis(),
                action,
                x,
                y,
                0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);

        // Dispatch through the window's view hierarchy rather than
        // Activity.dispatchTouchEvent(); let the activity handle it only if
        // no view consumed it.
        if (!activity.getWindow().superDispatchTouchEvent(touch)) {
            activity.onTouchEvent(touch);
        }
        // Returns the event to the pool; it must not be used afterwards.
        touch.recycle();
    }

    /**
     * Applies a radial dead zone and rescales the remainder to 0..1 along the stick's direction.
     * Example: x = 0.5, y = 0 gives (0.5 - 0.25) / 0.75 = 0.333, so stickX = 0.333. The min caps
     * diagonals whose raw magnitude exceeds 1, and magnitude is above 0.25 here, so the divisions
     * are safe.
     */
    private void readLeftStick(MotionEvent event) {
        float x = event.getAxisValue(MotionEvent.AXIS_X);
        float y = event.getAxisValue(MotionEvent.AXIS_Y);
        float magnitude = (float) Math.hypot(x, y);
        if (magnitude <= STICK_DEAD_ZONE) {
            stickX = 0f;
            stickY = 0f;
            return;
        }

        float scaledMagnitude = Math.min((magnitude - STICK_DEAD_ZONE)
                / (1f - STICK_DEAD_ZONE), 1f);
        float normalizedX = x / magnitude;
        float normalizedY = y / magnitude;
        stickX = normalizedX * scaledMagnitude;
        stickY = normalizedY * scaledMagnitude;
    }

    private boolean moveCursor(float elapsedSeconds) {
        float previousX = cursorX;
        float previousY = cursorY;
        float magnitude = (float) Math.hypot(stickX, stickY);
        // Speed grows with deflection and is multiplied by the stick component again, so velocity
        // grows with its square. At half deflection along x with density 2: speed 1200 px/s,
        // movement 0.5 * 1200 = 600 px/s; full deflection gives 2400 px/s.
        float speed = CURSOR_MAX_SPEED_DP_PER_SECOND * density * magnitude;
        cursorX += stickX * speed * elapsedSeconds;
        cursorY += stickY * speed * elapsedSeconds;
        clampCursor();
        // Exact equality arises when the clamp holds the cursor at an edge it is pushed against.
        if (cursorX == previousX && cursorY == previousY) {
            return false;
        }

        updateCursorViewPosition();
        cursorView.requestLayout();
        // An active press follows the cursor as a drag.
        if (isDown) {
            dispatchTouch(MotionEvent.ACTION_MOVE);
        }
        return true;
    }

    private void startFrameLoop() {
        if (isFrameLoopRunning) {
            return;
        }

        isFrameLoopRunning = true;
        // Clears the timestamp so the first frame does not measure from a previous run's last
        // frame.
        lastFrameTimeNanos = 0L;
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void stopFrameLoop() {
        // Stick values are zeroed even when no loop is running, so a later doFrame would stop at
        // once.
        stickX = 0f;
        stickY = 0f;
        if (!isFrameLoopRunning) {
            return;
        }

        isFrameLoopRunning = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    private void show(String reason) {
        // Returning early keeps repeated stick events from queuing more than one idle check.
        if (isCursorVisible()) {
            return;
        }
        // The view is created lazily and reused; the cursor starts at the player's center only the
        // first time, and later shows resume at the last position.
        if (cursorView == null) {
            createCursorView();
            cursorX = unityPlayer.getWidth() / 2f;
            cursorY = unityPlayer.getHeight() / 2f;
        }

        // Re-clamps in case the player shrank while the cursor was hidden.
        clampCursor();
        updateCursorViewPosition();
        cursorView.setAlpha(1f);
        cursorView.setVisibility(View.VISIBLE);
        // The first check fires after the dim delay, and checkIdle then reschedules itself.
        handler.postDelayed(idleCheck, IDLE_DIM_DELAY_MS);

        Log.i(LOG_TAG, "Gamepad cursor shown: " + reason);
        sendBreadcrumb("gamepad cursor shown reason=" + reason);
    }

    private void hide(String reason) {
        // The press is canceled, the loop stopped and the idle check removed even when already
        // hidden, so no stale state survives.
        endDown(MotionEvent.ACTION_CANCEL);
        stopFrameLoop();
        handler.removeCallbacks(idleCheck);
        if (!isCursorVisible()) {
            return;
        }

        cursorView.setVisibility(View.GONE);
        Log.i(LOG_TAG, "Gamepad cursor hidden: " + reason);
        sendBreadcrumb("gamepad cursor hidden reason=" + reason);
    }

    /**
     * Example: with 20 s of idleness it re-checks in 10 s; at 45 s it dims and re-checks in 75 s;
     * at 120 s with no press it hides. While a press is held past 120 s, hideDelay is not
     * positive, so it stays dimmed and re-checks every 30 s.
     */
    private void checkIdle() {
        long idleDuration = SystemClock.uptimeMillis() - lastGamepadInputTime;
        if (idleDuration < IDLE_DIM_DELAY_MS) {
            handler.postDelayed(idleCheck, IDLE_DIM_DELAY_MS - idleDuration);
        } else if (idleDuration >= IDLE_HIDE_DELAY_MS && !isDown) {
            hide("idle");
        } else {
            // Dim the idle cursor and check again when it is due to be hidden.
            cursorView.setAlpha(CURSOR_IDLE_ALPHA);
            long hideDelay = IDLE_HIDE_DELAY_MS - idleDuration;
            handler.postDelayed(idleCheck, hideDelay > 0L
                    ? hideDelay : IDLE_DIM_DELAY_MS);
        }
    }

    private void onGamepadInput(int deviceId) {
        // Remembers the latest device so a disconnect hides the cursor only for that device.
        gamepadDeviceId = deviceId;
        resetIdleTimer();
    }

    private void resetIdleTimer() {
        lastGamepadInputTime = SystemClock.uptimeMillis();
        if (cursorView != null) {
            // Any gamepad input restores full opacity after dimming.
            cursorView.setAlpha(1f);
        }
    }

    private boolean isCursorVisible() {
        return cursorView != null && cursorView.getVisibility() == View.VISIBLE;
    }

    private void createCursorView() {
        // Rounded to whole pixels; updateCursorViewPosition reads this width back as the cursor
        // size.
        int cursorSize = Math.round(CURSOR_DIAMETER_DP * density);
        cursorView = new CursorView(activity, density);
        cursorView.setVisibility(View.GONE);
        // Raised Z draws it above siblings in the same parent that have lower Z.
        cursorView.setTranslationZ(CURSOR_Z_DP * density);
        // Added as extra content layered over the activity's views, anchored top-left so
        // translations start at the parent's origin.
        activity.addContentView(cursorView, new FrameLayout.LayoutParams(
                cursorSize, cursorSize, Gravity.TOP | Gravity.LEFT));
    }

    private void clampCursor() {
        // Keeps the cursor within [0, width - 1]; before layout, when width is 0, it collapses to
        // 0.
        cursorX = Math.max(0f, Math.min(cursorX, unityPlayer.getWidth() - 1f));
        cursorY = Math.max(0f, Math.min(cursorY, unityPlayer.getHeight() - 1f));
    }

    private void updateCursorViewPosition() {
        // Subtracting half the size centers the square view on the cursor point.
        float cursorHalfSize = cursorView.getLayoutParams().width / 2f;
        unityPlayer.getLocationInWindow(unityPlayerLocation);
        ((View) cursorView.getParent()).getLocationInWindow(cursorParentLocation);

        // Offset between the player and the cursor's parent, which need not share an origin.
        float offsetX = unityPlayerLocation[0] - cursorParentLocation[0];
        float offsetY = unityPlayerLocation[1] - cursorParentLocation[1];
        cursorView.setTranslationX(offsetX + cursorX - cursorHalfSize);
        cursorView.setTranslationY(offsetY + cursorY - cursorHalfSize);
    }

    private void onUnityPlayerLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        boolean sizeChanged = right - left != oldRight - oldLeft
                || bottom - top != oldBottom - oldTop;
        boolean positionChanged = left != oldLeft || top != oldTop;
        if (!isCursorVisible()) {
            return;
        }
        // A pure move only re-aligns the view; a size change cancels any synthetic press before
        // re-clamping into the new bounds.
        if (positionChanged && !sizeChanged) {
            updateCursorViewPosition();
        } else if (sizeChanged) {
            endDown(MotionEvent.ACTION_CANCEL);
            clampCursor();
            updateCursorViewPosition();
        }
    }

    private String describeCursorPosition() {
        return "x=" + Math.round(cursorX) + " y=" + Math.round(cursorY);
    }

    /**
     * Needs both a matching source and a non-virtual device; an event with no device is rejected.
     */
    private static boolean isFromPhysicalDevice(InputEvent event, int source) {
        if (!event.isFromSource(source)) {
            return false;
        }
        InputDevice device = event.getDevice();
        return device != null && !device.isVirtual();
    }

    /**
     * Passes the message through UnitySendMessage to the fixed receiver and method names.
     */
    private static void sendBreadcrumb(String message) {
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, UNITY_BREADCRUMB_METHOD, message);
    }

    /**
     * Square cursor drawn as a filled circle with a dark-edged white ring and a center dot; its
     * size comes from the layout params.
     */
    private static final class CursorView extends View {
        private static final float PRESSED_SCALE = 0.8f;
        private static final float DOT_RADIUS_DP = 3f;
        private static final float CONTRAST_WIDTH_DP = 5.5f;
        private static final float RING_WIDTH_DP = 3f;
        private static final int FILL_COLOR = 0x40FFFFFF;
        private static final int PRESSED_FILL_COLOR = 0x99FFFFFF;
        private static final int RING_COLOR = Color.WHITE;
        private static final int CONTRAST_COLOR = 0xB3000000;

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint contrastPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dotRadius;
        private final float contrastWidth;

        CursorView(Context context, float density) {
            super(context);
            contrastWidth = CONTRAST_WIDTH_DP * density;
            dotRadius = DOT_RADIUS_DP * density;
            fillPaint.setColor(FILL_COLOR);
            ringPaint.setColor(RING_COLOR);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(RING_WIDTH_DP * density);
            contrastPaint.setColor(CONTRAST_COLOR);
            contrastPaint.setStyle(Paint.Style.STROKE);
            contrastPaint.setStrokeWidth(contrastWidth);
            dotPaint.setColor(RING_COLOR);

            // Not focusable and hidden from accessibility services.
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Pressed state uses the stronger fill and shrinks the view to 80% about its pivot;
         * invalidate redraws with the new fill color.
         */
        void setPressedLook(boolean isPressed) {
            fillPaint.setColor(isPressed ? PRESSED_FILL_COLOR : FILL_COLOR);
            setScaleX(isPressed ? PRESSED_SCALE : 1f);
            setScaleY(isPressed ? PRESSED_SCALE : 1f);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            // Uses the width for both axes; createCursorView makes the view square.
            float centerY = centerX;
            // Insets by half the contrast stroke so the widest stroke stays inside the bounds.
            // Density 2: size 68, center 34, stroke 11, radius 28.5, outer edge 34.
            float radius = centerX - contrastWidth / 2f;

            canvas.drawCircle(centerX, centerY, radius, fillPaint);
            // The wider dark stroke goes down first, and the narrower white ring on top leaves a
            // dark border on both sides.
            canvas.drawCircle(centerX, centerY, radius, contrastPaint);
            canvas.drawCircle(centerX, centerY, radius, ringPaint);
            // A thin dark halo around the dot, drawn before the dot itself.
            canvas.drawCircle(centerX, centerY, dotRadius + contrastWidth / 4f, contrastPaint);
            canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
        }
    }
}
