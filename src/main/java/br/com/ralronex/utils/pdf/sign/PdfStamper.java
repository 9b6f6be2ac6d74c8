/*
 * Works on one PDF and one PNG held as byte arrays. It renders pages, or a line of text, to PNG at
 * 300 DPI, and reports the page count, rotation, displayed page size and the PNG's pixel size.
 * Each method opens its own document and closes it before returning, so nothing is kept between
 * calls. Page numbers passed in are 1-based and are lowered by one before lookup.
 */
package br.com.ralronex.utils.pdf.sign;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.filetypedetector.FileType;

/**
 * The two byte arrays are the only state and can be set apart, since each method reads just one of
 * them.
 */
@Builder
@Data
public class PdfStamper {

	private byte[] pdfInput;
	private byte[] pngInputFile;

	/**
	 * Page 1 renders index 0; at 300 DPI a 595x842-point page becomes about 2479x3508 pixels.
	 */
	public byte[] getPageAsImage(Integer page) throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdfInput)) {
			PDFRenderer pr = new PDFRenderer(doc);
			BufferedImage image = pr.renderImageWithDPI(page - 1, 300);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    ImageIO.write(image, "PNG", stream);
			return stream.toByteArray();
		}
	}
	
	public byte[] getTextAsImage(String text, Optional<Integer> fontSize, Optional<String> fontOptional) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDFont font = PdfSignerUtil.getFont(fontOptional);
			float titleWidth = PdfSignerUtil.getTextAsImageWidth(text, fontSize, fontOptional);
			float titleHeight = PdfSignerUtil.getTextAsImageHeight(fontSize, fontOptional);
			// The page is exactly the measured text size, so the image has no margin.
			doc.addPage(new PDPage(new PDRectangle(0, 0, titleWidth, titleHeight)));
			// The font is one instance shared by every call, so one call at a time draws, saves and
			// renders with it.
			synchronized (font) {
				// The baseline sits a third of the page height up: a height of 18 puts it at y=6.
				stampText(text, fontSize.orElse(PdfSignerUtil.FONT_SIZE), doc, doc.getPage(0), font, new Tuple(0f, titleHeight/3));
			
				// The saved bytes are discarded; only the rendered image is returned.
				doc.save(new ByteArrayOutputStream());
			
				PDFRenderer pr = new PDFRenderer(doc);
				BufferedImage image = pr.renderImageWithDPI(0, 300);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    ImageIO.write(image, "PNG", stream);
				return stream.toByteArray();
			}
		}
	}

	/**
	 * Any non-zero rotation, 180 included, counts as rotated.
	 */
	public boolean isPdfRotate(int page) throws IOException {
		page--;
		try (PDDocument doc = Loader.loadPDF(pdfInput)) {
			return doc.getPage(page).getRotation() != 0;
		}
	}

	public int getPdfTotalPages() throws IOException {
		try (PDDocument doc = Loader.loadPDF(pdfInput)) {
			return doc.getNumberOfPages();
		}
	}

	public float getPngWidth() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			// The PNG is decoded into a scratch document only to read its pixel size.
			PDImageXObject pdImage = PDImageXObject.createFromByteArray(doc, pngInputFile, FileType.PNG.name());
			return pdImage.getWidth();
		}
	}

	public float getPngHeight() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDImageXObject pdImage = PDImageXObject.createFromByteArray(doc, pngInputFile, FileType.PNG.name());
			return pdImage.getHeight();
		}
	}

	/**
	 * Returns the width as displayed. A rotation of 90 or 270 swaps the bounding-box sides; any
	 * other rotation returns the raw width.
	 */
	public float getPdfWidth(int page) throws IOException {
		// page must be between 1 and the page count.
		page--;
		try (PDDocument doc = Loader.loadPDF(pdfInput)) {
			// For example, a 595x842 page rotated 90 reports width 842.
			if (doc.getPage(page).getRotation() % 180 != 0)
				return doc.getPage(page).getBBox().getHeight();
			else
				return doc.getPage(page).getBBox().getWidth();
		}
	}

	/**
	 * Mirrors getPdfWidth: a rotation of 90 or 270 swaps the sides.
	 */
	public float getPdfHeight(int page) throws IOException {
		page--;
		try (PDDocument doc = Loader.loadPDF(pdfInput)) {
			if (doc.getPage(page).getRotation() % 180 != 0)
				return doc.getPage(page).getBBox().getWidth();
			else
				return doc.getPage(page).getBBox().getHeight();
		}
	}
	
	private void stampText(String text, Integer fontSize, PDDocument doc, PDPage selectedPage, PDFont font, Tuple position) throws IOException {
		// Appends with compression and a graphics-state reset, so the page's existing content is
		// kept and its state does not carry into the text.
		try (PDPageContentStream contentStream = new PDPageContentStream(doc, selectedPage, PDPageContentStream.AppendMode.APPEND, true, true)) {
	        // Translates to the start point, then rotates by the page rotation so the text turns
	        // with the page; on the fresh page from getTextAsImage the rotation is 0 and only the
	        // translation applies.
	        AffineTransform transform = AffineTransform.getTranslateInstance(position.getX(), position.getY());
	        transform.concatenate(AffineTransform.getRotateInstance(Math.toRadians(selectedPage.getRotation())));
	        contentStream.beginText();
	        contentStream.setFont(font, fontSize);
	        contentStream.setTextMatrix(new Matrix(transform));
	        contentStream.showText(text);
	        contentStream.endText();
	        // The stream is closed before the objects are flagged; try-with-resources closes it
	        // once more on exit.
	        contentStream.close();
	        // These flags mark the page, its resources, the page tree and the catalog as changed,
	        // which an incremental save relies on.
	        selectedPage.getCOSObject().setNeedToBeUpdated(true);
	        selectedPage.getResources().getCOSObject().setNeedToBeUpdated(true);
	        doc.getDocumentCatalog().getPages().getCOSObject().setNeedToBeUpdated(true);
	        doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
	    }
	}
	
	/**
	 * Non-static inner class, so each instance belongs to a PdfStamper; it holds the text start
	 * point in points.
	 */
	@Getter
	@AllArgsConstructor
	class Tuple {
		private Float x;
		private Float y;
	}

}
