/*
 * Lets the user create or edit one diary notation in a dialog, with a layout chosen by the model's
 * "notation_type" (feeling, injury, steps, weight or pulse). The dialog works on a clone of the
 * caller's model, and a ModelInputBinder links its input views to keys of that clone. On Save the
 * binder copies the inputs back, an empty value is refused, and the model goes to the manager as a
 * save request. A successful save reports to the callback, closes the dialog and bumps a shared
 * preference that tells the diary to reload. setup must run before the dialog is built, unless the
 * fragment is being restored from saved state.
 */
package com.ixraria.brirelor.ui.diary.edit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Ints;
import com.ixraria.brirelor.BrireLorApplication;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.S;
import com.ixraria.brirelor.logic.model.ValueNotation;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.diary.SaveNotationRequest;
import com.ixraria.brirelor.logic.service.BrireLorManager;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.util.ModelInputBinder;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.DateTime;

public class ValueNotationEditDialog extends DialogFragment {
    /**
     * Kept so the Save handler and the request listener can reach the dialog's buttons and dismiss
     * it.
     */
    private AlertDialog alertDialog;

    private BrireLorManager manager;
    private Callback callback;

    public interface Callback {
        void done(boolean saved);
    }

    /**
     * A deep copy made by serialization in setup, so edits in the dialog leave the caller's model
     * untouched; the same copy is written to saved state.
     */
    private Model model;

    /**
     * Returns this so it can be chained when the dialog is created; it must be called before the
     * framework calls onCreateDialog.
     */
    public ValueNotationEditDialog setup(BrireLorManager manager, Model model, Callback callback) {
        this.manager = manager;
        this.callback = callback;
        this.model = SerializationUtils.clone(model);
        return this;
    }

    /**
     * Created in onCreateDialog after any restore, so it always binds the model that is actually
     * being edited.
     */
    private ModelInputBinder binder;

