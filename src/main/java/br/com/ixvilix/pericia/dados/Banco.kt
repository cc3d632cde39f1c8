/*
 * Stores every entity in a hand-written SQLite database. Each entity has a write path that maps
 * fields to contentValuesOf and goes through inserir, atualizar or excluir by id. Each also has a
 * read path: consultar runs a query and hands every row to a mapping lambda built on the Cursor
 * helpers at the end. Booleans are stored as 0/1, enums by name and sets as comma-joined names.
 * Writes that touch two tables run inside emTransacao so they succeed or fail together.
 */
package br.com.ixvilix.pericia.dados

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf
import br.com.ixvilix.pericia.florestal.ArvoreInventario
import br.com.ixvilix.pericia.florestal.EstagioSucessional
import br.com.ixvilix.pericia.florestal.ParcelaInventario
import br.com.ixvilix.pericia.florestal.SessaoInventario
import br.com.ixvilix.pericia.florestal.TipoFloresta

/**
 * Banco local do aplicativo: SQLite escrito à mão (as anotações Room das entidades ficam como
 * documentação do esquema; não há geração de código). Uma tabela por entidade, colunas com os
 * nomes dos campos. WAL ligado e chaves estrangeiras ativas (condicionante → empreendimento,
 * ON DELETE SET NULL).
 *
 * Todas as chamadas são SÍNCRONAS: quem chama roda fora da thread principal. Fora do view
 * model o banco é aberto e fechado a cada uso ([close]).
 */
class Banco(context: Context) : SQLiteOpenHelper(context.applicationContext, NOME_ARQUIVO, null, VERSAO) {

    /**
     * NOME_ARQUIVO and VERSAO are what SQLiteOpenHelper uses to find and create the file.
     */
    companion object {
        /**
         * Nome do arquivo do banco, em `context.getDatabasePath(NOME_ARQUIVO)`. O backup copia esse
         * arquivo depois de [checkpoint], que esvazia o `-wal` (os arquivos `-wal`/`-shm` ao lado
         * podem existir e não precisam entrar no backup).
         */
        const val NOME_ARQUIVO = "pericia.db"
        /**
         * The schema version. onCreate builds the whole schema for it.
         */
        private const val VERSAO = 1
    }

