/*
 * Tests for the widget setup screen, run against the test server. They find views by visible text
 * or hint, click them, and change the server's state with llamar. They then pause and resume the
 * activity so the screen checks the pairing again, and use esperar where the check waits for an
 * answer. Together they cover pairing by number, pairing by code, pairings that stop being valid,
 * and how keys are stored per widget and forgotten.
 */
package com.daltatra.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PowerWidgetConfigTest extends PruebaConServidor {

    private static ActivityController<PowerWidgetConfig> abrir(int widgetId) {
        // setup() takes the activity through create, start and resume, so the screen is showing
        // when a test begins; the widget id rides in the same extra the launcher uses.
        return Robolectric.buildActivity(PowerWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
    }

    /** Las vistas de texto de la pantalla, en orden. */
    private static List<TextView> vistas(View v, List<TextView> l) {
        // Buttons and edit fields are TextViews too, so clicks and setText reach them through this
        // list.
        if (v instanceof TextView) {
            l.add((TextView) v);
        }
        // The walk is depth-first, with each parent before its children, so the list follows the
        // order of the view tree.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            vistas(((ViewGroup) v).getChildAt(i), l);
        }
        return l;
    }

    /** La vista con ese texto o esa pista. */
    private static TextView texto(Activity a, String texto) {
        for (TextView t : vistas(a.getWindow().getDecorView(), new ArrayList<>())) {
            // A view with no hint gives "null" here, so only its text can match. The first match
            // in tree order wins, and null means no view matched.
            if (texto.equals(t.getText().toString()) || texto.equals(String.valueOf(t.getHint()))) {
                return t;
            }
        }
        return null;
    }

    private static String pantalla(Activity a) {
        StringBuilder s = new StringBuilder();
        for (TextView t : vistas(a.getWindow().getDecorView(), new ArrayList<>())) {
            // Each view's text takes one line, so a search for "\n" plus a value plus "\n" matches
            // a view whose whole text is that value.
            s.append(t.getText()).append('\n');
        }
        return s.toString();
    }

    @Test
    public void conectaPorNumero() throws Exception {
        ActivityController<PowerWidgetConfig> c = abrir(7);
        PowerWidgetConfig a = c.get();
        // Opening the screen has already stored a pairing id under "emparejamiento", and the
        // number on screen comes from it through PowerWidgetConfig.numero.
        String id = widget().getString("emparejamiento", null);
        String numero = String.valueOf(PowerWidgetConfig.numero(id));
        assertTrue(pantalla(a).contains("\n" + numero + "\n"));

        texto(a, "Conectar").performClick();
        // Conectar goes through PowerLauncher, with the site's pairing page as the intent's data.
        Intent ir = shadowOf(a).getNextStartedActivity();
        assertEquals(PowerLauncher.class.getName(), ir.getComponent().getClassName());
        assertEquals("https://servidor.example/#/widget-conectar?p=" + id,
                ir.getData().toString());

        // En la página de Power se ve el número y se toca.
        assertTrue(llamar("GET", "/api/widget/numeros?p=" + id, null)
                .getJSONArray("numeros").toString().contains(numero));
        // Confirming with the right number stands for the user's tap on the web page; the screen
        // learns of it only when it resumes.
        llamar("POST", "/api/widget/confirmar?p=" + id + "&n=" + numero, null);
        // Pausing and resuming makes the screen check the pairing again, and esperar then waits
        // until the screen finishes.
        c.pause().resume();
        esperar(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries back the same widget id, 7. The key is stored for that widget, and
        // the agenda accepts it, as read from the "_estado" field of the answer.
        assertEquals(7, shadowOf(a).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        String llave = PowerWidgetConfig.token(ctx, 7);
        assertNotNull(llave);
        assertEquals(200, llamar("GET", "/api/widget/agenda?t=" + llave, null)
                .getInt("_estado"));
    }

    /** Pulsa «Conectar» y devuelve el emparejamiento que se abrió en Power. */
    private static String conectar(PowerWidgetConfig a) {
        texto(a, "Conectar").performClick();
        // The launched URL ends in "?p=" followed by the id, so the part after "p=" is the pairing
        // id.
        return shadowOf(a).getNextStartedActivity().getData().toString().split("p=")[1];
    }

    @Test
    public void emparejamientoQueYaNoVale() throws Exception {
        ActivityController<PowerWidgetConfig> c = abrir(7);
        PowerWidgetConfig a = c.get();
        // 410: en Power se tocó otro número.
        String id = conectar(a);
        // This picks a number sure to differ from the right one: if the right one is 10, 11 is
        // sent; otherwise 10 is sent, so 42 gives 10.
        int otro = PowerWidgetConfig.numero(id) == 10 ? 11 : 10;
        llamar("POST", "/api/widget/confirmar?p=" + id + "&n=" + otro, null);
        c.pause().resume();
        esperar(() -> pantalla(a).contains("se ha anulado"));
        // After the cancellation the screen has stored a fresh pairing and shows that pairing's
        // number.
        String nuevo = widget().getString("emparejamiento", null);
        assertTrue(pantalla(a).contains("Tu número nuevo es el " + PowerWidgetConfig.numero(nuevo)));

        // 409 sin llave guardada: otro se llevó la llave.
        id = conectar(a);
        llamar("POST", "/api/widget/confirmar?p=" + id + "&n=" + PowerWidgetConfig.numero(id), null);
        // Collecting the key through the server before the screen does leaves the pairing
        // confirmed but with no key for this phone.
        llamar("GET", "/api/widget/recoger?p=" + id, null);
        c.pause().resume();
        esperar(() -> pantalla(a).contains("se cortó a medias"));
        // The screen swaps that pairing for a new one, stores no key for widget 7 and stays open.
        assertFalse(id.equals(widget().getString("emparejamiento", null)));
        assertNull(PowerWidgetConfig.token(ctx, 7));
        assertFalse(a.isFinishing());

        // Pedido hace más de 20 minutos: al volver se cambia por uno nuevo.
        id = conectar(a);
        c.pause();
        // The time is moved 21 * 60_000 = 1,260,000 ms back, past the 20-minute limit; editing
        // while paused makes resume see the old time.
        widget().edit().putLong("emparejamiento_t", System.currentTimeMillis() - 21 * 60_000L)
                .commit();
        c.resume();
        // This is asserted without esperar, so the replacement happens during resume itself,
        // before any server answer.
        assertTrue(pantalla(a).contains("Ha pasado mucho rato"));
        assertFalse(id.equals(widget().getString("emparejamiento", null)));
    }

    private static void codigo(PowerWidgetConfig a, String codigo) {
        // The code field appears only after this link is tapped, and it is found by its hint.
        texto(a, "¿No se conecta? Usar un código").performClick();
        texto(a, "Código de 6 letras").setText(codigo);
        texto(a, "Conectar con el código").performClick();
    }

    @Test
    public void conectaPorCodigo() throws Exception {
        PowerWidgetConfig a = abrir(9).get();
        // The server hands out a fresh code, which the screen exchanges for a key for widget 9.
        codigo(a, llamar("POST", "/api/widget/codigo", null).getString("codigo"));
        esperar(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(200, llamar("GET", "/api/widget/agenda?t="
                + PowerWidgetConfig.token(ctx, 9), null).getInt("_estado"));
    }

    @Test
    public void codigoQueNoConecta() throws Exception {
        PowerWidgetConfig a = abrir(9).get();
        // A two-letter code is refused on the spot, with no wait, before any request.
        codigo(a, "ab");
        assertTrue(pantalla(a).contains("Escribe el código que te da Power en Ajustes."));
        // Six letters pass the length check but are unknown to the server, which gives a different
        // message once it answers.
        codigo(a, "ZZZZZZ");
        esperar(() -> pantalla(a).contains("Ese código no vale o ya se usó"));
        assertTrue(pantalla(a).contains("Ese código no vale o ya se usó"));
        // After caido, the same code reports no connection instead.
        caido();
        codigo(a, "ZZZZZZ");
        esperar(() -> pantalla(a).contains("Sin conexión con Power"));
        assertTrue(pantalla(a).contains("Sin conexión con Power"));
        // None of the three attempts stores a key, and the screen stays open for another try.
        assertNull(PowerWidgetConfig.token(ctx, 9));
        assertFalse(a.isFinishing());
    }

    @Test
    public void llavesGuardadas() {
        SharedPreferences p = widget();
        // Two widgets share the value "propia" while the general entry holds another, so both the
        // lookup priority and forgetting by value can be checked.
        p.edit().putString("token", "general").putString("token_3", "propia")
                .putString("token_4", "propia").putString("emparejamiento", "n2x").commit();
        // La llave propia de un widget gana a la general.
        assertEquals("propia", PowerWidgetConfig.token(ctx, 3));
        // Widget 5 has no entry of its own, so it falls back to the general key.
        assertEquals("general", PowerWidgetConfig.token(ctx, 5));
        // Olvidar una llave la quita de todos los widgets y deja las demás.
        PowerWidgetConfig.olvidar(ctx, "propia");
        // olvidar removed every entry with that value, token_3 and token_4, so both widgets now
        // fall back to "general"; the pairing entry is untouched.
        assertEquals("general", PowerWidgetConfig.token(ctx, 3));
        assertEquals("general", PowerWidgetConfig.token(ctx, 4));
        assertEquals("n2x", p.getString("emparejamiento", null));
        // Sólo el emparejamiento guardado y pedido es suyo.
        assertFalse(PowerWidgetConfig.esSuConexion(ctx, "n2x"));
        // A saved id alone is not enough: esSuConexion also needs the requested flag, and the id
        // must match.
        p.edit().putBoolean("emparejamiento_pedido", true).commit();
        assertTrue(PowerWidgetConfig.esSuConexion(ctx, "n2x"));
        assertFalse(PowerWidgetConfig.esSuConexion(ctx, "n2y"));
    }
}
