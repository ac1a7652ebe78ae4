/*
 * A debug settings screen: the activity hosts one fragment whose buttons each change a setting or
 * run an action, then close the activity. Most listeners extend Do, whose onClick fixes the order
 * toast, action, finish. Its subclasses write bar type and visibility strings and slow-cache and
 * slow-network booleans into the private "settings" preferences, or toggle sync through the
 * activity's manager. Anonymous Do subclasses clear the cache or offline data, or post a test
 * notification. The two language buttons use plain listeners that set the language and finish
 * without a toast.
 */
package com.ixraria.brirelor.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.brirelor.R;

public class DummyActivity extends BrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummy_activity);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding another would stack a second fragment in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Returns "fail" for any url, null included, without reading the argument.
     */
    public static String handleFailUrl(String url) {
        return "fail";
    }

    /**
     * Click action that shows a toast, runs {@link #dodo()} and then finishes the activity.
     */
    private abstract static class Do implements View.OnClickListener {
        private String message;
        /**
         * Public so that named and anonymous subclasses can reach the host as this.activity inside
         * dodo.
         */
        public BrireLorActivity activity;

        protected Do(String message, BrireLorActivity activity) {
            this.message = message;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            // The toast is queued before dodo runs. If dodo throws, finish is never reached and
            // the screen stays open.
            dodo();
            activity.finish();
        }

        public abstract void dodo();
    }

    private static class DoBar extends Do {
        private String sub;
        private String value;

        protected DoBar(String sub, String value, BrireLorActivity activity) {
            // The toast text joins both parts; for example, sub "type" and value "tender" give
            // "Bar display changed to type tender".
            super("Bar display changed to " + sub + " " + value, activity);
            this.sub = sub;
            this.value = value;
        }

        @Override
        public void dodo() {
            SharedPreferences settings = activity.getSharedPreferences("settings", MODE_PRIVATE);
            // The key is "bars-" plus sub, so "visible" with "false" stores the string "false"
            // under "bars-visible". commit writes synchronously, so the value is saved before
            // onClick calls finish.
            settings.edit().putString("bars-" + sub, value).commit();
        }
    }

    private static class DoSync extends Do {
        private boolean enabled;

        protected DoSync(boolean enabled, BrireLorActivity activity) {
            super("Sync set to " + enabled, activity);
            this.enabled = enabled;
        }

        @Override
        public void dodo() {
            // The flag is passed through unchanged; the toast has already reported it.
            activity.getBrireLorManager().toggleSync(enabled);
        }
    }

    private static class DoSlowCache extends Do{
        private boolean enabled;

        protected DoSlowCache(boolean enabled, BrireLorActivity activity) {
            super("Slow cache set to " + enabled, activity);
            this.enabled = enabled;
        }

        @Override
        public void dodo() {
            SharedPreferences settings = activity.getSharedPreferences("settings", MODE_PRIVATE);
            // Uses the same "settings" file as DoBar, but stores a boolean, not a string.
            settings.edit().putBoolean("slow-cache", enabled).commit();
        }
    }

    private static class DoSlowNetwork extends Do{
        private boolean enabled;

        protected DoSlowNetwork(boolean enabled, BrireLorActivity activity) {
            super("Slow network set to "+enabled, activity);
            this.enabled = enabled;
        }

        @Override
        public void dodo() {
            SharedPreferences settings = activity.getSharedPreferences("settings", MODE_PRIVATE);
            settings.edit().putBoolean("slow-network", enabled).commit();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BrireLorFragment{

        /**
         * Android needs a public no-argument constructor to recreate the fragment after a state
         * restore.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.dummy_fragment, container, false);
            // The cast requires the host activity to be a BrireLorActivity. It is captured as
            // final so the anonymous listeners can use it.
            final BrireLorActivity activity = ((BrireLorActivity) getActivity());

            rootView.findViewById(R.id.clear_cache).setOnClickListener(new Do("Removed All Data From Cache", activity) {
                @Override
                public void dodo() {
                    // Inside this anonymous Do, getBrireLorManager() resolves to the fragment's
                    // method, since Do declares none.
                    getBrireLorManager().removeAllDataFromCache();
                }
            });
            rootView.findViewById(R.id.sendNotification).setOnClickListener(new Do("Notification sent", activity) {
                @Override
                public void dodo() {
                    // this.activity is the Do field, which holds the same object as the fragment's
                    // host captured above.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.activity)
                            .setSmallIcon(R.drawable.shapelinklogo)
                            .setContentTitle("Brirelor notification")
                            .setContentText("You have a message from Alex");
                    // The notification is dismissed when the user taps it.
                    mBuilder.setAutoCancel(true);
                    Intent resultIntent = new Intent(this.activity, LoginActivity.class);
                    resultIntent.putExtra("from_notification", true);
                    resultIntent.putExtra("path", "/notifications"); // a page the start page doesn't route: the notifications list
                    // Request code 0 with FLAG_UPDATE_CURRENT means later sends reuse one
                    // PendingIntent and replace its extras with the current ones.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this.activity, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                    // Because the id is fixed, each send replaces the earlier notification instead
                    // of adding another.
                    int mNotificationId = 1;
                    NotificationManager mNotifyMgr = (NotificationManager) this.activity.getSystemService(this.activity.NOTIFICATION_SERVICE);

                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                }
            });
            rootView.findViewById(R.id.delete_offline).setOnClickListener(new Do("Removed All Offline Data", activity) {
                @Override
                public void dodo() {
                    getBrireLorManager().clearOffline();
                }
            });
            // All three type buttons write the same key, "bars-type", so the last click wins.
            rootView.findViewById(R.id.tenderBar).setOnClickListener(new DoBar("type","tender", activity));
            rootView.findViewById(R.id.normalBar).setOnClickListener(new DoBar("type","normal", activity));
            rootView.findViewById(R.id.randomBar).setOnClickListener(new DoBar("type", "random", activity));
            // Visibility is stored as the string "true" or "false", not as a boolean, because
            // DoBar only writes strings.
            rootView.findViewById(R.id.showBar).setOnClickListener(new DoBar("visible", "true", activity));
            rootView.findViewById(R.id.removeBar).setOnClickListener(new DoBar("visible", "false", activity));
            rootView.findViewById(R.id.enableSync).setOnClickListener(new DoSync(true, activity));
            rootView.findViewById(R.id.disableSync).setOnClickListener(new DoSync(false, activity));
            rootView.findViewById(R.id.slowCacheOn).setOnClickListener(new DoSlowCache(true, activity));
            rootView.findViewById(R.id.slowCacheOff).setOnClickListener(new DoSlowCache(false, activity));
            rootView.findViewById(R.id.slowNetworkOn).setOnClickListener(new DoSlowNetwork(true, activity));
            rootView.findViewById(R.id.slowNetworkOff).setOnClickListener(new DoSlowNetwork(false, activity));
            // These listeners skip Do, so no toast is shown. They reach the host through
            // getActivity() at click time and finish it after setting the language code.
            rootView.findViewById(R.id.swedish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    getBrireLorManager().setLanguage("sv");
                    getActivity().finish();
                }
            });
            rootView.findViewById(R.id.english).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    getBrireLorManager().setLanguage("en");
                    getActivity().finish();
                }
            });
            return rootView;
        }
    }
}
