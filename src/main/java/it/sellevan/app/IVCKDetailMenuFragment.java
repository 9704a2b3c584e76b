/*
 * Shows the detail panel for one measurement collection in a left drawer menu: a header with the
 * measure label, its order and date, a list of title/value rows for irradiance, temperature and
 * the Voc/Isc figures with pass/fail marks, and the PV module label. onCreateView looks up the
 * child views, and onViewCreated wires four media buttons and a parameters button.
 * setIVGenericCollection fills the screen and needs onCreateView to have run first, because it
 * uses measureName and res. The collection field is shared state: each media form callback
 * replaces it, so later clicks and the parameters button see the updated collection.
 */
package it.sellevan.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.android.Callback;
import com.pelsavik.android.DateUtils;
import com.pelsavik.android.Utils;

import it.sellevan.app.core.IVCKCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.database.models.CloudItem;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses LeftDrawerMenuFragment through the three hooks below: the layout to inflate, an
 * action bar text override and a back button.
 */
public class IVCKDetailMenuFragment extends LeftDrawerMenuFragment {

    private TextView measureName;
    private ViewGroup valuesContainer;
    private ViewGroup videoButton;
    private ViewGroup audioButton;
    private ViewGroup photoButton;
    private ViewGroup textButton;
    /**
     * These indicator images are shown when the collection already holds media of that kind, and
     * hidden otherwise.
     */
    private ImageView videoButtonEnabled;
    private ImageView audioButtonEnabled;
    private ImageView photoButtonEnabled;
    private ImageView textButtonEnabled;
    private ViewGroup parametersButton;
    /**
     * Never looked up in this fragment's layout; it is only stored by its setter and handed
     * unchanged to the parameters screen.
     */
    private ViewGroup relatedMeasureItem;
    /**
     * Cached in onCreateView; stays null until then, so string lookups before that point would
     * fail.
     */
    private Resources res;

    /**
     * Handed to every media form together with the collection; remains null unless setCloudItem is
     * called.
     */
    private CloudItem cloudItem;
    /**
     * The collection on display; setIVGenericCollection and each media form callback replace it.
     */
    private IVGenericCollection collection;
    private TextView panelName;
    private View loader;

    private String title;

    @Override
    protected int getLayout() {
        return R.layout.ivck_detail_menu_fragment;
    }

