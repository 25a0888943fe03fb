package br.com.telvovik.model;

/**
 * Cronômetro
 */
public class Clock {
	
	/**
	 * Every field is boxed and stays null until its setter is called. Unboxing a getter result
	 * that was never set throws a NullPointerException.
	 */
	private Integer numberLap;
	private Long totalTime;
	private Long time;
	/**
	 * diffTime is stored on its own and is never derived here from time or totalTime.
	 */
	private Long diffTime;
	private Float speed;
	private Float topSpeed;
	
	/**
	 * @return the numberLap
	 */
	public Integer getNumberLap() {
		return numberLap;
	}

	/**
	 * @param numberLap the numberLap to set
	 */
	public void setNumberLap(Integer numberLap) {
		this.numberLap = numberLap;
	}

	/**
	 * @return the totalTime
	 */
	public Long getTotalTime() {
		return totalTime;
	}

	/**
	 * @param totalTime the totalTime to set
	 */
	public void setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
	}

	/**
	 * @return the time
	 */
	public Long getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(Long time) {
		this.time = time;
	}

	/**
	 * @return the diffTime
	 */
	public Long getDiffTime() {
		return diffTime;
	}

	/**
	 * @param diffTime the diffTime to set
	 */
	public void setDiffTime(Long diffTime) {
		this.diffTime = diffTime;
	}

	/**
	 * @return the speed
	 */
	public Float getSpeed() {
		return speed;
	}

	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	/**
	 * @return the topSpeed
	 */
	public Float getTopSpeed() {
		return topSpeed;
	}

	/**
	 * @param topSpeed the topSpeed to set
	 */
	public void setTopSpeed(Float topSpeed) {
		this.topSpeed = topSpeed;
	}
}