    init {
        // Set in init so that WAL is in force before the first connection opens.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // onConfigure runs on every open, before onCreate. Foreign-key enforcement is a
        // per-connection setting in SQLite, so it has to be set on each open.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The same id column is used in every table. AUTOINCREMENT keeps ids of deleted rows from
        // being reused.
        val id = "id INTEGER PRIMARY KEY AUTOINCREMENT"
        // Statements run in list order, so each index is created after its table. Only the
        // condicionante table declares a REFERENCES clause; the other id columns are plain
        // integers.
        listOf(
            """CREATE TABLE sessao ($id, titulo TEXT NOT NULL, criadaEm INTEGER NOT NULL, fechadaEm INTEGER,
                raizMerkle TEXT, merkleVersao INTEGER NOT NULL, assinaturaSelo TEXT, cadeiaSelo TEXT,
                carimboTempo TEXT, carimboAutoridade TEXT, atividadeCodigo TEXT, atividadeNome TEXT, processo TEXT)""",
            """CREATE TABLE foto ($id, sessaoId INTEGER, arquivoOriginal TEXT NOT NULL, arquivoComLegenda TEXT,
                sha256 TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, precisaoM REAL NOT NULL, altitudeM REAL,
                azimuteGraus REAL, inclinacaoGraus REAL, instante INTEGER NOT NULL, provedor TEXT,
                simulada INTEGER NOT NULL, declinacaoGraus REAL, idadeFixSegundos INTEGER, endereco TEXT,
                tipoOcorrencia TEXT, observacao TEXT)""",
            "CREATE INDEX idx_foto_sessao ON foto (sessaoId)",
            """CREATE TABLE registro_restricao ($id, fotoId INTEGER NOT NULL, camada TEXT NOT NULL,
                fonte TEXT NOT NULL, situacao TEXT NOT NULL, distanciaM REAL NOT NULL, dataExtracao TEXT NOT NULL,
                pacoteVersao TEXT NOT NULL, toleranciaM REAL NOT NULL)""",
            "CREATE INDEX idx_restricao_foto ON registro_restricao (fotoId)",
            """CREATE TABLE ponto_caminhamento ($id, sessaoId INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL,
                precisaoM REAL NOT NULL, instante INTEGER NOT NULL)""",
            "CREATE INDEX idx_caminhamento_sessao ON ponto_caminhamento (sessaoId)",
            """CREATE TABLE audio ($id, sessaoId INTEGER NOT NULL, arquivo TEXT NOT NULL,
                duracaoSegundos INTEGER NOT NULL, instanteInicio INTEGER NOT NULL, sha256 TEXT NOT NULL, transcricao TEXT)""",
            """CREATE TABLE registro_ficha ($id, sessaoId INTEGER NOT NULL, modeloNome TEXT NOT NULL,
                respostasJson TEXT NOT NULL, instante INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL)""",
            """CREATE TABLE ocorrencia ($id, descricao TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL,
                precisaoM REAL, instante INTEGER NOT NULL)""",
            "CREATE TABLE ocorrencia_foto ($id, ocorrenciaId INTEGER NOT NULL, arquivo TEXT NOT NULL, sha256 TEXT NOT NULL)",
            """CREATE TABLE registro_captacao ($id, gpsLat REAL NOT NULL, gpsLon REAL NOT NULL, precisaoM REAL,
                timestamp INTEGER NOT NULL, tipoCaptacao TEXT NOT NULL, vazaoOuVolume REAL, unidade TEXT,
                comBomba INTEGER, fotoArquivo TEXT, hashFoto TEXT, classificacao TEXT, baseLegal TEXT, acumulacaoM3 REAL)""",
            """CREATE TABLE ponto_salvo ($id, nome TEXT NOT NULL, conteudo TEXT, lat REAL NOT NULL, lon REAL NOT NULL,
                precisaoM REAL, timestamp INTEGER NOT NULL)""",
            """CREATE TABLE camada_usuario ($id, nome TEXT NOT NULL, corR INTEGER NOT NULL, corG INTEGER NOT NULL,
                corB INTEGER NOT NULL, geometriaGeoJson TEXT NOT NULL, descricao TEXT, criadoEm INTEGER NOT NULL,
                ativa INTEGER NOT NULL, mostrarRotulos INTEGER NOT NULL)""",
            "CREATE TABLE empreendimento ($id, nome TEXT NOT NULL, criadoEm INTEGER NOT NULL)",
            """CREATE TABLE condicionante ($id, descricao TEXT NOT NULL, formaCumprimento TEXT,
                prazoData INTEGER NOT NULL, criadaEm INTEGER NOT NULL, cumprida INTEGER NOT NULL, fotoArquivo TEXT,
                fotoSha256 TEXT, audioArquivo TEXT, audioDuracaoSegundos INTEGER, audioSha256 TEXT,
                audioTranscricao TEXT, diasAntecedencia INTEGER NOT NULL,
                empreendimentoId INTEGER REFERENCES empreendimento (id) ON DELETE SET NULL)""",
            "CREATE INDEX idx_condicionante_empreendimento ON condicionante (empreendimentoId)",
            """CREATE TABLE documento ($id, nome TEXT NOT NULL, arquivo TEXT NOT NULL, sha256 TEXT NOT NULL,
                paginas INTEGER NOT NULL, paginasOcr INTEGER NOT NULL, textoArquivo TEXT NOT NULL, sessaoId INTEGER,
                importadoEm INTEGER NOT NULL)""",
            """CREATE TABLE sessao_inventario ($id, nome TEXT NOT NULL, areaTotalHa REAL NOT NULL,
                metodoAmostragem TEXT, erroAdmissivelPercent REAL NOT NULL, nivelConfiancaPercent REAL NOT NULL,
                criadaEm INTEGER NOT NULL, tipoFloresta TEXT, fitofisionomia TEXT, estratificacao TEXT,
                alturaDosselM REAL, parametrosQualitativos TEXT NOT NULL, fatorForma REAL, dapMinimoCm REAL,
                volumePelasArvores INTEGER NOT NULL)""",
            """CREATE TABLE parcela_inventario ($id, sessaoId INTEGER NOT NULL, numero INTEGER NOT NULL, lat REAL,
                lon REAL, precisaoM REAL, areaM2 REAL NOT NULL, volumeM3 REAL, instante INTEGER NOT NULL)""",
            """CREATE TABLE arvore_inventario ($id, parcelaId INTEGER NOT NULL, placa TEXT, especie TEXT, capCm REAL,
                dapCm REAL NOT NULL, alturaM REAL, alturaFusteM REAL, morta INTEGER NOT NULL,
                ameacadaOuImune INTEGER NOT NULL, observacao TEXT, instante INTEGER NOT NULL, fotoPlacaCaminho TEXT,
                fotoPlacaSha256 TEXT)""",
            """CREATE TABLE leitura_avulsa ($id, tipo TEXT NOT NULL, resumo TEXT NOT NULL, valor REAL NOT NULL,
                parametro REAL, instante INTEGER NOT NULL)""",
        ).forEach(db::execSQL)
    }

    /**
     * No older schema exists for VERSAO 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, antiga: Int, nova: Int) = Unit

    /** Consolida o WAL no arquivo principal (antes de copiar o banco para o backup). */
    fun checkpoint() {
        writableDatabase.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
    }

    // ---- Vistorias e fotos ----

    fun inserirSessao(s: Sessao): Long = inserir("sessao", valores(s))

    /** Grava título, fechamento e selo da sessão (qtdFotos não é gravado: é contado). */
    fun atualizarSessao(s: Sessao) = atualizar("sessao", valores(s), s.id)

