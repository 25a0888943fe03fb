package br.com.telvovik.runnable;

import android.os.Handler;

import br.com.telvovik.widget.GpsSignalBar;

/**
 * Animador do Indicador de Conexão GPS.
 */
public class GpsSignalConnectRunnable implements Runnable {
	
	private boolean light;
	private GpsSignalBar gpsSignalBar;
	
	/**
	 * Construtor.
	 * 
	 * @param gpsSignalBar
	 *            'GPS Signal Bar'.
	 * @param light
	 *            Qual luz acende primeiro.
	 */
	public GpsSignalConnectRunnable(GpsSignalBar gpsSignalBar, boolean light){
		this.light = light;
		this.gpsSignalBar = gpsSignalBar;
	}
	
	@Override
	public void run() {
		if(light){
			gpsSignalBar.setLevel(5);
		} else {
			gpsSignalBar.setLevel(0);
		}
		
		// The bar blinks between levels 5 and 0 every 500 ms while loading. The chain stops once
		// isLoading is false, after one last level is set.
		if(gpsSignalBar.isLoading()){
			GpsSignalConnectRunnable runnable = new GpsSignalConnectRunnable(gpsSignalBar,!light);
			new Handler().postDelayed(runnable,500);
		}
	}
}
