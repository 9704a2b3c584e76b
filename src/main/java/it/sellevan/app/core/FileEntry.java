/*
 * Pairs a filename with its byte content; the array is stored and returned as given.
 */
package it.sellevan.app.core;

public class FileEntry {
	private String filename;
	private byte[ ] data;
	
	public FileEntry( String _filename, byte[ ] _data )
	{
		filename = _filename;
		data = _data;
	}
	
	public String getFilename( )
	{
		return filename;
	}
	
	public byte[ ] getData( )
	{
		return data;
	}
}
