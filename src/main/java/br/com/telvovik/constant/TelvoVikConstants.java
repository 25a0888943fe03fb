package br.com.telvovik.constant;

/**
 * Shared intent and extra names, preference keys and numeric limits. Senders and receivers match
 * these string values literally, so changing a value on one side breaks delivery of the message.
 */
public class TelvoVikConstants {
	
	/**
	 * Chave de locationProvider do primeiro ponto.
	 */
	public final static String TELVOVIK_FIRST_POINT_PROVIDER = "PPFirstPointProvider";
	
	/**
	 * Chave de locationProvider do segundo ponto.
	 */
	public final static String TELVOVIK_SECOND_POINT_PROVIDER =  "PPSecondPointProvider";
	
	/**
	 * Velocidade zero.
	 */
	public final static float ZERO_SPEED = 0.0f;
	
    /**
     * Velocidade mínima capaz de ser registrada pelo GPS.
     */
    public final static float MIN_SPEED_REGISTRED = 1.5f;
	
	/**
	 * Chave de localização da mensagem de volta do Serviço.
	 */
	public final static String ACTION_STRING_SERVICE = "GPSServiceReceiver";
	
	/**
	 * Parametro da mensagem de volta do Serviço, Tempo da Volta.
	 */
	public final static String MESSAGE_TIME_ELAPSED_GPS =  "TimeElapsedGPS";
	
	/**
	 * Menssagem para reiniciar a configuração do serviço de GPS.
	 */
	public final static String MESSAGE_RESTART_GPS_SERVICE_CONFIG =  "GPS_SERVICE_RESTART_CONF";
	
	/**
	 * Menssagem para configurar o tempo base.
	 */
	public final static String MESSAGE_BASE_TIME = "BaseTime";
	
	/**
	 * Menssagem do modo do GPS.
	 */
	public final static String MESSAGE_GPS_MODE = "GPS_MODE";
	
	/**
	 * Menssagem para mudar orientação.
	 */
	public final static String MESSAGE_ORIENTATION = "NewOrientation";
	
	/**
	 * Menssagem para mudar a cor do painel.
	 */
	public final static String MESSAGE_PANEL_COLOR = "NewPanielColor";
	
	/**
	 * Menssagem para mudar a unidade de medida.
	 */
	public final static String MESSAGE_UNIT = "NewUnit";
	
	/**
	 * Acuracia Maxima permitida.
	 */
	public final static float MAX_ACCURANCY = 20.0f;
	
	/**
	 * Aceleração Maxima permitida.
	 */
	public final static float MAX_ACCELERATION = 7.0f;
}
