/*
 * Starts the Unity player activity and makes several startup decisions from flags in Unity's
 * PlayerPrefs SharedPreferences file. These flags control clearing Unity's persistent surface on
 * low-RAM devices, routing input through a GamepadInputAdapter, and large-screen handling. In
 * onCreate, the large-screen flag, the orientation policy and the VkQuality probe run before
 * super.onCreate, while the steps that use mUnityPlayer run after it. With large-screen support
 * on, the Unity view is wrapped in a black column capped at a 3:4 width-to-height ratio, and
 * orientation is pinned to portrait except in multi-window mode or on large screens. Unity always
 * receives -force-gles, and a static start time lets callers read elapsed uptime.
 */
package com.jallatra.evvalio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.braze.Braze;
import com.braze.unity.BrazeUnityPlayerActivity;
import com.braze.unity.EventSubscriberFactory;
import com.braze.unity.configuration.UnityConfigurationProvider;
import com.google.android.games.vkquality.VKQuality;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

public class LaunchWithTimerActivity extends BrazeUnityPlayerActivity
{
    // ---------------------------------------------------------------------
    // VkQuality
    // ---------------------------------------------------------------------
    private static final int OVERRIDE_NONE = 0;

    private static final int OVERRIDE_GLES = 1;

    private static final int OVERRIDE_VULKAN = 2;

    /**
     * Set by CheckVkQuality to OVERRIDE_VULKAN or OVERRIDE_GLES, and left at OVERRIDE_NONE when
     * the probe fails to start; it is read only by the log line in
     * updateUnityCommandLineArguments.
     */
    private int apiOverride = OVERRIDE_NONE;

    /**
     * Null when the flag is off or creation threw, so every forwarding method below checks it
     * before use.
     */
    private GamepadInputAdapter gamepadInput;

    /**
     * Remembers which Braze instance already has the Unity push subscriber, compared by identity,
     * so a repeated call with the same instance subscribes nothing.
     */
    private Braze mBrazeWithUnityPushListener;

    // ---------------------------------------------------------------------
    // Preserved content capture CCX kill switch
    // ---------------------------------------------------------------------
    private static final String PRESERVED_CONTENT_LOG_TAG = "PRESERVED_CONTENT_CAPTURE";

    private static final String UNITY_PLAYER_PREFS_SUFFIX = ".v2.playerprefs"; // PlayerPrefs filename used by Unity on Android
    /**
     * Shares the PlayerPrefs file with the other flags; only the value IN_ROLLOUT_DEFAULT keeps
     * the RAM check active.
     */
    private static final String IN_ROLLOUT_KEY = "preserved_content_capture_in_rollout";
    private static final String RAM_THRESHOLD_MB_KEY = "preserved_content_capture_ram_threshold_mb";

    /**
     * A missing key reads as this value, so devices with no stored flag are treated as in rollout.
     */
    private static final int IN_ROLLOUT_DEFAULT = 1;
    /**
     * Devices whose total RAM in whole megabytes is at or below this value have the persistent
     * surface cleared.
     */
    private static final int RAM_THRESHOLD_MB_DEFAULT = 4096;

    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    /**
     * Private field name looked up by reflection on UnityPlayer; if it does not exist,
     * getDeclaredField throws and the catch only logs.
     */
    private static final String PERSISTENT_UNITY_SURFACE_FIELD = "m_PersistentUnitySurface";

    // ---------------------------------------------------------------------
    // Gamepad input CCX kill switch
    // ---------------------------------------------------------------------
    private static final String GAMEPAD_INPUT_LOG_TAG = "GamepadInput";

    private static final String GAMEPAD_INPUT_IN_ROLLOUT_KEY = "gamepad_input_in_rollout";

    /**
     * As with the other flags, an absent key means enabled and any other stored value disables
     * gamepad input.
     */
    private static final int GAMEPAD_INPUT_IN_ROLLOUT_DEFAULT = 1;

