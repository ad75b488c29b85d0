/*
 * Runs the setup screen that links the app to the server, either by a pairing id confirmed in the
 * server's web page or by a short code typed by hand. It keeps a pairing id in shared preferences
 * and shows a two-digit number derived from it. "Conectar" marks the id as requested and opens the
 * web page with it. On each return to the screen a background loop asks the server for the key
 * until it arrives or the pairing is rejected. Either path ends in guardarLlave, which stores the
 * key as the general one and refreshes the widget, and then in conectada, which closes the screen.
 * The static helpers token, olvidar and esSuConexion read the same preferences file for other
 * callers.
 */
package com.daltatra.power;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

/**
 * Conexión de la app con Power.
 *
 * <p><b>Conectar</b> abre Power, que pregunta qué número se ve aquí. Al
 * tocar el mismo, Power entrega la llave y esta pantalla la recoge.</p>
 *
 * <p>El <b>código</b> de 6 letras queda para cuando eso no funciona.</p>
 */
public class PowerWidgetConfig extends Activity {

    /**
     * One preferences file holds everything here: "token", "token_<widgetId>", "pendiente" and the
     * three "emparejamiento" keys, so every helper below must open it by this name.
     */
    private static final String PREFS = "widget";
    private static final String BASE = "https://servidor.example";
    // Tiempo que vale un emparejamiento ya pedido.
    private static final long VIDA_ID_MS = 20 * 60_000L;

    private static final int INVALID = AppWidgetManager.INVALID_APPWIDGET_ID;

    /** Valores que pueden volver entre llave y null sin confundirse con ella. */
    private static final String ANULADO = "\0anulado";
    /**
     * Like ANULADO, this is compared with equals against pedirLlave's result; it comes back for
     * HTTP 409, ANULADO for 410.
     */
    private static final String USADO = "\0usado";

    /**
     * Taken from the launching intent or from "pendiente"; it stays INVALID when neither has one,
     * and then conectada sets no OK result.
     */
    private int widgetId = INVALID;

    private TextView numeroVista;
    private TextView mensaje;
    private View bloqueCodigo;
    private EditText campo;

    /**
     * In-memory copy of the "emparejamiento" preference, refreshed only by idVigente; sondear and
     * abrirPower compare against it to notice an id that was replaced.
     */
    private String emparejamiento = null;
    /**
     * Mirrors "emparejamiento_pedido"; polling only starts while it is true.
     */
    private boolean pedido = false;
    /**
     * Generation counter: each poll captures its own value, and any increment here (onPause,
     * conectada, a newer poll) makes older loops exit at their next check; volatile because the
     * worker thread reads it.
     */
    private volatile int sondeo = 0;
    /**
     * Touched only on the UI thread; it stops onResume from starting a second loop while one is
     * alive.
     */
    private boolean sondeando = false;

    /**
     * La llave para un widget concreto: la suya, o la general.
     */
    static String token(Context ctx, int widgetId) {
        // A per-widget key wins over the general "token", so a widget can keep its own key;
        // guardarLlave deletes every per-widget key, so after a new connection all widgets share
        // the general one.
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        String t = p.getString("token_" + widgetId, null);
        if (t != null) {
            return t;
        }
        // La llave general, si este widget no tiene una propia.
        return p.getString("token", null);
    }

    /**
     * Borra de {@code widget} toda llave con ese valor.
     */
    static void olvidar(Context ctx, String llave) {
        // A null key matches nothing, so returning early leaves the file untouched.
        if (llave == null) {
            return;
        }
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // Every "token" or "token_*" entry holding this exact value is removed, so one rejected
        // key is cleared from all widgets at once while other keys stay.
        for (Map.Entry<String, ?> v : p.getAll().entrySet()) {
            String clave = v.getKey();
            if (!clave.equals("token") && !clave.startsWith("token_")) {
                continue;
            }
            if (llave.equals(v.getValue())) {
                e.remove(clave);
            }
        }
        e.apply();
    }

