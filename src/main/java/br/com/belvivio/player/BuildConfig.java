package br.com.belvivio.player;

public final class BuildConfig {
    public static final boolean VERSAO_LOJA = false;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.belvivio.player";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direto";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.5.3";
    /** URL padrão do servidor; vazia neste flavor. */
    public static final String DEFAULT_SERVER_URL = "";
}
