/*
 * Edits the measurements of one diary notation on a screen with one row per known measure, where a
 * value and a comment can be typed for each. The activity adds the fragment and forwards the base
 * class's save and snapshot hooks to it. The fragment keeps the notation in BackgroundData under
 * "background_measure_notation", either fetched by id or built new, and fetches the measure list
 * with GetResourcesRequest. Once both exist, checkReady builds the rows. prepareSave copies the
 * rows back into the notation's "measures" list, and onSave then saves the notation, deletes it,
 * or just closes when it holds no measurements.
 */
package com.ixraria.brirelor.ui.diary.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.primitives.Floats;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.ixraria.brirelor.logic.request.account.GetResourcesRequest;
import com.ixraria.brirelor.logic.request.diary.DeleteNotationRequest;
import com.ixraria.brirelor.logic.request.diary.GetNotationRequest;
import com.ixraria.brirelor.logic.request.diary.SaveNotationRequest;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.settings.SettingsActivity;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.util.Utilities;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.brirelor.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import roboguice.inject.InjectView;

/**
 * Hosts one MeasureFragment and routes the save and compare hooks of SaveHelperBrireLorActivity
 * to it.
 */
public class MeasureEditActivity extends SaveHelperBrireLorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.measure_edit_activity);
        // The fragment is added only on the first creation; after recreation the fragment manager
        // restores it into R.id.container, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The id selects an existing notation to load; without it the fragment builds a new
            // notation for the given date.
            args.putString("id", getIntent().getStringExtra("id"));
            args.putString("date", getIntent().getStringExtra("date"));
            MeasureFragment f = new MeasureFragment();
            f.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, f).commit();
        }
    }

    /**
     * Finds the fragment by its container id, so this works for a freshly added instance and for a
     * restored one alike.
     */
    private MeasureFragment getFragment() {
        return ((MeasureFragment) getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Override
    protected void onSave() {
        getFragment().onSave();
    }

    /**
     * The base class uses this for its snapshot and for the unsaved-changes check; prepareSave
     * runs first so the returned notation holds what is on screen.
     */
    @Override
    protected Model getCurrentModel() {
        getFragment().prepareSave();
        return getFragment().getModel();
    }

    public static class MeasureFragment extends BrireLorFragment {
        /**
         * Views of one measure row, together with the measure model the row was built for.
         */
        private static class Holder {
            public Model measure;
            private final View viewRow;
            private final TextView measuredView;
            private final TextView recent;
            private final TextView inputValue;
            private final TextView inputComment;
            private final TextView unitText;

            private Holder(Model measure, View viewRow) {
                this.measure = measure;
                this.viewRow = viewRow;
                measuredView = (TextView) viewRow.findViewById(R.id.measured);
                recent = (TextView) viewRow.findViewById(R.id.recent);
                inputValue = (TextView) viewRow.findViewById(R.id.inputValue);
                inputComment = (TextView) viewRow.findViewById(R.id.inputComment);
                unitText = (TextView) viewRow.findViewById(R.id.unitText);
            }
        }

        @InjectView(R.id.container)
        private ViewGroup container;

        private LayoutInflater inflater;

        private Spinner selectSpinner;
        /**
         * Measure id to name, filled when the resources arrive.
         */
        private Map<String, String> measureNames = new HashMap<>();
        /**
         * One holder per row, in the order of measureModels; prepareSave and setShow walk this
         * list.
         */
        private List<Holder> holders = new ArrayList<>();
        private List<String> deleteList;
        private List<Model> modelList;
        /**
         * Measures from the resources response; null until it arrives, which checkReady treats as
         * not ready.
         */
        private List<Model> measureModels;
        private View progress;
        private View content;
        private View rootView;
        /**
         * Rows gathered by the latest prepareSave; onSave reads its size to choose between saving
         * and deleting.
         */
        private ArrayList<Model> list;

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.save, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result;
            // The values are collected first because onSave only reads the list that prepareSave
            // builds.
            if (item.getItemId() == R.id.save) {
                prepareSave();
                onSave();
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
            return result;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Writes the current inputs into the notation held in BackgroundData, so a recreated
            // fragment rebuilds its rows with the entered values.
            prepareSave();
        }

        /**
         * Rebuilds the list from the row views on each call, one model per row with measure id,
         * name, comment and value, and puts it into the notation as "measures", replacing the
         * earlier list; rows hidden by setShow are collected too.
         */
        public void prepareSave() {
            list = new ArrayList<>();

            for (Holder holder : holders) {
                Model m = new Model();
                m.put("measure_id", holder.measure.getString("id"));
                m.put("comment", holder.inputComment.getText().toString());
                // tryParse returns null for empty or unparsable text, so conversion runs only on a
                // number, turning it from the display unit into the API unit.
                Float value = Floats.tryParse(holder.inputValue.getText().toString());
                if (value != null) {
                    value = Utilities.convertUnitForAPI(this.getActivity(), value, SettingsActivity.UNIT_MEASURES).getFloat("value");
                }
                m.put("value", value);
                m.put("measure", holder.measure.getString("name"));
                // Only measurements with a positive value are kept
                if (m.getFloat("value", -1f) > 0) {
                    list.add(m);
                }
            }
            // When BackgroundData holds no notation, the list is kept only in the field for
            // onSave.
            Model notation = BackgroundData.get("background_measure_notation");
            if (notation != null) {
                notation.put("measures", list);
            }
        }

        /**
         * Three outcomes: an empty list with a stored notation id deletes the notation on the
         * server; an empty list without an id closes with no request, since nothing was stored;
         * otherwise the notation is saved with its list. The BackgroundData entry is cleared after
         * a deletion or a plain close.
         */
        private void onSave() {
            final Model notation = BackgroundData.get("background_measure_notation");
            if (notation != null) {
                if (list.size() == 0) {
                    if (notation.getString("id") != null) {
                        // On failure only a message is shown, so the screen stays open with the
                        // notation unchanged.
                        getBrireLorManager().execute(new DeleteNotationRequest(notation), new ModelListener() {
                            @Override
                            public void onRequestSuccess(Model result) {
                                getActivity().finish();
                                BackgroundData.put("background_measure_notation", null);
                            }

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                Toast.makeText(getActivity(), getString(R.string.Error) + ": " + getString(R.string.Could_not_delete_notification), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        getActivity().finish();
                        BackgroundData.put("background_measure_notation", null);
                    }
                } else {
                    notation.put("delete_all_measurements", "true");
                    getBrireLorManager().execute(new SaveNotationRequest(notation), new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model result) {
                            // The screen closes only after the banner closes.
                            Utilities.showSaveBanner(getActivity(), new Utilities.BannerClose() {
                                @Override
                                public void onBannerClose() {
                                    getActivity().finish();
                                }
                            });


                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // The screen stays open with the entered measurements, to try again.
                            spiceException.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.Error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        /**
         * Starts two requests whose callbacks may arrive in either order: the notation, when an id
         * is given, and the measure resources. Each success calls checkReady, which builds the
         * rows only once both are present; until then the progress view shows instead of the
         * content.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            this.inflater = inflater;
            setHasOptionsMenu(true);

            // The first creation loads or creates the notation. After recreation BackgroundData
            // still holds it, unless the process was restarted.
            if (savedInstanceState == null || BackgroundData.get("background_measure_notation") == null) {
                String id = getArguments().getString("id");
                if (id != null) {
                    GetNotationRequest request =
                            new GetNotationRequest("measure", id).setExpire(-1L);
                    getBrireLorManager().loadOnce(request, new ModelListener() {
                        @Override
                        public void onRequestSuccess(Model result) {
                            BackgroundData.put("background_measure_notation", result);
                            checkReady();
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            // Without the notation there is nothing to edit, so the screen closes.
                            spiceException.printStackTrace();
                            getActivity().finish();
                        }
                    });
                } else {
                    // A new notation has no id yet, which makes onSave close without a request
                    // when no value is entered.
                    Model model = new Model();
                    model.put("notation_type", "measure");
                    model.put("date", getArguments().getString("date"));
                    BackgroundData.put("background_measure_notation", model);
                }
            }

            rootView = inflater.inflate(R.layout.measure_edit_fragment, container, false);
            content = rootView.findViewById(R.id.content);
            progress = rootView.findViewById(R.id.progress);

            selectSpinner = (Spinner) rootView.findViewById(R.id.selectSpinner);
            // Positions 0, 1 and 2 of this list match the show modes handled by setShow.
            ArrayAdapter<String> showAdapter = new ArrayAdapter<String>(getActivity(), R.layout.action_dropdown_item, new String[]{
                    getResources().getString(R.string.Entered),
                    getResources().getString(R.string.Recent),
                    getResources().getString(R.string.All)
            });
            selectSpinner.setAdapter(showAdapter);
            selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Choosing a mode only changes row visibility; text in hidden rows stays and
                    // is still collected by prepareSave.
                    setShow(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Progress stays visible until checkReady swaps it for the content.
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);

            getBrireLorManager().loadOnce(new GetResourcesRequest(), new ModelListener() {
                @Override
                public void onRequestSuccess(Model result) {
                    measureModels = result.getModelList("measures");
                    for (Model m : measureModels) {
                        measureNames.put(m.getString("id"), m.getString("name"));
                    }
                    // For a new notation, the model is already in BackgroundData, so this call
                    // builds the rows at once.
                    checkReady();
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // Without the measures no rows can be built, so the screen closes.
                    spiceException.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.Error), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
            return rootView;
        }

        /**
         * Called from both request callbacks; the first to arrive finds one value missing and
         * returns without effect, and the second builds the rows.
         */
        public void checkReady() {
            Model notation = BackgroundData.get("background_measure_notation");
            if (measureModels != null && notation != null) {
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                onReadyToCreate();
            }
        }

        /**
         * Rebuilds every row from scratch: old rows and holders are dropped, measures are sorted
         * by id, and each measure gets one row prefilled from the notation entry with the same
         * measure id.
         */
        public void onReadyToCreate() {
            Model notation = BackgroundData.get("background_measure_notation");
            modelList = notation.getModelList("measures");
            deleteList = notation.getStringList("delete_measurement_ids");
            container.removeAllViews();
            holders.clear();
            Utilities.instance().sortMeasurements(measureModels, "id");
            Map<Integer, Model> dataMap = new HashMap<>();

            // Keyed by measure id, so a measure with several entries keeps only the last one.
            for (Model m : modelList) {
                dataMap.put(m.getInt("measure_id"), m);
            }

            for (final Model m : measureModels) {
                Integer measureId = m.getInt("id");
                final View viewRow = inflater.inflate(R.layout.measure_edit_list_item, container, false);
                final Holder holder = new Holder(m, viewRow);
                holders.add(holder);
                holder.measuredView.setText(m.getString("name"));

                // The most recent stored value of this measure is shown as a shortcut, and tapping
                // it copies that value into the input.
                Model recent = m.getModel("recent_notation");
                if (recent != null) {
                    DateTime date = recent.getDate("date");
                    float valueOld = recent.getFloat("value", 0);
                    valueOld = Utilities.convertUnitForDisplay(getActivity(), valueOld, SettingsActivity.UNIT_MEASURES).getFloat("value");

                    // The pattern 0.# keeps at most one decimal, so 80.0 shows as 80 and 72.46 as
                    // 72.5.
                    DecimalFormat format = new DecimalFormat("0.#", Utilities.instance().getDecimalFormatSymbols());
                    final String oldVal = format.format(valueOld);

                    holder.recent.setText(date.toString("dd MMM ") + " (" + oldVal + ") >");
                    holder.recent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.inputValue.setText(oldVal);
                        }
                    });
                } else {
                    // The empty text matters because setShow mode 1 treats a row with no recent
                    // text as having no recent value.
                    holder.recent.setText("");
                    holder.recent.setVisibility(View.GONE);
                }

                Model data = dataMap.get(measureId);
                if (data != null) {
                    float value = data.getFloat("value", 0);
                    // A stored value of zero or less leaves the input empty, so the row counts as
                    // not entered for setShow mode 0; the comment is filled either way.
                    if (value > 0) {
                        value = Utilities.convertUnitForDisplay(getActivity(), value, SettingsActivity.UNIT_MEASURES).getFloat("value");
                        DecimalFormat format = new DecimalFormat("0.#", Utilities.instance().getDecimalFormatSymbols());
                        holder.inputValue.setText(format.format(value));
                    }
                    holder.inputComment.setText(data.getString("comment"));
                }

                // Every row shows the same unit, the one chosen in the settings for measures.
                Model resourceModel = Utilities.getUnits(this.getActivity());
                String unit = resourceModel.getString(SettingsActivity.UNIT_MEASURES);
                holder.unitText.setText(unit);
                container.addView(viewRow);
            }

            // Fall back from entered to recent to all rows when nothing is visible
            if (!setShow(0)) {
                // For example, with no value entered but a recent value on some measures, mode 0
                // shows nothing and mode 1 shows those rows; with neither, all rows are shown.
                if (!setShow(1)) {
                    setShow(2);
                }
            }

            ((SaveHelperBrireLorActivity) getActivity()).setLoaded(true);
        }

        /**
         * Sets each row's visibility for one mode and returns whether any row is visible; any
         * number other than 0, 1 or 2 changes no row and returns false. With rows A (value typed),
         * B (recent only) and C (neither), mode 0 shows A, mode 1 shows A and B, and mode 2 shows
         * all three.
         */
        public boolean setShow(int show) {
            if (holders == null) return false;
            boolean anyoneVisible = false;
            currentShow = show;
            for (Holder holder : holders) {

                if (show == 0) {
                    if (holder.inputValue.getText().length() > 0) {
                        holder.viewRow.setVisibility(View.VISIBLE);
                        anyoneVisible = true;
                    } else {
                        holder.viewRow.setVisibility(View.GONE);
                    }
                } else if (show == 1) {
                    if (holder.recent.getText().length() > 0 || holder.inputValue.getText().length() > 0) {
                        holder.viewRow.setVisibility(View.VISIBLE);
                        anyoneVisible = true;
                    } else {
                        holder.viewRow.setVisibility(View.GONE);
                    }
                } else if (show == 2) {
                    holder.viewRow.setVisibility(View.VISIBLE);
                    anyoneVisible = true;
                }
            }
            return anyoneVisible;
        }

        /**
         * Last mode passed to setShow, including each fallback step in onReadyToCreate.
         */
        int currentShow = 0;

        /**
         * Read from BackgroundData on each call, so this is null until the notation is loaded or
         * built.
         */
        public Model getModel() {
            return BackgroundData.get("background_measure_notation");
        }
    }
}
