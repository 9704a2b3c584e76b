/*
 * Shows the user's cloud items in a list grouped into category sections, and runs per-row actions
 * (note, mail, download, upload, sync, delete) through CloudItemsHelper. startLoadCloudItems reads
 * the local database first and shows that list, then asks the cloud for items when a user is
 * known. The helper reports results back through the listener methods, which are registered only
 * between onStart and onStop; most of them reload the database and redraw the list. Rows busy with
 * a transfer are tracked by item key in downloadingListItems, so asynchronous callbacks can show
 * and later hide a progress indicator on the right row. Which toolbar buttons a row offers depends
 * on its status text and on the CloudItemButtonsVisibility table.
 */
package it.sellevan.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.ViewGroupWrapperAnimator;
import com.pelsavik.android.listview.SectionedListAdapter;
import com.pelsavik.android.model.ModelList;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.User;
import it.sellevan.app.events.CloudDownloadCompleteIntent;
import it.sellevan.app.events.InstrumentShowableChangedIntent;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.helpers.UserHelper;
import it.sellevan.app.ui.StickyListManager;
import it.sellevan.app.utils.UrlManager;
import it.sellevan.app.utils.UrlManagerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Receives helper results through the CloudItemsHelper.Listener methods at the end of the class;
 * everything shown depends on onCreateView having built the adapter and views first.
 */
public class CloudItemsFragment extends Fragment implements CloudItemsHelper.Listener {
    /**
     * Fixed order of the list sections: a category's index here is its sort key, so snapshot
     * sections come before recording ones, and so on. A category absent from this list gets index
     * -1 and sorts ahead of all listed ones.
     */
    private static ArrayList<CloudItem.Category> CategoryOrder = new ArrayList<CloudItem.Category>(){{
        add(CloudItem.Category.snapshot);
        add(CloudItem.Category.recording);
        add(CloudItem.Category.verify);
        add(CloudItem.Category.inrush);
        add(CloudItem.Category.solar);
        add(CloudItem.Category.ivck);
    }};

    /**
     * Built once in onCreateView; showCloudItems, the download callback and searchCloudItem all
     * work on this same adapter instance.
     */
    private SectionedListAdapter cloudItemAdapter;
    private SectionedListAdapter.OnItemClickListener itemClickListener;
    /**
     * Map keys whose values the adapter binds to the row title and description views. They must be
     * set before onCreateView, which reads them once when it builds the adapter.
     */
    private String itemTitleField = "filename";
    private String itemDescField = "status";
    private ArrayList<HashMap<String, String>> originalItems;
    /**
     * Maps each displayed category text from an item's enhanced map back to its enum value, so the
     * section comparator can find its position in CategoryOrder. It is filled by showCloudItems
     * and never cleared.
     */
    private HashMap<String, CloudItem.Category> categoryMapper = new HashMap<>();
    private ModelList<CloudItem> dbItems;
    private ModelList<CloudItem> cloudItems;
    private ListView cloudItemListView;
    private View cloudLoadingView;
    private View listHeader;
    private User user;
    private User userFromDB;
    /**
     * Set when startLoadCloudItems is called before the fragment has an activity, so that onStart
     * can run the load once the fragment is attached.
     */
    private boolean startLoadCloudItemsOnStart = false;
    /**
     * The default filter accepts every item. setCloudItemFilterFunction replaces it, and
     * showCloudItems applies it to each item on every redraw.
     */
    private FilterFunction cloudItemFilterFunction = new FilterFunction() {
        public boolean run(CloudItem item) {return true;}
    };
    /**
     * Pending delayed search; searchCloudItem cancels it before scheduling a new one.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Row whose toolbar is currently open, or null. openListItemToolbar uses it to close the
     * previous toolbar, and to toggle when the same row is tapped again.
     */
    private View lastOpenedListItem;
    private CloudItemButtonsVisibility cloudItemButtonsVisibility = new CloudItemButtonsVisibility();
    /**
     * When true, deletion works local-first: the confirmation asks whether to remove the cloud
     * copy too, and answering no deletes only the local copy. When false, answering no deletes
     * only the cloud copy.
     */
    public boolean deleteLocalFirst = false;
    private boolean firstFilter = true;
    private List<HashMap<String, String>> showedItems;
    /**
     * Rows currently showing a progress indicator, keyed by the same string used to start the
     * action (cid, localcid or key). showLoaderForListItem adds entries and hideLoaderForListItem
     * removes them.
     */
    private HashMap<String, View> downloadingListItems = new HashMap<>();
    private CloudItemsHelper cloudItemsHelper = new CloudItemsHelper();

    /**
     * Predicate that decides which cloud items showCloudItems turns into rows; returning false
     * hides the item.
     */
    public static abstract class FilterFunction {
        public abstract boolean run(CloudItem item);
    }

