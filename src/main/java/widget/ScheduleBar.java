/*
 * A custom view that draws one day's schedule as a bar of 144 ten-minute slots. Both constructors
 * and refresh call loadSchedule, which picks the day from this view's id and reads selected
 * indices and TimeSlot entries from ExtenderMain.sharedState. It fills slots with that day's
 * values, or with zeros, and for models other than 3 and 4 it rebuilds them from the TimeSlot
 * ranges. onLayout stores the size that onDraw uses to draw gridlines and then one colored segment
 * per pixel column.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmetra.extender.ExtenderConfig;
import com.garmetra.extender.ExtenderMain;
import com.garmetra.extender.R;
import com.garmetra.extender.schedule.TimeSlot;

import java.util.ArrayList;

public class ScheduleBar extends View {
    private Paint paint = new Paint();
    private int width;
    private int height;
    private int dayIndex;

    private ArrayList<Integer> slots = new ArrayList<Integer>();
    /**
     * 24 hours times 6 ten-minute slots; it is a float so the division in onDraw keeps its
     * fraction.
     */
    private final float slotCount = 144f;

    public ScheduleBar(Context context) {
        super(context);
        this.loadSchedule();
    }

    public ScheduleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadSchedule();
    }

    private void loadSchedule() {
        // findViewById also matches this view itself, so this tests this view's own id; any id not
        // listed here, including none, gives day 6.
        if (this.findViewById(R.id.sun_schedule_bar) != null) dayIndex = 0;
        else if (this.findViewById(R.id.mon_schedule_bar) != null) dayIndex = 1;
        else if (this.findViewById(R.id.tue_schedule_bar) != null) dayIndex = 2;
        else if (this.findViewById(R.id.wed_schedule_bar) != null) dayIndex = 3;
        else if (this.findViewById(R.id.thu_schedule_bar) != null) dayIndex = 4;
        else if (this.findViewById(R.id.fri_schedule_bar) != null) dayIndex = 5;
        else dayIndex = 6;

        ArrayList<Integer> items = null;
        // timeSlots holds TimeSlot entries, while this.slots holds the 144 per-slot values drawn.
        ArrayList<TimeSlot> timeSlots = null;

        // Models 3 and 4 read the 2.4 GHz settings when the wifi mode is even and the 5 GHz
        // settings when it is odd. Every other model always reads the 2.4 GHz settings.
        if (ExtenderMain.sharedState != null) {
            if (ExtenderConfig.getModelIndex() == 3 || ExtenderConfig.getModelIndex() == 4) {
                if (ExtenderConfig.updateWifiMode() % 2 != 0) {
                    if (ExtenderMain.sharedState.getSettings5g() == null) items = null;
                    else {
                        timeSlots = ExtenderMain.sharedState.getSettings5g().getSlots();
                        items = ExtenderMain.sharedState.getSettings5g().getSelectedIndices();
                    }
                } else {
                    if (ExtenderMain.sharedState.getSettings() == null) items = null;
                    else {
                        timeSlots = ExtenderMain.sharedState.getSettings().getSlots();
                        items = ExtenderMain.sharedState.getSettings().getSelectedIndices();
                    }
                }
            } else {
                if (ExtenderMain.sharedState.getSettings() == null) items = null;
                else {
                    timeSlots = ExtenderMain.sharedState.getSettings().getSlots();
                    items = ExtenderMain.sharedState.getSettings().getSelectedIndices();
                }
            }
        }

        // slots may be a list from an earlier createEmptySlots call, so it is cleared before the
        // selected day's values are appended.
        if (this.slots != null) this.slots.clear();
        String item = "";
        if (items != null) {
            // 1008 is 7 times 144, a whole week; for dayIndex 2 the copied range is 288 to 431,
            // giving exactly 144 entries.
            if (items.size() == 1008) {
                int start = dayIndex * 24 * 6;
                int end = ((dayIndex + 1) * 24 * 6) > items.size() ? items.size() : ((dayIndex + 1) * 24 * 6);
                for (int i = start; i < end; i++) {
                    this.slots.add(items.get(i));
                    item += items.get(i) + " ";
                }
                // Logs the copied day's values, separated by spaces.
                ExtenderConfig.log("schedule : " + item);
            } else this.slots = this.createEmptySlots();
        } else this.slots = this.createEmptySlots();

        if (timeSlots != null) {
            if (ExtenderConfig.getModelIndex() != 3 && ExtenderConfig.getModelIndex() != 4) {
                if (timeSlots.size() > 0) {
                    // slots holds 144 entries here in both branches above, so set never goes past
                    // the end; the TimeSlot ranges replace the copied values instead of adding to
                    // them.
                    for (int i = 0; i < slotCount; i++) this.slots.set(i, 0);
                    for (TimeSlot slot : timeSlots) {
                        boolean withNext = false;
                        int startDay = slot.getStartDay();
                        int endDay = slot.getEndDay();
                        int startHour = slot.getStartHour();
                        int startMinute = slot.getStartMinute();
                        int endHour = slot.getEndHour();
                        int endMinute = slot.getEndMinute();
                        // Entered when the range spans days or its end is earlier than its start;
                        // a range that stays within one day is otherwise kept only when startDay
                        // is this day or 7.
                        if (startDay != endDay || startHour > endHour || (startHour == endHour && startMinute > endMinute)) {
                            // For a wrap such as 22:00 to 02:00, startBar is 132 and endBar is 12,
                            // so the loop below marks slots 0 to 11 and 132 to 143.
                            if (startDay == endDay && this.dayIndex == startDay) {
                                // same day, wrapping past midnight
                                withNext = true;
                            } else if (startDay != endDay && startDay == this.dayIndex) {
                                // starts on this day, runs until its end
                                endHour = 24;
                                // endHour 24 makes endBar 144, so the range runs to the last slot.
                                endMinute = 0;
                            } else if (startDay != endDay && endDay == this.dayIndex) {
                                // ends on this day, runs from its start
                                startHour = 0;
                                // Zero start makes startBar 0, so the range begins at the first
                                // slot.
                                startMinute = 0;
                            } else if (startDay == endDay
                                    || (startDay < endDay && startDay < this.dayIndex && endDay > this.dayIndex)
                                    || (startDay > endDay && (this.dayIndex < endDay || this.dayIndex > startDay))) {
                                // the whole day is covered
                                endHour = 24;
                                endMinute = 0;
                                // Covers a day strictly inside a forward range, or, when startDay
                                // is greater than endDay, a day after the start or before the end
                                // of a range that wraps past the end of the week.
                                startHour = 0;
                                startMinute = 0;
                            } else
                                continue;
                        } else if (startDay != 7 && startDay != this.dayIndex)
                            continue;

                        // each bar covers ten minutes
                        int startBar = startHour * 6 + startMinute / 10;
                        // For 08:30 to 17:00, startBar is 51 and endBar is 102; minutes are
                        // floored to their ten-minute slot.
                        int endBar = endHour * 6 + endMinute / 10;
                        for (int i = 0; i < slotCount; i++) {
                            if (withNext) {
                                // With withNext, only the gap between endBar and startBar is
                                // skipped.
                                if (i < startBar && i >= endBar) continue;
                            } else {
                                // From startBar up to, not including, endBar: the slot ends where endBar begins.
                                if (i < startBar || i >= endBar) continue;
                            }
                            this.slots.set(i, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Create an empty slots list (all 0)
     * @return fully filled with 0 slots list
     */
    private ArrayList<Integer> createEmptySlots() {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        // index counts up to the float slotCount, producing 144 zeros.
        for(int index=0; index<this.slotCount; index++) ret.add(0);
        return ret;
    }

    /**
     * Rereads the shared state, then invalidate asks for onDraw to run again.
     */
    public void refresh() {
        this.loadSchedule();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ExtenderConfig.log("Draw Schedule");

        int furtherDivide = 4;
        // The bar is split into four equal sections with five vertical gridlines.
        int stepper = this.width / furtherDivide;
        paint.setColor(Color.parseColor("#b0b0b0"));
        paint.setStrokeWidth(1);
        for(int i=0; i<furtherDivide+1; i++) {
            int start = i * stepper;
            // The last gridline would sit at the right edge, one pixel past the last visible
            // column, so it is moved one pixel left.
            if(i == furtherDivide) start--;
            canvas.drawLine(start, 0, start, height, paint);
        }
        paint.setStrokeWidth(height/5);

        // With a width of 288 this is 0.5, so pixel 10 shows slot 5.
        float slotPerPixel = this.slotCount / this.width;
        if(slots.size() < 1) return;
        // Stops one short of width because each segment spans from index to index plus one.
        for(int index=0; index<this.width-1; index++) {
            int slotIndex = (int) (index * slotPerPixel);
            // Keeps the slot index inside slots when rounding or a short list would go past its
            // end.
            if(slotIndex > slots.size() - 1) slotIndex = slots.size() - 1;

            // A slot value of 0 is drawn #f6931e and any other value #939498.
            paint.setColor(slots.get(slotIndex) == 0 ? Color.parseColor("#f6931e"):Color.parseColor("#939498"));
            canvas.drawLine(index, this.height / 2, index + 1, this.height / 2, paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // onDraw reads these cached sizes, so they are set on each layout pass.
        this.width = this.getWidth();
        this.height = this.getHeight();
    }
}
