package br.com.ixvilix.pericia;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notificacao = 2131165305;
        public static int widget_botao = 2131165338;
        public static int widget_fundo = 2131165339;
    }

    public static final class layout {
        private layout() {}
        public static int widget_acoes = 2131427370;
    }

    public static final class id {
        private id() {}
        public static int widget_fotografar = 2131230927;
        public static int widget_raiz = 2131230928;
        public static int widget_registro = 2131230929;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623966;
        public static int atalho_camera_curto = 2131623967;
        public static int atalho_camera_longo = 2131623968;
        public static int atalho_registro_curto = 2131623969;
        public static int atalho_registro_longo = 2131623970;
        public static int widget_descricao = 2131624122;
        public static int widget_fotografar = 2131624123;
        public static int widget_marcar_ponto = 2131624124;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;
        public static int shortcuts = 2131820546;
        public static int widget_acoes_info = 2131820547;
    }

    public static final class raw {
        private raw() {}
        public static int letsencrypt_int_ye1 = 2131558400;
        public static int letsencrypt_int_ye2 = 2131558401;
        public static int letsencrypt_int_ye3 = 2131558402;
        public static int letsencrypt_int_yr1 = 2131558403;
        public static int letsencrypt_int_yr2 = 2131558404;
        public static int letsencrypt_int_yr3 = 2131558405;
        public static int letsencrypt_isrg_root_x2 = 2131558406;
        public static int letsencrypt_isrgrootx1 = 2131558407;
        public static int letsencrypt_root_ye = 2131558408;
        public static int letsencrypt_root_yr = 2131558409;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
        public static int ic_launcher_round = 2131492868;
    }

    public static final class style {
        private style() {}
        public static int Theme_PericiaCampo = 2131689743;
    }
}
