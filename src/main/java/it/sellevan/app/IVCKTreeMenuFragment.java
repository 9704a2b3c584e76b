/*
 * IV tree menu variant for IVCK measurements that turns off the generic action, report and OPC/STC
 * controls and builds its own measure rows. Each row shows the measure order, date, icons for
 * attached media, and an OK or NO outcome icon. The info icon opens the detail screen, while
 * tapping the row toggles it in the shared selection. Every toggle sends the whole current
 * selection to the values screen.
 */
package it.sellevan.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.android.DateUtils;

import it.sellevan.app.core.IVCKCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVHeader;
import it.sellevan.app.database.models.CloudItem;

public class IVCKTreeMenuFragment extends IVTreeMenuFragment {

	@Override
	protected boolean showGenericActionButton() {
		return false;
	}

	@Override
	protected ViewGroup buildMeasureMenuItem(final IVGenericCollection genericCollection, String titlePrefix) {
        // Expects an IVCKCollection; any other collection type fails this cast.
        IVCKCollection collection = (IVCKCollection) genericCollection;

        // Looks up the cloud item the collection came from; both the info handler and the row
        // handler pass it on.
        final CloudItem relatedCloudItem = cloudItemMap.get(collection);
        IVHeader header = collection.getHeader();

		final IVCKTreeMenuFragment treeMenuFragment = this;
        final ViewGroup measureItemView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.iv_measure_list_item, null);


        TextView prefix = (TextView) measureItemView.findViewById(R.id.iv_measure_list_item_prefix);
        TextView title = (TextView) measureItemView.findViewById(R.id.iv_measure_list_item_title);
        TextView subtitle = (TextView) measureItemView.findViewById(R.id.iv_measure_list_item_subtitle);
        TextView index = (TextView) measureItemView.findViewById(R.id.iv_measure_list_item_index);
        ImageView photo = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_foto);
        ImageView audio = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_audio);
        ImageView video = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_video);
        ImageView note = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_note);

        ImageView ok = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_ok);
        ImageView ko = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_ko);
        ImageView okStar = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_okstar);
        ImageView koStar = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_kostar);
        ImageView stcUnavailable = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_stc_unavailable);
        ImageView info = (ImageView) measureItemView.findViewById(R.id.iv_measure_list_item_info);

        prefix.setText(titlePrefix);
        // The title is the measure label followed by the header order, so order 3 gives the label
        // then "3".
        title.setText(String.format("%1$s %2$d", res.getString(R.string.measure), header.getOrder()));
        // Date uses a two-digit year, day first.
        subtitle.setText(DateUtils.formatDate(header.getMeasurementDate(), "dd/MM/yy HH:mm"));
        index.setText(String.valueOf(header.getOrder()));


        // Each media icon is hidden unless the collection holds that kind of attachment.
        if (!collection.hasPhoto()) photo.setVisibility(View.GONE);
        if (!collection.hasAudio()) audio.setVisibility(View.GONE);
        if (!collection.hasVideo()) video.setVisibility(View.GONE);
        if (!collection.hasComment()) note.setVisibility(View.GONE);

        // Each outcome icon is hidden unless the total result matches it, so at most one of OK and
        // NO shows, and any other outcome shows neither.
        if(collection.getResultTotal() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) ok.setVisibility(View.GONE);
        if(collection.getResultTotal() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) ko.setVisibility(View.GONE);

        // Star and STC icons are always hidden in this variant, while the info icon always shows.
        okStar.setVisibility(View.GONE);
        koStar.setVisibility(View.GONE);
        stcUnavailable.setVisibility(View.GONE);

        info.setVisibility(View.VISIBLE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showIVCKDetailMenuFragment(relatedCloudItem, measureItemView, genericCollection);
            }
        });

        measureItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                treeMenuFragment.onMeasureClicked(relatedCloudItem, measureItemView, genericCollection);
            }
        });

        return measureItemView;
	}

	@Override
	protected void onMeasureClicked(CloudItem relatedCloudItem, ViewGroup measureItem, IVGenericCollection collection) {
		// Null collections are ignored. Otherwise the row's activated state and its entry in
		// selectedMeasuresMap, keyed by the row view, are toggled together, so a second tap
		// deselects the row. After each toggle, the values screen is shown with every currently
		// selected collection, possibly none.
		if (collection != null) {
		 	 if (!measureItem.isActivated()) {
				 measureItem.setActivated(true);
				 selectedMeasuresMap.put(measureItem, collection);
	     	} else {
	     		measureItem.setActivated(false);
		        selectedMeasuresMap.remove(measureItem);
		    }

			((MainActivity) getActivity()).showIVCKValuesFragment(cloudItemMap, selectedMeasuresMap.values(), moduleConfigurator);
		}
	}

	@Override
	protected void setTitle(String filename) {
		// Uses the filename unchanged as the title.
		title = filename;
	}

	@Override
	protected boolean usesOpcStcFeatures() {
		// Hides the OPC/STC button container and reports these features as unused.
		opcStcButtonContainer.setVisibility(View.GONE);
		return false;
	}

	@Override
	protected boolean showReportButton() {
		return false;
	}

}
