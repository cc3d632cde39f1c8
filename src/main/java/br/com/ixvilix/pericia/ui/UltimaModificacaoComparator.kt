package br.com.ixvilix.pericia.ui

import java.io.File

/** Comparador pela data de modificação, mais antigo primeiro. */
class UltimaModificacaoComparator : Comparator<File> {
    /**
     * Missing files report 0 from lastModified, so they sort first.
     */
    override fun compare(a: File, b: File) =
        compareValues(a.lastModified(), b.lastModified())
}
