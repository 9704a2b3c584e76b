/*
 * Fills a table of per-phase and total electrical measures (voltages, currents, THD, apparent,
 * active and reactive power, power factors, neutral current, frequency) from a
 * MultimeterDataSource. onCreateView wraps each phase row and the total row of the layout in a
 * PhaseRowHolder, and loadDataSource computes every visible phase row through
 * calculateValuesForPhase. Each phase row stores its own P and Q, and loadDataSource then sums
 * those into the totals. Because loadDataSource is called from both onCreateView and setDataSource
 * and returns until both the view and the source exist, the two calls may come in either order.
 */
package it.sellevan.app;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsavik.android.ViewFinder;

import it.sellevan.app.core.Complex;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.MultimeterDataSource;
import it.sellevan.app.core.MultimeterItem;
import it.sellevan.app.core.Phase;
import it.sellevan.app.core.SnapshotSamplingCollection;
import it.sellevan.app.core.Utils;
import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class RMSFragment extends Fragment {
	/**
	 * Kept as Object and cast to MultimeterDataSource at each use, so any other type set here
	 * fails at the first cast in loadDataSource.
	 */
	private Object dataSource;
	/**
	 * Phase rows in layout order, so index i is phase i+1. It stays null until onCreateView, and
	 * loadDataSource treats null as "view not built yet".
	 */
	private List<PhaseRowHolder> phaseHolders;
	/**
	 * Rebuilt by initTotalHolder on every load, so its set of measures follows the current
	 * protocol's frequency capability.
	 */
	private PhaseRowHolder totalHolder;
	private View totalRow;
	private View frequencyCell;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		phaseHolders = new ArrayList<PhaseRowHolder>();
		View view = inflater.inflate(R.layout.fragment_rms_values, container, false);
		View multimeterRowContainerView = view.findViewById(R.id.multimeter_row_container);

		ViewGroup multimeterPhaseRowCountainer = (ViewGroup) multimeterRowContainerView;
		String phaseLabel = this.getResources().getString(R.string.fase);
		String totalLabel = this.getResources().getString(R.string.totali);

		// Each direct child may hold a phase row, the total row, or neither. The "phase N" label
		// uses the child position i+1, not the count of phase rows found so far.
		for (int i = 0; i < multimeterPhaseRowCountainer.getChildCount(); i++) {
			View multimeterPhaseRow = multimeterPhaseRowCountainer.getChildAt(i).findViewById(R.id.multimeter_phase_row);

			if (multimeterPhaseRow != null) {
				PhaseRowHolder phaseRowHolder = new PhaseRowHolder(multimeterPhaseRow,
						String.format("%s %d", phaseLabel, i + 1), getActivity(), PhaseMeasures.values());
				phaseHolders.add(phaseRowHolder);

			}

			View multimeterTotalRow = multimeterPhaseRowCountainer.getChildAt(i).findViewById(R.id.multimeter_total_row);
			if (multimeterTotalRow != null) {
				totalRow = multimeterTotalRow;
				frequencyCell = totalRow.findViewById(R.id.rms_total_row_frequency);
			}
		}
		// Covers the case where setDataSource ran before the view existed and only stored the
		// source.
		loadDataSource();
		return view;
	}

	public Object readDataBlock(ModuleConfigurator modulConfig) {
		Object object = modulConfig.getMultimeterdatablock();
		return object;
	}

	/**
	 * Before onCreateView this only stores the source. Afterwards it redraws the whole table at
	 * once.
	 */
	public void setDataSource(Object dataSource) {
		this.dataSource = dataSource;
		loadDataSource();
	}

	private void loadDataSource() {
		if (dataSource == null || phaseHolders == null) {
			return;
		}
		// Runs before any totalHolder use below, because the holder for the current source is only
		// created here.
		initTotalHolder();
		MultimeterDataSource ds = (MultimeterDataSource) dataSource;
		Phase electricalSystem = ds.getPhaseSelected();
		int numOfPhases = ds.getNumberOfPhases();
		// Every row is shown first, so a source with more phases than the previous one brings back
		// rows hidden on an earlier load.
		Enumeration<PhaseRowHolder> phases = Collections.enumeration(phaseHolders);
		while (phases.hasMoreElements()) {
			PhaseRowHolder current = phases.nextElement();
			current.showRow();
		}
		totalHolder.showRow();

		// Hides rows from the third down to numOfPhases+1. With 1 phase, i runs 3 then 2, hiding
		// rows 3 and 2 and, at i == 2, the total row as well. With 2 phases only row 3 is hidden.
		// At least three phase holders must exist for this. Clearing P and Q keeps hidden rows out
		// of the totals.
		for (int i = 3; i > numOfPhases; i--) {
			PhaseRowHolder current = phaseHolders.get(i - 1);
			current.hideRow();
			current.setPValue(null);
			current.setQValue(null);
			if (i == 2) {
				totalHolder.hideRow();
			}
		}
		// Frequency is written only when the protocol tracks it, which matches the column
		// initTotalHolder left visible.
		if (((MultimeterDataSource) dataSource).getMetaProtocol().hasCapability(InstrumentConnector.CAPABILITY_TRACKSFREQUENCY)) {
			totalHolder.setValue(TotalMeasures.Frequency, String.format("%.2f", ds.getFrequency()), -1, electricalSystem);
		}


		// Total badges are reset so only those chosen from the signs of pTot and qTot further down
		// stay visible.
		totalHolder.hideIndBadge(TotalMeasures.Qtot);
		totalHolder.hideCapBadge(TotalMeasures.Qtot);
		totalHolder.hideIndBadge(TotalMeasures.dPFtot);
		totalHolder.hideCapBadge(TotalMeasures.dPFtot);
		totalHolder.hideIndBadge(TotalMeasures.PFtot);
		totalHolder.hideCapBadge(TotalMeasures.PFtot);

		// Items are looked up by name, and any of them may be null depending on what the source
		// holds.
		MultimeterItem itemV1 = ds.getItemByName("v1");
		MultimeterItem itemI1 = ds.getItemByName("i1");

		MultimeterItem itemV2 = ds.getItemByName("v2");
		MultimeterItem itemI2 = ds.getItemByName("i2");

		MultimeterItem itemV3 = ds.getItemByName("v3");
		MultimeterItem itemI3 = ds.getItemByName("i3");

		MultimeterItem itemIn = ds.getItemByName("in");
		MultimeterItem itemVforARON = null;

		// The fourth argument is the partner voltage for the phase-to-phase value: V1 with V2, V2
		// with V3, V3 with V1. Single phase passes none, so Uxx shows "-".
		if (numOfPhases == 1) {
			calculateValuesForPhase(itemV1, itemI1, 0, null, null);
		} else if (numOfPhases == 2) {
			calculateValuesForPhase(itemV1, itemI1, 0, itemV2, null);
			calculateValuesForPhase(itemV2, itemI2, 1, null, null);
		} else {
			calculateValuesForPhase(itemV1, itemI1, 0, itemV2, null);
			calculateValuesForPhase(itemV2, itemI2, 1, itemV3, null);
			// Rows 0 and 1 were already computed above and are partly overwritten here, so this
			// block must come after those calls. Row 0 shows V1 RMS as Uxx. Row 1 shows V3 RMS as
			// Uxx, with every power cell dashed and P and Q stored as 0.0, so it adds nothing to
			// the totals.
			if (electricalSystem == Phase.PHASE_aron || electricalSystem == Phase.PHASE_3ph3wopendelta) {
				{
					// The V2 collection regenerated with inverse samples becomes, through
					// FFTMultimeterItemForSamplingCollection, the voltage item used with I3 for
					// row 2 and for the fundamental totals below.
					SnapshotSamplingCollection collection = itemV2.getCollection().regenerateWithInverseSamples();
					PhaseRowHolder phaseRowHolder = phaseHolders.get(0);
					phaseRowHolder.setValue(PhaseMeasures.Uxx, String.format("%.2f", itemV1.getRmsValue()), 0, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.Urms, "-", 0, electricalSystem);

					phaseRowHolder = phaseHolders.get(1);
					phaseRowHolder.hideIndBadge(PhaseMeasures.Q);
					phaseRowHolder.hideCapBadge(PhaseMeasures.Q);
					phaseRowHolder.hideIndBadge(PhaseMeasures.dPF);
					phaseRowHolder.hideCapBadge(PhaseMeasures.dPF);
					phaseRowHolder.hideIndBadge(PhaseMeasures.Pfx);
					phaseRowHolder.hideCapBadge(PhaseMeasures.Pfx);

					phaseRowHolder.setValue(PhaseMeasures.Uxx, String.format("%.2f", itemV3.getRmsValue()), 1, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.Urms, "-", 1, electricalSystem);

					phaseRowHolder.setValue(PhaseMeasures.P, "-", 1, electricalSystem);
					phaseRowHolder.setPValue(0.0);

					phaseRowHolder.setValue(PhaseMeasures.Q, "-", 1, electricalSystem);
					phaseRowHolder.setQValue(0.0);

					phaseRowHolder.setValue(PhaseMeasures.S, "-", 1, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.dPF, "-", 1, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.Pfx, "-", 1, electricalSystem);


					itemVforARON = ds.FFTMultimeterItemForSamplingCollection(collection);
					calculateValuesForPhase(itemV3, itemI3, 2, null, itemVforARON);
				}

			} else {
				// Outside the aron and open-delta cases, phase 3 is computed only when both of its
				// items exist, and it is paired with V1 for Uxx.
				if (itemV3 != null && itemI3 != null) {
					calculateValuesForPhase(itemV3, itemI3, 2, itemV1, null);
				}
			}
		}

		// Totals sum the P and Q last stored on every phase row. Rows with no stored value, such
		// as hidden ones, are skipped.
		Double pTot = 0.0;
		Double qTot = 0.0;
		Enumeration<PhaseRowHolder> phaseHolders = Collections.enumeration(this.phaseHolders);
		while (phaseHolders.hasMoreElements()) {
			PhaseRowHolder phaseRowHolder = phaseHolders.nextElement();
			if (phaseRowHolder != null) {
				if (phaseRowHolder.getPValue() != null) {
					pTot = pTot + phaseRowHolder.getPValue();
				}
				if (phaseRowHolder.getQValue() != null) {
					qTot = qTot + phaseRowHolder.getQValue();
				}
			}
		}
		totalHolder.setValue(TotalMeasures.Ptot, String.format("%.2f", pTot / 1000), -1, electricalSystem);
		totalHolder.setValue(TotalMeasures.Qtot, String.format("%.2f", qTot / 1000), -1, electricalSystem);

		// S takes the sign of pTot. For pTot = -3000 and qTot = 4000, sqrt(9e6 + 16e6) = 5000
		// becomes -5000, shown as -5.00 in kVA.
		Double sTot = Math.signum(pTot) * Math.sqrt(Math.pow(pTot, 2.0) + Math.pow(qTot, 2.0));
		totalHolder.setValue(TotalMeasures.Stot, String.format("%.2f", sTot / 1000), -1, electricalSystem);

		// For pTot = 3000 and qTot = 4000 this gives 3000 / 5000 = 0.6. The result keeps the sign
		// of pTot, because the denominator is positive.
		Double pfTot = 0.0;
		// The power factor stays 0.0 whenever the total active power is exactly zero.
		if (pTot != 0.0)
			pfTot = pTot / Math.sqrt(Math.pow(pTot, 2.0) + Math.pow(qTot, 2.0));

		totalHolder.setValue(TotalMeasures.PFtot, String.format("%.2f", pfTot), -1, electricalSystem);
		Log.println(Log.ASSERT, getClass().getSimpleName(), "pTot: " + String.format("%.2f", pTot / 1000) + "; qTot: "
				+ String.format("%.2f", qTot / 1000));

		// When P and Q share a sign, the inductive badge is shown; when their signs differ, the
		// capacitive one is shown. If either total is exactly zero, neither branch runs and the
		// badges stay hidden from the reset above.
		if (pTot > 0 && qTot > 0 || (pTot < 0 && qTot < 0)) {
			totalHolder.showIndBadge(TotalMeasures.Qtot);
			totalHolder.showIndBadge(TotalMeasures.PFtot);
			totalHolder.showIndBadge(TotalMeasures.dPFtot);

		}
		if (pTot > 0 && qTot < 0 || (pTot < 0 && qTot > 0)) {
			totalHolder.showCapBadge(TotalMeasures.Qtot);
			totalHolder.showCapBadge(TotalMeasures.PFtot);
			totalHolder.showCapBadge(TotalMeasures.dPFtot);
		}

		// The fundamental totals add, per phase, the real and imaginary parts of V_h1 times the
		// conjugate of I_h1. For V = (230, 0) and I = (6, -8), the conjugate is (6, 8) and the
		// product is (1380, 1840), which gives dpfTot = 1380 / 2300 = 0.6.
		Double pTotH1 = 0.0;
		Double qTotH1 = 0.0;
		if (electricalSystem != Phase.PHASE_aron && electricalSystem != Phase.PHASE_3ph3wopendelta) {

			if (itemV1 != null && itemI1 != null) {
				pTotH1 = pTotH1 + Complex.multiply(itemV1.getFFTComplex(1), itemI1.getFFTComplex(1).coniugated()).getRealNumber();
			}
			if (itemV2 != null && itemI2 != null) {
				pTotH1 = pTotH1 + Complex.multiply(itemV2.getFFTComplex(1), itemI2.getFFTComplex(1).coniugated()).getRealNumber();
			}
			if (itemV3 != null && itemI3 != null) {
				pTotH1 = pTotH1 + Complex.multiply(itemV3.getFFTComplex(1), itemI3.getFFTComplex(1).coniugated()).getRealNumber();
			}
			if (itemV1 != null && itemI1 != null) {
				qTotH1 = qTotH1 + Complex.multiply(itemV1.getFFTComplex(1), itemI1.getFFTComplex(1).coniugated()).getImaginaryUnit();
			}
			if (itemV2 != null && itemI2 != null) {
				qTotH1 = qTotH1 + Complex.multiply(itemV2.getFFTComplex(1), itemI2.getFFTComplex(1).coniugated()).getImaginaryUnit();
			}
			if (itemV3 != null && itemI3 != null) {
				qTotH1 = qTotH1 + Complex.multiply(itemV3.getFFTComplex(1), itemI3.getFFTComplex(1).coniugated()).getImaginaryUnit();
			}
		} else {
			// For aron and open delta, the totals use V1 with I1 and the regenerated voltage with
			// I3, matching the row computation. The V2/I2 term is not included. itemVforARON is
			// only set in the three-phase aron branch above, and when it is null its terms are
			// skipped.
			if (itemV1 != null && itemI1 != null) {
				pTotH1 = pTotH1 + Complex.multiply(itemV1.getFFTComplex(1), itemI1.getFFTComplex(1).coniugated()).getRealNumber();
			}

			if (itemVforARON != null && itemI3 != null) {
				pTotH1 = pTotH1 + Complex.multiply(itemVforARON.getFFTComplex(1), itemI3.getFFTComplex(1).coniugated()).getRealNumber();
			}

			if (itemV1 != null && itemI1 != null) {
				qTotH1 = qTotH1 + Complex.multiply(itemV1.getFFTComplex(1), itemI1.getFFTComplex(1).coniugated()).getImaginaryUnit();
			}
			if (itemVforARON != null && itemI3 != null) {
				qTotH1 = qTotH1 + Complex.multiply(itemVforARON.getFFTComplex(1), itemI3.getFFTComplex(1).coniugated()).getImaginaryUnit();
			}
		}

		Double dpfTot = 0.0;

		// Like pfTot, this stays 0.0 unless the fundamental active total is non-zero.
		if (pTotH1 != 0.0)
			dpfTot = pTotH1 / Math.sqrt(Math.pow(pTotH1, 2.0) + Math.pow(qTotH1, 2.0));
		totalHolder.setValue(TotalMeasures.dPFtot, String.format("%.2f", dpfTot), -1, electricalSystem);

		// For 3ph4w the neutral is the RMS of the per-sample sum i1 + i2 + i3, where a missing
		// phase contributes 0. For two samples whose sums are 2 and -2, the mean of squares is 4
		// and the result is 2.00. I2 and I3 must have at least as many samples as I1.
		if (electricalSystem == Phase.PHASE_3ph4w) {

			Double iNeutral = 0.0;
			if (itemI1 != null) {
				Double iNeutralTmp = 0.0;
				for (int i = 0; i < itemI1.getCollection().getSamples().size(); i++) {
					Double i1Sample = 0.0;
					Double i2Sample = 0.0;
					Double i3Sample = 0.0;
					if (itemI1 != null) {
						i1Sample = itemI1.getCollection().getSamples().get(i);
					}
					if (itemI2 != null) {
						i2Sample = itemI2.getCollection().getSamples().get(i);
					}
					if (itemI3 != null) {
						i3Sample = itemI3.getCollection().getSamples().get(i);
					}
					iNeutralTmp = iNeutralTmp + Math.pow(i1Sample + i2Sample + i3Sample, 2.0);
				}

				iNeutral = Math.sqrt(iNeutralTmp / itemI1.getCollection().getSamples().size());
			}

			// An RMS of exactly zero is shown as "-" instead of 0.00.
			if (!iNeutral.equals(0.0)) {
				totalHolder.setValue(TotalMeasures.Ineutral, String.format("%.2f", iNeutral), -1, electricalSystem);
			} else {
				totalHolder.setValue(TotalMeasures.Ineutral, "-", -1, electricalSystem);
			}
		} else {
			// In other systems the measured "in" channel is used, but only when Utils.hasNeutral
			// accepts the system and the item exists. Otherwise the value stays 0.0 and shows "-".
			Double iNeutral = 0.0;
			if (Utils.hasNeutral(electricalSystem) && itemIn != null) {
				Double iNeutralTmp = 0.0;
				for (int i = 0; i < itemIn.getCollection().getSamples().size(); i++) {
					Double inSample = itemIn.getCollection().getSamples().get(i);

					iNeutralTmp = iNeutralTmp + Math.pow(inSample, 2.0);
				}

				iNeutral = Math.sqrt(iNeutralTmp / itemIn.getCollection().getSamples().size());
			}

			if (!iNeutral.equals(0.0)) {
				totalHolder.setValue(TotalMeasures.Ineutral, String.format("%.2f", iNeutral), -1, electricalSystem);
			} else {
				totalHolder.setValue(TotalMeasures.Ineutral, "-", -1, electricalSystem);
			}
		}

	}

	/**
	 * Writes one row's measures and stores its P and Q for the totals. When itemVforARON is
	 * non-null it replaces itemV as the voltage, and item2 is ignored. Otherwise item2, if given,
	 * pairs with itemV for Uxx. All six badges are hidden first, so badges left from the previous
	 * load do not linger.
	 */
	private void calculateValuesForPhase(MultimeterItem itemV, MultimeterItem itemI, int phaseIndex, MultimeterItem item2, MultimeterItem itemVforARON) {

		Phase electricalSystem = ((MultimeterDataSource) dataSource).getPhaseSelected();

		PhaseRowHolder phaseRowHolder = phaseHolders.get(phaseIndex);
		phaseRowHolder.hideIndBadge(PhaseMeasures.Q);
		phaseRowHolder.hideCapBadge(PhaseMeasures.Q);
		phaseRowHolder.hideIndBadge(PhaseMeasures.dPF);
		phaseRowHolder.hideCapBadge(PhaseMeasures.dPF);
		phaseRowHolder.hideIndBadge(PhaseMeasures.Pfx);
		phaseRowHolder.hideCapBadge(PhaseMeasures.Pfx);

		if (itemVforARON != null) {
			Log.println(Log.ASSERT, getClass().getSimpleName(), "calculateValuesForPhase: itemVforARON");
			double vEffConcatenata = itemVforARON.getRmsValue();

			phaseRowHolder.setValue(PhaseMeasures.Urms, "-", phaseIndex, electricalSystem);
			phaseRowHolder.setValue(PhaseMeasures.Uxx, String.format("%.2f", vEffConcatenata), phaseIndex, electricalSystem);

			phaseRowHolder.setValue(PhaseMeasures.Irms, String.format("%.2f", itemI.getRmsValue()), phaseIndex, electricalSystem);

			phaseRowHolder.setValue(PhaseMeasures.ThdI, String.format("%.2f", itemI.getThdValue()), phaseIndex, electricalSystem);
			phaseRowHolder.setValue(PhaseMeasures.ThdU, String.format("%.2f", itemVforARON.getThdValue()), phaseIndex, electricalSystem);

			Double pValue = powerWithVoltageAndCurrent(itemVforARON, itemI);
			phaseRowHolder.setValue(PhaseMeasures.P, String.format("%.2f", pValue / 1000), phaseIndex, electricalSystem);
			phaseRowHolder.setPValue(pValue);
			// signP comes from the averaged instantaneous power, and signQ from the
			// quarter-shifted correlation in signQ.
			int signP = sign(pValue);

			int signQ = signQ(itemVforARON, itemI);
			// S = Irms × line voltage × signP, so S carries the sign of P, and S is 0 when P is
			// exactly zero.
			Double sValue = itemI.getRmsValue() * vEffConcatenata * signP;
			phaseRowHolder.setValue(PhaseMeasures.S, String.format("%.2f", sValue / 1000), phaseIndex, electricalSystem);

			Double qi = 0.0, qc = 0.0;
			Double qValue = 0.0;

			// The magnitude of Q is sqrt(S² − P²). For S = 5000 and P = 3000 that is 4000. The
			// quadrants give: (+,+) qi = 4000, (+,−) qc = −4000, (−,+) qc = 4000, (−,−) qi =
			// −4000. If either sign is 0, Q stays 0 with no badge.
			if (signP > 0 && signQ > 0) {
				qi = Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));

			} else if (signP > 0 && signQ < 0) {
				qc = 1 * signQ * Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));
			} else if (signP < 0 && signQ > 0) {
				qc = 1 * 1 * Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));
			} else if (signP < 0 && signQ < 0) {
				qi = 1 * signQ * Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));
			}


			// Each quadrant sets only one of qc or qi, so at most one Q badge is shown.
			if (!qc.equals(0.0)) {
				qValue = qc;
				phaseRowHolder.showCapBadge(PhaseMeasures.Q);
			}
			if (!qi.equals(0.0)) {
				qValue = qi;
				phaseRowHolder.showIndBadge(PhaseMeasures.Q);

			}
			phaseRowHolder.setValue(PhaseMeasures.Q, String.format("%.2f", qValue / 1000), phaseIndex, electricalSystem);
			phaseRowHolder.setQValue(qValue);

			// Because S carries the sign of P, P/S is positive, for example 3000 / 5000 = 0.6.
			// Multiplying by signP below gives it P's sign again: P = -3000 and S = -5000 yield
			// -0.6.
			Double pfi = 0.0, pfc = 0.0;
			Double pfValue = 0.0;

			if (signP > 0 && signQ > 0) {
				pfi = pValue / sValue;
			} else if (signP > 0 && signQ < 0) {
				pfc = pValue / sValue;
			} else if (signP < 0 && signQ > 0) {
				pfc = pValue / sValue;

			} else if (signP < 0 && signQ < 0) {
				pfi = pValue / sValue;

			}

			if (!pfc.equals(0.0)) {
				pfValue = pfc;
				phaseRowHolder.showCapBadge(PhaseMeasures.dPF);
				phaseRowHolder.showCapBadge(PhaseMeasures.Pfx);

			}
			if (!pfi.equals(0.0)) {
				pfValue = pfi;
				phaseRowHolder.showIndBadge(PhaseMeasures.dPF);
				phaseRowHolder.showIndBadge(PhaseMeasures.Pfx);
			}

			pfValue = pfValue * signP;
			phaseRowHolder.setValue(PhaseMeasures.Pfx, String.format("%.2f", pfValue), phaseIndex, electricalSystem);


			// dPF is the cosine of the angle between the fundamental voltage and current phasors,
			// each angle taken with atan2(imaginary, real). For a current 53.13° behind the
			// voltage, this gives 0.60.
			Double dpfValue = Math.cos(Math.atan2(itemVforARON.getFFTComplex(1).getImaginaryUnit(), itemVforARON.getFFTComplex(1).getRealNumber())
					- Math.atan2(itemI.getFFTComplex(1).getImaginaryUnit(), itemI.getFFTComplex(1).getRealNumber()));
			phaseRowHolder.setValue(PhaseMeasures.dPF, String.format("%.2f", dpfValue), phaseIndex, electricalSystem);

		} else {

			// Phase-to-phase voltage comes from itemV.getPhaseToPhaseVoltage against the partner
			// item. Without a partner, Uxx shows "-".
			if (item2 != null) {
				Double uxxValue = itemV.getPhaseToPhaseVoltage(item2);
				phaseRowHolder.setValue(PhaseMeasures.Uxx, String.format("%.2f", uxxValue), phaseIndex, electricalSystem);
			} else {
				phaseRowHolder.setValue(PhaseMeasures.Uxx, "-", phaseIndex, electricalSystem);
			}
			Double urmsValue = itemV.getRmsValue();
			phaseRowHolder.setValue(PhaseMeasures.Urms, String.format("%.2f", urmsValue), phaseIndex, electricalSystem);
			Double irmsValue = itemI.getRmsValue();
			phaseRowHolder.setValue(PhaseMeasures.Irms, String.format("%.2f", irmsValue), phaseIndex, electricalSystem);

			phaseRowHolder.setValue(PhaseMeasures.ThdI, String.format("%.2f", itemI.getThdValue()), phaseIndex, electricalSystem);
			phaseRowHolder.setValue(PhaseMeasures.ThdU, String.format("%.2f", itemV.getThdValue()), phaseIndex, electricalSystem);

			Phase phaseSelected = ((MultimeterDataSource) dataSource).getPhaseSelected();
			Double pValue;

			// For PHASE_3ph, the voltage item is treated as L1-L2 and the current as L3, as the
			// local names show. The power values come from the fundamental phasors scaled by √3.
			if (phaseSelected == Phase.PHASE_3ph) {
				Log.println(Log.ASSERT, getClass().getSimpleName(), "calculateValuesForPhase: PHASE_3ph");
				boolean is9022 = false;
				// is9022 is true whenever the source has a header. It decides where the sign of
				// p_h1 is applied: on S and P when true, on Q when false.
				if (((MultimeterDataSource) dataSource).getHeader() != null) {
					is9022 = true;
				}

				Double v_l1_l2 = urmsValue;
				Double i_l3 = irmsValue;
				Complex V_l1_l2_h1 = itemV.getFFTComplex(1);
				Complex I_l3_h1 = itemI.getFFTComplex(1);
				// p_h1 = √3·(Vim·Ire − Vre·Iim) and q_h1 = sign(p_h1)·√3·(Vim·Iim + Vre·Ire). For
				// V = (0, 100) and I = (1, 0), p_h1 = 173.2 and q_h1 = 0, so dpfValue = 1.
				Double p_h1 = Math.sqrt(3.0)
						* (V_l1_l2_h1.getImaginaryUnit() * I_l3_h1.getRealNumber() - V_l1_l2_h1.getRealNumber() * I_l3_h1.getImaginaryUnit());
				Double sign_p_h1 = Math.signum(p_h1);
				Double q_h1 = sign_p_h1
						* Math.sqrt(3.0)
						* (V_l1_l2_h1.getImaginaryUnit() * I_l3_h1.getImaginaryUnit() + V_l1_l2_h1.getRealNumber() * I_l3_h1.getRealNumber());

				Double sign_q_h1 = Math.signum(q_h1);
				Double dpfValue = (p_h1 / Math.sqrt(Math.pow(p_h1, 2.0) + Math.pow(q_h1, 2.0))) * sign_p_h1;


				phaseRowHolder.setValue(PhaseMeasures.dPF, String.format("%.2f", dpfValue), phaseIndex, electricalSystem);

				// For U = 400 and I = 10, S = √3·4000 = 6928.2. If getActivePowerValue returns
				// 2000, then Q = 3464.1, P = sqrt(48e6 − 12e6) = 6000, and Pfx = 0.87.
				Double sValue = Math.sqrt(3) * v_l1_l2 * i_l3;
				if (is9022) {
					sValue = sign_p_h1 * sValue;
				}
				phaseRowHolder.setValue(PhaseMeasures.S, String.format("%.2f", sValue / 1000), phaseIndex, electricalSystem);
				Double activePower = MultimeterItem.getActivePowerValue(itemV, itemI);
				Double qValue = Math.sqrt(3) * activePower;
				if (!is9022) {
					qValue = sign_p_h1 * qValue;
				}
				phaseRowHolder.setValue(PhaseMeasures.Q, String.format("%.2f", qValue / 1000), phaseIndex, electricalSystem);
				phaseRowHolder.setQValue(qValue);

				pValue = Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(qValue, 2.0));
				if (is9022) {
					pValue = sign_p_h1.doubleValue() * pValue.doubleValue();
				}
				phaseRowHolder.setValue(PhaseMeasures.P, String.format("%.2f", pValue / 1000), phaseIndex, electricalSystem);
				phaseRowHolder.setPValue(pValue);


				Double pfValue = pValue / sValue;

				phaseRowHolder.setValue(PhaseMeasures.Pfx, String.format("%.2f", pfValue), phaseIndex, electricalSystem);
				Double qiValue = 0.0, qcValue = 0.0;
				// The Q badge follows the sign of q_h1 whenever Q is non-zero: positive gives
				// inductive, negative gives capacitive. If Q is non-zero but sign_q_h1 is 0, the
				// dPF and Pfx badges below still go capacitive while Q gets none.
				if (sign_q_h1 > 0 && !qValue.equals(0.0)) {
					qiValue = qValue;
				} else if (sign_q_h1 < 0 && !qValue.equals(0.0)) {
					qcValue = qValue;
				}

				if (!qiValue.equals(0.0)) {
					phaseRowHolder.showIndBadge(PhaseMeasures.Q);
				} else if (!qcValue.equals(0.0)) {
					phaseRowHolder.showCapBadge(PhaseMeasures.Q);
				}

				if (!qValue.equals(0.0)) {
					if (!qiValue.equals(0.0)) {
						phaseRowHolder.showIndBadge(PhaseMeasures.dPF);
						phaseRowHolder.showIndBadge(PhaseMeasures.Pfx);
					} else {
						phaseRowHolder.showCapBadge(PhaseMeasures.dPF);
						phaseRowHolder.showCapBadge(PhaseMeasures.Pfx);
					}
				}
				Double pfiValue = 0.0;
				Double pfcValue = 0.0;
				if (sign_q_h1.doubleValue() > 0.0 && !qValue.equals(0.0)) {
					pfiValue = pfValue;
				} else if (sign_q_h1.doubleValue() < 0 && !qValue.equals(0.0)) {
					pfcValue = pfValue;
				} else {

				}


			} else {
				// Used for every system other than PHASE_3ph. It follows the same quadrant rules
				// as the substitute-voltage branch above, but uses itemV, and S is
				// signP·Urms·Irms.
				Log.println(Log.ASSERT, getClass().getSimpleName(), "calculateValuesForPhase: tutti i casi non bilanciati");
				pValue = powerWithVoltageAndCurrent(itemV, itemI);
				phaseRowHolder.setValue(PhaseMeasures.P, String.format("%.2f", pValue / 1000), phaseIndex, electricalSystem);
				phaseRowHolder.setPValue(pValue);

				int signP = sign(pValue);

				int signQ = signQ(itemV, itemI);
				Double xxValue = urmsValue * irmsValue;
				Double sValue = signP * xxValue;
				phaseRowHolder.setValue(PhaseMeasures.S, String.format("%.2f", sValue / 1000), phaseIndex, electricalSystem);

				Double qi = 0.0, qc = 0.0;
				Double qValue = 0.0;

				if (signP > 0 && signQ > 0) {
					qi = Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));

				} else if (signP > 0 && signQ < 0) {
					qc = 1 * signQ * Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));
				} else if (signP < 0 && signQ > 0) {
					qc = 1 * 1 * Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));
				} else if (signP < 0 && signQ < 0) {
					qi = 1 * signQ * Math.sqrt(Math.pow(sValue, 2.0) - Math.pow(pValue, 2.0));
				}


				if (!qc.equals(0.0)) {
					qValue = qc;
					phaseRowHolder.showCapBadge(PhaseMeasures.Q);
				}
				if (!qi.equals(0.0)) {
					qValue = qi;
					phaseRowHolder.showIndBadge(PhaseMeasures.Q);
				}
				phaseRowHolder.setValue(PhaseMeasures.Q, String.format("%.2f", qValue / 1000), phaseIndex, electricalSystem);
				phaseRowHolder.setQValue(qValue);

				Double pfi = 0.0, pfc = 0.0;
				Double pfValue = 0.0;

				if (signP > 0 && signQ > 0) {
					pfi = pValue / sValue;
				} else if (signP > 0 && signQ < 0) {
					pfc = pValue / sValue;
				} else if (signP < 0 && signQ > 0) {
					pfc = pValue / sValue;

				} else if (signP < 0 && signQ < 0) {
					pfi = pValue / sValue;

				}

				if (!pfc.equals(0.0)) {
					pfValue = pfc;
					phaseRowHolder.showCapBadge(PhaseMeasures.dPF);
					phaseRowHolder.showCapBadge(PhaseMeasures.Pfx);

				}
				if (!pfi.equals(0.0)) {
					pfValue = pfi;
					phaseRowHolder.showIndBadge(PhaseMeasures.dPF);
					phaseRowHolder.showIndBadge(PhaseMeasures.Pfx);
				}

				pfValue = pfValue * signP;
				phaseRowHolder.setValue(PhaseMeasures.Pfx, String.format("%.2f", pfValue), phaseIndex, electricalSystem);

				Double dpfValue = Math.cos(Math.atan2(itemV.getFFTComplex(1).getImaginaryUnit(), itemV.getFFTComplex(1).getRealNumber())
						- Math.atan2(itemI.getFFTComplex(1).getImaginaryUnit(), itemI.getFFTComplex(1).getRealNumber()));
				phaseRowHolder.setValue(PhaseMeasures.dPF, String.format("%.2f", dpfValue), phaseIndex, electricalSystem);

				// For the high-leg system, the badges are hidden and S, P, Q, Pfx and dPF are
				// dashed. The P and Q stored above remain, so they still count in the totals. The
				// phaseIdx passed to setValue only changes titles for Uxx and Pfx, so the constant
				// 1 has no effect for the other cells.
				if (phaseSelected == Phase.PHASE_3ph4whighleg) {
					phaseRowHolder.hideIndBadge(PhaseMeasures.Q);
					phaseRowHolder.hideCapBadge(PhaseMeasures.Q);
					phaseRowHolder.hideIndBadge(PhaseMeasures.dPF);
					phaseRowHolder.hideCapBadge(PhaseMeasures.dPF);
					phaseRowHolder.hideIndBadge(PhaseMeasures.Pfx);
					phaseRowHolder.hideCapBadge(PhaseMeasures.Pfx);
					phaseRowHolder.setValue(PhaseMeasures.S, "-", 1, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.P, "-", 1, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.Q, "-", 1, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.Pfx, "-", phaseIndex, electricalSystem);
					phaseRowHolder.setValue(PhaseMeasures.dPF, "-", 1, electricalSystem);
				}
			}
		}
	}

	/**
	 * Returns the mean of sample-by-sample products, so the current collection must have at least
	 * as many samples as the voltage. For v = [1, 2] and i = [3, 4], the result is (3 + 8) / 2 =
	 * 5.5.
	 */
	private double powerWithVoltageAndCurrent(MultimeterItem voltageItem, MultimeterItem currentItem) {
		double temp = 0.0;
		for (int i = 0; i < voltageItem.getCollection().getSamples().size(); i++) {
			temp += voltageItem.getCollection().getSamples().get(i) * currentItem.getCollection().getSamples().get(i);
		}
		temp /= voltageItem.getCollection().getSamples().size();
		return temp;
	}


	/**
	 * Returns 0 for zero, and also for NaN, since both comparisons are false.
	 */
	private int sign(double v) {
		return (v > 0) ? 1 : (v < 0) ? -1 : 0;
	}

	/**
	 * Averages voltage[i] times current[(i + n/4 − 1) mod n] and returns the sign of that average.
	 * For n = 8, the first loop pairs i = 0..6 with current 1..7, and the second pairs i = 7 with
	 * current 0. It needs at least four samples, because with fewer n/4 is 0 and the first current
	 * index is −1.
	 */
	private int signQ(MultimeterItem voltageItem, MultimeterItem currentItem) {
		double temp = 0.0;
		int voltageCount = voltageItem.getCollection().getSamples().size();
		for (int i = 0; i <= (voltageCount * 3) / 4; i++) {
			int altroIndice = i - 1 + (voltageCount / 4);
			double doubleValue = voltageItem.getCollection().getSamples().get(i);
			temp += currentItem.getCollection().getSamples().get(altroIndice) * doubleValue;
		}
		for (int i = ((voltageCount * 3) / 4) + 1; i < voltageCount; i++) {
			int altroIndice = i - (((voltageCount * 3) / 4) + 1);
			double doubleValue = voltageItem.getCollection().getSamples().get(i);
			temp += currentItem.getCollection().getSamples().get(altroIndice) * doubleValue;
		}
		temp /= voltageCount;
		return sign(temp);
	}

	/**
	 * When the total row or the source is missing, this returns and leaves totalHolder unchanged.
	 */
	private void initTotalHolder() {
		if (totalRow == null || dataSource == null)
			return;

		String totalLabel = this.getResources().getString(R.string.totali);
		Log.println(Log.ASSERT, getClass().getSimpleName(),
				"Gestisce le frequenze? " + ((MultimeterDataSource) dataSource).getMetaProtocol().hasCapability(InstrumentConnector.CAPABILITY_TRACKSFREQUENCY));
		if (((MultimeterDataSource) dataSource).getMetaProtocol().hasCapability(InstrumentConnector.CAPABILITY_TRACKSFREQUENCY)) {
			frequencyCell.setVisibility(View.VISIBLE);
			totalHolder = new PhaseRowHolder(totalRow, totalLabel, getActivity(), TotalMeasures.values());
		} else {
			// Without frequency tracking, constants whose name contains "freq" are dropped. Since
			// Frequency is the last constant, the remaining ordinals still match their cell
			// positions.
			ArrayList<Enum> noFrequencyTotalValues = new ArrayList<Enum>();
			for (Enum value : TotalMeasures.values()) {
				if (!value.name().toLowerCase().contains("freq")) {
					noFrequencyTotalValues.add(value);
				}
			}
			frequencyCell.setVisibility(View.GONE);
			totalHolder = new PhaseRowHolder(totalRow, totalLabel, getActivity(), noFrequencyTotalValues.toArray(new Enum[noFrequencyTotalValues.size()]));
		}
	}

	private enum Source {
		IND, CAP
	}

	/**
	 * The ordinal of each constant is its cell index in a row, so this order must match the
	 * layout's cell order. The text is the cell title.
	 */
	private enum PhaseMeasures {
		Urms("Urms"), Uxx("Uxx"), Irms("Irms"), ThdI("Thd(I)"), ThdU("Thd(U)"), S("S[kVA]"), P("P[kW]"), Q("Q[kVAR]"), Pfx("Pfx"), dPF("dPF");

		private final String text;

		private PhaseMeasures(String text) {
			this.text = text;
		}

		public String toString() {
			return this.text;
		}
	}

	/**
	 * Frequency must stay last, so that filtering it out in initTotalHolder does not shift the
	 * other ordinals.
	 */
	private enum TotalMeasures {
		Stot("Stot[kVA]"), Ptot("Ptot[kW]"), Qtot("Qtot[kVAR]"), PFtot("PFtot"), dPFtot("dPFtot"), Ineutral("Ineutral"), Frequency("Freq");

		private final String text;

		private TotalMeasures(String text) {
			this.text = text;
		}

		public String toString() {
			return this.text;
		}
	}

	/**
	 * Wraps one table row as four parallel lists of title cells, value cells, inductive badges and
	 * capacitive badges, all indexed by measure ordinal. It also holds the row's last P and Q,
	 * where null means no value for the totals.
	 */
	private class PhaseRowHolder {
		private View phaseRow;
		private ArrayList<TextView> phaseTitleCells = new ArrayList<TextView>();
		private ArrayList<TextView> phaseValueCells = new ArrayList<TextView>();
		private final ArrayList<TextView> phaseIndBadge;
		private final ArrayList<TextView> phaseCapBadge;
		private Enum[] enums;
		private Double pValue;
		private Double qValue;

		public PhaseRowHolder(View phaseRow, String rowHeader, Context context, Enum[] measures) {
			this.phaseRow = phaseRow;
			this.enums = measures;
			((TextView) this.phaseRow.findViewById(R.id.list_section_header_title)).setText(rowHeader);

			ViewFinder<TextView> viewFinder = new ViewFinder<TextView>(TextView.class);
			// One list is returned per id, in the order given, so indices 0 to 3 are titles,
			// values, inductive badges and capacitive badges.
			ArrayList<ArrayList<TextView>> lists = viewFinder.recursiveFindById((ViewGroup) phaseRow,
					new int[] { R.id.multimeter_cell_title, R.id.multimeter_cell_value, R.id.multimeter_ind_badge, R.id.multimeter_cap_badge });
			phaseTitleCells = lists.get(0);
			phaseValueCells = lists.get(1);

			phaseIndBadge = lists.get(2);
			phaseCapBadge = lists.get(3);

			initView(context);
			showRow();
		}

		private void initView(Context context) {

			ArrayList<ArrayList<TextView>> lists = new ArrayList<ArrayList<TextView>>();
			lists.add(phaseTitleCells);
			lists.add(phaseValueCells);
			lists.add(phaseIndBadge);
			lists.add(phaseCapBadge);

			for (ArrayList<TextView> views : lists) {
				int viewsSize = views.size();
				// Each list is padded with TextViews up to the number of measures, so indexing by
				// ordinal never runs past the end. The padding views are never attached to the
				// layout here, so values written to them are not shown.
				for (int i = viewsSize; i < enums.length; i++) {
					views.add(new TextView(context));
				}
			}

			for (int i = 0; i < enums.length; i++) {
				String currTitle = enums[i].toString();
				phaseTitleCells.get(i).setText(currTitle);
				hideIndBadge(enums[i]);
				hideCapBadge(enums[i]);
			}
		}

		/**
		 * Writes the text to the value cell at the measure's ordinal. Only Uxx and Pfx also
		 * rewrite their title, so measures from the total row leave titles unchanged.
		 */
		private void setValue(Enum measure, String value, int phaseIdx, Phase electricalSystem) {
			int arrayIndex = measure.ordinal();
			phaseValueCells.get(arrayIndex).setText(value);

			String uxxLabel = PhaseMeasures.Uxx.toString();

			// The "xx" in the title becomes the pair of digits for the row. Row 1 gives "U31" for
			// aron or open delta and "U23" otherwise. Any index other than 0, 1 or 2 blanks the
			// title.
			if (measure == PhaseMeasures.Uxx) {
				String phaseCode = "";
				switch (phaseIdx) {
				case 0:
					phaseCode = "12";
					break;
				case 1:
					if (electricalSystem == Phase.PHASE_aron || electricalSystem == Phase.PHASE_3ph3wopendelta) {
						phaseCode = "31";
						break;
					} else {
						phaseCode = "23";
						break;
					}

				case 2:
					if (electricalSystem == Phase.PHASE_aron || electricalSystem == Phase.PHASE_3ph3wopendelta) {
						phaseCode = "32";
						break;
					} else {
						phaseCode = "13";
						break;
					}

				default:
					phaseCode = "";
					uxxLabel = "";
					break;
				}

				uxxLabel = uxxLabel.replace("xx", phaseCode);

				phaseTitleCells.get(arrayIndex).setText(uxxLabel);
			}
			// The "x" becomes phaseIdx + 1, so row 0 is titled "Pf1".
			if (measure == PhaseMeasures.Pfx) {
				phaseTitleCells.get(arrayIndex).setText((String.format(PhaseMeasures.Pfx.toString().replace("x", String.valueOf(phaseIdx + 1)))));
			}
		}

		public void showRow() {
			phaseRow.setVisibility(View.VISIBLE);
		}

		public void hideRow() {
			phaseRow.setVisibility(View.GONE);
		}

		/**
		 * Badges use the same ordinal indexing as the value cells.
		 */
		public void hideIndBadge(Enum measure) {
			int arrayIndex = measure.ordinal();
			phaseIndBadge.get(arrayIndex).setVisibility(View.GONE);
		}

		public void showIndBadge(Enum measure) {
			int arrayIndex = measure.ordinal();
			phaseIndBadge.get(arrayIndex).setVisibility(View.VISIBLE);
		}

		public void hideCapBadge(Enum measure) {
			int arrayIndex = measure.ordinal();
			phaseCapBadge.get(arrayIndex).setVisibility(View.GONE);
		}

		public void showCapBadge(Enum measure) {
			int arrayIndex = measure.ordinal();
			phaseCapBadge.get(arrayIndex).setVisibility(View.VISIBLE);
		}

		public Double getPValue() {
			return pValue;
		}

		public void setPValue(Double pValue) {
			this.pValue = pValue;
		}

		public Double getQValue() {
			return qValue;
		}

		public void setQValue(Double qValue) {
			this.qValue = qValue;
		}
	}
}