    /** Todas as vistorias, a mais recente primeiro, com [Sessao.qtdFotos] preenchido. */
    fun sessoes(): List<Sessao> = consultar(
        "SELECT s.*, (SELECT count(*) FROM foto f WHERE f.sessaoId = s.id) AS qtdFotos " +
            "FROM sessao s ORDER BY s.criadaEm DESC, s.id DESC",
    ) { c ->
        Sessao(
            id = c.l("id"), titulo = c.s("titulo"), criadaEm = c.l("criadaEm"), fechadaEm = c.lN("fechadaEm"),
            qtdFotos = c.i("qtdFotos"), raizMerkle = c.sN("raizMerkle"), merkleVersao = c.i("merkleVersao"),
            assinaturaSelo = c.sN("assinaturaSelo"), cadeiaSelo = c.sN("cadeiaSelo"),
            carimboTempo = c.sN("carimboTempo"), carimboAutoridade = c.sN("carimboAutoridade"),
            atividadeCodigo = c.sN("atividadeCodigo"), atividadeNome = c.sN("atividadeNome"),
            processo = c.sN("processo"),
        )
    }

    /**
     * valores(f) leaves out id, so SQLite assigns it. insertOrThrow raises SQLException instead of
     * returning −1 on failure.
     */
    fun inserirFoto(f: Foto): Long = inserir("foto", valores(f))

    /**
     * Changes only this column. An unknown id updates zero rows without error.
     */
    fun atualizarLegenda(fotoId: Long, arquivoComLegenda: String) =
        atualizar("foto", contentValuesOf("arquivoComLegenda" to arquivoComLegenda), fotoId)

    /**
     * Called after the row exists. Like the other single-column updates, a missing id is silently
     * ignored.
     */
    fun atualizarEndereco(fotoId: Long, endereco: String) =
        atualizar("foto", contentValuesOf("endereco" to endereco), fotoId)

    /** Liga uma foto avulsa a uma vistoria. */
    fun vincularFotoASessao(fotoId: Long, sessaoId: Long) =
        atualizar("foto", contentValuesOf("sessaoId" to sessaoId), fotoId)

    /** Fotos da vistoria em ordem de captura. */
    fun fotosDaSessao(sessaoId: Long): List<Foto> =
        consultar("SELECT * FROM foto WHERE sessaoId = ? ORDER BY instante, id", sessaoId, ler = ::foto)

    /**
     * Gives null when no row has this id.
     */
    fun fotoPorId(id: Long): Foto? = consultar("SELECT * FROM foto WHERE id = ?", id, ler = ::foto).firstOrNull()

    /** Fotos tiradas sem vistoria aberta. */
    fun fotosAvulsas(): List<Foto> =
        consultar("SELECT * FROM foto WHERE sessaoId IS NULL ORDER BY instante, id", ler = ::foto)

    /**
     * situacao is stored as free text. Legenda.linhasCamadas reads the values "DENTRO" and
     * "NAO_VERIFICADA", and anything else is shown as a distance.
     */
    fun inserirRestricao(r: RegistroRestricao): Long = inserir("registro_restricao", contentValuesOf(
        "fotoId" to r.fotoId, "camada" to r.camada, "fonte" to r.fonte, "situacao" to r.situacao,
        "distanciaM" to r.distanciaM, "dataExtracao" to r.dataExtracao, "pacoteVersao" to r.pacoteVersao,
        "toleranciaM" to r.toleranciaM,
    ))

    /**
     * Ordered by id, which is insertion order. The constructor arguments are positional, so their
     * order must follow the RegistroRestricao parameters.
     */
    fun restricoesDaFoto(fotoId: Long): List<RegistroRestricao> =
        consultar("SELECT * FROM registro_restricao WHERE fotoId = ? ORDER BY id", fotoId) { c ->
            RegistroRestricao(
                c.l("id"), c.l("fotoId"), c.s("camada"), c.s("fonte"), c.s("situacao"), c.d("distanciaM"),
                c.s("dataExtracao"), c.s("pacoteVersao"), c.d("toleranciaM"),
            )
        }

    // ---- Trajeto, áudio e checklist da vistoria ----

    fun inserirPontoCaminhamento(p: PontoCaminhamento): Long = inserir("ponto_caminhamento", contentValuesOf(
        "sessaoId" to p.sessaoId, "lat" to p.lat, "lon" to p.lon, "precisaoM" to p.precisaoM, "instante" to p.instante,
    ))

    /**
     * Ordered by time, with id breaking ties between points recorded in the same millisecond.
     */
    fun pontosCaminhamento(sessaoId: Long): List<PontoCaminhamento> =
        consultar("SELECT * FROM ponto_caminhamento WHERE sessaoId = ? ORDER BY instante, id", sessaoId) { c ->
            PontoCaminhamento(c.l("id"), c.l("sessaoId"), c.d("lat"), c.d("lon"), c.f("precisaoM"), c.l("instante"))
        }

    /**
     * transcricao may be null; contentValuesOf stores it as NULL.
     */
    fun inserirAudio(a: AudioGravado): Long = inserir("audio", contentValuesOf(
        "sessaoId" to a.sessaoId, "arquivo" to a.arquivo, "duracaoSegundos" to a.duracaoSegundos,
        "instanteInicio" to a.instanteInicio, "sha256" to a.sha256, "transcricao" to a.transcricao,
    ))

