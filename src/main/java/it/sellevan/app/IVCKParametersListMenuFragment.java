/*
 * IV parameters menu variant that hides the change-panel button and reports it as unavailable.
 */
package it.sellevan.app;

import android.view.View;

public class IVCKParametersListMenuFragment extends IVParametersListMenuFragment {

	@Override
	protected boolean showChangePanelButton() {
		changePanelButton.setVisibility(View.GONE);
		return false;
	}

}
