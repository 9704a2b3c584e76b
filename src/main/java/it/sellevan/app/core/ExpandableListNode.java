/*
 * Tree node for an expandable list. It holds a title, a list of measure collections and child
 * nodes addressed by 1-based position, where missing positions are held as null placeholders.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

public class ExpandableListNode {
	
	private ArrayList< IVGenericCollection > measures;
	private ArrayList<ExpandableListNode> children;
	private String title;
	
	public ExpandableListNode ( String _title ) {
		title = _title;
		measures = new ArrayList< IVGenericCollection >( );
		children = new ArrayList< ExpandableListNode >( );
	}
	
	public void addMeasure( IVGenericCollection ivgenericcollection ) {
		measures.add( ivgenericcollection );
	}
	
	/**
	 * Pads gaps with null so the node lands at index pos-1. For example, with 1 child and pos 4,
	 * two nulls are added and the node goes to index 3. If a non-null child already sits at pos,
	 * it is kept and not replaced.
	 */
	public void addChildIfNeeded( int pos, ExpandableListNode node ) {
		if ( children.size( ) < pos ) {
			/* se pos - children.size( ) = 1 significa che c'è già il prossimo elemento, quello corretto */
			if ( pos - children.size( ) > 1 ) {
				for (int i = children.size( ); i < pos - 1; i++ )
					children.add( null );
			}
			children.add( pos - 1, node );
		} else {
			if ( getChild( pos ) == null )
				children.set( pos - 1, node );
		}
	}
	
	public String getTitle( ) {
		return title;
	}
	
	public ArrayList<IVGenericCollection> getMeasures( ) {
		return measures;
	}
	
	public ArrayList<ExpandableListNode> getChildren( ) {
		return children;
	}
	
	/**
	 * pos is 1-based, so pos 0 or a pos above the list size makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public ExpandableListNode getChild( int pos ) {
		return children.get( pos - 1 );
	}
}