    /**
     * Positional arguments, so their order must follow the AudioGravado constructor.
     */
    fun audiosDaSessao(sessaoId: Long): List<AudioGravado> =
        consultar("SELECT * FROM audio WHERE sessaoId = ? ORDER BY instanteInicio, id", sessaoId) { c ->
            AudioGravado(
                c.l("id"), c.l("sessaoId"), c.s("arquivo"), c.i("duracaoSegundos"), c.l("instanteInicio"),
                c.s("sha256"), c.sN("transcricao"),
            )
        }

    /**
     * Passing null clears the transcription.
     */
    fun atualizarTranscricaoAudio(audioId: Long, transcricao: String?) =
        atualizar("audio", contentValuesOf("transcricao" to transcricao), audioId)

    /**
     * Removes only the row. The audio file at arquivo is not touched here.
     */
    fun excluirAudio(audioId: Long) = excluir("audio", audioId)

    /** Grava o checklist: insere quando [RegistroFicha.id] é 0, senão regrava a linha. Devolve o id. */
    fun salvarRegistroFicha(r: RegistroFicha): Long {
        // The same values serve both insert and update. id is not among them, so it never changes.
        val v = contentValuesOf(
            "sessaoId" to r.sessaoId, "modeloNome" to r.modeloNome, "respostasJson" to r.respostasJson,
            "instante" to r.instante, "lat" to r.lat, "lon" to r.lon,
        )
        // id 0 means not saved yet: the row is inserted and the new id returned. Otherwise the row
        // is updated and the same id returned, even if no row matched it.
        return if (r.id == 0L) inserir("registro_ficha", v) else r.id.also { atualizar("registro_ficha", v, it) }
    }

    /**
     * Every checklist of every session, in time order.
     */
    fun registrosFicha(): List<RegistroFicha> = consultar("SELECT * FROM registro_ficha ORDER BY instante, id") { c ->
        RegistroFicha(c.l("id"), c.l("sessaoId"), c.s("modeloNome"), c.s("respostasJson"), c.l("instante"), c.d("lat"), c.d("lon"))
    }

    // ---- Condicionantes e empreendimentos ----

    fun inserirCondicionante(c: Condicionante): Long = inserir("condicionante", valores(c))

    /**
     * Rewrites every column except id, including empreendimentoId.
     */
    fun atualizarCondicionante(c: Condicionante) = atualizar("condicionante", valores(c), c.id)

    /**
     * Deletes a single row. Nothing references condicionante, so nothing else changes.
     */
    fun excluirCondicionante(id: Long) = excluir("condicionante", id)

    /** Condicionantes pela data do prazo. */
    fun condicionantes(): List<Condicionante> = consultar("SELECT * FROM condicionante ORDER BY prazoData, id") { c ->
        Condicionante(
            id = c.l("id"), descricao = c.s("descricao"), formaCumprimento = c.sN("formaCumprimento"),
            prazoData = c.l("prazoData"), criadaEm = c.l("criadaEm"), cumprida = c.b("cumprida"),
            fotoArquivo = c.sN("fotoArquivo"), fotoSha256 = c.sN("fotoSha256"), audioArquivo = c.sN("audioArquivo"),
            audioDuracaoSegundos = c.iN("audioDuracaoSegundos"), audioSha256 = c.sN("audioSha256"),
            audioTranscricao = c.sN("audioTranscricao"), diasAntecedencia = c.i("diasAntecedencia"),
            empreendimentoId = c.lN("empreendimentoId"),
        )
    }

    /**
     * Returns the new id; condicionantes link to it through empreendimentoId.
     */
    fun inserirEmpreendimento(e: Empreendimento): Long =
        inserir("empreendimento", contentValuesOf("nome" to e.nome, "criadoEm" to e.criadoEm))

    /**
     * Ordered by name, with id as tie-break for equal names.
     */
    fun empreendimentos(): List<Empreendimento> = consultar("SELECT * FROM empreendimento ORDER BY nome, id") { c ->
        Empreendimento(c.l("id"), c.s("nome"), c.l("criadoEm"))
    }

    /**
     * Only the name changes. Linked condicionantes keep pointing at the same id.
     */
    fun renomearEmpreendimento(id: Long, nome: String) = atualizar("empreendimento", contentValuesOf("nome" to nome), id)

    /** Exclui o empreendimento; as condicionantes dele ficam, sem vínculo (ON DELETE SET NULL). */
    fun excluirEmpreendimento(id: Long) = excluir("empreendimento", id)

    // ---- Documentos ----

    fun inserirDocumento(d: Documento): Long = inserir("documento", contentValuesOf(
        "nome" to d.nome, "arquivo" to d.arquivo, "sha256" to d.sha256, "paginas" to d.paginas,
        "paginasOcr" to d.paginasOcr, "textoArquivo" to d.textoArquivo, "sessaoId" to d.sessaoId,
        "importadoEm" to d.importadoEm,
    ))

    /** Documentos, o importado por último primeiro. */
    fun documentos(): List<Documento> = consultar("SELECT * FROM documento ORDER BY importadoEm DESC, id DESC") { c ->
        Documento(
            c.l("id"), c.s("nome"), c.s("arquivo"), c.s("sha256"), c.i("paginas"), c.i("paginasOcr"),
            c.s("textoArquivo"), c.lN("sessaoId"), c.l("importadoEm"),
        )
    }

