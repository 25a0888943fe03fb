package br.com.telvovik.listener;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import br.com.telvovik.R;
import br.com.telvovik.constant.TelvoVikConstants;
import br.com.telvovik.service.TelvoVikGPSService;
import br.com.telvovik.util.GeoFunctionsUtil;

/**
 * Observador do GPS e comunicador com a Activity Principal.
 */
public class GPSListener implements LocationListener {

	/**
	 * This is the fraction of the reference lap a new lap may differ by and still keep the
	 * reference. With a 1000 m reference, laps from 800 to 1200 m keep it.
	 */
	private static final float PERSISTENT_DISTANCE = 0.2f;
	private TelvoVikGPSService service;
	private float totalDistance = 0;
	private Location lastLocation;
	private Location lastLocationValid;
	private Location firstPoint;
	private Location secondPoint;
	private int firstTenLocations = 0;
	private int lastStatus = LocationProvider.TEMPORARILY_UNAVAILABLE;
	private boolean isCompleteLap = false;
	private float referenceLapDistance = 0;
	private long mBase;

	/**
	 * Construtor.
	 * 
	 * @param firstPoint
	 *            Primeiro Ponto de medição do circuito.
	 * @param secondPoint
	 *            Segundo Ponto de medição do circuito.
	 * @param service
	 *            Serviço.
	 * @param base
	 *            Cronômetro.
	 */
	public GPSListener(Location firstPoint, Location secondPoint, TelvoVikGPSService service,
			long base) {
		this.firstPoint = firstPoint;
		this.secondPoint = secondPoint;
		this.service = service;
		this.mBase = base;
	}

