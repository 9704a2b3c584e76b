/*
 * Parses a JSON command description into a name, an opcode from the hex string, parameter items,
 * error items taken from answer.errorpayload.data.option, and expected-answer items. The expected
 * answer comes from answer.payload.data, which may be an array or a single object, and is left
 * empty when the payload has mappedDataStructure. makeSchemaItem builds each item and recurses
 * into nested option entries. JSON errors are logged rather than thrown, so fields may remain
 * null.
 */
package it.sellevan.app.instruments.commands;

import android.util.Log;

import it.sellevan.app.core.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandSchema {

	private final JSONObject json;
	private String name;
	private byte[] hex;
	private ArrayList<CommandSchemaItem> parameters;
	private ArrayList<CommandSchemaItem> errors;
	private ArrayList<CommandSchemaItem> expectedAnswer;

	public CommandSchema(JSONObject dict){

		this.json = dict;

		// Fields are filled in order: name, hex, parameters, errors, expected answer. A missing
		// required key stops parsing there, so a missing name leaves every field null, and a
		// missing answer leaves expectedAnswer null.
		try {
			this.name = this.json.getString("name");
			this.hex = Utils.hexStringToByteArray(this.json.getString("hex"));

			this.parameters = this.buildArray(this.json.optJSONArray("parameters"));

			//Read errors: array in key answer, subkey errorpayload, subkey data, subkey option
			this.errors = this.buildArray(json, new String[]{"answer","errorpayload","data","option"});

			//Read expected answer
			if (this.json.getJSONObject("answer").getJSONObject("payload").has("mappedDataStructure")) {
				this.expectedAnswer = new ArrayList<CommandSchemaItem>();
			}
			else
			{
				//value in key answer, subkey payload, subkey data
				Object data = this.json.getJSONObject("answer").getJSONObject("payload").get("data");

				// If data is neither an array nor an object, expectedAnswer stays null.
				if (data instanceof JSONArray) {
					this.expectedAnswer = this.buildArray((JSONArray)data);
				}
				else if (data instanceof JSONObject) {
					this.expectedAnswer = new ArrayList<CommandSchemaItem>();
					this.expectedAnswer.add(makeSchemaItem((JSONObject)data));
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), Log.getStackTraceString(e));
		}
	}

	public JSONObject getJson(){
		return this.json;
	}

	public ArrayList<CommandSchemaItem> buildArray(JSONObject parent, String[] jsonObjectPath){

		JSONObject currJ = parent;

		// Every key except the last must name a nested object, and the first missing one returns
		// an empty list. The last key is read as an array, so with the errors path it walks
		// answer, errorpayload and data, then reads option.
		for(int i=0; i<jsonObjectPath.length-1; i++)
		{
			String key = jsonObjectPath[i];
			if (currJ.optJSONObject(key)==null)
				return new ArrayList<CommandSchemaItem>();
			currJ = currJ.optJSONObject(key);
		}

		if(currJ == null)
			return new ArrayList<CommandSchemaItem>();

		JSONArray jArray = currJ.optJSONArray(jsonObjectPath[jsonObjectPath.length-1]);

		// An option given as a single object rather than an array also lands here and yields an
		// empty list, unlike makeSchemaItem, which accepts both forms.
		if(jArray == null)
			return new ArrayList<CommandSchemaItem>();

		return buildArray(jArray);
	}

	public ArrayList<CommandSchemaItem> buildArray(JSONArray array){
		ArrayList<CommandSchemaItem> list = new ArrayList<CommandSchemaItem>();
		if(array != null)
		{
			for(int i=0; i < array.length(); i++)
			{
				// An element that is not an object is logged and skipped, so the list can be
				// shorter than the array.
				try {
					CommandSchemaItem schemaItem = makeSchemaItem(array.getJSONObject(i));
					list.add(schemaItem);
				} catch (JSONException e) {
					Log.e(this.getClass().getName(), Log.getStackTraceString(e));
				}
			}
		}
		return list;
	}

	private CommandSchemaItem makeSchemaItem(JSONObject dict) {

		CommandSchemaItem schemaItem = new CommandSchemaItem();

		try {

			schemaItem.setName(dict.getString("name"));
			// Missing len becomes 0.
			schemaItem.setLength(dict.optInt("len", 0));

			if(dict.has("value"))
			{
				schemaItem.setValueAsString(dict.getString("value"));
				// A non-decimal value throws NumberFormatException, which is caught below; the
				// item then keeps its name, length and string value but never receives its
				// options.
				schemaItem.setValue(Integer.parseInt(schemaItem.getValueAsString()));
			}

			ArrayList<CommandSchemaItem> arrOptions = new ArrayList<CommandSchemaItem>();

			//Add eventual children (for objects of type "option")
			if(dict.has("option"))
			{
				Object option = dict.get("option");
				if(option instanceof JSONArray)
				{
					JSONArray optionArr = (JSONArray) option;
					for(int j = 0; j < optionArr.length(); j++)
					{
						// Recurses, so options can nest to any depth.
						arrOptions.add(makeSchemaItem(optionArr.getJSONObject(j)));
					}
				}
				else if (option instanceof JSONObject) {
					JSONObject optionObj = (JSONObject)option;
					arrOptions.add(makeSchemaItem(optionObj));
				}
			}
			schemaItem.setOptions(arrOptions);
		}
		catch(NumberFormatException nfe)
		{
			Log.e(this.getClass().getName(), Log.getStackTraceString(nfe));
		}
		catch(JSONException e)
		{
			Log.e(this.getClass().getName(), Log.getStackTraceString(e));
		}

		// Always returns an item, possibly only partly filled, and never null.
		return schemaItem;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public byte[] getHex()
	{
		return hex;
	}

	public void setHex(byte[] hex)
	{
		this.hex = hex;
	}

	public ArrayList<CommandSchemaItem> getParameters()
	{
		return parameters;
	}

	public void setParameters(ArrayList<CommandSchemaItem> parameters)
	{
		this.parameters = parameters;
	}

	public ArrayList<CommandSchemaItem> getErrors()
	{
		return errors;
	}

	public void setErrors(ArrayList<CommandSchemaItem> errors)
	{
		this.errors = errors;
	}

	public ArrayList<CommandSchemaItem> getExpectedAnswer()
	{
		return expectedAnswer;
	}

}
