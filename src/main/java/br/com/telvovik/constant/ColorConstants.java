package br.com.telvovik.constant;

/**
 * Colors as #RRGGBB hex strings.
 */
public class ColorConstants {
		
	/** 
	 * Branco.
	 * <p>
	 * Código: #FFFFFF.
	 */
	public static final String WHITE = "#FFFFFF";

	/** 
	 * Preto.
	 * <p>
	 * Código: #000000.
	 */
	public static final String BLACK = "#000000";

	/** 
	 * Azul.
	 * <p>
	 * Código: #33CCFF.
	 */
	public static final String LIGHT_BLUE =  "#33CCFF";
}
