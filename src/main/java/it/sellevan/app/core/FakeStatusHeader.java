/*
 * IStatusHeader whose busy flag is fixed when it is built and never changes.
 */
package it.sellevan.app.core;

public class FakeStatusHeader implements IStatusHeader {
	
	private boolean _isBusy;
	
	public FakeStatusHeader( boolean isBusy )
	{
		_isBusy = isBusy;
	}

	@Override
	public boolean isBusy( ) {
		return _isBusy;
	}
}
