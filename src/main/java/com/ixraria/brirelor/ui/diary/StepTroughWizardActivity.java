/*
 * Walks the user through a planned workout one page per entry of the flattened workout order,
 * showing a countdown timer or a rep count on each page, an embedded video of the current or
 * upcoming exercise, and an overall progress bar. Each page's timer is a chain of one-second
 * Runnables posted on its progress circle. The circle's view tags hold the running flag, the
 * seconds left and the pending Runnable. The activity fields hasReps, totalInitialDuration,
 * totalDuration and autorun are shared by all pages. Finishing the last page or choosing Save
 * sends the workout with PerformPlannedWorkoutRequest and returns the performed workout id as the
 * result.
 */
package com.ixraria.brirelor.ui.diary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.diary.PerformPlannedWorkoutRequest;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.ixraria.brirelor.ui.util.ColoredCircleView;
import com.ixraria.brirelor.ui.util.Utilities;
import com.brirelor.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StepTroughWizardActivity extends BrireLorActivity {

    private ViewPager viewPager;
    private View progressBar;
    private WebView webView;
    /**
     * Sum of the order durations in seconds, used as the denominator of the progress bar; when
     * hasReps is set it holds only the durations before the first order without one.
     */
    private int totalInitialDuration = 0;
    /**
     * Seconds of the workout counted so far: set on page selection to the sum of earlier durations
     * and raised by one on every running timer tick.
     */
    private int totalDuration = 0;
    /**
     * Set when any order lacks a duration; the progress bar then moves by page count instead of by
     * time.
     */
    private boolean hasReps;
    /**
     * Auto-start choice carried from page to page; each selected page copies it into its own
     * checkbox.
     */
    private boolean autorun = false;
    private SoundPool soundPool;
    private int lastThreeSoundId;
    private int startStopSoundId;
    private int finalSoundId;
    private int tickSoundId;
    private TextToSpeech mTts;
    private Model workout;
    /**
     * Read by every timer tick, so running timers stop while the activity is in the background.
     */
    private boolean activityPaused = false;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code used in onCreate for the text-to-speech data check.
        if (requestCode == 123) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // mTts is assigned only here; until then, or if the check fails, speak does
                // nothing.
                mTts = new TextToSpeech(this.getActivity(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        mTts.setLanguage(Locale.US);
                    }
                });
            } else {
                // missing data, install it
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // No engine is created on this path, so the countdown plays sounds without speech.
                startActivity(installIntent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	activityPaused = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.step_through_wizard_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadSounds();

        try {
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // The answer arrives in onActivityResult with request code 123; if the device has no
            // activity for the check, the exception is caught and speech stays off.
            startActivityForResult(checkIntent, 123);
        } catch (Exception e) {
            System.out.println("Does not support TTS e = " + e);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        final TextView exerciseNumber = (TextView) findViewById(R.id.exerciseNumberText);

        // The workout is handed over through BackgroundData rather than the intent; without it
        // there is nothing to step through, so the activity closes.
        workout = BackgroundData.get("background_data_workout");

	    if (workout == null) {
            Crashlytics.log("workout was null in StepThroughWizardActivity::onCreate");
            finish();
            return;
        }
        final List<Model> workoutOrder = workout.getModelList("workout_order");
        final List<Model> exercises = workout.getModelList("strength_exercises");
        // Nested workout orders are flattened into one list, and each entry becomes one page.
        final List<Model> orders = Utilities.flattenWorkoutOrders(workoutOrder);
        
        if (orders.size() == 0) {
            Crashlytics.log("No workout_order!\n " + workoutOrder.toString());
            finish();
            return;
        }
        
        // Durations are summed until the first order without one; e.g. durations 30, 10 and 45
        // give totalInitialDuration 85 and hasReps false.
        for (Model order : orders) {
            Integer duration = order.getModel("data").getInt("duration");
            if (duration == null) {
                hasReps = true;
                break;
            }
            totalInitialDuration += duration;
        }

        exerciseNumber.setText(getString(R.string.Exercise_x_of_x, 1, orders.size()));

        // ViewPager does not report the initial page as selected, so the first exercise's video is
        // loaded here.
        Model orderData = orders.get(0).getModel("data");
        String exerciseId = orderData.getString("exercise_id");

        Model exercise = Utilities.getExercise(exerciseId, exercises);
        addVideo(exercise);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                //page changed
                exerciseNumber.setText(getString(R.string.Exercise_x_of_x, position + 1, orders.size()));
                Model order = orders.get(position);

                float progress = 0;
                int durationSofar = 0;
                // Progress is the share of the total taken by all earlier pages: with durations
                // 30, 10, 45, selecting page 2 gives 40 / 85, about 0.47, and totalDuration
                // becomes 40. For page 0 the loop does not run and progress stays 0.
                if (!hasReps) { // Not reps - calculate percent finished based on exercise duration
                    for (int i = 0; i < position; i++) {
                        durationSofar += orders.get(i).getModel("data").getInt("duration");
                        progress = durationSofar / (float) totalInitialDuration;
                        totalDuration = durationSofar;
                    }
                } else { // reps
                    // With reps, selecting page 3 of 10 gives 3 / 10 = 0.3.
                    progress = (position) / (float) orders.size();
                }

                setProgressBar(progress);

                String type = order.getString("type");
                // During a rest that has a following order the video shows the exercise coming
                // next; a rest in last place falls through to the else branch and uses its own
                // data.
                if (type.equals("rest") && orders.size() > position + 1) {
                    Model nextData = orders.get(position + 1).getModel("data");
                    String nextExerciseId = nextData.getString("exercise_id");
                    Model nextExercise = Utilities.getExercise(nextExerciseId, exercises);
                    if (nextExercise == null) {
                        webView.setVisibility(View.GONE);
                    } else {
                        addVideo(nextExercise);
                    }
                } else {

                    Model data = order.getModel("data");
                    String exerciseId = data.getString("exercise_id");
                    if (exerciseId == null) {
                        webView.setVisibility(View.INVISIBLE);
                    } else {
                        Model exercise = Utilities.getExercise(exerciseId, exercises);
                        addVideo(exercise);
                    }
                }

            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager gets the same flattened list, so page positions and order indices match.
        PagerAdapter adapter = new WizardPager(orders, exercises);
        viewPager.setAdapter(adapter);
    }

    private void loadSounds() {
        // Only one stream plays at a time, so a newly played sound takes over from one still
        // playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        startStopSoundId = soundPool.load(this, R.raw.start_stop, 1);
        finalSoundId = soundPool.load(this, R.raw.final_, 1);
        lastThreeSoundId = soundPool.load(this, R.raw.last_three, 1);
        tickSoundId = soundPool.load(this, R.raw.tick, 1);
    }

    private void setProgressBar(float progress) {
        // Width 0 with the progress as layout weight makes the bar's width follow that weight
        // within its parent LinearLayout; the height is 20 passed through Utilities.getValueInDp.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (Utilities.getValueInDp(getResources(), 20)), progress));
    }

    private void addVideo(Model exercise) {
        String frameVideo = "https://www.youtube.com/embed/";

        WebSettings webSettings = webView.getSettings();
        // Without an exercise or its video the player is hidden.
        Model video = exercise != null ? exercise.getModel("video") : null;
        if (video == null) {
            webView.setVisibility(View.GONE);
        } else {
            String videoId = video.getString("id");
            // The playlist repeats the same id because the YouTube embed player needs a playlist
            // for loop=1 to replay a single video.
            frameVideo += videoId + "?autoplay=1&rel=0&loop=1&controls=0&playlist=" + videoId;
            // The embedded player needs JavaScript enabled in the WebView.
            webSettings.setJavaScriptEnabled(true);

            // Reloading is skipped when the same URL is already shown, so a video that spans
            // consecutive pages, such as a rest followed by its exercise, does not restart.
            if (!frameVideo.equals(webView.getUrl())) {
                webView.loadUrl(frameVideo);

                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int itemId = item.getItemId();
        // Up and back both ask about saving instead of closing at once.
        if (itemId == android.R.id.home) {
            showSaveDialog();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        showSaveDialog();
    }

    private void showSaveDialog() {
    	// Save closes only after the request succeeds, Cancel just dismisses, and Close finishes
    	// without saving.
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }

                }).setNegativeButton(R.string.Cancel, null)
                .setNeutralButton(R.string.Close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).setMessage(R.string.Do_you_want_to_save_before_closing);
    	
    	final AlertDialog dialog = builder.create();
    	dialog.show();
    }

    /**
     * Builds one page per order; each page keeps its timer state in its progress circle's tags
     * rather than in the adapter.
     */
    private class WizardPager extends PagerAdapter {
    	
        private List<Model> workoutOrder;
        private List<Model> exercises;

        public WizardPager(List<Model> workoutOrder, List<Model> exercises) {
            super();
            this.workoutOrder = workoutOrder;
            this.exercises = exercises;
        }

        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflate a new layout from our resources
            View view = getLayoutInflater().inflate(R.layout.step_through_exercise_page,
                    container, false);
            
            final TextView timerText = (TextView) view.findViewById(R.id.timerText);        // shows ticking timer
            final TextView repsText = (TextView) view.findViewById(R.id.repsText);          // Contains reps in case of rep only exercise
            final ColoredCircleView progressCircle = (ColoredCircleView) view.findViewById(R.id.progressCircle);    // Shows progression
            final TextView exerciseNameText = (TextView) view.findViewById(R.id.exerciseNameText);     // Displays exercise name
            final TextView couchCommentText = (TextView) view.findViewById(R.id.couchCommentText);     // Displays couch commend for exercise
            final TextView startExerciseBtn = (TextView) view.findViewById(R.id.startExerciseBtn);   // When user clicks, starts timer
            final TextView skipExerciseBtn = (TextView) view.findViewById(R.id.skipExercise);       // Skips to next page (or finishes this is last exercise)
            final TextView nextExerciseName = (TextView) view.findViewById(R.id.nextExerciseName);  // Only displayed during rests
            
            final CheckBox autoStart = (CheckBox) view.findViewById(R.id.autoStart);
            
            final Model order = workoutOrder.get(position);
            final Model data = order.getModel("data");
            final String type = order.getString("type");
            final Integer duration = data.getInt("duration");
            final String executionType = data.getString("execution_type");

            skipExerciseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the running flag makes the pending tick stop instead of counting on
                    // after the page is left.
                    progressCircle.setTag(R.id.RUNNING_KEY, false);

                    // On the last page, skipping saves the workout.
                    if (position >= workoutOrder.size() - 1) {
                        save();
                    }
                    viewPager.setCurrentItem(position + 1, true);

                }
            });

            autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The shared flag is updated first, so the next selected page inherits the
                    // choice.
                    autorun = isChecked;

                    Object tag = progressCircle.getTag(R.id.RUNNING_KEY);
                    boolean isRunning = false;
                    if (tag != null) {
                        isRunning = (Boolean) tag;
                    }

                    if (!isRunning && autorun) {
                        String typ = workoutOrder.get(position).getString("type");
                        // Only timers start by themselves: on a reps page the toggle would move on.
                        if (!"rest".equals(typ) && !"reps".equals(executionType)) {
                            // Forcing the flag to false makes toggleStartStopExercise take its
                            // start branch.
                            progressCircle.setTag(R.id.RUNNING_KEY, false);
                            toggleStartStopExercise(executionType, position, duration, timerText, startExerciseBtn, progressCircle);
                        }
                    }
                }
            });

            // Each page registers its own listener. position is this page's index and newposition
            // is the selected one, so only the matching page starts and the others stop.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageSelected(int newposition) {


                    // Check if this is a rest exercise and start timer automatically
                    String typ = workoutOrder.get(newposition).getString("type");
                            
                    // setChecked calls the checkbox listener only when the value changes, so a
                    // fresh page selected with autorun on starts its timer through that listener.
                    if (position == newposition) {
                        autoStart.setChecked(autorun);

                        // Rest pages start counting down as soon as they are selected, whatever
                        // autorun holds.
                        if ("rest".equals(typ)) {
                        	progressCircle.setTag(R.id.RUNNING_KEY, true);
                            tickTimer(progressCircle, timerText, duration, position, startExerciseBtn);
                        }
                    } else {
                        // A page swiped away from stops its timer at the next tick.
                        progressCircle.setTag(R.id.RUNNING_KEY, false);
                    }
                }

                public void onPageScrollStateChanged(int state) {
                }
            });

            // Rep pages show the count and hide the timer: reps 12 with weight 20 read "12x20 "
            // followed by the weight unit from settings, and weight "0" reads "12 reps".
            if ("reps".equals(executionType)) {
                startExerciseBtn.setText(R.string.I_have_performed_the_exercise);
                repsText.setVisibility(View.VISIBLE);
                String weight = data.getString("weight");
                if ("0".equals(weight)) {
                    repsText.setText(data.getString("reps") + " reps");
                } else {
                	Model units = Utilities.getUnits(getApplicationContext());
                    repsText.setText(data.getString("reps") + "x" + weight + " " + units.getString(SettingsActivity.UNIT_WEIGHT));
                }
                timerText.setVisibility(View.GONE);
            } else {
                // Timed pages first show the full duration, e.g. 90 seconds as 01:30, and store it
                // as the seconds left for tickTimer.
                timerText.setText(convertMillisToString(duration * 1000));
                repsText.setVisibility(View.GONE);
                timerText.setVisibility(View.VISIBLE);
                progressCircle.setTag(R.id.DURATION_KEY, duration);
            }

            // A rest page describes the following order, using its coach instruction and the next
            // exercise's name.
            if (type.equals("rest")) {
                if (workoutOrder.size() > position + 1) {
                    Model nextOrder = workoutOrder.get(position + 1);
                    Model nextData = nextOrder.getModel("data");

                    String exerciseId = nextData.getString("exercise_id");
                    Model exercise = Utilities.getExercise(exerciseId, exercises);
                    couchCommentText.setText(nextData.getString("coach_instruction"));
                    exerciseNameText.setText(getString(R.string.Rest));
                    // The name shows when the next order names an exercise found in exercises.
                    if (exercise != null)
                        nextExerciseName.setText(getString(R.string.Next_exercise_x, exercise.getString("name")));
                    nextExerciseName.setVisibility(View.VISIBLE);

                } else {
                    couchCommentText.setVisibility(View.GONE);
                }
                // Rests have no start button because their timer starts on selection.
                startExerciseBtn.setVisibility(View.GONE);

                progressCircle.setCenterColor(R.color.newBlue);
            } else {
                String exerciseId = data.getString("exercise_id");
                Model exercise = Utilities.getExercise(exerciseId, exercises);
                if (exercise != null)
                    exerciseNameText.setText(exercise.getString("name"));
                couchCommentText.setText(data.getString("coach_instruction"));
                // Non-rest pages start, pause or confirm through this button.
                startExerciseBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleStartStopExercise(executionType, position, duration, timerText, startExerciseBtn, progressCircle);
                    }
                });

            }

            // Add the newly created View to the ViewPager
            container.addView(view);
            return view;
        }

        /**
         * On rep pages the button confirms the set and moves on, saving after the last page; on
         * timed pages it switches between pause and start.
         */
        private void toggleStartStopExercise(String executionType, int position, Integer duration, TextView timerText, TextView startExerciseBtn, ColoredCircleView progressCircle) {
            Object tag = progressCircle.getTag(R.id.RUNNING_KEY);
            boolean isRunning = false;
            if (tag != null) {
                isRunning = (Boolean) tag;
            }

            if ("reps".equals(executionType)) {
                if (position + 1 < workoutOrder.size()) {
                    viewPager.setCurrentItem(position + 1, true);
                } else {
                    save();
                }
            } else {
                if (isRunning) {
                    speak("pause");
                    // Only the flag changes here: the pending tick sees it within a second and
                    // resets the button. The seconds left stay stored, so Start resumes from
                    // there.
                    progressCircle.setTag(R.id.RUNNING_KEY, false);
                    startExerciseBtn.setText(getString(R.string.Start_exercise));
                    startExerciseBtn.setBackgroundResource(R.drawable.selectable_text_green);
                } else {
                	speak("Start");
                    startExerciseBtn.setBackgroundResource(R.drawable.selectable_text_blue);
                    progressCircle.setTag(R.id.RUNNING_KEY, true);
                    startExerciseBtn.setText(getString(R.string.pause_exercise));
                    tickTimer(progressCircle, timerText, duration, position, startExerciseBtn);
                }
            }
        }

        /**
         * Minutes are not capped, so 3725000 ms gives "62:05".
         */
        private String convertMillisToString(long millis) {

            // Seconds are the total seconds less the whole minutes: 90000 ms gives 1 minute and 90
            // - 60 = 30 seconds, so "01:30".
            return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        }

        /**
         * Schedules the next tick one second later; each tick that keeps running calls tickTimer
         * again, which forms the chain.
         */
        private void tickTimer(final ColoredCircleView progressCircle, final TextView timerText, final int startDuration, final int position, final TextView startExerciseBtn) {

            // A tick still pending from an earlier start is dropped, so only one chain counts.
            progressCircle.removeCallbacks((Runnable) progressCircle.getTag());
            Runnable tick = new Runnable() {
                public void run() {
                    boolean isRunning = (Boolean) progressCircle.getTag(R.id.RUNNING_KEY);

                    // Stop when paused by the user or when the activity is paused
                    if (!isRunning || activityPaused) {
                    	System.out.println("xxx Stopped running");
                        // The seconds left stay stored here too, so after the activity returns the
                        // user restarts the timer with Start.
                        progressCircle.setTag(R.id.RUNNING_KEY, false);
                        startExerciseBtn.setText(getString(R.string.Start_exercise));
                        startExerciseBtn.setBackgroundResource(R.drawable.selectable_text_green);
                    } else {

                        Object tag = progressCircle.getTag(R.id.DURATION_KEY);
                        // Rep pages never store a duration, so a tick there just stops.
                        if (tag == null) {
                            progressCircle.setTag(R.id.RUNNING_KEY, false);
                            return;
                        }

                        int secondsLeft = (Integer) tag;
                        // Counting runs down to 0 inclusive: with a duration of 3 the ticks show
                        // 00:03, 00:02, 00:01 and 00:00 one second apart. The fifth tick reaches
                        // -1 and shows Done, and two seconds later the pager moves on.
                        if (secondsLeft >= 0) {

                            // The last five seconds play a sound and speak the number; zero plays
                            // the start/stop sound.
                            if (secondsLeft <= 5 && secondsLeft > 0) {
                                soundPool.play(lastThreeSoundId, 1, 1, 0, 0, 1);

                                speak(secondsLeft + "");
                            } else if (secondsLeft == 0) {
                                soundPool.play(startStopSoundId, 1, 1, 0, 0, 1);
                            }

                            // Every running tick adds one second to the workout total; the bar
                            // uses it only when all orders are timed.
                            totalDuration++;
                            float totalProgressFloat = (float) totalDuration / totalInitialDuration;
                            if (!hasReps) {
                                setProgressBar(totalProgressFloat);
                            }

                            String time = convertMillisToString(secondsLeft * 1000);
                            timerText.setText(time);
                            // The circle fills as time runs out: with startDuration 3, one second
                            // left gives 1 - 1/3, about 0.67.
                            float progress = (float) secondsLeft / startDuration;
                            progressCircle.setProgress(1f - progress);
                            // The stored value is lowered after it is shown, so the next tick
                            // shows one second less.
                            progressCircle.setTag(R.id.DURATION_KEY, --secondsLeft);

                            tickTimer(progressCircle, timerText, startDuration, position, startExerciseBtn);

                        } else {
                            progressCircle.setTag(R.id.RUNNING_KEY, false);
                            timerText.setText(R.string.Done);

                            // Done stays on screen for two seconds before the pager advances, or
                            // the workout is saved on the last page.
                            progressCircle.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (position >= workoutOrder.size() - 1) {
                                        save();
                                    } else {
                                        viewPager.setCurrentItem(position + 1, true);
                                    }
                                }
                            }, 2000);
                        }
                    }
                }
            };
            // The pending Runnable is kept as the default tag so that the next call can remove it.
            progressCircle.setTag(tick);
            progressCircle.postDelayed(tick, 1000);
        }

        @Override
        public int getCount() {
            return workoutOrder.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page count as changed, so notifyDataSetChanged rebuilds
            // all pages.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is its own key, as isViewFromObject expects.
            container.removeView((View) object);
        }
    }

    private void save() {
        // The whole workout model is sent; on success the performed workout id goes back to the
        // caller as extra "id" with RESULT_OK.
        final PerformPlannedWorkoutRequest request = new PerformPlannedWorkoutRequest(workout);
        getBrireLorManager().execute(request, new ToastingModelListener(getActivity()) {
            @Override
            protected void onSuccess(Model result) {
                Intent arg = new Intent();
                arg.putExtra("id", result.getString("performed_workout_id"));
                setResult(RESULT_OK, arg);
                finish();
            }
        }.progress(R.string.general_saving_progress));
    }

    private void speak(String speakthis) {
        if (mTts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops speech still pending, so a countdown number never waits behind
                // the previous one. The four-argument overload exists from Lollipop on, and older
                // versions use the three-argument one.
                mTts.speak(speakthis, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                mTts.speak(speakthis, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

    }
}