    @Override
    protected String getActionBarText(String text) {
        // Falls back to the caller's text whenever title is null.
        return title != null ? title : text;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout returned by getLayout(), so every id looked up below
        // must exist in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        res = getActivity().getResources();

        measureName = (TextView) view.findViewById(R.id.ivck_detail_header_measure_name);
        valuesContainer = (ViewGroup) view.findViewById(R.id.ivck_detail_values_container);

        videoButton = (ViewGroup) view.findViewById(R.id.ivck_detail_video_button);
        audioButton = (ViewGroup) view.findViewById(R.id.ivck_detail_audio_button);
        photoButton = (ViewGroup) view.findViewById(R.id.ivck_detail_photo_button);
        textButton = (ViewGroup) view.findViewById(R.id.ivck_detail_text_button);

        videoButtonEnabled = (ImageView) view.findViewById(R.id.ivck_detail_video_button_enabled);
        audioButtonEnabled = (ImageView) view.findViewById(R.id.ivck_detail_audio_button_enabled);
        photoButtonEnabled = (ImageView) view.findViewById(R.id.ivck_detail_photo_button_enabled);
        textButtonEnabled = (ImageView) view.findViewById(R.id.ivck_detail_text_button_enabled);

        parametersButton = (ViewGroup) view.findViewById(R.id.ivck_detail_parameters_button);

        panelName = (TextView) view.findViewById(R.id.ivck_detail_panel_name);
        loader = view.findViewById(R.id.ivck_detail_loader);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps a named reference so the anonymous listeners can reach getActivity() on the
        // fragment.
        final IVCKDetailMenuFragment fragment = this;

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gets the collection back from the video form and stores it, so later clicks and
                // the parameters button work on the updated one; only the video indicator is
                // refreshed here.
                Callback<IVGenericCollection> f = new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection actionValue) {
                        collection = actionValue;

                        if (collection.hasVideo()) {
                            videoButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            videoButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                };

                // Passes the current collection, which is still null if no collection has been set
                // yet.
                Utils.showVideoForm(fragment.getActivity(), collection, cloudItem, f);
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the video button, but refreshes only the audio indicator from
                // hasAudio().
                Callback<IVGenericCollection> f = new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection actionValue) {
                        collection = actionValue;

                        if (collection.hasAudio()) {
                            audioButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            audioButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                };

                Utils.showAudioForm(fragment.getActivity(), collection, cloudItem, f);
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again, refreshing only the photo indicator from hasPhoto().
                Callback<IVGenericCollection> f = new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection actionValue) {
                        collection = actionValue;

                        if (collection.hasPhoto()) {
                            photoButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            photoButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                };

                Utils.showPhotoForm(fragment.getActivity(), collection, cloudItem, f);
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text button maps to the comment form, and its indicator follows
                // hasComment().
                Callback<IVGenericCollection> f = new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection actionValue) {
                        collection = actionValue;

                        if (collection.hasComment()) {
                            textButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            textButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                };

                Utils.showCommentForm(fragment.getActivity(), collection, cloudItem, f);
            }
        });

        // Casts the host activity to MainActivity, so this fragment must live in a MainActivity or
        // a click throws ClassCastException; the collection passed on includes any change made by
        // the media forms.
        parametersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showIVCKParametersListMenuFragment(relatedMeasureItem, collection);
            }
        });
    }

    /**
     * Store a value for the click handlers; they do not refresh the view.
     */
    public void setCloudItem(CloudItem cloudItem) {
        this.cloudItem = cloudItem;
    }

    public void setRelatedMeasureItem(ViewGroup relatedMeasureItem) {
        this.relatedMeasureItem = relatedMeasureItem;
    }

    /**
     * Must be called after onCreateView and with a non-null collection, because the header line
     * below dereferences collection, measureName and res before any null check.
     */
    public void setIVGenericCollection(IVGenericCollection collection) {
        this.collection = collection;

        // Gives "<measure label> <order> (<date>)", with the date as two-digit day, month and year
        // followed by 24-hour time; for order 3 the middle part reads "3".
        measureName.setText(String.format("%1$s %2$d (%3$s)", res.getString(R.string.measure), this.collection.getHeader().getOrder(), DateUtils.formatDate(collection.getHeader().getMeasurementDate(), "dd/MM/yy HH:mm")));

        // Indicators are refreshed before the list; both read the collection field set just above.
        activateMediaButtonsIfNeeded();
        populateList();
    }

    /**
     * Rebuilds the rows from scratch: removeAllViews comes first so repeated calls do not stack
     * rows. The cast assumes an IVCKCollection and throws ClassCastException for any other
     * subtype.
     */
    private void populateList() {
        if (collection != null) {
            valuesContainer.removeAllViews();

            IVCKCollection ivck = (IVCKCollection) collection;

            ViewGroup item0 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value, null);
            TextView title0 = (TextView) item0.findViewById(R.id.list_item_title);
            TextView value0 = (TextView) item0.findViewById(R.id.list_item_value);
            title0.setText(res.getString(R.string.iv_irradiance));
            // The cast to int truncates, so an irradiance of 812.9 shows as "812 W/m2".
            value0.setText(String.format("%1$d %2$s", (int) ivck.getIrradiance(), "W/m2"));
            valuesContainer.addView(item0);

            ViewGroup item1 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value, null);
            TextView title1 = (TextView) item1.findViewById(R.id.list_item_title);
            TextView value1 = (TextView) item1.findViewById(R.id.list_item_value);
            title1.setText(res.getString(R.string.iv_temperature));
            // One decimal, rounded half-up, so 25.46 shows as "25.5 °C"; String.format uses the
            // default locale, which may put a comma in place of the point.
            value1.setText(String.format("%1$.1f %2$s", ivck.getTemperature(), "\u00B0C"));
            valuesContainer.addView(item1);

            ViewGroup item2 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value, null);
            TextView title2 = (TextView) item2.findViewById(R.id.list_item_title);
            TextView value2 = (TextView) item2.findViewById(R.id.list_item_value);
            title2.setText("Voc avg");
            // Voltages use one decimal and the currents below use two, so 0.456 A shows as "0.46
            // A".
            value2.setText(String.format("%1$.1f %2$s", ivck.getVocMeanOc(), "V"));
            valuesContainer.addView(item2);

            ViewGroup item3 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value, null);
            TextView title3 = (TextView) item3.findViewById(R.id.list_item_title);
            TextView value3 = (TextView) item3.findViewById(R.id.list_item_value);
            title3.setText("Isc avg");
            value3.setText(String.format("%1$.2f %2$s", ivck.getIscMeanOc(), "A"));
            valuesContainer.addView(item3);

            ViewGroup item4 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value, null);
            TextView title4 = (TextView) item4.findViewById(R.id.list_item_title);
            TextView value4 = (TextView) item4.findViewById(R.id.list_item_value);
            title4.setText("Voc opc");
            value4.setText(String.format("%1$.1f %2$s", ivck.getVocMeasuredOc(), "V"));
            valuesContainer.addView(item4);

            ViewGroup item5 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value, null);
            TextView title5 = (TextView) item5.findViewById(R.id.list_item_title);
            TextView value5 = (TextView) item5.findViewById(R.id.list_item_value);
            title5.setText("Isc opc");
            value5.setText(String.format("%1$.2f %2$s", ivck.getIscMeasuredOc(), "A"));
            valuesContainer.addView(item5);

            // Outcome rows use a layout with four marks. Both star marks are always hidden. The ok
            // mark keeps its layout visibility only for IVCKOUTCOME_OK, and the ko mark only for
            // IVCKOUTCOME_NO, so any other outcome hides both.
            ViewGroup item6 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value_outcome, null);
            TextView title6 = (TextView) item6.findViewById(R.id.list_item_title);
            TextView value6 = (TextView) item6.findViewById(R.id.list_item_value);
            ImageView outcomeOK6 = (ImageView) item6.findViewById(R.id.list_item_ok);
            ImageView outcomeKO6 = (ImageView) item6.findViewById(R.id.list_item_ko);
            ImageView outcomeOKStar6 = (ImageView) item6.findViewById(R.id.list_item_okstar);
            ImageView outcomeKOStar6 = (ImageView) item6.findViewById(R.id.list_item_kostar);
            title6.setText("Voc stc");
            value6.setText(String.format("%1$.1f %2$s", ivck.getVocMeasuredSc(), "V"));
            outcomeOKStar6.setVisibility(View.GONE);
            outcomeKOStar6.setVisibility(View.GONE);
            if (ivck.getResultVocSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) {
                outcomeOK6.setVisibility(View.GONE);
            }
            if (ivck.getResultVocSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) {
                outcomeKO6.setVisibility(View.GONE);
            }
            valuesContainer.addView(item6);

            // Same visibility rule as the Voc row, driven by the Isc result.
            ViewGroup item7 = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_title_value_outcome, null);
            TextView title7 = (TextView) item7.findViewById(R.id.list_item_title);
            TextView value7 = (TextView) item7.findViewById(R.id.list_item_value);
            ImageView outcomeOK7 = (ImageView) item7.findViewById(R.id.list_item_ok);
            ImageView outcomeKO7 = (ImageView) item7.findViewById(R.id.list_item_ko);
            ImageView outcomeOKStar7 = (ImageView) item7.findViewById(R.id.list_item_okstar);
            ImageView outcomeKOStar7 = (ImageView) item7.findViewById(R.id.list_item_kostar);
            title7.setText("Isc stc");
            value7.setText(String.format("%1$.2f %2$s", ivck.getIscMeasuredSc(), "A"));
            outcomeOKStar7.setVisibility(View.GONE);
            outcomeKOStar7.setVisibility(View.GONE);
            if (ivck.getResultIscSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_OK) {
                outcomeOK7.setVisibility(View.GONE);
            }
            if (ivck.getResultIscSc() != IVCKCollection.IVCKOutcome.IVCKOUTCOME_NO) {
                outcomeKO7.setVisibility(View.GONE);
            }
            valuesContainer.addView(item7);

            // The panel label comes from the header's panel configuration and is rewritten on each
            // call.
            panelName.setText(ivck.getHeader().getIVPanelConfiguration().getLabelPVModule());
        }
    }

    /**
     * Sets every indicator to VISIBLE or GONE, which also clears marks left by a previous
     * collection; with a null collection nothing changes, and the indicators keep their earlier
     * state.
     */
    private void activateMediaButtonsIfNeeded() {
        if (collection != null) {
            if (collection.hasVideo()) {
                videoButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                videoButtonEnabled.setVisibility(View.GONE);
            }

            if (collection.hasAudio()) {
                audioButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                audioButtonEnabled.setVisibility(View.GONE);
            }

            if (collection.hasPhoto()) {
                photoButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                photoButtonEnabled.setVisibility(View.GONE);
            }

            if (collection.hasComment()) {
                textButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                textButtonEnabled.setVisibility(View.GONE);
            }
        }
    }

}
