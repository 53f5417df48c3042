package br.com.belvivio.player;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_player = 2131558429;
        public static int activity_pairing = 2131558428;
    }

    public static final class id {
        private id() {}
        public static int playerView = 2131362075;
        public static int fallback = 2131361996;
        public static int txtFallback = 2131362168;
        public static int grupoPareamento = 2131362011;
        public static int txtCodigo = 2131362167;
        public static int imgFallback = 2131362025;
        public static int txtInstrucao = 2131362169;
        public static int editServidor = 2131361938;
        public static int btnSalvarServidor = 2131361887;
        public static int painelServidor = 2131362068;
        public static int blocoCentral = 2131361881;
        public static int imgLogo = 2131362026;
        public static int grupoWizard = 2131362012;
        public static int editWizardUrl = 2131361939;
        public static int txtWizardStatus = 2131362170;
        public static int btnWizardConectar = 2131361888;
        public static int imageView = 2131362024;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int pareamento_aguardando = 2131755097;
        public static int pareamento_conectando = 2131755098;
        public static int pareamento_instrucao = 2131755100;
        public static int pareamento_erro_servidor = 2131755099;
        public static int servidor_url_rotulo = 2131755103;
        public static int servidor_salvar = 2131755102;
        public static int wizard_titulo = 2131755108;
        public static int wizard_instrucao = 2131755106;
        public static int wizard_conectar = 2131755105;
        public static int wizard_testando = 2131755107;
        public static int autostart_descricao = 2131755037;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelviVio = 2131820847;
    }

    public static final class color {
        private color() {}
        public static int preto = 2131099728;
        public static int branco = 2131099681;
        public static int cinza = 2131099692;
        public static int cor_primaria = 2131099694;
        public static int cor_secundaria = 2131099695;
        public static int cor_destaque = 2131099693;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo = 2131230896;
        public static int banner = 2131230799;
        public static int ic_launcher = 2131230895;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131951617;
        public static int autostart_accessibility = 2131951616;
    }
}
