/*
 * Binds a list of string-keyed maps to ListView rows: parallel from/to arrays map keys to text
 * views, images, background colours and views hidden on null. An optional section column makes the
 * adapter interleave one synthetic header entry per distinct value, and the combined comparator
 * sorts each header in front of its items. Every insert, remove and sort goes to both originalData
 * and filteredData, while getCount and getItem read only filteredData, which a filter may replace
 * through setFilteredData. View holders capture the views for the id arrays in force when a row is
 * built, so configuration calls belong before rows are drawn, and callers must call
 * notifyDataSetChanged after changing data.
 */
package com.pelsavik.android.listview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * An Adapter used to manage headers in a ListView
 */
public class SectionedListAdapter extends ArrayAdapter<HashMap<String, String>> implements Filterable {

    public static String YES_VALUE = "yes";
    public static String NO_VALUE = "no";

    /**
     * Parallel arrays: the key fromTextView[i] fills the text view with id toTextView[i]. The
     * image, colorable and hide-on-null arrays pair the same way, and each pair must have equal
     * length because getView indexes the holder lists by the from array.
     */
    private String[] fromTextView;
    private int[] toTextView;
    private String[] fromImageView;
    private int[] toImageView;
    private String[] fromColorable;
    private int[] toColorable;
    private String[] fromHideOnNullValues;
    private int[] toHideOnNullValues;
    /**
     * Layout inflated for item rows; sectionHeaderResource is inflated for headers and must be
     * above zero before section sorting is set up.
     */
    private int rowResource;
    private int sectionHeaderResource;
    private int sectionHeaderTextViewId;
    /**
     * Holds one entry per inserted item that has a section value, duplicates included, so it
     * counts how many items use each header; sectionHeaderObjects keeps the single header entry
     * per distinct value.
     */
    private ArrayList<String> sectionHeaderValues;
    private HashMap<String, SectionHeaderObject> sectionHeaderObjects;
    private boolean _hasSelectableItems = false;
    private String sectionHeaderColName;
    /**
     * Zero means no row background is applied.
     */
    private int itemBackgroundDrawable = 0;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnInnerViewClickListener innerViewClickListener;
    private OnInnerViewClickListener headerViewClickListener;
    private int[] innerViewClickListenerIds;
    private int[] innerHeaderViewIds;
    /**
     * sectionHeaderComparator orders section values, objectSectionComparator lifts that order to
     * rows with headers first, objectComparator orders items within a section, and lastComparator
     * is the combination that sorting uses.
     */
    private Comparator<String> sectionHeaderComparator;
    private Comparator<HashMap<String, String>> objectSectionComparator;
    private Comparator<? super HashMap<String, String>> objectComparator;
    private Comparator<? super HashMap<String, String>> lastComparator;

    private boolean hideViewOnNull = false;

    private OnRowViewBuiltListener rowViewBuiltListener;

    private SectionedListFilter filter;
    /**
     * originalData keeps every entry, headers included; filteredData is what the list shows, and
     * the *FilterableList helpers give it the same additions and removals.
     */
    private ArrayList<HashMap<String, String>> originalData = new ArrayList<>();
    private ArrayList<HashMap<String, String>> filteredData = new ArrayList<>();
    private String filterByField;
    /**
     * Per-position override colours: the outer index is the adapter position, counting headers,
     * and the inner index matches toTextView.
     */
    private ArrayList<ArrayList<Integer>> toTextViewColors;

    /**
     * Marker type: a map counts as a header only if it is an instance of this class, which
     * rendering, sorting and lookup test with instanceof.
     */
    public class SectionHeaderObject extends HashMap<String, String> { }

    /**
     * Stored as the row's tag; the lists are filled in the order of the matching id arrays, so
     * index i lines up with from*[i].
     */
    private static class SectionHeaderViewHolder {
        public ArrayList<TextView> views = new ArrayList<>();
        public ArrayList<View> clickableViews = new ArrayList<>();
    }

