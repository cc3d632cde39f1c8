package br.com.ixvilix.pericia.ferramentas

/**
 * O que uma etapa precisa para funcionar.
 */
enum class Recurso(val descricao: String) {
    CAMERA("câmera"),
    GNSS("localização"),
    /**
     * descricao is lowercase Portuguese display text; identify a resource by its constant.
     */
    REDE("conexão"),
    PACOTE_CAMADAS("pacote de camadas instalado"),
}
