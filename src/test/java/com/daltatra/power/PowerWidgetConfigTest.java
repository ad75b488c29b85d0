package com.daltatra.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servidor.ServidorPower;

@RunWith(RobolectricTestRunner.class)
public class PowerWidgetConfigTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ServidorPower servidor;

    @Before
    public void arrancar() throws Exception {
        servidor = Red.arrancar();
        Red.iniciarTrabajos(ctx);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private static ActivityController<PowerWidgetConfig> abrir(int widgetId) {
        return Robolectric.buildActivity(PowerWidgetConfig.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
    }

    /** La vista con ese texto, buscada en toda la pantalla. */
    private static TextView texto(View v, String inicio) {
        if (v instanceof TextView && (((TextView) v).getText().toString().equals(inicio)
                || inicio.equals(String.valueOf(((TextView) v).getHint())))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = texto(((ViewGroup) v).getChildAt(i), inicio);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static String pantalla(Activity a) {
        return textos(a.getWindow().getDecorView());
    }

    private static String textos(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) {
            s.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(textos(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }

    @Test
    public void conectaPorNumero() throws Exception {
        ActivityController<PowerWidgetConfig> c = abrir(7);
        PowerWidgetConfig a = c.get();
        String id = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .getString("emparejamiento", null);
        String numero = String.valueOf(PowerWidgetConfig.numero(id));
        assertTrue(pantalla(a).contains("\n" + numero + "\n"));

        texto(a.getWindow().getDecorView(), "Conectar").performClick();
        Intent ir = shadowOf(a).getNextStartedActivity();
        assertEquals(PowerLauncher.class.getName(), ir.getComponent().getClassName());
        assertEquals("https://servidor.example/#/widget-conectar?p=" + id,
                ir.getData().toString());

        // En la página de Power se ve el número y se toca.
        assertTrue(Red.llamar("GET", "/api/widget/numeros?p=" + id, null)
                .getJSONArray("numeros").toString().contains(numero));
        Red.llamar("POST", "/api/widget/confirmar?p=" + id + "&n=" + numero, null);
        c.pause().resume();
        Red.esperar(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(7, shadowOf(a).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        String llave = PowerWidgetConfig.token(ctx, 7);
        assertNotNull(llave);
        assertEquals(200, Red.llamar("GET", "/api/widget/agenda?t=" + llave, null)
                .getInt("_estado"));
    }

    /** Pulsa «Conectar» y devuelve el emparejamiento que se abrió en Power. */
    private static String conectar(PowerWidgetConfig a) {
        texto(a.getWindow().getDecorView(), "Conectar").performClick();
        return shadowOf(a).getNextStartedActivity().getData().toString().split("p=")[1];
    }

    @Test
    public void emparejamientoQueYaNoVale() throws Exception {
        ActivityController<PowerWidgetConfig> c = abrir(7);
        PowerWidgetConfig a = c.get();
        // 410: en Power se tocó otro número.
        String id = conectar(a);
        int otro = PowerWidgetConfig.numero(id) == 10 ? 11 : 10;
        Red.llamar("POST", "/api/widget/confirmar?p=" + id + "&n=" + otro, null);
        c.pause().resume();
        Red.esperar(() -> pantalla(a).contains("se ha anulado"));
        String nuevo = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .getString("emparejamiento", null);
        assertTrue(pantalla(a).contains("Tu número nuevo es el " + PowerWidgetConfig.numero(nuevo)));

        // 409 sin llave guardada: otro se llevó la llave.
        id = conectar(a);
        Red.llamar("POST", "/api/widget/confirmar?p=" + id + "&n=" + PowerWidgetConfig.numero(id), null);
        Red.llamar("GET", "/api/widget/recoger?p=" + id, null);
        c.pause().resume();
        Red.esperar(() -> pantalla(a).contains("se cortó a medias"));
        assertFalse(id.equals(ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .getString("emparejamiento", null)));
        assertNull(PowerWidgetConfig.token(ctx, 7));
        assertFalse(a.isFinishing());

        // Pedido hace más de 20 minutos: al volver se cambia por uno nuevo.
        id = conectar(a);
        c.pause();
        ctx.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putLong(
                "emparejamiento_t", System.currentTimeMillis() - 21 * 60_000L).commit();
        c.resume();
        assertTrue(pantalla(a).contains("Ha pasado mucho rato"));
        assertFalse(id.equals(ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)
                .getString("emparejamiento", null)));
    }

    private static void codigo(PowerWidgetConfig a, String codigo) {
        View v = a.getWindow().getDecorView();
        texto(v, "¿No se conecta? Usar un código").performClick();
        texto(v, "Código de 6 letras").setText(codigo);
        texto(v, "Conectar con el código").performClick();
    }

    @Test
    public void conectaPorCodigo() throws Exception {
        PowerWidgetConfig a = abrir(9).get();
        codigo(a, Red.llamar("POST", "/api/widget/codigo", null).getString("codigo"));
        Red.esperar(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(200, Red.llamar("GET", "/api/widget/agenda?t="
                + PowerWidgetConfig.token(ctx, 9), null).getInt("_estado"));
    }

    @Test
    public void codigoQueNoConecta() throws Exception {
        PowerWidgetConfig a = abrir(9).get();
        codigo(a, "ab");
        assertTrue(pantalla(a).contains("Escribe el código que te da Power en Ajustes."));
        codigo(a, "ZZZZZZ");
        Red.esperar(() -> pantalla(a).contains("Ese código no vale o ya se usó"));
        assertTrue(pantalla(a).contains("Ese código no vale o ya se usó"));
        Red.caido();
        codigo(a, "ZZZZZZ");
        Red.esperar(() -> pantalla(a).contains("Sin conexión con Power"));
        assertTrue(pantalla(a).contains("Sin conexión con Power"));
        assertNull(PowerWidgetConfig.token(ctx, 9));
        assertFalse(a.isFinishing());
    }

    @Test
    public void llavesGuardadas() {
        SharedPreferences p = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE);
        p.edit().putString("token", "general").putString("token_3", "propia")
                .putString("token_4", "propia").putString("emparejamiento", "n2x").commit();
        // La llave propia de un widget gana a la general.
        assertEquals("propia", PowerWidgetConfig.token(ctx, 3));
        assertEquals("general", PowerWidgetConfig.token(ctx, 5));
        // Olvidar una llave la quita de todos los widgets y deja las demás.
        PowerWidgetConfig.olvidar(ctx, "propia");
        assertEquals("general", PowerWidgetConfig.token(ctx, 3));
        assertEquals("general", PowerWidgetConfig.token(ctx, 4));
        assertEquals("n2x", p.getString("emparejamiento", null));
        // Sólo el emparejamiento guardado y pedido es suyo.
        assertFalse(PowerWidgetConfig.esSuConexion(ctx, "n2x"));
        p.edit().putBoolean("emparejamiento_pedido", true).commit();
        assertTrue(PowerWidgetConfig.esSuConexion(ctx, "n2x"));
        assertFalse(PowerWidgetConfig.esSuConexion(ctx, "n2y"));
    }
}
