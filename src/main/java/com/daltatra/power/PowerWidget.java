/*
 * The home-screen widget's provider. For each placed widget it builds widget_power: the list bound
 * to PowerWidgetService for that widget's id, with widget_vacio as its empty view (shown when there
 * is no key) opening the setup screen, a row template opening each row's page through
 * PowerLauncher, the title opening the site, the refresh button and the voice button. The refresh
 * broadcast rebuilds every widget and has their lists reloaded.
 */
package com.daltatra.power;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * El widget de Power en la pantalla de inicio.
 */
public class PowerWidget extends AppWidgetProvider {

    static final String ACTUALIZAR = "com.daltatra.power.ACTUALIZAR_WIDGET";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            manager.updateAppWidget(id, vista(ctx, id));
        }
        // Que el español esté listo antes de dictar sin conexión.
        PreparaVoz.asegurar(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        if (ACTUALIZAR.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
            int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, PowerWidget.class));
            onUpdate(ctx, manager, ids);
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_lista);
        }
    }

    private static RemoteViews vista(Context ctx, int id) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_power);

        // Un data distinto por widget: cada uno tiene su propia fábrica de filas.
        Intent lista = new Intent(ctx, PowerWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        lista.setData(Uri.parse(lista.toUri(Intent.URI_INTENT_SCHEME)));
        v.setRemoteAdapter(R.id.widget_lista, lista);
        v.setEmptyView(R.id.widget_lista, R.id.widget_vacio);

        v.setOnClickPendingIntent(R.id.widget_vacio, PendingIntent.getActivity(ctx, id,
                new Intent(ctx, PowerWidgetConfig.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Cada fila completa esta plantilla con la página de su tarea.
        v.setPendingIntentTemplate(R.id.widget_lista, PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, PowerLauncher.class).setAction(Intent.ACTION_VIEW),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        v.setOnClickPendingIntent(R.id.widget_titulo, PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, PowerLauncher.class), PendingIntent.FLAG_IMMUTABLE));
        v.setOnClickPendingIntent(R.id.widget_recargar, PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, PowerWidget.class).setAction(ACTUALIZAR),
                PendingIntent.FLAG_IMMUTABLE));
        v.setOnClickPendingIntent(R.id.widget_voz, PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, Dictados.class), PendingIntent.FLAG_IMMUTABLE));
        return v;
    }
}