    /**
     * Removes only the row. The stored file and text file are not touched here.
     */
    fun excluirDocumento(id: Long) = excluir("documento", id)

    // ---- Camadas do usuário ----

    fun inserirCamadaUsuario(c: CamadaUsuario): Long = inserir("camada_usuario", contentValuesOf(
        "nome" to c.nome, "corR" to c.corR, "corG" to c.corG, "corB" to c.corB,
        "geometriaGeoJson" to c.geometriaGeoJson, "descricao" to c.descricao, "criadoEm" to c.criadoEm,
        "ativa" to c.ativa, "mostrarRotulos" to c.mostrarRotulos,
    ))

    /** Camadas na ordem em que foram criadas. */
    fun camadasUsuario(): List<CamadaUsuario> = consultar("SELECT * FROM camada_usuario ORDER BY id") { c ->
        CamadaUsuario(
            c.l("id"), c.s("nome"), c.i("corR"), c.i("corG"), c.i("corB"), c.s("geometriaGeoJson"),
            c.sN("descricao"), c.l("criadoEm"), c.b("ativa"), c.b("mostrarRotulos"),
        )
    }

    /**
     * ContentValues stores the Boolean as 1 or 0. The reader maps it back with b(), where any
     * non-zero value is true.
     */
    fun definirAtivaCamadaUsuario(id: Long, ativa: Boolean) =
        atualizar("camada_usuario", contentValuesOf("ativa" to ativa), id)

    fun definirRotulosCamadaUsuario(id: Long, mostrar: Boolean) =
        atualizar("camada_usuario", contentValuesOf("mostrarRotulos" to mostrar), id)

    /**
     * Deletes just this layer row.
     */
    fun excluirCamadaUsuario(id: Long) = excluir("camada_usuario", id)

    /**
     * Only the name column changes.
     */
    fun renomearCamadaUsuario(id: Long, nome: String) =
        atualizar("camada_usuario", contentValuesOf("nome" to nome), id)

    /**
     * The three channels are updated together in one statement, so a reader never sees a
     * half-changed colour.
     */
    fun definirCorCamadaUsuario(id: Long, r: Int, g: Int, b: Int) =
        atualizar("camada_usuario", contentValuesOf("corR" to r, "corG" to g, "corB" to b), id)

    // ---- Captações, pontos salvos e ocorrências ----

    fun inserirRegistroCaptacao(r: RegistroCaptacao): Long = inserir("registro_captacao", contentValuesOf(
        "gpsLat" to r.gpsLat, "gpsLon" to r.gpsLon, "precisaoM" to r.precisaoM, "timestamp" to r.timestamp,
        "tipoCaptacao" to r.tipoCaptacao, "vazaoOuVolume" to r.vazaoOuVolume, "unidade" to r.unidade,
        "comBomba" to r.comBomba, "fotoArquivo" to r.fotoArquivo, "hashFoto" to r.hashFoto,
        "classificacao" to r.classificacao, "baseLegal" to r.baseLegal, "acumulacaoM3" to r.acumulacaoM3,
    ))

    /** Registros de captação, o mais recente primeiro. */
    fun registrosCaptacao(): List<RegistroCaptacao> =
        consultar("SELECT * FROM registro_captacao ORDER BY timestamp DESC, id DESC") { c ->
            RegistroCaptacao(
                c.l("id"), c.d("gpsLat"), c.d("gpsLon"), c.fN("precisaoM"), c.l("timestamp"), c.s("tipoCaptacao"),
                c.dN("vazaoOuVolume"), c.sN("unidade"), c.bN("comBomba"), c.sN("fotoArquivo"), c.sN("hashFoto"),
                c.sN("classificacao"), c.sN("baseLegal"), c.dN("acumulacaoM3"),
            )
        }

    /**
     * Removes only the row. fotoArquivo is not touched here.
     */
    fun excluirRegistroCaptacao(id: Long) = excluir("registro_captacao", id)

    /**
     * Returns the new id.
     */
    fun salvarPonto(p: PontoSalvo): Long = inserir("ponto_salvo", contentValuesOf(
        "nome" to p.nome, "conteudo" to p.conteudo, "lat" to p.lat, "lon" to p.lon, "precisaoM" to p.precisaoM,
        "timestamp" to p.timestamp,
    ))

    /** Pontos salvos, o mais recente primeiro. */
    fun pontosSalvos(): List<PontoSalvo> = consultar("SELECT * FROM ponto_salvo ORDER BY timestamp DESC, id DESC") { c ->
        PontoSalvo(c.l("id"), c.s("nome"), c.sN("conteudo"), c.d("lat"), c.d("lon"), c.fN("precisaoM"), c.l("timestamp"))
    }

    /**
     * Deletes just this point.
     */
    fun excluirPonto(id: Long) = excluir("ponto_salvo", id)

