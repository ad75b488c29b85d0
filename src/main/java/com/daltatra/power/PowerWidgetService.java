/*
 * Feeds the home-screen widget's list with pending items downloaded from the server using the
 * stored key. The service hands each widget a Filas factory bound to its widget id. The launcher
 * calls onDataSetChanged, which fetches the list or sets a single message, then asks getCount and
 * getViewAt to build one row per item. A rejected key is removed through PowerWidgetConfig.olvidar
 * and a refresh broadcast, so the widget can show it is disconnected.
 */
package com.daltatra.power;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista el trabajo pendiente dentro del widget, leído de Power con la llave.
 */
public class PowerWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The widget id lets token() pick a per-widget key before the general one.
        int widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // The application context is kept because the factory lives longer than this call.
        return new Filas(getApplicationContext(), widgetId);
    }

    /**
     * Holds either the downloaded rows or one message, never both: getCount and getViewAt check
     * aviso first.
     */
    static class Filas implements RemoteViewsFactory {

        private static final String TAG = "PowerWidget";

        private final Context ctx;
        private final int widgetId;
        private final List<JSONObject> filas = new ArrayList<>();
        private String aviso = null;

        Filas(Context ctx, int widgetId) {
            this.ctx = ctx;
            this.widgetId = widgetId;
        }

        /**
         * Carga la agenda. Sin llave, la lista queda vacía.
         */
        @Override
        public void onDataSetChanged() {
            // Both are reset first, so a failed reload never shows the previous list.
            filas.clear();
            aviso = null;

            // Without any key, aviso stays null and the list is empty, so the widget shows zero
            // rows.
            String token = PowerWidgetConfig.token(ctx, widgetId);
            if (token == null) {
                return;
            }

            HttpURLConnection c = null;
            try {
                // The key is sent URL-encoded in the query string; the same 12-second limit
                // applies to connect and read.
                c = (HttpURLConnection) new URL(
                        "https://servidor.example/api/widget/agenda?t=" + Uri.encode(token))
                        .openConnection();
                c.setConnectTimeout(12_000);
                c.setReadTimeout(12_000);

                int codigo = c.getResponseCode();
                // A 401 removes only this key's entries, so other widgets with different keys keep
                // working.
                if (codigo == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Quitar sólo esta llave.
                    PowerWidgetConfig.olvidar(ctx, token);
                    ctx.sendBroadcast(new Intent(ctx, PowerWidget.class)
                            .setAction("com.daltatra.power.ACTUALIZAR_WIDGET"));
                    aviso = "El widget ya no está conectado.";
                    return;
                }
                // Any other status of 300 or more shows its code in the single message row.
                if (codigo >= 300) {
                    aviso = "Power no responde (error " + codigo + ")";
                    return;
                }

                StringBuilder s = new StringBuilder();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        c.getInputStream(), "UTF-8"))) {
                    String linea;
                    while ((linea = r.readLine()) != null) {
                        s.append(linea);
                    }
                }

                // A response without a "filas" array leaves the list empty and gets the message
                // below.
                JSONArray lista = new JSONObject(s.toString()).optJSONArray("filas");
                if (lista != null) {
                    for (int i = 0; i < lista.length(); i++) {
                        filas.add(lista.getJSONObject(i));
                    }
                }
                // An empty list still shows one row, with a friendly message instead of a blank
                // widget.
                if (filas.isEmpty()) {
                    aviso = "No tienes nada pendiente. Bien hecho.";
                }
            } catch (Throwable e) {
                // Any failure, including malformed JSON, is logged and shown as the no-connection
                // message.
                Log.w(TAG, "No se pudo leer la agenda", e);
                aviso = "Sin conexión con Power. ¿Está encendido el PC del servidor?";
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
            filas.clear();
        }

        @Override
        public int getCount() {
            // One row when a message is set, otherwise one per item; no key gives 0.
            return aviso != null ? 1 : filas.size();
        }

        @Override
        public RemoteViews getViewAt(int posicion) {
            RemoteViews v = new RemoteViews(
                    ctx.getPackageName(), R.layout.widget_fila);

            // The message row hides the section header, clears the time, uses a transparent stripe
            // and an empty fill-in intent.
            if (aviso != null) {
                v.setTextViewText(R.id.fila_seccion, "");
                v.setViewVisibility(R.id.fila_seccion, View.GONE);
                v.setTextViewText(R.id.fila_hora, "");
                v.setTextViewText(R.id.fila_titulo, aviso);
                v.setInt(R.id.fila_raya, "setBackgroundColor", Color.TRANSPARENT);
                v.setOnClickFillInIntent(R.id.fila, new Intent());
                return v;
            }

            JSONObject fila = filas.get(posicion);
            String seccion = fila.optString("seccion", "");
            // A header shows only where the section changes: sections A, A, B show headers at rows
            // 0 and 2.
            boolean primera = posicion == 0
                    || !seccion.equals(filas.get(posicion - 1).optString("seccion", ""));

            v.setViewVisibility(R.id.fila_seccion, primera ? View.VISIBLE : View.GONE);
            v.setTextViewText(R.id.fila_seccion, seccion);
            v.setTextViewText(R.id.fila_hora, fila.optString("hora", ""));
            v.setTextViewText(R.id.fila_titulo, fila.optString("titulo", ""));
            // A missing priority becomes "medium", which has no case in color() and gets the
            // default violet.
            v.setInt(R.id.fila_raya, "setBackgroundColor",
                    color(fila.optString("prioridad", "medium")));

            // Cada fila abre su propia tarea.
            Intent hueco = new Intent();
            // Items with a positive id open their own task page; an id of 0 or less opens the
            // site's start page.
            int id = fila.optInt("id", 0);
            hueco.setData(Uri.parse(id > 0
                    ? "https://servidor.example/#/tarea/" + id
                    : "https://servidor.example/"));
            v.setOnClickFillInIntent(R.id.fila, hueco);

            return v;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the launcher use its default loading row.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int posicion) {
            // Ids are just positions and hasStableIds is false, so rows are matched by place after
            // each reload.
            return posicion;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private int color(String prioridad) {
            switch (prioridad) {
                case "urgent":
                    return Color.parseColor("#dc2626");
                case "high":
                    return Color.parseColor("#d97706");
                case "evento":
                    return Color.parseColor("#0ea5e9");
                case "low":
                    return Color.parseColor("#4b5563");
                default:
                    return Color.parseColor("#7c3aed");
            }
        }
    }
}
