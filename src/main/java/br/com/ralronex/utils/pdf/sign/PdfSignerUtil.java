/*
 * Helpers for stamping. One method turns an uploaded image stream into a PDF image object, chosen
 * by file extension. Another resolves a font by PDFonts constant name, with Times-Roman as the
 * default. The rest measure text in points for a given font and size, which PdfStamper uses to
 * size a page that fits one line of text.
 */
package br.com.ralronex.utils.pdf.sign;

import br.com.ralronex.domain.PDFonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfSignerUtil {

	static final int FONT_SIZE = 18;
	static final float LEADING = 1.5f;

	public static PDImageXObject createFromFileByExtension(String fileName, InputStream inputStream, PDDocument doc) throws IOException {

		// The extension is taken after the last dot and lower-cased, so "a.b.PNG" gives "png"; a
		// name with no dot is rejected.
		int dot = fileName.lastIndexOf('.');
		if (dot == -1) {
			throw new IllegalArgumentException(String.format("Tipo de imagem não suportada: %s", fileName));
		} else {
			String ext = fileName.substring(dot + 1).toLowerCase();
			if ("jpg".equals(ext) || "jpeg".equals(ext))
				return JPEGFactory.createFromStream(doc, inputStream);

			else if ("bmp".equals(ext) || "png".equals(ext))
				return LosslessFactory.createFromImage(doc, ImageIO.read(inputStream));

			else
				throw new IllegalArgumentException(String.format("Tipo de imagem não suportada: %s", ext));
		}
	}
	
	/**
	 * The name must match a constant exactly, e.g. "HELVETICA", not "Helvetica", or valueOf throws
	 * IllegalArgumentException; an empty Optional gives Times-Roman.
	 */
	public static PDFont getFont(Optional<String> font) {
		return font.map(PDFonts::fromValue).orElse(PDFonts.TIMES_ROMAN.getFont());
	}
	
	@SneakyThrows
	public static float getTextAsImageWidth(String text, Optional<Integer> fontSize, Optional<String> fontOptional) {
		// Glyph widths are in thousandths of the font size, so a string width of 5000 at size 18
		// gives 5000/1000*18 = 90 points.
		return getFont(fontOptional).getStringWidth(text)/1000 * fontSize.orElse(FONT_SIZE);
	}
	
	public static float getTextAsImageHeight(Optional<Integer> fontSize, Optional<String> fontOptional) {
		// The height comes from the font bounding box, not the text, so every string in one font
		// and size gets the same height.
		return getFont(fontOptional).getFontDescriptor().getFontBoundingBox().getHeight()/1000 * fontSize.orElse(FONT_SIZE);
	}
}
