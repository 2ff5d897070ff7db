/*
 * Binds a program log entry into a list item showing name, level, a 12-hour start time and the
 * duration in minutes. setDate keeps the raw string and parses it, with the pattern built in the
 * constructor, into calendarDate, which getStartTime formats, so the date must be set before the
 * row is shown. The delete icon hands this entry to the OnProgramLoadDelete listener.
 */
package com.soldaria.yogacom.pro.beans;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.R;
import com.soldaria.yogacom.pro.db.DBHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Log entry of a performed program: name, level, start date and duration.
 */
public class ProgramLog implements IVizualizer {

    private int id;
    private int duration; // Duration of program in minutes
    private int program;
    private String level;
    private String date;
    private String name;
    /**
     * Parser for stored dates, pattern yyyy-MM-dd HH:mm:ss, created in the constructor so it
     * exists before any setDate call.
     */
    private DateFormat format;
    /**
     * Parsed form of date; null until a setDate call parses successfully.
     */
    private Calendar calendarDate;
    private DBHelper dbHelper;
    private static final String TAG = ProgramLog.class.getSimpleName();

    private OnProgramLoadDelete onProgramLoadDelete;

    public OnProgramLoadDelete getOnProgramLoadDelete() {
        return onProgramLoadDelete;
    }

    public Calendar getCalendarDate() {
        return calendarDate;
    }

    public void setOnProgramLoadDelete(OnProgramLoadDelete onProgramLoadDelete) {
        this.onProgramLoadDelete = onProgramLoadDelete;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getProgram() {
        return program;
    }

    public void setProgram(int program) {
        this.program = program;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
        // A string that fails to parse is still stored in date; the error is logged and
        // calendarDate keeps its previous value.
        try {
            Date d = format.parse(date);
            calendarDate = Calendar.getInstance();
            calendarDate.setTime(d);
        } catch (ParseException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public ProgramLog() {
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Listener for the delete icon; it receives the whole entry rather than a position.
     */
    public interface OnProgramLoadDelete {
        public void onDelete(ProgramLog mProgramLog);
    }

    @Override
    public void showTo(Activity ctx, View mView, int pos, int itemType) {
        dbHelper = DBHelper.getInstance(ctx);
        View item = mView;
        TextView tvProgramName = (TextView) item.findViewById(R.id.programName);
        tvProgramName.setText(name);
        TextView tvProgramLevel = (TextView) item
                .findViewById(R.id.programLevel);
        tvProgramLevel.setText(level);
        TextView tvStartTime = (TextView) item.findViewById(R.id.startTime);
        tvStartTime.setText(getStartTime(date));
        TextView tvDuration = (TextView) item.findViewById(R.id.programDuration);
        // Duration in minutes followed by the localized Min string, e.g. 45 and that suffix.
        tvDuration.setText(String.valueOf(duration) + " "
                + ctx.getString(R.string.Min));
        ImageView ivDelete = (ImageView) item.findViewById(R.id.deleteLog);
        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onProgramLoadDelete != null) {
                    onProgramLoadDelete.onDelete(ProgramLog.this);
                }
            }
        });
    }

    private String getStartTime(String mDate) {
        String hours = "";
        String minutes = "";
        String amPM = "";
        // Pattern mm pads minutes to two digits, so 5 minutes reads as "05".
        SimpleDateFormat sdf = new SimpleDateFormat("mm");
        // HOUR runs 0 to 11; hour 0 shows as 12, so 12:30 shows as "12:30 PM". 14:05 shows as
        // "2:05 PM".
        hours = Integer.toString(calendarDate.get(Calendar.HOUR) == 0 ? 12 : calendarDate.get(Calendar.HOUR));
        minutes = sdf.format(calendarDate.getTime());
        // AM_PM picks the suffix; 00:15 shows as "12:15 AM".
        amPM = calendarDate.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
        return hours + ":" + minutes + " " + amPM;
    }

}
