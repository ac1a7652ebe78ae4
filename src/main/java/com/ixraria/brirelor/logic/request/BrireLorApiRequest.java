/*
 * Base for RoboSpice requests that call the app's HTTP API and return parsed JSON. doWebbRequest
 * adds the API key, can sign the parameters with sign, and builds a Webb request against the base
 * URL stored in the "settings" preferences. It returns the response body as a JSONObject.
 * Subclasses supply the path, parameters and method, and can read the raw body from latestData
 * afterwards. The route request type gets its body reshaped into a flat coordinate array before it
 * is returned.
 */
package com.ixraria.brirelor.logic.request;

import android.content.Context;

import com.goebl.david.Request;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.goebl.david.WebbException;
import com.goebl.david.WebbUtils;
import com.google.common.base.Stopwatch;
import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.diary.GetWorkoutRouteRequest;
import com.ixraria.brirelor.logic.service.BrireLorService;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BrireLorApiRequest<T> extends SpiceRequest<T> {

    private static final String API_KEY = "YOUR_API_KEY";

    private static final String SECRET = "YOUR_API_SECRET";
    /**
     * One Webb client per request object; its base URI is set again on every doWebbRequest call.
     */
    private final Webb webb;

    public BrireLorApiRequest(Class<T> clazz) {
        super(clazz);
        webb = Webb.create();
        // Zero retries with zero delay, so RoboSpice reports a failed network load once instead of
        // retrying it.
        setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
    }

    /**
     * Changes the caller's map: apikey is added, and sig as well when signing. Throws
     * WebbException on a non-2xx response or a transport failure, after logging any error body.
     */
    public JSONObject doWebbRequest(String path, Map<String, String> parameters, boolean doSigning, ModelRequest.HTTP_METHOD method) throws SocketTimeoutException {
        parameters.put("apikey", API_KEY);
        // Signing runs after apikey is put, so the key is part of the signed string.
        if (doSigning) {
            sign(parameters);
        }

        Request request;
        // The base URL is read on every call, so a changed api-url preference takes effect on the
        // next request.
        String webbBaseUrl = BrireLorService.instance.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("api-url", "https://api.service.example");
        String url = webbBaseUrl + path;
        System.out.println(url);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            System.out.println("" + entry.getKey());
        }
        System.out.println(url);
        webb.setBaseUri(webbBaseUrl);

        if (method == ModelRequest.HTTP_METHOD.POST) {
            request = webb.post(url);
        } else if (method == ModelRequest.HTTP_METHOD.GET) {
            request = webb.get(url);
        } else if (method == ModelRequest.HTTP_METHOD.DELETE) {
            // DELETE carries the parameters in the URL query string, and addParameters below
            // attaches them as well.
            request = webb.delete(url + "?" + WebbUtils.queryString((Map) parameters));
        } else {
            // PUT and any other method are sent as POST.
            request = webb.post(url);
        }

        addParameters(parameters, request);
        request.connectTimeout(10000);
        request.readTimeout(10000);
        // Makes asString throw WebbException on a non-success status, which the catch below logs
        // and rethrows.
        request.ensureSuccess();

        String data;
        Response<String> response;
        Stopwatch watch = Stopwatch.createStarted();
        try {
            response = request.asString();
        } catch (WebbException e) {
            Response errorResponse = e.getResponse();
            if (errorResponse != null) {
                Object errorObject = errorResponse.getErrorBody();
                if (errorObject != null) {
                    String error = errorObject.toString();
                    System.out.println("HTTP error = " + error);
                } else {
                    System.out.println("HTTP error e.getResponse() = " + e.getResponse());
                }
            } else {
                System.out.println("e = " + e);
            }
            throw e;
        }

        data = response.getBody();
        // The raw body is stored before any parsing, so subclasses can read it even when it is not
        // valid JSON.
        latestData = data;

        // Route responses are rewritten to {status: ok, result: {data_gps: [...]}}. If anything in
        // this block throws, the code falls through to plain JSON parsing of the same body.
        if (this instanceof GetWorkoutRouteRequest) {
            try {
                JSONObject resultObject = new JSONObject(data).getJSONObject("result");
                JSONArray routePoints = null;
                if (resultObject.has("route_points")) {
                    routePoints = resultObject.getJSONArray("route_points");
                }

                double[] routePointsData = null;
                if (routePoints != null) {
                    // Two slots per point, interleaved: points (1,2) and (3,4) give [1, 2, 3, 4].
                    routePointsData = new double[routePoints.length() * 2];
                    for (int i = 0, index = 0; i < routePoints.length(); i++) {
                        JSONObject routePoint = routePoints.getJSONObject(i);

                        // Out-of-range default kept when a coordinate can't be read
                        double lat = 2000;
                        double lon = 2000;
                        // If lat parses but long fails, the point keeps its real latitude and gets
                        // longitude 2000.
                        try {
                            lat = routePoint.getDouble("lat");
                            lon = routePoint.getDouble("long");
                        } catch (Exception e) {
                        }

                        routePointsData[index++] = lat;
                        routePointsData[index++] = lon;
                    }
                }

                // data_gps stays null when the result has no route_points.
                Model routePointsModel = new Model();
                routePointsModel.put("data_gps", routePointsData);
                JSONObject result = new JSONObject();
                result.put("status", "ok");
                result.put("result", routePointsModel);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        watch.reset();
        watch.start();

        JSONObject resultAsJson = null;
        try {
            resultAsJson = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when the body is not a JSON object.
        return resultAsJson;
    }

    private void addParameters(Map<String, String> parameters, Request request) {
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            request.param(param.getKey(), param.getValue());
        }
    }

    /**
     * Joins key=value pairs in sorted key order with no separator, appends the secret, lowercases
     * the whole string and stores its MD5 hex as sig. Example: {b=2, a=1} gives "a=1b=2" followed
     * by the secret.
     */
    private static void sign(Map<String, String> parameters) {
        List<String> keys = new ArrayList<String>(parameters.keySet());
        Collections.sort(keys);

        StringBuilder signingKeyBuilder = new StringBuilder();
        for (String key : keys) {
            Object value = parameters.get(key);
            signingKeyBuilder.append(key).append("=").append(value);
        }

        signingKeyBuilder.append(SECRET);
        String signingkey = signingKeyBuilder.toString();
        signingkey = signingkey.toLowerCase();

        String sig = CodecUtils.md5Hex(signingkey);
        parameters.put("sig", sig);
    }

    /**
     * Body of the latest successful doWebbRequest call; null until one succeeds.
     */
    protected String latestData;

    protected String getGlobal(String key) {
        return BrireLorService.getGlobal(key);
    }

    public BrireLorService getService() {
        return BrireLorService.instance;
    }
}
