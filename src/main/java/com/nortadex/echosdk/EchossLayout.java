/*
 * Turns multi-finger touches on a frame layout into stamp recognitions. dispatchTouchEvent logs
 * each event, lets recordTouchEvent track how long each pointer count was held, and stores padded
 * coordinate snapshots in pointHistory once enough pointers land, or one snapshot for smaller
 * counts. On the final up or cancel, checkStamp runs network, app id, geometry, pattern and
 * one-second rate checks, then calls onStampSuccess and may show a StampEffectDialog. Every check
 * ends in reset, so each gesture starts from an empty history.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.nortadex.echosdk.net.NetworkCheck;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class EchossLayout extends FrameLayout {

    private Context context;
    private DisplayMetrics displayMetrics;
    /**
     * When false, dispatchTouchEvent skips all stamp tracking and logging and hands every event to
     * the normal view dispatch.
     */
    private boolean inputStamp = true;

    public void setInputStamp(boolean isEnabled) {
        this.inputStamp = isEnabled;
    }

    public boolean getInputStamp() {
        return this.inputStamp;
    }

    protected EchossLayout(Context context) {
        super(context);
        initialize(context);
    }

    protected EchossLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    protected EchossLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * In the layout editor this returns before context and _touchFormData are set, so the stamp
     * paths are not usable there.
     */
    private void initialize(Context context) {
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        _touchFormData = new ArrayList<NameValuePair>();
        reset();
    }

    /**
     * Must be called before the first stamp check: checkStamp reads xdpi and ydpi from these
     * metrics unless EchossManager supplies positive overrides.
     */
    public void init(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    private boolean stampingEnabled = false;

    public void applyStampingEffect(boolean bApply) {
        stampingEnabled = bApply;
    }

    private StampEffectDialog stampEffectDialog = null;

    /**
     * The listener fires from the dialog's dismissal callback, and the field is cleared at once so
     * a second call does nothing; when no effect is showing, listener is never called.
     */
    public void stopStampingEffect(final StampEffectListener listener) {
        if(stampEffectDialog != null) {
            stampEffectDialog.endStampEffect(new StampEffectDialog.StampEffectListener() {
                @Override
                public void dismissStampEffectDialog() {
                    if(listener != null) {
                        listener.finishedStampingEffect();
                    }
                }
            });

            stampEffectDialog = null;
        }
    }

    /**
     * Averages only points with positive x and y from the first snapshot, so -1 padding is
     * skipped; e.g. (100,200), (300,400), (-1,-1) gives (200,300). With no valid point the divisor
     * is forced to 1 and the center stays (0,0).
     */
    private EchossPoint calculateCenter() {
        EchossPoint center = new EchossPoint(0, 0, 0);
        int count = 0;

        ArrayList<EchossPoint> start = pointHistory.get(0);
        for (EchossPoint p : start) {
            if (p.x > 0 && p.y > 0) {
                center.x += p.x;
                center.y += p.y;
                EchossLog.d("Center Point Add : " + p.x + "," + p.y);
                count++;
            }
        }

        if (count == 0) {
            count = 1;
        }

        center.x = center.x / count;
        center.y = center.y / count;
        EchossLog.d("Center Point : " + center.x + "," + center.y);

        return center;
    }

    private boolean multiTouchEnabled = false;

    public void enableMultiTouch(boolean enable) {
        this.multiTouchEnabled = enable;
    }

    public boolean isEnableMultiTouch() {
        return this.multiTouchEnabled;
    }

    private boolean ignoreMultitouchZoom = false;

    /**
     * Checked only in checkStamp's no-history branch, where a gesture peaking at exactly two
     * points is dropped without validation, error or touch log.
     */
    public void ignoreMultitouchZoomAction(boolean bIgnore) {
        ignoreMultitouchZoom = bIgnore;
    }

    // State used to record details of the touch events.
    private long downTime = 0;
    /**
     * Time since downTime of the last non-move event, used to tell whether the pointer count
     * before the next non-move event was held long enough.
     */
    private int lastEventOffset = 0;
    private int lastPointerCount = 0;
    /**
     * Pointer count last accepted after the initial phase; the later branch of recordTouchEvent
     * acts only when the count differs from it.
     */
    private int pointLimit = 5;
    private boolean initialPhase = true;
    /**
     * Highest pointer count held in the initial phase; when a later stable count is smaller,
     * reorderPointers runs and this drops to that count.
     */
    private int peakPointerCount = 0;
    /**
     * Indexed by pointer count: true once that count was held past the gap threshold. Read by
     * checkStamp's pattern filter; counts of patternCount or more are never marked.
     */
    private boolean[] pointerRecorded = new boolean[EchossManager.patternCount];
    private void recordTouchEvent(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();

        // The first finger starts a new gesture: timing is measured from here and touchLog is
        // emptied.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = ev.getEventTime();
            lastPointerCount = 0;
            initialPhase = true;
            lastEventOffset = 0;
            pointLimit = 5;
            this.touchLog = "";
        }

        // Because touchLog is emptied on the first down, the single-finger down is not logged;
        // logging starts with the first extra pointer and then covers every later event of the
        // gesture.
        if (!this.touchLog.equals("") ||
                ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {

            int diffTime = (int) (ev.getEventTime() - downTime);
            String action = "D";
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                action = "M";
            } else if (ev.getAction() == MotionEvent.ACTION_UP ||
                    ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                action = "U";
            }

            // Each entry is count+ms, then +action,x,y per pointer, then ^; e.g. two pointers
            // going down 45 ms in give 2+045+D,100.0,200.0+D,300.0,400.0^.
            this.touchLog += pointerCount + "+" + String.format("%03d", diffTime);

            for (int z = 0; z < pointerCount; z++) {
                this.touchLog += "+" + action + "," + (ev.getX(z) + getLeft()) + "," + (ev.getY(z) + getTop());
            }

            this.touchLog += "^";
        }

        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            int timeOffset = (int) (ev.getEventTime() - downTime);
            // The previous count counts as held only if this event comes more than
            // EchossManager.defaultDotCount ms after the last non-move event; quicker changes
            // leave no record.
            if (timeOffset > lastEventOffset + EchossManager.defaultDotCount) {
                // In the initial phase the count that was held, lastPointerCount, is marked;
                // afterwards the current count is marked, and only when it differs from
                // pointLimit.
                if (initialPhase) {
                    if (lastPointerCount < EchossManager.patternCount) {
                        pointerRecorded[lastPointerCount] = true;
                    }

                    /**
                     * find the peak point and compare with last pointCount
                     */
                    if (peakPointerCount == 0) {            // dot becomes disappeared
                        // A peak is taken once per reset and only for two or more pointers.
                        if (lastPointerCount > 1) {
                            peakPointerCount = lastPointerCount;
                        }
                    }
                } else if (pointLimit != pointerCount) {

                    if (pointerCount < EchossManager.patternCount) {
                        pointerRecorded[pointerCount] = true;
                    }

                    /***
                     * Check the valid touch point: newly increased or re-located
                     */
                    if (peakPointerCount > pointerCount) {
                        // Fewer pointers than the peak remain, so history slots are reordered to
                        // follow the live pointers before the peak drops to the current count.
                        reorderPointers(ev);
                        peakPointerCount = pointerCount;

                    }
                    pointLimit = pointerCount;
                }
            }
            lastEventOffset = timeOffset;
            lastPointerCount = pointerCount;
        }

        // The first finger lift ends the initial phase; later count changes go through the
        // pointLimit branch.
        if (initialPhase && ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            initialPhase = false;
        }
    }

    /**
     * Reorder the touch point according to the gesture history
     */

    private void reorderPointers(MotionEvent ev) {
        int pointerCount = ev.getPointerCount();
        // Reference snapshot is the first history set whose fifth slot is live; get(4) needs
        // patternCount of at least 5. Without one, nothing is reordered.
        int histIndex = -1;

        for (int z = 0; z < pointHistory.size(); z++) {
            ArrayList<EchossPoint> historySet = pointHistory.get(z);
            if (historySet.size() <= EchossManager.patternCount && historySet.get(4).x != -1) { // if a is active point
                histIndex = z;
                break;
            }
        }
        if (histIndex == -1)
            return;

        int touchPointMap[] = new int[pointerCount];
        ArrayList<EchossPoint> lastSet = pointHistory.get(histIndex);

        /**
         * find nearest history point for any live touch point
         */
        for (int z = 0; z < pointerCount; z++) {
            int closeHistIndex = -1;
            // Nearest slot by Manhattan distance |dx|+|dy|; a pointer 9999 or more from every slot
            // stays mapped to -1.
            float closestDist = 9999;
            float tx = ev.getX(z);
            float ty = ev.getY(z);

            for (int z1 = 0; z1 < EchossManager.patternCount; z1++) {
                EchossPoint historyPoint = lastSet.get(z1);
                float distance = Math.abs(tx - historyPoint.x) + Math.abs(ty - historyPoint.y);
                if (distance < closestDist) {
                    closestDist = distance;
                    closeHistIndex = z1;
                }
            }
            touchPointMap[z] = closeHistIndex;
        }

        /**
         * calculate which history point is not covered
         */
        ArrayList<Integer> histCover = new ArrayList<Integer>();
        // Slots not claimed by any live pointer; each claimed slot is removed once, even if two
        // pointers map to it.
        for (int z = 0; z < EchossManager.patternCount; z++) {
            histCover.add(z);
        }

        for (int z = 0; z < pointerCount; z++) {
            int dcSize = histCover.size();
            for (int z1 = 0; z1 < dcSize; z1++) {
                if (touchPointMap[z] == histCover.get(z1)) {
                    histCover.remove(z1);
                    break;
                }
            }
        }

        /**
         * Reorder the history set according the mapping.
         */
        ArrayList<Integer> newOrder = new ArrayList<Integer>();

        // New order is the live pointers' slots followed by unclaimed slots; e.g. five slots with
        // pointers nearest 3 and 1 give [3,1,0,2,4].
        for (int z = 0; z < pointerCount; z++) {
            newOrder.add(touchPointMap[z]);
        }

        for (int z1 = 0; z1 < histCover.size(); z1++) {
            newOrder.add(histCover.get(z1));
        }

        // Every set with a live fifth slot is rebuilt in that order and put back at its own index,
        // so the order of the history list is unchanged.
        for (int z = 0; z < pointHistory.size(); z++) {
            ArrayList<EchossPoint> historySet = pointHistory.get(z);
            if (historySet.size() <= EchossManager.patternCount && historySet.get(4).x != -1) {
                ArrayList<EchossPoint> reorderedSet = new ArrayList<EchossPoint>();
                for (int z1 = 0; z1 < newOrder.size(); z1++) {
                    reorderedSet.add(historySet.get(newOrder.get(z1)));
                }
                pointHistory.remove(z);
                pointHistory.add(z, reorderedSet);
            }
        }
    }

    /*
     * Called when a stamp is recognized. Subclasses may override it.
     * */
    protected void onStampSuccess() {

    }

    /**
     * @param logLine:Log message(test code)
     */
    public void onLogData(String logLine) {

    }

    /**
     * Called when an error occurs in the library(test code)
     */

    public void onError(String errorCode, String errorMessage) {

    }

    /**
     * One touch sample in layout coordinates (event position plus getLeft/getTop) with the
     * MotionEvent size; -1 in every field marks an empty slot.
     */
    protected class EchossPoint {
        public float x;
        public float y;
        public float size;

        public EchossPoint(float x, float y, float size) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    protected class EchossPointStr {
        public String x;
        public String y;
        public String size;

        public EchossPointStr(String x, String y, String size) {
            this.x = x;
            this.y = y;
            this.size = size;
        }
    }

    /**
     * Highest pointer count reached since the last reset; snapshots are stored only while the
     * current count is at or above it.
     */
    private int pointCount = 0;
    /**
     * One entry per stored event at or above the auth dot count, each padded to patternCount
     * slots.
     */
    private ArrayList<ArrayList<EchossPoint>> pointHistory = new ArrayList<ArrayList<EchossPoint>>();
    /**
     * Points of the latest event with at least the detect count but below the auth count; judged
     * only when pointHistory is empty, and reset does not clear it.
     */
    private ArrayList<EchossPoint> singlePointSnapshot = new ArrayList<EchossPoint>();

    /**
     * Rebuilt by checkStamp for each gesture that passes geometry: device model, display metrics,
     * then p_x, p_y and s_ entries per slot.
     */
    public ArrayList<NameValuePair> _touchFormData = null;
    /**
     * Wall-clock time of the last check that reached the rate limit; 0 means the next check is not
     * limited.
     */
    private long lastCheckTime = 0L;
    protected String touchLog = null;

    /**
     * getAction carries the pointer index in its upper bits, so pointer down/up of a non-first
     * pointer miss the first cases and are matched through getActionMasked; unknown actions give
     * an empty string.
     */
    public static String eventActionToString(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                return "Cancel";
            case MotionEvent.ACTION_MOVE:
                return "Move";
            case MotionEvent.ACTION_OUTSIDE:
                return "Outside";
            case MotionEvent.ACTION_UP:
                return "Up";
            case MotionEvent.ACTION_DOWN:
                return "Down";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "Pointer Down";
            case MotionEvent.ACTION_POINTER_UP:
                return "Pointer Up";
            default:
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        return "Pointer Down";
                    case MotionEvent.ACTION_POINTER_UP:
                        return "Pointer Up";
                }
                return "";
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (!inputStamp) {
            return super.dispatchTouchEvent(ev);
        }

        String logLine = "";
        int pointerCount = ev.getPointerCount();
        // On a first down the time is still relative to the previous gesture, since
        // recordTouchEvent updates downTime only afterwards.
        logLine += "e:" + "[" + eventActionToString(ev) + "]" + " Count:" + "[" + pointerCount + "]" + " T:" + "[" + (ev.getEventTime() - downTime) + "] ";
        for (int z = 0; z < pointerCount; z++) {
            float realX = ev.getX(z) + getLeft();
            float realY = ev.getY(z) + getTop();
            logLine += " | " + String.format("%.0f,%.0f", realX, realY);
        }
        onLogData(logLine);
        EchossLog.d("echosdk", logLine + " \n");

        // to set the time stamp
        recordTouchEvent(ev);


        // getAction is compared whole, so these cases see only the first down, the last up, cancel
        // and moves; pointer down/up pass through.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stampInProgress = false;
                break;

            // The end of the gesture triggers checkStamp; if a stamp already succeeded, the event
            // is consumed without a second check.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stampInProgress) {
                    return true;
                }

                // checkStamp returns false only for early rejections (too few points, no network,
                // invalid app id), letting the event reach child views.
                if (checkStamp(0)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With autoStart off, moves are consumed before the snapshot code, so no history
                // is recorded from moves.
                if (!EchossManager.autoStart) {
                    return true;
                }
                break;
        }

        // From the auth dot count on, every event is consumed and children never see it; e.g.
        // after a peak of 4, a 3-pointer frame still at or above the auth count is consumed but
        // not stored.
        if (pointerCount >= EchossManager.getAuthDotCount()) {
            if (pointCount <= pointerCount) {
                pointCount = pointerCount;
                ArrayList<EchossPoint> data = new ArrayList<EchossPoint>();
                pointHistory.add(data);
                for (int i = 0; i < EchossManager.patternCount; i++) {
                    // Slots beyond the live pointers get -1 placeholders so every set has
                    // patternCount entries, which reorderPointers and getStringData index
                    // directly.
                    if (i > pointerCount - 1) {
                        data.add(new EchossPoint(-1.0f, -1.0f, -1.0f));
                    } else {
                        data.add(new EchossPoint(ev.getX(i) + getLeft(), ev.getY(i) + getTop(), ev.getSize(i)));
                    }
                }
                return true;
            } else {
                return true;
            }
        }
        else if (pointerCount >= EchossManager.getDetectDotCount() && pointCount <= pointerCount) {

            // Below the auth count only the latest qualifying frame is kept, replacing the
            // previous one.
            pointCount = pointerCount;
            singlePointSnapshot.clear();
            for (int i = 0; i < pointerCount; i++) {
                EchossPoint data = new EchossPoint(ev.getX(i) + getLeft(), ev.getY(i) + getTop(), ev.getSize(i));
                singlePointSnapshot.add(data);
            }
        }

        if (!multiTouchEnabled) {
            // Without multi-touch, consume pointer up/down events and moves with more than one pointer.
            if ((ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) || (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) || (pointerCount > 1 && ev.getAction() == MotionEvent.ACTION_MOVE)) {
                return true;
            }
        }

        EchossLog.d("echosdk", "dispatchTouchEvent : 307");

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns false when the event should still reach the normal dispatch and true when it is
     * consumed; every path ends in reset.
     */
    private boolean checkStamp(int actionCode) {
        if (pointCount < EchossManager.getDetectDotCount()) {
            reset();
            return false;
        }

        if (!NetworkCheck.isAvailable(context)) {
            onError("S003", EchossManager.getInstance().getMessage("S003"));
            reset();
            return false;
        }

        if (!EchossManager.isAppIdValid()) {
            if (EchossManager.isExcluded()) {
                onError("B002", EchossManager.getInstance().getMessage("B002"));
            } else {
                onError("B001", EchossManager.getInstance().getMessage("B001"));
            }
            reset();
            return false;
        }

        // Positive dpi values from EchossManager override the display metrics; isValidStamp uses
        // them to turn pixels into millimetres.
        float xdpi = displayMetrics.xdpi;
        if(EchossManager.getXDpi() > 0) {
            xdpi = EchossManager.getXDpi();
        }

        float ydpi = displayMetrics.ydpi;
        if(EchossManager.getYDpi() > 0) {
            ydpi = EchossManager.getYDpi();
        }

        // A non-empty history means the auth dot count was reached; otherwise only
        // singlePointSnapshot is judged.
        if (pointHistory.size() > 0) {
            // Only the most recent snapshot is checked against pointCount; failure is logged with
            // code 2 and consumes the event without an onError call.
            if (!StampAppTestCase.isValidStamp(pointHistory.get(pointHistory.size() - 1), pointCount, xdpi, ydpi)) {
                EchossLog.d("echosdk", "checkStamp return false "+ "[xdpi : " + xdpi + " ydpi : " + ydpi + "]");
                EchossManager.getInstance().sendTouchLog(context, pointCount, false, "2");
                reset();
                return true;
            }
            // reset data
            if (_touchFormData == null) {
                _touchFormData = new ArrayList<NameValuePair>();
            }
            _touchFormData.clear();
            _touchFormData.add(new BasicNameValuePair("modlNm", Build.MODEL));
            if (displayMetrics != null) {
                _touchFormData.add(new BasicNameValuePair("dpi", String.valueOf(displayMetrics.densityDpi)));
                _touchFormData.add(new BasicNameValuePair("density", String.valueOf(displayMetrics.density)));
                _touchFormData.add(new BasicNameValuePair("xdpi", String.valueOf(displayMetrics.xdpi)));
                _touchFormData.add(new BasicNameValuePair("ydpi", String.valueOf(displayMetrics.ydpi)));
                _touchFormData.add(new BasicNameValuePair("hpic", String.valueOf(displayMetrics.heightPixels)));
                _touchFormData.add(new BasicNameValuePair("wpic", String.valueOf(displayMetrics.widthPixels)));
            }
            // Once every slot was filled, sets captured while slots were still -1 are dropped;
            // going backwards keeps unvisited indices stable during removal.
            if (pointCount >= EchossManager.patternCount) {
                // drop history entries that contain inactive points
                for (int z = pointHistory.size() - 1; z >= 0; z--) {
                    ArrayList<EchossPoint> historySet = pointHistory.get(z);
                    boolean toBeRemoved = false;
                    for (int z1 = 0; z1 < historySet.size(); z1++) {
                        if (historySet.get(z1).x < 0) {
                            toBeRemoved = true;
                            break;
                        }
                    }
                    if (toBeRemoved) {
                        pointHistory.remove(z);
                    }
                }
            }
            for (int i = 0; i < EchossManager.patternCount; i++) {
                EchossPointStr ps = getStringData(i, 0);
                _touchFormData.add(new BasicNameValuePair("p_x" + (i + 1), ps.x));
                _touchFormData.add(new BasicNameValuePair("p_y" + (i + 1), ps.y));
                _touchFormData.add(new BasicNameValuePair("s_" + (i + 1), ps.size));
            }

            Calendar calendar = Calendar.getInstance();
            long newTime = calendar.getTimeInMillis();
            // When pattern 0 is off, each other enabled pattern z needs a gesture that held z
            // pointers long enough, per pointerRecorded; otherwise S001.
            if (!EchossManager.isPatternEnabled(0)) {
                for (int z = 1; z < EchossManager.patternCount; z++) {
                    if (EchossManager.isPatternEnabled(z) && !pointerRecorded[z]) {
                        EchossLog.d("FINTERING : " + z + " -- " + pointerRecorded[z]);
                        onError("S001", EchossManager.getInstance().getMessage("S001"));
                        reset();
                        return true;
                    }
                }
            }

            // A passing gesture within 1000 ms of the last one is rejected with S002 and clears
            // lastCheckTime; e.g. checks at 10000 and 10500 ms reject the second, and a third at
            // 10800 ms is allowed.
            if (lastCheckTime != 0 && (newTime - lastCheckTime) < 1000L) {
                EchossManager.getInstance().sendTouchLog(context, pointCount, false, "1");
                onError("S002", EchossManager.getInstance().getMessage("S002"));
                reset();
                lastCheckTime = 0L;
                return true;
            }

            lastCheckTime = newTime;

            if (stampingEnabled && EchossManager.getAuthDotCount() <= pointCount) {
                EchossPoint echossPoint = calculateCenter();
                stampEffectDialog = new StampEffectDialog(context, new Point(echossPoint.x, echossPoint.y));
                stampEffectDialog.startStampEffect();
            }

            /**
             * Stamp Success!!
             */
            onStampSuccess();
            // A following up or cancel of this gesture is then consumed without rechecking; the
            // next first down clears the flag.
            stampInProgress = true;
            EchossManager.getInstance().sendTouchLog(context, pointCount, false, "1");
            reset();
            return true;
        } else {
            // This branch means the gesture never reached the auth dot count, so it is validated
            // and logged but never reported as success.
            if (ignoreMultitouchZoom) {
                if (pointCount == 2) {
                    reset();
                    return true;
                }
            }
            if (!StampAppTestCase.isValidStamp(singlePointSnapshot, pointCount, xdpi, ydpi)) {
                singlePointSnapshot.clear();
                EchossManager.getInstance().sendTouchLog(context, pointCount, false, "2");
                reset();
                return true;
            }
            // A valid gesture that reached the effect dot count but not the auth count is reported
            // as S001.
            if (pointCount >= EchossManager.getEffectDotCount()) {
                onError("S001", EchossManager.getInstance().getMessage("S001"));
            }
            EchossManager.getInstance().sendTouchLog(context, pointCount, false, "1");
            reset();
            return true;
        }
    }

    private boolean stampInProgress = false;

    /**
     * Clears per-gesture point state; singlePointSnapshot, touchLog, lastCheckTime and
     * stampInProgress are left as they are.
     */
    private void reset() {
        pointHistory.clear();
        pointCount = 0;
        peakPointerCount = 0;
        for (int i = 0; i < EchossManager.patternCount; i++) {
            pointerRecorded[i] = false;
        }
    }

    /**
     * Joins the first, second-to-last and last recorded values of the given point.
     *
     * @param pi index of the point
     * @param act
     */
    public EchossPointStr getStringData(int pi, int act) {

        String xs = "";
        String ys = "";
        String ss = "";

        // Needs at least one history entry, since every branch reads pointHistory.get(0); e.g.
        // four sets with x 10, 11, 12, 13 in slot pi give 10.0,12.0,13.0, two sets give first and
        // last.
        int hissize = pointHistory.size();

        if (hissize >= 3) {
            xs = String.valueOf(pointHistory.get(0).get(pi).x)
                    + "," + String.valueOf(pointHistory.get(hissize - 2).get(pi).x)
                    + "," + String.valueOf(pointHistory.get(hissize - 1).get(pi).x);
            ys = String.valueOf(pointHistory.get(0).get(pi).y)
                    + "," + String.valueOf(pointHistory.get(hissize - 2).get(pi).y)
                    + "," + String.valueOf(pointHistory.get(hissize - 1).get(pi).y);
            ss = String.valueOf(pointHistory.get(0).get(pi).size)
                    + "," + String.valueOf(pointHistory.get(hissize - 2).get(pi).size)
                    + "," + String.valueOf(pointHistory.get(hissize - 1).get(pi).size);
        } else if (hissize >= 2) {
            xs = String.valueOf(pointHistory.get(0).get(pi).x)
                    + "," + String.valueOf(pointHistory.get(hissize - 1).get(pi).x);
            ys = String.valueOf(pointHistory.get(0).get(pi).y)
                    + "," + String.valueOf(pointHistory.get(hissize - 1).get(pi).y);
            ss = String.valueOf(pointHistory.get(0).get(pi).size)
                    + "," + String.valueOf(pointHistory.get(hissize - 1).get(pi).size);
        } else {
            xs = String.valueOf(pointHistory.get(0).get(pi).x);
            ys = String.valueOf(pointHistory.get(0).get(pi).y);
            ss = String.valueOf(pointHistory.get(0).get(pi).size);
        }

        return new EchossPointStr(xs, ys, ss);
    }

    /**
     * Implemented by callers of stopStampingEffect to learn when the effect dialog has been
     * dismissed.
     */
    public interface StampEffectListener {
        public void finishedStampingEffect();
    }
}