    /**
     * ¿{@code llave} es el emparejamiento guardado y ya pedido?
     */
    static boolean esSuConexion(Context ctx, String llave) {
        // True only when the stored pairing id equals the given value and the request flag is set;
        // a freshly generated, never-opened id does not count.
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        String mio = p.getString("emparejamiento", null);
        // Sin haberlo pedido no cuenta como emparejamiento.
        return llave != null && llave.equals(mio)
                && p.getBoolean("emparejamiento_pedido", false);
    }

    /** El emparejamiento guardado si ya se pidió; si no, null (sin pedir no da llave). */
    static String emparejamientoGuardado(Context ctx) {
        String id = ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("emparejamiento", null);
        return esSuConexion(ctx, id) ? id : null;
    }

    /** El número que se enseña, sacado del SHA-256 del emparejamiento. */
    static int numero(String emparejamiento) {
        try {
            // The number shown on screen and in the web page is derived from the same id the same
            // way, so both sides can show matching digits without sending the number itself.
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(emparejamiento.getBytes(StandardCharsets.UTF_8));
            // The first four digest bytes form an unsigned 32-bit big-endian value; masking with
            // 0xff keeps negative bytes from sign-extending into the upper bits.
            long v = ((h[0] & 0xffL) << 24) | ((h[1] & 0xffL) << 16)
                    | ((h[2] & 0xffL) << 8) | (h[3] & 0xffL);
            // Worked example: if v is 1000, 1000 % 90 is 10 and the result is 20; v is never
            // negative, so the remainder stays in 0..89.
            return (int) (v % 90L) + 10; // de 10 a 99
        } catch (Exception e) {
            // Any failure, including a null argument, shows 0, which is outside the normal 10..99
            // range.
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);

        // Si la ventana se cierra así, la colocación queda cancelada.
        setResult(RESULT_CANCELED);

        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);

