/*
 * Connects the workout edit form to a Model of workout fields. bind() creates a ModelInputBinder
 * and then sets up each form section whose container exists in the inflated layout, showing or
 * hiding it by the model's "type". Most fields go straight through the binder. Date and duration
 * instead keep their working value in views and register runnables with bindSaver that write that
 * value into the model; picker dialogs update those views. readBack() uses the binder that bind()
 * creates, so bind() must run first.
 */
package com.ixraria.brirelor.ui.diary.edit.workout;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.google.common.base.Strings;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.ModelInputBinder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.ixraria.uilib.pickers.radial.RadialDurationPickerDialog;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

public class WorkoutEditBinder
{
    private Activity activity;
    private FragmentManager fm;
    private TextView dateTextView;
    private TextView timeTextView;
    /**
     * Created in bind(), not in the constructor, so readBack() only works once bind() has run.
     */
    private ModelInputBinder binder;
    private Model model;
    private View rootView;
    /**
     * Source of the selectable tracks under "tracks"; it is read but never written here, unlike
     * the edited model.
     */
    private Model resourcesModel;

    /**
     * The duration split into hours, minutes and seconds; the saver and the time picker read these
     * fields, while timeTextView only shows the same value formatted.
     */
    private EditText inputTimeHours;
    private EditText inputTimeMinutes;
    private EditText inputTimeSeconds;

    public WorkoutEditBinder(Activity activity, FragmentManager fm, Model model, Model resourcesModel, View rootView)
    {
        this.activity = activity;
        this.fm = fm;
        this.model = model;
        this.resourcesModel = resourcesModel;
        this.rootView = rootView;
    }

    public void bind()
    {
        // Every bind and setup method below registers with this binder, so it must exist before
        // any of them runs.
        binder = new ModelInputBinder(model, activity);

        bindDate();
        bindTime();

        bindDistance();

        bindComment();

        bindKcal();

        bindIntensitySpinner();
        setupInputLevelSpinner();
        setupPulse();
        setupTrackSpinner();
    }

