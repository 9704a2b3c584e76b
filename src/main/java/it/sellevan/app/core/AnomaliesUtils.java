/*
 * Splits a module's raw anomaly bytes into fixed-size records and parses each one into an
 * AnomalyHeaderAndDatablock. The record size is the sum of the len fields in the metaprotocol's
 * anomalies data structure, and the record count comes from the recording header.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlvm.iphone.NSData;

public class AnomaliesUtils {

	public static ArrayList<AnomalyHeaderAndDatablock> getAnomaliesForHeader(
			RecordingHeader header,
			ModuleData moduleData) {
		
		
		MetaProtocol metaprotocol = moduleData.getMetaprotocol();
		NSData anomaliesData = moduleData.getAnomaliesData();
		
		ArrayList<AnomalyHeaderAndDatablock> retVal = new ArrayList<AnomalyHeaderAndDatablock>();
		// With no anomalies, or no data structure for them, the result is an empty list.
		if (header.getNumAnomaliesOccurred() > 0)
		{
			JSONArray dataStructure = metaprotocol.getDataStructure(ModuleConfigurator.DATASTRUCTURE_ANOMALIES_KEY);
			if (dataStructure != null) {
				// Each element's len adds to the record size; elements that are not objects, or
				// that lack len, add zero.
				int anomalyLength = 0;
				for (int i=0;i<dataStructure.length();i++)
				{
					JSONObject jsonObject = dataStructure.optJSONObject(i);
					if (jsonObject != null)
						anomalyLength += jsonObject.optInt("len", 0);
				}

				for (int i=0;i<header.getNumAnomaliesOccurred();i++)
				{
					HeaderParser parser = new HeaderParser();
					// Record i spans bytes i*len up to (i+1)*len, so with len 12 record 2 covers
					// bytes 24 to 35; ArrayUtils.subarray clips the end to the array length, so a
					// short buffer gives a shorter or empty slice.
					byte[] subData = ArrayUtils.subarray(anomaliesData.getBytes(), i*anomalyLength, i*anomalyLength + anomalyLength);
					ArrayList<DataToken> tokens = parser.parse(NSData.dataWithBytes(subData), dataStructure);
					AnomalyHeaderAndDatablock ano = new AnomalyHeaderAndDatablock(tokens);
					retVal.add(ano);
				}
			}
		}
		return retVal;
	}

}