    private static class ObjectViewHolder {
        public ArrayList<TextView> views = new ArrayList<>();
        /**
         * textColors, backgrounds and imageDefaults keep the inflated defaults so that a recycled
         * row can be restored when an item lacks a value or an override.
         */
        public ArrayList<ColorStateList> textColors = new ArrayList<>();
        public ArrayList<Drawable.ConstantState> backgrounds = new ArrayList<>();
        public ArrayList<ImageView> images = new ArrayList<>();
        public ArrayList<Drawable.ConstantState> imageDefaults = new ArrayList<>();
        public ArrayList<View> clickableViews = new ArrayList<>();
        public ArrayList<View> colorables = new ArrayList<>();
        public ArrayList<View> hideOnNullValues = new ArrayList<>();
    }

    /**
     * toTextViewColors may be null when there are no overrides. The optional arrays start empty,
     * so their loops in buildRowView and getView do nothing until the matching setter fills them.
     */
    public SectionedListAdapter(Context context, int resource,
                                String[] from, int[] to, ArrayList<ArrayList<Integer>> toTextViewColors) {
        super(context, resource);

        setNotifyOnChange(false);

        rowResource = resource;
        fromTextView = from;
        toTextView = to;
        this.toTextViewColors = toTextViewColors;
        fromImageView = new String[0];
        toImageView = new int[0];
        fromColorable = new String[0];
        toColorable = new int[0];
        sectionHeaderValues = new ArrayList<>();
        sectionHeaderObjects = new HashMap<>();
        innerViewClickListenerIds = new int[0];
        fromHideOnNullValues = new String[0];
        toHideOnNullValues = new int[0];
        innerHeaderViewIds = new int[0];

        // The filter field defaults to the first text key; with an empty from array it stays null
        // until setFilterByField.
        if (from.length > 0) {
            filterByField = from[0];
        }
    }

    public SectionedListAdapter(Context context, int resource,
                                String[] from, int[] to) {
        this(context, resource, from, to, null);
    }

    /**
     * Headers are ordered by natural String order.
     */
    public void useSectionHeaders(int sectionHeaderResource, String
            sectionHeaderColName, int sectionHeaderTextViewId) {
        this.useSectionHeaders(sectionHeaderResource, sectionHeaderColName, sectionHeaderTextViewId, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
    }

    /**
     * The fields are stored before the comparator because setSectionHeaderComparator builds the
     * row comparator only when the resource is above zero and the column name is set.
     */
    public void useSectionHeaders(int sectionHeaderResource, String
            sectionHeaderColName, int sectionHeaderTextViewId,
                                  Comparator<String> comparator) {
        this.sectionHeaderResource = sectionHeaderResource;
        this.sectionHeaderColName = sectionHeaderColName;
        this.sectionHeaderTextViewId = sectionHeaderTextViewId;
        this.setSectionHeaderComparator(comparator);
    }

    /**
     * Method used to bind images
     * @param from Columns names to get images from
     * @param to Id of each image in the view
     */
    public void useImages(String[] from, int[] to) {
        // Values under these keys are read as file paths and decoded in getView on every bind.
        this.fromImageView = from;
        this.toImageView = to;
    }

    /**
     * Use this method to indicate whether the elements of the list are selectable
     * @param selectable If the list contains selectable elements
     */
    public void hasSelectableItems(boolean selectable) {
        this._hasSelectableItems = selectable;
    }

    /**
     * Sets the background of the whole row item
     */
    public void setItemBackgroundDrawable(int resourceId) {
        this.itemBackgroundDrawable = resourceId;
    }

    /**
     * If a value in the map is null, the view will be hidden.
     */
    public void setHideViewOnNull(boolean hideViewOnNull) {
        this.hideViewOnNull = hideViewOnNull;
    }

    /**
     * If a value associated to from is null, the related view will be hidden
     * @param from String[] containing the key to a value
     * @param to int[] containing the corresponding view id
     */
    public void hideOnNullValues(String[] from, int[] to) {
        // These views are hidden on a null value whatever setHideViewOnNull was given.
        fromHideOnNullValues = from;
        toHideOnNullValues = to;
    }

    /**
     * The argument is ignored; auto-notify stays off.
     */
    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(false);
    }