    /** Grava a ocorrência e as fotos ligadas numa só transação. */
    fun inserirOcorrencia(o: OcorrenciaAmbiental): Long = emTransacao { db ->
        val id = inserir("ocorrencia", contentValuesOf(
            "descricao" to o.descricao, "lat" to o.lat, "lon" to o.lon, "precisaoM" to o.precisaoM,
            "instante" to o.instante,
        ))
        // The photo rows use db directly inside the same transaction. If any insert throws,
        // setTransactionSuccessful is never reached and the occurrence row is rolled back too.
        o.fotos.forEach { v ->
            db.insertOrThrow("ocorrencia_foto", null,
                contentValuesOf("ocorrenciaId" to id, "arquivo" to v.arquivo, "sha256" to v.sha256))
        }
        // The new occurrence id is the transaction's result.
        id
    }

    /** Ocorrências, a mais recente primeiro, cada uma com as suas fotos. */
    fun ocorrencias(): List<OcorrenciaAmbiental> {
        // As ocorrências antes das fotos: uma gravada entre as duas leituras já tem as fotos na segunda.
        val linhas = consultar("SELECT * FROM ocorrencia ORDER BY instante DESC, id DESC") { c ->
            OcorrenciaAmbiental(c.l("id"), c.s("descricao"), c.d("lat"), c.d("lon"), c.fN("precisaoM"), c.l("instante"))
        }
        // One query loads every linked photo, grouped by occurrence id while keeping insertion
        // order within each group, instead of one query per occurrence.
        val fotos = consultar("SELECT * FROM ocorrencia_foto ORDER BY id") { c ->
            c.l("ocorrenciaId") to OcorrenciaAmbiental.Vinculo(c.s("arquivo"), c.s("sha256"))
        }.groupBy({ it.first }, { it.second })
        // Occurrences without photos get an empty list.
        return linhas.map { it.copy(fotos = fotos[it.id].orEmpty()) }
    }

    /**
     * ocorrencia_foto declares no foreign key, so the photo rows are deleted explicitly, in the
     * same transaction as the occurrence.
     */
    fun excluirOcorrencia(id: Long) = emTransacao { db ->
        db.delete("ocorrencia_foto", "ocorrenciaId = ?", arrayOf(id.toString()))
        excluir("ocorrencia", id)
    }

    // ---- Inventário florestal ----

    fun inserirSessaoInventario(s: SessaoInventario): Long = inserir("sessao_inventario", contentValuesOf(
        "nome" to s.nome, "areaTotalHa" to s.areaTotalHa, "metodoAmostragem" to s.metodoAmostragem,
        "erroAdmissivelPercent" to s.erroAdmissivelPercent, "nivelConfiancaPercent" to s.nivelConfiancaPercent,
        "criadaEm" to s.criadaEm, "tipoFloresta" to s.tipoFloresta?.name, "fitofisionomia" to s.fitofisionomia?.name,
        "estratificacao" to s.estratificacao?.name, "alturaDosselM" to s.alturaDosselM,
        "parametrosQualitativos" to s.parametrosQualitativos.joinToString(",") { it.name },
        "fatorForma" to s.fatorForma, "dapMinimoCm" to s.dapMinimoCm, "volumePelasArvores" to s.volumePelasArvores,
    ))

    /**
     * Enum names are read back with valueOf, so a stored name not in the enum throws
     * IllegalArgumentException. An empty set was stored as "", which splits into [""] and is
     * dropped by the filter.
     */
    fun sessoesInventario(): List<SessaoInventario> =
        consultar("SELECT * FROM sessao_inventario ORDER BY criadaEm DESC, id DESC") { c ->
            SessaoInventario(
                id = c.l("id"), nome = c.s("nome"), areaTotalHa = c.d("areaTotalHa"),
                metodoAmostragem = c.sN("metodoAmostragem"), erroAdmissivelPercent = c.d("erroAdmissivelPercent"),
                nivelConfiancaPercent = c.d("nivelConfiancaPercent"), criadaEm = c.l("criadaEm"),
                tipoFloresta = c.sN("tipoFloresta")?.let(TipoFloresta::valueOf),
                fitofisionomia = c.sN("fitofisionomia")?.let(EstagioSucessional.Fitofisionomia::valueOf),
                estratificacao = c.sN("estratificacao")?.let(EstagioSucessional.Estratificacao::valueOf),
                alturaDosselM = c.dN("alturaDosselM"),
                parametrosQualitativos = c.s("parametrosQualitativos").split(',').filter { it.isNotEmpty() }
                    .map(EstagioSucessional.ParametroQualitativo::valueOf).toSet(),
                fatorForma = c.dN("fatorForma"), dapMinimoCm = c.dN("dapMinimoCm"),
                volumePelasArvores = c.b("volumePelasArvores"),
            )
        }

    /**
     * Returns the new plot id; arvore_inventario rows point to it through parcelaId.
     */
    fun inserirParcelaInventario(p: ParcelaInventario): Long = inserir("parcela_inventario", contentValuesOf(
        "sessaoId" to p.sessaoId, "numero" to p.numero, "lat" to p.lat, "lon" to p.lon, "precisaoM" to p.precisaoM,
        "areaM2" to p.areaM2, "volumeM3" to p.volumeM3, "instante" to p.instante,
    ))

