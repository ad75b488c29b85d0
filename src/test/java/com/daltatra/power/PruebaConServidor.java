package com.daltatra.power;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import servidor.ServidorPower;

/**
 * Base de las pruebas: arranca un sustituto del servidor nuevo en cada prueba, lleva a él las
 * direcciones https de la app (servidor.example, tareas.example) y habla con él como lo haría la
 * página de Power.
 */
abstract class PruebaConServidor {

    final Context ctx = RuntimeEnvironment.getApplication();
    ServidorPower servidor;

    @Before
    public void arrancar() throws IOException {
        servidor = new ServidorPower(0);
        dirigir(servidor.puerto());
        iniciarTrabajos(ctx);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    /** Las preferencias donde la app guarda la llave y el emparejamiento. */
    SharedPreferences widget() {
        return ctx.getSharedPreferences("widget", Context.MODE_PRIVATE);
    }

    /** Una llave nueva, conectando con un código de «Generar código». */
    static String llave() throws Exception {
        String codigo = llamar("POST", "/api/widget/codigo", null).getString("codigo");
        return llamar("POST", "/api/widget/emparejar",
                new JSONObject().put("codigo", codigo).toString()).getString("token");
    }

    /**
     * Inicia WorkManager como haría androidx.startup en el teléfono (Robolectric no arranca los
     * proveedores), con uno nuevo en cada prueba, en el proceso principal de la app.
     */
    static void iniciarTrabajos(Context ctx) {
        Configuration c = new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(
                ctx, c, new WorkManagerTaskExecutor(c.getTaskExecutor())));
    }

    /** El teléfono avisa de que tiene conexión a internet (validada). */
    static void conRed(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network red = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(red, caps);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
            c.onCapabilitiesChanged(red, caps);
        }
    }

    /** Dirige las llamadas a un puerto donde no escucha nadie. */
    static void caido() throws IOException {
        try (ServerSocket libre = new ServerSocket(0)) {
            dirigir(libre.getLocalPort());
        }
    }

    static synchronized void dirigir(int puerto) {
        System.setProperty("power.puerto", String.valueOf(puerto));
        if (System.getProperty("power.ruta") != null) {
            return;   // una vez por JVM
        }
        System.setProperty("power.ruta", "si");
        URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL("http", "127.0.0.1",
                                Integer.getInteger("power.puerto"), u.getFile()).openConnection();
                    }
                });
    }

    /** Una llamada directa al servidor, como la haría la página o quien usa Power. */
    static JSONObject llamar(String metodo, String ruta, String cuerpo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://servidor.example" + ruta)
                .openConnection();
        c.setRequestMethod(metodo);
        if (cuerpo != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        int codigo = c.getResponseCode();
        try (InputStream in = codigo < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .put("_estado", codigo);
        }
    }

    /** Espera, dejando correr el hilo principal, a que se cumpla la condición. */
    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
