package br.com.ixvilix.pericia.enquadramento.norma

/** Um Raio-X guardado: a atividade, quando foi feito, o semáforo e as respostas. */
data class RaioXGuardado(
    val codigo: String?,
    val quando: Long,
    val semaforo: Semaforo,
    val respostas: Map<String, Resposta>,
)