    /**
     * AlertDialog's own positive-button handling closes the dialog on every click, so the button's
     * listener is replaced here to keep the dialog open when validation fails; getButton only
     * returns the button after the dialog is shown.
     */
    private void overrideSaveButton() {
        Button saveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assert saveButton != null;
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must come first, so the check below and the saved request see what the user
                // typed rather than the values present when the dialog opened.
                binder.readBack();
                // An empty field leaves the value unset, so a missing value is rejected too.
                if ("".equals(model.getString("value", ""))) {
                    Toast.makeText(getActivity(), "Cannot save without a value!", Toast.LENGTH_SHORT).show();
                } else {
                    final ProgressDialog progressDialog = ProgressDialog.show(alertDialog.getOwnerActivity(),
                            "Saving", "Please wait...", true);

                    progressDialog.show();
                    // The listener's callbacks handle the spinner and dismissal; the dialog stays
                    // open with the progress spinner until one of them runs.
                    manager.execute(new SaveNotationRequest(model), new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model model) {
                            progressDialog.dismiss();
                            // Closing the dialog, the refresh flag and the banner all sit inside
                            // this check, so they happen only when a callback was supplied.
                            if (callback != null) {
                                callback.done(true);
                                alertDialog.dismiss();

                                // tell the diary to update
                                SharedPreferences pref = BrireLorApplication.instance.getSharedPreferences("DIARY", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = pref.edit();
                                // A random number usually differs from the value already stored,
                                // so the write counts as a change for anyone watching the "DIARY"
                                // preferences.
                                edit.putInt("REFRESH_DIARY", (int)(Math.random() * 1000));
                                edit.apply();

                                Utilities.showSaveBanner(getActivity(), new Utilities.BannerClose() {
                                    @Override
                                    public void onBannerClose() {
                                    }
                                });
                            }
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            progressDialog.dismiss();
                            // On failure the user sees a short toast, the callback hears false,
                            // and the dialog closes without keeping the edits.
                            Toast.makeText(alertDialog.getOwnerActivity(), ":(", Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.done(false);
                                alertDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * The cloned model is stored so onCreateDialog can rebuild the dialog around it after the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("model", model);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Recreated by the system (e.g. after rotation) without setup: the model comes back from
        // saved state and the manager from the host; the diary still learns of a save through
        // REFRESH_DIARY.
        if (model == null && savedInstanceState != null) {
            setup(((BrireLorActivity) getActivity()).getBrireLorManager(), (Model) savedInstanceState.getSerializable("model"), new Callback() {
                @Override
                public void done(boolean saved) {
                }
            });
        }

        // Built after the possible restore above, so it is given the restored model and not null.
        binder = new ModelInputBinder(model, getActivity());

        final ValueNotation values = S.Notation.Value;
        if (model != null && getActivity() != null) {

            if (model.is("notation_type", "feeling")) {
                // Holds "0", "1", … with one entry for each option in the feeling array, and is
                // handed to the binder with the spinner for the "value" key.
                List<String> list = new ArrayList<>();
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.feeling_options));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                for (int i = 0; i < adapter.getCount(); i++) {
                    list.add("" + i);
                }


                LayoutInflater inflater = getActivity().getLayoutInflater();
                builder.setTitle("Enter daily shape");
                View content = inflater.inflate(R.layout.feeling_edit_fragment, null);
                builder.setView(content);
                // Gives the model a value before binding, so the spinner has a selection to show
                // when nothing was set yet.
                model.putIfEmpty("value", 5);

                Spinner inputFeeling = (Spinner) content.findViewById(R.id.inputFeeling);
                inputFeeling.setAdapter(adapter);
                binder.bindSpinner(inputFeeling, list, "value");
                inputFeeling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Next to the numeric value, the text label of the chosen option is stored
                        // under "feeling".
                        model.put("feeling", adapter.getItem(i));

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else if (model.is("notation_type", "injury")) {
                List<String> list = new ArrayList<>();
                String injuryTypesArray[] = getResources().getStringArray(R.array.injury_types);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, injuryTypesArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // The stored codes for the "type" key, handed to the binder with the spinner that
                // shows the injury type labels.
                list.add("injury");
                list.add("rest");
                list.add("sick");

                LayoutInflater inflater = getActivity().getLayoutInflater();
                builder.setTitle(getString(R.string.Add_injury_rest_illness));
                View content = inflater.inflate(R.layout.injury_edit_fragment, null);
                builder.setView(content);
                model.putIfEmpty("value", 5);
                // An injury is saved as a date range, so the notation's date becomes "start_date",
                // which the saver below reads.
                model.move("date", "start_date");
                final EditText inputNumber = (EditText) content.findViewById(R.id.inputNumber);
                final Spinner inputType = (Spinner) content.findViewById(R.id.inputType);
                inputType.setAdapter(adapter);
                binder.bindSpinner(inputType, list, "type");
                // The saver turns the typed day count into an inclusive range: a start on the 10th
                // with "3" typed gives end_date on the 12th and days 3. Empty or non-numeric input
                // counts as one day, so the end equals the start.
                binder.bindSaver(new Runnable() {
                    @Override
                    public void run() {
                        Integer days = Ints.tryParse(inputNumber.getText().toString());
                        if (days == null) {
                            days = 1;
                        }
                        DateTime endDate = model.getDate("start_date").plusDays(days - 1);
                        model.putDateAsString("end_date", endDate);
                        model.put("days", days);
                    }
                });

                EditText inputComment = (EditText) content.findViewById(R.id.inputComment);
                binder.bind(inputComment, "description");
            } else if (model.is("notation_type", "steps")) {
                titledValueDescription(builder, values, getString(R.string.Enter_steps), R.layout.step_edit_fragment);
            } else if (model.is("notation_type", "weight")) {
                titledValueDescription(builder, values, getString(R.string.Enter_weight), R.layout.weight_edit_fragment);
            } else if (model.is("notation_type", "pulse")) {
                titledValueDescription(builder, values, getString(R.string.Enter_rest_pulse), R.layout.pulse_edit_fragment);
            } else {
                // Only the five notation types above have a layout; any other type fails while the
                // dialog is being built.
                throw new RuntimeException("Not implemented");
            }
        }
        // Both listeners are null: Cancel keeps the default dismiss, and Save gets its real
        // handler in overrideSaveButton once the dialog is shown.
        builder.setPositiveButton(R.string.Save, null);
        builder.setNegativeButton(R.string.Cancel, null);
        alertDialog = builder.create();
        // Opens the soft keyboard together with the dialog so the number or comment can be typed
        // right away.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Shown here and not later, because overrideSaveButton needs getButton to return the
        // button.
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(true);
        overrideSaveButton();
        return alertDialog;
    }

    /**
     * Shared by steps, weight and pulse: inflates the given layout, binds its number field to
     * "value" in the "0.##" format and its comment field to "description".
     */
    private void titledValueDescription(AlertDialog.Builder builder, ValueNotation values, String title, int layout) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(layout, null);
        EditText inputNumber = (EditText) content.findViewById(R.id.inputNumber);
        // The layout id picks out weight, which also shows the user's weight unit and passes the
        // unit setting key to the binder.
        if (layout == R.layout.weight_edit_fragment) {
            Model units = Utilities.getUnits(getActivity());

            TextView unitsText = (TextView)content.findViewById(R.id.units);
            unitsText.setText(units.getString(SettingsActivity.UNIT_WEIGHT));
            binder.bindFloat(inputNumber, "value", "0.##", SettingsActivity.UNIT_WEIGHT);
        } else {
            binder.bindFloat(inputNumber, "value", "0.##");
        }

        builder.setTitle(title);
        builder.setView(content);

        EditText inputComment = (EditText) content.findViewById(R.id.inputComment);
        binder.bind(inputComment, "description");
    }
}
