/*
 * Checks PdfSignerUtil in three ways: image XObjects are built by picking a decoder from the file
 * name's extension, fonts are looked up by PDFonts constant name, and text width and height scale
 * with font size.
 */
package br.com.ralronex.utils.pdf.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.ralronex.domain.PDFonts;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class PdfSignerUtilTest {

	/**
	 * Encodes a blank 30 x 10 RGB image in the given ImageIO format, so every case has known
	 * dimensions to compare.
	 */
	private static ByteArrayInputStream image(String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), format, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Test
	void createsImageByExtension() throws IOException {
		try (PDDocument doc = new PDDocument()) {
			// The upper-case "JPG" is accepted, so the extension match ignores case.
			assertEquals(30, PdfSignerUtil.createFromFileByExtension("foto.JPG", image("jpg"), doc).getWidth());
			assertEquals(30, PdfSignerUtil.createFromFileByExtension("foto.bmp", image("bmp"), doc).getWidth());
			// A name with several dots still resolves to PNG.
			assertEquals(10, PdfSignerUtil.createFromFileByExtension("a.b.png", image("png"), doc).getHeight());
			// GIF data and a name without any extension are both rejected with
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> PdfSignerUtil.createFromFileByExtension("foto.gif", image("gif"), doc));
			assertThrows(IllegalArgumentException.class, () -> PdfSignerUtil.createFromFileByExtension("foto", image("png"), doc));
		}
	}

	@Test
	void findsFontByConstantName() {
		// An empty Optional falls back to TIMES_ROMAN, and assertSame demands the very font
		// instance the enum holds, not an equal copy.
		assertSame(PDFonts.TIMES_ROMAN.getFont(), PdfSignerUtil.getFont(Optional.empty()));
		assertSame(PDFonts.SIGNATRA.getFont(), PdfSignerUtil.getFont(Optional.of("SIGNATRA")));
		// Lookup is case-sensitive: "Signatra" fails while "SIGNATRA" succeeds.
		assertThrows(IllegalArgumentException.class, () -> PdfSignerUtil.getFont(Optional.of("Signatra")));
	}

	@Test
	void textSizeScalesWithFontSize() {
		Optional<String> font = Optional.of("SIGNATRA");
		float width = PdfSignerUtil.getTextAsImageWidth("Maria Silva", Optional.empty(), font);
		// Twice the default width at size 36 means the test expects the default to act as size 18;
		// 0.01 absorbs float rounding.
		assertEquals(2 * width, PdfSignerUtil.getTextAsImageWidth("Maria Silva", Optional.of(36), font), 0.01);
		float height = PdfSignerUtil.getTextAsImageHeight(Optional.empty(), font);
		assertEquals(2 * height, PdfSignerUtil.getTextAsImageHeight(Optional.of(36), font), 0.01);
	}
}
