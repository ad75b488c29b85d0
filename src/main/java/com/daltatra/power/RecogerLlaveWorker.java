package com.daltatra.power;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Recoge la clave de autorización a partir del emparejamiento guardado cuando
 * hay conexión. En cuanto recoge la clave, encola el envío de los dictados
 * guardados en local.
 */
public class RecogerLlaveWorker extends Worker {

    private static final int INTENTOS = 9;          // intentos antes de rendirse

    public RecogerLlaveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context app = getApplicationContext();
        // With a key already saved it exits at once, so enqueueing this worker repeatedly is
        // harmless.
        if (PowerWidgetConfig.token(app, AppWidgetManager.INVALID_APPWIDGET_ID) != null) {
            return Result.success();                                    // ya tiene clave
        }
        String p = PowerWidgetConfig.emparejamientoGuardado(app);
        if (p == null) return Result.success();                         // sin emparejamiento que recoger

        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://tareas.example/api/widget/recoger?p=" + p);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }
                // A missing or empty token is treated like a failed request and falls through to
                // retry.
                String token = new JSONObject(sb.toString()).optString("token", null);
                if (token != null && !token.isEmpty()) {
                    PowerWidgetConfig.guardarLlave(app, token);
                    // Ya hay clave: envía los dictados guardados en local.
                    Dictados.programarEnvio(app);
                    return Result.success();
                }
            }
            // Otro estado o sin clave en la respuesta: reintentar más tarde.
        } catch (Exception e) {
            // sin conexión u otro error: reintentar más tarde
        } finally {
            // The connection is closed on every exit, including the early success return.
            if (conn != null) conn.disconnect();
        }
        // The attempt count starts at 0, so runs 0–8 retry and the tenth run fails for good.
        return getRunAttemptCount() < INTENTOS ? Result.retry() : Result.failure();
    }
}
