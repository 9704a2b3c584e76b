/*
 * Static helpers for the app: building dates, splitting file names, reading streams, screen and
 * locale queries, connectivity, request ids, back stack tracking, simple dialogs, client heading
 * preferences and JSON-to-collection conversion. The largest part edits the photo, video, audio
 * and comment of an IVGenericCollection. A show*Form method loads the stored bytes into a modal
 * fragment, and its OK listener writes the new bytes into the collection, mirrors them into the
 * cloud item's zip through updateCloudItem, then hands the collection to the callback. The only
 * shared state is the uniqueId counter, which getUniqueId advances and addToBackStackFragment uses
 * to name back stack entries.
 */
package com.pelsavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import it.sellevan.app.R;
import it.sellevan.app.VerifyNoteModalFragment;
import it.sellevan.app.VerifyPhotoModalFragment;
import it.sellevan.app.core.FileEntry;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.ModuleData;
import it.sellevan.app.database.models.CloudItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class Utils {

    /**
     * Name of the private SharedPreferences file that readClientHeadingData opens and
     * saveClientHeadingData writes into.
     */
    private static final String CLIENT_HEADING_DATA = "client_heading_data";

    /**
     * Counter behind getUniqueId; getAndIncrement on an AtomicInteger gives each caller a distinct
     * raw value even across threads.
     */
    private static final AtomicInteger uniqueId = new AtomicInteger(0);

    private Utils() {
    }

    // region Dates

    /**
     * A date in the default time zone; month is 0-based (Calendar style), seconds are 0.
     */
    public static Date buildDate(final int year, final int month, final int day, final int hour, final int minute) {
        final Calendar calendar = Calendar.getInstance();
        // Without clear, fields not set below, such as milliseconds, would keep the current time's
        // values, so two calls with the same arguments could give different Dates.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        return calendar.getTime();
    }

    public static Date buildDate(final int year, final int month, final int day) {
        return buildDate(year, month, day, 0, 0);
    }

    // endregion

    // region Files and streams

    /**
     * The text after the last dot, case kept; "" when the name has no extension.
     */
    public static String getFileExtension(final String filename) {
        // Taking the name first keeps a dot in a folder from counting: "a.b/readme" gives "",
        // while ".profile" gives "profile" because a dot at index 0 still counts.
        final String name = new File(filename).getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The name without its folder and its last extension: "12.hed" gives "12".
     */
    public static String getFileBasename(final String filename) {
        final String name = new File(filename).getName();
        final int dot = name.lastIndexOf('.');
        // Only the last dot is cut: "12.tar.gz" gives "12.tar", and a name without a dot comes
        // back whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Reads the stream to its end; the stream is left open.
     */
    public static byte[] inputStreamToByteArray(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        // The loop ends only when read returns -1, so on a stream that never ends this call never
        // returns; each chunk of up to 8192 bytes is appended as it is read.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // endregion

    // region Media files of IV items

    /**
     * The basename of a collection's entries in the item's zip: its order number.
     */
    public static String getMediaFilename(final CloudItem.Category category, final IVGenericCollection collection) {
        // The name comes from the header order alone: an order of 12 gives "12", to which
        // updateCloudItem appends ".jpg", ".m4v", ".mp3" or ".txt".
        return String.valueOf(collection.getHeader().getOrder());
    }

    /**
     * The order number leading a media entry's basename ("12.jpg" gives 12), or -1.
     */
    public static int getOrderFromMediaFilename(final ModuleData md, final String filename) {
        final String basename = getFileBasename(filename);
        // Counts the leading digits: "12b.jpg" gives 12, while "b12.jpg" and ".jpg" have none and
        // give -1.
        int end = 0;
        while (end < basename.length() && Character.isDigit(basename.charAt(end)))
            end++;
        if (end == 0)
            return -1;
        // Digit runs too long for an int, such as "99999999999", make parseInt throw and so also
        // give -1.
        try {
            return Integer.parseInt(basename.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // endregion

    // region Screen and device

    public static int convertDpToPixel(final int dp, final Context context) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and at density 1.33 gives
        // 13.3 and so 13.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One of "undefined", "small", "normal", "large", "xlarge".
     */
    public static String getScreenLayout(final Activity activity) {
        // screenLayout packs several flags; the mask keeps only the size bits, so the switch
        // compares just the size class.
        final int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public static String getScreenOrientation(final Activity activity) {
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            case Configuration.ORIENTATION_SQUARE:
                return "square";
            default:
                return "undefined";
        }
    }

    /**
     * The screen width in dp.
     */
    public static float getScreenWidth(final Activity activity) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Pixels divided by density: 1080 pixels at density 3 give 360 dp.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * The screen height in dp.
     */
    public static float getScreenHeight(final Activity activity) {
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    public static boolean deviceHasChineseLanguage() {
        // Only the language code of the default locale is compared, so every region of the
        // language counts.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static boolean deviceHasRussianLanguage() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    public static boolean connectionAvailable(final Context context) {
        // getSystemService can return null, and getActiveNetworkInfo returns null when there is no
        // active network; both cases give false.
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A new request code for each call, in 1..0xFFFF.
     */
    public static int getUniqueId() {
        // floorMod keeps the result non-negative after the counter wraps into negatives; modulo
        // 0xFFFF gives 0 to 0xFFFE, plus one gives 1 to 0xFFFF. Counter 0 gives 1, 65534 gives
        // 65535 and 65535 gives 1 again, so ids repeat after 65535 calls.
        return Math.floorMod(uniqueId.getAndIncrement(), 0xFFFF) + 1;
    }

    // endregion

    // region Fragments and dialogs

    /**
     * Adds the transaction to the back stack under a new name and returns that name. onPopped runs
     * once, when the entry, after having been on the stack, leaves it (by any pop).
     */
    public static String addToBackStackFragment(final FragmentManager fragmentManager, final FragmentTransaction fragmentTransaction, final Runnable onPopped) {
        // Locale.US keeps the digits ASCII whatever the default locale, so the listener below can
        // match the name exactly.
        final String name = String.format(Locale.US, "backstack_entry_%d", getUniqueId());
        fragmentTransaction.addToBackStack(name);

        // The listener goes on the manager and hears every back stack change, not just this
        // entry's; the callback filters by name.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            // The entry reaches the stack only when the transaction commits; seen keeps changes
            // that happen before then, when the entry is absent, from counting as a pop.
            private boolean seen = false;

            @Override
            public void onBackStackChanged() {
                boolean present = false;
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    if (name.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                        present = true;
                        break;
                    }
                }
                if (present) {
                    seen = true;
                } else if (seen) {
                    // Removing the listener before running onPopped makes it fire at most once and
                    // drops the manager's reference to this listener and to onPopped.
                    fragmentManager.removeOnBackStackChangedListener(this);
                    if (onPopped != null)
                        onPopped.run();
                }
            }
        });

        return name;
    }

    public static void showAlertDialog(final Activity activity, final String title, final String message) {
        // The OK button only dismisses the dialog; nothing is reported back to the caller.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    // endregion

    // region Persistence and JSON

    public static SharedPreferences readClientHeadingData(final Activity activity) {
        // MODE_PRIVATE limits the file to this app; the four keys are those written by
        // saveClientHeadingData.
        return activity.getSharedPreferences(CLIENT_HEADING_DATA, Context.MODE_PRIVATE);
    }

    public static void saveClientHeadingData(final Activity activity, final String ragioneSociale, final String address, final String telephone, final String email) {
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a failure.
        readClientHeadingData(activity).edit()
                .putString("ragione_sociale", ragioneSociale)
                .putString("address", address)
                .putString("telephone", telephone)
                .putString("email", email)
                .apply();
    }

    /**
     * JSONObjects become HashMaps, JSONArrays ArrayLists and JSONObject.NULL null; other values
     * are kept as they are.
     */
    public static List<Object> toList(final JSONArray array) throws JSONException {
        final ArrayList<Object> list = new ArrayList<Object>();
        // Each element goes through fromJson, so nested arrays and objects are converted all the
        // way down.
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static HashMap<String, Object> toMap(final JSONObject object) throws JSONException {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        // Key order in the HashMap does not follow the order in the JSON text.
        for (final Iterator<String> keys = object.keys(); keys.hasNext();) {
            final String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(final Object value) throws JSONException {
        // JSONObject.NULL is a sentinel compared by identity; it is neither a JSONObject nor a
        // JSONArray, so without this check it would come back as is.
        if (value == JSONObject.NULL)
            return null;
        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        if (value instanceof JSONArray)
            return toList((JSONArray) value);
        return value;
    }

    // endregion

    // region Media forms of IV collections

    private enum Media {
        /**
         * extension names the zip entry, tempFilename the cache file the stored bytes go to, and
         * tag the fragment tag the modal is shown under.
         */
        PHOTO("jpg", "iv_image.jpg", "iv_photo"),
        VIDEO("m4v", "iv_video.m4v", "iv_video"),
        AUDIO("mp3", "iv_audio.mp3", "iv_audio");

        final String extension;
        final String tempFilename;
        final String tag;

        Media(final String extension, final String tempFilename, final String tag) {
            this.extension = extension;
            this.tempFilename = tempFilename;
            this.tag = tag;
        }
    }

    public static void showPhotoForm(final Activity activity, final IVGenericCollection collection, final CloudItem cloudItem, final Callback<IVGenericCollection> callback) {
        showMediaForm(activity, collection, cloudItem, callback, Media.PHOTO);
    }

    public static void showVideoForm(final Activity activity, final IVGenericCollection collection, final CloudItem cloudItem, final Callback<IVGenericCollection> callback) {
        showMediaForm(activity, collection, cloudItem, callback, Media.VIDEO);
    }

    public static void showAudioForm(final Activity activity, final IVGenericCollection collection, final CloudItem cloudItem, final Callback<IVGenericCollection> callback) {
        showMediaForm(activity, collection, cloudItem, callback, Media.AUDIO);
    }

    /**
     * The note editor over the collection's comment; OK with empty text removes it. As in the
     * media forms, the item's zip is updated and the callback gets the collection.
     */
    public static void showCommentForm(final Activity activity, final IVGenericCollection collection, final CloudItem cloudItem, final Callback<IVGenericCollection> callback) {
        VerifyNoteModalFragment modal = new VerifyNoteModalFragment();
        String comment = "";
        // A comment is loaded only when the flag is set and the bytes exist; otherwise the editor
        // starts empty.
        if (collection != null && collection.hasComment() && collection.getCommentData() != null) {
            try {
                // UTF-8 is always supported, so the catch below only logs and leaves the editor
                // empty.
                comment = new String(collection.getCommentData(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(Utils.class.getSimpleName(), e.getMessage(), e);
            }
        }
        modal.setCommentData(comment);
        modal.setButtonsListener(new VerifyNoteModalFragment.ButtonsListener() {
            @Override
            public void onOk(VerifyNoteModalFragment modal, String comment) {
                // Without a collection there is nothing to keep the text in.
                if (collection == null)
                    return;
                // Null or empty text leaves data empty, which clears the comment, sets the flag
                // false and removes the "<order>.txt" entry from the zip.
                byte[] data = new byte[0];
                if (comment != null && !comment.equals("")) {
                    try {
                        data = comment.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(Utils.class.getSimpleName(), e.getMessage(), e);
                    }
                }
                // Empty text is stored as null rather than as an empty array.
                collection.setCommentData(data.length > 0 ? data : null);
                collection.setHasComment(data.length > 0);
                updateCloudItem(activity, collection, cloudItem, "txt", data);
                // The callback runs even when there is no cloud item or the zip update failed,
                // since updateCloudItem only logs errors.
                callback.call(collection);
            }

            @Override
            public void onCancel(VerifyNoteModalFragment modal) {

            }
        });
        modal.show(activity.getFragmentManager(), "iv_comment");
    }

    /**
     * The stored media goes to a cache file, because ThumbableItem is built from a path. On OK a
     * null item removes the media and an item other than the one passed in replaces it; the
     * item's zip, if any, is updated and the callback gets the collection.
     */
    private static void showMediaForm(final Activity activity, final IVGenericCollection collection, final CloudItem cloudItem, final Callback<IVGenericCollection> callback, final Media media) {
        // Any exception while preparing or showing the modal, such as a failed cache write, is
        // logged and no modal appears.
        try {
            VerifyPhotoModalFragment modal = new VerifyPhotoModalFragment();
            // PHOTO sets no media type, leaving the modal's own setting.
            if (media == Media.VIDEO)
                modal.setMediaType(VerifyPhotoModalFragment.MediaType.VIDEO);
            else if (media == Media.AUDIO)
                modal.setMediaType(VerifyPhotoModalFragment.MediaType.AUDIO);

            ThumbableItem fItemOfCurrent = null;
            // Without a collection, or without stored bytes of this kind, the modal starts with no
            // item.
            byte[] data = collection == null ? null : getMediaData(collection, media);
            if (data != null && data.length > 0) {
                // Each media kind has one fixed cache file, so each call with stored bytes
                // overwrites what the previous call of that kind wrote.
                File tempFile = new File(activity.getCacheDir(), media.tempFilename);
                FileUtils.write(tempFile, data);
                // Audio uses a fixed play icon, video a frame read from the cache file and photo
                // the bytes decoded directly; a failed decode leaves the thumbnail null, which
                // ThumbableItem allows.
                fItemOfCurrent = new ThumbableItem(-1, tempFile.getAbsolutePath(), media == Media.AUDIO
                        ? BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_action_play_over_video)
                        : media == Media.VIDEO
                        ? ThumbnailUtils.createVideoThumbnail(tempFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND)
                        : BitmapFactory.decodeByteArray(data, 0, data.length));
            }
            // A final copy lets the listener compare the returned item with the shown one by
            // identity.
            final ThumbableItem itemOfCurrent = fItemOfCurrent;
            modal.setItem(itemOfCurrent);
            modal.setButtonsListener(new VerifyPhotoModalFragment.ButtonsListener() {
                @Override
                public void onOk(VerifyPhotoModalFragment modal, ThumbableItem item) {
                    // Without a collection there is nothing to attach the media to.
                    if (collection == null)
                        return;
                    // A null item means the user removed the media: data and flag are cleared and
                    // the empty array makes updateCloudItem remove the entry.
                    if (item == null) {
                        setMediaData(collection, media, null);
                        updateCloudItem(activity, collection, cloudItem, media.extension, new byte[0]);
                    } else if (item != itemOfCurrent) {
                        try {
                            // The chosen file is read whole into memory before it replaces the
                            // stored bytes and the zip entry.
                            byte[] bytes = FileUtils.read(new File(item.getFilePath()));
                            setMediaData(collection, media, bytes);
                            updateCloudItem(activity, collection, cloudItem, media.extension, bytes);
                        } catch (IOException e) {
                            Log.e(Utils.class.getSimpleName(), e.getMessage(), e);
                        }
                    }
                    callback.call(collection);
                }

                @Override
                public void onCancel(VerifyPhotoModalFragment modal) {

                }
            });
            modal.show(activity.getFragmentManager(), media.tag);
        } catch (Exception e) {
            Log.e(Utils.class.getSimpleName(), e.getMessage(), e);
        }
    }

    private static byte[] getMediaData(final IVGenericCollection collection, final Media media) {
        // The has-flag gates the bytes: a collection with data but its flag false counts as having
        // none.
        switch (media) {
            case PHOTO:
                return collection.hasPhoto() ? collection.getImgData() : null;
            case VIDEO:
                return collection.hasVideo() ? collection.getVideoData() : null;
            default:
                return collection.hasAudio() ? collection.getAudioData() : null;
        }
    }

    private static void setMediaData(final IVGenericCollection collection, final Media media, final byte[] data) {
        switch (media) {
            case PHOTO:
                collection.setImgData(data);
                collection.setHasPhoto(data != null);
                break;
            case VIDEO:
                collection.setVideoData(data);
                collection.setHasVideo(data != null);
                break;
            default:
                collection.setAudioData(data);
                collection.setHasAudio(data != null);
        }
    }

    /**
     * Writes the collection's entry with the given extension into the item's zip, or removes it
     * when data is empty. Nothing happens without an item.
     */
    private static void updateCloudItem(final Activity activity, final IVGenericCollection collection, final CloudItem cloudItem, final String extension, final byte[] data) {
        if (cloudItem == null)
            return;
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        // The entry is "<order>.<extension>": order 12 with "jpg" gives "12.jpg".
        files.add(new FileEntry(String.format("%1$s.%2$s", getMediaFilename(cloudItem.getCategory(), collection), extension), data));
        try {
            // Both callers pass a non-null array; an empty one removes the entry, anything else
            // goes to addFiles.
            if (data.length == 0)
                cloudItem.removeFiles(activity, files);
            else
                cloudItem.addFiles(activity, files);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers carry on and call their callback.
            Log.e(Utils.class.getSimpleName(), e.getMessage(), e);
        }
    }

    // endregion
}
