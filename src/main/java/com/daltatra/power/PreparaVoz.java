package com.daltatra.power;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.speech.ModelDownloadListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;

/**
 * Prepara el reconocimiento de voz SIN CONEXIÓN (Android 13+): comprueba si el
 * idioma español ya está instalado en el teléfono y, si no lo está, lo descarga
 * en segundo plano cuando hay una conexión no medida.
 *
 * Todo va a prueba de fallos: si algo falla se registra sin consecuencias.
 */
final class PreparaVoz {

    /** Idioma del reconocimiento. */
    static final String IDIOMA = "es-ES";
    private static final String TAG = "PowerVoz";

    private PreparaVoz() {
    }

    /** Intención de voz pedida en español. */
    static Intent intencion() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, IDIOMA);
        return i;
    }

    /** ¿La lista de idiomas incluye alguno español? */
    static boolean tieneEspanol(List<String> idiomas) {
        if (idiomas == null) return false;
        for (String l : idiomas) {
            if (l != null && l.toLowerCase().startsWith("es")) return true;
        }
        return false;
    }

    /**
     * Comprueba el español en el teléfono y, si falta, lo descarga. El control
     * "ya resuelto" hace que las llamadas repetidas salgan enseguida.
     */
    static void asegurar(Context contexto) {
        // checkRecognitionSupport needs API 33, so older versions return before touching the
        // recognizer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;  // sin reconocimiento en el propio teléfono
        final Context app = contexto.getApplicationContext();
        try {
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(app)) return;
            final SharedPreferences prefs = app.getSharedPreferences("voz", Context.MODE_PRIVATE);
            if (prefs.getBoolean("espanol_listo", false)) return;   // ya resuelto, nada que hacer
            // The interval is 24 × 60 × 60 × 1000 = 86,400,000 ms, and the L suffix keeps the
            // product in long arithmetic. A missing timestamp reads as 0, so the first call always
            // passes this gate.
            if (System.currentTimeMillis() - prefs.getLong("ultimo_intento", 0) < 24L * 60 * 60 * 1000) {
                return;                                             // un intento al día basta
            }
            ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null
                    || cm.isActiveNetworkMetered()) return;         // solo con conexión no medida

            // The timestamp is saved before the check starts, so a failed or crashed check still
            // counts as today's attempt.
            prefs.edit().putLong("ultimo_intento", System.currentTimeMillis()).apply();
            // Every path must destroy this recognizer exactly once: each callback branch ends in
            // destroy() or hands it to descargar.
            final SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(app);
            r.checkRecognitionSupport(intencion(), app.getMainExecutor(),
                    new RecognitionSupportCallback() {
                        @Override
                        public void onSupportResult(RecognitionSupport support) {
                            try {
                                if (tieneEspanol(support.getInstalledOnDeviceLanguages())) {
                                    prefs.edit().putBoolean("espanol_listo", true).apply();
                                } else if (!tieneEspanol(support.getPendingOnDeviceLanguages())) {
                                    descargar(r, app);   // la descarga se encarga de liberar el reconocedor
                                    return;
                                }
                            } catch (Throwable t) {
                                Log.w(TAG, "No se pudo comprobar el español sin conexión", t);
                            }
                            r.destroy();
                        }

                        @Override
                        public void onError(int error) {
                            Log.w(TAG, "checkRecognitionSupport: error " + error);
                            r.destroy();
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo preparar la voz sin conexión", t);
        }
    }

    private static void descargar(final SpeechRecognizer r, final Context app) {
        // Only API 34 has the listener overload, so only there can a successful download set the
        // flag. On 33 the flag is set later, when a check finds Spanish installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            r.triggerModelDownload(intencion(), app.getMainExecutor(),
                    new ModelDownloadListener() {
                        @Override public void onSuccess() {
                            app.getSharedPreferences("voz", Context.MODE_PRIVATE)
                                    .edit().putBoolean("espanol_listo", true).apply();
                            r.destroy();
                        }
                        @Override public void onProgress(int completo) { }
                        // A scheduled download has not finished yet, so the flag stays unset and
                        // the next daily check confirms it.
                        @Override public void onScheduled() { r.destroy(); }
                        @Override public void onError(int error) {
                            Log.w(TAG, "descarga del español: error " + error);
                            r.destroy();
                        }
                    });
        } else {
            r.triggerModelDownload(intencion());   // la descarga sigue su curso en el sistema
            r.destroy();
        }
    }
}
