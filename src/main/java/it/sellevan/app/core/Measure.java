/*
 * Describes one displayable measure: name, family, unit, colour, formatted value, optional group,
 * label, order, cloud item and annotation flag. Every constructor chains down to the six-argument
 * one. The shorter forms therefore leave formattedvalue null and interactive true, and order stays
 * 0 and cloudItem null unless passed.
 */
package it.sellevan.app.core;

import it.sellevan.app.database.models.CloudItem;

import java.util.Comparator;

public class Measure{
	
	public String family;
	public String name;
	public String measureunit;
	public String color;
	public Boolean interactive;
	public String formattedvalue;
	private String groupName;
	private String label;
	/**
	 * Kept apart from label; getLabel never falls back to it.
	 */
	private String immutableLabel;
	private int order;
	private CloudItem cloudItem;
	/**
	 * Only the seven-argument constructor sets this to true.
	 */
	private boolean hideValueInAnnotation = false;

	public Measure(String name, String family, String measureUnit,String color,String formattedVal,Boolean interactive)
	{
		this.family=family;
		this.name=name;
		this.measureunit=measureUnit;
		this.color=color;
		this.interactive=interactive;
		this.formattedvalue=formattedVal;

	}

	public Measure(String name, String family, String measureUnit,String color)
	{
		this(name,family,measureUnit,color,null,true);

	}
	public Measure(String name, String family, String measureUnit,String color, int order)
	{
		this(name,family,measureUnit,color,null,true);
		this.order=order;

	}
	public Measure(String name, String family, String measureUnit,String color, int order, CloudItem cloudItem)
	{
		this(name,family,measureUnit,color,order);
		this.cloudItem=cloudItem;

	}
	public Measure(String name, String family, String measureUnit,String color, int order, CloudItem cloudItem, boolean hideValueInAnnotation)
	{
		this(name,family,measureUnit,color,order, cloudItem);
		this.hideValueInAnnotation = hideValueInAnnotation;
	}

	public String getFamily() {
		return family;
	}
	public void setFamily(String family) {
		this.family = family;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMeasureunit() {
		return measureunit;
	}
	public void setMeasureunit(String measureunit) {
		this.measureunit = measureunit;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public Boolean getInteractive() {
		return interactive;
	}
	public void setInteractive(Boolean interactive) {
		this.interactive = interactive;
	}
	public String getFormattedvalue() {
		return formattedvalue;
	}
	public void setFormattedvalue(String formattedvalue) {
		this.formattedvalue = formattedvalue;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setLabel(String label) { this.label = label; }

	/**
	 * An unset label falls back to the measure's name.
	 */
	public String getLabel() { return label != null ? label : getName(); }

	public int getOrder() {
		return order;
	}

	public CloudItem getCloudItem() { return  cloudItem; }

	public String getImmutableLabel() {
		return immutableLabel;
	}

	public void setImmutableLabel(String immutableLabel) {
		this.immutableLabel = immutableLabel;
	}

	/**
	 * Orders by name ignoring case by lowercasing both names. A null name throws.
	 */
	public static Comparator<Measure> COMPARE_BY_NAME = new Comparator<Measure>() {
		@Override
		public int compare(Measure lhs, Measure rhs) {
			String measure1 = lhs.getName().toLowerCase();
			String measure2 = rhs.getName().toLowerCase();

			return measure1.compareTo(measure2);
		}
	};

	public boolean hideValueInAnnotation(){
		return hideValueInAnnotation;
	}

}