    /**
     * ArrayAdapter re-enables auto-notify inside notifyDataSetChanged, so it is turned off again
     * here.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        setNotifyOnChange(false);
    }

    /**
     * Inflates a header or item layout and attaches a holder that caches the views for the current
     * id arrays; position only selects the per-position text colours applied at build time.
     */
    private View buildRowView(HashMap<String, String> item, ViewGroup parent, int position) {
        // Create the row view according to the item type
        View rowView = null;
        TextView textView;
        ImageView imageView;
        View innerView;
        View colorable;
        View hidable;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The item type decides the layout, so a recycled view may carry the other kind of holder;
        // getView checks for that and rebuilds.
        if (item instanceof SectionHeaderObject) {
            rowView = inflater.inflate(sectionHeaderResource, parent, false);


            // configure view holder
            SectionHeaderViewHolder viewHolder = new SectionHeaderViewHolder();

            textView = (TextView) rowView.findViewById(sectionHeaderTextViewId);
            viewHolder.views.add(textView);

            rowView.setTag(viewHolder);

            // add listeners to clickable views
            for (int id : innerHeaderViewIds) {
                innerView = rowView.findViewById(id);
                viewHolder.clickableViews.add(innerView);
            }
        } else {
            rowView = inflater.inflate(rowResource, parent, false);

            // configure view holder
            ObjectViewHolder viewHolder = new ObjectViewHolder();
            for (int i = 0; i < toTextView.length; i++) {
                textView = (TextView) rowView.findViewById(toTextView[i]);
                // The inflated colour is recorded before any override so getView can reset it when
                // the row is reused for another position.
                viewHolder.textColors.add(textView.getTextColors());

                if (toTextViewColors != null &&
                        toTextViewColors.size() > position) {
                    ArrayList<Integer> currTextViewColors = toTextViewColors.get(position);

                    if(currTextViewColors != null &&
                            currTextViewColors.size() > i) {
                        textView.setTextColor(currTextViewColors.get(i));
                    }

                }

                viewHolder.views.add(textView);
            }

            for (int i = 0; i < toImageView.length; i++) {
                imageView = (ImageView) rowView.findViewById(toImageView[i]);
                Drawable image = imageView.getDrawable();
                // A ConstantState is kept instead of the Drawable so each restore gets a fresh
                // drawable through newDrawable.
                viewHolder.imageDefaults.add(image != null ? image.getConstantState() : null);

                viewHolder.images.add(imageView);
            }

            for (int i = 0; i < innerViewClickListenerIds.length; i++) {
                innerView = rowView.findViewById(innerViewClickListenerIds[i]);

                viewHolder.clickableViews.add(innerView);
            }

            for (int i = 0; i < toColorable.length; i++) {
                colorable = rowView.findViewById(toColorable[i]);
                Drawable background = colorable.getBackground();
                viewHolder.backgrounds.add(background != null ? background.getConstantState() : null);

                viewHolder.colorables.add(colorable);
            }

            for (int i = 0; i < toHideOnNullValues.length; i++) {
                hidable = rowView.findViewById(toHideOnNullValues[i]);

                viewHolder.hideOnNullValues.add(hidable);
            }

            // Only applied when a resource was set; zero keeps the layout's own background.
            if (itemBackgroundDrawable != 0) {
                rowView.setBackgroundResource(itemBackgroundDrawable);
            }

            rowView.setTag(viewHolder);
        }

        return rowView;    
    }