    // ---------------------------------------------------------------------
    // Large screen support CCX kill switch
    // ---------------------------------------------------------------------
    private static final String LARGE_SCREEN_LOG_TAG = "LARGE_SCREEN";

    private static final String LARGE_SCREEN_SUPPORT_IN_ROLLOUT_KEY = "large_screen_support_in_rollout";

    private static final int LARGE_SCREEN_SUPPORT_IN_ROLLOUT_DEFAULT = 1;

    private static final int LARGE_SCREEN_MIN_SMALLEST_WIDTH_DP = 600; // Smallest width in dp that counts as a large screen

    /**
     * Matches no ActivityInfo orientation constant, so the first applyOrientationPolicy call
     * always reaches setRequestedOrientation.
     */
    private static final int NO_ORIENTATION_APPLIED = Integer.MIN_VALUE;

    /**
     * Read once in onCreate and never refreshed, so a changed preference takes effect only on the
     * next onCreate.
     */
    private boolean mIsLargeScreenSupportEnabled;

    private int mAppliedOrientation = NO_ORIENTATION_APPLIED;

    /**
     * Stays null unless setContentView wrapped the Unity view, which is why
     * onMultiWindowModeChanged checks it.
     */
    private MaxAspectColumnLayout mColumnLayout;

    /**
     * One Runnable kept for the activity's lifetime, so repeated orientation requests post the
     * same object.
     */
    private final Runnable mApplyOrientationPolicy = this::applyOrientationPolicy;

    private static final boolean FORCE_GLES_TEMP_HACK = true;

    /**
     * Static so getElapsedActivityTime needs no instance; each onCreate overwrites it, so the
     * value tracks the latest activity creation.
     */
    protected static long mActivityStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Start activity timer immediately.
        mActivityStartTime = SystemClock.uptimeMillis();
        // Must be set before applyOrientationPolicy and any setContentView call, because both
        // return to default behavior while it is false.
        mIsLargeScreenSupportEnabled = readIsLargeScreenSupportEnabled();
        applyOrientationPolicy();

        // Stores the VkQuality recommendation in apiOverride before super.onCreate.
        CheckVkQuality();

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it writes a field on mUnityPlayer.
        TryDisablePreservedContentCapture();

        // Disable Braze SDK at startup.
        Braze.disableSdk(this);

        // Also needs mUnityPlayer, so it follows super.onCreate.
        gamepadInput = TryCreateGamepadInput();

        // getDisplay on the activity and getSupportedModes are used only on API 30 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            Window window = getWindow();
            WindowManager.LayoutParams attrs = window.getAttributes();
            Display display = getDisplay();
            Display.Mode[] modes = display.getSupportedModes();

            // Starting at 60 with <= picks the fastest mode at or above 60 Hz, and the later mode
            // wins a tie. Example: modes 60 Hz (id 1) and 120 Hz (id 2) give id 2. If every mode
            // is below 60 Hz, the id stays 0, which the window treats as no preference.
            float highest_refresh_rate = 60;
            int highest_refresh_rate_mode_id = 0;

            for(Display.Mode mode : modes) 
            {
                if(highest_refresh_rate <= mode.getRefreshRate()) 
                {
                    highest_refresh_rate = mode.getRefreshRate();
                    highest_refresh_rate_mode_id = mode.getModeId();
                }
            }

