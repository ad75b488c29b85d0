/*
 * Tests for the offline dictation queue. They drive the real Dictados screen against the test
 * server that PruebaConServidor provides. A dictation goes in through dictar and lands in the
 * "dictados" preferences, and the tests then wait for WorkManager to empty that store. The workers
 * are also run by hand through intento, to pin down whether each server answer or failure makes
 * them return success, retry or failure.
 */
package com.daltatra.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictadosTest extends PruebaConServidor {

    private void dictar(String texto) {
        // setup() runs onCreate with no saved state, so the screen starts its speech request.
        // receiveResult then answers that started intent with RESULT_OK and one text, which makes
        // onActivityResult store the text, schedule the work and finish.
        Dictados a = Robolectric.buildActivity(Dictados.class).setup().get();
        ArrayList<String> textos = new ArrayList<>(List.of(texto));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, textos));
    }

    private List<WorkInfo> trabajos(Class<?> c) throws Exception {
        // Unique work is queued under the worker's class name, so this reads the runs of Envio or
        // RecogerLlaveWorker; get() blocks on the returned future.
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(c.getName()).get();
    }

    private Map<String, ?> guardados() {
        return ctx.getSharedPreferences("dictados", Context.MODE_PRIVATE).getAll();
    }

    private String agenda(String llave) throws Exception {
        return llamar("GET", "/api/widget/agenda?t=" + llave, null).toString();
    }

    /** Lo que WorkManager da a un trabajo en su intento número {@code intento}. */
    private static WorkerParameters intento(int intento) {
        // intento becomes the run attempt count the worker sees, the generation is 0, and
        // Runnable::run makes the background executor run on the calling thread.
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), intento, 0, Runnable::run, null, null, null,
                null);
    }

    @Test
    public void dictadosSinConexionSeEnvianDespues() throws Exception {
        String llave = llave();
        // Widget id 0 has no entry of its own, so PowerWidgetConfig.token falls back to this
        // general "token" entry for the id Dictados uses, and programarEnvio then picks Envio.
        widget().edit().putString("token", llave).commit();
        caido();
        // Two quick dictations can share a millisecond; the screen then bumps the second key by
        // one (1000 becomes 1001), so both entries survive and the store holds 2.
        dictar("Comprar pan");
        dictar("Llamar a Ana");
        assertEquals(2, guardados().size());

        dirigir(servidor.puerto());
        conRed(ctx);
        // The work was queued with a network requirement; after dirigir and conRed the test waits
        // until Envio has posted and removed both entries.
        esperar(() -> guardados().isEmpty());
        assertTrue(guardados().isEmpty());
        // Both texts showing in the agenda prove the server received them, not just that the store
        // was cleared.
        assertTrue(agenda(llave).contains("Comprar pan"));
        assertTrue(agenda(llave).contains("Llamar a Ana"));
    }

    @Test
    public void sinLlaveLaRecogeAntes() throws Exception {
        String id = "n2abcdefghijklmnopqrst";
        // With no token but a saved, requested pairing, programarEnvio queues RecogerLlaveWorker
        // instead of Envio.
        widget().edit().putString("emparejamiento", id).putBoolean("emparejamiento_pedido", true)
                .commit();
        // The pairing is confirmed on the server with its own number beforehand, so the worker's
        // first run can collect a key.
        llamar("POST", "/api/widget/confirmar?p=" + id + "&n="
                + PowerWidgetConfig.numero(id), null);
        conRed(ctx);
        dictar("Comprar pan");
        esperar(() -> guardados().isEmpty());
        // The collected key is read back as the general one, and its agenda holds the dictation,
        // so a send followed the collection.
        String llave = PowerWidgetConfig.token(ctx, 0);
        assertTrue(agenda(llave).contains("Comprar pan"));
        assertEquals(WorkInfo.State.SUCCEEDED, trabajos(RecogerLlaveWorker.class).get(0).getState());
    }

    @Test
    public void recogidaSinEmparejamientoOSinRespuesta() throws Exception {
        // Sin emparejamiento pedido no hay nada que recoger.
        assertEquals(ListenableWorker.Result.success(),
                new RecogerLlaveWorker(ctx, intento(0)).doWork());
        widget().edit().putString("emparejamiento", "n2abcdefghijklmnopqrst")
                .putBoolean("emparejamiento_pedido", true).commit();
        caido();
        // With the server down, attempts 0 and 8 still return retry and attempt 9 gives up with
        // failure, leaving no key stored.
        assertEquals(ListenableWorker.Result.retry(),
                new RecogerLlaveWorker(ctx, intento(0)).doWork());
        assertEquals(ListenableWorker.Result.retry(),
                new RecogerLlaveWorker(ctx, intento(8)).doWork());
        assertEquals(ListenableWorker.Result.failure(),
                new RecogerLlaveWorker(ctx, intento(9)).doWork());
        assertNull(PowerWidgetConfig.token(ctx, 0));
    }

    @Test
    public void envioQueNoSale() throws Exception {
        // Key "1" is the only entry here; in the TreeMap walk it would sort before any millisecond
        // key.
        ctx.getSharedPreferences("dictados", Context.MODE_PRIVATE).edit()
                .putString("1", "Comprar pan").commit();
        // Envio returns failure only for a 401, so the server must reject this key that way.
        // olvidar then clears the general token, and the dictation stays because entries are
        // removed only after an answer below 300.
        widget().edit().putString("token", "pw_desconocida_0000000000000").commit();
        // Llave rechazada: se olvida y el dictado se queda.
        assertEquals(ListenableWorker.Result.failure(), new Dictados.Envio(ctx, intento(0)).doWork());
        assertNull(PowerWidgetConfig.token(ctx, 0));
        // Sin conexión: se queda para otro intento.
        widget().edit().putString("token", llave()).commit();
        caido();
        // With a valid key but the server down, the connection throws and Envio retries without
        // touching the entry.
        assertEquals(ListenableWorker.Result.retry(), new Dictados.Envio(ctx, intento(0)).doWork());
        assertEquals(1, guardados().size());
    }
}
