/*
 * Checks a latitude/longitude point against GeoJSON polygon layers and reports which automatic
 * locational criteria and restriction factors it falls in. Layers are read from the installed
 * package in `filesDir/camadas` when its `versao.txt` exists, and otherwise from the app assets;
 * `instalar` replaces that package from a zip. `detectar` loads each layer at most once per call
 * and records layers that are missing or fail to parse. It uses `aceita` to apply each item's
 * attribute filter to the features the point touches.
 */
package br.com.ixvilix.pericia.enquadramento.geo

import android.content.Context
import android.net.Uri
import br.com.ixvilix.pericia.enquadramento.norma.CriterioLocacional
import br.com.ixvilix.pericia.enquadramento.norma.FatorRestricao
import br.com.ixvilix.pericia.enquadramento.norma.FiltroAtributo
import br.com.ixvilix.pericia.enquadramento.norma.semAcento
import br.com.ixvilix.pericia.geo.GeoJson
import br.com.ixvilix.pericia.geo.dentroDoPoligono
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Confere um ponto contra as camadas dos critérios locacionais (Tabela 4) e dos fatores de
 * restrição (Tabela 5). Cada camada é um GeoJSON `<camada>.geojson` com um `versao.txt` ao lado:
 * no pacote instalado (`filesDir/camadas`, de um zip escolhido pelo usuário) ou, sem pacote, na
 * base do app (`assets/camadas`).
 */
object DeteccaoLocacional {

    /**
     * The same name is used for the installed folder, the staging folder `camadas.novo`, and the
     * asset path.
     */
    private const val PASTA = "camadas"
    private val fabrica = GeometryFactory()

    /** Um item que o ponto toca mas cuja categoria a camada não informa. */
    data class AConferir(val id: String, val texto: String)

    /**
     * Result of `detectar`: `criterios` and `fatores` hold item ids, and every list in it is
     * deduplicated.
     */
    data class Incidencia(
        val versaoPacote: String,
        val criterios: Set<String>,
        val fatores: Set<String>,
        val camadasNaoInstaladas: List<String>,
        val camadasComFalha: List<String>,
        val aConferir: List<AConferir>,
    )

    private fun pacote(contexto: Context) = File(contexto.filesDir, PASTA)

    /**
     * A `versao.txt` file marks the package as installed, and `detectar` reads only from this
     * folder when it is true.
     */
    fun pacoteInstalado(contexto: Context): Boolean = File(pacote(contexto), "versao.txt").exists()

