/*
 * Holds a labelled, growable series of Double samples and can produce a sign-flipped copy that
 * keeps the label and leaves this series untouched.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

public class SnapshotSamplingCollection {

    public String label;

    public ArrayList<Double> samples;

    public SnapshotSamplingCollection(String label) {
        this.label = label;
        samples = new ArrayList<Double>();
    }

    public String getLabel() {
        return label;
    }

    public ArrayList<Double> getSamples() {
        return samples;
    }

    public void addSample(Double sample) {
        samples.add(sample);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not show here.
     */
    public void setSamples(ArrayList<Double> samples) {
        this.samples = new ArrayList<Double>(samples);
    }

    /**
     * Each sample is multiplied by -1; a null element throws NullPointerException on unboxing.
     */
    public SnapshotSamplingCollection regenerateWithInverseSamples() {
        SnapshotSamplingCollection collection = new SnapshotSamplingCollection(label);
        ArrayList<Double> arrCampioniTensione = new ArrayList<Double>();
        for (Double sample : samples) { arrCampioniTensione.add(sample * -1); }
        collection.setSamples(arrCampioniTensione);
        return  collection;
    }

}