    /**
     * Table of which of the six toolbar buttons are visible for each of the five row status
     * strings, with every entry visible at first. Each setStatusX call replaces one row of the
     * table and takes its flags in the order of the buttons array: note, mail, download, upload,
     * sync, delete. For example, setStatusCloud(false, false, true, false, false, true) leaves
     * only download and delete, and countVisibleButtons then returns 2 for that status.
     */
    public static class CloudItemButtonsVisibility {
        private HashMap<Integer, HashMap<Integer, Boolean>> statuses = new HashMap<>();
        /**
         * Keyed by string resource id; openListItemToolbar matches a row's status text against
         * each resolved string.
         */
        private int[] itemStatuses = new int[]{
                R.string.cloud_items_status_cloud,
                R.string.cloud_items_status_synchronized,
                R.string.cloud_items_status_obsolete,
                R.string.cloud_items_status_updating,
                R.string.cloud_items_status_publishing,
        };
        private int[] buttons = new int[]{
                R.id.cloud_items_button_note,
                R.id.cloud_items_button_mail,
                R.id.cloud_items_button_download,
                R.id.cloud_items_button_upload,
                R.id.cloud_items_button_sync,
                R.id.cloud_items_button_delete
        };

        /**
         * Builds a full table with every button visible for every status, so readVisibility
         * returns a map for any of the five listed status ids.
         */
        public CloudItemButtonsVisibility() {
            for (int statusRes : itemStatuses) {
                HashMap<Integer, Boolean> status = new HashMap<>();
                for (int buttonRes : buttons) {
                    status.put(buttonRes, true);
                }
                statuses.put(statusRes, status);
            }
        }

        /**
         * Returns copies, so callers cannot reorder or change the arrays the table is keyed on.
         */
        public int[] getItemStatuses() {
            return itemStatuses.clone();
        }

        public int[] getButtonIds() {
            return buttons.clone();
        }

        /**
         * Overwrites the flags of one status and leaves the other statuses unchanged. wasVisible
         * is read by position against buttons, so it needs at least six entries in that order.
         */
        private void setStatus(int statusRes, boolean[] wasVisible) {
            HashMap<Integer, Boolean> status = statuses.get(statusRes);
            for (int i = 0 ; i < buttons.length ; ++i) {
                int button = buttons[i];
                boolean isVisible = wasVisible[i];
                status.put(button, isVisible);
            }
        }

        /**
         * Returns the live map for the status, or null for an id that is not among itemStatuses.
         */
        public HashMap<Integer, Boolean> readVisibility(int statusRes) {
            return statuses.get(statusRes);
        }

        /**
         * Counts the true flags of one status; with the default table this is 6 for every status.
         */
        public int countVisibleButtons(int statusRes) {
            int count = 0;
            HashMap<Integer, Boolean> visibility = readVisibility(statusRes);
            for (Integer buttonId : visibility.keySet()) {
                if (visibility.get(buttonId)) {
                    ++count;
                }
            }
            return count;
        }

        /**
         * Sets the table row for the cloud status; the four setStatus methods below do the same
         * for their own status.
         */
        public void setStatusCloud(
                boolean isNoteButtonVisible,
                boolean isMailButtonVisible,
                boolean isDownloadButtonVisible,
                boolean isUploadButtonVisible,
                boolean isSyncButtonVisible,
                boolean isDeleteButtonVisible
        ) {
            setStatus(
                    R.string.cloud_items_status_cloud,
                    new boolean[]{
                            isNoteButtonVisible,
                            isMailButtonVisible,
                            isDownloadButtonVisible,
                            isUploadButtonVisible,
                            isSyncButtonVisible,
                            isDeleteButtonVisible
                    }
            );
        }

        public void setStatusSynchronized(
                boolean isNoteButtonVisible,
                boolean isMailButtonVisible,
                boolean isDownloadButtonVisible,
                boolean isUploadButtonVisible,
                boolean isSyncButtonVisible,
                boolean isDeleteButtonVisible
        ) {
            setStatus(
                    R.string.cloud_items_status_synchronized,
                    new boolean[]{
                            isNoteButtonVisible,
                            isMailButtonVisible,
                            isDownloadButtonVisible,
                            isUploadButtonVisible,
                            isSyncButtonVisible,
                            isDeleteButtonVisible
                    }
            );
        }

        public void setStatusObsolete(
                boolean isNoteButtonVisible,
                boolean isMailButtonVisible,
                boolean isDownloadButtonVisible,
                boolean isUploadButtonVisible,
                boolean isSyncButtonVisible,
                boolean isDeleteButtonVisible
        ) {
            setStatus(
                    R.string.cloud_items_status_obsolete,
                    new boolean[]{
                            isNoteButtonVisible,
                            isMailButtonVisible,
                            isDownloadButtonVisible,
                            isUploadButtonVisible,
                            isSyncButtonVisible,
                            isDeleteButtonVisible
                    }
            );
        }

        public void setStatusUpdating(
                boolean isNoteButtonVisible,
                boolean isMailButtonVisible,
                boolean isDownloadButtonVisible,
                boolean isUploadButtonVisible,
                boolean isSyncButtonVisible,
                boolean isDeleteButtonVisible
        ) {
            setStatus(
                    R.string.cloud_items_status_updating,
                    new boolean[]{
                            isNoteButtonVisible,
                            isMailButtonVisible,
                            isDownloadButtonVisible,
                            isUploadButtonVisible,
                            isSyncButtonVisible,
                            isDeleteButtonVisible
                    }
            );
        }

