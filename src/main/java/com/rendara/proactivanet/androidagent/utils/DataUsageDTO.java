/*
 * A plain holder for one UID's traffic record, filled by DataUsageData. It keeps the package name,
 * the UID, the per-UID sent and received kilobytes, the device-wide mobile totals in kilobytes and
 * the last start time from Config. The setters do no validation.
 */
package com.rendara.proactivanet.androidagent.utils;

public class DataUsageDTO {

	private String packageName;
	/**
	 * Kilobytes, as set by DataUsageData: bytes divided by 1024.0.
	 */
	private double sent, received;
	/**
	 * The same device-wide mobile totals are copied into every record of one collection run.
	 */
	private double totalMobileSent, totalMobileReceived;
	private long bootDate;
	private int uid;
	
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public int getUID() {
		return uid;
	}
	public void setUID(int uid) {
		this.uid = uid;
	}
	public double getSent() {
		return sent;
	}
	public void setSent(double sent) {
		this.sent = sent;
	}
	public double getReceived() {
		return received;
	}
	public void setReceived(double received) {
		this.received = received;
	}
	
	public double getTotalMobileSent() {
		return totalMobileSent;
	}

	public void setTotalMobileSent(double totalMobileSent) {
		this.totalMobileSent = totalMobileSent;
	}

	public double getTotalMobileReceived() {
		return totalMobileReceived;
	}

	public void setTotalMobileReceived(double totalMobileReceived) {
		this.totalMobileReceived = totalMobileReceived;
	}

	public long getBootDate() {
		return bootDate;
	}

	public void setBootDate(long bootDate) {
		this.bootDate = bootDate;
	}
}
