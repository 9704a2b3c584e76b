/*
 * Static helpers with no shared state: they reinterpret unsigned words as signed, format byte
 * arrays as text, swap byte order, pack a float into a three-byte mantissa and exponent, map Phase
 * values to counts and flags, and look up entries in protocol JSON. The float packers build on
 * sign, swapEndianInt and intToByteArray; the other methods stand alone.
 */
package it.sellevan.app.core;

import com.pelsavik.android.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Returns 1 for the first five listed types and 2 for the next three. Every other value, null
     * included, falls through to 3.
     */
    public static Integer numberOfPhasesForElectricalSystemType(Phase systype){
        return ( (systype == Phase.PHASE_1ph || systype == Phase.PHASE_1phpe || systype == Phase.PHASE_mppfv1ph ||
                systype == Phase.PHASE_pqafv1ph ||
                systype == Phase.PHASE_3ph)
        ? 1 : ((systype == Phase.PHASE_1ph3w || systype == Phase.PHASE_openleg || systype == Phase.PHASE_3ph3w2andHalf) ? 2 : 3)  );
    }

    /**
     * Reads a 16-bit unsigned value as signed, e.g. 65535 gives -1 and 32768 gives -32768; values
     * up to 32767 are returned as they are.
     */
    public static Integer complementoDueWord(Integer v){
        return v>32767 ? -(65536-v) : v;
    }

    /**
     * The lazy group takes the text inside the first bracket pair only, e.g. "a[b]c[d]" gives "b";
     * without brackets the result is "".
     */
    public static String extractArgument(String argument){
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher m = p.matcher(argument);
        if (m.find())return m.group(1);
        return "";
    }

    /**
     * Shifts by a single 2π, so the result lands in (-π, π] only for inputs within (-3π, 3π]; e.g.
     * -π becomes π.
     */
    public static Double correctAngle(double v){
        return v<=-Math.PI? v+2*Math.PI : (v>Math.PI? v-2*Math.PI : v);
    }

    /**
     * Reads two hex characters per byte, e.g. "0aFF" gives {0x0A, 0xFF}; an odd-length string
     * makes charAt(i+1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Each byte becomes the char with code 0 to 255, so 0xE9 maps to 'é' rather than a negative
     * code.
     */
    public static String byteArrayToString(byte[] message){
        StringBuilder sb = new StringBuilder();
        for (byte b : message) {
            sb.append((char)(0xFF & b));
        }
        return sb.toString();
    }
    /**
     * Writes unsigned decimal values separated by commas, e.g. {1, -1} gives "1,255".
     */
    public static String byteArrayToStringInt(byte[] message){
        StringBuilder sb = new StringBuilder();
        for (byte b : message) {
            if(sb.length()>0)sb.append(',');
            sb.append(0xFF & b);
        }
        return sb.toString();
    }
    /**
     * With unsigned false, a negative byte is sign-extended before toHexString, so 0x80 prints as
     * "0xFFFFFF80" instead of "0x80".
     */
    public static String byteArrayToStringHex(byte[] message, boolean unsigned){
        StringBuilder sb = new StringBuilder();
        for (byte b : message) {
            if(sb.length()>0)sb.append(',');
            int i = b;
            if (unsigned)i = 0xFF & b;
            sb.append("0x" + StringUtils.leftPad(Integer.toHexString(i), 2, '0').toUpperCase(Locale.ITALIAN));
        }
        return sb.toString();
    }
    public static String byteArrayToStringHex(byte[] message){
        return byteArrayToStringHex(message, true);
    }

    /**
     * Writes lower-case hex in groups of four bytes inside angle brackets, e.g. {1,2,3,4,5} gives
     * "<01020304 05>".
     */
    public static String byteArrayToStringIOSLike(byte[] message){
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        int byteCount = 0;
        for (byte b : message) {
            if(byteCount>0 && (byteCount%4==0))sb.append(' ');
            sb.append(StringUtils.leftPad(Integer.toHexString(0xFF & b), 2, '0').toLowerCase(Locale.ITALIAN));
            byteCount++;
        }
        sb.append('>');
        return sb.toString();
    }

    /**
     * Appends the signed decimal text of each byte, not the byte as a char, so {-1, 2} gives the
     * chars '-', '1', '2'.
     */
    public static char[] byteArrayToCharArray(byte[] message){
        StringBuilder sb = new StringBuilder();
        for (byte b : message) {
            sb.append(b);
        }
        return sb.toString().toCharArray();
    }

    public static byte[] appendByte(byte b, byte[] to) {
        return ByteUtils.appendByte(b, to);
    }
    public static byte[] appendBytes(byte[] to, byte[] from) {
        return ByteUtils.appendBytes(to, from);
    }


    public static byte[] shortToByteArray(short n){
        return ByteBuffer.allocate(2).putShort(n).array();
    }
    public static byte[] intToByteArray(int n){
        return ByteBuffer.allocate(4).putInt(n).array();
    }
    /**
     * ByteBuffer writes big-endian, so index 1 is the low-order byte of the short.
     */
    public static byte shortToByte(short n){
        return shortToByteArray(n)[1];
    }

    public static Long complementoDueDoubleWord(Long v){
        // Reads a 32-bit unsigned value as signed, e.g. 4294967295 gives -1; values up to
        // 2147483647 are returned as they are.
        return v> 2147483647L ? -(4294967296L-v) : v;
    }

    /**
     * Sums each entry's "len"; optInt counts a missing or non-numeric len as 0.
     */
    public static int schemeLenght(JSONArray dataStructure){
        int counter=0;
        for (int i = 0; i < dataStructure.length(); i++) {
            counter+=dataStructure.optJSONObject(i).optInt("len");
        }
        return counter;
    }

    /** Value: 32 bit float -> 4 byte */
    public static float swapEndianFloat(float value) {
        // Works on the raw IEEE bits, so the result is the float whose four bytes are reversed.
        int intValue = Float.floatToIntBits(value);
        return Float.intBitsToFloat(swapEndianInt(intValue));
    }

    /** Value: 32 bit int -> 4 byte */
    public static int swapEndianInt(int value) {
        // Moves each of the four bytes to the mirrored position, e.g. 0x11223344 becomes
        // 0x44332211.
        return (value >> 0 & 0xFF) << 24 | (value >> 8 & 0xFF) << 16 | (value >> 16 & 0xFF) << 8
                | (value >> 24 & 0xFF) << 0;
    }

    /** Value: 32 bit float -> 4 byte */
    public static byte[] floatToByteArray(float value){
        // ByteBuffer defaults to big-endian, so the most significant byte comes first.
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /**
     * Packs a non-negative value as a 16-bit mantissa and an 8-bit power of ten. For example, 1.5
     * is scaled to 15000 with exponent -4, giving {0x3A, 0x98, 0xFC}.
     */
    public static byte[] binaryHTValueUnsignedForFloat(float floatToRepresent){
        byte[] data = new byte[3];
        int esponente=0;
        float valoreTemp = floatToRepresent;
        if (floatToRepresent==0){
            valoreTemp = 0;
            esponente = 0;
        }else if (floatToRepresent>=65535){
            // Divides until the mantissa is at most 65535, e.g. 100000 gives 10000 with exponent
            // 1.
            while (valoreTemp>65535){
                valoreTemp/=10;
                esponente++;
            }
        }else{
            // Multiplies until the value passes 65535, then undoes one step so the mantissa fits
            // in 16 bits with as many digits as possible.
            while (valoreTemp<65535){
                valoreTemp*=10;
                esponente--;
            }
            valoreTemp/=10;
            esponente++;
        }
        int i;
        // A negative exponent is stored as its 8-bit two's complement, e.g. -4 becomes 252.
        if(esponente<0){
            i = 256 - ((int)Math.abs(esponente));
        }else {
            i = esponente;
        }
        int val = Math.round(valoreTemp);
        byte[] valArray = intToByteArray(swapEndianInt(val));
        byte[] exponentArray = intToByteArray(swapEndianInt(i));
        // After the swap, bytes 1 and 0 hold the high and low bytes of the low 16 bits, so the
        // mantissa is written big-endian; byte 0 of the swapped exponent is its low byte.
        data[0] = valArray[1];
        data[1] = valArray[0];
        data[2] = exponentArray[0];

        return data;
    }

    /**
     * Same packing as the unsigned form, but it scales the magnitude against 32767 and then
     * restores the sign. For example, -2.5 becomes mantissa -25000 with exponent -4, giving {0x9E,
     * 0x58, 0xFC}.
     */
    public static byte[] binaryHTValueSignedForFloat(float floatToRepresent){
        byte[] data = new byte[3];
        int esponente=0;
        int segno;
        float valoreTemp;
        segno = sign(floatToRepresent);
        valoreTemp = floatToRepresent*segno;
        if (floatToRepresent==0){
            valoreTemp = 0;
            esponente = 0;
        }else if (valoreTemp>=32767){
            while (valoreTemp>32767){
                valoreTemp/=10;
                esponente++;
            }
        }else{
            while (valoreTemp<32767){
                valoreTemp*=10;
                esponente--;
            }
            valoreTemp/=10;
            esponente++;
        }
        // The sign is applied before rounding, so the two mantissa bytes are the 16-bit two's
        // complement of the signed value.
        valoreTemp*=segno;
        int i;
        if(esponente<0){
            i = 256 - ((int)Math.abs(esponente));
        }else {
            i = esponente;
        }
        int val = Math.round(valoreTemp);
        byte[] valArray = intToByteArray(swapEndianInt(val));
        byte[] exponentArray = intToByteArray(swapEndianInt(i));
        data[0] = valArray[1];
        data[1] = valArray[0];
        data[2] = exponentArray[0];

        return data;
    }

    public static int sign(double v){
        return v>0.0 ? 1 : (v<0.0?-1:0);
    }

    /**
     * Only PHASE_3ph3w2andHalf gives 1; every other value, null included, gives 0.
     */
    public static int electricalSystemAdditionalByteValueForPhaseType(Phase systype){
        return systype == Phase.PHASE_3ph3w2andHalf ? 1 : 0;
    }

    public static boolean hasNeutral(Phase phaseSelected){
        return (phaseSelected == Phase.PHASE_1ph3w || phaseSelected == Phase.PHASE_3ph4whighleg || phaseSelected == Phase.PHASE_openleg ||
                phaseSelected == Phase.PHASE_3ph4wpe || phaseSelected == Phase.PHASE_3ph3w2andHalf || phaseSelected == Phase.PHASE_3ph4w);
    }

    /**
     * Uses the same set as hasNeutral minus PHASE_3ph4w.
     */
    public static boolean hasNeutralHarmonics(Phase phaseSelected){
        return (phaseSelected == Phase.PHASE_1ph3w || phaseSelected == Phase.PHASE_3ph4whighleg || phaseSelected == Phase.PHASE_openleg ||
                phaseSelected == Phase.PHASE_3ph4wpe || phaseSelected == Phase.PHASE_3ph3w2andHalf);
    }

    /**
     * Returns the position of the first object in "datastructures" whose name matches exactly, or
     * -1 if the array is missing or no entry matches.
     */
    public static int indexForDataStructure(String dataStructureName, MetaProtocol metaProtocol){
        JSONArray dataStructures = metaProtocol.getJson().optJSONArray("datastructures");
        if (dataStructures!=null) {
            for (int i = 0; i < dataStructures.length(); i++) {
                JSONObject dataStructure = dataStructures.optJSONObject(i);
                if (dataStructure!=null && dataStructure.optString("name", "").equals(dataStructureName)) return i;
            }
            return -1;
        }else{
            return -1;
        }
    }

    /**
     * ArrayUtils.subarray treats toIndex as exclusive and clamps indices that lie out of range.
     */
    public static byte[] dataBlockFromPayloadArray(byte[] payloadRX, int fromIndex, int toIndex){
        return ArrayUtils.subarray(payloadRX, fromIndex, toIndex);
    }

    /**
     * Matches ignoring case but returns the lower-case replacement; names and Phase values not
     * listed come back unchanged.
     */
    public static String correctedName(String name, Phase sysType){
        if (sysType == Phase.PHASE_3ph) {
            if (name.equalsIgnoreCase("v1")) name = "v12";
            else if (name.equalsIgnoreCase("i1")) name = "i3";
        } else if (sysType == Phase.PHASE_3ph3w ||
                sysType == Phase.PHASE_3ph3wopendelta ||
                sysType == Phase.PHASE_aron) {
            if (name.equalsIgnoreCase("v1")) name = "v12";
            else if (name.equalsIgnoreCase("v2")) name = "v23";
            else if (name.equalsIgnoreCase("v3")) name = "v31";
        }
        return name;
    }

    /**
     * Codes 0 to 10 map to unit labels; any other code gives "", the same as code 0.
     */
    public static String measureUnitForAUX(int decvalue){
        switch(decvalue){
            case 0: return "";
            case 1: return "mA";
            case 2: return "°C";
            case 3: return "°F";
            case 4: return "HR%";
            case 5: return "m/s";
            case 6: return "mV";
            case 7: return "LUX 20";
            case 8: return "LUX 2k";
            case 9: return "LUX 20k";
            case 10: return "A";
        }
        return "";
    }
}
