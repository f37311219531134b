/*
 * Drives a banner rotation loop for a BannerLayout. Worker threads load banners, time each phase
 * and post timed messages to one Handler, which runs on the looper of the thread that built this
 * controller. That handler decides the next step. Success draws the next queued banner, a draw
 * delay leads to a rotate animation, and the animation end starts a demonstration period, after
 * which the next banner is drawn. Failures hide the layout and retry after a back-off. pause() and
 * hold() interrupt the running delay thread; its leftover time is parked in a waiting thread until
 * resume() or unhold() notifies the matching lock. Visibility and listener callbacks are raised
 * along the way.
 */
package com.norlenia.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.location.AbstractLocationManager;
import com.norlenia.location.AdLocationManager;
import com.norlenia.ormma.OrmmaView;
import com.norlenia.request.Banner;
import com.norlenia.request.HTTPBannerLoader;
import com.norlenia.request.Response;
import com.norlenia.utils.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BannerLayoutController {
    
    private static final String TAG = "NORLENIA:BannerLayoutController";
    
    /**
     * Thread names are the keys that ThreadHolder uses, so pause(), hold() and dismiss() can
     * interrupt a running task by its name.
     */
    private static final String THREAD_PAUSE = "NORLENIA Pause Thread";
    private static final String THREAD_DRAW = "NORLENIA Draw Thread";
    private static final String THREAD_DEMO = "NORLENIA Demostration Thread";
    private static final String THREAD_LOAD = "NORLENIA Banner Loader Thread";
    private static final String THREAD_ERROR = "NORLENIA On Error Thread";
    private static final String THREAD_HOLD = "NORLENIA Hold Thread";
    
    /**
     * DELAY_ON_LOADING_FAILED is the total back-off from the start of an error task to the retry
     * load. DELAY_FOR_DRAW_BANNER is the time a freshly drawn banner waits before the rotate.
     */
    private static final long DELAY_ON_LOADING_FAILED = 15000L;
    private static final long DELAY_FOR_DRAW_BANNER = 5000L;
    
    /**
     * MESSAGE_SUCCESS and MESSAGE_EMPTY also serve as the loader status values that
     * TaskLoadBanners compares against. The other codes are used only between the tasks and
     * RotationHandler.
     */
    private static final int MESSAGE_SUCCESS = 200;
    private static final int MESSAGE_ERROR = 500;
    private static final int MESSAGE_EMPTY = 204;
    private static final int MESSAGE_DEMONSTRATE = 202;
    private static final int MESSAGE_DRAW = 201;
    private static final int MESSAGE_LOAD = 203;
    private static final int MESSAGE_HIDE = 400;
    
    /**
     * Readable names used only for the handler's debug log; MESSAGE_DEMONSTRATE is logged as
     * "MESSAGE_ROTATE".
     */
    private final static SparseArray<String> mMessages = new SparseArray<String>();
    static {
        mMessages.put(MESSAGE_EMPTY, "MESSAGE_EMPTY");
        mMessages.put(MESSAGE_SUCCESS, "MESSAGE_SUCCESS");
        mMessages.put(MESSAGE_ERROR, "MESSAGE_ERROR");
        mMessages.put(MESSAGE_DEMONSTRATE, "MESSAGE_ROTATE");
        mMessages.put(MESSAGE_DRAW, "MESSAGE_DRAW");
        mMessages.put(MESSAGE_LOAD, "MESSAGE_LOAD");
        mMessages.put(MESSAGE_HIDE, "MESSAGE_HIDE");
    }
    
    /**
     * Bundle keys written by generateTimedMessage: the remaining time in ms, and whether the
     * message resumes an interrupted delay or starts a fresh step.
     */
    private static final String MESSAGE_FIELD_TIME = "Remains";
    private static final String MESSAGE_FIELD_CONTINUE = "Continue";
    
    private final Context mContext;
    
    private final BannerLayout mBannerLayout;
    /**
     * Registry of the running delay, pause and hold threads, looked up by thread name. Load
     * threads are never added to it.
     */
    private final ThreadHolder mActiveThreads = new ThreadHolder();
    private final RotationHandler mHandler;
    /**
     * Animation listener passed to the layout; its onAnimationEnd is what starts each
     * demonstration period.
     */
    private final RotationListener mNestedListener;
    
    /**
     * Banner last taken from the queue by onDraw; startOnDrawTask reads its duration, so a draw
     * task needs onDraw to have run at least once.
     */
    private Banner currentBanner = null;
    
    /**
     * mClientAdListener is the caller's optional listener. mInnerAdListener is attached to both
     * ormma views and forwards every event to it, adding pause and resume around resize and
     * expand.
     */
    private AdStaticView.AdListener mClientAdListener = null;
    private AdStaticView.AdListener mInnerAdListener = null;
    
    /**
     * paused and holded park messages in RotationHandler. active becomes false only through
     * dismiss() or setActive. ready is true while a draw/rotate cycle is running, so a later
     * successful load does not start a second cycle. showable is the last visibility state
     * reported.
     */
    private boolean paused = false;
    private boolean active = true;
    private boolean ready = false;
    private boolean showable = false;
    private boolean holded = false;
    
    /**
     * Monitors for wait/notifyAll only. TaskPause waits on pauseLock until resume() notifies it,
     * and TaskHold waits on holdLock until unhold() notifies it.
     */
    private final String pauseLock = "pause";
    private final String holdLock = "hold";
    
    /**
     * Banners waiting to be shown. TaskLoadBanners appends a whole response, and onDraw takes
     * banners from the front one at a time.
     */
    private final List<Banner> queue = new LinkedList<Banner>();
    /**
     * When this list is non-empty, showable changes go to these listeners instead of toggling the
     * layout's visibility. They also hear each rotation animation start.
     */
    private final List<WrapperListener> wrappers = new LinkedList<WrapperListener>();
    
    /**
     * Runs one banner request off the UI thread. It posts SUCCESS, EMPTY or ERROR carrying the
     * part of timeForDraw that the request did not use.
     */
    private static class TaskLoadBanners extends Thread {

        private final Context context;
        private final Options options;
        private final Handler handler;
        private final List<Banner> queue;
        
        private final long timeForDraw;
        
        public TaskLoadBanners(Context context, Handler handler, Options options,
                List<Banner> queue, long timeForDraw) {
            setName(THREAD_LOAD);
            this.context = context;
            this.options = options;
            this.queue = queue;
            this.handler = handler;
            this.timeForDraw = timeForDraw;
        }

        @Override
        public void run() {
            if (options.isTestmode()) {
                Log.warning(TAG,"TEST MODE ENABLED! Do not forget switch "
                        + "it to FASLE in release!");
            }
            
            Log.debug_(TAG,"LOAD TASK - starting to load banners,reserved time "
                + "is: " + timeForDraw);
            // The location update runs before the request string is built, presumably so that the
            // request can carry it.
            if (options.getAdRequest().isLocationEnabled()) {
                AbstractLocationManager manager = AdLocationManager.
                        getInstance(context);
                manager.updateLocation();
            }
            
            long start = new Date().getTime();
            // The request string is always built, but it is only used when options carry no
            // explicit URL.
            String url = options.getHttpRequestString(context);
            HTTPBannerLoader bannerLoader;
            if (options.getUrl() != null) {
                bannerLoader = new HTTPBannerLoader(context, 
                        options.getUrl(), true);
            } else {
                bannerLoader = new HTTPBannerLoader(context, url);
            }
            Response response = bannerLoader.loadBanners();
            
            long end = new Date().getTime();
            // For example, timeForDraw 5000 with a 1200 ms request gives remains 3800. A 6000 ms
            // request gives -1000, which makes the draw task rotate at once because it sleeps only
            // for a positive delay.
            long remains = timeForDraw - (end - start);
            
            Log.debug_(TAG,"LOAD TASK - time remains: " + remains);
            
            // A success status with an empty banner list is treated like a failure, so it is
            // reported as ERROR, not EMPTY.
            if (bannerLoader.getStatus() == MESSAGE_SUCCESS && response != null 
                    && !response.getBanners().isEmpty()) {
                // Banners are appended to the queue shared with the handler's onDraw before
                // SUCCESS is posted, so onSuccess finds them there.
                queue.addAll(response.getBanners());
                Message message = RotationHandler.
                    generateTimedMessage(handler, MESSAGE_SUCCESS, remains,
                    false);
                handler.sendMessage(message);
            } else {
                int messageCode;
                // Only the empty status becomes MESSAGE_EMPTY; any other status becomes
                // MESSAGE_ERROR. Both take the same error-and-retry path in the handler.
                if (bannerLoader.getStatus() == MESSAGE_EMPTY) {
                    messageCode = MESSAGE_EMPTY;
                    Log.warning(TAG,"NORLENIA haven't banner to show now, it "
                            + "can appear later - or maybe you use wrong "
                            + "SPACE ID?");
                } else {
                    messageCode = MESSAGE_ERROR;
                }
                Message message = RotationHandler.
                    generateTimedMessage(handler, messageCode, remains,
                    false);
                handler.sendMessage(message);
            }
        }
    }
    
    /**
     * Parks a message that arrived while paused and re-sends it, with its own continue flag, once
     * resume() notifies the lock, so a fresh draw, demonstration or error is still handled in full.
     */
    private static class TaskPause extends Thread {

        private final Object lock;
        private final Handler handler;
        
        private final int what;
        private final long delay;
        private final boolean isContinue;
        
        private final BannerLayoutController controller;

        public TaskPause(Handler handler, Object lock, int what, 
                long delay, boolean isContinue, BannerLayoutController controller) {
            setName(THREAD_PAUSE);
            this.handler = handler;
            this.lock = lock;
            this.what = what;
            this.delay = delay;
            this.isContinue = isContinue;
            this.controller = controller;
        }

        @Override
        public void run() {
            synchronized (lock) {
                try {
                    Log.debug_(TAG, "Paused");
                    // The flag is checked inside the monitor that resume() notifies under. If
                    // resume() has already run, the task skips the wait and re-sends at once.
                    if (controller.paused) {
                        lock.wait();
                    }
                    Log.debug_(TAG, "Resumed");
                } catch (InterruptedException ex) {
                    Log.debug_(TAG, "Pause interrupted");
                    return;
                }
            }
            // The message is re-sent unchanged. If the controller was paused again meanwhile, the
            // handler parks it in a new TaskPause.
            Message message = RotationHandler.
                    generateTimedMessage(handler, what, delay, isContinue);
            handler.sendMessage(message);
        }
    }
    
    /**
     * Like TaskPause but for hold; it too keeps the message's own continue flag so a fresh
     * demonstration still fires onReady and rotates.
     */
    private static class TaskHold extends Thread {

        private final Object lock;
        private final Handler handler;
        private final int what;
        private final long delay;
        private final BannerLayoutController controller;
        private final boolean isContinue;

        public TaskHold(Handler handler, Object lock, int what,
                long delay, boolean isContinue, BannerLayoutController controller) {
            setName(THREAD_HOLD);
            this.handler = handler;
            this.lock = lock;
            this.what = what;
            this.delay = delay;
            this.controller = controller;
            this.isContinue = isContinue;
        }

        @Override
        public void run() {
            synchronized (lock) {
                try {
                    Log.debug_(TAG, "Holded");
                    // Only MESSAGE_DEMONSTRATE is ever parked here, since RotationHandler routes
                    // just that code to startOnHoldTask.
                    if (controller.holded) {
                        lock.wait();
                    }
                    Log.debug_(TAG, "Unholded");
                } catch (InterruptedException ex) {
                    Log.debug_(TAG, "Hold interrupted");
                    return;
                }
            }
            Message message = RotationHandler.generateTimedMessage(handler,
                    what, delay, isContinue);
            handler.sendMessage(message);
        }
    }
    
    /**
     * Handles a failed or empty load in two phases. It keeps the layout up for the unused draw
     * time, then sends HIDE. It then waits out the rest of DELAY_ON_LOADING_FAILED and posts a
     * fresh LOAD.
     */
    private static class TaskOnErrorDelay extends Thread {

        private final Handler handler;
        private final BannerLayoutController controller;
        private long showableEstimates;
        
        public TaskOnErrorDelay(BannerLayoutController controller,
                Handler handler, long showableEstimates) {
            setName(THREAD_ERROR);
            this.handler = handler;
            this.showableEstimates = showableEstimates;
            this.controller = controller;
        }

        @Override
        public void run() {
            long startAt = new Date().getTime();
            boolean interrupted = false;
            // A zero or negative estimate skips the first phase, so HIDE is sent at once.
            if (showableEstimates > 0L) {
                try {
                    Log.debug_(TAG,"ERROR TASK - wait for " 
                            + showableEstimates);
                    Thread.sleep(showableEstimates);
                } catch (InterruptedException ex) {
                    // On interrupt, the time not yet slept is posted back as a continue ERROR, so
                    // the task resumes with only the leftover. For example, 3800 ms interrupted
                    // after 1000 ms resumes with 2800. If the controller is inactive, nothing is
                    // posted.
                    interrupted = true;
                    Log.debug_(TAG,"ERROR TASK - interrupted");
                    if (controller.isActive()) {
                        long now = new Date().getTime();
                        showableEstimates -= now - startAt;
                        
                        Log.debug_(TAG,"ERROR TASK - task should continue: " 
                                + showableEstimates + "ms left");
                        
                        Message message = RotationHandler.
                            generateTimedMessage(handler, MESSAGE_ERROR, 
                            showableEstimates, true);
                        handler.sendMessage(message);
                    } else {
                        Log.debug_(TAG,"ERROR TASK - view dismissed, finish");
                    }
                    
                }
            }
            if (!interrupted) {
                handler.sendEmptyMessage(MESSAGE_HIDE);
                try {
                    // The retry is measured from the task's start. An estimate of 3800 gives an
                    // 11200 ms sleep, and -1000 gives 16000. An interrupt during this sleep is
                    // swallowed, so the retry is posted early.
                    long delay = DELAY_ON_LOADING_FAILED - showableEstimates;
                    if (delay > 0L) {
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException ex) {}
                
                Log.debug_(TAG,"ERROR TASK - waiting finished, retry "
                        + "loading...");
                // LOAD carries DELAY_FOR_DRAW_BANNER as the draw time budget for the next request.
                Message message = RotationHandler.
                        generateTimedMessage(handler, MESSAGE_LOAD, 
                        DELAY_FOR_DRAW_BANNER, false);
                handler.sendMessage(message);
            }
        }
    }
    
    /**
     * Keeps the rotated-in banner on screen for delay ms, then posts a fresh DRAW so onDraw takes
     * the next banner.
     */
    private static class TaskDemonstrationDelay extends Thread {

        private final Handler handler;
        private final BannerLayoutController controller;
        private final long delay;
        private long startAt;
        
        public TaskDemonstrationDelay(long delay, BannerLayoutController controller) {
            setName(THREAD_DEMO);
            this.delay = delay;
            this.controller = controller;
            this.handler = controller.mHandler;
        }

        @Override
        public void run() {
            Log.debug_(TAG,"DEMO TASK - time to demonstrate: " + delay);
            startAt = new Date().getTime();
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    Log.debug_(TAG,"DEMO TASK - interrupted");
                    // When interrupted by pause() or hold() while still active, it posts a
                    // continue DEMONSTRATE with the leftover time. For example, 30000 ms
                    // interrupted after 12000 resumes with 18000. The handler then parks that
                    // message until resume or unhold.
                    if (!controller.active) {
                        Log.debug_(TAG,"DEMO TASK - view dismissed, finish");
                    } else {
                        long now = new Date().getTime();
                        long remainingTime = delay - (now - startAt);
                        Log.debug_(TAG, "DEMO TASK - should be resumed, " 
                                + remainingTime + "ms to demonstrate left");
                        
                        Message message = RotationHandler.
                                generateTimedMessage(handler, 
                                MESSAGE_DEMONSTRATE, remainingTime, true);
                        handler.sendMessage(message);
                    }
                    return;
                }
            }
            Log.debug_(TAG,"DEMO TASK - demonstration completed");
            // A non-continue DRAW makes the handler call onDraw, which draws the next banner and
            // waits DELAY_FOR_DRAW_BANNER before rotating.
            Message message = RotationHandler.
                    generateTimedMessage(handler, MESSAGE_DRAW,
                    DELAY_FOR_DRAW_BANNER, false);
            handler.sendMessage(message);
        }
    }
    
    /**
     * Waits delay ms after a banner is drawn, then posts a fresh DEMONSTRATE carrying that
     * banner's duration. The handler then fires onReady and starts the rotate animation.
     */
    private static class TaskDrawDelay extends Thread {

        private final Handler handler;
        private final BannerLayoutController controller;
        private final long delay;
        private final long demonstrationTime;
        
        private long startAt;
        
        public TaskDrawDelay(long delay, long demonstrationTime,
                BannerLayoutController controller) {
            setName(THREAD_DRAW);
            this.delay = delay;
            this.controller = controller;
            this.handler = controller.mHandler;
            this.demonstrationTime = demonstrationTime;
        }

        @Override
        public void run() {
            startAt = new Date().getTime();
            Log.debug_(TAG,"DRAW TASK - task start, delay before rotate is: " 
                    + delay + "ms");
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    Log.debug_(TAG,"DRAW TASK - interrupted");
                    if (!controller.active) {
                        Log.debug_(TAG,"DRAW TASK - view is dismissed, "
                                + "finish");
                    } else {
                        long now = new Date().getTime();
                        // Only the unslept part is carried forward. A continue DRAW goes to
                        // startOnDrawTask and does not go to onDraw, so the same banner keeps its
                        // slot instead of being replaced.
                        long remainingTime = delay - (now - startAt);
                        Log.debug_(TAG,"DRAW TASK - should be resumed, " 
                                + remainingTime + "ms to demonstrate left");
                        
                        Message message = RotationHandler.generateTimedMessage(handler, 
                                MESSAGE_DRAW, remainingTime, true);
                        handler.sendMessage(message);
                    }
                    return;
                }
            }
            Log.debug_(TAG,"DRAW TASK - completed, now rotate");
            Message message = RotationHandler.
                    generateTimedMessage(handler, MESSAGE_DEMONSTRATE, 
                    demonstrationTime, false);
            handler.sendMessage(message);
        }
    }
    
    /**
     * Must be called on a thread with a Looper, because the RotationHandler is bound to the
     * constructing thread's looper. The constructor wires the animation listener into the layout
     * and the inner ad listener into both ormma views.
     */
    public BannerLayoutController(BannerLayout bannerLayout) {
        mBannerLayout = bannerLayout;
        mContext = bannerLayout.getContext();
        mHandler = new RotationHandler(this);
        mNestedListener = new RotationListener(this);
        mBannerLayout.setNestedListener(mNestedListener);
        mInnerAdListener = new AdStaticView.AdListener() {
                    
            @Override
            public void onReady() {
                if (mClientAdListener != null) {
                    mClientAdListener.onReady();
                }
            }

            @Override
            public void onResize() {
                // Resize and expand pause the rotation, so the banner the user is interacting with
                // is not rotated away. The matching close events resume it.
                pause();
                if (mClientAdListener != null) {
                    mClientAdListener.onResize();
                }
            }

            @Override
            public void onExpand() {
                pause();
                if (mClientAdListener != null) {
                    mClientAdListener.onExpand();
                }
            }

            @Override
            public void onResizeClose() {
                resume();
                if (mClientAdListener != null) {
                    mClientAdListener.onResizeClose();
                }
            }

            @Override
            public void onExpandClose() {
                resume();
                if (mClientAdListener != null) {
                    mClientAdListener.onExpandClose();
                }
            }

            @Override
            public void onClick() {
                if (mClientAdListener != null) {
                    mClientAdListener.onClick();
                }
            }

            @Override
            public void onGetResponse(AdResponseStatus status) {
                if (mClientAdListener != null) {
                    mClientAdListener.onGetResponse(status);
                }
            }

            @Override
            public void onAdOpened() {
                if (mClientAdListener != null) {
                    mClientAdListener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (mClientAdListener != null) {
                    mClientAdListener.onAdClosed();
                }
            }
        };
        
        final OrmmaView active = bannerLayout.getActiveOrmmaView();
        OrmmaView next = bannerLayout.getNextOrmmaView();
        // Listeners are attached only when both views exist. startOnLoadTask refuses to run in the
        // other case, so a half-prepared layout never rotates.
        if (active != null && next != null) {
            active.setListener(mInnerAdListener);
            next.setListener(mInnerAdListener);
        }
    }
    
    /**
     * Central state machine for all timed messages. It runs on the controller's looper thread and
     * calls the controller's private step methods.
     */
    private static class RotationHandler extends Handler {

        private final BannerLayoutController controller;
        
        public RotationHandler(BannerLayoutController controller) {
            this.controller = controller;
        }

        @Override
        public void handleMessage(Message message) {
            boolean isContinue = message.getData().getBoolean(MESSAGE_FIELD_CONTINUE, false);
            Log.debug_(TAG,"Recieved message: " + mMessages.get(message.what));
            
            // After dismiss(), every late message, including the result of a load thread that was
            // never interrupted, is dropped here.
            if (!controller.isActive()) {
                Log.warning_(TAG,"View was DISMISSED, handling aborted");
                return;
            }
            
            long delay = message.getData().getLong(MESSAGE_FIELD_TIME, 0);
            // showable turns true on any DEMONSTRATE, even one that is about to be parked by hold
            // or pause.
            if (message.what == MESSAGE_DEMONSTRATE) {
                controller.setShowable(true);
            }
            // Hold is checked before pause, so a DEMONSTRATE that is both held and paused waits
            // for unhold first. If still paused when re-sent, it is parked again for resume.
            if (controller.holded && message.what == MESSAGE_DEMONSTRATE) {
                controller.startOnHoldTask(message);
                return;
            }
            // HIDE is exempt, so an error task can still hide the layout while rotation is paused.
            if (controller.paused && message.what != MESSAGE_HIDE) {
                controller.startOnPauseTask(message);
                return;
            }
            
            switch (message.what) {
                case MESSAGE_DRAW: {
                    // A continue message restarts only the remaining delay. A fresh one calls
                    // onDraw, which draws a new banner.
                    if (isContinue) {
                        Log.debug_(TAG,"DRAW TASK - continued");
                        controller.startOnDrawTask(delay);
                    } else {
                        Log.debug_(TAG,"DRAW TASK - started");
                        controller.onDraw(delay);
                    }
                    break;
                }
                case MESSAGE_ERROR: {
                    // Error and empty results hide the layout right away. Only a fresh message
                    // reports the response status and goes through onError, which may clear ready.
                    controller.setShowable(false);
                    if (isContinue) {
                        Log.debug_(TAG,"ERROR TASK - continued");
                        controller.startOnErrorTask(delay);
                    } else {
                        controller.mInnerAdListener.
                            onGetResponse(AdResponseStatus.RESPONSE_ERROR);
                        Log.debug_(TAG,"ERROR TASK - started");
                        controller.onError(delay);
                    }
                    break;
                }
                // delay is the draw time budget handed to TaskLoadBanners.
                case MESSAGE_LOAD: {
                    Log.debug_(TAG,"LOAD TASK - started");
                    controller.startOnLoadTask(delay);
                    break;
                }
                case MESSAGE_EMPTY: {
                    controller.setShowable(false);
                    if (isContinue) {
                        Log.debug_(TAG,"ERROR TASK - continued");
                        controller.startOnErrorTask(delay);
                    } else {
                        controller.mInnerAdListener.
                            onGetResponse(AdResponseStatus.RESPONSE_EMPTY);
                        Log.debug_(TAG,"ERROR TASK - started");
                        controller.onError(delay);
                    }
                    break;
                }

                case MESSAGE_DEMONSTRATE: {
                    // A fresh DEMONSTRATE reports onReady and starts the rotate animation. The
                    // demonstration timer only starts in RotationListener.onAnimationEnd.
                    if (isContinue) {
                        Log.debug_(TAG,"DEMO TASK - continued");
                        controller.startOnDemonstrationTask(delay);
                    } else {
                        controller.mInnerAdListener.onReady();
                        Log.debug_(TAG,"DEMO TASK - started");
                        controller.onDemonstrate(delay);
                    }
                    break;
                }
                // onSuccess starts drawing only if no cycle is already running. Otherwise the new
                // banners just wait in the queue.
                case MESSAGE_SUCCESS: {
                    controller.mInnerAdListener.
                        onGetResponse(AdResponseStatus.RESPONSE_OK);
                    controller.onSuccess(delay);
                    break;
                }
                case MESSAGE_HIDE: {
                    controller.setShowable(false);
                    break;
                }    
            }
        }
        
        /**
         * Message.obtain(handler) targets the message at this handler. The continue flag defaults
         * to false on the reading side when absent.
         */
        public static Message generateTimedMessage(Handler handler,
                    int what, long time, boolean isContinue) {
            Bundle bundle = new Bundle();
            bundle.putLong(MESSAGE_FIELD_TIME, time);
            bundle.putBoolean(MESSAGE_FIELD_CONTINUE, isContinue);
            Message message = Message.obtain(handler);
            message.setData(bundle);
            message.what = what;
            return message;
        }
    }
    
    /**
     * Links the layout's rotate animation to the timer chain: its end starts the demonstration,
     * and its start is broadcast to wrappers.
     */
    private static class RotationListener implements Animation.AnimationListener {

        private final BannerLayoutController controller;
        private long delay;
        
        public RotationListener(BannerLayoutController controller) {
            this.controller = controller;
        }

        /**
         * onDemonstrate sets this before calling rotate(), so the value is in place when the
         * animation ends.
         */
        public void setDelay(long delay) {
            this.delay = delay;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            for (WrapperListener listener : controller.wrappers) {
                listener.onMadAnimationStart();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            controller.startOnDemonstrationTask(delay);
        }
    }
    
    /**
     * Runs only on a real change, so repeated HIDE or DEMONSTRATE messages do not repeat
     * visibility changes or wrapper callbacks.
     */
    private void setShowable(boolean showable) {
        if (showable == this.showable) {
            return;
        }
        Log.debug_(TAG,"Showable changed from '" + this.showable +
                "' to '" + showable + "'");
        this.showable = showable;
        
        // With no wrappers, the layout collapses to GONE instead of INVISIBLE, so it takes no
        // space while hidden.
        if (wrappers.isEmpty()) {
            Log.debug_(TAG,"Default reaction on change showable - changing "
                    + "visibility to '" + showable + "'");
            if (showable) {
                mBannerLayout.setVisibility(View.VISIBLE);
            } else {
                mBannerLayout.setVisibility(View.GONE);
            }
        } else {
            Log.debug_(TAG,"This banner view have listener(s), delegating "
                    + "showable event");
            for (WrapperListener listener : wrappers) {
                listener.onShowableChanged(this.showable);
            }
        }
    }
    
    /**
     * Reached only through a SUCCESS message, after the load task has already queued the banners.
     * timeForDraw is the request's unused budget.
     */
    private void onSuccess(long timeForDraw) {
        Log.debug_(TAG,"ON_SUCCESS: Recieving banner... "
                + wrappers.size() + "wrapping listeners notified");
        if (!ready) {
            Log.debug_(TAG,"ON_SUCCESS: Container wasn't ready, lets "
                    + "call DRAW task");
            ready = true;
            onDraw(timeForDraw);
        }
    }

    /**
     * When banners are still queued, ready stays true. The retry LOAD then only refills the queue,
     * and rotation continues through onSuccess doing nothing.
     */
    private void onError(long showableEstimates) {
        Log.debug_(TAG,"ON_ERROR: Failed to recieve new banners... Error "
                + "rask will start");
        if (queue.isEmpty()) {
            Log.debug_(TAG,"ON_ERROR: There is no banners in queue remains, "
                    + "container is not ready now to show next banner");
            ready = false;
        }
        startOnErrorTask(showableEstimates);
    }
    
    /**
     * Each start registers the task under THREAD_ERROR, so pause() can interrupt it and dismiss()
     * can interrupt all tasks.
     */
    private void startOnErrorTask(long showableEstimates) {
        TaskOnErrorDelay task = new TaskOnErrorDelay(this, mHandler, showableEstimates);
        mActiveThreads.addThread(task.getName(), task);
        task.start();
    }
    
    /**
     * The rotate animation itself leads to the demonstration task through RotationListener. No
     * timer is started here.
     */
    private void onDemonstrate(long delay) {
        Log.debug_(TAG,"ON_ROTATE: rotating banner...");
        mNestedListener.setDelay(delay);
        mBannerLayout.rotate();
    }
    
    private void startOnDemonstrationTask(long delay) {
        TaskDemonstrationDelay task = new TaskDemonstrationDelay(delay, this);
        mActiveThreads.addThread(task.getName(), task);
        task.start();
    }
    
    /**
     * Either draws the front banner and schedules its rotate, or, with an empty queue, clears
     * ready and requests a new load with the default draw budget.
     */
    private void onDraw(long delay) {
        Log.info_(TAG,"ON_DRAW: Trying to draw next banner");
        
        if (queue.isEmpty()) {
            Log.info_(TAG,"ON_DRAW: There is no banner remains, lets "
                    + "load next");
            ready = false;
            startOnLoadTask(DELAY_FOR_DRAW_BANNER);
        } else {
            // Taking the front banner keeps the order in which a response listed them.
            currentBanner = queue.remove(0);
            Log.info_(TAG,"ON_DRAW: banners extracted, " + queue.size() 
                    + " banners left");
            
            mBannerLayout.drawNextBanner(currentBanner);
            
            startOnDrawTask(delay);
        }
    }
    
    /**
     * Reads the duration from currentBanner, so it must run after onDraw has set it. A continue
     * DRAW relies on the banner that is already current.
     */
    private void startOnDrawTask(long delay) {
        TaskDrawDelay task = new TaskDrawDelay(delay, currentBanner.
                getDurationTime(), this);
        mActiveThreads.addThread(task.getName(), task);
        task.start();
    }
        
    /**
     * Public entry point that starts the first request. Its timeForDraw becomes the delay before
     * the first rotate, minus the request time.
     */
    public void startOnLoadTask(long timeForDraw) {
        /* This means what BannerLayout wasn't prepared well, by some reason */
        if (mBannerLayout.getNextOrmmaView() == null || mBannerLayout.getActiveOrmmaView() == null) {
            // Reached when the layout has no active or no next ormma view; in that case nothing
            // loads and nothing is posted.
            return;
        }
        // The load thread is not registered in mActiveThreads, so pause() and dismiss() do not
        // interrupt it. Its result goes through the handler's active and pause checks instead.
        TaskLoadBanners task = new TaskLoadBanners(
                mContext, mHandler, mBannerLayout.getOptions(),
                queue, timeForDraw);
        task.start();
    }
    
    /**
     * Copies the message's code, remaining time and continue flag into a TaskPause, so the message
     * can be replayed after resume.
     */
    private void startOnPauseTask(Message message) {
        boolean isContinue = message.getData().getBoolean(MESSAGE_FIELD_CONTINUE, false);
        long delay = message.getData().getLong(MESSAGE_FIELD_TIME);
        TaskPause task = new TaskPause(mHandler, pauseLock, 
                message.what, delay, isContinue, this);
        mActiveThreads.addThread(task.getName(), task);
        task.start();
    }
    
    /**
     * Same as startOnPauseTask, but the task waits on holdLock until unhold().
     */
    private void startOnHoldTask(Message message) {
        boolean isContinue = message.getData().getBoolean(MESSAGE_FIELD_CONTINUE, false);
        long delay = message.getData().getLong(MESSAGE_FIELD_TIME);
        TaskHold task = new TaskHold(mHandler, holdLock,
                message.what, delay, isContinue, this);
        mActiveThreads.addThread(task.getName(), task);
        task.start();
    }
    
    /**
     * The flag is set before the interrupts, so the continue messages posted by the interrupted
     * tasks are parked by the handler. Load, pause and hold threads are not interrupted.
     */
    public void pause() {
        paused = true;
        mActiveThreads.interruptByName(THREAD_DEMO);
        mActiveThreads.interruptByName(THREAD_DRAW);
        mActiveThreads.interruptByName(THREAD_ERROR);
        
        if (active) {
            Log.info(TAG,"Rotation paused");
        }
    }
    
    /**
     * Clearing the flag before notifying lets each woken TaskPause, and any task checking later,
     * see paused as false. Replayed messages then run normally.
     */
    public void resume() {
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        if (active) {
            Log.info(TAG,"Rotation resumed");
        }
    }
    
    /**
     * Only the demonstration timer is interrupted. Draw and error tasks keep running, and the
     * DEMONSTRATE a draw task posts afterwards is parked by the handler.
     */
    void hold() {
        if (holded) {
            return;
        }
        holded = true;
        mActiveThreads.interruptByName(THREAD_DEMO);
    }
    
    /**
     * Wakes every TaskHold. Each one replays its DEMONSTRATE, which is then parked again if
     * rotation is paused.
     */
    void unhold() {
        holded = false;
        synchronized (holdLock) {
            holdLock.notifyAll();
        }
    }
    
    /**
     * Clearing active first makes the interrupted tasks see the controller as dismissed and post
     * nothing, and the handler drops anything already queued.
     */
    public void dismiss() {
        active = false;
        
        mActiveThreads.interruptAll();
        mBannerLayout.collapse();
        
        // The layout is detached from its parent view as part of dismissal.
        if (mBannerLayout.getParent() != null && mBannerLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) mBannerLayout.getParent()).removeView(mBannerLayout);
        }
        
        // Clearing the listeners and wrappers ensures no further callbacks reach client code after
        // dismissal.
        mClientAdListener = null;
        wrappers.clear();
        
        Log.info(TAG,"NORLENIA view dismissed");
    }
    
    public boolean isPaused() {
        return paused;
    }
    
    public boolean isActive() {
        return active;
    }

    /**
     * Setting false has the same effect on tasks and the handler as dismiss(), but it interrupts
     * no threads and leaves the view attached.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    
    public void setListener(AdStaticView.AdListener listener) {
        mClientAdListener = listener;
    }
    
    /**
     * Duplicates are compared with equals and ignored, so each listener gets one callback per
     * showable change.
     */
    public void addWrapperListener(WrapperListener listener) {
        if (wrappers.contains(listener)) {
            return;
        }
        wrappers.add(listener);
    }
    
    /**
     * True when showable changes are delegated to wrappers instead of toggling the layout's
     * visibility.
     */
    public boolean isWrapped() {
        return !wrappers.isEmpty();
    }
}
