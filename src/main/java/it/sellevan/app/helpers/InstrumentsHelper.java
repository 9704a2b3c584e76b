/*
 * Keeps the local instrument catalogue in step with the remote service and tells registered
 * listeners about each stage. startDbLoading reads stored instruments, and startCloudLoading
 * fetches and parses the remote list. startUpdateItems compares a list with the database, saves
 * newer or new entries and downloads three files per queued instrument into app-private storage.
 * Each long step runs as an AsyncTask or gateway client on the shared thread pool, and the
 * updateItemLock field guards the countdown that decides when an update batch is finished.
 */
package it.sellevan.app.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelsavik.android.JsonObjectCursor;
import com.pelsavik.android.Observable;
import com.pelsavik.android.model.ModelList;

import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.utils.BinaryGatewayClient;
import it.sellevan.app.utils.GatewayClient;
import it.sellevan.app.utils.UrlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstrumentsHelper extends Observable<InstrumentsHelper.Listener> {
    private UrlManager urlManager;
    /**
     * Serialises the remove-then-check step on the pending file list in startUpdateItems, so that
     * among concurrent download callbacks only the one that empties the list fires
     * UpdateItemsFinished. It is shared by every update batch run through this helper.
     */
    private final ReentrantLock updateItemLock = new ReentrantLock();

    public InstrumentsHelper(UrlManager urlManager) {
        this.urlManager = urlManager;
    }

    /**
     * Reads every stored instrument off the calling thread and hands the whole list to each
     * listener's DbLoadingSuccess; this path has no failure callback.
     */
    public void startDbLoading(Context context) {
        final InstrumentsHelper helper = this;

        AsyncTask<Context, Void, ModelList<Instrument>> task = new AsyncTask<Context, Void, ModelList<Instrument>>() {

            @Override
            protected ModelList<Instrument> doInBackground(Context... contexts) {
                Context context = contexts[0];
                HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
                return dbHelper.getInstruments();
            }

            @Override
            protected void onPostExecute(ModelList<Instrument> instruments) {
                super.onPostExecute(instruments);

                // Each listener is wrapped separately, so an exception from one is logged and the
                // loop moves on to the next.
                for (InstrumentsHelper.Listener l : helper.listeners) {
                    try {
                        l.on_InstrumentsHelper_DbLoadingSuccess(instruments);
                    } catch (Exception e) {
                        Log.e(getClass().getName(), Log.getStackTraceString(e));
                    }
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets this run in parallel with the other tasks started here instead
        // of queuing behind them on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Gets the list URL from the UrlManager and reports either a parsed ModelList through
     * CloudLoadingSuccess or GATEWAY_ERROR through CloudLoadingFailure.
     */
    public void startCloudLoading() {
        String url = urlManager.getInstrumentsListUrl();
        final InstrumentsHelper helper = this;

        GatewayClient task = new GatewayClient(new GatewayClient.Delegate() {
            @Override
            public void on_GatewayClient_PostExecute(JSONObject response_json) {
                JSONArray instruments = null;
                // If getPayload throws, every listener gets GATEWAY_ERROR and instruments stays
                // null, so the success block below is skipped. If it returns null without
                // throwing, neither event is sent.
                try {
                    instruments = GatewayClient.getPayload(response_json, null);
                } catch (GatewayClient.GatewayClientException e) {
                    for (InstrumentsHelper.Listener l : helper.listeners) {
                        try {
                            l.on_InstrumentsHelper_CloudLoadingFailure(STATUS_CODES.GATEWAY_ERROR);
                        } catch (Exception ex) {
                            Log.e(getClass().getName(), Log.getStackTraceString(ex));
                        }
                    }
                }

                if (instruments != null) {
                    ModelList<Instrument> instrumentModelList = new ModelList<>();

                    for (int i = 0; i < instruments.length(); i++) {
                        JSONObject rawInstrument = instruments.optJSONObject(i);

                        // optJSONObject yields null for entries that are not objects, so those are
                        // dropped: a payload of [{...}, 5, null] gives a one-element list. An
                        // empty array still produces a success with an empty list.
                        if (rawInstrument != null && rawInstrument != JSONObject.NULL) {
                            Instrument instrument = new Instrument(new JsonObjectCursor(rawInstrument));
                            instrumentModelList.add(instrument);
                        }
                    }

                    for (InstrumentsHelper.Listener l : helper.listeners) {
                        try {
                            l.on_InstrumentsHelper_CloudLoadingSuccess(instrumentModelList);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), Log.getStackTraceString(e));
                        }
                    }
                }
            }

            @Override
            public void on_GatewayClient_Error(GatewayClient.ERRORS error_code) {
                for (InstrumentsHelper.Listener l : helper.listeners) {
                    try {
                        l.on_InstrumentsHelper_CloudLoadingFailure(STATUS_CODES.GATEWAY_ERROR);
                    } catch (Exception e) {
                        Log.e(getClass().getName(), Log.getStackTraceString(e));
                    }
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void startUpdateItems(Context context, ModelList<Instrument> items) {
        startUpdateItems(context, items, false);
    }

    /**
     * Works in two phases. The background step decides which items need files and saves them, then
     * onPostExecute starts the downloads and reports completion. With force true, every item
     * already in the database is resaved and redownloaded whatever its dates.
     */
    public void startUpdateItems(final Context context, final ModelList<Instrument> items, final boolean force) {
        final InstrumentsHelper helper = this;

        AsyncTask<Void, Void, ModelList<Instrument>> task = new AsyncTask<Void, Void, ModelList<Instrument>>() {

            @Override
            protected ModelList<Instrument> doInBackground(Void... voids) {
                HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
                ModelList<Instrument> dbItems = dbHelper.getInstruments();

                ModelList<Instrument> itemsToBeDownloaded = new ModelList<>();

                for (Instrument instrument : items) {
                    String key = instrument.getKey();
                    Instrument dbInstrument = dbItems.getByKey(key);

                    if (dbInstrument == null) {
                        // The instance returned by saveInstrument replaces the loop variable, so
                        // the queued item is the saved one rather than the caller's object.
                        instrument = dbHelper.saveInstrument(instrument);
                        itemsToBeDownloaded.add(instrument);
                    } else {
                        Date dbUpdatedAt = dbInstrument.getLastModified();
                        Date itemUpdatedAt = instrument.getLastModified();

                        // Only a strictly newer incoming date triggers a resave: stored 10:00 and
                        // incoming 10:05 queues the item, while equal times fall through to the
                        // file check below.
                        if (dbUpdatedAt.before(itemUpdatedAt) || force) {
                            instrument = dbHelper.saveInstrument(instrument);
                            itemsToBeDownloaded.add(instrument);
                        } else {
                            // Up to date: download again only if a local file is missing
                            File dir = context.getFilesDir();
                            // The names come from the incoming item. The break stops at the first
                            // absent file, so the item is queued once even if several are gone;
                            // such items are queued without being resaved.
                            String[] localFiles = instrument.getFileNames();

                            for (String localFile : localFiles) {
                                File exists = new File(dir, localFile);

                                if (!exists.exists()) {
                                    itemsToBeDownloaded.add(instrument);
                                    break;
                                }
                            }
                        }
                    }
                }

                return itemsToBeDownloaded;
            }

            @Override
            protected void onPostExecute(final ModelList<Instrument> instruments) {
                super.onPostExecute(instruments);

                final ModelList<Instrument> fInstruments = instruments;
                final ArrayList<String> downloadingFiles = new ArrayList<>();

                // With nothing to download, no callback would ever drain the pending list, so
                // completion is reported here straight away with the empty list.
                if (instruments.size() <= 0) {
                    for (Listener l : helper.listeners) {
                        try {
                            l.on_InstrumentsHelper_UpdateItemsFinished(fInstruments);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), Log.getStackTraceString(e));
                        }
                    }
                }

                // Each queued instrument gets three downloads (protocol, thumbnail and big image),
                // each pairing a local filename with a URL built from the instrument key.
                for (final Instrument instrument : instruments) {
                    ArrayList<String[]> files = new ArrayList<>();

                    files.add(new String[] {
                            instrument.getProtocolFilename(),
                            helper.urlManager.getInstrumentProtocolUrl(instrument.getKey())
                    });

                    files.add(new String[] {
                            instrument.getThumbFilename(),
                            helper.urlManager.getInstrumentImageUrl(instrument.getKey())
                    });

                    files.add(new String[] {
                            instrument.getBigFilename(),
                            helper.urlManager.getInstrumentBigImageUrl(instrument.getKey())
                    });

                    // All three names of this instrument are registered before any of its
                    // downloads start, so its own early completions cannot empty the list while a
                    // sibling download is still to be launched.
                    for (String[] file : files) downloadingFiles.add(file[0]);

                    for (String[] pair : files) {
                        final String filename = pair[0];
                        final String url = pair[1];

                        // The old copy is removed first, so a failed download leaves the file
                        // absent rather than stale, which a later missing-file check can notice.
                        context.deleteFile(filename);

                        BinaryGatewayClient task1 = new BinaryGatewayClient(new BinaryGatewayClient.Delegate() {
                            @Override
                            public void on_BinaryGatewayClient_PostExecute(byte[] bytes) {
                                try {
                                    // openFileOutput writes into the internal directory that
                                    // getFilesDir returns, which is where the background step and
                                    // getProtocol look. A write failure is only logged and still
                                    // counts as done below.
                                    try (FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                                        os.write(bytes);
                                    }
                                } catch (Exception e) {
                                    Log.e(getClass().getName(), Log.getStackTraceString(e));
                                }

                                // Worked case: two queued instruments register six names. Each
                                // callback, success or error, removes its own name under the lock,
                                // and the one that removes the sixth sees an empty list and sends
                                // UpdateItemsFinished with the full queued list. ArrayList.remove
                                // drops one occurrence only, so a name shared by two items needs
                                // both callbacks.
                                helper.updateItemLock.lock();

                                try {
                                    downloadingFiles.remove(filename);

                                    if (downloadingFiles.size() <= 0) {
                                        for (Listener l : helper.listeners) {
                                            try {
                                                l.on_InstrumentsHelper_UpdateItemsFinished(fInstruments);
                                            } catch (Exception e) {
                                                Log.e(getClass().getName(), Log.getStackTraceString(e));
                                            }
                                        }
                                    }
                                } finally {
                                    helper.updateItemLock.unlock();
                                }
                            }

                            // A failed download is counted exactly like a finished one, so the
                            // batch still completes; no per-file error reaches the listeners.
                            @Override
                            public void on_BinaryGatewayClient_Error(BinaryGatewayClient.ERRORS error_code) {
                                helper.updateItemLock.lock();

                                try {
                                    downloadingFiles.remove(filename);

                                    if (downloadingFiles.size() <= 0) {
                                        for (Listener l : helper.listeners) {
                                            try {
                                                l.on_InstrumentsHelper_UpdateItemsFinished(fInstruments);
                                            } catch (Exception e) {
                                                Log.e(getClass().getName(), Log.getStackTraceString(e));
                                            }
                                        }
                                    }
                                } finally {
                                    helper.updateItemLock.unlock();
                                }
                            }
                        });

                        task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * These three lookups run synchronously on the caller's thread with a fresh database helper
     * each time, keyed by key, by name and firmware, or by answer key.
     */
    public Instrument get(Context context, String key) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        return dbHelper.getInstrument(key);
    }

    public Instrument get(Context context, String name, String firmware) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        return dbHelper.getInstrument(name, firmware);
    }

    public Instrument getByAnswerKey(Context context, String answerKey) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        return dbHelper.getInstrumentByAnswerKey(answerKey);
    }

    /**
     * Writes the downloaded bytes to the given file and reports to the single listener passed in:
     * a write failure gives CLIENT_ERROR and a gateway failure gives GATEWAY_ERROR.
     */
    private void startFileDownload(Context context, String url, File file, DownloadFileListener fListener) {
        final File fFile = file;
        final DownloadFileListener _fListener = fListener;

        BinaryGatewayClient task = new BinaryGatewayClient(new BinaryGatewayClient.Delegate() {
            @Override
            public void on_BinaryGatewayClient_PostExecute(byte[] bytes) {
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(fFile);
                    fos.write(bytes);

                    // The success call has its own catch, so an exception thrown by the listener
                    // is logged and does not become an error report.
                    try {
                        _fListener.on_InstrumentsHelper_DownloadFile_Success(fFile);
                    } catch (Exception e) {
                        Log.e(getClass().getName(), Log.getStackTraceString(e));
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), Log.getStackTraceString(e));
                    _fListener.on_InstrumentsHelper_DownloadFile_Error(STATUS_CODES.CLIENT_ERROR);
                } finally {
                    // Closing happens after the listener has already been called, and a close
                    // failure is only logged.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                            Log.e(getClass().getName(), Log.getStackTraceString(e));
                        }
                    }
                }
            }

            @Override
            public void on_BinaryGatewayClient_Error(BinaryGatewayClient.ERRORS error_code) {
                _fListener.on_InstrumentsHelper_DownloadFile_Error(STATUS_CODES.GATEWAY_ERROR);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Manuals and data sheets go to the app's external files directory, unlike the protocol and
     * images kept in internal storage. Any existing file at that path is overwritten.
     */
    public void startUserManualDownload(Context context, Instrument instrument, DownloadFileListener listener) {
        startFileDownload(context, instrument.getUserManualUrl(), getUserManual(context, instrument), listener);
    }

    public void startDataSheetDownload(Context context, Instrument instrument, DownloadFileListener listener) {
        startFileDownload(context, instrument.getDataSheetUrl(), getDataSheet(context, instrument), listener);
    }

    public File getUserManual(Context context, Instrument instrument) {
        return new File(context.getExternalFilesDir(null), instrument.getUserManualFilename());
    }

    public File getDataSheet(Context context, Instrument instrument) {
        return new File(context.getExternalFilesDir(null), instrument.getDataSheetFilename());
    }

    public File getProtocol(Context context, Instrument instrument) {
        return new File(context.getFilesDir(), instrument.getProtocolFilename());
    }

    /**
     * Loads the cloud items stored for the instrument's cid in the background and passes them to
     * the one callback given, not to the registered listeners.
     */
    public void startCloudItemDbLoading(Context context, Instrument instrument, CloudItemDbLoadingCallback callback) {
        final Instrument fInstrument = instrument;
        final CloudItemDbLoadingCallback fCallback = callback;

        AsyncTask<Context, Void, ModelList<CloudItem>> task = new AsyncTask<Context, Void, ModelList<CloudItem>>() {

            @Override
            protected ModelList<CloudItem> doInBackground(Context... contexts) {
                Context context = contexts[0];
                HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
                return dbHelper.getCloudItemsByInstrumentId(fInstrument.getCid());
            }

            @Override
            protected void onPostExecute(ModelList<CloudItem> cloudItems) {
                super.onPostExecute(cloudItems);

                try {
                    fCallback.run(cloudItems);
                } catch (Exception e) {
                    Log.e(getClass().getName(), Log.getStackTraceString(e));
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Mutates the passed instrument before saving, so the caller's object carries the new flag
     * even though the saved instance is what is returned.
     */
    public Instrument setShowable(Context context, Instrument instrument, boolean showable) {
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        instrument.setShowable(showable);
        return dbHelper.saveInstrument(instrument);
    }

    /**
     * Within this class only GATEWAY_ERROR, for network and payload failures, and CLIENT_ERROR,
     * for a failed local write, are ever sent.
     */
    public static enum STATUS_CODES {
        SUCCESS,
        CLIENT_ERROR,
        SERVER_ERROR,
        ITEM_NOT_FOUND_ERROR,
        USER_ERROR,
        GATEWAY_ERROR,
    }

    public static abstract class CloudItemDbLoadingCallback {
        public abstract void run(ModelList<CloudItem> cloudItems);
    }

    public static interface CloudItemDbLoadingListener {
        public void on_InstrumentsHelper_CloudItemDbLoading_Success(ModelList<CloudItem> cloudItems);
    }

    public static interface DownloadFileListener {
        public void on_InstrumentsHelper_DownloadFile_Success(File file);
        public void on_InstrumentsHelper_DownloadFile_Error(STATUS_CODES errorCode);
    }

    /**
     * Events fired to listeners registered through Observable. UpdateItemsFinished receives the
     * list of instruments that were queued for download, which may be empty.
     */
    public static interface Listener {
        public void on_InstrumentsHelper_DbLoadingSuccess(ModelList<Instrument> instruments);
        public void on_InstrumentsHelper_CloudLoadingSuccess(ModelList<Instrument> instruments);
        public void on_InstrumentsHelper_CloudLoadingFailure(STATUS_CODES status);
        public void on_InstrumentsHelper_UpdateItemsFinished(ModelList<Instrument> updatedInstruments);
    }
}
