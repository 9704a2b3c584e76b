package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

/**
 * One entry of a command's schema in the metaprotocol, as CommandSchema reads it: a name, a length
 * in bytes, an optional value (as text and as a number) and the options below it.
 */
public class CommandSchemaItem {

	private String name;
	private int length;
	private String valueAsString;
	private int value;
	private ArrayList<CommandSchemaItem> options;

	public void setName(String name)
	{
		this.name = name;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public String getValueAsString()
	{
		return valueAsString;
	}

	public void setValueAsString(String valueAsString)
	{
		this.valueAsString = valueAsString;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public void setOptions(ArrayList<CommandSchemaItem> options)
	{
		this.options = options;
	}

}