        public void setStatusPublishing(
                boolean isNoteButtonVisible,
                boolean isMailButtonVisible,
                boolean isDownloadButtonVisible,
                boolean isUploadButtonVisible,
                boolean isSyncButtonVisible,
                boolean isDeleteButtonVisible
        ) {
            setStatus(
                    R.string.cloud_items_status_publishing,
                    new boolean[]{
                            isNoteButtonVisible,
                            isMailButtonVisible,
                            isDownloadButtonVisible,
                            isUploadButtonVisible,
                            isSyncButtonVisible,
                            isDeleteButtonVisible
                    }
            );
        }
    }

    /**
     * Takes effect on the next showCloudItems call; rows already shown stay as they are until
     * then.
     */
    public void setCloudItemFilterFunction(FilterFunction cloudItemFilterFunction) {
        this.cloudItemFilterFunction = cloudItemFilterFunction;
    }

    /**
     * Returns null while the fragment has no activity. Otherwise it returns the user saved through
     * UserHelper, which may itself be null.
     */
    private User getUserFromDB() {
        User user;
        Activity activity = getActivity();
        if (activity == null) {
            user = null;
        } else {
            UserHelper userHelper = new UserHelper();
            user = userHelper.readSavedUser(activity);
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * A user given through setUser or showCloudItems(items, user) takes priority. Otherwise the
     * saved user is read once and cached in userFromDB. A null result is not cached, so the lookup
     * runs again on the next call.
     */
    private User getUser() {
        User user;
        if (this.user != null) {
            user = this.user;
        } else {
            if (userFromDB == null) {
                userFromDB = getUserFromDB();
            }
            user = userFromDB;
        }
        return user;
    }

    /**
     * The header is added to the list only in onCreateView, so it must be set before the view is
     * created.
     */
    public void setListHeader(View header) {
        this.listHeader = header;
    }

    /**
     * Like the header, this listener is attached only when onCreateView runs.
     */
    public void setOnItemClickListener(SectionedListAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemTitleField(String itemTitleField) {
        this.itemTitleField = itemTitleField;
    }

    public void setItemDescField(String itemDescField) {
        this.itemDescField = itemDescField;
    }

    /**
     * Read each time a row toolbar opens, so a change applies from the next opening.
     */
    public void setCloudItemButtonsVisibility(CloudItemButtonsVisibility cloudItemButtonsVisibility) {
        this.cloudItemButtonsVisibility = cloudItemButtonsVisibility;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final CloudItemsFragment fragment = this;

        // The list starts hidden behind the loading view; showCloudItems swaps the two once items
        // are available.
        View view = inflater.inflate(R.layout.fragment_clouditems, container, false);

        cloudLoadingView = view.findViewById(R.id.cloud_loadingView);
        cloudItemListView = (ListView) view.findViewById(R.id.cloud_listView);
        cloudItemListView.setItemsCanFocus(true);
        cloudLoadingView.setVisibility(View.VISIBLE);
        cloudItemListView.setVisibility(View.GONE);


        // The header is added before setAdapter, because ListView on older platform releases
        // accepts headers only before an adapter is set.
        if (listHeader != null) {
            cloudItemListView.addHeaderView(listHeader);
        }

        // Each row binds the itemTitleField and itemDescField values of its item map to the title
        // and description views.
        cloudItemAdapter = new SectionedListAdapter(getActivity(),
                R.layout.clouditem_list_item,
                new String[]{itemTitleField, itemDescField},
                new int[]{R.id.list_item_title, R.id.list_item_desc});

        //ordino per filename (due oggetti con stesso nome possono essere ordinati in un qualunque ordine)

          cloudItemAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
              // Within a section, rows are ordered by lower-cased filename, so "b.dat" and "A.dat"
              // become "a.dat" before "b.dat". Both maps need a filename entry.
              @Override
              public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                  String lFilename = lhs.get(CloudItem.Columns.FILENAME.getName()).toLowerCase(Locale.ITALY);
                  String rFilename = rhs.get(CloudItem.Columns.FILENAME.getName()).toLowerCase(Locale.ITALY);
                  return lFilename.compareTo(rFilename);
              }
          });


        //ordinamento categorie
        cloudItemAdapter.useSectionHeaders(
            R.layout.list_section_header,
            CloudItem.Columns.CATEGORY.getName(),
            R.id.list_section_header_title,
            new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Sections are ordered by the position of their category in CategoryOrder. For
                    // example, lhs snapshot (index 0) against rhs recording (index 1) gives -1, so
                    // snapshot comes first. Header texts are turned back into categories through
                    // categoryMapper.
                    int lIndex = CategoryOrder.indexOf(fragment.categoryMapper.get(lhs));
                    int rIndex = CategoryOrder.indexOf(fragment.categoryMapper.get(rhs));
                    return lIndex - rIndex;
                }
            }
        );

        // Clicks on the plus button and on the six toolbar buttons of a row arrive here with the
        // row view and its item map, and are dispatched by button id.
        cloudItemAdapter.setOnInnerViewClickListener(
            new int[]{
                R.id.list_item_button_plus,
                R.id.cloud_items_button_note,
                R.id.cloud_items_button_mail,
                R.id.cloud_items_button_download,
                R.id.cloud_items_button_upload,
                R.id.cloud_items_button_sync,
                R.id.cloud_items_button_delete,
            },
            new SectionedListAdapter.OnInnerViewClickListener() {
                @Override
                public void onClick(View buttonView, View itemView, HashMap<String, String> item) {
                    int buttonId = buttonView.getId();
                    // The plus button toggles the row's toolbar; every other button starts the
                    // matching action on that row.
                    if (buttonId == R.id.list_item_button_plus) {
                        fragment.openListItemToolbar(buttonView, itemView, item);
                    }
                    if (buttonId == R.id.cloud_items_button_note) {
                        fragment.editNoteItem(itemView, item);
                    }
                    if (buttonId == R.id.cloud_items_button_mail) {
                        fragment.sendMailItem(itemView, item);
                    }
                    if (buttonId == R.id.cloud_items_button_download) {
                        fragment.downloadItem(itemView, item);
                    }
                    if (buttonId == R.id.cloud_items_button_sync) {
                        fragment.syncItem(itemView, item);
                    }
                    if (buttonId == R.id.cloud_items_button_delete) {
                        fragment.deleteItem(itemView, item);
                    }
                    if (buttonId == R.id.cloud_items_button_upload) {
                        fragment.uploadItem(itemView, item);
                    }
                }
            }
        );

        if (itemClickListener != null) {
            cloudItemAdapter.setOnItemClickListener(itemClickListener);
        }

        cloudItemListView.setAdapter(cloudItemAdapter);

        // Keeps the current section header pinned in the sticky header container as the list
        // scrolls.
        new StickyListManager(cloudItemListView, (ViewGroup)view.findViewById(R.id.cloud_listView_stickyheader));

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registered on start and removed in onStop.
        cloudItemsHelper.registerListener(this);

        // Runs a load that was requested before the fragment was attached; the flag is then
        // cleared so the load runs only once.
        if (startLoadCloudItemsOnStart) {
            startLoadCloudItems();
            startLoadCloudItemsOnStart = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops helper results from reaching this fragment until the next onStart.
        cloudItemsHelper.unregisterListener(this);
    }

    /**
     * Uploads the item, then syncs it under the cloud id it receives, keeping the row's loader
     * visible across both steps. Each error status hides the loader and shows a toast that names
     * the cause.
     */
    private void uploadItem(final View itemView, final HashMap<String, String> item) {

        // items without a valid cloud id are identified by their local id
        String cidKey = "cid";
        String cid = item.get(cidKey);
        try {
            // For example, a cid of "-1", or a missing or non-numeric cid that makes parseInt
            // throw, switches the lookup to "localcid".
            if (Integer.parseInt(cid) < 0) {
                cidKey = "localcid";
                cid = item.get(cidKey);
            }
        } catch (NumberFormatException e) {
            cidKey = "localcid";
            cid = item.get(cidKey);
        }
        final String fCid = cid;
        showLoaderForListItem(itemView, fCid);

        Toast.makeText(getActivity(), R.string.message_cloud_item_upload_started, Toast.LENGTH_SHORT).show();

        // The helper resolves the item from this string, whether it holds a cloud id or a local
        // one.
        final CloudItem modelItem = (CloudItem)cloudItemsHelper.getCloudItem(getActivity(), fCid);
        final UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getActivity().getResources());
        final CloudItemsFragment fragment = this;
        cloudItemsHelper.startUpload(getActivity(), urlManager, getUser(), modelItem, new CloudItemsHelper.UploadCallback() {
            // Toasts are posted through runOnUiThread so they appear on the UI thread, whichever
            // thread delivers the status.
            public void run(CloudItemsHelper.UPLOAD_STATUS status) {
                switch (status) {
                    case SUCCESS:
                        View itemview = fragment.downloadingListItems.remove(fCid);
                        // After a successful upload the same row is moved to the item's new cid.
                        // The sync started next with that cid then finds the row, and its loader
                        // can be swapped and hidden.
                        if (itemView != null) {
                            fragment.downloadingListItems.put(String.valueOf(modelItem.getCid()), itemview);
                        }
                        // The sync looks the item up by its new cloud id; its completion and
                        // failure callbacks hide the loader by the item's key.
                        startSyncItem(String.valueOf(modelItem.getCid()));
                        break;
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(fragment.getActivity(), R.string.message_cloud_item_upload_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                        hideLoaderForListItem(fCid);
                        break;
                    case USER_ERROR:
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(fragment.getActivity(), R.string.message_cloud_login_required, Toast.LENGTH_SHORT).show();
                            }
                        });
                        hideLoaderForListItem(fCid);
                        break;
                    case NOT_ENOUGH_SPACE:
                         fragment.getActivity().runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Toast.makeText(fragment.getActivity(), R.string.spazioinsufficiente, Toast.LENGTH_SHORT).show();
                             }
                         });
                         hideLoaderForListItem(fCid);
                    default:
                         break;
                 }
             }
        });
    }

    /**
     * Builds, without starting them, animations that rotate the plus button back to 0 degrees and
     * shrink the toolbar width from its current layout width to 0. Callers combine these with
     * other animations in one AnimatorSet.
     */
    private ArrayList<Animator> buildAnimCloseListItemToolbar(View itemView) {
        ArrayList<Animator> animations = new ArrayList<>();

        View buttonView = itemView.findViewById(R.id.list_item_button_plus);

        ObjectAnimator buttonCloseAnim = ObjectAnimator.ofFloat(
                buttonView,
                "rotation",
                buttonView.getRotation(),
                0
        );
        buttonCloseAnim.setInterpolator(new LinearInterpolator());
        animations.add(buttonCloseAnim);

        ViewGroup toolbar = (ViewGroup) itemView.findViewById(R.id.list_item_toolbar);
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        ObjectAnimator scrollToolbarCloseAnim = ObjectAnimator.ofInt(
                new ViewGroupWrapperAnimator(toolbar),
                "layoutWidth",
                params.width,
                0
        );
        scrollToolbarCloseAnim.setInterpolator(new LinearInterpolator());
        animations.add(scrollToolbarCloseAnim);

        return animations;
    }

    /**
     * Read accessor for downloadingListItems, used from the animation end listener and from
     * hideLoaderForListItem.
     */
    private synchronized View getDownloadingListItems(String key) {
        return downloadingListItems.get(key);
    }

    /**
     * Closes the row's toolbar over 300 ms, then replaces the plus button with the progress view.
     * The row is registered before the animation starts, and the end listener looks it up again by
     * key; if hideLoaderForListItem has already removed it, the progress view is not shown.
     */
    private void showLoaderForListItem(final View itemView, final String itemKey) {
        // This row's toolbar is closed here, so it must no longer count as the open one.
        if (lastOpenedListItem == itemView) {
            lastOpenedListItem = null;
        }
        downloadingListItems.put(itemKey, itemView);
        final CloudItemsFragment fragment = this;
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Animator> animations = new ArrayList<>();
                        animations.addAll(buildAnimCloseListItemToolbar(itemView));

                        AnimatorSet animSet = new AnimatorSet();
                        animSet.setDuration(300);
                        animSet.playTogether(animations);
                        animSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                View listItem = getDownloadingListItems(itemKey);
                                if (listItem != null) {
                                    listItem.findViewById(R.id.list_item_button_plus).setVisibility(View.GONE);
                                    listItem.findViewById(R.id.list_item_progress).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        animSet.start();
                    }
                }
        );
    }

    /**
     * Undoes showLoaderForListItem on the UI thread: the key is removed, and the plus button
     * returns in place of the progress view. Keys that are not registered are ignored.
     */
    private void hideLoaderForListItem(final String cloudItemKey) {
        final CloudItemsFragment fragment = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View listItem = fragment.getDownloadingListItems(cloudItemKey);
                if (listItem != null) {
                    downloadingListItems.remove(cloudItemKey);
                    listItem.findViewById(R.id.list_item_button_plus).setVisibility(View.VISIBLE);
                    listItem.findViewById(R.id.list_item_progress).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Without an activity, the load is postponed to onStart. Otherwise the database items are
     * shown first, and the cloud load runs only when getUser finds a user; its result arrives in
     * on_CloudItemsHelper_CloudLoadingSuccess.
     */
    public void startLoadCloudItems() {
        if (getActivity() == null) {
            startLoadCloudItemsOnStart = true;
        } else {
            startLoadCloudItemsOnStart = false;

            final CloudItemsFragment fragment = this;
            cloudItemsHelper.startDbLoading(getActivity(), new CloudItemsHelper.DbLoadingSuccessCallback() {
                public void run(ModelList<CloudItem> items) {
                    fragment.showCloudItems(items);
                    if (fragment.getUser() != null) {

                        UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), fragment.getActivity().getResources());
                        fragment.cloudItemsHelper.startCloudLoading(fragment.getActivity(), urlManager, fragment.getUser());
                    }
                }
            });
        }
    }

    /**
     * Toggles the toolbar of a row. Any open toolbar is closed, and the tapped row's toolbar opens
     * unless that row was the open one. All the animations run together for 300 ms.
     */
    private void openListItemToolbar(View buttonView, View itemView, HashMap<String, String> item) {

        ArrayList<Animator> animations = new ArrayList<>();

        if (lastOpenedListItem != null) {
            animations.addAll(buildAnimCloseListItemToolbar(lastOpenedListItem));
        }

        if (itemView != lastOpenedListItem) {

            int toolbarWidth = 0;
            int toolbarButtonWidth = 0;
            int visibleButtons = 0;

            Resources res = getActivity().getResources();
            String status = item.get("status");
            HashMap<Integer, Boolean> visibilities = null;


            // The row's status text is compared with each status string, and the first match
            // supplies the button flags and the visible count. The status needs to match one of
            // these strings, because the next loop reads visibilities.
            for (int statusRes : cloudItemButtonsVisibility.getItemStatuses()) {
                if (status.equals(res.getString(statusRes))) {
                    visibilities = cloudItemButtonsVisibility.readVisibility(statusRes);
                    visibleButtons = cloudItemButtonsVisibility.countVisibleButtons(statusRes);
                    break;
                }
            }

            // Each button's width is read in turn, so the last one in getButtonIds order, the
            // delete button, sets the per-button width.
            for (int buttonId : cloudItemButtonsVisibility.getButtonIds()) {
                View button = itemView.findViewById(buttonId);
                button.setVisibility(visibilities.get(buttonId) ? View.VISIBLE : View.GONE);
                toolbarButtonWidth = button.getWidth();
            }

            // For example, 3 visible buttons with a 48-pixel button width open the toolbar to 144
            // pixels.
            toolbarWidth = toolbarButtonWidth * visibleButtons;

            // Turns the plus button to -45 degrees while the toolbar is open;
            // buildAnimCloseListItemToolbar turns it back to 0.
            ObjectAnimator buttonOpenAnim = ObjectAnimator.ofFloat(
                    buttonView,
                    "rotation",
                    buttonView.getRotation(),
                    -45
            );
            buttonOpenAnim.setInterpolator(new LinearInterpolator());
            animations.add(buttonOpenAnim);


            ViewGroup toolbar = (ViewGroup) itemView.findViewById(R.id.list_item_toolbar);
            ObjectAnimator scrollToolbarOpenAnim = ObjectAnimator.ofInt(
                    new ViewGroupWrapperAnimator(toolbar),
                    "layoutWidth",
                    0,
                    toolbarWidth
            );
            scrollToolbarOpenAnim.setInterpolator(new LinearInterpolator());
            animations.add(scrollToolbarOpenAnim);

            lastOpenedListItem = itemView;
        } else {
            // When the same row is tapped again, only the closing animations run.
            lastOpenedListItem = null;
        }
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(300);
        animSet.playTogether(animations);
        animSet.start();
    }

    private void editNoteItem(View itemView, HashMap<String, String> item) {
        final String itemKey = item.get("key");
        startNoteEditor(itemKey);
    }

    /**
     * Reads the item's comment file as UTF-8 text and opens it in a modal editor. On OK, the file
     * is rewritten only if the text changed. Nothing happens when no item matches the key.
     */
    private void startNoteEditor(final String itemKey) {
        final CloudItem modelItem = (CloudItem)cloudItemsHelper.getCloudItem(getActivity(), itemKey);
        if (modelItem != null) {
            byte[] bytesNote = modelItem.readCmtFile(getActivity());
            try {
                final String note = new String(bytesNote, "UTF-8");
                CloudItemNoteModalFragment modal = new CloudItemNoteModalFragment();
                modal.setNote(note);
                final CloudItemsFragment fragment = this;
                modal.setOkListener(new Callback<String>() {
                    public void call(String newNote) {
                        if (!note.equals(newNote)) {
                            modelItem.writeCmtFile(fragment.getActivity(), newNote);
                        }
                    }
                });
                modal.show(getFragmentManager(), "cloud_item_note_modal");
            } catch (UnsupportedEncodingException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Copies the item's app file to the external storage root, named from its hash tag and file
     * extension, and offers it to a mail app as an attachment with the filename in the subject.
     */
    private void sendMailItem(View itemView, HashMap<String, String> item) {
        String itemKey = item.get("key");
        CloudItem modelItem = (CloudItem)cloudItemsHelper.getCloudItem(getActivity(), itemKey);
        if (modelItem != null) {

            File sourceFile = modelItem.getAppFile(getActivity());
            File destFile = new File(Environment.getExternalStorageDirectory() + "/" +  modelItem.getHashTag(getActivity()) + "." + modelItem.getFileExtension());

            try {
                // A failed copy is logged, and no mail is offered.
                copyFile(sourceFile, destFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            String mailObject = String.format(getResources().getString(R.string.email_inviofile), modelItem.getFilename());

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, mailObject);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destFile));
            // The rfc822 type asks for apps that handle mail messages. When none is installed, a
            // dialog with the linkified not-found message is shown instead.
            intent.setType("message/rfc822");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                SpannableString message = new SpannableString(getResources().getString(R.string.app_mail_not_found));
                Linkify.addLinks(message, Linkify.ALL);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setPositiveButton("ok", null)
                        .create();
                // The dialog's message view only exists after show, so its links are made
                // clickable after that call.
                dialog.show();
                ((TextView)dialog.findViewById(android.R.id.message)).setClickable(true);
                ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Copies the whole source file in one channel transfer, overwriting dst. Both channels are
     * closed in finally, even when the copy throws.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Downloads by cloud id, and the loader is keyed by that cid; the completion and failure
     * callbacks hide it by the item's key.
     */
    private void downloadItem(View itemView, HashMap<String, String> item) {
        String cid = item.get("cid");
        showLoaderForListItem(itemView, cid);
        String text = getActivity().getResources().getString(R.string.message_cloud_item_download_started);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        CloudItem modelItem = (CloudItem)cloudItemsHelper.getCloudItem(getActivity(), cid);
        UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getActivity().getResources());
        cloudItemsHelper.startDownload(getActivity(), urlManager, getUser(), modelItem);
    }

    /**
     * Sync uses the item key both for the loader and for the lookup; the result arrives in the
     * sync listener methods.
     */
    private void syncItem(View itemView, HashMap<String, String> item) {
        String itemKey = item.get("key");
        showLoaderForListItem(itemView, itemKey);
        String text = getActivity().getResources().getString(R.string.message_cloud_item_sync_started);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        startSyncItem(itemKey);
    }

    /**
     * Also called after an upload, with the item's new cloud id. When no item matches, the loader
     * for that key is hidden.
     */
    private void startSyncItem(String itemKey) {
        CloudItem modelItem = (CloudItem)cloudItemsHelper.getCloudItem(getActivity(), itemKey);
        if (modelItem == null) {
            hideLoaderForListItem(itemKey);
        }
        UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getActivity().getResources());
        cloudItemsHelper.startSync(getActivity(), urlManager, getUser(), modelItem);
    }

    /**
     * Deletes the item locally, in the cloud, or both. In local-first mode without a saved user,
     * and for items still publishing, only the local copy is removed and no question is asked.
     * Otherwise a dialog asks whether to delete both copies: no deletes one side, depending on
     * deleteLocalFirst, and cancel only hides the loader.
     */
    private void deleteItem(View itemView, final HashMap<String, String> item) {
        // items without a valid cloud id are identified by their local id
        String cidKey = "cid";
        String cid = item.get(cidKey);
        try {
            if (Integer.parseInt(cid) < 0) {
                cidKey = "localcid";
                cid = item.get(cidKey);
            }
        } catch (NumberFormatException e) {
            cidKey = "localcid";
            cid = item.get(cidKey);
        }
        final String fCid = cid;
        final CloudItem cItem = (CloudItem)cloudItemsHelper.getCloudItem(getActivity(), fCid);
        // When no item matches, nothing happens, and no loader is shown.
        if (cItem != null) {
            showLoaderForListItem(itemView, fCid);

            final UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getActivity().getResources());

            if (deleteLocalFirst && getUserFromDB() == null) {

                cloudItemsHelper.startDelete(getActivity(), urlManager, null, cItem, false, true);

            } else if (cItem.getStatus() == CloudItem.Status.PUBLISHING) {

                // Publishing items are removed locally without a question and without a user.
                cloudItemsHelper.startDelete(getActivity(), urlManager, null, cItem, false, true);

            } else {

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The question depends on the mode: delete_cacheditem_too in cloud-first mode,
                // delete_clouditem_too in local-first mode.
                int confirmMessage = R.string.delete_cacheditem_too;
                if (deleteLocalFirst) {
                    confirmMessage = R.string.delete_clouditem_too;
                }
                builder.setMessage(confirmMessage);

                final CloudItemsFragment fragment = this;

                builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cloudItemsHelper.startDelete(fragment.getActivity(), urlManager, fragment.getUser(), cItem, true, true);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UrlManager urlManager = UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), fragment.getActivity().getResources());
                        boolean deleteLocal = fragment.deleteLocalFirst;
                        boolean deleteCloud = !fragment.deleteLocalFirst;
                        cloudItemsHelper.startDelete(fragment.getActivity(), urlManager, fragment.getUser(), cItem, deleteCloud, deleteLocal);
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideLoaderForListItem(fCid);
                        dialog.dismiss();
                    }
                });
                // The dialog is shown through runOnUiThread.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }
        }
    }

    /**
     * Public entry for callers that already hold the items and a user: the user is stored for
     * later actions, and the items are shown through the current filter.
     */
    public void showCloudItems(ModelList<CloudItem> items, User user) {
        setUser(user);
        this.cloudItems = items;
        showCloudItems(items);
    }

    /**
     * Rebuilds the whole list from items, so it needs onCreateView to have run, since it uses the
     * adapter and both views. Filtered-out items get no row and no categoryMapper entry.
     */
    private void showCloudItems(ModelList<CloudItem> items) {
        showedItems = new ArrayList<>();

        for (CloudItem item : items) {
            if (cloudItemFilterFunction.run(item)) {
                HashMap<String, String> map = item.getEnhancedMap(getActivity().getResources());
                // Records how this category is displayed, so the section comparator can place its
                // header.
                categoryMapper.put(map.get(CloudItem.Columns.CATEGORY.getName()), item.getCategory());
                showedItems.add(map);
            }
        }
        cloudItemAdapter.clear();
        cloudItemAdapter.addAll(showedItems);
        cloudItemAdapter.notifyDataSetChanged();

        cloudLoadingView.setVisibility(View.GONE);
        cloudItemListView.setVisibility(View.VISIBLE);
    }

    /**
     * The received cloud items are kept, but the list is redrawn from a fresh database read rather
     * than from them.
     */
    @Override
    public void on_CloudItemsHelper_CloudLoadingSuccess(ModelList<CloudItem> items) {
        cloudItems = items;
        final CloudItemsFragment fragment = this;
        cloudItemsHelper.startDbLoading(getActivity(), new CloudItemsHelper.DbLoadingSuccessCallback() {
            public void run(ModelList<CloudItem> items) {
                fragment.showCloudItems(items);
            }
        });
    }

    @Override
    public void on_CloudItemsHelper_CloudLoadingFailure(CloudItemsHelper.STATUS_CODES status_code) {
        // Only a toast is shown; the list keeps the database items it already displays.
        String text = getActivity().getResources().getString(R.string.message_cloud_items_error);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void on_CloudItemsHelper_CloudDownloadFailure(CloudItem cloudItem, CloudItemsHelper.STATUS_CODES status_code) {
        String text = getActivity().getResources().getString(R.string.message_cloud_item_download_error);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        // The loader is hidden by the item's key.
        hideLoaderForListItem(cloudItem.getKey());
    }

    @Override
    public void on_CloudItemsHelper_CloudDownloadComplete(CloudItem cloudItem) {
        final String text = getActivity().getResources().getString(R.string.message_cloud_item_download_complete);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        cloudItemAdapter.update("cid", cloudItem.getEnhancedMap(getActivity().getResources()));
        cloudItemAdapter.notifyDataSetChanged();
        hideLoaderForListItem(cloudItem.getKey());
        Instrument instrument = cloudItem.getInstrument(getActivity());
        if (instrument != null) {
            if(!instrument.isShowable()){
                InstrumentsHelper instrumentsHelper = new InstrumentsHelper(UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), getResources()));
                instrumentsHelper.setShowable(getActivity(), instrument, true);
                InstrumentShowableChangedIntent.sendLocalBroadcast(getActivity(), instrument);

            }
            CloudDownloadCompleteIntent.sendLocalBroadcast(getActivity(), instrument);
        }
    }

    @Override
    public void on_CloudItemsHelper_CloudSyncFailure(CloudItem cloudItem, CloudItemsHelper.STATUS_CODES status_code) {
        String text = getActivity().getResources().getString(R.string.message_cloud_item_sync_error);
        // A user error asks the user to log in, instead of showing the generic sync error.
        if (status_code == CloudItemsHelper.STATUS_CODES.USER_ERROR) {
            text = getActivity().getResources().getString(R.string.message_cloud_login_required);
        }
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        hideLoaderForListItem(cloudItem.getKey());
    }

    @Override
    public void on_CloudItemsHelper_CloudDeleteSuccess(String itemKey) {
        // The deleted row disappears once the database reload below is shown.
        hideLoaderForListItem(itemKey);
        final CloudItemsFragment fragment = this;
        cloudItemsHelper.startDbLoading(getActivity(), new CloudItemsHelper.DbLoadingSuccessCallback() {
            public void run(ModelList<CloudItem> items) {
                fragment.showCloudItems(items);
            }
        });
    }

    @Override
    public void on_CloudItemsHelper_CloudDeleteFailure(String itemKey, CloudItemsHelper.STATUS_CODES status_code) {
        String text = getActivity().getResources().getString(R.string.message_cloud_item_delete_error);
        // As with sync, a user error asks the user to log in.
        if (status_code == CloudItemsHelper.STATUS_CODES.USER_ERROR) {
            text = getActivity().getResources().getString(R.string.message_cloud_login_required);
        }
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        hideLoaderForListItem(itemKey);
    }

    @Override
    public void on_CloudItemsHelper_CloudSyncComplete(CloudItem cloudItem) {
        String text = getActivity().getResources().getString(R.string.message_cloud_item_sync_complete);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        // The list is redrawn from the database so the row shows its updated status.
        hideLoaderForListItem(cloudItem.getKey());
        final CloudItemsFragment fragment = this;
        cloudItemsHelper.startDbLoading(getActivity(), new CloudItemsHelper.DbLoadingSuccessCallback() {
            public void run(ModelList<CloudItem> items) {
                fragment.showCloudItems(items);
            }
        });
    }

    /**
     * Filters rows by the text of the title field, applied 500 ms after the last call. Cancelling
     * with interruption ends the previous sleep early, and a cancelled AsyncTask never reaches
     * onPostExecute, so only the latest search text is applied.
     */
    public void searchCloudItem(final String itemName) {
        cloudItemAdapter.setFilterByField(itemTitleField);

        if (task != null) {
            task.cancel(true);
        }

        // short delay so that only the last of several quick searches is applied
        final CloudItemsFragment fragment = this;
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                fragment.cloudItemAdapter.getFilter().filter(itemName);
            }
        };
        // The serial executor runs these tasks one at a time.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