    /**
     * Binds the item at position into a row view and stores the view in reference, which the
     * three-argument getView reads back. convertView is reused only when its holder matches the
     * item type.
     */
    public void getView(final int position, View convertView, final ViewGroup parent,
                        final AtomicReference<View> reference) {
        final HashMap<String, String> item = getItem(position);
        // Item will be the data to be rendered for the current row (position).
        View rowView = convertView;
        Object viewHolder;
        TextView textView;
        ImageView imageView;
        View colorable;
        View hidable;
        View innerView;

        // Inflate the layout and populate views
        if (rowView == null) {
            rowView = buildRowView(item, parent, position);
        }

        // Whether fresh or recycled, the row's tag tells if it was built for a header or for an
        // item.
        viewHolder = rowView.getTag();
        if (item instanceof SectionHeaderObject) {
            // Create the row view according to the item type
            if (!(viewHolder instanceof SectionHeaderViewHolder)) {
                // A recycled item row cannot show a header, so a new header row is built; the same
                // check in the other branch covers the reverse case.
                rowView = buildRowView(item, parent, position);
                viewHolder = rowView.getTag();
            }

            textView = ((SectionHeaderViewHolder) viewHolder).views.get(0);
            textView.setText(item.get(sectionHeaderColName));

            // add listeners to clickable views
            if (null != this.headerViewClickListener) {
                // Listeners are attached on every bind so they capture this item;
                // setOnClickListener replaces the one from the previous bind.
                final View fRowView = rowView;
                final SectionedListAdapter adapter = this;
                for (View view : ((SectionHeaderViewHolder) viewHolder).clickableViews) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adapter.headerViewClickListener.onClick(fRowView, v, item);
                        }
                    });
                }
            }
        } else {
            // Create the row view according to the item type
            if (!(viewHolder instanceof ObjectViewHolder)) {
                rowView = buildRowView(item, parent, position);
                viewHolder = rowView.getTag();
            }
            // The colour is reset to the inflated default first, and then a position override, if
            // any, wins. With toTextViewColors.get(5) = [RED], text view 0 of row 5 turns red
            // while text view 1 keeps its default.
            for (int i = 0; i < fromTextView.length; ++i) {
                textView = ((ObjectViewHolder) viewHolder).views.get(i);
                String textValue = item.get(fromTextView[i]);
                textView.setText(textValue);
                textView.setTextColor(((ObjectViewHolder) viewHolder).textColors.get(i));

                if (toTextViewColors != null &&
                        toTextViewColors.size() > position) {
                    ArrayList<Integer> currTextViewColors = toTextViewColors.get(position);

                    if(currTextViewColors != null &&
                            currTextViewColors.size() > i) {
                        textView.setTextColor(currTextViewColors.get(i));
                    }
                }

                // Visibility is set in both cases because a reused row may have been hidden for an
                // earlier item.
                if (hideViewOnNull && textValue == null) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                }
            }

            for (int i = 0; i < fromImageView.length; ++i) {
                String imagePath = item.get(fromImageView[i]);
                imageView = ((ObjectViewHolder) viewHolder).images.get(i);

                if (null != imagePath) {
                    // The file is decoded again on each bind; a path that cannot be decoded makes
                    // createFromPath return null and leaves the view empty.
                    Drawable drawable = Drawable.createFromPath(imagePath);
                    imageView.setImageDrawable(drawable);
                } else {
                    Drawable.ConstantState defaultImage = ((ObjectViewHolder) viewHolder).imageDefaults.get(i);
                    imageView.setImageDrawable(defaultImage != null ? defaultImage.newDrawable() : null);
                }

                if (hideViewOnNull && imagePath == null) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            for (int i = 0; i < fromColorable.length; i++) {
                colorable = ((ObjectViewHolder) viewHolder).colorables.get(i);
                String colorValue = item.get(fromColorable[i]);

                // Values must be strings that Color.parseColor accepts, such as "#FF336699", or it
                // throws. A null value restores the recorded default background, or clears it when
                // there was none.
                if (colorValue != null)
                    colorable.setBackgroundColor(Color.parseColor(colorValue));
                else if (((ObjectViewHolder) viewHolder).backgrounds.get(i) != null)
                    colorable.setBackgroundDrawable(((ObjectViewHolder) viewHolder).backgrounds.get(i).newDrawable());
                else
                    colorable.setBackgroundDrawable(null);

                if (hideViewOnNull && colorValue == null) {
                    colorable.setVisibility(View.GONE);
                } else {
                    colorable.setVisibility(View.VISIBLE);
                }
            }

            // These views depend only on the value being null, not on hideViewOnNull.
            for (int i = 0; i < fromHideOnNullValues.length; i++) {
                hidable = ((ObjectViewHolder) viewHolder).hideOnNullValues.get(i);
                String value = item.get(fromHideOnNullValues[i]);

                if (value == null) {
                    hidable.setVisibility(View.GONE);
                } else {
                    hidable.setVisibility(View.VISIBLE);
                }
            }

            // add listeners to clickable views
            final View fRowView = rowView;
            final SectionedListAdapter adapter = this;
            // The inner listener is read when the click happens, so one set later still applies to
            // rows built while the ids were set.
            for (View view : ((ObjectViewHolder) viewHolder).clickableViews) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != adapter.innerViewClickListener) {
                            adapter.innerViewClickListener.onClick(v, fRowView, item);
                        }
                    }
                });
            }

            if (null != this.onItemClickListener) {
                final ViewGroup fParent = parent;
                // The position passed on click is found at that moment with getPosition, so it
                // reflects the current filtered list and the first map equal to this item.
                rowView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        try {
                            adapter.onItemClickListener.onClick(fParent, view, item, getPosition(item));
                        } catch (Exception e) {
                            Log.e(adapter.getClass().getName(), Log.getStackTraceString(e));
                        }
                    }
                });
            }
            if (null != this.onItemLongClickListener) {
                final ViewGroup fParent = parent;
                // Returns true to consume the long press; if the listener throws, the error is
                // logged and false lets the event go on.
                rowView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            adapter.onItemLongClickListener.onLongClick(fParent, view, item, getPosition(item));
                            return true;
                        } catch (Exception e) {
                            Log.e(adapter.getClass().getName(), Log.getStackTraceString(e));
                            return false;
                        }
                    }
                });
            }
        }

        // The row-built listener runs last, after every view is bound.
        reference.set(rowView);
        if (null != rowViewBuiltListener) {
            rowViewBuiltListener.call(rowView, item);
        }
    }

    @Nullable
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Delegates to the four-argument form; the AtomicReference only carries the built view
        // back out.
        final AtomicReference<View> viewReference = new AtomicReference<>();
        getView(position, convertView, parent, viewReference);

        return viewReference.get();
    }

    /**
     * Registers the item's section value, creating its header if the value is new, then appends
     * the item to both lists. Placement comes only from sorting; with sort false, callers such as
     * addAll sort once after the batch.
     */
    private void insert(HashMap<String, String> object, int index, boolean sort) {
        // If adding elements, each time I need to include a new header identifier the relative index
        // must be incremented
        int currIdx = index;
        String sectionHeaderValue;
        if (sectionHeaderColName != null) {
            sectionHeaderValue = object.get(sectionHeaderColName);
            if(addSectionHeader(sectionHeaderValue, currIdx)) {
                currIdx++;
            }
        }

        this.addInFilterableList(object);

        if(sort) {
            this.sort();
        }
    }

    /**
     * Returns true when a new header was created. The value is recorded on every call, so adding
     * two items in "A" leaves sectionHeaderValues as ["A", "A"] with one header. A null value is a
     * valid HashMap key and gives a header whose text is null.
     */
    private boolean addSectionHeader(String sectionHeaderValue, int index) {
        boolean inc = false;
        if (!sectionHeaderObjects.containsKey(sectionHeaderValue)) {
            SectionHeaderObject sectionObject = new SectionHeaderObject();
            sectionObject.put(sectionHeaderColName, sectionHeaderValue);
            sectionHeaderObjects.put(sectionHeaderValue, sectionObject);
            this.addInFilterableList(sectionObject);

            inc = true;
        }

        sectionHeaderValues.add(sectionHeaderValue);

        return inc;
    }

    /**
     * ArrayList.remove(Object) drops one occurrence, so the header goes only with the last item of
     * its section: from ["A", "A"] one removal leaves ["A"] and keeps the header.
     */
    private void removeSectionHeader(String sectionHeaderValue) {
        sectionHeaderValues.remove(sectionHeaderValue);
        if(!sectionHeaderValues.contains(sectionHeaderValue)) {
            SectionHeaderObject sectionObject = sectionHeaderObjects.get(sectionHeaderValue);
            sectionHeaderObjects.remove(sectionHeaderValue);
            removeFromFilterableList(sectionObject);
        }
    }

    /**
     * Searches the filtered list with HashMap.equals, so the result is the first entry with the
     * same mappings, or -1 when no visible entry matches.
     */
    @Override
    public int getPosition(HashMap<String, String> object) {
        return filteredData.indexOf(object);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void insert(HashMap<String, String> object, int index) {
        this.insert(object, index, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void add(HashMap<String, String> object) {
        // Appends, then sorts with the current comparator.
        this.insert(object, this.getCount());
    }

    /**
     * Sorts once after the whole batch instead of after each insert.
     */
    @Override
    public void addAll(Collection<? extends HashMap<String, String>> collection) {
        for (HashMap<String, String> item : collection) {
            this.insert(item, this.getCount(), false);
        }
        this.sort();
    }

    @Override
    public void addAll(HashMap<String, String>... items) {
        for (HashMap<String, String> item : items) {
            this.insert(item, this.getCount(), false);
        }
        this.sort();
    }

    /**
     * Releases the item's section reference first, then removes the first equal map from both
     * lists.
     */
    private void remove(HashMap<String, String> object, boolean sort) {
        String sectionHeaderValue;
        if (sectionHeaderColName != null) {
            sectionHeaderValue = object.get(sectionHeaderColName);
            removeSectionHeader(sectionHeaderValue);
        }

        removeFromFilterableList(object);

        if(sort){
            this.sort();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void remove(HashMap<String, String> object) {
        this.remove(object, true);
    }

    /**
     * Replaces the first non-header row in the filtered list whose value under columnName equals
     * the one in object; when none matches, object is simply added, and nothing happens if object
     * lacks columnName. Example: update("id", {id=7, name=x}) removes the row with id 7 and
     * inserts the new map, which then sorts into place.
     */
    public void update(String columnName, HashMap<String, String> object) {
        if (object.containsKey(columnName)) {
            HashMap<String, String> itemEdit = null;
            String whereValue = object.get(columnName);
            HashMap<String, String> tmp;
            for (int i = 0; i < this.getCount(); i++) {
                tmp = getItem(i);
                if (!(tmp instanceof SectionHeaderObject) && tmp.containsKey(columnName)
                        && tmp.get(columnName).equals(whereValue)) {
                    itemEdit = tmp;
                    break;
                }
            }
            if (null != itemEdit) {
                this.remove(itemEdit, false);
            }
            this.insert(object, this.getCount(), false);
            this.sort();
        }
    }

    /**
     * Resets the header bookkeeping together with both lists so the section counts start from
     * zero.
     */
    @Override
    public void clear() {
        sectionHeaderValues.clear();
        sectionHeaderObjects.clear();
        this.clearFilterableList();
    }

    /**
     * Builds a row comparator that orders by section value and, on a tie, puts the header before
     * the items of that section: header "B" against an item in "B" gives -1. Two items in one
     * section compare as 0, which leaves their order to objectComparator. Without header settings
     * the section comparator is dropped.
     */
    public void setSectionHeaderComparator(Comparator<String> sectionHeaderComparator) {
        this.sectionHeaderComparator = sectionHeaderComparator;
        if (sectionHeaderResource > 0 && sectionHeaderColName != null) {
            final String sSHCN = sectionHeaderColName;
            final Comparator<String> fSHCmp = this.sectionHeaderComparator;
            this.objectSectionComparator = new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    String lSection = lhs.get(sSHCN);
                    String rSection = rhs.get(sSHCN);
                    int retVal = fSHCmp.compare(lSection, rSection);
                    if (retVal == 0) {
                        if (lhs instanceof SectionHeaderObject) {
                            retVal = -1;
                        } else if (rhs instanceof SectionHeaderObject) {
                            retVal = 1;
                        }
                    }

                    return retVal;
                }
            };
        } else {
            this.objectSectionComparator = null;
        }
        applyLastComparator();
    }

    /**
     * Chooses the comparator that sort() uses: section order and then object order when both
     * exist, otherwise whichever one exists, or none.
     */
    public void applyLastComparator() {
        if (null != this.objectSectionComparator &&
                null != this.objectComparator) {
            final Comparator<HashMap<String, String>> fOSCmp = this.objectSectionComparator;
            final Comparator<? super HashMap<String, String>> fCmp = this.objectComparator;
            this.lastComparator = new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    int retVal = fOSCmp.compare(lhs, rhs);
                    if (retVal == 0) {
                        retVal = fCmp.compare(lhs, rhs);
                    }

                    return retVal;
                }
            };
        } else if (null != this.objectSectionComparator) {
            this.lastComparator = this.objectSectionComparator;
        } else if (null != this.objectComparator) {
            this.lastComparator = this.objectComparator;
        } else {
            this.lastComparator = null;
        }
    }

    /**
     * Rebuilds the combined comparator at once so the next sort uses it.
     */
    public void setObjectComparator(Comparator<? super HashMap<String, String>> objectComparator) {
        this.objectComparator = objectComparator;
        applyLastComparator();
    }

    /**
     * The given comparator becomes objectComparator and is combined with the section order before
     * sorting, so headers stay in front of their items.
     */
    @Override
    public void sort(Comparator<? super HashMap<String, String>> comparator) {
        this.setObjectComparator(comparator);

        Collections.sort(originalData, this.lastComparator);
        Collections.sort(filteredData, this.lastComparator);
    }

    /**
     * Does nothing until some comparator has been set.
     */
    public void sort() {
        if (null != this.lastComparator) {
            this.sortFilterableList(this.lastComparator);
        }
    }

    public interface OnInnerViewClickListener {
        void onClick(View v, View rowView, HashMap<String, String> item);
    }

    public interface OnItemClickListener {
        void onClick(ViewGroup parent, View view, HashMap<String, String> item, int position);
    }

    /**
     * Listener used when a row is long clicked.
     */
    public interface OnItemLongClickListener {
        void onLongClick(ViewGroup parent, View view, HashMap<String, String> item, int position);
    }

    /**
     * The ids are resolved when rows are built; rows built earlier keep the views they found then.
     */
    public void setOnInnerViewClickListener(int[] clickIds, OnInnerViewClickListener listener) {
        this.innerViewClickListenerIds = clickIds;
        this.innerViewClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Sets the listener used when a row is long clicked.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void useColorable(String[] from, int[] to) {
        this.fromColorable = from;
        this.toColorable = to;
    }

    /**
     * Gives the same answer for every position, headers included.
     */
    @Override
    public boolean isEnabled(int position) {
        return this._hasSelectableItems;
    }

    /**
     * Returns all the items contained in the array. Excludes the sections headers.
     */
    public ArrayList<HashMap<String, String>> getItems() {
        // Reads the filtered list, so rows hidden by a filter are left out.
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        for (int i = 0; i < this.getCount(); i++) {
            HashMap<String, String> item = getItem(i);
            if (!(item instanceof SectionHeaderObject)) {
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Returns the first element represented inside the adapter. It ignores the first sections headers
     */
    public HashMap<String, String> getFirstItem() {
        // Returns null when the visible list is empty or holds only headers.
        HashMap<String, String> item;
        for (int i = 0; i < this.getCount(); i++) {
            item = getItem(i);
            if (!(item instanceof SectionHeaderObject)) {
                return item;
            }
        }

        return null;
    }

    public interface OnRowViewBuiltListener {
        void call(View rowView, HashMap<String, String> item);
    }

    /**
     * Header ids are also resolved at build time, and the listener is attached only if it was set
     * before the header is bound.
     */
    public void setHeaderViewClickListener(int[] ids, OnInnerViewClickListener listener) {
        this.innerHeaderViewIds = ids;
        this.headerViewClickListener = listener;
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void addOnRowViewBuiltListener(OnRowViewBuiltListener listener) {
        this.rowViewBuiltListener = listener;
    }

    /**
     * Returns the index of the requested header among the ones represented by the adapter
     * @param header The header search in the data
     * @param sectionHeaderColName The name of the column used to create the header
     */
    public int goToChosenHeader(String header, String sectionHeaderColName) {
        // Scans the visible list for the first header whose value under the given column equals
        // header and returns its index. An empty header or no match returns 0, the same as a match
        // at the top.
        int positionListWord = 0;

        if (!header.isEmpty()) {
            int position = 0;
            boolean stopSearch = false;
            HashMap<String, String> item;

            while (!stopSearch && position < getCount()) {
                item = getItem(position);

                if (item instanceof SectionHeaderObject) {
                    String currSectionHeader = item.get(sectionHeaderColName);
                    if (currSectionHeader.equals(header)) {
                        stopSearch = true;
                        positionListWord = position;
                    }
                }
                position++;
            }
        }

        return positionListWord;
    }

    public boolean isHeader(int position) {
        HashMap<String, String> item = getItem(position);
        return item instanceof SectionHeaderObject;
    }

    /**
     * Returns the position of the header relative to a viewItem in the list
     * @return null if no header is found on the top of the item
     */
    public Integer getHeaderPositionOf(int positionItem) {
        // Walks back to the nearest header above the item, or returns positionItem when that
        // position is itself a header. For rows [H, a, b, H, c], position 2 gives 0 and position 4
        // gives 3; with no header above, the result is null.
        Integer resultPosition = null;

        if (!isHeader(positionItem)) {
            for (int i=positionItem-1; i>=0; i--) {
                if (isHeader(i)) {
                    resultPosition = i;
                    break;
                }
            }
        } else {
            resultPosition = positionItem;
        }

        return resultPosition;
    }

    @Override
    public Filter getFilter() {
        // Created on first use with the current filterByField and reused afterwards.
        if (filter == null) {
            filter = new SectionedListFilter(SectionedListAdapter.this, filterByField);
        }

        return filter;
    }

    @Override
    public int getCount() {
        // Counts the filtered list, headers included.
        return filteredData.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * Each change goes to both lists so originalData stays complete; the current filtered list
     * gets the change too, even while it holds a filter result.
     */
    private void addInFilterableList(HashMap<String, String> object) {
        this.originalData.add(object);
        this.filteredData.add(object);
    }

    private void removeFromFilterableList(HashMap<String, String> object) {
        this.originalData.remove(object);
        this.filteredData.remove(object);
    }

    private void clearFilterableList() {
        this.originalData.clear();
        this.filteredData.clear();
    }

    private void sortFilterableList(Comparator<? super HashMap<String, String>> comparator) {
        Collections.sort(originalData, comparator);
        Collections.sort(filteredData, comparator);
    }

    /**
     * Returns the live list, not a copy, so the filter can read it and any change by a caller
     * alters the adapter's data.
     */
    public ArrayList<HashMap<String, String>> getOriginalData() {
        return originalData;
    }

    /**
     * Swaps the list that getCount and getItem use; callers must then call notifyDataSetChanged,
     * since auto-notify is off.
     */
    public void setFilteredData(ArrayList<HashMap<String, String>> myFilteredData) {
        this.filteredData = myFilteredData;
    }

    public void setFilterByField(String field) {
        this.filterByField = field;
    }

    /**
     * Lets callers add several items without sorting each one, then call sort() once.
     */
    public void add(HashMap<String, String> object, boolean sort) {
        this.insert(object, this.getCount(), sort);
    }

}
