package br.com.telvovik.model;

/**
 * Volta.
 */
public class Lap {

	/**
	 * The boxed fields stay null until set, so callers unboxing them must check for null first.
	 */
	private Integer number;
	private Long time;
	private Float avgSpeed;
	private Float topSpeed;
	private Long totalTime;
	/**
	 * bestLap is a primitive and defaults to false, unlike the other fields, which start as null.
	 */
	private boolean bestLap;
	
	/**
	 * @return the number
	 */
	public Integer getNumber() {
		return number;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(Integer number) {
		this.number = number;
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
	 * @return the avgSpeed
	 */
	public Float getAvgSpeed() {
		return avgSpeed;
	}

	/**
	 * @param avgSpeed the avgSpeed to set
	 */
	public void setAvgSpeed(Float avgSpeed) {
		this.avgSpeed = avgSpeed;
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
	 * @return the bestLap
	 */
	public boolean isBestLap() {
		return bestLap;
	}

	/**
	 * @param bestLap the bestLap to set
	 */
	public void setBestLap(boolean bestLap) {
		this.bestLap = bestLap;
	}
}