    /**
     * Plots in their numero order, with id as tie-break for repeated numbers.
     */
    fun parcelasDaSessaoInventario(sessaoId: Long): List<ParcelaInventario> =
        consultar("SELECT * FROM parcela_inventario WHERE sessaoId = ? ORDER BY numero, id", sessaoId) { c ->
            ParcelaInventario(
                c.l("id"), c.l("sessaoId"), c.i("numero"), c.dN("lat"), c.dN("lon"), c.fN("precisaoM"),
                c.d("areaM2"), c.dN("volumeM3"), c.l("instante"),
            )
        }

    /**
     * dapCm is the only required measurement; the other measurements may be null.
     */
    fun inserirArvoreInventario(a: ArvoreInventario): Long = inserir("arvore_inventario", contentValuesOf(
        "parcelaId" to a.parcelaId, "placa" to a.placa, "especie" to a.especie, "capCm" to a.capCm,
        "dapCm" to a.dapCm, "alturaM" to a.alturaM, "alturaFusteM" to a.alturaFusteM, "morta" to a.morta,
        "ameacadaOuImune" to a.ameacadaOuImune, "observacao" to a.observacao, "instante" to a.instante,
        "fotoPlacaCaminho" to a.fotoPlacaCaminho, "fotoPlacaSha256" to a.fotoPlacaSha256,
    ))

    /** Árvores de todas as parcelas da sessão de inventário, na ordem em que foram medidas. */
    fun arvoresDaSessaoInventario(sessaoId: Long): List<ArvoreInventario> = consultar(
        "SELECT a.* FROM arvore_inventario a JOIN parcela_inventario p ON p.id = a.parcelaId " +
            "WHERE p.sessaoId = ? ORDER BY a.instante, a.id",
        sessaoId,
    ) { c ->
        ArvoreInventario(
            id = c.l("id"), parcelaId = c.l("parcelaId"), placa = c.sN("placa"), especie = c.sN("especie"),
            capCm = c.dN("capCm"), dapCm = c.d("dapCm"), alturaM = c.dN("alturaM"), alturaFusteM = c.dN("alturaFusteM"),
            morta = c.b("morta"), ameacadaOuImune = c.b("ameacadaOuImune"), observacao = c.sN("observacao"),
            instante = c.l("instante"), fotoPlacaCaminho = c.sN("fotoPlacaCaminho"),
            fotoPlacaSha256 = c.sN("fotoPlacaSha256"),
        )
    }

    /**
     * Path and hash are written together, so the row never pairs a photo with another photo's
     * hash.
     */
    fun atualizarFotoPlacaArvore(arvoreId: Long, caminho: String, sha256: String) = atualizar(
        "arvore_inventario", contentValuesOf("fotoPlacaCaminho" to caminho, "fotoPlacaSha256" to sha256), arvoreId,
    )

    /**
     * Removes only the tree row. The plate photo file is not touched here.
     */
    fun excluirArvoreInventario(arvoreId: Long) = excluir("arvore_inventario", arvoreId)

    // ---- Leituras avulsas das ferramentas ----

    fun inserirLeituraAvulsa(l: LeituraAvulsa): Long = inserir("leitura_avulsa", contentValuesOf(
        "tipo" to l.tipo, "resumo" to l.resumo, "valor" to l.valor, "parametro" to l.parametro, "instante" to l.instante,
    ))

    /**
     * The most recent readings first.
     */
    fun leiturasAvulsas(): List<LeituraAvulsa> =
        consultar("SELECT * FROM leitura_avulsa ORDER BY instante DESC, id DESC") { c ->
            LeituraAvulsa(c.l("id"), c.s("tipo"), c.s("resumo"), c.d("valor"), c.dN("parametro"), c.l("instante"))
        }

    // ---- Linhas ↔ entidades ----

    private fun valores(s: Sessao) = contentValuesOf(
        "titulo" to s.titulo, "criadaEm" to s.criadaEm, "fechadaEm" to s.fechadaEm, "raizMerkle" to s.raizMerkle,
        "merkleVersao" to s.merkleVersao, "assinaturaSelo" to s.assinaturaSelo, "cadeiaSelo" to s.cadeiaSelo,
        "carimboTempo" to s.carimboTempo, "carimboAutoridade" to s.carimboAutoridade,
        "atividadeCodigo" to s.atividadeCodigo, "atividadeNome" to s.atividadeNome, "processo" to s.processo,
    )

    /**
     * Shared by inserirFoto. id is left out so SQLite assigns it.
     */
    private fun valores(f: Foto) = contentValuesOf(
        "sessaoId" to f.sessaoId, "arquivoOriginal" to f.arquivoOriginal, "arquivoComLegenda" to f.arquivoComLegenda,
        "sha256" to f.sha256, "lat" to f.lat, "lon" to f.lon, "precisaoM" to f.precisaoM, "altitudeM" to f.altitudeM,
        "azimuteGraus" to f.azimuteGraus, "inclinacaoGraus" to f.inclinacaoGraus, "instante" to f.instante,
        "provedor" to f.provedor, "simulada" to f.simulada, "declinacaoGraus" to f.declinacaoGraus,
        "idadeFixSegundos" to f.idadeFixSegundos, "endereco" to f.endereco, "tipoOcorrencia" to f.tipoOcorrencia,
        "observacao" to f.observacao,
    )

