/*
 * Builds the main dashboard: a cloud status icon, buttons for the cloud profile, the demo chooser,
 * instrument connection and a store page, plus the app version. Each button calls a private method
 * that acts through the MainActivity passed to create. Every cloud action first checks that the
 * activity's cloud manager exists. updateCloudIcon is public so the icon can follow cloud state
 * changes, and it does nothing until the view has been created.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavik.android.Utils;

/**
 * Fragment che mostra la dashboard dell'applicazione.
 * Permette di accedere al profilo Cloud, alla scelta della demo, alla connessione
 * dello strumento e alla pagina dell'app HT Sales.
 */
public class DashboardFragment extends Fragment {

    /**
     * Set only through create; a fragment made any other way has it null.
     */
    private MainActivity activity;
    private ImageView cloudButton;
    private ImageView cloudIcon;
    private ImageView demoButton;
    private ImageView connectInstrumentButton;
    private ImageView downloadHtSalesAppButton;

    public static DashboardFragment create(MainActivity activity) {
        DashboardFragment dashboardFragment = new DashboardFragment();
        dashboardFragment.activity = activity;
        return dashboardFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inizializza la cloudIcon (di tipo ImageView).
        cloudIcon = (ImageView)view.findViewById(R.id.fragment_dashboard_cloud_icon);
        // Without a cloud manager, no icon image is set here.
        if (activity.getCloudManager() != null) {
            updateCloudIcon(activity.getCloudManager().isCloudOn());
        }

        // Inizializza il pulsante per aprire il profilo Cloud.
        cloudButton = (ImageView)view.findViewById(R.id.fragment_dashboard_cloud_button);
        final DashboardFragment fragment = this;
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openCloud();
            }
        });

        // Inizializza il pulsante per aprire la scelta della Demo.
        demoButton = (ImageView)view.findViewById(R.id.fragment_dashboard_demo_button);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openChooseDemoFragment();
            }
        });

        // Inizializza il pulsante per connettere lo strumento.
        connectInstrumentButton = (ImageView)view.findViewById(R.id.fragment_dashboard_connect_instrument_button);
        connectInstrumentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.connectInstrument();
            }
        });

        // Inizializza il pulsante per aprire la pagina dell'applicazione HT Sales sul Play Store.
        downloadHtSalesAppButton = (ImageView)view.findViewById(R.id.fragment_dashboard_download_ht_sales_app_button);
        downloadHtSalesAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.downloadHtSalesApp();
            }
        });

        // The version is filled in last, after all listeners are attached.
        showAppVersion(view);
    }

    private void openCloud() {
        // Opens the left drawer, then the cloud screen when the cloud is on, otherwise the login
        // form; it does nothing without a cloud manager.
        if (activity.getCloudManager() != null) {
            activity.showLeftDrawer();
            if (activity.getCloudManager().isCloudOn()) {
                activity.getCloudManager().showCloudFragment();
            } else {
                activity.getCloudManager().showLoginForm();
            }
        }
    }

    private void openChooseDemoFragment() {
        activity.showChooseDemoFragment();
    }

    private void connectInstrument() {
        if (activity.getCloudManager() != null) {
            // The cloud screen is hidden, when a manager exists, before the instrument search
            // starts.
            activity.getCloudManager().hideCloudFragment();
        }
        activity.startInstrumentSearch();
    }

    private void downloadHtSalesApp() {
        // The store page opens only when a connection is available; otherwise an alert is shown
        // and no intent is launched.
        if (Utils.connectionAvailable(getActivity())) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=it.htcatalogo.app"));
            startActivity(i);
        } else {
            activity.showAlert(getString(R.string.attenzione), getString(R.string.connection_not_available));
        }
    }

    private void showAppVersion(View view) {
        try {
            // The version name comes from the package info, so for example "2.1" is shown as
            // "v2.1". Any failure is only printed and leaves the text unchanged.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            TextView appVersionView = (TextView)view.findViewById(R.id.fragment_dashboard_app_version);
            appVersionView.setText(String.format("v%s", pInfo.versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while cloudIcon is null, which is the case before onViewCreated has run.
     */
    public void updateCloudIcon(boolean cloudOn) {
        if (cloudIcon != null) {
            if (cloudOn) {
                cloudIcon.setImageResource(R.drawable.ic_cloudon_new);
            } else {
                cloudIcon.setImageResource(R.drawable.ic_cloudoff_new);
            }
        }
    }
}