        // A relaunch without the extra, for example from onNewIntent or after the process died,
        // falls back to the id saved on an earlier launch.
        widgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, INVALID);
        if (widgetId == INVALID) {
            // Sin id en el intent: el que quedó pendiente.
            widgetId = p.getInt("pendiente", INVALID);
        }

        // Saved even when it is INVALID, so the next launch without an extra inherits whatever
        // this one had; guardarLlave removes it once connected.
        p.edit().putInt("pendiente", widgetId).apply();

        // The views must exist before idVigente, which writes the number into numeroVista only
        // when it is non-null.
        pintar();
        idVigente(false);
    }

    // Que getIntent() devuelva el último intent recibido.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Remembered so a replacement by idVigente below can be detected and reported instead of
        // polling for a pairing that no longer exists.
        String anterior = emparejamiento;

        // Si el id ha caducado mientras tanto, se cambia por uno nuevo.
        idVigente(false);

        // Con un número nuevo no se sigue esperando: se avisa.
        if (anterior != null && !anterior.equals(emparejamiento)) {
            mensaje.setText("Ha pasado mucho rato desde que tocaste «Conectar». "
                    + "Tu número nuevo es el " + numero(emparejamiento)
                    + ": vuelve a tocarlo.");
            // No poll here: the new id has pedido false, and sondear would return at once anyway.
            return;
        }

        // Right after onCreate the previous id equals the current one, so this polls only when
        // "emparejamiento_pedido" was already true in preferences, such as on returning from the
        // web page.
        if (pedido) {
            sondear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also clears sondeando so the next onResume can start a fresh loop; the old worker
        // notices the changed counter before its next request.
        sondeo++; // que los sondeos en vuelo mueran en cuanto pierdes la app
        sondeando = false;
    }

    /**
     * Deja listo el número que se enseña y el que iría en el enlace.
     *
     * <p>Un id pedido hace más de {@link #VIDA_ID_MS}, o sin el prefijo
     * {@code n2}, se cambia por uno nuevo.</p>
     *
     * @param forzar cambiar el actual aunque todavía valga.
     */
    private void idVigente(boolean forzar) {
        // Reads the stored pairing state each time rather than trusting the fields, since
        // guardarLlave and other calls change the preferences behind them.
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String id = p.getString("emparejamiento", null);
        boolean pedido = p.getBoolean("emparejamiento_pedido", false);
        long cuando = p.getLong("emparejamiento_t", 0L);

        // Un id sin el prefijo n2 no vale.
        boolean viejo = id != null && !id.startsWith("n2");

        // Worked example: an id requested 25 minutes ago gives 1,500,000 ms, more than 1,200,000
        // (20 minutes), so it is replaced; an id that was never requested never expires by time.
        if (forzar || id == null || viejo
                || (pedido && System.currentTimeMillis() - cuando > VIDA_ID_MS)) {
            id = nuevoId();
            pedido = false;
            p.edit().putString("emparejamiento", id)
                    .remove("emparejamiento_t").remove("emparejamiento_pedido")
                    .apply();
        }
        // Both fields are set from the possibly replaced id, so a new id always starts with pedido
        // false.
        emparejamiento = id;
        this.pedido = pedido;
        if (numeroVista != null) {
            numeroVista.setText(String.valueOf(numero(id)));
        }
    }

    /**
     * The primary button gets white text on violet, the secondary one light gray on dark blue;
     * neither changes with the theme.
     */
    private Button boton(String texto, boolean principal) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextColor(principal ? Color.WHITE : Color.parseColor("#e5e7eb"));
        b.setBackgroundColor(Color.parseColor(principal ? "#7c3aed" : "#2a2e52"));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        return b;
    }

    private void pintar() {
        // 22 dp converted to pixels for this screen; half of it is used as the smaller gap between
        // items.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 22,
                getResources().getDisplayMetrics());

        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setBackgroundColor(Color.parseColor("#10122a"));
        caja.setPadding(px, px, px, px);

        TextView titulo = new TextView(this);
        titulo.setText("Conectar la app con tu Power");
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

        TextView intro = new TextView(this);
        intro.setText("Sirve para el widget y para lo que dictes sin conexión."
                + " Toca «Conectar»: se abre Power y te pregunta qué número ves"
                + " aquí. Toca el mismo y vuelve: la app queda conectada sola.");
        intro.setTextColor(Color.parseColor("#a1a7c4"));
        intro.setPadding(0, px / 2, 0, px / 2);

        TextView numeroLbl = new TextView(this);
        numeroLbl.setText("Tu número");
        numeroLbl.setTextColor(Color.parseColor("#a1a7c4"));
        numeroLbl.setGravity(Gravity.CENTER);

        numeroVista = new TextView(this);
        numeroVista.setTextColor(Color.WHITE);
        numeroVista.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56f);
        numeroVista.setGravity(Gravity.CENTER);
        numeroVista.setPadding(0, 0, 0, px / 2);

        Button conectar = boton("Conectar", true);
        conectar.setOnClickListener(v -> abrirPower());

        mensaje = new TextView(this);
        mensaje.setTextColor(Color.parseColor("#fcd34d"));
        mensaje.setPadding(0, px / 2, 0, 0);

        TextView usarCodigo = new TextView(this);
        usarCodigo.setText("¿No se conecta? Usar un código");
        usarCodigo.setTextColor(Color.parseColor("#a78bfa"));
        usarCodigo.setPadding(0, px, 0, px / 2);
        // bloqueCodigo is assigned a few lines below, before the layout is shown, so the listener
        // always finds it set.
        usarCodigo.setOnClickListener(v -> bloqueCodigo.setVisibility(View.VISIBLE));

        LinearLayout bloque = new LinearLayout(this);
        bloque.setOrientation(LinearLayout.VERTICAL);
        // The code entry stays hidden until the user taps the link above or launching the web page
        // fails.
        bloque.setVisibility(View.GONE);
        bloqueCodigo = bloque;

        TextView pista = new TextView(this);
        pista.setText("En Power: Ajustes ⚙ › Widget de Android › «Generar código».");
        pista.setTextColor(Color.parseColor("#a1a7c4"));
        pista.setPadding(0, 0, 0, px / 2);

        campo = new EditText(this);
        campo.setHint("Código de 6 letras");
        campo.setTextColor(Color.WHITE);
        campo.setHintTextColor(Color.parseColor("#6b7280"));
        campo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
        campo.setGravity(Gravity.CENTER);
        campo.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        Button conCodigo = boton("Conectar con el código", false);
        conCodigo.setOnClickListener(v -> emparejarConCodigo());

        bloque.addView(pista);
        bloque.addView(campo);
        bloque.addView(conCodigo);

        caja.addView(titulo);
        caja.addView(intro);
        caja.addView(numeroLbl);
        caja.addView(numeroVista);
        caja.addView(conectar);
        caja.addView(mensaje);
        caja.addView(usarCodigo);
        caja.addView(bloque);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#10122a"));
        scroll.setFillViewport(true);
        scroll.addView(caja);
        setContentView(scroll);
    }

    /**
     * Abre Power con el emparejamiento actual y lo marca como pedido.
     */
    private void abrirPower() {
        // Si el id ha caducado, se avisa del número nuevo en vez de abrir.
        String viejo = emparejamiento;
        // If the id expired while the screen sat open, the user would confirm a number that no
        // longer matches, so the new number is shown and nothing is opened.
        idVigente(false);
        if (!emparejamiento.equals(viejo)) {
            mensaje.setText("Tu número ha cambiado: ahora es el "
                    + numero(emparejamiento) + ". Toca «Conectar».");
            return;
        }

        // The flag and timestamp are saved before launching so the 20-minute lifetime counts from
        // this tap, and so onResume starts polling when the user comes back.
        pedido = true;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean("emparejamiento_pedido", true)
                .putLong("emparejamiento_t", System.currentTimeMillis()).apply();
        mensaje.setText("Abriendo Power… Toca allí el " + numero(emparejamiento)
                + " y vuelve aquí: se conectará solo.");

        // The pairing id travels as the "p" parameter of the web page's fragment route;
        // PowerLauncher receives it as a VIEW intent in a new task.
        Intent ir = new Intent(this, PowerLauncher.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(BASE + "/#/widget-conectar?p=" + emparejamiento))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Polling is not started here; it starts in onResume once this screen is visible again.
        try {
            startActivity(ir);
        } catch (Throwable e) {
            mensaje.setText("No se pudo abrir Power. Usa el código de abajo.");
            bloqueCodigo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Un identificador nuevo: {@code n2} y veinte letras o cifras al azar.
     */
    private static String nuevoId() {
        // SecureRandom, because the id alone is enough to collect the key from the server.
        SecureRandom al = new SecureRandom();
        final String letras = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder("n2");
        // 20 characters drawn from 36 symbols, giving ids 22 characters long with the prefix that
        // idVigente checks.
        for (int i = 0; i < 20; i++) {
            s.append(letras.charAt(al.nextInt(letras.length())));
        }
        return s.toString();
    }

    /**
     * Pregunta a Power, cada dos segundos, si ya ha entregado la llave del
     * emparejamiento pedido.
     */
    private void sondear() {
        // Sólo se consulta un emparejamiento ya pedido.
        if (emparejamiento == null || !pedido) {
            return;
        }
        // Un solo sondeo a la vez.
        if (sondeando) {
            return;
        }
        sondeando = true;
        // Incrementing before capturing makes any earlier loop stale immediately.
        final int turno = ++sondeo;
        // Capturado aquí: el número puede cambiar mientras llega la respuesta.
        final String suyo = emparejamiento;
        // The application context outlives this activity, so the worker can still store a key
        // after the screen is gone.
        final Context app = getApplicationContext();

        mensaje.setText("Esperando a que Power entregue la llave…");

        // At most 60 rounds with two-second pauses between them; each request can also wait up to
        // 8 seconds to connect and 8 to read.
        new Thread(() -> {
            // Hasta 60 intentos, dos segundos entre uno y otro.
            for (int i = 0; i < 60; i++) {
                // Checked before each request, so pausing or connecting stops the loop within one
                // round.
                if (sondeo != turno) {
                    return;
                }
                // Polls with the captured id, not the field, so a replaced id is never queried by
                // an old loop.
                String r = pedirLlave(suyo);
                if (ANULADO.equals(r) || USADO.equals(r)) {
                    // Este emparejamiento ya no va a dar llave.
                    boolean anulado = ANULADO.equals(r);
                    runOnUiThread(() -> {
                        // Only the loop that still owns the counter clears the busy flag; a stale
                        // loop must not let a second one start while a newer one runs.
                        if (sondeo == turno) {
                            sondeando = false;
                        }
                        // Nothing is shown if the screen is closing or the id this loop polled has
                        // since been replaced.
                        if (isFinishing() || !suyo.equals(emparejamiento)) {
                            return;
                        }
                        // anulado is true for 410: the pairing was cancelled, so a fresh id is
                        // forced and the user is asked to tap again.
                        if (anulado) {
                            idVigente(true);
                            mensaje.setText("En Power se tocó otro número, así "
                                    + "que esa conexión se ha anulado. Tu número "
                                    + "nuevo es el " + numero(emparejamiento)
                                    + ": toca «Conectar» otra vez.");
                        } else if (token(PowerWidgetConfig.this, INVALID) != null) {
                            // On 409 the pairing was already used; if a key is present the
                            // connection counts as made.
                            conectada(); // ya había llave
                        } else {
                            // Used with no key stored: the pairing cannot finish, so it is
                            // replaced like a cancelled one.
                            idVigente(true);
                            mensaje.setText("Esa conexión se cortó a medias. "
                                    + "Tu número nuevo es el " + numero(
                                            emparejamiento)
                                    + ": toca «Conectar» otra vez.");
                        }
                    });
                    return;
                }
                if (r != null) {
                    // Stored on the worker thread because guardarLlave blocks on commit, and
                    // before conectada so the key exists when the screen closes.
                    guardarLlave(app, r);
                    runOnUiThread(this::conectada);
                    return;
                }
                // An interrupt ends the loop without clearing sondeando.
                try {
                    Thread.sleep(2_000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            runOnUiThread(() -> {
                // The time-out message appears only if no newer loop or connection took over
                // meanwhile.
                if (sondeo == turno) {
                    sondeando = false;
                    if (!isFinishing()) {
                        mensaje.setText("Power no ha entregado la llave."
                                + " Vuelve a tocar «Conectar» o usa el código.");
                    }
                }
            });
        }).start();
    }

    /**
     * @return la llave, null si Power no la tiene todavía, o {@link #ANULADO}
     *         (410) / {@link #USADO} (409) si el emparejamiento ya no vale.
     */
    private String pedirLlave(String id) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    BASE + "/api/widget/recoger?p=" + Uri.encode(id))
                    .openConnection();
            c.setConnectTimeout(8_000);
            c.setReadTimeout(8_000);
            // Each status is checked in turn; anything other than 410, 409 or 200 means "not yet"
            // and the loop simply asks again.
            if (c.getResponseCode() == HttpURLConnection.HTTP_GONE) {
                return ANULADO;
            }
            if (c.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
                return USADO;
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder s = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), "UTF-8"))) {
                String linea;
                while ((linea = r.readLine()) != null) {
                    s.append(linea);
                }
            }
            // A missing or short "token" field counts as no key: only strings longer than 20
            // characters are accepted.
            String llave = new JSONObject(s.toString()).optString("token", null);
            return llave != null && llave.length() > 20 ? llave : null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** Camino de respaldo: el código de 6 letras. */
    private void emparejarConCodigo() {
        // Trimmed and upper-cased to match the code shown by the server; anything under four
        // characters is rejected locally without a request.
        final String codigo = campo.getText().toString().trim().toUpperCase();
        if (codigo.length() < 4) {
            mensaje.setText("Escribe el código que te da Power en Ajustes.");
            return;
        }
        mensaje.setText("Conectando…");

        // The request runs off the UI thread; only the final message or conectada goes back to it.
        new Thread(() -> {
            HttpURLConnection c = null;
            String llave = null;
            String aviso = null;
            try {
                c = (HttpURLConnection) new URL(BASE + "/api/widget/emparejar")
                        .openConnection();
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                c.setConnectTimeout(12_000);
                c.setReadTimeout(12_000);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(new JSONObject().put("codigo", codigo)
                            .toString().getBytes("UTF-8"));
                }

                // Below 300 the body is read from the input stream, otherwise from the error
                // stream, so the server's "detail" text can be shown.
                int codigoHttp = c.getResponseCode();
                StringBuilder s = new StringBuilder();
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        codigoHttp < 300 ? c.getInputStream() : c.getErrorStream(),
                        "UTF-8"))) {
                    String linea;
                    while ((linea = r.readLine()) != null) {
                        s.append(linea);
                    }
                }

                // A body that is not JSON throws and ends in the no-connection message below, like
                // a network failure.
                JSONObject json = new JSONObject(s.toString());
                if (codigoHttp < 300) {
                    llave = json.optString("token", null);
                } else {
                    // A JSON error body without "detail" falls back to a generic message.
                    aviso = json.optString("detail", "No se pudo conectar");
                }
            } catch (Throwable e) {
                aviso = "Sin conexión con Power. ¿Está encendido el PC del servidor?";
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }

            final String llaveFinal = llave;
            final String avisoFinal = aviso;
            // Storing happens on this worker thread, before the UI callback, for the same reason
            // as in sondear.
            if (llaveFinal != null) {
                guardarLlave(getApplicationContext(), llaveFinal);
            }
            runOnUiThread(() -> {
                if (llaveFinal != null) {
                    conectada();
                } else {
                    mensaje.setText(avisoFinal);
                }
            });
        }).start();
    }

    /**
     * Guarda la llave como general, borra el emparejamiento y las llaves por
     * widget, y avisa al widget y al envío de dictados.
     */
    static void guardarLlave(Context ctx, String llave) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        // Clearing the pairing keys makes esSuConexion false afterwards and gives the next visit
        // to this screen a new id; "pendiente" is dropped because setup is finished.
        SharedPreferences.Editor e = p.edit()
                .putString("token", llave)
                .remove("pendiente")
                .remove("emparejamiento") // ha servido, ya no hay nada que recoger
                .remove("emparejamiento_t")
                .remove("emparejamiento_pedido")
                .remove("auto_par").remove("auto_par_t");
        // Per-widget keys are removed so token() falls back to this new general key for every
        // widget.
        for (String clave : p.getAll().keySet()) {
            if (clave.startsWith("token_")) {
                e.remove(clave);
            }
        }
        // commit(), no apply(): la llave queda escrita antes de seguir.
        e.commit();

        // getAppWidgetIds lists the placed widgets, which is needed to tell their list views to
        // reload.
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(ctx, PowerWidget.class));
        // The broadcast goes to PowerWidget explicitly, so only that receiver gets it.
        ctx.sendBroadcast(new Intent(ctx, PowerWidget.class)
                .setAction("com.daltatra.power.ACTUALIZAR_WIDGET"));
        if (ids.length > 0) {
            // notifyAppWidgetViewDataChanged makes the collection's factory run onDataSetChanged
            // again with the new key.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_lista);
        }

        // Called last, after the synchronous commit, so the key is already stored when the
        // dictation sending is scheduled.
        Dictados.programarEnvio(ctx);
    }

    private void conectada() {
        // Also sets sondeando false, so a later onResume could poll again if the screen were still
        // open.
        sondeo++; // ya tienes la llave: que no dispare nada más
        sondeando = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // RESULT_OK with the id confirms placement of a new widget; without an id the earlier
        // RESULT_CANCELED from onCreate stays.
        if (widgetId != INVALID) {
            setResult(RESULT_OK,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }
        Toast.makeText(this, "App conectada ✓", Toast.LENGTH_LONG).show();
        // Closing is the last step; any still-running worker sees a changed counter and exits.
        finish();
    }
}
