/*
 * Shows IV curve help as a vertical list of titled images built from resources, plus a back button
 * that returns the right drawer to the measures view. Tapping an image shows its matching message
 * in a popup through MainActivity. For a short time after the view is created, the whole activity
 * window ignores touches. The fragment should be built with create so the drawer manager is set
 * before the back button is used.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavik.android.Utils;

import it.sellevan.app.ui.RightDrawerManager;

import org.jetbrains.annotations.Nullable;

public class IVCurveHelpFragment extends Fragment {
	private ViewGroup container;

	private RightDrawerManager rightDrawerManager;

	/**
	 * Sets the drawer manager that the back button calls; a fragment built without it would have a
	 * null manager when the button is tapped.
	 */
	public static IVCurveHelpFragment create(RightDrawerManager rightDrawerManager) {
		IVCurveHelpFragment fragment =  new IVCurveHelpFragment();
		fragment.setRightDrawerManager(rightDrawerManager);

		return fragment;
	}

	public void setRightDrawerManager(RightDrawerManager rightDrawerManager) {
		this.rightDrawerManager = rightDrawerManager;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.iv_curve_help_fragment, container, false);
		this.container = (ViewGroup)view.findViewById(R.id.iv_curve_help_container);

		temporaryDisableTouchEvent();

		return view;
	}

	/**
	 * FLAG_NOT_TOUCHABLE makes the activity window ignore all touches until a Handler on the
	 * calling thread's looper clears the flag 300 ms later.
	 */
	private void temporaryDisableTouchEvent() {
		final Window window = getActivity().getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}, 300);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final IVCurveHelpFragment fragment = this;

		view.findViewById(R.id.iv_curve_help_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the right drawer back to the measures content.
				fragment.rightDrawerManager.showMeasures();
			}
		});

		populateHelp();
	}

	private void populateHelp() {
		// Without the container view nothing is built; otherwise earlier entries are removed
		// first, so repeated calls do not stack duplicates.
		if (container != null) {
			container.removeAllViews();

			Resources res = getResources();

			String[] ivCurveHelpTitles = res.getStringArray(R.array.iv_curve_help_titles);
			String[] ivCurveHelpMessages = res.getStringArray(R.array.iv_curve_help_messages);

			// One help entry for each consecutive iv_curve_help_N drawable
			for (int i = 0; res.getIdentifier("iv_curve_help_" + i, "drawable", getActivity().getPackageName()) != 0; i++) {
				// The loop stops at the first missing index; for example, drawables
				// iv_curve_help_0 to iv_curve_help_2 give three entries. The titles and messages
				// arrays need at least that many items, since index i reads all three.
				int ivCurveImageId = res.getIdentifier("iv_curve_help_" + i, "drawable", getActivity().getPackageName());

				LinearLayout linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The 20 dp side margins go only on the image; the title gets its spacing from
				// padding instead.
				params.setMargins(Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(0, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(0, getActivity()));

				final String currentHelpTitle = ivCurveHelpTitles[i];

				TextView ivCurveTitle = new TextView(getActivity());
				// 20 dp of padding on the left, top and right, with none at the bottom, so the
				// title sits just above its image.
				ivCurveTitle.setPadding(Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(0,getActivity()));
				ivCurveTitle.setText(currentHelpTitle);
				ivCurveTitle.setTextColor(getResources().getColor(R.color.primary_text));

                ImageView ivCurveImage = new ImageView(getActivity());
                ivCurveImage.setImageResource(ivCurveImageId);

				final String currentHelpMessage = ivCurveHelpMessages[i];

				final IVCurveHelpFragment fragment = this;

				// Each listener captures its own message, so every image opens the text with its
				// own index.
				ivCurveImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity)fragment.getActivity()).showPopupMessage(null, currentHelpMessage);
					}
				});

				linearLayout.addView(ivCurveTitle);
				linearLayout.addView(ivCurveImage, params);

				container.addView(linearLayout);
			}
		}
	}
}
