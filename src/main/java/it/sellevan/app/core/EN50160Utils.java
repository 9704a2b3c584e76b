/*
 * Runs a fixed series of compliance checks over a recording's per-period samples: phase voltage at
 * 95% and 100%, U2 unbalance, Plt, total harmonic distortion and each harmonic order from 2 to 25.
 * getResults uses the name helpers to pick the channels for the recording's phase layout. It
 * fetches or computes each sample list from the RecordingDataSource and hands it, with its limits,
 * to getResultFromValues. That method slides a window over the samples and skips periods where any
 * minimum voltage is under 5% of the reference. It fills a Result with the lowest in-range
 * percentage, statistics, a value histogram and the runs of out-of-range periods as Period
 * objects, while progress text goes to a TextView through the Activity's UI thread.
 */
package it.sellevan.app.core;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.TextView;

import it.sellevan.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class EN50160Utils {

    /**
     * Colours handed to each Measure: success when the worst window reaches the required ratio,
     * error when it does not, disabled when the sample list is empty.
     */
    private static String SUCCESS_COLOR = "#00D06B";
    private static String ERROR_COLOR = "#DD2C00";
    private static String DISABLED_COLOR = "#5F5F5F";

    /**
     * Display labels for the voltage checks; getMeasureNameFromVoltageName picks the 95% or 100%
     * label for each avg channel, and U2_95 names the unbalance check.
     */
    private static final String V1N_95 = "V1N 95%";
    private static final String V1N_100 = "V1N 100%";
    private static final String V2N_95 = "V2N 95%";
    private static final String V2N_100 = "V2N 100%";
    private static final String V3N_95 = "V3N 95%";
    private static final String V3N_100 = "V3N 100%";
    private static final String V12_95 = "V12 95%";
    private static final String V12_100 = "V12 100%";
    private static final String V23_95 = "V23 95%";
    private static final String V23_100 = "V23 100%";
    private static final String V31_95 = "V31 95%";
    private static final String V31_100 = "V31 100%";
    private static final String U2_95 = "U2 95%";

    /**
     * True for the eight layouts that the name helpers below map to channels; for any other Phase
     * those helpers return empty lists and phaseHasU2 is false, so getResults would produce no
     * results.
     */
    public static boolean isEN50160AvailableForPhase(Phase phase) {
        return phase == Phase.PHASE_1ph || phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_aron ||
                phase == Phase.PHASE_3ph3wopendelta || phase == Phase.PHASE_3ph3w || phase == Phase.PHASE_3ph4w ||
                phase == Phase.PHASE_openleg  || phase == Phase.PHASE_3ph3w2andHalf;
    }

    /**
     * Runs every check in a fixed order and returns two lists: position 0 holds all results,
     * position 1 holds the non-harmonic results plus, for each harmonic phase, the single harmonic
     * result with the lowest ratio. A check whose sample list is null or empty is left out rather
     * than added as an empty result. Progress messages are posted with runOnUiThread and not
     * awaited, so the view is only touched on the UI thread and the text can trail the work.
     */
    public static ArrayList<ArrayList<Result>> getResults(final RecordingDataSource dataSource, final TextView description, final Activity activity) {
        ArrayList<Result> results = new ArrayList<>();
        // Creation counter shared by every check, harmonic ones included; Result.compareTo sorts
        // on it, so sorted results come back in the order they were made.
        int index = 0;
        RecordingHeader header = dataSource.getHeader();
        // Reference voltage from the header; the Vx limits below are scaled from it, and
        // getResultFromValues reads it again for the 5% minimum-voltage filter.
        int vRef = header.getVreference();

        Log.println(Log.ASSERT, "EN50160Utils", "\n\n1. Inizio con i risultati dei test Vx 95%\n\n");
        // false asks for the avg channel names; the same list drives both the 95% and the 100%
        // voltage passes.
        ArrayList<String> voltageNames = getAllVoltageNamesFromPhase(header.getPhaseSelected(), false);
        for (int i = 0; i < voltageNames.size(); i++) {
            String voltageName = voltageNames.get(i);
            Log.println(Log.ASSERT, "EN50160Utils", String.format(Locale.getDefault(), description.getContext().getString(R.string.en50160_vx95_test_format), i + 1, voltageNames.size()));
            // Copied into a final local because the anonymous Runnable can only capture final
            // values, and the loop variable keeps changing.
            final int finalI = i;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    description.setText(String.format(Locale.getDefault(), activity.getString(R.string.en50160_vx95_test_format), finalI + 1, voltageNames.size()));
                }
            });
            final ArrayList<Object> values = dataSource.dataForVariable(voltageName);
            double refRatio = 95.0;
            final String measureName = getMeasureNameFromVoltageName(voltageName, refRatio);
            // Limits come from the header percentages: with vRef 230, high 10 and low 10 the band
            // is 230*110/100 = 253 down to 230*90/100 = 207, labelled "+10%" and "-10%".
            if (values != null && !values.isEmpty()) {
                results.add(getResultFromValues(index++, values, dataSource,
                        String.valueOf(vRef), vRef * (100.0 + header.getLimitPercentHigh()) / 100.0,
                        vRef * (100.0 - header.getLimitPercentLow()) / 100.0, "+" + header.getLimitPercentHigh() + "%",
                        "-" + header.getLimitPercentLow() + "%", refRatio, measureName));
            }
        }
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n2. Proseguo con i risultati dei test Vx 100%\n\n");
        for (int i = 0; i < voltageNames.size(); i++) {
            String voltageName = voltageNames.get(i);
            Log.println(Log.ASSERT, "EN50160Utils", String.format(Locale.getDefault(), "\n\nVx 100%%: Fase %1$d di %2$d\n\n", i + 1, voltageNames.size()));
            final int finalI = i;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    description.setText(String.format(Locale.getDefault(), activity.getString(R.string.en50160_vx100_test_format), finalI + 1, voltageNames.size()));
                }
            });
            final ArrayList<Object> values = dataSource.dataForVariable(voltageName);
            double refRatio = 100.0;
            final String measureName = getMeasureNameFromVoltageName(voltageName, refRatio);
            if (values != null && !values.isEmpty()) {
                // Fixed band of +10% and -15%: with vRef 230 that is 253 down to 195.5. With
                // refRatio 100, every counted sample in every window must be in range for a pass.
                results.add(getResultFromValues(index++, values, dataSource, String.valueOf(vRef),
                        vRef * 1.1, vRef * 0.85, "+10%", "-15%", refRatio, measureName));
            }
        }
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n3. Aggiungo i risultati dei test U2 95%, se disponibile\n\n");
        Log.println(Log.ASSERT, "EN50160Utils", "\n\nTest U2 disponibile: " + phaseHasU2(header.getPhaseSelected()) + "\n\n");
        // Only the four layouts in phaseHasU2 read the unbalance channel; for the others this step
        // adds nothing and the index counter does not advance.
        if (phaseHasU2(header.getPhaseSelected())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    description.setText(activity.getString(R.string.en50160_u2_test));
                }
            });
            // The unbalance channel is judged against a 0 to 2 band, and "---" stands in for the
            // reference average since there is no voltage reference for it.
            final ArrayList<Object> values = dataSource.dataForVariable("flag_unbalance avg-(u2)");
            if (values != null && !values.isEmpty()) {
                results.add(getResultFromValues(index++, values, dataSource, "---", 2.0,
                        0.0, "+2%", "0%", 95.0, U2_95));
            }
        }
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n4. Aggiungo i risultati dei test Pltx 95%\n\n");
        ArrayList<String> pltNames = getAllPltNamesFromPhase(header.getPhaseSelected());
        for (int i = 0; i < pltNames.size(); i++) {
            String pltName = pltNames.get(i);
            Log.println(Log.ASSERT, "EN50160Utils", String.format(Locale.getDefault(), "\n\nPltx 95%%: Fase %1$d di %2$d\n\n", i + 1, pltNames.size()));
            final int finalI = i;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    description.setText(String.format(Locale.getDefault(), activity.getString(R.string.en50160_pltx95_test_format), finalI + 1, pltNames.size()));
                }
            });
            final ArrayList<Object> values = dataSource.dataForVariable(pltName);
            if (values != null && !values.isEmpty()) {
                // Flicker band is 0 to 1, and the channel name itself (plt1, plt2 or plt3) becomes
                // the measure name.
                results.add(getResultFromValues(index++, values, dataSource, "---", 1.0, 0.0,
                        "+1", "0", 95.0, pltName));
            }
        }
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n5. Aggiungo i risultati dei test THDVx 95%\n\n");
        ArrayList<String> harmonicPhases = getAvailableHarmonicPhasesFromPhase(header.getPhaseSelected());
        for (int i = 0; i < harmonicPhases.size(); i++) {
            final String harmonicPhase = harmonicPhases.get(i);
            Log.println(Log.ASSERT, "EN50160Utils", String.format(Locale.getDefault(), "\n\nTHDVx 95%%: Fase %1$d di %2$d\n\n", i + 1, harmonicPhases.size()));
            final int finalI = i;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    description.setText(String.format(Locale.getDefault(), activity.getString(R.string.en50160_thdvx95_test_format), finalI + 1, harmonicPhases.size()));
                }
            });
            // THD is not read from the source; it is built per sample from the harmonic channels
            // of this phase.
            ArrayList<Object> values = new ArrayList<>();
            ArrayList<Object> h01Values = dataSource.dataForVariable(String.format(Locale.getDefault(), "har01V %s", harmonicPhase));
            ArrayList<ArrayList<Object>> hNNValuesArrays = new ArrayList<>();
            // Orders 2 through 40 are fetched once per phase, 39 lists in all, before the
            // per-sample loop so each list is requested only once.
            for (int k = 2; k <= 40; k++) {
                ArrayList<Object> hNNValues = dataSource.dataForVariable(String.format(Locale.getDefault(), "har%02dV %s", k, harmonicPhase));
                hNNValuesArrays.add(hNNValues);
            }
            // The fundamental list sets the sample count; a higher-order list that is shorter adds
            // nothing for the samples it lacks.
            for (int j = 0; j < h01Values.size(); j++) {
                double totalHarmonicsSquareSum = 0.0;
                for (ArrayList<Object> hNNValues : hNNValuesArrays) {
                    if (j < hNNValues.size()) {
                        totalHarmonicsSquareSum += Math.pow((Double) hNNValues.get(j), 2);
                    }
                }
                // THD% = sqrt(sum of squares of orders 2..40) * 100 / fundamental. Example:
                // fundamental 230, order 3 at 4, order 5 at 3, the rest 0: sqrt(16 + 9) = 5, and 5
                // * 100 / 230 ≈ 2.17%, inside the 8% band.
                values.add((Math.sqrt(totalHarmonicsSquareSum) * 100.0) / (Double) h01Values.get(j));
            }
            if (!values.isEmpty()) {
                results.add(getResultFromValues(index++, values, dataSource, "---", 8.0, 0.0,
                        "+8%", "0%", 95.0, String.format(Locale.getDefault(), "THDV%s", harmonicPhase)));
            }
        }
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n6. Aggiungo i risultati dei test sulle armoniche\n\n");
        ArrayList<Result> harmonicsResults = new ArrayList<>();
        ArrayList<Integer> harmonicsResultsPhaseIndexes = new ArrayList<>();
        // Orders are the outer loop and phases the inner one, so harmonicsResults runs order by
        // order, and each order's limit comes from getHighLimitFromHarmonicIndex.
        for (int i = 2; i <= 25; i++) {
            Log.println(Log.ASSERT, "EN50160Utils", String.format(Locale.getDefault(), "\n\nTest sulle armoniche: armonica %1$d di 25\n\n", i));
            for (int j = 0; j < harmonicPhases.size(); j++) {
                final String harmonicPhase = harmonicPhases.get(j);
                Log.println(Log.ASSERT, "EN50160Utils", String.format(Locale.getDefault(), "\n\nTest sull'armonica %1$d: Fase %2$d di %3$d\n\n", i, j + 1, harmonicPhases.size()));
                final int finalI = i;
                final int finalJ = j;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        description.setText(String.format(Locale.getDefault(), activity.getString(R.string.en50160_harmonics_test_format), finalI, finalJ + 1, harmonicPhases.size()));
                    }
                });
                ArrayList<Object> h01Values = dataSource.dataForVariable(String.format(Locale.getDefault(), "har01V %s", harmonicPhase));
                ArrayList<Object> hNNValues = dataSource.dataForVariable(String.format(Locale.getDefault(), "har%02dV %s", i, harmonicPhase));

                String measureName = String.format(Locale.getDefault(), "h%02dV%s 95%%", i, harmonicPhase);
                ArrayList<Object> values = new ArrayList<>();
                // Each sample is the order's percentage of the fundamental, cut to the shorter of
                // the two lists. For example, order 5 at 6.9 over a fundamental of 230 gives 3%,
                // under the 6% limit for order 5.
                for (int k = 0; k < hNNValues.size() && k < h01Values.size(); k++)
                    values.add(100.0 * (Double) hNNValues.get(k) / (Double) h01Values.get(k));

                // A skipped list leaves no result, so the phase index of each result is recorded
                // for the worst-case pass below.
                if (!values.isEmpty()) {
                    harmonicsResultsPhaseIndexes.add(j);
                    harmonicsResults.add(getResultFromValues(index++, values, dataSource, "---",
                            getHighLimitFromHarmonicIndex(i), 0.0, "+" + getHighLimitFromHarmonicIndex(i) + "%", "0%", 95.0, measureName));
                }
            }
        }
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n7. Aggiungiamo tutti gli harmonicsResults ed estraiamo dagli harmonicsResults solo i casi peggiori di ciascuna fase\n\n");
        // Both lists start from the same non-harmonic results; only allResults receives every
        // harmonic result, and worstResults gets one per phase below.
        ArrayList<Result> allResults = new ArrayList<>(results);
        ArrayList<Result> worstResults = new ArrayList<>(results);
        allResults.addAll(harmonicsResults);
        // Same phase list as harmonicPhases, so slot p matches the phase index j recorded in
        // harmonicsResultsPhaseIndexes.
        ArrayList<String> availablePhases = getAvailableHarmonicPhasesFromPhase(header.getPhaseSelected());
        ArrayList<Result> minHarmonicsResultsForPhase = new ArrayList<>();
        // One null slot per phase; a phase whose harmonic lists were all empty keeps null until
        // the cleanup below.
        for (int p = 0; p < availablePhases.size(); p++)
            minHarmonicsResultsForPhase.add(null);
        int minHarmonicsResultsIndex = 0;
        // Each harmonic result goes to the slot of the phase it was computed for
        for (int r = 0; r < harmonicsResults.size(); r++) {
            Result result = harmonicsResults.get(r);
            minHarmonicsResultsIndex = harmonicsResultsPhaseIndexes.get(r);
            // The first result of a phase fills its slot. After that, a result replaces a slot only
            // when its ratio is strictly lower, so on a tie the lower harmonic is kept.
            if (minHarmonicsResultsForPhase.get(minHarmonicsResultsIndex) == null) {
                minHarmonicsResultsForPhase.set(minHarmonicsResultsIndex, result);
            } else {
                if (result.getRatio() < minHarmonicsResultsForPhase.get(minHarmonicsResultsIndex).getRatio())
                    minHarmonicsResultsForPhase.set(minHarmonicsResultsIndex, result);
            }
        }
        // Drops slots still null so worstResults only gains phases that produced at least one
        // harmonic result.
        minHarmonicsResultsForPhase.removeAll(Collections.singleton(null));
        worstResults.addAll(minHarmonicsResultsForPhase);
        Log.println(Log.ASSERT, "EN50160Utils", "\n\n8. EN50160 FINITO!\n\n");
        // Position 0 is the full list and position 1 the worst-case list.
        ArrayList<ArrayList<Result>> combinedResults = new ArrayList<>();
        combinedResults.add(allResults);
        combinedResults.add(worstResults);
        return combinedResults;
    }

    /**
     * Builds one Result from a sample list whose positions line up with the recording's
     * integration periods. values and each min-voltage list are read with get(i) for every period
     * up to the header's period count, so they need an entry per period. Pass or fail compares the
     * lowest in-range percentage of any window with refRatio.
     */
    private static Result getResultFromValues(int index, ArrayList<Object> values, RecordingDataSource dataSource, String refAvgValue, double highLimit, double lowLimit, String highLimitPercentString, String lowLimitPercentString, double refRatio, String measureName) {
        RecordingHeader header = dataSource.getHeader();
        int vRef = header.getVreference();
        double valueInRangeCounter = 0;
        double totalValuesCounter = 0;
        int start = 0;
        // Window length is capped at 1007 periods; a recording with fewer periods is judged as a
        // single window of its own length.
        int end = Math.min(1007, header.getIntegrationPeriodsNumber());
        // Extremes start at opposite ends of the double range so the first counted value replaces
        // both.
        double absoluteMinValue = Double.MAX_VALUE;
        double absoluteMaxValue = -Double.MAX_VALUE;
        // Starts at 100 so it only drops when some window has out-of-range samples.
        double minRatio = 100.0;
        // Min-voltage channels for the same layout, used only for the 5% filter; a null or empty
        // list is ignored there.
        ArrayList<ArrayList<Object>> minVoltagesArrays = new ArrayList<>();
        for (String minVoltageName : getAllVoltageNamesFromPhase(header.getPhaseSelected(), true))
            minVoltagesArrays.add(dataSource.dataForVariable(minVoltageName));
        Date registrationBeginDate = header.getRecordingDateBegin();
        // Span from the first period start to the last: with 600 s periods and 1008 periods the
        // end date is 600 * 1007 = 604200 s after the begin date.
        Integer registrationPeriod = header.getIntegrationPeriod() * (header.getIntegrationPeriodsNumber() - 1);
        Date registrationEndDate = new Date(registrationBeginDate.getTime() + registrationPeriod * 1000L);
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        String registrationPeriodString = String.format("%1$s - %2$s", dateFormat.format(registrationBeginDate), dateFormat.format(registrationEndDate));
        // Holds each counted out-of-range period once, even though overlapping windows visit the
        // same period many times.
        ArrayList<Integer> outOfRangePeriodsIndexes = new ArrayList<>();
        // Slide a window of up to 1007 periods over the recording and keep the lowest in-range ratio
        do {
            double windowInRangeCounter = 0;
            double windowTotalCounter = 0;
            for (int i = start; i < end; i++) {
                // Samples where any phase is below 5% of the reference voltage are not counted
                boolean allMinVoltagesOverRef = true;
                for (ArrayList<Object> minVoltages : minVoltagesArrays) {
                    // With vRef 230 the threshold is 0.05 * 230 = 11.5; one phase under it is
                    // enough to drop the period.
                    if (minVoltages != null && !minVoltages.isEmpty() && (Double) minVoltages.get(i) < 0.05 * vRef)
                        allMinVoltagesOverRef = false;
                }
                if (allMinVoltagesOverRef) {
                    totalValuesCounter++;
                    windowTotalCounter++;
                    if (values != null && !values.isEmpty()) {
                        Double value = (Double) values.get(i);
                        if (value >= lowLimit && value <= highLimit) {
                            valueInRangeCounter++;
                            windowInRangeCounter++;
                        } else if (!outOfRangePeriodsIndexes.contains(i))
                            outOfRangePeriodsIndexes.add(i);
                        if (value < absoluteMinValue)
                            absoluteMinValue = value;
                        if (value > absoluteMaxValue)
                            absoluteMaxValue = value;
                    }
                }
            }
            // The window counters start from zero on each pass, so each ratio covers only the
            // samples counted in that window. When no sample has been counted the
            // division is 0/0 and gives NaN, which never compares lower, so minRatio then stays at
            // 100.
            double ratio = 100.0 * (windowInRangeCounter / windowTotalCounter);
            if (ratio < minRatio)
                minRatio = ratio;
            // The window moves one period per pass until its end would pass the period count: 1010
            // periods give windows starting at 0, 1, 2 and 3, four in all.
            start++;
            end++;
        } while (end <= header.getIntegrationPeriodsNumber());
        // Grouping below relies on ascending order to find consecutive runs.
        Collections.sort(outOfRangePeriodsIndexes);
        List<List<Integer>> outOfRangePeriodsList = new ArrayList<>();
        if (!outOfRangePeriodsIndexes.isEmpty()) {
            int begin = 0;
            List<Integer> outOfRangePeriod = new ArrayList<>(2);
            // Splits the sorted indexes into [first, last] pairs of consecutive periods: 3, 4, 5,
            // 9, 10 becomes [3, 5] and [9, 10]. The last run is closed after the loop, which also
            // turns a lone index i into [i, i].
            for (int i = 1; i < outOfRangePeriodsIndexes.size(); i++) {
                if (outOfRangePeriodsIndexes.get(i - 1) + 1 != outOfRangePeriodsIndexes.get(i)) {
                    outOfRangePeriod.add(outOfRangePeriodsIndexes.get(begin));
                    outOfRangePeriod.add(outOfRangePeriodsIndexes.get(i - 1));
                    outOfRangePeriodsList.add(outOfRangePeriod);
                    outOfRangePeriod = new ArrayList<>(2);
                    begin = i;
                }
            }
            outOfRangePeriod.add(outOfRangePeriodsIndexes.get(begin));
            outOfRangePeriod.add(outOfRangePeriodsIndexes.get(outOfRangePeriodsIndexes.size() - 1));
            outOfRangePeriodsList.add(outOfRangePeriod);
        }
        ArrayList<Period> outOfRangePeriods = new ArrayList<>();
        for (List<Integer> outOfRangePeriod : outOfRangePeriodsList) {
            int periodStartIndex = outOfRangePeriod.get(0);
            int periodEndIndex = outOfRangePeriod.get(1);
            Double periodAvg = 0.0, periodMin = Double.MAX_VALUE, periodMax = -Double.MAX_VALUE;
            // Run statistics cover every sample between the run's ends, read straight from values.
            for (int i = periodStartIndex; i <= periodEndIndex; i++) {
                Double value = (Double) values.get(i);
                periodAvg += value;
                if (value < periodMin)
                    periodMin = value;
                if (value > periodMax)
                    periodMax = value;
            }
            // Run length is end + 1 - start, so [3, 5] averages three samples.
            periodAvg /= (periodEndIndex + 1 - periodStartIndex);
            // Both dates are period starts: the begin date plus integrationPeriod * index seconds,
            // with 1000L making the millisecond product a long.
            Date periodStartDate = new Date(registrationBeginDate.getTime() + header.getIntegrationPeriod() * periodStartIndex * 1000L);
            Date periodEndDate = new Date(registrationBeginDate.getTime() + header.getIntegrationPeriod() * periodEndIndex * 1000L);
            String periodDate = String.format("%1$s - %2$s", dateFormat.format(periodStartDate), dateFormat.format(periodEndDate));
            Period period = new Period();
            period.setDate(periodDate);
            period.setAvg(periodAvg);
            period.setMin(periodMin);
            period.setMax(periodMax);
            outOfRangePeriods.add(period);
        }
        // Histogram of values rounded to two decimals, keyed in order of first appearance; it and
        // the average cover every entry of values, not just the periods that passed the voltage
        // filter.
        LinkedHashMap<Double, Integer> valuesDistribution = new LinkedHashMap<>();
        Double avgValue = 0.0;
        for (Double d : (ArrayList<Double>) (ArrayList) values) {
            // Math.round(d * 100) / 100.0 rounds to two decimals: 229.456 becomes 22946 / 100.0 =
            // 229.46.
            Double value = Math.round(d * 100.0) / 100.0;
            avgValue += value;
            if (valuesDistribution.containsKey(value)) {
                Integer currentCount = valuesDistribution.get(value);
                valuesDistribution.put(value, ++currentCount);
            } else valuesDistribution.put(value, 1);
        }
        avgValue /= values.size();
        // Passes only when even the worst window reaches refRatio, e.g. a worst window of 94.8%
        // fails a 95% check.
        boolean success = minRatio >= refRatio;
        Result result = new Result();
        result.setIndex(index);
        Measure measure;
        // Colour follows the success flag, except that an empty list gets the disabled colour.
        measure = new Measure(measureName, "TENSIONE", "%", (values.size() > 0) ? (success ? SUCCESS_COLOR : ERROR_COLOR) : DISABLED_COLOR);
        result.setMeasure(measure);
        result.setNOfSamples((int) totalValuesCounter);
        result.setNOfSamplesInsideRange((int) valueInRangeCounter);
        result.setRefRatio((int) refRatio);
        // An empty sample list reports NaN rather than the 100 left in minRatio.
        result.setRatio((values.size() > 0) ? minRatio : Double.NaN);
        result.setVAvg(avgValue);
        result.setVMin(absoluteMinValue);
        result.setVMax(absoluteMaxValue);
        result.setHighLimit(highLimit);
        result.setRefAvgValue(refAvgValue);
        result.setLowLimit(lowLimit);
        result.setHighLimitPercentString(highLimitPercentString);
        result.setLowLimitPercentString(lowLimitPercentString);
        result.setSuccessful(success);
        result.setSamplesDistribution(valuesDistribution);
        result.setRegistrationPeriod(registrationPeriodString);
        result.setOutOfRangePeriods(outOfRangePeriods);
        return result;
    }

    /**
     * Channel names for a layout: avg names for the checks, min names for the 5% filter when
     * minValuesNeeded is true. 1ph gives V1; 1ph3w, openleg and 3ph3w2andHalf add V2; 3ph4w adds
     * V3; aron, 3ph3wopendelta and 3ph3w give V12, V23 and V31. Any other layout gives an empty
     * list.
     */
    private static ArrayList<String> getAllVoltageNamesFromPhase(Phase phase, boolean minValuesNeeded) {
        ArrayList<String> measureDataNames = new ArrayList<>();
        if (phase == Phase.PHASE_1ph || phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_3ph4w ||
                phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf) {
            measureDataNames.add(minValuesNeeded ? "V1 min" : "V1 avg");
            if (phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_3ph4w || phase == Phase.PHASE_openleg
                    || phase == Phase.PHASE_3ph3w2andHalf) {
                measureDataNames.add(minValuesNeeded ? "V2 min" : "V2 avg");
                if (phase == Phase.PHASE_3ph4w)
                    measureDataNames.add(minValuesNeeded ? "V3 min" : "V3 avg");
            }
        } else if (phase == Phase.PHASE_aron || phase == Phase.PHASE_3ph3wopendelta
                || phase == Phase.PHASE_3ph3w) {
            measureDataNames.add(minValuesNeeded ? "V12 min" : "V12 avg");
            measureDataNames.add(minValuesNeeded ? "V23 min" : "V23 avg");
            measureDataNames.add(minValuesNeeded ? "V31 min" : "V31 avg");
        }
        return measureDataNames;
    }

    /**
     * 1ph yields plt1, 1ph3w yields plt1 and plt2, and the other six supported layouts yield all
     * three; unlisted layouts yield none.
     */
    private static ArrayList<String> getAllPltNamesFromPhase(Phase phase) {
        ArrayList<String> measureDataNames = new ArrayList<>();
        if (phase == Phase.PHASE_1ph || phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_aron ||
                phase == Phase.PHASE_3ph3wopendelta || phase == Phase.PHASE_3ph3w ||
                phase == Phase.PHASE_3ph4w || phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf) {
            measureDataNames.add("plt1");
            if (phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_aron || phase == Phase.PHASE_3ph3wopendelta ||
                    phase == Phase.PHASE_3ph3w || phase == Phase.PHASE_3ph4w
                    || phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf) {
                measureDataNames.add("plt2");
                if (phase == Phase.PHASE_aron || phase == Phase.PHASE_3ph3wopendelta ||
                        phase == Phase.PHASE_3ph3w || phase == Phase.PHASE_3ph4w
                        || phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf)
                    measureDataNames.add("plt3");
            }
        }
        return measureDataNames;
    }

    /**
     * Suffixes appended to the "harNNV" channel names: "1" for 1ph, "1" and "2" for 1ph3w, and all
     * three for the remaining six supported layouts.
     */
    private static ArrayList<String> getAvailableHarmonicPhasesFromPhase(Phase phase) {
        ArrayList<String> indexes = new ArrayList<>();
        if (phase == Phase.PHASE_1ph || phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_3ph4w
                || phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf) {
            indexes.add("1");
            if (phase == Phase.PHASE_1ph3w || phase == Phase.PHASE_3ph4w
                    || phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf) {
                indexes.add("2");
                if (phase == Phase.PHASE_3ph4w || phase == Phase.PHASE_openleg || phase == Phase.PHASE_3ph3w2andHalf)
                    indexes.add("3");
            }
        } else if (phase == Phase.PHASE_aron || phase == Phase.PHASE_3ph3wopendelta
                || phase == Phase.PHASE_3ph3w) {
            indexes.add("1");
            indexes.add("2");
            indexes.add("3");
        }
        return indexes;
    }

    /**
     * Maps an avg channel to its label; refRatio 95 selects the 95% label and any other value the
     * 100% label. A name outside the six cases returns null.
     */
    private static String getMeasureNameFromVoltageName(String voltageName, double refRatio) {
        String measureName = null;
        switch (voltageName) {
            case "V1 avg":
                measureName = refRatio == 95.0 ? V1N_95 : V1N_100;
                break;
            case "V2 avg":
                measureName = refRatio == 95.0 ? V2N_95 : V2N_100;
                break;
            case "V3 avg":
                measureName = refRatio == 95.0 ? V3N_95 : V3N_100;
                break;
            case "V12 avg":
                measureName = refRatio == 95.0 ? V12_95 : V12_100;
                break;
            case "V23 avg":
                measureName = refRatio == 95.0 ? V23_95 : V23_100;
                break;
            case "V31 avg":
                measureName = refRatio == 95.0 ? V31_95 : V31_100;
        }
        return measureName != null ? measureName : null;
    }

    /**
     * Unbalance is checked only for these four layouts; the others skip the U2 step in getResults.
     */
    private static boolean phaseHasU2(Phase phase) {
        return phase == Phase.PHASE_aron || phase == Phase.PHASE_3ph3wopendelta
                || phase == Phase.PHASE_3ph3w || phase == Phase.PHASE_3ph4w;
    }

    /**
     * Upper limit, in percent of the fundamental, per harmonic order; every order from 2 to 25 has
     * a case, and any other index falls through to 0.0.
     */
    private static double getHighLimitFromHarmonicIndex(int index) {
        double highLimit = 0.0;
        switch (index) {
            case 2:
            case 17:
                highLimit = 2.0;
                break;
            case 3:
            case 7:
                highLimit = 5.0;
                break;
            case 4:
                highLimit = 1.0;
                break;
            case 5:
                highLimit = 6.0;
                break;
            case 11:
                highLimit = 3.5;
                break;
            case 13:
                highLimit = 3.0;
                break;
            case 9:
            case 19:
            case 23:
            case 25:
                highLimit = 1.5;
                break;
            case 21:
            case 20:
            case 18:
            case 16:
            case 15:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 22:
            case 24:
                highLimit = 0.5;
                break;
        }
        return highLimit;
    }

    /**
     * Summary of one run of consecutive out-of-range periods: date holds the formatted "start -
     * end" text, and avg, min and max cover the run's samples.
     */
    public static class Period {

        private String date;
        private Double avg;
        private Double max;
        private Double min;

        public String getDate() {
            return date;
        }

        public Double getAvg() {
            return avg;
        }

        public Double getMax() {
            return max;
        }

        public Double getMin() {
            return min;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setAvg(Double avg) {
            this.avg = avg;
        }

        public void setMax(Double max) {
            this.max = max;
        }

        public void setMin(Double min) {
            this.min = min;
        }
    }

    /**
     * Outcome of one check as filled in by getResultFromValues; instances are built with the
     * no-argument constructor and every field set through the setters.
     */
    public static class Result implements Comparable<Result> {

        private int index;
        private Measure measure;
        private double vAvg;
        private double vMin;
        private double vMax;
        /**
         * vRef as text for the voltage checks, "---" for the other checks.
         */
        private String refAvgValue;
        private double highLimit;
        private double lowLimit;
        private String highLimitPercentString;
        private String lowLimitPercentString;
        private int nOfSamples;
        private int nOfSamplesInsideRange;
        /**
         * Required percentage, 95 or 100, stored as an int.
         */
        private int refRatio;
        /**
         * Lowest in-range percentage over all windows, or NaN for an empty sample list.
         */
        private Double ratio;
        private boolean success;
        /**
         * Rounded sample value mapped to its occurrence count, kept in order of first appearance.
         */
        private LinkedHashMap<Double, Integer> samplesDistribution;
        private String registrationPeriod;
        private ArrayList<Period> outOfRangePeriods;

        public Integer getIndex() {
            return index;
        }

        public Measure getMeasure() {
            return measure;
        }

        public double getVAvg() {
            return vAvg;
        }

        public double getVMin() {
            return vMin;
        }

        public double getVMax() {
            return vMax;
        }

        public String getRefAvgValue() {
            return refAvgValue;
        }

        public double getHighLimit() {
            return highLimit;
        }

        public double getLowLimit() {
            return lowLimit;
        }

        public String getHighLimitPercentString() {
            return highLimitPercentString;
        }

        public String getLowLimitPercentString() {
            return lowLimitPercentString;
        }

        public int getNOfSamples() {
            return nOfSamples;
        }

        public int getNOfSamplesInsideRange() {
            return nOfSamplesInsideRange;
        }

        public int getRefRatio() {
            return refRatio;
        }

        public Double getRatio() {
            return ratio;
        }

        public boolean isSuccessful() {
            return success;
        }

        public LinkedHashMap<Double, Integer> getSamplesDistribution() {
            return samplesDistribution;
        }

        public String getRegistrationPeriod() {
            return registrationPeriod;
        }

        public ArrayList<Period> getOutOfRangePeriods() {
            return outOfRangePeriods;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setMeasure(Measure measure) {
            this.measure = measure;
        }

        public void setVAvg(double vAvg) {
            this.vAvg = vAvg;
        }

        public void setVMin(double vMin) {
            this.vMin = vMin;
        }

        public void setVMax(double vMax) {
            this.vMax = vMax;
        }

        public void setRefAvgValue(String refAvgValue) {
            this.refAvgValue = refAvgValue;
        }

        public void setHighLimit(double highLimit) {
            this.highLimit = highLimit;
        }

        public void setLowLimit(double lowLimit) {
            this.lowLimit = lowLimit;
        }

        public void setHighLimitPercentString(String highLimitPercentString) {
            this.highLimitPercentString = highLimitPercentString;
        }

        public void setLowLimitPercentString(String lowLimitPercentString) {
            this.lowLimitPercentString = lowLimitPercentString;
        }

        public void setNOfSamples(int nOfSamples) {
            this.nOfSamples = nOfSamples;
        }

        public void setNOfSamplesInsideRange(int nOfSamplesInsideRange) {
            this.nOfSamplesInsideRange = nOfSamplesInsideRange;
        }

        public void setRefRatio(int refRatio) {
            this.refRatio = refRatio;
        }

        public void setRatio(Double ratio) {
            this.ratio = ratio;
        }

        public void setSuccessful(boolean success) {
            this.success = success;
        }

        public void setSamplesDistribution(LinkedHashMap<Double, Integer> samplesDistribution) {
            this.samplesDistribution = samplesDistribution;
        }

        public void setRegistrationPeriod(String registrationPeriod) {
            this.registrationPeriod = registrationPeriod;
        }

        public void setOutOfRangePeriods(ArrayList<Period> outOfRangePeriods) {
            this.outOfRangePeriods = outOfRangePeriods;
        }

        /**
         * Orders by the creation index getResults assigns, so sorting gives Vx 95%, Vx 100%, U2,
         * Plt, THDV, then harmonics by order and phase. getIndex boxes an int field, so the name
         * comparison is not reached.
         */
        @Override
        public int compareTo(@NonNull Result result) {
            return (this.getIndex() != null && result.getIndex() != null) ? this.getIndex().compareTo(result.getIndex()) :
                    (this.getMeasure() != null && result.getMeasure() != null &&
                            this.getMeasure().getName() != null && result.getMeasure().getName() != null)
                            ? this.getMeasure().getName().compareTo(result.getMeasure().getName()) : 0;
        }
    }
}
