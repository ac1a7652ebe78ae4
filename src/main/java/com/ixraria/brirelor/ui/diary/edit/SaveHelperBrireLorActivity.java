/*
 * Base for edit screens that asks before discarding changes. When a subclass reports that loading
 * is done through setLoaded(true), a serialized copy of getCurrentModel is kept as the snapshot,
 * and the snapshot survives recreation through the saved state. Back and the home button both go
 * to showSaveDialog, which compares the current model with the snapshot and either asks whether to
 * save, or cancels and closes.
 */
package com.ixraria.brirelor.ui.diary.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.ui.shared.BrireLorActivity;
import com.brirelor.R;

import org.apache.commons.lang3.SerializationUtils;

public abstract class SaveHelperBrireLorActivity extends BrireLorActivity {
    protected boolean loaded = false;
    /**
     * When false, closing saves directly without comparing or asking.
     */
    private boolean dialogEnabled = true;

    public void setDialogEnabled(boolean value) {
        dialogEnabled = value;
    }

    private Model originalModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the snapshot comes from saved state. It is missing when the state was
        // saved before loading finished; setLoaded(true) then takes it, as on a first start.
        if (savedInstanceState != null) {
            originalModel = (Model) savedInstanceState.getSerializable("originalModel");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("originalModel", originalModel);
    }

    protected abstract void onSave();

    /**
     * Nothing is asked before loading finishes, or when the model equals the snapshot; the screen
     * then closes with RESULT_CANCELED.
     */
    protected void showSaveDialog() {
        if (!dialogEnabled) {
            onSave();
            return;
        }

        final Model newModel = getCurrentModel();

        if (loaded && !originalModel.equals(newModel)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.Save)
                    .setMessage(getString(R.string.Do_you_want_to_save_before_you_close))
                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A duration of "0" blocks saving with a message and leaves the screen
                            // open.
                            if ("0".equals(newModel.getString("duration"))) {
                                Toast.makeText(SaveHelperBrireLorActivity.this, getString(R.string.You_need_to_enter_time_to_be_able_to_save), Toast.LENGTH_SHORT).show();
                            } else {
                                onSave();
                            }
                        }
                    })
                    .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED);
                            onCancel();
                            finish();
                        }
                    })
                    .show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Hook for subclasses, run when the user declines to save, before the screen finishes.
     */
    protected void onCancel() {
    }

    protected abstract Model getCurrentModel();

    public void setLoaded(boolean loaded) {
        View content = findViewById(R.id.content);
        View progress = findViewById(R.id.progress);
        int contentV = loaded ? View.VISIBLE : View.GONE;
        int progressV = loaded ? View.GONE : View.VISIBLE;

        // Snapshot of the first loaded state, compared against when closing
        if (loaded && originalModel == null) {
            // The clone keeps the snapshot apart from the live model, which later edits change;
            // only the first load sets it.
            originalModel = SerializationUtils.clone(getCurrentModel());
        }

        if (content != null) content.setVisibility(contentV);
        if (progress != null) progress.setVisibility(progressV);
        this.loaded = loaded;
    }

    @Override
    public void onBackPressed() {
        showSaveDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            showSaveDialog();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
