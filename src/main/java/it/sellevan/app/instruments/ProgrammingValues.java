/*
 * Holds one set of instrument programming settings as plain mutable fields, each with a getter and
 * setter that store and return the value unchanged. Nothing here validates values or derives one
 * field from another. The boxed Integer fields read as null until they are set, while the
 * primitive boolean and int fields start as false and 0.
 */
package it.sellevan.app.instruments;

import it.sellevan.app.core.CLAMPSTYPE;
import it.sellevan.app.core.Phase;

import java.util.Date;

public class ProgrammingValues {
	private Phase systemType;
	/**
	 * Boxed, so getTVRatio returns null until a value is set, and unboxing that null into an int
	 * throws NullPointerException.
	 */
	private Integer TVRatio;
	private boolean manualStart;
	private boolean manualEnd;
	/**
	 * Both Date fields keep the reference the setter receives, so a caller that later mutates that
	 * Date also changes what the getter returns.
	 */
	private Date startOfRecording;
	private Date stopOfRecording;
	private Integer integrationPeriod;
	private CLAMPSTYPE clampsType;
	private Integer clampFullScale;
	private CLAMPSTYPE neutralClampsType;
	private Integer neutralClampFullScale;
	
	/**
	 * Defaults to false when never set.
	 */
	private boolean anomaliesEnabled;
	/**
	 * The setters do not check that minV is at most maxV or that nominalV lies between them;
	 * callers must enforce any such relation.
	 */
	private Integer nominalV;
	private Integer minV;
	private Integer maxV;
	/**
	 * Unlike the Integer fields this is a primitive, so it can never be null and reads as 0 until
	 * set.
	 */
	private int additionalByteForNewElectricalSystems;
	
	
	public void setSystemType(Phase systemType) {
		this.systemType = systemType;
	}
	public Phase getSystemType() {
		return systemType;
	}
	
	public void setTVRatio(Integer tVRatio) {
		// The parameter name differs from the field only in case, which is why no this qualifier
		// is needed.
		TVRatio = tVRatio;
	}
	public Integer getTVRatio() {
		return TVRatio;
	}
	
	public void setManualStart(boolean manualStart) {
		this.manualStart = manualStart;
	}
	public boolean isManualStart() {
		return manualStart;
	}
	
	public void setManualEnd(boolean manualEnd) {
		this.manualEnd = manualEnd;
	}
	public boolean isManualEnd() {
		return manualEnd;
	}
	
	public void setStartOfRecording(Date startOfRecording) {
		this.startOfRecording = startOfRecording;
	}
	public Date getStartOfRecording() {
		return startOfRecording;
	}
	
	public void setStopOfRecording(Date stopOfRecording) {
		this.stopOfRecording = stopOfRecording;
	}
	public Date getStopOfRecording() {
		return stopOfRecording;
	}
	
	public void setIntegrationPeriod(Integer integrationPeriod) {
		this.integrationPeriod = integrationPeriod;
	}
	public Integer getIntegrationPeriod() {
		return integrationPeriod;
	}
	
	public void setClampsType(CLAMPSTYPE clampsType) {
		this.clampsType = clampsType;
	}
	public CLAMPSTYPE getClampsType() {
		return clampsType;
	}
	
	public void setClampFullScale(Integer clampFullScale) {
		this.clampFullScale = clampFullScale;
	}
	public Integer getClampFullScale() {
		return clampFullScale;
	}
	
	public void setNeutralClampsType(CLAMPSTYPE neutralClampsType) {
		this.neutralClampsType = neutralClampsType;
	}
	public CLAMPSTYPE getNeutralClampsType() {
		return neutralClampsType;
	}
	
	public void setNeutralClampFullScale(Integer neutralClampFullScale) {
		this.neutralClampFullScale = neutralClampFullScale;
	}
	public Integer getNeutralClampFullScale() {
		return neutralClampFullScale;
	}
	
	public void setAnomaliesEnabled(boolean anomaliesEnabled) {
		this.anomaliesEnabled = anomaliesEnabled;
	}
	public boolean isAnomaliesEnabled() {
		return anomaliesEnabled;
	}
	public void setNominalV(Integer nominalV) {
		this.nominalV = nominalV;
	}
	public Integer getNominalV() {
		return nominalV;
	}
	public void setMinV(Integer minV) {
		this.minV = minV;
	}
	public Integer getMinV() {
		return minV;
	}
	public void setMaxV(Integer maxV) {
		this.maxV = maxV;
	}
	public Integer getMaxV() {
		return maxV;
	}
	public void setAdditionalByteForNewElectricalSystems(
			int additionalByteForNewElectricalSystems) {
		this.additionalByteForNewElectricalSystems = additionalByteForNewElectricalSystems;
	}
	public int getAdditionalByteForNewElectricalSystems() {
		return additionalByteForNewElectricalSystems;
	}
}
