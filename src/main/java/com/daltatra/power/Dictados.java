/*
 * Dictation kept offline and sent later. The widget's voice button opens this screen, which asks
 * for Spanish speech (PreparaVoz.intencion), keeps the text at once in the preferences file
 * "dictados" and calls programarEnvio. programarEnvio schedules, through WorkManager with a network
 * constraint and as unique work, Envio when there is a key, or RecogerLlaveWorker when there is
 * only a requested pairing. Envio posts each kept dictation with the key and removes it once the
 * server took it.
 */
package com.daltatra.power;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Dictar a Power, con o sin conexión.
 */
public class Dictados extends Activity {

    /** Un dictado por entrada: la hora en que se guardó y su texto. */
    private static final String PREFS = "dictados";
    private static final int SIN_ID = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        if (estado == null) {
            startActivityForResult(PreparaVoz.intencion(), 1);
        }
    }

    @Override
    protected void onActivityResult(int pedido, int resultado, Intent datos) {
        List<String> textos = datos == null ? null
                : datos.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (resultado == RESULT_OK && textos != null && !textos.isEmpty()) {
            // commit(): el dictado queda escrito aunque la app se cierre enseguida.
            SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
            long clave = System.currentTimeMillis();
            while (p.contains(String.valueOf(clave))) {
                clave++;
            }
            p.edit().putString(String.valueOf(clave), textos.get(0)).commit();
            Toast.makeText(this, "Dictado guardado: llegará a Power en cuanto haya conexión.",
                    Toast.LENGTH_LONG).show();
            programarEnvio(this);
        }
        finish();
    }

    /**
     * Programa el envío de los dictados guardados; sin llave pero con un emparejamiento pedido,
     * programa antes la recogida de la llave.
     */
    static void programarEnvio(Context ctx) {
        Class<? extends ListenableWorker> trabajo =
                PowerWidgetConfig.token(ctx, SIN_ID) != null ? Envio.class
                        : PowerWidgetConfig.emparejamientoGuardado(ctx) != null
                        ? RecogerLlaveWorker.class : null;
        if (trabajo == null) {
            return;
        }
        WorkManager.getInstance(ctx).enqueueUniqueWork(trabajo.getName(),
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(trabajo)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .build());
    }

    /** Envía a Power, en orden, los dictados guardados. */
    public static class Envio extends Worker {

        public Envio(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            Context app = getApplicationContext();
            String llave = PowerWidgetConfig.token(app, SIN_ID);
            if (llave == null) {
                return Result.success();   // se programa otra vez al guardar la llave
            }
            SharedPreferences p = app.getSharedPreferences(PREFS, MODE_PRIVATE);
            for (Map.Entry<String, ?> d : new TreeMap<>(p.getAll()).entrySet()) {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("https://servidor.example/api/widget/dictado?t="
                            + Uri.encode(llave)).openConnection();
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setDoOutput(true);
                    c.setConnectTimeout(12_000);
                    c.setReadTimeout(12_000);
                    try (OutputStream os = c.getOutputStream()) {
                        os.write(new JSONObject().put("texto", d.getValue())
                                .toString().getBytes("UTF-8"));
                    }
                    int codigo = c.getResponseCode();
                    // Llave rechazada: se olvida y el dictado espera a la siguiente.
                    if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        PowerWidgetConfig.olvidar(app, llave);
                        return Result.failure();
                    }
                    if (codigo >= 300) {
                        return Result.retry();
                    }
                    p.edit().remove(d.getKey()).commit();
                } catch (Exception e) {
                    return Result.retry();   // sin conexión: se guarda para más tarde
                } finally {
                    if (c != null) {
                        c.disconnect();
                    }
                }
            }
            return Result.success();
        }
    }
}
