package br.com.telvovik.constant;

/**
 * Name of the preference file and the keys stored in it. Saved settings stay under these exact
 * strings, so renaming a value leaves earlier settings unreadable. UNIT holds an int, where 0
 * means km/h.
 */
public class PreferencesConstants {
	
	/** Arquivo da preferência do pole position */
	public final static String TELVOVIK_SHARED_PREF = "telvovik-sharedpref";
	
	/** Chave da pref. da latitude do primeiro ponto. */
	public final static String FIRST_POINT_LATITUDE = "first_latitude";
	
	/** Chave da pref. da longitude do primeiro ponto.	 */
	public final static String FIRST_POINT_LONGITUDE = "first_longitude";
	
	/** Chave da pref. da latitude do segundo ponto.	 */
	public final static String SECOND_POINT_LATITUDE = "second_latitude";
	
	/** Chave da pref. da longitude do segundo ponto.	 */
	public final static String SECOND_POINT_LONGITUDE = "second_longitude";
	
	
	/** Chave da pref. ppara o GPS. */
	public final static String GPS_MODE_SELECTION = "gpsmode";
	
	/** Chave da pref. para a orientação da tela. */
	public final static String ORIENTATION_SELECTION = "orientation";
	
	/** Chave da unidade de medida. */
	public final static String UNIT = "unit";
	
	/** Chave do tipo de exportação. */
	public final static String TYPE_EXPORT = "typeexport";

	/** Chave da pref. para a cor de fundo do painel. */
	public final static String PAINEL_COLOR = "painel_color";
	
	/** Chave do tempo total. */
	public final static String TOTAL_TIME = "total_time";
	
	/** Chave do tempo atual. */
	public final static String CURRENT_TIME = "curr_time";
	
	/** Chave da melhor volta. */
	public final static String BEST_LAP = "best_lap";
	
	/** Chave do tempo diferença. */
	public final static String DIFF_TIME = "diff_time";
	
	/** Chave da velocidade top. */
	public final static String TOP_SPEED = "top_speed";
}
