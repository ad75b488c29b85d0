/*
 * Checks that placing a widget prepares Spanish speech recognition on the device. The widget's
 * update opens a recognizer, and the test answers its support query with a list of installed
 * languages. The outcome shows up in the "voz" preferences and in whether the recognizer was
 * destroyed.
 */
package com.daltatra.power;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class PreparaVozTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences voz = ctx.getSharedPreferences("voz", Context.MODE_PRIVATE);

    /** Coloca un widget, que prepara la voz, y devuelve el reconocedor que abrió. */
    private SpeechRecognizer colocar(List<String> instalados) {
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(PowerWidget.class,
                R.layout.widget_power);
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The support result is triggered by hand, and the main looper is idled so the callback
        // runs before the asserts.
        shadowOf(r).triggerSupportResult(new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(instalados).build());
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test
    public void preparaElEspanolAlColocarElWidget() {
        // On-device recognition is made available and a connected Wi-Fi network is set before the
        // first placement.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With es-ES among the installed languages, the recognizer is destroyed and espanol_listo
        // is set.
        assertTrue(shadowOf(colocar(List.of("en-US", "es-ES"))).isDestroyed());
        assertTrue(voz.getBoolean("espanol_listo", false));

        // Clearing the preferences makes the next placement check again.
        voz.edit().clear().commit();
        SpeechRecognizer r = colocar(List.of("en-US"));
        assertFalse(voz.getBoolean("espanol_listo", false));
        // El reconocedor queda en manos de la descarga (en Android 14+ la del aviso al terminar).
        assertFalse(shadowOf(r).isDestroyed());

        // Otra actualización el mismo día no vuelve a comprobar.
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(PowerWidget.class,
                R.layout.widget_power);
        // The same recognizer is still the latest one, so the third placement opened no new
        // recognizer.
        assertSame(r, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
