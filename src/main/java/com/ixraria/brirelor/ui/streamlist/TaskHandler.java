/*
 * Binds a task model to a list or details row: title, comment, an optional header image, a check
 * mark whose taps send a status update, and, on the details screen only, embedded video players
 * and audio rows. Audio rows drive MediaPlayerService through intents, and the service's
 * broadcasts come back through the inner receiver, whose callbacks flip the recorded row's status
 * tag and play/pause icon. The first details bind registers that receiver and asks the service
 * what is playing; a non-empty answer rebinds with that URL, so the matching row starts marked as
 * playing. release undoes the registration, and playback metadata goes into shared preferences
 * before each fresh start.
 */
package com.ixraria.brirelor.ui.streamlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixraria.brirelor.BrireLorApplication;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.ModelConverter;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.model.Task;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.tasks.UpdateTaskStatusRequest;
import com.ixraria.brirelor.logic.service.MediaPlayerService;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TaskHandler extends BaseHandler {

    /**
     * Hooks the receiver calls, one per broadcast action it understands; onCurrentlyPlaying gets
     * the URL extra the service put in the intent.
     */
    private interface MediaButtonCallbacks {
        void onPlay();
        void onPause();
        void onStop();
        void onCurrentlyPlaying(String url);
    }

    /**
     * Dispatches each broadcast by its action string to the callbacks; setCallbacks returns the
     * receiver itself so it can be chained.
     */
    public class MediaButtonReceiver extends BroadcastReceiver {
        private MediaButtonCallbacks callbacks;
        public MediaButtonReceiver setCallbacks(MediaButtonCallbacks callbacks) {this.callbacks = callbacks;return this;}
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while no callbacks are set are ignored.
            if(callbacks != null) {
                String action = intent.getAction();
                switch(action) {
                    case "action_play": callbacks.onPlay(); break;
                    case "action_pause": callbacks.onPause(); break;
                    case "action_stop": callbacks.onStop(); break;
                    case "currently_playing":
                        String currentlyPlaying = intent.getStringExtra("currentlyPlaying");
                        callbacks.onCurrentlyPlaying(currentlyPlaying);
                        break;
                    // Actions outside the four known ones are only logged.
                    default: System.out.println("MediaButtonReceiver Unknown action = " + action);
                }
            }
        }
    }

    /**
     * The model and holder of the last bind, kept so the receiver callbacks can rebind the same
     * row.
     */
    private Model item;
    private NotationItemHolder views;
    /**
     * Collects every audio row built in details binds, so starting one can reset all of them to
     * stopped.
     */
    private ArrayList<View> audioViews = new ArrayList();
    private String imagePath, currentlyPlayingUrl;
    /**
     * Guards initMediaService so the receiver is registered once until release clears the flag.
     */
    private boolean mediaServiceStarted = false;
    private MediaButtonReceiver mediaButtonReceiver;
    /**
     * Index 0 is the audio row last tapped or marked playing, index 1 its play button; the
     * receiver callbacks update these two.
     */
    private View[] currentlyPlaying = new View[2];

    public TaskHandler(Activity context, ItemView itemView) {super(context, itemView);}

    /**
     * Binds with the URL last reported or started, so a rebind keeps the playing row marked.
     */
    @Override
    void update(Model item, NotationItemHolder views) {
        update(item, views, currentlyPlayingUrl);
    }

    private void update(Model item, NotationItemHolder views, String currentlyPlayingUrl) {
        final boolean isDetails = itemView.equals(ItemView.Details);
        this.item = item;
        this.views = views;
        // The receiver is set up only for the details screen and only on its first bind.
        if(!mediaServiceStarted && isDetails) {
            initMediaService();
        }
        views.updateTitle(item, item.getString("title"));

        views.imagesLayout.setOrientation(LinearLayout.VERTICAL);
        // Clearing first keeps image, video and audio children of a previous bind from piling up.
        views.imagesLayout.removeAllViews();

        views.commentText.setText(item.getString("comment"));
        views.commentText.setVisibility(View.VISIBLE);

        Model im = item.getModel("image");
        // Reset on every bind so a model without an image does not keep the previous path for
        // storeMetadata.
        imagePath = null;

        if (im != null)	{
            imagePath = im.getString("large_url");
        }

        // An image view is added on every bind, even with no image or on the details screen, where
        // nothing is loaded into it.
        ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) Utilities.getValueInDp(getContext().getResources(), 10);
        params.gravity = Gravity.FILL_HORIZONTAL;

        if(imagePath != null) {
            if (itemView != ItemView.Details) {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                // The image is cropped to the full screen width and 40% of it in height, e.g. 1080
                // px wide gives 1080 x 432.
                Utilities.instance().niceLoad(getContext(), imagePath)
                        .resize(displayMetrics.widthPixels, (int) (displayMetrics.widthPixels * 0.4f)).centerCrop().into(imageView);
            }
        }
        imageView.setLayoutParams(params);
        views.imagesLayout.addView(imageView);
        // A status other than the three handled below leaves the icon, text and listener the
        // holder already had.
        views.checkMark.setVisibility(View.VISIBLE);
        views.performTaskText.setVisibility(View.VISIBLE);
        switch(item.getString("status")) {
            case "performed":
                views.checkMark.setVisibility(View.VISIBLE);
                views.checkMark.setImageResource(R.drawable.checkmark_checked);
                views.performTaskText.setText(getContext().getString(R.string.Performed));
                // Tapping a performed task asks to mark it not performed.
                views.checkMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setStatus(item, "not_performed");
                    }
                });
                break;
            case "planned":
                views.checkMark.setImageResource(R.drawable.checkmark_unchecked);
                views.performTaskText.setText(getContext().getString(R.string.Not_performed));
                views.checkMark.setOnClickListener(new View.OnClickListener() {
                    // This flag lets the listener send only one request; a rebind installs a new
                    // listener with the flag cleared.
                    boolean clicked = false;
                    @Override
                    public void onClick(View view) {
                        if(!clicked) {
                            clicked = true;
                            setStatus(item, "performed");
                        }
                    }
                });
                break;
            case "not_performed":
                views.checkMark.setImageResource(R.drawable.checkmark_unchecked);
                views.checkMark.setVisibility(View.VISIBLE);
                views.performTaskText.setText(R.string.Not_performed);
                // Unlike the planned case, this listener sends a request on every tap.
                views.checkMark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setStatus(item, "performed");
                    }

                });
                break;
        }

        // Video and audio rows are built only on the details screen.
        if(isDetails) {
            addVideoAndAudio(item, views, currentlyPlayingUrl);
        }
        views.imagesLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Walks the media list in order, adding a web view per video entry and an inflated row per
     * audio entry; types other than these two are skipped.
     */
    private void addVideoAndAudio(Model item, NotationItemHolder views, String currentlyPlayingUrl) {
        Task task = S.Notation.Task;
        List<Model> mediaList = item.getModelList("media");
        final String taskTitle = item.getString("title");
        for (Model media : mediaList) {
            String type = media.getString(task.Media.type);
            final String title = media.getString(task.Media.title);
            Model data = media.getModel(task.Media.data);
            boolean noVideo = false;
            switch (type) {
                case "video":
                    noVideo = addVideo(views, data);
                    break;
                case "audio":
                    final View audioView = inflater.inflate(R.layout.notation_details_task_audio_item, views.imagesLayout, false);
                    TextView titleView = (TextView) audioView.findViewById(R.id.audioTitle);
                    ImageView playBtn = (ImageView) audioView.findViewById(R.id.playBtn);
                    titleView.setText(title);
                    final String url = data.getString("url");
                    // A row whose URL matches the reported one starts as playing with the pause
                    // icon and becomes the row the callbacks update.
                    if (url.equals(currentlyPlayingUrl)) {
                        audioView.setTag(R.id.STATUS, "playing");
                        playBtn.setImageResource(R.drawable.paus);
                        currentlyPlaying[0] = audioView;
                        currentlyPlaying[1] = playBtn;
                    } else {
                        audioView.setTag(R.id.STATUS, "stopped");
                    }
                    // The button is stored on its row so the reset loop below can reach it through
                    // audioViews.
                    audioView.setTag(R.id.BTN_IMAGE, playBtn);
                    audioViews.add(audioView);
                    playBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i;
                            int op;
                            // The row's status tag picks the command: stopped starts a fresh
                            // track, playing pauses, paused resumes.
                            String tag = (String) audioView.getTag(R.id.STATUS);
                            // Recorded before the intent goes out so the service's answering
                            // broadcast updates this row.
                            currentlyPlaying[0] = audioView;
                            currentlyPlaying[1] = playBtn;
                            switch (tag) {
                                case "stopped":
                                    // Starta o Service
                                    op = 0;
                                    break;
                                case "playing":
                                    // Pausa aktuellt audio. Updatera logik
                                    op = 1;
                                    break;
                                case "paused":
                                    // Starta audio. Updatera logik
                                    op = 2;
                                    break;
                                default:
                                    op = -1;
                                    break;
                            }
                            switch (op) {
                                case 0:
                                    // Every row, including this one, is reset to stopped with the
                                    // play icon; this row turns to playing only when the service
                                    // broadcasts action_play.
                                    for (View audio : audioViews) {
                                        audio.setTag(R.id.STATUS, "stopped");
                                        ImageView btn = (ImageView) audio.getTag(R.id.BTN_IMAGE);
                                        btn.setImageResource(R.drawable.play);
                                    }
                                    i = new Intent(getContext(), MediaPlayerService.class);
                                    // If JSON conversion fails, the empty string is stored as the
                                    // task.
                                    String taskStr = "";
                                    try {
                                        taskStr = ModelConverter.toJson(item).toString();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Metadata is written before the play intent is sent, and this
                                    // call also records url as the currently playing one.
                                    storeMetadata(taskStr, taskTitle, title, url);
                                    i.setAction("action_play");
                                    // None of the commands changes this row directly; its tag and
                                    // icon change only when the service broadcasts back.
                                    context.startService(i);
                                    break;
                                case 1:
                                    i = new Intent(getContext(), MediaPlayerService.class);
                                    i.setAction("action_pause");
                                    context.startService(i);
                                    break;
                                // Resuming sends the same action as a fresh start but writes no
                                // new metadata.
                                case 2:
                                    i = new Intent(getContext(), MediaPlayerService.class);
                                    i.setAction("action_play");
                                    context.startService(i);
                                    break;
                            }
                        }
                    });

                    views.imagesLayout.addView(audioView);
                    // The inflated view carries LinearLayout params because it was inflated
                    // against imagesLayout, so the cast holds; rows get a 10 dp bottom gap.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (audioView.getLayoutParams());
                    params.bottomMargin = (int) Utilities.getValueInDp(getContext().getResources(), 10);
                    audioView.setLayoutParams(params);
                    break;
            }
            // A video entry that yields no player ends the whole loop, so media listed after it
            // are not shown.
            if(noVideo) {
                break;
            }
        }
    }

    /**
     * Builds an embed URL from the video id for YouTube or Vimeo and adds a web view loading it;
     * returns true when nothing was added.
     */
    private boolean addVideo(NotationItemHolder views, Model data) {
        boolean noVideo = false;
        WebView webView = new WebView(getContext());
        WebSettings webSettings = webView.getSettings();
        String videoId = data.getString("id");
        String frameVideo = "";
        if("youtube".equals(data.getString("type"))) {
            frameVideo = "https://www.youtube.com/embed/";
            frameVideo = frameVideo + videoId;
            // The YouTube player is asked to autoplay, loop and hide controls and related videos.
            frameVideo = frameVideo + "?autoplay=1&loop=1&controls=0&rel=0";
        }
        else
        if("vimeo".equals(data.getString("type"))) {
            frameVideo = "https://player.vimeo.com/video/" + videoId;
        }
        webSettings.setJavaScriptEnabled(true);

        // An empty URL means the video type was neither YouTube nor Vimeo.
        if (frameVideo.equals(webView.getUrl()) || frameVideo.equals("")) {
            noVideo = true;
        }
        else {
            webView.loadUrl(frameVideo);
            webView.setVisibility(View.VISIBLE);
            views.imagesLayout.addView(webView);
            // addView without params gives LinearLayout default params, which are then set to a
            // fixed 300 dp height and a 10 dp bottom gap.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (webView.getLayoutParams());
            params.height = (int) Utilities.getValueInDp(getContext().getResources(), 300);
            params.bottomMargin = (int) Utilities.getValueInDp(getContext().getResources(), 10);
            webView.setLayoutParams(params);
        }
        return noVideo;
    }

    /**
     * Writes the task, its title, the audio title and URL, and the header image path into the
     * private "currently_playing_pref" preferences.
     */
    private void storeMetadata(String taskJson, String taskTitle, String title, String url) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("currently_playing_pref", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // With no image path the key is not written, so a value stored for an earlier track stays.
        if(imagePath!= null) {
            edit.putString("large_icon", imagePath);
        }
        edit.putString("title", taskTitle);
        edit.putString("audio_title", title);
        edit.putString("url", url);
        currentlyPlayingUrl = url;
        if(taskJson != null) {
            edit.putString("task", taskJson);
        }
        // apply writes the edits asynchronously.
        edit.apply();
    }

    /**
     * Registers for the service's broadcasts, then sends "currently_playing" to the service. The
     * reply arrives as a broadcast and triggers a rebind that marks the playing row. The receiver
     * stays registered until release.
     */
    private void initMediaService() {
        mediaButtonReceiver = new MediaButtonReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_play");
        intentFilter.addAction("action_pause");
        intentFilter.addAction("action_stop");
        intentFilter.addAction("currently_playing");
        // With a null permission and null handler, broadcasts are delivered on the main thread.
        context.registerReceiver(mediaButtonReceiver, intentFilter, null, null);
        mediaButtonReceiver.setCallbacks(new MediaButtonCallbacks() {
            @Override
            public void onPlay() {
                // With no row recorded there is nothing to update. The receiver stays registered,
                // so rows tapped later still follow the service.
                if(currentlyPlaying[0] != null) {
                    currentlyPlaying[0].setTag(R.id.STATUS, "playing");;
                    ((ImageView)currentlyPlaying[1]).setImageResource(R.drawable.paus);
                }
            }

            @Override
            public void onPause() {
                // An empty URL matches no audio row, so a later rebind shows every row stopped.
                currentlyPlayingUrl = "";
                if(currentlyPlaying[0] != null) {
                    currentlyPlaying[0].setTag(R.id.STATUS, "paused");;
                    ((ImageView)currentlyPlaying[1]).setImageResource(R.drawable.play);
                }
            }

            @Override
            public void onStop() {
                currentlyPlayingUrl = "";
                if(currentlyPlaying[0] != null) {
                    currentlyPlaying[0].setTag(R.id.STATUS, "stopped");;
                    ((ImageView)currentlyPlaying[1]).setImageResource(R.drawable.play);
                }
            }

            @Override
            public void onCurrentlyPlaying(String url) {
                // An empty reply means nothing is playing, and no rebind happens.
                if(!"".equals(url)) {
                    currentlyPlayingUrl = url;
                    // Rebinds the last bound item and holder so the row with this URL is marked
                    // playing.
                    update(item, views, url);
                }
            }
        });

        // Asks the service to report the current track; the reply comes back as a
        // "currently_playing" broadcast.
        Intent intent = new Intent(getContext(), MediaPlayerService.class);
        intent.setAction("currently_playing");
        context.startService(intent);
        mediaServiceStarted = true;
    }

    /**
     * Unregisters the receiver of initMediaService, if registered. Called when the details screen
     * is destroyed.
     */
    void release() {
        // Without this flag, unregistering a receiver that was never registered would throw.
        if(mediaServiceStarted) {
            context.unregisterReceiver(mediaButtonReceiver);
            mediaServiceStarted = false;
        }
    }

    /**
     * Sends a status update for the task and, on success, either rebinds the details view or flags
     * the diary for reload.
     */
    private void setStatus(final Model item, final String status) {
        // getContext must be a BrireLorActivity here; any other context makes the cast throw.
        BrireLorManager brireLorManager = ((BrireLorActivity) getContext()).getBrireLorManager();
        String id = item.getString("id");
        UpdateTaskStatusRequest updateTaskStatusRequest;
        // A task with no id is addressed by its scheduled ids and date instead, which requires
        // scheduled_notation_info to be present.
        if (id == null) {
            Model scheduled_notation_info = item.getModel("scheduled_notation_info");
            Integer scheduledDiaryschemeId = scheduled_notation_info.getInt("scheduled_diaryscheme_id");
            Integer scheduledDayId = scheduled_notation_info.getInt("scheduled_day_id");
            String date = item.getString("date");
            updateTaskStatusRequest = new UpdateTaskStatusRequest(status, scheduledDiaryschemeId, scheduledDayId, date);
        } else {
            updateTaskStatusRequest = new UpdateTaskStatusRequest(id, status);
        }

        brireLorManager.execute(updateTaskStatusRequest, new ModelListener() {
            @Override
            public void onRequestSuccess(Model model) {

                if (itemView == ItemView.Details) {

                    // The new status is written into the model locally so the rebind shows it
                    // without a refetch.
                    item.put("status", status);
                    update(item, views);

                } else {
                    // trick to force the diary to reload
                    SharedPreferences pref = BrireLorApplication.instance.getSharedPreferences("DIARY", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    // The value is random in 0 to 999, so it almost always differs from the last
                    // one stored.
                    editor.putInt("REFRESH_DIARY", (int)(Math.random() * 1000));
                    editor.apply();
                }
            }

            @Override
            public void onRequestFailure(SpiceException exeception) {
                // Failures are only printed; the check mark keeps its look, and in the planned
                // case its flag stays set, so later taps send nothing until a rebind.
                exeception.printStackTrace();
            }
        });
    }
}
