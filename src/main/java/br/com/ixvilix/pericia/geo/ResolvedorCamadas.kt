package br.com.ixvilix.pericia.geo

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections

/**
 * Camadas renomeadas pelo IDE-SISEMA: resolve sozinho.
 *
 * Quando o IDE-SISEMA renomeia uma camada, o catálogo aponta para o nome
 * antigo e toda consulta WFS volta vazia. O app testa candidatos e grava o
 * reparo.
 *
 * Ordem de resolução:
 *  1. cache de reparos (SharedPreferences), aplicado em [iniciar];
 *  2. XML de METADADOS do IDE por UUID (o nome novo aparece nos links
 *     WFS/WMS da camada);
 *  3. GetCapabilities do GeoServer + similaridade de nome (mesmo número de
 *     série IDE_xxxx + mesmo sufixo de tipo).
 *
 * Só troca o nome se o candidato EXISTIR de verdade no GeoServer.
 */
object ResolvedorCamadas {

    /** Registros do GeoNetwork do IDE-Sisema; uma execução local aponta para outro servidor. */
    @Volatile
    var GEONETWORK = "https://idesisema.meioambiente.mg.gov.br/geonetwork/srv/api/records/"
    private const val PREFS = "camadas_renomeadas"

    private val tentadas: MutableSet<String> = Collections.synchronizedSet(HashSet())
    @Volatile private var prefs: SharedPreferences? = null

    /**
     * Aplica todos os reparos já descobertos antes.
     * Só renomeia se o nome ANTIGO ainda bater — rodar duas vezes é seguro.
     */
    fun iniciar(contexto: Context) {
        val p = contexto.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        p.all.forEach { (tabela, valor) ->
            val partes = (valor as? String)?.split('|') ?: return@forEach
            if (partes.size != 2) return@forEach
            val (antigo, novo) = partes
            val c = CatalogoCamadas.porTabela(tabela) ?: return@forEach
            if (c.tecnico == antigo) CatalogoCamadas.renomear(tabela, novo)
        }
    }

    /**
     * Tenta achar o nome NOVO de uma camada cujo nome antigo falhou. Faz
     * acesso à rede: chame numa thread de fundo. Devolve o nome novo (já
     * renomeado e gravado em cache) ou null se não achou candidato que
     * exista de verdade.
     */
    fun resolver(camada: CatalogoCamadas.Camada): String? {
        // add returns false when the table is already in the set, so each table gets one attempt
        // per session, even a failed one. Marking it before any network call keeps concurrent
        // calls for the same table from both running.
        if (!tentadas.add(camada.tabela)) return null   // já tentei nesta sessão
        val candidatos = mutableListOf<String>()
        camada.uuid?.let { uuid ->
            runCatching { candidatos += nomesNoMetadado(baixar(GEONETWORK + uuid + "/formatters/xml")) }
        }
        // The capabilities fallback runs only when there is no UUID, the metadata download failed,
        // or it cited no names.
        if (candidatos.isEmpty()) {
            runCatching {
                candidatos += parecidos(
                    camada.tecnico,
                    nomesNoCapabilities(baixar("${ConsultaOnline.WFS}?service=WFS&version=2.0.0&request=GetCapabilities"))
                )
            }
        }
        // Each candidate costs one GetFeature request, made in order until one exists.
        val escolhido = candidatos.distinct()
            .firstOrNull { it != camada.tecnico && existe(it) }
            ?: return null
        CatalogoCamadas.renomear(camada.tabela, escolhido)
        // The value is stored as "old|new", the format iniciar splits. If iniciar never ran, prefs
        // is null and the rename lasts only in memory.
        prefs?.edit()?.putString(camada.tabela, "${camada.tecnico}|$escolhido")?.apply()
        return escolhido
    }

    // ---- parsing (funções puras) ----

    /**
     * Nomes de camada citados nos links do XML de metadados: primeiro os
     * WFS (typeName/typeNames), depois os WMS (layers), sem repetição.
     */
    internal fun nomesNoMetadado(xml: String): List<String> {
        val re = Regex("(?i)(typeNames?|layers)=(IDE(?:%3A|:)[A-Za-z0-9_]+)")
        // Links inside XML carry "&amp;", which must be unescaped before the parameters can match.
        val achados = re.findAll(xml.replace("&amp;", "&")).map { m ->
            Pair(m.groupValues[1].lowercase().startsWith("typename"),
                 m.groupValues[2].replace("%3A", ":").replace("%3a", ":"))
        }.toList()
        // WFS names come before WMS names; distinct keeps the first occurrence, so a name found in
        // both counts as WFS.
        return (achados.filter { it.first } + achados.filter { !it.first }).map { it.second }.distinct()
    }

    /** Todos os `<Name>` de camada do GetCapabilities do GeoServer. */
    internal fun nomesNoCapabilities(xml: String): List<String> =
        Regex("<(?:wfs:)?Name>(IDE:[^<]+)</(?:wfs:)?Name>").findAll(xml).map { it.groupValues[1] }.toList()

    /**
     * CONSERVADOR: aceita só nomes com o mesmo NÚMERO DE SÉRIE
     * (IDE:ide_xxxx_) e, se houver, o mesmo sufixo de tipo. Sem match do
     * número de série, não passa mesmo que o nome seja "parecido".
     */
    internal fun parecidos(tecnico: String, nomes: List<String>): List<String> {
        // For example, "IDE:ide_1234_rios_lin" gives codigo "ide_1234_" and tipo "lin". Without a
        // series number, nothing is accepted.
        val codigo = Regex("^IDE:(ide_\\d{3,5}_)").find(tecnico)?.groupValues?.get(1) ?: return emptyList()
        // If there is no known suffix, tipo is null and any suffix passes.
        val tipo = Regex("_(pol|lin|pto|pnt|ponto|linha)$").find(tecnico)?.groupValues?.get(1)
        val achados = nomes.filter {
            it.startsWith("IDE:$codigo") && (tipo == null || it.endsWith("_$tipo")) && it != tecnico
        }
        // Se mais de um candidato sobrou, é ambíguo → melhor não arriscar.
        return if (achados.size == 1) achados else emptyList()
    }

    // ---- rede ----

    /** Só deixa trocar se o candidato EXISTE (GetFeature resultType=hits). */
    private fun existe(tecnico: String): Boolean = runCatching {
        val url = "${ConsultaOnline.WFS}?service=WFS&version=2.0.0&request=GetFeature&typeNames=" +
                URLEncoder.encode(tecnico, "UTF-8") + "&resultType=hits"
        val r = ConsultaOnline.pedirWfs(url)
        // Any exception, or a response without numberMatched, counts as missing.
        r is ConsultaOnline.RespostaWfs.Ok && r.texto.contains("numberMatched")
    }.getOrDefault(false)

    @Throws(IOException::class)
    private fun baixar(url: String): String {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = 10_000
        con.readTimeout = 30_000
        con.setRequestProperty("Accept", "application/xml")
        return con.inputStream.use { it.bufferedReader(Charsets.UTF_8).readText() }
    }
}
