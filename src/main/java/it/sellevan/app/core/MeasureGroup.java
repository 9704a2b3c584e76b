/*
 * Holds a named list of Measure items under a family id. The constructor goes through
 * initWithFamily, which keeps the given list itself, so addItem appends to the caller's list. If
 * the constructor received a null list, addItem and getItem throw.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

public class MeasureGroup {

	private String familyID;
	private String name;
	private ArrayList<Measure> items;

	
	public MeasureGroup(String familyID, String label, ArrayList<Measure> items){
		initWithFamily(familyID,label,items);
	}
	
	private MeasureGroup initWithFamily(String familyID, String label, ArrayList<Measure> items){
		this.familyID=familyID;
		this.name = label;
		this.items = items;
		return this;
	}
	

	public String getFamilyID() {
		return familyID;
	}

	public void setFamilyID(String familyID) {
		this.familyID = familyID;
	}

	public ArrayList<Measure> getItems() {
		return items;
	}

	public void setItems(ArrayList<Measure> items) {
		this.items = items;
	}

	public String getName() {
		return name;
	}

	public void setName(String label) {
		this.name = label;
	}
	
	/**
	 * idx must be within the list's bounds or the lookup throws.
	 */
	public Measure getItem(int idx){
		return getItems().get(idx);
	}

	public void addItem(Measure item) {
		this.items.add(item);
	}

}
