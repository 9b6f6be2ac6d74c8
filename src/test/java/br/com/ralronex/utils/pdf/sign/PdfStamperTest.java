/*
 * Tests PdfStamper against a generated A4 PDF whose three pages are rotated 0, 90 and 270 degrees.
 * It checks the page count, rotation detection and displayed page size. It also checks the render
 * resolution, reading a PNG's size, and drawing text in each font, both repeatedly and from
 * several threads at once.
 */
package br.com.ralronex.utils.pdf.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;

class PdfStamperTest {

	/** Um PDF A4 com uma página para cada rotação dada. */
	static byte[] pdf(int... rotations) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			for (int rotation : rotations) {
				PDPage page = new PDPage(PDRectangle.A4);
				page.setRotation(rotation);
				doc.addPage(page);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The document is saved to memory before try-with-resources closes it, so the returned
			// bytes outlive it.
			doc.save(out);
			return out.toByteArray();
		}
	}

	static BufferedImage read(byte[] png) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(png));
	}

	private final PdfStamper stamper = PdfStamper.builder().pdfInput(pdf(0, 90, 270)).build();

	/**
	 * The field initializer calls pdf, which throws IOException, so the constructor must declare
	 * it.
	 */
	PdfStamperTest() throws IOException {
	}

	@Test
	void countsPages() throws IOException {
		assertEquals(3, stamper.getPdfTotalPages());
	}

	@Test
	void tellsRotatedPages() throws IOException {
		assertFalse(stamper.isPdfRotate(1));
		assertTrue(stamper.isPdfRotate(2));
	}

	@Test
	void displayedSizeSwapsSidesOnlyWhenRotated() throws IOException {
		// A4 is about 595 x 842 points, and the tolerance of 1 absorbs the fraction. Pages 2 and
		// 3, rotated 90 and 270, must report the sides swapped.
		assertEquals(595, stamper.getPdfWidth(1), 1);
		assertEquals(842, stamper.getPdfHeight(1), 1);
		assertEquals(842, stamper.getPdfWidth(2), 1);
		assertEquals(595, stamper.getPdfHeight(2), 1);
		assertEquals(842, stamper.getPdfWidth(3), 1);
		assertEquals(595, stamper.getPdfHeight(3), 1);
	}

	@Test
	void rendersPageAt300Dpi() throws IOException {
		// A4 width is 595.28 / 72 ≈ 8.27 inches, and 8.27 x 300 dpi ≈ 2480 pixels.
		assertEquals(2480, read(stamper.getPageAsImage(1)).getWidth());
	}

	@Test
	void readsPngSize() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		PdfStamper pngStamper = PdfStamper.builder().pngInputFile(png.toByteArray()).build();
		assertEquals(40, pngStamper.getPngWidth());
		assertEquals(20, pngStamper.getPngHeight());
	}

	@Test
	void rendersTextInEachFontMoreThanOnce() throws IOException {
		// The null entry becomes an empty Optional, covering the default font. Two calls per font
		// check that a second render of the same font still works.
		for (String font : new String[] { "SIGNATRA", "YAQUOTESCRIPT", null }) {
			for (int call = 0; call < 2; call++) {
				BufferedImage image = read(stamper.getTextAsImage("Maria Silva", Optional.of(24), Optional.ofNullable(font)));
				// A one-line name should be wider than tall, and a dark pixel shows that text was
				// actually drawn.
				assertTrue(image.getWidth() > image.getHeight(), font);
				assertTrue(hasDarkPixel(image), font);
			}
		}
	}

	@Test
	void rendersScriptFontFromManyThreadsAtOnce() throws Exception {
		// The single-threaded result is the reference that every concurrent result must match byte
		// for byte.
		byte[] alone = stamper.getTextAsImage("Maria Silva", Optional.of(24), Optional.of("SIGNATRA"));
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<byte[]>> calls = new ArrayList<>();
		// Sixty-four tasks on eight threads make renders of the same font overlap.
		for (int call = 0; call < 64; call++)
			calls.add(pool.submit(() -> stamper.getTextAsImage("Maria Silva", Optional.of(24), Optional.of("SIGNATRA"))));
		// shutdown lets queued tasks finish, and each get blocks until its task ends, rethrowing
		// any failure.
		pool.shutdown();
		for (Future<byte[]> call : calls)
			assertArrayEquals(alone, call.get());
	}

	private static boolean hasDarkPixel(BufferedImage image) {
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFF) < 128)
					return true;
		return false;
	}
}
