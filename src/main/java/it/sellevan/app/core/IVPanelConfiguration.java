/*
 * Decodes a binary PV panel record into module parameters and converts them to and from a string
 * map. The constructor stores the Resources and calls init. init reads a 16-bit structure type
 * from bytes 1–2 and has HeaderParser split the bytes into tokens using the JSON scheme. It then
 * copies each token it recognises into a field, scaling numeric values by the token's formula when
 * one applies. setNewPanelConfiguration overwrites the same fields from a map, and
 * getPanelConfigurationMap writes them back out under the same keys. setRawData reruns init with
 * the scheme kept by the last non-empty init.
 */
package it.sellevan.app.core;

import android.content.res.Resources;

import com.pelsavik.android.ByteUtils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

 public class IVPanelConfiguration extends GenericHeader {
	
	/**
	 * Set only when init receives non-empty bytes; getRawDataCopy passes it to
	 * ByteUtils.cloneArray.
	 */
	private byte[] rawData;
	private Resources resources;
	private JSONArray dataStructureScheme;
	
	private String labelPVModule;
	private float nominalVOC;
	private float nominalVMPP;
	private float nominalISC;
	private float nominalIMPP;
	private float nominalPMax;
	private float alpha;
	private float beta;
	private float gamma;
	private float noct; // normal operating cell temperature
	private float tolerancePlus;
	private float toleranceMinus;
	/**
	 * Held in thousandths as an integer, truncated: a scaled value of 0.4567 is stored as 456.
	 */
	private int rs;
	private double kappa;
	private String technology;
	private float efficiencyYearlyLoss;
	private short dataStructureType;
	
	
	
	public IVPanelConfiguration(byte[] rawData, JSONArray dataStructureScheme, Resources r){
		resources = r;
		init(rawData,dataStructureScheme);
	}
	
	private void init(byte[] rawData, JSONArray dataStructureScheme){
		// Null or empty input leaves every field unchanged. Otherwise at least three bytes are
		// needed for the type read below.
		if (rawData!=null && rawData.length>0){
			this.rawData = rawData;
			
			this.dataStructureScheme = dataStructureScheme;
			// rawData[2] is the high byte and rawData[1] the low byte. BigInteger reads them as
			// signed, so {0x01, 0x05} gives 261, and a high byte of 0x80 or above gives a negative
			// type.
			dataStructureType = new BigInteger(new byte[]{rawData[2],rawData[1]}).shortValue();
			
			// CREATE A DATA STRUCTURE
			HeaderParser parser = new HeaderParser();
			ArrayList<DataToken> parsedData = parser.parse(rawData, dataStructureScheme);
			
			// get data by data structure
			int currentByteIndex = 0;
			int tokenLength = 0;
			for(DataToken token: parsedData){
				
				String tokenName = token.getName();
				tokenLength = token.getLength();
				currentByteIndex += tokenLength;
				
				// Token names without a matching case are ignored. A formula is parsed with
				// Float.valueOf, so it must be a plain number: a raw 3785 with formula "0.01"
				// becomes 37.85. Without a formula the factor is 1.
				switch(tokenName){
					case "labelpvmodule":
						labelPVModule = clearStringValue(token);
						break;
					case "nominalvoc":
						float nominalVOCVal = token.getFloatValue();
						nominalVOCVal = nominalVOCVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						nominalVOC = nominalVOCVal;
						break;
					case "nominalvmpp":
						float nominalVMPPVal = token.getFloatValue();
						nominalVMPPVal = nominalVMPPVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						nominalVMPP = nominalVMPPVal;
						break;
					case "nominalisc":
						float nominalISCVal = token.getFloatValue();
						nominalISCVal = nominalISCVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						nominalISC = nominalISCVal;
						break;
					case "nominalimpp":
						float nominalIMPPVal = token.getFloatValue();
						nominalIMPPVal = nominalIMPPVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						nominalIMPP = nominalIMPPVal;
						break;
					case "nominalpmax":
						float nominalPMaxVal = token.getFloatValue();
						nominalPMaxVal = nominalPMaxVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						nominalPMax = nominalPMaxVal;
						break;
					case "alpha":
						// Unlike the float fields, alpha, beta and gamma are read as integers and
						// passed through Utils.complementoDueWord before scaling.
						float alphaVal = Utils.complementoDueWord(token.getIntValue()).intValue();
						alphaVal = alphaVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						alpha = alphaVal;
						break;
					case "beta":
						float betaVal = Utils.complementoDueWord(token.getIntValue()).intValue();
						betaVal = betaVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						beta = betaVal;
						break;
					case "gamma":
						float gammaVal = Utils.complementoDueWord(token.getIntValue()).intValue();
						gammaVal = gammaVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						gamma = gammaVal;
						break;
					case "noct":
						float noctVal = token.getFloatValue();
						noctVal = noctVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						noct = noctVal;
						break;
					case "tolerance_plus":
						float tolerancePlusVal = token.getFloatValue();
						tolerancePlusVal = tolerancePlusVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						tolerancePlus = tolerancePlusVal;
						break;
					case "tolerance_minus":
						float toleranceMinusVal = token.getFloatValue();
						toleranceMinusVal = toleranceMinusVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						toleranceMinus = toleranceMinusVal;
						break;
					case "rs": 
						float rsVal = token.getFloatValue();
						// The scaled resistance is multiplied by 1000 and truncated to match the
						// integer storage of rs.
						rs = Float.valueOf((rsVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f)) * 1000f).intValue();
						break;
					case "kappa": 
						long kappaLongVal = token.getLongValue();
						// kappa is read as a long, passed through Utils.complementoDueDoubleWord,
						// and scaled in double precision with Double.valueOf of the formula.
						kappaLongVal = Utils.complementoDueDoubleWord(kappaLongVal);
						double kappaDoubleVal = Double.valueOf(kappaLongVal);
						kappaDoubleVal = kappaDoubleVal * (token.canCalculateValueWithForumula()?Double.valueOf(token.getFormula()):1.0);
						kappa = kappaDoubleVal;
						break;
					case "technology":
						technology = clearStringValue(token);
						break;	
					case "yearlyloss":
						float yearlyLossTechVal = token.getFloatValue();
						yearlyLossTechVal = yearlyLossTechVal * (token.canCalculateValueWithForumula()?Float.valueOf(token.getFormula()):1.0f);
						efficiencyYearlyLoss = yearlyLossTechVal;
						break;	
				}
	
			}// end for		
		}// end if
	}
	
	/**
	 * Re-encodes the token string as UTF-8 and drops zero bytes, then appends each remaining byte
	 * as a char. Pure ASCII text comes back unchanged, but a character encoded in several bytes
	 * becomes several chars.
	 */
	private String clearStringValue(DataToken token){
		StringBuffer textBuffer = new StringBuffer();
		byte[] bytes = token.getString().getBytes(Charset.forName("UTF-8"));
		for(byte b: bytes){
			if(b!=0){
				textBuffer.append((char)b);
			}
		}
		return textBuffer.toString();
	}
	
	/**
	 * Each numeric key is parsed with Float.valueOf, so a missing key or non-numeric text throws.
	 * rs is multiplied by 1000 as in init, and kappa is parsed as a float and then widened. "tech"
	 * must be an integer: 0 gives std, 1 gives cap, 2 gives hit, and any other number gives std.
	 */
	public void setNewPanelConfiguration(HashMap<String, String> panel){
		labelPVModule = panel.get("model");
		nominalVOC = Float.valueOf(panel.get("voc"));
		nominalVMPP = Float.valueOf(panel.get("vmpp"));
		nominalISC = Float.valueOf(panel.get("isc"));
		nominalIMPP = Float.valueOf(panel.get("impp"));
		nominalPMax = Float.valueOf(panel.get("maxp"));
		alpha = Float.valueOf(panel.get("a"));
		beta = Float.valueOf(panel.get("b"));
		gamma = Float.valueOf(panel.get("g"));
		noct = Float.valueOf(panel.get("noct"));
		tolerancePlus = Float.valueOf(panel.get("tolp"));
		toleranceMinus = Float.valueOf(panel.get("tolm"));
		rs = Float.valueOf(Float.valueOf(panel.get("rs")) * 1000f).intValue();
		kappa = Float.valueOf(panel.get("k"));
		
		int tech = Integer.valueOf(panel.get("tech"));
		switch(tech){
			case 0:
				technology = "std";
			break;
			case 1:
				technology = "cap";
			break;
			case 2:
				technology = "hit";
			break;
			default:
				technology = "std";
		} // end switch
		
		efficiencyYearlyLoss = Float.valueOf(panel.get("degr"));
		
	}
	
	public byte[] getRawDataCopy(){
		return ByteUtils.cloneArray(rawData);
	}
	
	public void setRawData(byte[] rawData){
		init(rawData,dataStructureScheme);
	}
	

	public String getLabelPVModule() {
		return labelPVModule;
	}

	public float getNominalVOC() {
		return nominalVOC;
	}

	public float getNominalVMPP() {
		return nominalVMPP;
	}

	public float getNominalISC() {
		return nominalISC;
	}

	public float getNominalIMPP() {
		return nominalIMPP;
	}

	public float getNominalPMax() {
		return nominalPMax;
	}

	public float getAlpha() {
		return alpha;
	}

	public float getBeta() {
		return beta;
	}

	public float getGamma() {
		return gamma;
	}

	public float getNoct() {
		return noct;
	}

	public float getTolerancePlus() {
		return tolerancePlus;
	}

	public float getToleranceMinus() {
		return toleranceMinus;
	}

	/**
	 * Returns the stored thousandths, not the original value: a resistance of 0.35 comes back as
	 * 350.0. Only getPanelConfigurationMap divides by 1000.
	 */
	public float getRs() {
		return rs;
	}

	public double getKappa() {
		return kappa;
	}

	public String getTechnology() {
		return technology;
	}

	public float getEfficiencyYearlyLoss() {
		return efficiencyYearlyLoss;
	}
	
	/**
	 * Uses the keys that setNewPanelConfiguration reads, except that "tech" holds the technology
	 * text rather than its number. "rs" is converted back from thousandths, so 350 is written as
	 * "0.35".
	 */
	public HashMap<String,String> getPanelConfigurationMap(){
		HashMap<String, String> panel = new HashMap<String, String>();
		panel.put("model", labelPVModule);
		panel.put("voc", Float.toString(nominalVOC));
		panel.put("vmpp", Float.toString(nominalVMPP));
		panel.put("isc", Float.toString(nominalISC));
		panel.put("impp", Float.toString(nominalIMPP));
		panel.put("maxp", Float.toString(nominalPMax));
		panel.put("a", Float.toString(alpha));
		panel.put("b", Float.toString(beta));
		panel.put("g", Float.toString(gamma));
		panel.put("noct", Float.toString(noct));
		panel.put("tolp", Float.toString(tolerancePlus));
		panel.put("tolm", Float.toString(toleranceMinus));
		panel.put("rs", Float.toString(rs/1000f));
		panel.put("k", Double.toString(kappa));
		panel.put("tech", technology);
		panel.put("degr", Float.toString(efficiencyYearlyLoss));
		return panel;
	}
}
