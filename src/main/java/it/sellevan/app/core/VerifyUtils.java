/*
 * Static helpers that turn verification data into display text for the app's measurement screens.
 * They sort test collections by their header markers, map numeric unit codes to unit symbols, and
 * format measured values with range prefixes and a per-outcome decimal count. They also build
 * two-line Spannable labels whose second line is half size, and resolve measure prefixes to
 * localized string resources. No state is shared: each method depends only on its arguments,
 * except the name lookup, which reads the app's resources through the given Context and logs
 * misses.
 */
package it.sellevan.app.core;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class VerifyUtils {

	/**
	 * Order collection in ascending order of the header markers
	 *
	 * @param verifyTestCollection
	 */
	public static void sortCollections(ArrayList<VerifyTestCollection> verifyTestCollection) {

		// Sorts the caller's list in place; Collections.sort is stable, so collections whose three
		// markers are all equal keep their relative order.
		Collections.sort(verifyTestCollection, new Comparator<VerifyTestCollection>() {
			@Override
			public int compare(VerifyTestCollection lhs, VerifyTestCollection rhs) {

				VerifyHeader lHeader = lhs.getHeader();
				VerifyHeader rHeader = rhs.getHeader();

				// Each marker is zero-padded to three digits so that comparing the strings gives
				// marker1 first, then marker2, then marker3, numerically. For example, markers
				// (2,10,1) give "002010001" and (10,1,1) give "010001001", so the first sorts
				// earlier. This equivalence holds only while every marker is between 0 and 999.
				String lString = String.format("%03d%03d%03d", lHeader.getMarker1(), lHeader.getMarker2(), lHeader.getMarker3());
				String rString = String.format("%03d%03d%03d", rHeader.getMarker1(), rHeader.getMarker2(), rHeader.getMarker3());

				return lString.compareTo(rString); // Ascending order
			}
		});
	}

	public static String measureUnitForNumericType(VerifyTestItem verifyMeasureUnit)
	{
		// A null item falls through as code 0, which the Integer overload maps to an empty unit
		// string.
		Integer verifyMeasureValue = 0;
		if(verifyMeasureUnit != null)
			verifyMeasureValue = Integer.valueOf(verifyMeasureUnit.getValue());
		
		// Delegates to the Integer overload, so both entry points share one code table.
		return measureUnitForNumericType(verifyMeasureValue);
	}
	
	/**
	 * Maps a unit code to its symbol; most ranges are one base unit stepping through SI prefixes
	 * in order, e.g. codes 1 to 8 run from nHz to THz and 9 to 13 from nV to kV. Codes 102 and 111
	 * both return "m". The argument must be non-null because it is unboxed.
	 */
	protected static String measureUnitForNumericType(Integer decvalue)
	{
		String str="";
		// Unboxes the code; the public overload never passes null, since it starts from 0.
		switch (decvalue.intValue()) {
		case 0:
			str="";
			break;
		case 1:
			str="nHz";
			break;
		case 2:
			str="uHz";
			break;
		case 3:
			str="mHz";
			break;
		case 4:
			str="Hz";
			break;
		case 5:
			str="kHz";
			break;
		case 6:
			str="MHz";
			break;
		case 7:
			str="GHz";
			break;
		case 8:
			str="THz";
			break;
		case 9:
			str="nV";
			break;
		case 10:
			str="uV";
			break;
		case 11:
			str="mV";
			break;
		case 12:
			str="V";
			break;
		case 13:
			str="kV";
			break;
		case 14:
			str="pA";
			break;
		case 15:
			str="nA";
			break;
		case 16:
			str="uA";
			break;
		case 17:
			str="mA";
			break;
		case 18:
			str="A";
			break;	
		case 19:
			str="kA";
			break;
		case 20:
			str="MA";
			break;
		case 21:
			str="nW";
			break;
		case 22:
			str="uW";
			break;
		case 23:
			str="mW";
			break;
		case 24:
			str="W";
			break;
		case 25:
			str="kW";
			break;
		case 26:
			str="MW";
			break;
		case 27:
			str="GW";
			break;
		case 28:
			str="TW";
			break;

		
		case 29:
			str="nVAR";
			break;
		case 30:
			str="uVAR";
			break;
		case 31:
			str="mVAR";
			break;
		case 32:
			str="VAR";
			break;
		case 33:
			str="kVAR";
			break;
		case 34:
			str="MVAR";
			break;
		case 35:
			str="GVAR";
			break;
		case 36:
			str="TVAR";
			break;

		case 37:
			str="nVA";
			break;
		case 38:
			str="uVA";
			break;
		case 39:
			str="mVA";
			break;
		case 40:
			str="VA";
			break;
		case 41:
			str="kVA";
			break;
		case 42:
			str="MVA";
			break;
		case 43:
			str="GVA";
			break;
		case 44:
			str="TVA";
			break;

		case 45:
			str="nWh";
			break;
		case 46:
			str="uWh";
			break;
		case 47:
			str="mWh";
			break;
		case 48:
			str="Wh";
			break;
		case 49:
			str="kWh";
			break;
		case 50:
			str="MWh";
			break;
		case 51:
			str="GWh";
			break;
		case 52:
			str="TWh";
			break;

		case 53:
			str="nVARh";
			break;
		case 54:
			str="uVARh";
			break;
		case 55:
			str="mVARh";
			break;
		case 56:
			str="VARh";
			break;
		case 57:
			str="kVARh";
			break;
		case 58:
			str="MVARh";
			break;
		case 59:
			str="GVARh";
			break;
		case 60:
			str="TVARh";
			break;

		case 61:
			str="nVAh";
			break;
		case 62:
			str="uVAh";
			break;
		case 63:
			str="mVAh";
			break;
		case 64:
			str="VAh";
			break;
		case 65:
			str="kVAh";
			break;
		case 66:
			str="MVAh";
			break;
		case 67:
			str="GVAh";
			break;
		case 68:
			str="TVAh";
			break;
		case 69:
			// The escape is the Unicode degree sign; codes 69 to 71 give degrees, the apostrophe
			// and the double quote.
			str="\u00B0";
			break;
		case 70:
			str="'";
			break;
		case 71:
			str="\"";
			break;
		case 72:
			str="rad";
			break;
		case 73:
			str="srad";
			break;
		case 74:
			// The escape is the Greek capital omega, so codes 74 to 81 give resistance from n-ohm
			// to T-ohm.
			str="n\u03A9";
			break;
		case 75:
			str="u\u03A9";
			break;
		case 76:
			str="m\u03A9";
			break;
		case 77:
			str="\u03A9";
			break;
		case 78:
			str="k\u03A9";
			break;
		case 79:
			str="M\u03A9";
			break;
		case 80:
			str="G\u03A9";
			break;
		case 81:
			str="T\u03A9";
			break;
		case 82:
			str="n\u03A9m";
			break;
		case 83:
			str="u\u03A9m";
			break;
		case 84:
			str="m\u03A9m";
			break;
		case 85:
			str="\u03A9m";
			break;
		case 86:
			str="k\u03A9m";
			break;
		case 87:
			str="M\u03A9m";
			break;
		case 88:
			str="G\u03A9m";
			break;
		case 89:
			str="T\u03A9m";
			break;
		case 90:
			str="n\u03A9ft";
			break;
		case 91:
			str="u\u03A9ft";
			break;
		case 92:
			str="m\u03A9ft";
			break;
		case 93:
			str="\u03A9ft";
			break;
		case 94:
			str="k\u03A9ft";
			break;
		case 95:
			str="M\u03A9ft";
			break;
		case 96:
			str="G\u03A9ft";
			break;
		case 97:
			str="T\u03A9ft";
			break;
		case 98:
			str="ns";
			break;
		case 99:
			str="us";
			break;
		case 100:
			str="ms";
			break;
		case 101:
			str="s";
			break;
		case 102:
			str="m";
			break;
		case 103:
			str="h";
			break;
		case 104:
			str="d";
			break;
		case 105:
			str="pF";
			break;
		case 106:
			str="nF";
			break;
		case 107:
			str="uF";
			break;
		case 108:
			str="mF";
			break;
		case 109:
			str="F";
			break;
		case 110:
			str="mm";
			break;

		case 111:
			str="m";
			break;
		case 112:
			str="mm2";
			break;
		case 113:
			str="m2";
			break;
		case 114:
			str="%";
			break;
		case 115:
			str="\u00B0C";
			break;
		case 116:
			str="\u00B0F";
			break;
		case 117:
			str="K";
			break;


		// From here the codes are single units rather than prefix runs, so each must be looked up
		// individually.
		case 118:
			str="RH%";
			break;
		case 119:
			str="mLux";
			break;
		case 120:
			str="Lux";
			break;
		case 121:
			str="kLux";
			break;
		case 122:
			str="mcd";
			break;
		case 123:
			str="cd";
			break;
		case 124:
			str="kcd";
			break;
		case 125:
			str="dB";
			break;

		case 126:
			str="dBA";
			break;
		case 127:
			str="dBC";
			break;
		case 128:
			str="m/s";
			break;
		case 129:
			str="km/h";
			break;
		case 130:
			str="ft/s";
			break;
		case 131:
			str="mph";
			break;
		case 132:
			str="uV/W/m2";
			break;
		case 133:
			str="mV/kW/m2";
			break;
		case 134:
			str="W/m2";
			break;
		case 135:
			str="kW/m2";
			break;

		case 136:
			str="BTU";
			break;
		case 137:
			str="%/\u00B0C";
			break;
		case 138:
			str="mA/\u00B0C";
			break;
		case 139:
			str="mV/\u00B0C";
			break;
		case 140:
			str="V/\u00B0C";
			break;
		case 141:
			str="W/\u00B0C";
			break;

		case 142:
			str="in";
			break;
		case 143:
			str="ft";
			break;
		case 144:
			str="yd";
			break;
		case 145:
			str="mi";
			break;
		case 146:
			str="lea";
			break;

		case 147:
			str="\u03A9mm2/m";
			break;
		case 148:
			str="u\u03A9cm";
			break;
		case 149:
			str="u\u03A9in";
			break;
		case 150:
			str="nVARi";
			break;
		case 151:
			str="uVARi";
			break;
		case 152:
			str="mVARi";
			break;
		case 153:
			str="VARi";
			break;
		case 154:
			str="kVARi";
			break;
		case 155:
			str="MVARi";
			break;
		case 156:
			str="GVARi";
			break;

		case 157:
			str="TVARi";
			break;
		case 158:
			str="nVARc";
			break;
		case 159:
			str="uVARc";
			break;
		case 160:
			str="mVARc";
			break;
		case 161:
			str="VARc";
			break;
		case 162:
			str="kVARc";
			break;
		case 163:
			str="MVARc";
			break;
		case 164:
			str="GVARc";
			break;
		case 165:
			str="TVARc";
			break;

		case 166:
			str="nVARhi";
			break;
		case 167:
			str="uVARhi";
			break;
		case 168:
			str="mVARhi";
			break;
		case 169:
			str="VARhi";
			break;
		case 170:
			str="kVARhi";
			break;
		case 171:
			str="MVARhi";
			break;
		case 172:
			str="GVARhi";
			break;
		case 173:
			str="TVARhi";
			break;

		case 174:
			str="nVARhc";
			break;
		case 175:
			str="uVARhc";
			break;
		case 176:
			str="mVARhc";
			break;
		case 177:
			str="VARhc";
			break;
		case 178:
			str="kVARhc";
			break;
		case 179:
			str="MVARhc";
			break;
		case 180:
			str="GVARhc";
			break;
		case 181:
			str="TVARhc";
			break;
		// Code 0, negative codes and any code above 181 all yield an empty string, so callers
		// cannot tell an unknown code from the no-unit code.
		default:
			str="";
			break;

		}

		return str;
	}

	/**
	 * Text for Isc graph <br>
	 * Can be Standard or Prospective
	 */
	public static Spannable typeOfProspectiveForKey(String key) {
		
		// The key must be non-null since equals is called on it; an unrecognised key leaves both
		// rows empty and yields an empty Spannable.
		String finalString = "";
		String firstRow = "";
		String secondRow = "";
		
		// "Standard" gets only the "Isc" row, so no second line or span is added below.
		if (key.equals("Standard")) {
			firstRow = "Isc";
		} else if (key.equals("Max 3Phase")) {
			firstRow = "Isc";
			// The escape is the Unicode o-with-stroke, used here as the three-phase symbol.
			secondRow = "Max 3\u00F8";
		} else if (key.equals("Max Phase-Phase")) {
			firstRow = "Isc";
			secondRow = "Max L-L";
		} else if (key.equals("Max Phase-Neutral")) {
			firstRow = "Isc";
			secondRow = "Max L-N";
		} else if (key.equals("Max Phase-PE")) {
			firstRow = "Isc";
			secondRow = "Max L-PE";
		} else if (key.equals("Min 3Phase")) {
			firstRow = "Isc";
			secondRow = "Min 3\u00F8";
		} else if (key.equals("Min Phase-Phase")) {
			firstRow = "Isc";
			secondRow = "Min L-L";
		} else if (key.equals("Min Phase-Neutral")) {
			firstRow = "Isc";
			secondRow = "Min L-N";
		} else if (key.equals("Min Phase-PE")) {
			firstRow = "Isc";
			secondRow = "Min L-PE";
		}
		
		// The single-row case is built first and is only replaced when a second row exists.
		finalString = firstRow;
		Spannable sb = new SpannableString(finalString);
		// For example, "Max Phase-PE" gives "Isc\nMax L-PE". The second row starts at index 4 and
		// is 8 characters long, so chars 4 to 11 are drawn at half size.
		if (!secondRow.equals("")) {
			finalString = firstRow + "\n" + secondRow;
			sb = new SpannableString (finalString);
			// indexOf finds the second row because the first row is always "Isc", which contains
			// none of the second-row texts. The flags value 0 sets no span flags.
			sb.setSpan(new RelativeSizeSpan(0.5f), finalString.indexOf(secondRow), finalString.indexOf(secondRow) + secondRow.length(), 0);
		}
		
		return sb;
	}

	/**
	 * Sequence number for phases label
	 */
	public static String sequenceString(Integer phaseSeq)
	{
		// Unlisted or zero codes return an empty label; a null argument is not allowed because it
		// is unboxed.
		String str="";
		switch(phaseSeq.intValue()){
			case 1:
				str="1-2-3";
				break;
			case 2:
				str="2-1-3";
				break;
			case 3:
				str="1-1-x";
				break;
			default:
				break;
		}

		return str;
	}

	/**
	 * Format a float with number of decimal from {@link Outcome#getNumDecimals()}
	 *
	 * Special case: if instance of VerifyTestMeasureGroup is null it returns the empty string
	 */
	public static String formattedFloatForPrefix(VerifyTestMeasureGroup g) {

		// A null group yields an empty string, unlike a group whose outcome is not available,
		// which yields "---".
		if (g != null) {

			String prefix = "";
			// Without an additional item the value is printed with no prefix and zero decimals.
			int numDecimals = 0;

			VerifyTestItem va = g.getVerifyAdditional();
			if (va != null) {
				
				// The outcome is used without a null check, so an additional item must carry one.
				Outcome outcome = va.getOutcome();
				// Checked before the range flags, so a not-available outcome returns early even if
				// it is also flagged out of range.
				if (outcome.isNotAvailable()) {
					return "---";
				}
				
				// Under-range takes precedence over over-range when both flags are set.
				if (outcome.isUnderRange())
					prefix = "<";
				else if (outcome.isOverRange())
					prefix = ">";

				numDecimals = outcome.getNumDecimals();
			}

			String str = "";
			str += prefix;

			// Builds the format pattern itself: "%%" becomes a literal percent sign, so 2 decimals
			// produce "%.2f".
			String format = String.format("%%.%df", numDecimals);
			// Locale.ENGLISH keeps the decimal separator a dot whatever the device locale. For
			// example, a value of 3.14159 with 2 decimals and an under-range outcome gives
			// "<3.14".
			str+= String.format(Locale.ENGLISH, format, Float.valueOf(g.getVerifyValue().getValue()));

			return str;
		}

		return "";
	}

	/**
	 * Get the localized measure name for a measure prefix.
	 *
	 * @param prefix prefix of the measure, like l-pe_impendace
	 * @return the localized measure name, or the prefix itself if no string resource matches
	 */
	public static String getMeasureNameFromGroupPrefix(String prefix, Context context) {

		// build resource key: signs are spelled out, dashes and slashes are dropped

		String measureStringKey;
		// A String switch needs a non-null prefix. Only the listed prefixes are rewritten, e.g.
		// "l-pe_impendace" becomes "lpe_impendace"; any other prefix is used as the resource name
		// unchanged.
		switch (prefix) {
			case "r+measured":
				measureStringKey = "rplusmeasured";
				break;
			case "r-measured":
				measureStringKey = "rminusmeasured";
				break;
			case "testcurrent+measured":
				measureStringKey = "testcurrentplusmeasured";
				break;
			case "testcurrent-measured":
				measureStringKey = "testcurrentminusmeasured";
				break;
			case "testtimemeasured+":
				measureStringKey = "testtimemeasuredplus";
				break;
			case "testvoltagevtest+":
				measureStringKey = "testvoltagevtestplus";
				break;
			case "VP-PE_voltage":
				measureStringKey = "VPPE_voltage";
				break;
			case "VP-N_voltage":
				measureStringKey = "VPN_voltage";
				break;
			case "voltage_l-l":
				measureStringKey = "voltage_ll";
				break;
			case "voltage_l-n":
				measureStringKey = "voltage_ln";
				break;
			case "voltage_l-pe":
				measureStringKey = "voltage_lpe";
				break;
			case "v_p-n":
				measureStringKey = "v_pn";
				break;
			case "l-pe":
				measureStringKey = "lpe";
				break;
			case "l-n":
				measureStringKey = "ln";
				break;
			case "voltage_vh-e":
				measureStringKey = "voltage_vhe";
				break;
			case "voltage_vs-es":
				measureStringKey = "voltage_vses";
				break;
			case "x1/2_0":
				measureStringKey = "x12_0";
				break;
			case "x1/2_180":
				measureStringKey = "x12_180";
				break;
			case "l-pn_impendace":
				measureStringKey = "lpn_impendace";
				break;
			case "l-pe_impendace":
				measureStringKey = "lpe_impendace";
				break;
			default:
				measureStringKey = prefix;
		}

		// getIdentifier returns 0 when no string resource has this name in the app's package,
		// which is why the test below is for a positive id.
		int measureIdKey = context.getResources().getIdentifier(measureStringKey, "string", context.getPackageName());

		if (measureIdKey > 0) {
			// On a hit the localized text replaces the prefix, so the return value is the display
			// name.
			prefix = context.getString(measureIdKey);
		} else {
			// A miss is logged at ASSERT level, tagged with the simple class name of the context
			// passed in. The original prefix is returned, not the rewritten key.
			Log.println(Log.ASSERT, context.getClass().getSimpleName(), prefix);
		}

		return prefix;
	}

	/**
	 * Format with small font the description appended to the measure unit
	 */
	public static Spannable formatMeasureUnitAndDescription(String measureUnit, String description) {

		Spannable formatted;

		// A null or empty description returns the unit alone, with no newline and no span.
		if (description != null && !description.equals("")) {

			String measureUnitAndDescription = measureUnit + "\n" + description;

			formatted = new SpannableString(measureUnitAndDescription);
			// The description always ends the string, so the half-size span covers the description only
			// even when its text also occurs in measureUnit.
			formatted.setSpan(new RelativeSizeSpan(0.5f), measureUnitAndDescription.length() - description.length(), measureUnitAndDescription.length(), 0);
		} else {

			// The unit is wrapped unchanged, so callers get a Spannable in both branches.
			formatted = new SpannableString(measureUnit);
		}

		return formatted;
	}
}