            attrs.preferredDisplayModeId = highest_refresh_rate_mode_id;
            window.setAttributes(attrs);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (gamepadInput != null)
        {
            // Forwarded after super.onResume, mirroring onPause, which forwards before
            // super.onPause.
            gamepadInput.onResume();
        }
    }

    @Override
    public void onPause()
    {
        if (gamepadInput != null)
        {
            gamepadInput.onPause();
        }

        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (gamepadInput != null)
        {
            gamepadInput.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // A true result means the adapter consumed the key, and the Unity view never receives it.
        if (gamepadInput != null && gamepadInput.handleKeyEvent(event))
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        // Same consume-or-pass rule as dispatchKeyEvent, applied to joystick and other generic
        // motion events.
        if (gamepadInput != null && gamepadInput.handleGenericMotionEvent(event))
        {
            return true;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Lets the gamepad input see every touch event before normal dispatch.
     */
    public boolean safedk_LaunchWithTimerActivity_dispatchTouchEvent(MotionEvent event)
    {
        if (gamepadInput != null)
        {
            // The adapter only observes the touch: its return value is ignored, and normal
            // dispatch always continues.
            gamepadInput.onTouchEvent(event);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        Logger.d("Braze|SafeDK: Execution> Lcom/jallatra/evvalio/LaunchWithTimerActivity;->dispatchTouchEvent(Landroid/view/MotionEvent;)Z");
        DetectTouchUtils.activityOnTouch(this, "com.appboy", event);
        // Reports the touch through DetectTouchUtils first, then lets the gamepad adapter observe
        // it before normal dispatch.
        return safedk_LaunchWithTimerActivity_dispatchTouchEvent(event);
    }

    // -------------------------------------------------------------------------
    // Large screen support: pin column width while being aware of app windowing.
    // -------------------------------------------------------------------------

    @Override
    public void setContentView(View view) // Replace the bare Unity surface with the column layout before it is parented.
    {
        // Wraps only the exact mUnityPlayer view while it has no parent; adding an already
        // parented view to the column would throw, so any other case falls through unchanged.
        if (mIsLargeScreenSupportEnabled && view != null && view == mUnityPlayer && view.getParent() == null)
        {
            mColumnLayout = new MaxAspectColumnLayout(this, view);
            super.setContentView(mColumnLayout);
        }
        else
        {
            super.setContentView(view);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) // Re-apply the orientation policy after configuration changes.
    {
        super.onConfigurationChanged(newConfig);
        // Orientation is re-evaluated because a resize can change the result of isLargeScreen.
        applyOrientationPolicy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) // Re-pin the Activity orientation whenever Multi-window mode toggles.
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        applyOrientationPolicy();
        View column = mColumnLayout;
        if (column != null)
        {
            // Multi-window mode changes how the column's onApplyWindowInsets rewrites insets, so
            // they are requested again.
            column.requestApplyInsets();
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) // With large screen support, requests are ignored and the orientation policy is re-applied.
    {
        if (!mIsLargeScreenSupportEnabled)
        {
            super.setRequestedOrientation(requestedOrientation);
            return;
        }

        // The requested value is only logged; the policy decides the actual orientation.
        Log.i(LARGE_SCREEN_LOG_TAG, "requestedOrientation=" + requestedOrientation);
        // Posting to the UI thread lets callers on other threads, such as Unity's, request
        // orientation without touching the activity off-thread.
        runOnUiThread(mApplyOrientationPolicy);
    }

    // Gets the Braze instance and subscribes it to Unity events, if not already done.
    public void subscribeBrazePushEventsToUnity()
    {
        Braze braze = Braze.getInstance(this);
        if (braze == mBrazeWithUnityPushListener) return;
        mBrazeWithUnityPushListener = braze;
        UnityConfigurationProvider unityConfigProvider = new UnityConfigurationProvider(this);
        braze.subscribeToPushNotificationEvents(EventSubscriberFactory.INSTANCE.createPushEventSubscriber(unityConfigProvider));
    }

    // Gets the time elapsed for the Activity.
    public static long getElapsedActivityTime()
    {
        // If no onCreate has run, the start time is 0 and the result is the full uptime since
        // boot.
        return SystemClock.uptimeMillis() - mActivityStartTime;
    }

    // -------------------------------------------------------------------------
    // Large screen support: setRequestedOrientation helpers.
    // -------------------------------------------------------------------------

    private void applyOrientationPolicy()
    {
        if (!mIsLargeScreenSupportEnabled)
        {
            return;
        }

        // Example: a phone in full screen gets SCREEN_ORIENTATION_PORTRAIT, while the same phone
        // in split-screen, or any tablet, gets SCREEN_ORIENTATION_FULL_USER.
        boolean shouldApplyFreeOrientation = isInMultiWindowMode() || isLargeScreen();
        int targetOrientation = shouldApplyFreeOrientation ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Skips the system call when the target is unchanged, since onConfigurationChanged calls
        // this method on every configuration change.
        if (targetOrientation == mAppliedOrientation)
        {
            return;
        }

        mAppliedOrientation = targetOrientation;
        Log.i(LARGE_SCREEN_LOG_TAG, "appliedOrientation=" + targetOrientation);
        // Calls super directly because this class's setRequestedOrientation override would only
        // post the policy again.
        super.setRequestedOrientation(targetOrientation);
    }

    private boolean readIsLargeScreenSupportEnabled()
    {
        int inRollout = LARGE_SCREEN_SUPPORT_IN_ROLLOUT_DEFAULT;
        try
        {
            // Any exception here leaves inRollout at the default, so read failures keep
            // large-screen support on.
            inRollout = getSharedPreferences(getPackageName() + UNITY_PLAYER_PREFS_SUFFIX, Context.MODE_PRIVATE).getInt(LARGE_SCREEN_SUPPORT_IN_ROLLOUT_KEY, LARGE_SCREEN_SUPPORT_IN_ROLLOUT_DEFAULT);
        }
        catch (Throwable t)
        {
            Log.w(LARGE_SCREEN_LOG_TAG, "Could not read " + LARGE_SCREEN_SUPPORT_IN_ROLLOUT_KEY + ": " + t);
        }

        Log.i(LARGE_SCREEN_LOG_TAG, "inRollout=" + inRollout);
        // True only for exactly 1; for example, a stored 0 or 2 disables the feature.
        return inRollout == LARGE_SCREEN_SUPPORT_IN_ROLLOUT_DEFAULT;
    }

    private boolean isLargeScreen()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
            float density = getResources().getDisplayMetrics().density;
            // Uses the largest window the display allows, not the current window, so split-screen
            // does not shrink the result. Example: 2560x1600 px at density 2.0 gives 1600/2 = 800
            // dp, so the screen is large; 1080x2400 at 2.75 gives 392 dp, so it is not.
            int smallestWidthDp = (int)(Math.min(bounds.width(), bounds.height()) / density);
            return smallestWidthDp >= LARGE_SCREEN_MIN_SMALLEST_WIDTH_DP;
        }
        // Below API 30, the configuration's smallest width is used instead.
        return getResources().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_MIN_SMALLEST_WIDTH_DP;
    }

    // -------------------------------------------------------------------------
    // Column layout for landscape on large screens.
    // -------------------------------------------------------------------------

    private static final class MaxAspectColumnLayout extends FrameLayout
    {
        /**
         * Width-to-height cap: the column is never wider than three quarters of its height.
         */
        private static final float MAX_ASPECT_RATIO = 3.0f / 4.0f;

        private final View mUnityView;
        private final View mBarTouchSink;

        MaxAspectColumnLayout(Context context, View unityView)
        {
            super(context);
            setBackgroundColor(Color.BLACK);
            mUnityView = unityView;
            mBarTouchSink = new BarTouchSink(context);
            // Added first, so it sits beneath the Unity view and receives only touches that fall
            // outside the column.
            addView(mBarTouchSink, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Gravity.CENTER centers the narrowed column, leaving equal black bars on both sides.
            addView(unityView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int windowWidth = MeasureSpec.getSize(widthMeasureSpec);
            int windowHeight = MeasureSpec.getSize(heightMeasureSpec);

            int columnWidth = windowWidth;
            // An unspecified or zero height would give a zero-width column, so the full width is
            // kept instead.
            if (windowHeight > 0)
            {
                // Example: a 2560x1600 window gives min(2560, 1200) = 1200, leaving 680 px bars on
                // each side; a 1080x2400 portrait window gives min(1080, 1800) = 1080, so there
                // are no bars.
                columnWidth = Math.min(windowWidth, (int)(windowHeight * MAX_ASPECT_RATIO));
            }

            int heightSpec = MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY);
            // The sink always spans the whole window, so both bars are covered.
            mBarTouchSink.measure(MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.EXACTLY), heightSpec);
            mUnityView.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), heightSpec);
            setMeasuredDimension(windowWidth, windowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            super.onLayout(changed, left, top, right, bottom);

            if (changed)
            {
                Log.i(LARGE_SCREEN_LOG_TAG, "window=" + getWidth() + "x" + getHeight() + " column=" + mUnityView.getWidth() + "x" + mUnityView.getHeight() + " left=" + mUnityView.getLeft());
            }
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets)
        {
            // Only in multi-window mode on API 30 and above, where the WindowInsets.Type and
            // DisplayCutout constructors used by SystemBarsAsCutout exist.
            if (((Activity)getContext()).isInMultiWindowMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                insets = SystemBarsAsCutout.apply(insets);
            }

            return super.onApplyWindowInsets(insets);
        }
    }

    // Full-size view behind the column that consumes touches landing on the black bars.
    private static final class BarTouchSink extends View
    {
        BarTouchSink(Context context)
        {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public boolean onGenericMotionEvent(android.view.MotionEvent event)
        {
            // Consumes pointer-class events such as mouse hover and scroll over the bars; other
            // sources stay unhandled.
            return event.isFromSource(android.view.InputDevice.SOURCE_CLASS_POINTER);
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event)
        {
            // Returning true claims every touch on the bars, so the gesture stream stays with the
            // sink.
            return true;
        }
    }

    // Reports the system bar insets as part of the display cutout.
    private static final class SystemBarsAsCutout {
        static WindowInsets apply(WindowInsets insets) {
            int cutoutMask = WindowInsets.Type.displayCutout();
            int barsMask = cutoutMask | WindowInsets.Type.systemBars();
            Insets cutoutOnly = insets.getInsets(cutoutMask);
            Insets widened = insets.getInsets(barsMask);
            // Equal insets mean the system bars reach no further than the cutout, so the original
            // object is returned.
            if (widened.equals(cutoutOnly)) {
                return insets;
            }
            DisplayCutout existing = insets.getDisplayCutout();
            // Keeps any existing cutout bounding rectangles and only widens the safe insets; with
            // no cutout, no rectangles are given.
            DisplayCutout fullCutout = existing == null
                    ? new DisplayCutout(widened, null, null, null, null)
                    : new DisplayCutout(widened,
                            existing.getBoundingRectLeft(),
                            existing.getBoundingRectTop(),
                            existing.getBoundingRectRight(),
                            existing.getBoundingRectBottom());
            return new WindowInsets.Builder(insets).setDisplayCutout(fullCutout).build();
        }
    }

    private void TryDisablePreservedContentCapture()
    {
        boolean disabled = false;
        boolean prefsWritten = false;
        // The -1 values mark readings not yet taken, so the logs show how far the method got
        // before returning or throwing.
        int inRollout = -1;
        int thresholdMb = -1;
        long totalMemMb = -1;

        try
        {
            // The kill switch is read from Unity's PlayerPrefs file.
            SharedPreferences prefs = getSharedPreferences(getPackageName() + UNITY_PLAYER_PREFS_SUFFIX, Context.MODE_PRIVATE);
            // Tells an absent key apart from an explicit 1, because both read as 1 below.
            prefsWritten = prefs.contains(IN_ROLLOUT_KEY);
            inRollout = prefs.getInt(IN_ROLLOUT_KEY, IN_ROLLOUT_DEFAULT);

            if (inRollout != IN_ROLLOUT_DEFAULT)
            {
                // Kill switch is off: preserved-content capture stays enabled for all devices.
                Log.i(PRESERVED_CONTENT_LOG_TAG, "inRollout=" + inRollout + " prefsWritten=" + prefsWritten + " disabled=" + disabled);
                return;
            }

            thresholdMb = prefs.getInt(RAM_THRESHOLD_MB_KEY, RAM_THRESHOLD_MB_DEFAULT);

            ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            // Integer division truncates. Example: 3,900,000,000 bytes gives 3719 MB, which is at
            // or below the default 4096, so disabled becomes true.
            totalMemMb = memInfo.totalMem / BYTES_PER_MEGABYTE;

            disabled = totalMemMb <= thresholdMb;

            if (disabled)
            {
                // Clear Unity's persistent surface through reflection.
                Field field = UnityPlayer.class.getDeclaredField(PERSISTENT_UNITY_SURFACE_FIELD);
                field.setAccessible(true);
                // Writes null to the field on this activity's mUnityPlayer instance.
                field.set(mUnityPlayer, null);
            }

            Log.i(PRESERVED_CONTENT_LOG_TAG, "totalMem=" + totalMemMb + "MB threshold=" + thresholdMb + "MB inRollout=" + inRollout + " prefsWritten=" + prefsWritten + " disabled=" + disabled);
        }
        catch (Throwable t)
        {
            // Never block game launch: log the reason and keep the default preserved-content behavior.
            Log.w(PRESERVED_CONTENT_LOG_TAG, "Could not disable preserved-content capture: totalMem=" + totalMemMb + "MB threshold=" + thresholdMb + "MB inRollout=" + inRollout + " prefsWritten=" + prefsWritten + ": " + t);
        }
    }

    private GamepadInputAdapter TryCreateGamepadInput()
    {
        try
        {
            SharedPreferences prefs = getSharedPreferences(getPackageName() + UNITY_PLAYER_PREFS_SUFFIX, Context.MODE_PRIVATE);
            // Only the value 1, or an absent key, creates the adapter.
            int inRollout = prefs.getInt(GAMEPAD_INPUT_IN_ROLLOUT_KEY, GAMEPAD_INPUT_IN_ROLLOUT_DEFAULT);

            if (inRollout != GAMEPAD_INPUT_IN_ROLLOUT_DEFAULT)
            {
                Log.i(GAMEPAD_INPUT_LOG_TAG, "Gamepad input disabled by CCX");
                return null;
            }

            return new GamepadInputAdapter(this, mUnityPlayer);
        }
        catch (Throwable t)
        {
            Log.w(GAMEPAD_INPUT_LOG_TAG, "Could not create gamepad input: " + t);
            // Returning null leaves every lifecycle and input forwarder as a no-op.
            return null;
        }
    }

    private void CheckVkQuality()
    {
        VKQuality quality = new VKQuality(this);

        int startResult = quality.StartVkQuality("");
        // A nonzero result returns early, leaving apiOverride at OVERRIDE_NONE and skipping
        // StopVkQuality.
        if (startResult != 0)
        {
            Log.e("VKQUALITY", "VkQuality start failed with result: " + startResult);
            return;
        }

        int recommendation = quality.GetVkQuality();

        // Recommendations 0, 1 and 2 map to Vulkan, anything else to GLES.
        if (recommendation == 0 || recommendation == 1 || recommendation == 2)
        {
            apiOverride = OVERRIDE_VULKAN;
        }
        else
        {
            apiOverride = OVERRIDE_GLES;
        }

        quality.StopVkQuality();
    }

    // GLES is always forced; the VkQuality recommendation is only logged.
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // apiOverride is logged as its number: 0 none, 1 GLES, 2 Vulkan.
        Log.i("VKQUALITY", "Vulkan disabled, passing -force-gles (VkQuality recommendation was: " + apiOverride + ")");
        // Appends rather than replaces, so any arguments already passed to Unity are kept.
        return appendCommandLineArgument(cmdLine, "-force-gles");
    }

    private String appendCommandLineArgument(String commandLine, String argument)
    {
        // A null or empty argument returns commandLine unchanged, even when it is null.
        if (argument == null || argument.isEmpty())
        {
            return commandLine;
        }

        if (commandLine == null || commandLine.isEmpty())
        {
            return argument;
        }

        // Example: "-a" and "-force-gles" give "-a -force-gles", while a null or empty commandLine
        // gives "-force-gles".
        return commandLine + " " + argument;
    }

}