    private void bindDate()
    {
        // Each section is optional: if the layout has no such container, the section is skipped
        // and nothing for it is registered with the binder.
        View dateContainer = rootView.findViewById(R.id.dateContainer);
        if (dateContainer != null)
        {
            dateTextView = (TextView) rootView.findViewById(R.id.dateTextView);
            String dateString = model.getString("date");
            DateTime dateTime;

            // A workout without a date starts at today; the model only gets it when the saver
            // runs.
            if (dateString == null)
            {
                dateTime = DateTime.now();
            }
            else
            {
                dateTime = DateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd"));
            }
            dateTextView.setText(dateTime.toString("EEEEEEEE dd MMMMMMMMMMMMM"));
            // The tag holds the current DateTime; the saver, the picker's starting value and the
            // picker callback all read or replace it, so the text is only a display of it.
            dateTextView.setTag(dateTime);

            binder.bindSaver(new Runnable()
            {
                @Override
                public void run()
                {
                    DateTime dateTime = (DateTime)dateTextView.getTag();
                    // Written back in the same yyyy-MM-dd form that is parsed above, so a load and
                    // save round trip keeps the format.
                    model.put("date", dateTime.toString("yyyy-MM-dd"));
                }
            });

            final CalendarDatePickerDialog.OnDateSetListener callBack = new CalendarDatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(CalendarDatePickerDialog calendarDatePickerDialog, int year, int monthOfYear, int dayOfMonth)
                {
                    // The picker's month is zero-based, hence the +1; for example monthOfYear 2
                    // becomes "03" in the string.
                    String dateValue = String.format("%04d-%02d-%02d", year, monthOfYear+1, dayOfMonth);
                    DateTime date = DateTime.parse(dateValue, DateTimeFormat.forPattern("yyy-MM-dd"));
                    dateTextView.setTag(date);
                    dateTextView.setText(date.toString("EEEEEEEE dd MMMMMMMMMMMMM"));
                }
            };

            dateTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    DateTime dateTime = (DateTime) dateTextView.getTag();
                    // Joda months run 1 to 12 and the picker's from 0, so one is subtracted to
                    // open the picker on the stored date.
                    CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog.newInstance(callBack, dateTime.getYear(), dateTime.getMonthOfYear()-1, dateTime.getDayOfMonth());
                    // Requires the activity to be a FragmentActivity; the date picker uses its
                    // support manager, while the time picker uses the fm passed in.
                    calendarDatePickerDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "FRAG_TAG_DATE_PICKER");
                }
            });
        }
    }


    private void bindTime()
    {
        View timeContainer = rootView.findViewById(R.id.timeContainer);
        if (timeContainer != null)
        {
            inputTimeHours = (EditText) rootView.findViewById(R.id.inputTimeHours);
            inputTimeMinutes = (EditText) rootView.findViewById(R.id.inputTimeMinutes);
            inputTimeSeconds = (EditText) rootView.findViewById(R.id.inputTimeSeconds);

            timeTextView = (TextView) rootView.findViewById(R.id.timeTextView);

            // "duration" is preferred; if it is missing or 0 the older "seconds" key is used, so a
            // stored duration of zero also falls back to "seconds".
            long sec = model.getLong("duration", 0L);
            if (sec == 0)
            {
                sec = model.getLong("seconds", 0L);
            }

            // Fills both the formatted text view and the three input fields from the one value.
            setTimeFromSeconds(sec);

            binder.bindSaver(new Runnable()
            {
                @Override
                public void run()
                {
                    int hours = getTimeInput(inputTimeHours);
                    int minutes = getTimeInput(inputTimeMinutes);
                    int seconds = getTimeInput(inputTimeSeconds);
                    // For example 1 h, 5 min and 30 s give 3600 + 300 + 30 = 3930; empty fields
                    // count as 0. The total is always saved under "duration", never "seconds".
                    int timeInSeconds = hours * 60 * 60 + minutes * 60 + seconds;

                    model.put("duration", timeInSeconds);
                }
            });

            final RadialDurationPickerDialog.OnTimeSetListener listener = new RadialDurationPickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(RadialDurationPickerDialog dialog, int hours, int minutes, int seconds)
                {
                    // The chosen duration only goes into the views here; the model gets it when
                    // the saver runs.
                    long secs = hours * 60 * 60 + minutes * 60 + seconds;
                    setTimeFromSeconds(secs);
                }
            };

            View.OnClickListener openTimePicker = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The picker opens on what is typed in the inputs, so manual edits carry over
                    // into it.
                    int hours = getTimeInput(inputTimeHours);
                    int minutes = getTimeInput(inputTimeMinutes);
                    int seconds = getTimeInput(inputTimeSeconds);

                    RadialDurationPickerDialog timePickerDialog = RadialDurationPickerDialog.newInstance(listener, getString(R.string.Time), hours, minutes, seconds, false);
                    timePickerDialog.show(fm, "FRAG_TAG_TIME_PICKER");
                }
            };

            timeTextView.setOnClickListener(openTimePicker);
        }
    }

    private String getString(int id)
    {
        return activity.getString(id);
    }

    /**
     * Splits a second count into hours, minutes and seconds. For 3930: hours 1, standard minutes
     * 65 minus 60 = 5, standard seconds 3930 minus (3600 + 300) = 30, shown as "1:05:30". Hours
     * are not wrapped, so 90000 shows "25:00:00".
     */
    private void setTimeFromSeconds(long sec)
    {
        long millis = sec * 1000;
        Duration duration = new Duration(millis);

        long hours = duration.getStandardHours();
        long minutes = duration.getStandardMinutes() - (60 * hours);
        long seconds = duration.getStandardSeconds() - (60 * 60 * hours + 60 * minutes);

        timeTextView.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));

        setTimeNumber(hours, inputTimeHours, 1);
        setTimeNumber(minutes, inputTimeMinutes, 2);
        setTimeNumber(seconds, inputTimeSeconds, 2);
    }

    /**
     * Empty or non-numeric text yields 0 instead of throwing, so a blank field acts as zero
     * everywhere it is read.
     */
    private int getTimeInput(EditText time)
    {
        int i = 0;
        try
        {
            i = Integer.parseInt(time.getText().toString());
        }
        catch (Exception e)
        {
        }
        return i;
    }

    /**
     * A zero value leaves the field empty rather than showing "0". Other values are left-padded to
     * length, so 5 minutes becomes "05", while hours (length 1) stay unpadded.
     */
    private void setTimeNumber(long value, EditText editText, int length)
    {
        editText.getText().clear();

        if (value > 0)
        {
            editText.setText(Strings.padStart(String.valueOf(value), length, '0'));
        }
    }

    private void bindComment()
    {
        TextView inputComment = (TextView) rootView.findViewById(R.id.inputComment);
        if (inputComment != null)
        {
            binder.bind(inputComment, "comment");
        }
    }

    private void bindDistance()
    {
        View containerDistance = rootView.findViewById(R.id.containerDistance);
        if (containerDistance != null)
        {
            TextView inputDistance = (TextView)rootView.findViewById(R.id.inputDistance);
            // Strength and class workouts hide the distance section and bind no distance, so the
            // model's distance is left untouched for them.
            if (model.is("type", "strength", "class"))
            {
                containerDistance.setVisibility(View.GONE);
            }
            else
            {
                containerDistance.setVisibility(View.VISIBLE);
                TextView distanceUnit = (TextView) rootView.findViewById(R.id.distanceUnit);
                Model units = Utilities.getUnits(activity);
                // The label shows the distance unit from the user's unit settings; the same
                // settings key goes to bindFloat with the format pattern "0.##".
                distanceUnit.setText(units.getString(SettingsActivity.UNIT_DISTANCE));
                binder.bindFloat(inputDistance, "distance", "0.##", SettingsActivity.UNIT_DISTANCE);
            }
        }
    }


    private void bindKcal()
    {
        EditText inputKcal = (EditText) rootView.findViewById(R.id.inputKcal);
        if (inputKcal != null)
        {
            // If it was previously automatically calculated now make it manual
            if (model.getBoolean("kcal_calculated", false))
            {
                model.remove("kcal");
            }

            binder.bindInt(inputKcal, "kcal");
        }
    }

    private void setupInputLevelSpinner()
    {
        View containerLevel = rootView.findViewById(R.id.containerLevel);
        if (containerLevel != null)
        {
            // Only cardiogym workouts get a level; the others hide the section and bind nothing.
            if (model.getString("type").equals("cardiogym"))
            {
                Spinner inputLevel = (Spinner) rootView.findViewById(R.id.inputLevel);

                containerLevel.setVisibility(View.VISIBLE);
                List<Integer> data = new ArrayList<Integer>();
                for (int i = 1; i <= 20; i++)
                {
                    data.add(i);
                }

                ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                inputLevel.setAdapter(adapter);
                // The same 1..20 list feeds both the adapter and the binder, so spinner position i
                // maps to level i + 1.
                binder.bindSpinnerInt(inputLevel, data, "level");
            }
            else
            {
                containerLevel.setVisibility(View.GONE);
            }
        }
    }

    private void bindIntensitySpinner()
    {
        Spinner inputIntensity = (Spinner)rootView.findViewById(R.id.inputIntensity);

        if (inputIntensity != null)
        {
            // Model values in the same order as the localized labels added below; the binder maps
            // spinner position i to data.get(i), so the two lists must stay aligned.
            List<String> data = new ArrayList<String>();
            data.add("low");
            data.add("normal");
            data.add("high");

            // A missing intensity is written as "normal" before binding, so the model always holds
            // one of the three values listed.
            model.put("intensity", model.getString("intensity", "normal"));
            ArrayAdapter<String> adapter;

            adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            adapter.add(activity.getString(R.string.workoutedit_intensity_low));
            adapter.add(activity.getString(R.string.workoutedit_intensity_normal));
            adapter.add(activity.getString(R.string.workoutedit_intensity_high));

            inputIntensity.setAdapter(adapter);

            binder.bindSpinner(inputIntensity, data, "intensity");
        }
    }


    private void setupPulse()
    {
        View pulseContainer = rootView.findViewById(R.id.pulseContainer);
        if (pulseContainer != null)
        {
            // Pulse is shown for every type except strength and cardiogym.
            if (model.is("type", "strength", "cardiogym") == false)
            {
                // A stored "0" is dropped so the field starts empty instead of showing 0.
                if ("0".equals(model.getString("pulse_max")))
                {
                    model.remove("pulse_max");
                }

                if ("0".equals(model.getString("pulse_average")))
                {
                    model.remove("pulse_average");
                }

                pulseContainer.setVisibility(View.VISIBLE);

                EditText inputPulseAvg = (EditText) rootView.findViewById(R.id.inputPulseAvg);
                EditText inputPulseMax = (EditText) rootView.findViewById(R.id.inputPulseMax);
                pulseContainer.setVisibility(View.VISIBLE);
                binder.bindInt(inputPulseAvg, "pulse_average");
                binder.bindInt(inputPulseMax, "pulse_max");
            }
            else
            {
                pulseContainer.setVisibility(View.GONE);
            }
        }
    }

    private void setupTrackSpinner()
    {
        View containerTrack = rootView.findViewById(R.id.containerTrack);
        if (containerTrack != null)
        {
            if (model.is("type", "cardio", "sport"))
            {
                Spinner inputTrack = (Spinner) rootView.findViewById(R.id.inputTrack);

                containerTrack.setVisibility(View.VISIBLE);

                List<Model> trackList = resourcesModel.getModelList("tracks");


                final ArrayList<String> nameData = new ArrayList<String>();
                final ArrayList<String> idData = new ArrayList<String>();

                // Position 0 is the "no track" entry with id "0", which keeps nameData and idData
                // aligned with the spinner positions; real tracks start at position 1.
                nameData.add("-");
                idData.add("0");

                for (Model track : trackList)
                {
                    nameData.add(track.getString("name"));
                    idData.add(track.getString("id"));
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, nameData);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                inputTrack.setAdapter(adapter);

                // putIfEmpty keeps an existing track_id. Otherwise the id comes from the nested
                // track, or 0, the "no track" entry, when there is none.
                Model track = model.getModel("track");
                if (track != null)
                {
                    model.putIfEmpty("track_id", track.getInt("id"));
                }
                else
                {
                    model.putIfEmpty("track_id", 0);
                }


                // The spinner is bound to track_id through idData, so selecting position i stores
                // idData.get(i).
                binder.bindSpinner(inputTrack, idData, "track_id");

                inputTrack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l)
                    {
                        // When the selection differs from the stored track_id, the nested track is
                        // replaced by one with the new id and a single lap, and the route image is
                        // dropped. Choosing "-" stores a track with id "0".
                        String oldId = model.getString("track_id");
                        String newId = idData.get(pos);
                        if (! oldId.equals(newId))
                        {
                            Model track = Model.of(
                                    "id", idData.get(pos),
                                    "laps", 1);

                            model.put("track", track);
                            model.remove("route_image_url");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });
            }
            else
            {
                containerTrack.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Passes the read-back request to the binder created in bind().
     */
    public void readBack()
    {
        binder.readBack();
    }
}