	/**
	 * Receives Location Update.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Só começa a operar depois das dez primeiras localizações
		if (firstTenLocations <= 10) {
			// The counter stops at 11, so the first ten fixes are ignored and processing starts
			// with the eleventh.
			firstTenLocations++;
		}

		// Para conseguir alguma coisa consistente
		if (GeoFunctionsUtil.isBetterLocation(location, lastLocationValid)
				&& firstTenLocations > 10) {

			// Se GPS estava 'loading' desliga o loading.
			if (service.isLoading()) {
				service.sendLoading(false);
				Toast.makeText(service.getBaseContext(), R.string.gps_conected, Toast.LENGTH_LONG)
						.show();
			}

			// Envia o status da presisão
			service.sendAccuracy(location.getAccuracy());

			// Só calcula velocidade com alta Presisão (20m)
			if (location.getAccuracy() <= TelvoVikConstants.MAX_ACCURANCY) {
				if (lastLocation != null) {
					// Calcula a velocidade instantânea.
					double distDiff = GeoFunctionsUtil.distance(lastLocation, location);
					double timeDiff = location.getTime() - (lastLocation.getTime());
					// Times are in milliseconds, so multiplying by 1000 gives meters per second:
					// 30 m over 1500 ms is 20 m/s.
					location.setSpeed((float) (distDiff / timeDiff) * 1000);
					// Calcula a aceleração
					float acceleration = (location.getSpeed() - lastLocation.getSpeed())
							/ ((location.getTime() - lastLocation.getTime()) / 1000f);
					float speed = location.getSpeed() - (acceleration / 2);

					// A Aceleração máxima possivel é de 7 metros por segundo ao
					// quadrado
					if (acceleration <= TelvoVikConstants.MAX_ACCELERATION) {
						// Speeds of 1.5 m/s or less are sent as 0, and so is a negative adjusted
						// speed.
						if (location.getSpeed() > TelvoVikConstants.MIN_SPEED_REGISTRED) {
							if (speed > 0) {
								service.sendSpeed(speed);
							} else {
								service.sendSpeed(TelvoVikConstants.ZERO_SPEED);
							}
						} else {
							service.sendSpeed(TelvoVikConstants.ZERO_SPEED);
						}

						// Verifica o Ponto em que o Carro passou
						if (speed > 0) {
							// Only a fix with positive adjusted speed becomes the reference for
							// later quality checks and lap crossings.
							lastLocationValid = location;

							if (firstPoint != null && secondPoint != null) {
								verifyIntersection(distDiff, location);
							}
						}
					} else { // Se não for adota a última aceitavel (Evita
								// erros)
						acceleration = (location.getSpeed() - lastLocationValid.getSpeed())
								/ ((location.getTime() - lastLocationValid.getTime()) / 1000f);
						// lastLocationValid is never null here, because it is set whenever
						// lastLocation is first set. The fix is judged against it, skipping the
						// rejected fixes in between.
						speed = location.getSpeed() - (acceleration / 2);
						if (acceleration <= TelvoVikConstants.MAX_ACCELERATION) {
							distDiff = GeoFunctionsUtil.distance(lastLocationValid, location);
							timeDiff = location.getTime() - (lastLocationValid.getTime());
							location.setSpeed((float) (distDiff / timeDiff) * 1000);

							if (location.getSpeed() > TelvoVikConstants.MIN_SPEED_REGISTRED) {
								if (speed > 0) {
									service.sendSpeed(speed);
								} else {
									service.sendSpeed(TelvoVikConstants.ZERO_SPEED);
								}
							} else {
								service.sendSpeed(TelvoVikConstants.ZERO_SPEED);
							}

							if (speed > 0) { // Para evitar os 0.0 no final da
								// velocidade
								lastLocation = lastLocationValid;

								// lastLocation is moved back to lastLocationValid first, because
								// verifyIntersection draws its segment from lastLocation to the
								// current fix.
								if (firstPoint != null && secondPoint != null) {
									verifyIntersection(distDiff, location);
								}

								lastLocationValid = location;
							}
						}
					}
				}
				// Every fix within 20 m accuracy becomes lastLocation, even one rejected above, so
				// the next speed is measured from it.
				lastLocation = location;

				if (lastLocationValid == null) {
					lastLocationValid = location;
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	// Detecta Mudanças do STATUS do serviço.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			// Reactions fire only on a change of GPS status. lastStatus starts as
			// TEMPORARILY_UNAVAILABLE, so a first report of that status is ignored.
			if (status != lastStatus) {
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					service.sendLoading(false);
					service.sendStop();
					Toast.makeText(service.getBaseContext(), R.string.gps_out_of_service,
							Toast.LENGTH_LONG).show();
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					service.sendLoading(true);
					Toast.makeText(service.getBaseContext(), R.string.gps_connecting,
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
				lastStatus = status;
			}
		}
	}

	/**
	 * Verifica se a reta dos dois pontos (últimos localizados - localização
	 * atual) faz intersecção com a reta do círcuito no mapa.
	 * 
	 * @param distDiff
	 *            distância percorrida (metros).
	 * @param location
	 *            localização.
	 */
	private void verifyIntersection(double distDiff, Location location) {
		totalDistance += distDiff;
		// Verifica a linha da primeira volta
		Location somePoint = GeoFunctionsUtil.getLineIntersection(firstPoint, secondPoint,
				lastLocation, location);

		// Se passou
		if (somePoint != null) {
			// Retira o último trecho e soma só até o ponto de intersecção
			totalDistance -= distDiff;
			// This is the time to cover the stretch from the crossing to the current fix at the
			// current speed. It is subtracted from now to date the crossing itself.
			long timeDistance = GeoFunctionsUtil.timeDistance(location.getSpeed(),
					GeoFunctionsUtil.distance(somePoint, location));
			totalDistance += GeoFunctionsUtil.distance(lastLocation, somePoint);

			// Se não tem volta definida adota 1 volta a partir do primeiro
			// cruzamento
			if (!isCompleteLap) {
				// The first crossing only starts the measurement, since referenceLapDistance is
				// still 0. The second crossing sets the flag and adopts the first full lap as
				// reference.
				if (referenceLapDistance > 0) {
					isCompleteLap = true;
				}
				referenceLapDistance = totalDistance;
			} else { // Se tem um circuito completo, adota o tamanho do anterior
				// por referencia
				if ((referenceLapDistance * PERSISTENT_DISTANCE) < Math
						.abs(totalDistance - referenceLapDistance)) {
					referenceLapDistance = totalDistance;
				}
			}

			// Volta completa
			long timeNow = System.currentTimeMillis() - timeDistance;
			// Lap time runs from the previous crossing, or the initial base, to this one. This
			// crossing becomes the base for the next lap.
			long time = timeNow - mBase;
			mBase = timeNow;
			// Reference distance over lap time in ms, times 1000, gives m/s: 1200 m in 60000 ms is
			// 20 m/s.
			float speed = (referenceLapDistance / ((float) time)) * 1000;

			service.sendTimeAvgSpeed(timeDistance, speed);
			// Distance restarts from the crossing, so the next lap adds up from there.
			totalDistance = (float) GeoFunctionsUtil.distance(somePoint, location);
		}
	}
}
