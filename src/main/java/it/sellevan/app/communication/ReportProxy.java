/*
 * Builds the fixed endpoint addresses for each report kind, in a plain and a PDF variant, by
 * appending a path to one base address; each static getter returns a string ending in a slash.
 */
package it.sellevan.app.communication;

public class ReportProxy {

	private static final String REST_URL = "http://reports.example";

	public static String getSolarReportUrl() {
		String baseurl = String.format("%1$s/solar/", REST_URL);
		return baseurl;
	}
	
	public static String getSmartEnergyReportUrl() {
		String baseurl = String.format("%1$s/energy/", REST_URL);
		return baseurl;
	}
	
	public static String getVerifyReportUrl() {
		String baseurl = String.format("%1$s/verify/", REST_URL);
		return baseurl;
	}
	
	public static String getEN50160ReportUrl() {
		String baseurl = String.format("%1$s/en50160-detail/", REST_URL);
		return baseurl;
	}
	
	public static String getSolarReportPdfUrl() {
		String baseurl = String.format("%1$s/solar/pdf/", REST_URL);
		return baseurl;
	}
	
	public static String getSmartEnergyReportPdfUrl() {
		String baseurl = String.format("%1$s/energy/pdf/", REST_URL);
		return baseurl;
	}
	
	public static String getVerifyReportPdfUrl() {
		String baseurl = String.format("%1$s/verify/pdf/", REST_URL);
		return baseurl;
	}
	
	public static String getEN50160ReportPdfUrl() {
		String baseurl = String.format("%1$s/en50160-detail/pdf/", REST_URL);
		return baseurl;
	}

}
