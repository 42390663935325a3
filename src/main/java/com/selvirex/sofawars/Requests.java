package com.selvirex.sofawars;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the parameters as a UTF-8 form POST and returns the reply. No connection, an HTTP error
 * status or an unparsable reply is thrown as a RuntimeException, so the callers' generic catch
 * shows their error dialog. When the default preferences hold "server" (for example
 * "http://127.0.0.1:8480"), it replaces the scheme and host of the URL and the path is kept.
 */
public class Requests {

    public JSONObject object(String url, Map<String, Object> params, Context ctx) throws IOException, JSONException {
        String body = string(url, params, ctx);
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONArray array(String url, Map<String, Object> params, Context ctx) throws IOException, JSONException {
        String body = string(url, params, ctx);
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String string(String url, Map<String, Object> params, Context ctx) throws IOException {
        try {
            return post(url, params, ctx).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String post(String url, Map<String, Object> params, Context ctx) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            // A null value (a missing serial, for example) is sent empty.
            String value = param.getValue() == null ? "" : String.valueOf(param.getValue());
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        String server = ctx == null ? null
                : PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", null);
        URL target = server == null ? new URL(url) : new URL(server + new URL(url).getFile());
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + " from " + target);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

}
