/*
 * A tree menu whose extra action button saves a comparison and whose report button is hidden. On
 * click, every collection in ivGenericCollections is encoded in list order, the results are joined
 * into one byte array, and the data is saved with the instrument of the first cloud item.
 */
package it.sellevan.app;

import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.database.models.Instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IVTreeComparisonMenuFragment extends IVTreeMenuFragment {
    @Override
    protected boolean showGenericActionButton() {
        return true;
    }

    @Override
    protected String getGenericActionButtonText(){
        return getResources().getString(R.string.iv_tree_comparison_save_comparison);
    }

    @Override
    protected void onGenericActionButtonClick(){
        saveComparison();
    }

    private void saveComparison(){
        // The first item's instrument is used for all collections, so cloudItems must not be
        // empty.
        Instrument instrument = cloudItems.get(0).getInstrument(getActivity());

        ByteArrayOutputStream iviDataStream = new ByteArrayOutputStream();
        // write(byte[]) comes from OutputStream and declares IOException; if one is caught, the
        // bytes written before it are still saved.
        try {
            for (IVGenericCollection collectionToEncode : ivGenericCollections)
                iviDataStream.write(IVUtils.encodeCollectionAsHIV_CIV(getActivity(), (IVCollection) collectionToEncode, instrument));
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] iviData = iviDataStream.toByteArray();
        IVUtils.saveIVCurveData(getActivity(), iviData, instrument);
    }

    @Override
    protected boolean showReportButton(){
        return false;
    }
}
