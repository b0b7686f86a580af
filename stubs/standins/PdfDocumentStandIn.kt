// Stand-in for the host's PDF writer (android.graphics.pdf.PdfDocument), whose native half
// Robolectric lacks: a Robolectric shadow, registered in robolectric.properties. Each page's canvas
// draws into a page-sized bitmap; writeTo emits a real PDF with every finished page as a JPEG
// image at the page's size in points.
package standins

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Renders each started page into a white page-sized bitmap at one pixel per point and keeps the
 * finished ones; unlike Android's PdfDocument, which writes drawn content as vectors, writeTo here
 * embeds every page as a JPEG image.
 */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Bitmap>>()
    private var current: Pair<PdfDocument.Page, Bitmap>? = null
    private var closed = false

    private fun open() = check(!closed) { "document is closed!" }

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        open()
        check(current == null) { "Previous page not finished!" }
        val bmp = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp).apply { drawColor(Color.WHITE) }
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
        current = page to bmp
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        open()
        val cur = current
        require(cur != null && cur.first === page) { "invalid page" }
        // Android finishes the page here and releases its canvas, but this stub leaves the canvas
        // drawable after finishPage.
        pages.add(page.info to cur.second)
        current = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        open()
        check(current == null) { "Current page not finished!" }
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets.add(pdf.size())
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray())
            if (stream != null) { pdf.write("stream\n".toByteArray()); pdf.write(stream); pdf.write("\nendstream\n".toByteArray()) }
            pdf.write("endobj\n".toByteArray())
        }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${pages.size} >>")
        pages.forEachIndexed { i, (info, bmp) ->
            val n = 3 + 3 * i
            val w = info.pageWidth; val h = info.pageHeight
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /P0 ${n + 2} 0 R >> >> /Contents ${n + 1} 0 R >>")
            val draw = "q $w 0 0 $h 0 0 cm /P0 Do Q".toByteArray()
            obj("<< /Length ${draw.size} >>", draw)
            val jpeg = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width ${bmp.width} /Height ${bmp.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write(String.format("%010d 00000 n \n", it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
        open()
        closed = true
        pages.clear()
    }
}