    /**
     * A single mapper for every query on the foto table (by session, by id and loose photos), so
     * all of them must select every foto column.
     */
    private fun foto(c: Cursor) = Foto(
        id = c.l("id"), sessaoId = c.lN("sessaoId"), arquivoOriginal = c.s("arquivoOriginal"),
        arquivoComLegenda = c.sN("arquivoComLegenda"), sha256 = c.s("sha256"), lat = c.d("lat"), lon = c.d("lon"),
        precisaoM = c.f("precisaoM"), altitudeM = c.dN("altitudeM"), azimuteGraus = c.fN("azimuteGraus"),
        inclinacaoGraus = c.fN("inclinacaoGraus"), instante = c.l("instante"), provedor = c.sN("provedor"),
        simulada = c.b("simulada"), declinacaoGraus = c.fN("declinacaoGraus"),
        idadeFixSegundos = c.lN("idadeFixSegundos"), endereco = c.sN("endereco"),
        tipoOcorrencia = c.sN("tipoOcorrencia"), observacao = c.sN("observacao"),
    )

    /**
     * Used by both insert and update. A null empreendimentoId stores NULL, meaning no link.
     */
    private fun valores(c: Condicionante) = contentValuesOf(
        "descricao" to c.descricao, "formaCumprimento" to c.formaCumprimento, "prazoData" to c.prazoData,
        "criadaEm" to c.criadaEm, "cumprida" to c.cumprida, "fotoArquivo" to c.fotoArquivo,
        "fotoSha256" to c.fotoSha256, "audioArquivo" to c.audioArquivo,
        "audioDuracaoSegundos" to c.audioDuracaoSegundos, "audioSha256" to c.audioSha256,
        "audioTranscricao" to c.audioTranscricao, "diasAntecedencia" to c.diasAntecedencia,
        "empreendimentoId" to c.empreendimentoId,
    )

    // ---- Acesso ----

    private fun inserir(tabela: String, v: ContentValues): Long = writableDatabase.insertOrThrow(tabela, null, v)

    /**
     * The number of updated rows is ignored, so an unknown id is not reported.
     */
    private fun atualizar(tabela: String, v: ContentValues, id: Long) {
        writableDatabase.update(tabela, v, "id = ?", arrayOf(id.toString()))
    }

    /**
     * The number of deleted rows is ignored. With foreign keys on, deleting an empreendimento sets
     * the matching condicionante links to NULL.
     */
    private fun excluir(tabela: String, id: Long) {
        writableDatabase.delete(tabela, "id = ?", arrayOf(id.toString()))
    }

    /**
     * The inner inserir/excluir calls use writableDatabase, which is the same connection, so their
     * writes join this transaction.
     */
    private fun <T> emTransacao(bloco: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Commit is marked only after the block returns. An exception skips it, and
            // endTransaction in finally then rolls everything back.
            return bloco(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each Long argument becomes a string bound to the ?s in order. use closes the cursor even if
     * a mapper throws, and every row is read before returning.
     */
    private fun <T> consultar(sql: String, vararg args: Long, ler: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args.map(Long::toString).toTypedArray()).use { c ->
            buildList { while (c.moveToNext()) add(ler(c)) }
        }
}

/**
 * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so each query
 * must select every column its mapper reads, including aliases such as qtdFotos.
 */
private fun Cursor.col(nome: String) = getColumnIndexOrThrow(nome)
private fun Cursor.l(nome: String) = getLong(col(nome))
/**
 * The N variants check isNull first and return null for SQL NULL. The plain variants are for NOT
 * NULL columns.
 */
private fun Cursor.lN(nome: String) = col(nome).let { if (isNull(it)) null else getLong(it) }
private fun Cursor.i(nome: String) = getInt(col(nome))
private fun Cursor.iN(nome: String) = col(nome).let { if (isNull(it)) null else getInt(it) }
private fun Cursor.d(nome: String) = getDouble(col(nome))
private fun Cursor.dN(nome: String) = col(nome).let { if (isNull(it)) null else getDouble(it) }
private fun Cursor.f(nome: String) = getFloat(col(nome))
private fun Cursor.fN(nome: String) = col(nome).let { if (isNull(it)) null else getFloat(it) }
/**
 * Declared non-null, so it is meant only for NOT NULL text columns.
 */
private fun Cursor.s(nome: String): String = getString(col(nome))
private fun Cursor.sN(nome: String): String? = col(nome).let { if (isNull(it)) null else getString(it) }
/**
 * Any non-zero integer reads as true, matching the 1/0 that ContentValues writes for Booleans.
 */
private fun Cursor.b(nome: String) = getInt(col(nome)) != 0
/**
 * Keeps three states (null, false, true), as comBomba in registro_captacao needs.
 */
private fun Cursor.bN(nome: String) = col(nome).let { if (isNull(it)) null else getInt(it) != 0 }
