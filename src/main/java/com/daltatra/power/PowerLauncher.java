/*
 * The app's launcher. It opens the server's web app at the address in the intent's data, or at the
 * site's start page when there is none, with a plain VIEW intent to the browser, and closes. The
 * setup screen and the widget's rows and title open the server's pages through it.
 */
package com.daltatra.power;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Abre Power en el navegador.
 */
public class PowerLauncher extends Activity {

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        Uri destino = getIntent().getData();
        startActivity(new Intent(Intent.ACTION_VIEW,
                destino != null ? destino : Uri.parse("https://servidor.example/"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
}