    /** Instala o pacote de camadas: um zip com os `.geojson` e o `versao.txt`. Devolve a versão. */
    fun instalar(contexto: Context, uri: Uri): String {
        // The staging folder is emptied first so files left by an earlier failed install do not
        // get in.
        val novo = File(contexto.filesDir, "$PASTA.novo").apply { deleteRecursively(); mkdirs() }
        val entrada = contexto.contentResolver.openInputStream(uri) ?: error("não consegui abrir o arquivo")
        ZipInputStream(entrada).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { e ->
                val nome = e.name.substringAfterLast('/')
                // Entry paths are reduced to the file name, so entries with the same name in
                // different zip folders overwrite each other, and the last one wins. All other
                // files are skipped.
                if (nome == "versao.txt" || nome.endsWith(".geojson")) File(novo, nome).outputStream().use { zip.copyTo(it) }
            }
        }
        // Without `versao.txt` the staging folder is removed and an error is thrown, so the
        // package already installed is left as it was.
        val versao = File(novo, "versao.txt").takeIf { it.exists() }?.readText()?.trim()
            ?: run { novo.deleteRecursively(); error("o pacote não traz versao.txt") }
        // The old package is deleted before the staged folder is renamed into its place.
        pacote(contexto).deleteRecursively()
        novo.renameTo(pacote(contexto))
        return versao
    }

    fun detectar(
        contexto: Context,
        lat: Double,
        lon: Double,
        criterios: List<CriterioLocacional>,
        fatores: List<FatorRestricao>,
    ): Incidencia {
        val instalado = pacoteInstalado(contexto)
        // Any read failure gives null, which `feicoes` counts as a missing layer.
        fun abrir(nome: String): String? = runCatching {
            if (instalado) File(pacote(contexto), nome).readText()
            else contexto.assets.open("$PASTA/$nome").bufferedReader().use { it.readText() }
        }.getOrNull()

        val versao = abrir("versao.txt")?.trim() ?: "—"
        // JTS takes x as longitude and y as latitude.
        val ponto = fabrica.createPoint(Coordinate(lon, lat))
        val ausentes = mutableListOf<String>()
        val falhas = mutableListOf<String>()
        // Null entries are cached too, so a missing or broken layer shared by several items is
        // read and reported only once.
        val cache = HashMap<String, List<Pair<Geometry, Map<String, String>>>?>()
        fun feicoes(camada: String) = cache.getOrPut(camada) {
            val texto = abrir("$camada.geojson") ?: return@getOrPut null.also { ausentes += camada }
            runCatching { GeoJson.paraFeicoes(JSONObject(texto)) }.getOrElse { falhas += camada; null }
        }

        val aConferir = mutableListOf<AConferir>()
        // Sim, não, ou null quando o ponto cai na camada sem o atributo que o filtro pede.
        fun incide(id: String, texto: String, camadas: List<String>, filtro: FiltroAtributo?): Boolean {
            var semAtributo = false
            val sim = camadas.any { c ->
                (feicoes(c) ?: return@any false).any { (g, atributos) ->
                    dentroDoPoligono(g, ponto) && when (val r = if (filtro == null) true else aceita(filtro, atributos)) {
                        null -> { semAtributo = true; false }
                        else -> r
                    }
                }
            }
            // Only a failed match is queued. For example, if the point lies in two features and
            // one lacks the attribute but the other is accepted, `sim` is true and nothing is
            // added.
            if (!sim && semAtributo) aConferir += AConferir(id, texto)
            return sim
        }

        // Manual items and items with no layers are never tested, so their layers are never
        // loaded.
        val cs = criterios.filter { it.automatico && it.camadas.isNotEmpty() && incide(it.id, it.texto, it.camadas, it.filtro) }
        val fs = fatores.filter { it.automatico && it.camadas.isNotEmpty() && incide(it.id, it.texto, it.camadas, it.filtro) }
        return Incidencia(
            versaoPacote = if (instalado) versao else "$versao (base do app)",
            criterios = cs.map { it.id }.toSet(),
            fatores = fs.map { it.id }.toSet(),
            camadasNaoInstaladas = ausentes.distinct(),
            camadasComFalha = falhas.distinct(),
            aConferir = aConferir.distinctBy { it.id },
        )
    }

    /** Aplica o filtro aos atributos da feição; null quando nenhum campo do filtro existe nela. */
    internal fun aceita(f: FiltroAtributo, atributos: Map<String, String>): Boolean? {
        // Field lookup runs in order: first a key equal to one of `campos`, ignoring case; then
        // the first key whose accent-stripped name contains one of `camposNome`. If neither
        // matches, the result is null.
        val campo = atributos.keys.firstOrNull { k -> f.campos.any { it.equals(k, ignoreCase = true) } }
            ?: atributos.keys.firstOrNull { k -> f.camposNome.any { semAcento(k).contains(semAcento(it)) } }
            ?: return null
        val v = semAcento(atributos.getValue(campo))
        // An empty value or the literal text "null" counts as a missing attribute, not as a
        // rejection.
        if (v.isEmpty() || v == "null") return null
        // A non-empty `contem` needs at least one of its entries in the value; the exclusion lists
        // are checked only after that.
        if (f.contem.isNotEmpty() && f.contem.none { v.contains(semAcento(it)) }) return false
        if (f.naoContem.any { v.contains(semAcento(it)) }) return false
        if (f.naoIgual.any { v == semAcento(it) }) return false
        if (f.naoComeca.any { v.startsWith(semAcento(it)) }) return false
        return true
    }
}
