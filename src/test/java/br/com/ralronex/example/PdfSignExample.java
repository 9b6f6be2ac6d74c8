/*
 * Reads a PDF named by the first argument and prints each page's rotation and size. It then writes
 * page 1 and the third argument, drawn as text, to PNG files in the output folder. Finally it
 * reads that signature PNG back, once through PdfStamper and once as a PDFBox image XObject.
 */
package br.com.ralronex.example;

import br.com.ralronex.utils.pdf.sign.PdfSignerUtil;
import br.com.ralronex.utils.pdf.sign.PdfStamper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Exemplo de uso: lê um PDF, mostra suas páginas, grava a página 1 e o texto da assinatura como
 * PNG na pasta de saída e lê de volta o PNG da assinatura.
 */
public class PdfSignExample {

	public static void main(String[] args) throws IOException {
		// At least three arguments and an existing regular file are needed; otherwise only the
		// usage line is printed.
		if (args.length < 3 || !Files.isRegularFile(Path.of(args[0]))) {
			System.out.println("Uso: <arquivo.pdf> <pasta-de-saida> <texto> [SIGNATRA|YAQUOTESCRIPT|HELVETICA|TIMES_ROMAN]");
			return;
		}
		// Holds args[3] only when a fourth argument is given and is empty otherwise.
		Optional<String> font = Optional.ofNullable(args.length > 3 ? args[3] : null);
		PdfStamper pdf = PdfStamper.builder().pdfInput(Files.readAllBytes(Path.of(args[0]))).build();
		int pages = pdf.getPdfTotalPages();
		System.out.println("Páginas: " + pages);
		// Pages are counted from 1 through pages inclusive, the same numbering the page methods
		// take.
		for (int page = 1; page <= pages; page++)
			System.out.printf("Página %d: rotacionada=%b, %.1f x %.1f pontos%n", page, pdf.isPdfRotate(page), pdf.getPdfWidth(page), pdf.getPdfHeight(page));

		Path out = Files.createDirectories(Path.of(args[1]));
		Files.write(out.resolve("pagina1.png"), pdf.getPageAsImage(1));
		byte[] signature = pdf.getTextAsImage(args[2], Optional.empty(), font);
		// The font name only labels the file: with no fourth argument it becomes
		// "assinatura-TIMES_ROMAN.png", while getTextAsImage still received an empty Optional.
		Path signatureFile = Files.write(out.resolve("assinatura-" + font.orElse("TIMES_ROMAN") + ".png"), signature);
		PdfStamper png = PdfStamper.builder().pngInputFile(signature).build();
		System.out.printf("Assinatura %s: %.0f x %.0f pixels%n", signatureFile, png.getPngWidth(), png.getPngHeight());

		// The empty document only hosts the image XObject, and both it and the stream are closed
		// when the block ends.
		try (PDDocument doc = new PDDocument(); InputStream in = Files.newInputStream(signatureFile)) {
			// The decoder is chosen from the file name's extension, which here always ends in
			// ".png".
			PDImageXObject image = PdfSignerUtil.createFromFileByExtension(signatureFile.getFileName().toString(), in, doc);
			System.out.printf("Imagem XObject: %d x %d pixels%n", image.getWidth(), image.getHeight());
		}
	}
}
