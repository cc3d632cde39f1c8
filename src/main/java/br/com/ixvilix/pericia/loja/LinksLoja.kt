package br.com.ixvilix.pericia.loja

/**
 * URLs públicas e identificador de pacote do app, em um só lugar.
 */
object LinksLoja {
    /**
     * Both Play links embed this id, so changing it changes which store listing they open.
     */
    const val ID_PACOTE = "inteligenciaambiental.ia"

    // market:// abre a Play Store; a variante https abre a página da loja na web.
    const val PLAY_APP = "market://details?id=$ID_PACOTE"
    const val PLAY_WEB = "https://play.google.com/store/apps/details?id=$ID_PACOTE"

    const val AJUDA = "https://www.pericia-app.example/chao-geo-mg"
    const val PRIVACIDADE = "https://www.pericia-app.example/privacidade-chao-geo-mg"
    const val SITE = "https://www.pericia-app.example"
}
