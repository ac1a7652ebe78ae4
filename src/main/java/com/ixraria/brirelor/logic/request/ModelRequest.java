/*
 * Turns a subclass's request Model into API parameters, runs the call through doWebbRequest and
 * hands back the server's "result" object. Subclasses provide getPath, getRequest and onResult,
 * and may override getMethod and isAuthenticated. A response whose status is not ok becomes a
 * BrireLorException. Each attempt, failed or not, is reported as a timing event in the finally
 * block.
 */
package com.ixraria.brirelor.logic.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Stopwatch;
import com.ixraria.brirelor.BrireLorApplication;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.model.ModelConverter;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.ixraria.brirelor.ui.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class ModelRequest extends BrireLorApiRequest<Model> {

    public ModelRequest() {
        super(Model.class);
    }

    /**
     * When true, the stored user token and culture are sent with every call.
     */
    public boolean isAuthenticated() {
        return true;
    }

    protected HTTP_METHOD getMethod() {
        return HTTP_METHOD.POST;
    }

    public enum HTTP_METHOD {
        POST, DELETE, GET, PUT
    }

    @Override
    public Model loadDataFromNetwork() throws Exception {
        Stopwatch trackerTime = Stopwatch.createStarted();
        String timingName = "";
        String timingResult = null;
        long sentTs = System.currentTimeMillis();
        // Preset so the finally block has a method to report even if the call fails before
        // getMethod runs; such failures are tracked as POST.
        HTTP_METHOD method = HTTP_METHOD.POST;
        try {
            SharedPreferences sharedPreferences = BrireLorService.instance.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Debug setting that delays each request by five seconds.
            if (sharedPreferences.getBoolean("slow-network", false)) {
                Thread.sleep(5000);
            }

            Map<String, String> parameters = new HashMap<String, String>();
            if (isAuthenticated()) {
                parameters.put("user_token", getGlobal("token"));
                parameters.put("culture", getGlobal("culture"));
            }

            boolean doSigning = true;
            // Request fields overwrite auth parameters of the same name, and each value is sent as
            // its toString.
            Model request = getRequest();
            if (request != null) {
                JSONObject data = ModelConverter.toJson(request);
                Iterator<String> i = data.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    // The _unsigned_ marker only turns signing off; it is never sent as a
                    // parameter.
                    if (key.equals(UNSIGNED)) {
                        doSigning = false;
                        continue;
                    }
                    Object value = data.get(key);
                    if (value != null) {
                        parameters.put(key, value.toString());
                    }
                }
            }

            String path = getPath();
            method = getMethod();
            JSONObject result = doWebbRequest(path, parameters, doSigning, method);

            Stopwatch watch = Stopwatch.createStarted();
            Model resultModel = ModelConverter.fromJson(result);
            timingName = path;
            System.out.println("Model created: watch.elapsed(TimeUnit.MILLISECONDS) = " + watch.elapsed(TimeUnit.MILLISECONDS));

            // timingResult becomes error_code:message, so code 12 with message Bad gives 12:Bad.
            // That string is both the exception text and the tracked label.
            if (!resultModel.is("status", "ok")) {
                timingResult = resultModel.getString("error_code") + ":";
                timingResult = timingResult + resultModel.getString("message");
                throw new BrireLorException(timingResult);
            }

            Model model = resultModel.getModel("result");

            // Local send and receive times in epoch milliseconds are added to the returned model.
            model.put("sent", sentTs);
            model.put("received", System.currentTimeMillis());
            // onResult runs before the model is returned, so an exception there fails the whole
            // request.
            onResult(model);
            return model;
        } finally {
            // timingResult is null for successful calls and for failures thrown before the status
            // check.
            if (method == HTTP_METHOD.GET) {
                Utilities.instance().trackEvent(BrireLorApplication.CATEGORY_NETWORK_GET, getPath(), timingResult, trackerTime.elapsed(TimeUnit.MILLISECONDS));
            } else if (method == HTTP_METHOD.DELETE) {
                Utilities.instance().trackEvent(BrireLorApplication.CATEGORY_NETWORK_DELETE, getPath(), timingResult, trackerTime.elapsed(TimeUnit.MILLISECONDS));
            } else {
                Utilities.instance().trackEvent(BrireLorApplication.CATEGORY_NETWORK_POST, getPath(), timingResult, trackerTime.elapsed(TimeUnit.MILLISECONDS));
            }
            System.out.println("TIME: loadData from NETWORK " + trackerTime.elapsed(TimeUnit.MILLISECONDS) + " -- " + timingName);
        }
    }

    /**
     * Key that a request Model can include to skip signing.
     */
    private final static String UNSIGNED = "_unsigned_";

    public Model getModel() {
        return null;
    }

    public abstract String getPath();

    public abstract Model getRequest();

    public abstract void onResult(Model model) throws Exception;
}
