/*
 * Tests for the home-screen widget. Widgets are placed through Robolectric, and rows come from a
 * fresh PowerWidgetService factory, the way the launcher asks for them. Tasks are created on the
 * test server first. The tests then read the rows, section headers, color strip, click intents and
 * empty view. They also read the one-row notices shown for an empty list, a rejected key, a server
 * error and no connection.
 */
package com.daltatra.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerWidgetTest extends PruebaConServidor {

    private int colocar() {
        // Placing a widget runs PowerWidget.onUpdate for it and returns the new widget id.
        return shadowOf(AppWidgetManager.getInstance(ctx))
                .createWidget(PowerWidget.class, R.layout.widget_power);
    }

    /** Las filas del widget, recién cargadas como las pide el lanzador. */
    private RemoteViewsFactory filas(int id) {
        Intent i = new Intent(ctx, PowerWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Each call builds its own service and factory, so every call loads the data afresh.
        RemoteViewsFactory f = Robolectric.buildService(PowerWidgetService.class, i).create().get()
                .onGetViewFactory(i);
        // The factory loads its data in onDataSetChanged, so its count stays at zero until this
        // runs.
        f.onDataSetChanged();
        return f;
    }

    /** Una fila como la pinta el lanzador, dentro de la lista. */
    private View fila(RemoteViewsFactory f, int i) {
        RemoteViews v = f.getViewAt(i);
        // With this flag the row is treated as a list child, so its fill-in click is applied as it
        // would be inside the list.
        v.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // The row is applied into a FrameLayout parent so that it inflates with layout params.
        return v.apply(ctx, new FrameLayout(ctx));
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static void tarea(String titulo, String hora, String seccion, String prioridad)
            throws Exception {
        // Each task is created through the server's task endpoint, so the widget sees it only
        // through its key.
        llamar("POST", "/api/tareas", new JSONObject().put("titulo", titulo)
                .put("hora", hora).put("seccion", seccion).put("prioridad", prioridad).toString());
    }

    @Test
    public void muestraUnaFilaPorTarea() throws Exception {
        // The rows do not come back in creation order: first the two Hoy tasks by time, 09:00 then
        // 12:30, then the Esta semana task.
        tarea("Llamar a Ana", "09:00", "Hoy", "urgent");
        tarea("Revisar el informe", "", "Esta semana", "low");
        tarea("Pagar la luz", "12:30", "Hoy", "high");
        // The key is saved before the widget is placed, so the first load already has a key.
        PowerWidgetConfig.guardarLlave(ctx, llave());
        int id = colocar();

        RemoteViewsFactory f = filas(id);
        assertEquals(3, f.getCount());
        View primera = fila(f, 0);
        View segunda = fila(f, 1);
        assertEquals(View.VISIBLE, primera.findViewById(R.id.fila_seccion).getVisibility());
        assertEquals("Hoy", texto(primera, R.id.fila_seccion));
        assertEquals("09:00", texto(primera, R.id.fila_hora));
        assertEquals("Llamar a Ana", texto(primera, R.id.fila_titulo));
        // The urgent priority sets the strip's background to this color.
        assertEquals(Color.parseColor("#dc2626"),
                ((ColorDrawable) primera.findViewById(R.id.fila_raya).getBackground()).getColor());
        // Misma sección: sin cabecera.
        assertEquals("Pagar la luz", texto(segunda, R.id.fila_titulo));
        assertEquals(View.GONE, segunda.findViewById(R.id.fila_seccion).getVisibility());
        // The third row starts the Esta semana section, so its header shows again.
        assertEquals(View.VISIBLE, fila(f, 2).findViewById(R.id.fila_seccion).getVisibility());

        // La fila abre su tarea a través de PowerLauncher.
        View celda = primera.findViewById(R.id.fila);
        // The row's fill-in intent is read from the tag that the click response leaves on the
        // cell. Its data is the task's page, and the first task created has id 1.
        Intent hueco = ((RemoteViews.RemoteResponse) celda
                .getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(celda).first;
        assertEquals("https://servidor.example/#/tarea/1", hueco.getDataString());
        // The list's PendingIntent template is read back from the list view's tag. It targets
        // PowerLauncher, and the platform fills it in with the row's data.
        Intent plantilla = shadowOf((PendingIntent) widget(id).findViewById(R.id.widget_lista)
                .getTag()).getSavedIntent();
        assertEquals(PowerLauncher.class.getName(), plantilla.getComponent().getClassName());
    }

    private View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
    }

    @Test
    public void sinLlaveInvitaAConectar() throws Exception {
        int id = colocar();
        // Without a key the factory loads no rows, so the list shows its empty view.
        assertEquals(0, filas(id).getCount());
        View vacio = widget(id).findViewById(R.id.widget_vacio);
        assertEquals(vacio, ((ListView) widget(id).findViewById(R.id.widget_lista)).getEmptyView());
        assertTrue(((TextView) vacio).getText().toString().contains("no está conectado"));
        // The click intent carries the widget id as both request code and extra, so the setup
        // screen learns which widget to connect.
        vacio.performClick();
        Intent config = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(PowerWidgetConfig.class.getName(), config.getComponent().getClassName());
        assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        tarea("Llamar a Ana", "09:00", "Hoy", "urgent");
        PowerWidgetConfig.guardarLlave(ctx, llave());
        // No new placement is needed, because the next load uses the key saved since.
        assertEquals(1, filas(id).getCount());
    }

    @Test
    public void recargarTraeLoNuevo() throws Exception {
        PowerWidgetConfig.guardarLlave(ctx, llave());
        tarea("Llamar a Ana", "09:00", "Hoy", "urgent");
        int id = colocar();
        assertEquals(1, filas(id).getCount());
        tarea("Pagar la luz", "12:30", "Hoy", "high");
        // The refresh button's PendingIntent sends the ACTUALIZAR broadcast, and idling the main
        // looper delivers it to PowerWidget.
        widget(id).findViewById(R.id.widget_recargar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((Application) ctx).getBroadcastIntents().stream()
                .anyMatch(i -> PowerWidget.ACTUALIZAR.equals(i.getAction())));
        // A fresh load then includes the task created after placement, making 2 rows.
        assertEquals(2, filas(id).getCount());
    }

    private String aviso(int id) {
        RemoteViewsFactory f = filas(id);
        // Each notice is a single row whose title carries the message.
        assertEquals(1, f.getCount());
        return texto(fila(f, 0), R.id.fila_titulo);
    }

    @Test
    public void avisosDeLaLista() throws Exception {
        String llave = llave();
        PowerWidgetConfig.guardarLlave(ctx, llave);
        int id = colocar();
        assertEquals("No tienes nada pendiente. Bien hecho.", aviso(id));

        // Llave que Power ya no conoce: se olvida sólo esa.
        widget().edit().putString("token_" + id, "pw_desconocida_0000000000000").commit();
        // The per-widget key wins over the general one, so this load uses the unknown key. After
        // the notice only token_<id> is gone, and the lookup falls back to the key saved by
        // guardarLlave.
        assertEquals("El widget ya no está conectado.", aviso(id));
        assertEquals(llave, PowerWidgetConfig.token(ctx, id));

        // Port 0 lets the system pick a free port; every request gets 503 with no body (length
        // -1).
        HttpServer roto = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        roto.createContext("/", x -> {
            x.sendResponseHeaders(503, -1);
            x.close();
        });
        roto.start();
        dirigir(roto.getAddress().getPort());
        // The notice text includes the status code.
        assertEquals("Power no responde (error 503)", aviso(id));
        // stop(0) closes the server at once, before the next case.
        roto.stop(0);

        caido();
        // After caido the notice starts with this text; the rest of the text is not checked.
        assertTrue(aviso(id).startsWith("Sin conexión con Power"));
    }
}
