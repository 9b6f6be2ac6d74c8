package br.com.ralronex.domain;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

@Getter
public enum PDFonts {
	
	TIMES_ROMAN("Times-Roman", new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN)),
	HELVETICA("Helvetica", new PDType1Font(Standard14Fonts.FontName.HELVETICA)),
	/**
	 * Both script fonts are loaded once, when the enum initializes, from classpath resources
	 * through the thread context class loader. Each font is bound to its own new PDDocument and
	 * embedded whole, since a subset font is closed once saved and would fail in the next document.
	 */
	YAQUOTESCRIPT("YaquoteScript", getYaquotescript()),
	SIGNATRA("Signatra", getSignatrascript());
	
	private String fonteName;
	private PDFont font;
	
	private PDFonts(String name, PDFont font) {
		this.fonteName = name;
		this.font = font;
	}
	
	@SneakyThrows
	public static PDFont getYaquotescript() {
		return PDType0Font.load(new PDDocument(), Thread.currentThread().getContextClassLoader().getResourceAsStream("YaquoteScript_PersonalUse.ttf"), false);
	}
	
	@SneakyThrows
	public static PDFont getSignatrascript() {
		return PDType0Font.load(new PDDocument(), Thread.currentThread().getContextClassLoader().getResourceAsStream("Signatra.ttf"), false);
	}
	
	/**
	 * The value must equal a constant name exactly, such as "SIGNATRA", not its fonteName. Any
	 * other value makes valueOf throw IllegalArgumentException.
	 */
	public static PDFont fromValue(String value) {
		return valueOf(value).getFont();
	}
}
