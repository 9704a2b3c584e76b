/*
 * Renders one card per selected measurement, showing irradiance, temperature, several Voc and Isc
 * readings and their OK/KO icons. onCreateView must run first, because setSelectedIVCKTreeMeasures
 * uses the loader and container views it looks up. That setter copies the measurements, sorts them
 * by header order and then rebuilds the container on the calling thread. Each rebuild clears the
 * container first, so calling the setter again replaces the cards instead of appending to them.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.android.DateUtils;

import it.sellevan.app.core.IVCKCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.database.models.CloudItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class IVCKValuesFragment extends Fragment {
	
	private ViewGroup valuesContainer;
	private View loader; 
	/**
	 * A sorted copy of the caller's collection, in ascending header order, so later changes to the
	 * caller's collection do not reorder the cards.
	 */
	private ArrayList<IVGenericCollection> selectedIVCKTreeMeasures;
	private HashMap<IVGenericCollection, CloudItem> cloudItemMap; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ivck_values_fragment, container, false);
		valuesContainer = (ViewGroup) view.findViewById(R.id.ivck_values_container);
		loader = view.findViewById(R.id.ivck_values_loader);
		return view;
	}
	
	public void setCloudItemMap(HashMap<IVGenericCollection, CloudItem> cloudItemMap) {
		this.cloudItemMap = cloudItemMap; 
	}
	
	/**
	 * Copies and sorts the given measurements, then rebuilds the cards at once. If onCreateView
	 * has not run yet, loader is still null and the visibility call throws NullPointerException.
	 */
	public void setSelectedIVCKTreeMeasures(Collection<IVGenericCollection> selectedIVCKTreeMeasures) {
		this.selectedIVCKTreeMeasures = new ArrayList<IVGenericCollection>(selectedIVCKTreeMeasures);
		Collections.sort(this.selectedIVCKTreeMeasures, new Comparator<IVGenericCollection>() {
			@Override
			public int compare(IVGenericCollection collection1,
					IVGenericCollection collection2) {
				// Sorts ascending by header order. Collections.sort is stable, so two measurements
				// with the same order keep the sequence the caller gave them.
				return Integer.valueOf(collection1.getHeader().getOrder()).compareTo(collection2.getHeader().getOrder());
			}
		});
		loader.setVisibility(View.VISIBLE);
		populateContainer();
	}
	
	/**
	 * Removes every existing card, then adds one card per measurement. Each element must be an
	 * IVCKCollection, or the cast below throws ClassCastException. The loader is hidden only after
	 * the last card has been added.
	 */
	private void populateContainer() {
		valuesContainer.removeAllViews();
		for (IVGenericCollection measurement : selectedIVCKTreeMeasures) {
			IVCKCollection collection = (IVCKCollection) measurement;
			// The card is inflated without a parent, so the layout parameters on its XML root are
			// not applied; addView gives it the container's default ones.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.ivck_values, null);
			TextView header = (TextView) view.findViewById(R.id.ivck_values_header);
			// The header holds the localized measure label, the order number, and the date in
			// parentheses as day/month/two-digit year with 24-hour time.
			header.setText(String.format("%1$s %2$d (%3$s)", getString(R.string.measure), 
					collection.getHeader().getOrder(), 
					DateUtils.formatDate(collection.getHeader().getMeasurementDate(), "dd/MM/yy HH:mm")));
			
			TextView irradianceValue = (TextView) view.findViewById(R.id.ivck_values_irradiance_value);
			// The cast truncates before the comparison. So 65535.4 becomes 65535 and shows "---",
			// while 812.9 shows "812 W/m2"; any value from 65535 up is shown as the placeholder.
			if ((int) collection.getIrradiance() >= 65535) {
				irradianceValue.setText("---");
			} else {
				irradianceValue.setText(String.format("%1$d %2$s", (int) collection.getIrradiance(), "W/m2"));
			}
			
			TextView temperatureValue = (TextView) view.findViewById(R.id.ivck_values_temperature_value);
			// Temperatures outside -20 to 100, bounds included, show the placeholder. Values
			// inside the range keep one decimal, so 25.36 shows "25.4 °C".
			if (collection.getTemperature() < -20 || collection.getTemperature() > 100) {
				temperatureValue.setText("---");
			} else {
				temperatureValue.setText(String.format("%1$.1f %2$s", collection.getTemperature(), "\u00b0C"));
			}
			
			TextView vocAvgOpcValue = (TextView) view.findViewById(R.id.ivck_values_voc_avg_opc_value);
			vocAvgOpcValue.setText(String.format("%1$.1f %2$s", collection.getVocMeanOc(), "V"));
			
			TextView vocOpcValue = (TextView) view.findViewById(R.id.ivck_values_voc_opc_value);
			vocOpcValue.setText(String.format("%1$.1f %2$s", collection.getVocMeasuredOc(), "V"));
			
			ImageView vocOpcOk = (ImageView) view.findViewById(R.id.ivck_values_voc_opc_ok);
			ImageView vocOpcKo = (ImageView) view.findViewById(R.id.ivck_values_voc_opc_ko);
			ImageView vocOpcOkStar = (ImageView) view.findViewById(R.id.ivck_values_voc_opc_okstar);
			ImageView vocOpcKoStar = (ImageView) view.findViewById(R.id.ivck_values_voc_opc_kostar);
			
			// The star icons are always hidden. The OK icon stays visible only for IVCKOUTCOME_OK
			// and the KO icon only for IVCKOUTCOME_NO; any other outcome hides both. The three
			// checks below repeat this pattern.
			vocOpcOkStar.setVisibility(View.GONE);
			vocOpcKoStar.setVisibility(View.GONE);
			if (collection.getResultVocOc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) {
				vocOpcOk.setVisibility(View.GONE);
			}
			if (collection.getResultVocOc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) {
				vocOpcKo.setVisibility(View.GONE);
			}
			
			TextView vocStcValue = (TextView) view.findViewById(R.id.ivck_values_voc_stc_value);
			vocStcValue.setText(String.format("%1$.1f %2$s", collection.getVocMeasuredSc(), "V"));
			
			ImageView vocStcOk = (ImageView) view.findViewById(R.id.ivck_values_voc_stc_ok);
			ImageView vocStcKo = (ImageView) view.findViewById(R.id.ivck_values_voc_stc_ko);
			ImageView vocStcOkStar = (ImageView) view.findViewById(R.id.ivck_values_voc_stc_okstar);
			ImageView vocStcKoStar = (ImageView) view.findViewById(R.id.ivck_values_voc_stc_kostar);
			
			vocStcOkStar.setVisibility(View.GONE);
			vocStcKoStar.setVisibility(View.GONE);
			if (collection.getResultVocSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) {
				vocStcOk.setVisibility(View.GONE);
			}
			if (collection.getResultVocSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) {
				vocStcKo.setVisibility(View.GONE);
			}
			
			TextView iscOpcValue = (TextView) view.findViewById(R.id.ivck_values_isc_opc_value);
			// Currents keep two decimals and voltages one, so 8.456 shows "8.46 A".
			iscOpcValue.setText(String.format("%1$.2f %2$s", collection.getIscMeasuredOc(), "A"));
			
			ImageView iscOpcOk = (ImageView) view.findViewById(R.id.ivck_values_isc_opc_ok);
			ImageView iscOpcKo = (ImageView) view.findViewById(R.id.ivck_values_isc_opc_ko);
			ImageView iscOpcOkStar = (ImageView) view.findViewById(R.id.ivck_values_isc_opc_okstar);
			ImageView iscOpcKoStar = (ImageView) view.findViewById(R.id.ivck_values_isc_opc_kostar);
			
			iscOpcOkStar.setVisibility(View.GONE);
			iscOpcKoStar.setVisibility(View.GONE);
			if (collection.getResultIscOc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) {
				iscOpcOk.setVisibility(View.GONE);
			}
			if (collection.getResultIscOc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) {
				iscOpcKo.setVisibility(View.GONE);
			}
				
			TextView iscAvgOpcValue = (TextView) view.findViewById(R.id.ivck_values_isc_avg_opc_value);
			iscAvgOpcValue.setText(String.format("%1$.2f %2$s", collection.getIscMeanOc(), "A"));
			
			TextView iscStcValue = (TextView) view.findViewById(R.id.ivck_values_isc_stc_value);
			iscStcValue.setText(String.format("%1$.2f %2$s", collection.getIscMeasuredSc(), "A"));
			
			ImageView iscStcOk = (ImageView) view.findViewById(R.id.ivck_values_isc_stc_ok);
			ImageView iscStcKo = (ImageView) view.findViewById(R.id.ivck_values_isc_stc_ko);
			ImageView iscStcOkStar = (ImageView) view.findViewById(R.id.ivck_values_isc_stc_okstar);
			ImageView iscStcKoStar = (ImageView) view.findViewById(R.id.ivck_values_isc_stc_kostar);
			
			iscStcOkStar.setVisibility(View.GONE);
			iscStcKoStar.setVisibility(View.GONE);
			if (collection.getResultIscSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) {
				iscStcOk.setVisibility(View.GONE);
			}
			if (collection.getResultIscSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) {
				iscStcKo.setVisibility(View.GONE);
			}
			
			valuesContainer.addView(view);
		}
		loader.setVisibility(View.GONE);
	}
	
}
