package com.daltatra.power;

/**
 * Identificadores de los recursos de la app.
 *
 * ¡No renombrar recursos sin actualizar esta clase!
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int fila = 0x7f080059;
        public static int fila_hora = 0x7f08005a;
        public static int fila_raya = 0x7f08005b;
        public static int fila_seccion = 0x7f08005c;
        public static int fila_titulo = 0x7f08005d;
        public static int widget_lista = 0x7f0800bf;
        public static int widget_recargar = 0x7f0800c0;
        public static int widget_titulo = 0x7f0800c1;
        public static int widget_vacio = 0x7f0800c2;
        public static int widget_voz = 0x7f0800c3;
    }

    public static final class layout {
        private layout() {}
        public static int widget_fila = 0x7f0b002b;
        public static int widget_power = 0x7f0b002c;
    }

    public static final class xml {
        private xml() {}
        public static int power_widget_info = 0x7f100001;
        public static int reglas_copias = 0x7f100002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001d;
        public static int asset_statements = 0x7f0d001e;
        public static int widget_descripcion = 0x7f0d0035;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 0x7f05002f;
        public static int ic_launcher_background = 0x7f05003a;
        public static int navigationColor = 0x7f050047;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_voz = 0x7f0c0003;
    }
}
