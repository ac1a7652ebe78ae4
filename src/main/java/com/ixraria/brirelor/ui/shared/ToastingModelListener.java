/*
 * Shows request outcomes to the user: subclasses handle the returned model in onSuccess, while
 * this class ends the optional progress dialog and pull-to-refresh spinner and toasts failures. A
 * caller may chain progress() right after construction to put up a blocking dialog before the
 * request runs. The first success sets gotData, and from then on failures only end the refresh and
 * get logged instead of being toasted.
 */
package com.ixraria.brirelor.ui.shared;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.ModelListener;
import com.octo.android.robospice.persistence.exception.SpiceException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class ToastingModelListener implements ModelListener {
    private ProgressDialog progressDialog;
    public PullToRefreshLayout pullToRefreshLayout;
    /**
     * Stays true once any success arrives, so later failures skip the dialog and toast branch.
     */
    boolean gotData = false;
    private Activity activity;

    protected ToastingModelListener(Activity activity){
        this.activity = activity;
    }

    /**
     * Returns this so it can be chained onto the constructor; the dialog is indeterminate and is
     * dismissed on the first success or toasted failure.
     */
    public ToastingModelListener progress(int res) {
        progressDialog = ProgressDialog.show(activity, null,
            activity.getString(res), true);
        return this;
    }

    @Override
    public void onRequestSuccess(Model result) {
        gotData = true;
        onSuccess(result);
        if (pullToRefreshLayout != null) pullToRefreshLayout.setRefreshComplete();
        if (progressDialog != null) progressDialog.dismiss();
    }

    protected abstract void onSuccess(Model result);

    @Override
    public void onRequestFailure(SpiceException e) {
        if (!gotData) {
            if (progressDialog != null) progressDialog.dismiss();
            String msg = e.getMessage();
            // The cause's message wins when it has one: a wrapper saying "request failed" with a
            // cause saying "timeout" toasts "timeout"; otherwise the exception's own message is
            // used.
            if (e.getCause() != null && e.getCause().getMessage() != null) msg = e.getCause().getMessage();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
        if (pullToRefreshLayout != null) pullToRefreshLayout.setRefreshComplete();
        // Logging runs for every failure, whether or not a toast was shown.
        Crashlytics.log("gotData: " + gotData);
        Crashlytics.logException(e);
    }
}
