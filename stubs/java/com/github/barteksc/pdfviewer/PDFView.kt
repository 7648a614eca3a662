// Plain stand-in for the PDFView renderer view: it draws nothing, but opens the file with PDFBox
// and keeps its page count. Only the members that the app calls.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.io.File
import org.apache.pdfbox.Loader

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var file: File? = null

    var pageCount = 0
        private set

    fun fromFile(file: File?): PDFView {
        this.file = file
        return this
    }

    fun load() {
        pageCount = file?.let { Loader.loadPDF(it).use { document -> document.numberOfPages } } ?: 0
    }
}
