/*
 * Time picker dialog that snaps the minute to a multiple of TIME_PICKER_INTERVAL each time the
 * user changes it, with static helpers that round a bare minute or a Calendar the same way.
 */
package com.evvatia.passenger;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.util.Calendar;

public class MyTimePickerDialog extends TimePickerDialog
{
	public static final int TIME_PICKER_INTERVAL = 10;
    private boolean mIgnoreEvent = false;
    
    public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
    {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute)
    {
        super.onTimeChanged(timePicker, hourOfDay, minute);

        if (!mIgnoreEvent)
        {
            minute = getRoundedMinute(minute);

            // Avoid reacting to our own minute update
            mIgnoreEvent = true;
            timePicker.setCurrentMinute(minute);
            mIgnoreEvent = false;
        }
    }

    public static int getRoundedMinute(int minute)
    {    
        if (minute % TIME_PICKER_INTERVAL != 0)   
        {
            int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
            // One above a multiple rounds up, anything else rounds down: 21 gives 30, 29 gives 20,
            // 19 gives 10, and 51 gives 60, which wraps to 0.
            minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);

            if (minute == 60)
            	minute = 0;
        }

        return minute;
    }

    public static Calendar getRoundedDate(Calendar c)
    {
        int minute = c.get(Calendar.MINUTE);
        
        if (minute % TIME_PICKER_INTERVAL != 0)
        {
            // Rounds up in place and returns the same Calendar: 14:23 becomes 14:30, and 14:55
            // becomes 15:00 because add() carries into the hour.
            minute += TIME_PICKER_INTERVAL - (minute % TIME_PICKER_INTERVAL);
            c.set(Calendar.MINUTE, 0);
            c.add(Calendar.MINUTE, minute);
        }
        
        return c; 
    }
}
