/*
 * Keeps a local database of cloud items in step with a remote gateway and tells registered
 * listeners how each operation ended. Loading, downloading, syncing and deleting start an
 * asynchronous request on AsyncTask.THREAD_POOL_EXECUTOR. Their delegates update rows through
 * HTDatabaseHelper and then notify the listeners inherited from Observable. Upload is the
 * exception: it reports through a one-off UploadCallback instead of the listeners. Every listener
 * call is wrapped in its own try/catch, so a listener that throws is logged and the remaining
 * listeners still run.
 */
package it.sellevan.app.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelsavik.android.JsonObjectCursor;
import com.pelsavik.android.Observable;
import com.pelsavik.android.model.ModelList;

import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.LocalCloudItem;
import it.sellevan.app.database.models.User;
import it.sellevan.app.utils.BinaryGatewayClient;
import it.sellevan.app.utils.GatewayClient;
import it.sellevan.app.utils.PostGatewayClient;
import it.sellevan.app.utils.UrlManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudItemsHelper extends Observable<CloudItemsHelper.Listener>{
	/**
	 * Each operation has a success/failure pair; failures carry a STATUS_CODES value, and the
	 * delete callbacks carry the item key instead of the item.
	 */
	public static interface Listener {
		void on_CloudItemsHelper_CloudLoadingSuccess(ModelList<CloudItem> cloudItems);
		void on_CloudItemsHelper_CloudLoadingFailure(STATUS_CODES status_code);
		void on_CloudItemsHelper_CloudDownloadComplete(CloudItem item);
		void on_CloudItemsHelper_CloudDownloadFailure(CloudItem item, STATUS_CODES status_code);
		void on_CloudItemsHelper_CloudSyncComplete(CloudItem item);
		void on_CloudItemsHelper_CloudSyncFailure(CloudItem item, STATUS_CODES status_code);
		void on_CloudItemsHelper_CloudDeleteSuccess(String cloud_item_key);
		void on_CloudItemsHelper_CloudDeleteFailure(String key, STATUS_CODES status_code);
	}
	
	/**
	 * Used only by startUpload, whose UploadCallback gets one of these values.
	 */
	public static enum UPLOAD_STATUS {
		SUCCESS,
		CLIENT_ERROR,
		SERVER_ERROR,
		NOT_ENOUGH_SPACE,
		USER_ERROR
	}
	
	/**
	 * USER_ERROR means no user was given; GATEWAY_ERROR comes from a gateway client error or an
	 * unreadable payload; ITEM_NOT_FOUND_ERROR is raised only by startSync.
	 */
	public static enum STATUS_CODES {
		SUCCESS,
		CLIENT_ERROR,
		SERVER_ERROR,
		ITEM_NOT_FOUND_ERROR,
		USER_ERROR,
		GATEWAY_ERROR
	}
	
	public class NotEnoughCloudSpace extends Exception {}
	
	public static abstract class DbLoadingSuccessCallback {
		public abstract void run(ModelList<CloudItem> items);
	}
	
	public static abstract class UploadCallback {
		public abstract void run(UPLOAD_STATUS status);
	}
	
	/**
	 * Reads every cloud item row on the thread pool and hands the list to the callback from
	 * onPostExecute, which AsyncTask runs on the main thread; a null context returns without ever
	 * calling the callback.
	 */
	public void startDbLoading(Context context, final DbLoadingSuccessCallback callback)
	{
		if (context == null) return;
		AsyncTask<Context, Void, ModelList<CloudItem>> task = new AsyncTask<Context, Void, ModelList<CloudItem>>() {
			@Override
			protected ModelList<CloudItem> doInBackground(Context... params) {
				HTDatabaseHelper dbHelper = new HTDatabaseHelper(params[0]);
				return dbHelper.getCloudItems();
			}
			
			protected void onPostExecute(ModelList<CloudItem> cloudItems) {
				super.onPostExecute(cloudItems);
				if (callback != null) {
					try {
						callback.run(cloudItems);
					} catch (Exception e) {
						// Callback exceptions are logged so they do not propagate out of
						// onPostExecute.
						Log.e(this.getClass().getName(), Log.getStackTraceString(e));
					}
				}
			}
		};
		// THREAD_POOL_EXECUTOR lets this read run alongside other tasks instead of queuing behind
		// them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	}

	/**
	 * Fetches the remote listing, flattens every category's items into one list, reconciles the
	 * database rows against it, then reports the remote list to the listeners.
	 */
	public void startCloudLoading(final Context context, UrlManager urlManager, User user) {
		// Without a user there is no id or session to build the URL, so failure is reported
		// synchronously and no request is made.
		if (user == null) {
			for (Listener listener : listeners) {
				try {
					listener.on_CloudItemsHelper_CloudLoadingFailure(STATUS_CODES.USER_ERROR);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), Log.getStackTraceString(e));
				}
			}
			return;
		}
		
		String showCloudUrl = urlManager.getShowCloudUrl(user.getId(), user.getSession());
		// Captured so the anonymous delegate can reach the listeners; inside the delegate, this
		// refers to the delegate.
		final CloudItemsHelper helper = this;
		GatewayClient client = new GatewayClient(new GatewayClient.Delegate(){
			@Override
			public void on_GatewayClient_PostExecute(JSONObject jsonResult) {
				JSONArray categories = null;
				try {
					// On GatewayClientException, categories stays null, so after the failure
					// callbacks the reconciliation block below is skipped.
					categories = GatewayClient.getPayload(jsonResult, "categories");
				} catch (GatewayClient.GatewayClientException e) {
					for (Listener listener : helper.listeners) {
						try {
							listener.on_CloudItemsHelper_CloudLoadingFailure(STATUS_CODES.GATEWAY_ERROR);
						} catch (Exception innerE) {
							Log.e(this.getClass().getName(), Log.getStackTraceString(innerE));
						}
					}
				}
				
				if (categories != null) {
					ModelList<CloudItem> cloudItems = new ModelList<CloudItem>();
					for (int i = 0; i < categories.length(); i++) {
		 	            JSONObject category = categories.optJSONObject(i);
		 	            
		 	            // optJSONObject returns null for entries that are not objects, so such
		 	            // entries are skipped rather than failing the whole listing.
		 	            if (category != null && category != JSONObject.NULL) {
		 		           	JSONArray jsonItems = category.optJSONArray("items");
		 		           	if (jsonItems != null && jsonItems != JSONObject.NULL) {
		 		           		for (int j = 0; j < jsonItems.length(); j++) {
		 		           			JSONObject jsonItem = jsonItems.optJSONObject(j);
		 	            
		 		           			if (jsonItem != null && jsonItem != JSONObject.NULL) {
		 		           				cloudItems.add(CloudItem.create(new JsonObjectCursor(jsonItem)));
		 		           			}
		 		           		}
		 		           	}
		 	            }
					}
					
 		           	// Reconciliation, part one: for each database row, decide from the remote list
 		           	// whether to delete, convert, mark or overwrite it; membership uses
 		           	// ModelList.contains.
 		           	ModelList<CloudItem> dbItems = getCloudItems(context);
		           	for (CloudItem dbItem : dbItems) {
		           		if (!cloudItems.contains(dbItem)) {
		           			// A LocalCloudItem missing from the remote list is left untouched.
		           			if (!(dbItem instanceof LocalCloudItem)) {
		           				// A plain CLOUD row gone from the server is deleted; a row in any
		           				// other status is turned into a local item so its content is kept
		           				// for re-publishing.
		           				if (dbItem.getStatus() == CloudItem.Status.CLOUD) {
		           					deleteCloudItem(context, dbItem);
		           					continue;
		           				} else {
		           					transformToLocalCloudItem(context, dbItem);
			           				continue;
		           				}
		           			} else {
		           				continue;
		           			}
		           		}
		           		
		           		// Reached only when contains matched, so getByKey finds the remote
		           		// counterpart of this row.
		           		CloudItem cloudItem = cloudItems.getByKey(dbItem.getKey());
		           		
		           		Date dbDate = dbItem.getLastModified();
		           		Date cloudDate = cloudItem.getLastModified();
		           		
		           		// A row not in CLOUD status keeps its local content; only its status
		           		// changes. Example: local 10:00, remote 10:05 gives OBSOLETE, local 10:10
		           		// gives UPDATING, and equal dates leave it as is.
		           		if (dbItem.getStatus() != CloudItem.Status.CLOUD) {	           			
		           			// dbDate before cloudDate
		           			if (dbDate.before(cloudDate)) {
		           				dbItem.setStatus(CloudItem.Status.OBSOLETE);
		           				saveCloudItem(context, dbItem);
		           			}
		           			
		           			// dbDate after cloudDate
		           			if (dbDate.after(cloudDate)) {
		           				dbItem.setStatus(CloudItem.Status.UPDATING);
			           			saveCloudItem(context, dbItem);
		           			}
		           			
		           			continue;
		           		}
		           		
		           		// A CLOUD row is replaced by the remote version whenever the two dates
		           		// differ in either direction.
		           		if (!dbDate.equals(cloudDate)) {
			           		saveCloudItem(context, cloudItem);
		           		}
		           	}
		           	
		           	// Reconciliation, part two: remote items with no matching row are inserted.
		           	for (CloudItem cloudItem : cloudItems) {
		           		if (!dbItems.contains(cloudItem)) saveCloudItem(context, cloudItem);
		           	}
		           	
		           	for (Listener listener : helper.listeners) {
						try {
							// Listeners get the freshly parsed remote list, not the reconciled
							// database contents.
							listener.on_CloudItemsHelper_CloudLoadingSuccess(cloudItems);
						} catch (Exception innerE) {
							Log.e(this.getClass().getName(), Log.getStackTraceString(innerE));
						}
					}
				}
			}
			
			@Override
			public void on_GatewayClient_Error(GatewayClient.ERRORS error_code) {
				for (Listener listener : helper.listeners) {
					try {
						listener.on_CloudItemsHelper_CloudLoadingFailure(STATUS_CODES.GATEWAY_ERROR);
					} catch (Exception e) {
						Log.e(this.getClass().getName(), Log.getStackTraceString(e));
					}
				}
			}
		});
		client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, showCloudUrl);
	}
	
	/**
	 * Detaches a server-backed row so it can be published again. It gives the row a local cid,
	 * taking cdpk or a newly generated one. It then sets CID to -1 and status to PUBLISHING,
	 * reloads the row, and moves the item's file if its computed location changed.
	 */
	private CloudItem transformToLocalCloudItem(Context context, CloudItem dbItem)
	{
		// A LocalCloudItem is returned unchanged.
		if (!(dbItem instanceof LocalCloudItem)) {
			File appFile = dbItem.getAppFile(context);
			String localCid = dbItem.getCdpk();

			if (localCid == null || localCid.equals("")) {
				localCid = LocalCloudItem.generateLocalCid();
			}

			dbItem.setLocalCid(localCid);
			HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
			// Saved first so that a row carrying the local cid exists for the LOCAL_CID-keyed
			// update below.
			dbHelper.saveCloudItem(dbItem);

			ContentValues values = new ContentValues();
			// CID -1 makes startUpload omit the cid parameter for this row, since it sends cid
			// only when it is zero or more.
			values.put(CloudItem.Columns.CID.getName(), Integer.valueOf(-1));
			values.put(CloudItem.Columns.STATUS.getName(), CloudItem.Status.PUBLISHING.name());

			dbHelper.rawUpdate(CloudItem.TABLE_NAME, values, String.format("%s=?", CloudItem.Columns.LOCAL_CID.getName()), new String[]{localCid});
			// Reloaded so the returned object reflects the columns just written by rawUpdate.
			dbItem = dbHelper.getCloudItem(localCid);
			
			File newAppFile = dbItem.getAppFile(context);
			// The file path is computed before and after the update; the file moves only if the
			// old one exists and nothing sits at the new path, and the rename result is not
			// checked.
			if (appFile.exists() && !newAppFile.exists()) appFile.renameTo(newAppFile);
		}
		
		return dbItem;
	}
	
	/**
	 * Like the other database wrappers here, it creates a new HTDatabaseHelper per call and runs
	 * synchronously on the calling thread.
	 */
	public ModelList<CloudItem> getCloudItems(Context context) {
		HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
		return dbHelper.getCloudItems();
	}
	
	public CloudItem saveCloudItem(Context context, CloudItem item) {
		HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
		return dbHelper.saveCloudItem(item);
	}
	
	/**
	 * Downloads the item's content and saves both the file and the row. The user must be non-null,
	 * since its id and session are read without a check when the URL is built.
	 */
	public void startDownload(final Context context, UrlManager urlManager, User user, CloudItem item) {
		// Final copies so the anonymous delegate can capture them.
		final CloudItem fItem = item;
		final CloudItemsHelper helper = this;
		final Context fContext = context;
		final UrlManager fUrlManager = urlManager;
		final User fUser = user;

		BinaryGatewayClient client = new BinaryGatewayClient(new BinaryGatewayClient.Delegate() {
			@Override
			public void on_BinaryGatewayClient_PostExecute(byte[] binaryResult) {
				try {
					// The file is written before the row is saved; if either throws, listeners get
					// CLIENT_ERROR with the original item.
					fItem.saveAppFile(fContext, binaryResult);
					CloudItem savedItem = helper.saveCloudItem(fContext, fItem);
					
					// Listener exceptions are caught here, so they never reach the outer catch and
					// never turn a success into a failure report.
					for (Listener listener : helper.listeners) {
						try {
							listener.on_CloudItemsHelper_CloudDownloadComplete(savedItem);
						} catch (Exception e) {
							Log.e(this.getClass().getName(), Log.getStackTraceString(e));
						}
					}
				} catch (Exception e) {
					Log.e(this.getClass().getName(), Log.getStackTraceString(e));
					for (Listener listener : helper.listeners) {
						try {
							listener.on_CloudItemsHelper_CloudDownloadFailure(fItem, STATUS_CODES.CLIENT_ERROR);
						} catch (Exception ex) {
							Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
						}
					}
				}
			}
			
			@Override
			public void on_BinaryGatewayClient_Error(BinaryGatewayClient.ERRORS error_code) {
				for (Listener listener : helper.listeners) {
					try {
						listener.on_CloudItemsHelper_CloudDownloadFailure(fItem, STATUS_CODES.GATEWAY_ERROR);
					} catch (Exception ex) {
						Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
					}
				}
			}
		});
		
		String downloadUrl = fUrlManager.getDownloadItemUrl(fUser.getId(), fUser.getSession(), fItem.getKey());
		client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);
	}
	
	/**
	 * Checks preconditions in order (user, full quota, file present, quota including the file) and
	 * only then posts the file; callback must be non-null because it is called directly.
	 */
	public void startUpload(final Context context, UrlManager urlManager, User user, final CloudItem item, final UploadCallback callback) {
		final CloudItemsHelper helper = this;
		
		if (user == null) {
			callback.run(UPLOAD_STATUS.USER_ERROR);
			return;
		}
		
		// Rejects before touching the file when the quota is already used up.
		if (user.getCloudSpaceUsed() >= user.getCloudSpace()) {
			callback.run(UPLOAD_STATUS.NOT_ENOUGH_SPACE);
			return;			
		}
		
		File itemFile = item.getAppFile(context);
		if (!itemFile.exists()) {
			callback.run(UPLOAD_STATUS.CLIENT_ERROR);
			return;
		}
		// Uses >=, so an exact fit is refused. Example: space 100, used 60, file 40 gives 100 >=
		// 100 and NOT_ENOUGH_SPACE, while a 39-byte file proceeds.
		if (user.getCloudSpaceUsed() + itemFile.length() >= user.getCloudSpace()) {
			callback.run(UPLOAD_STATUS.NOT_ENOUGH_SPACE);
			return;
		}
		
		PostGatewayClient.Delegate delegate = new PostGatewayClient.Delegate() {
			@Override
			public void on_PostGatewayClient_Error(PostGatewayClient.ERRORS error_code) {
				// Any transport error from the post client is reported as CLIENT_ERROR.
				callback.run(UPLOAD_STATUS.CLIENT_ERROR);
			}
			
			@Override
			public void on_PostGatewayClient_PostExecute(JSONObject jsonResult) {
				// A positive esito is taken as the server-assigned cid and stored on the item;
				// zero or a missing field means SERVER_ERROR.
				int esito = jsonResult.optInt("esito", 0);
				
				if (esito > 0) {
					item.setCid(esito);
					helper.saveCloudItem(context, item);
					callback.run(UPLOAD_STATUS.SUCCESS);
				} else {
					callback.run(UPLOAD_STATUS.SERVER_ERROR);					
				}
			}
		};
		
		// The client is also given the user and item directly, alongside the form parameters added
		// below.
		PostGatewayClient client = new PostGatewayClient(context, user.getId(), user.getSession(), item, delegate);
		client.addParam("op", "addclouditem");
		client.addParam("u", user.getId());
		client.addParam("tkn", user.getSession());
		client.addParam("filename", item.getFilename());
		client.addParam("hashtag", item.getHashTag(context));
		client.addParam("type", item.getCategory().name());
		if (item.getCid() >= 0) client.addParam("cid", String.valueOf(item.getCid()));
		// Sent as epoch milliseconds from the item's last-modified date.
		client.addParam("lastupdate", String.valueOf(item.getLastModified().getTime()));
		// An empty string is sent when the item has no local cid.
		client.addParam("cdpk", item.getLocalCid() == null ? "" : item.getLocalCid());
		client.addParam("instr", item.getInstrumentId());
		client.addParam("note", "-");
		client.addParam("uploadedfile", item.getAppFile(context));
		
		String url = urlManager.getJsonGatewayUrl();
		client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}
	
	/**
	 * Refetches the remote listing, finds the entry whose cid equals the item's cid, downloads its
	 * content and saves the remote version locally.
	 */
	public void startSync(final Context context, UrlManager urlManager, User user, CloudItem cloudItem) {
		if (user == null) {
			for (Listener listener : listeners)
			{
				try {
					listener.on_CloudItemsHelper_CloudSyncFailure(cloudItem, STATUS_CODES.USER_ERROR);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), Log.getStackTraceString(e));
				}
			}
			// As in startCloudLoading, a missing user fails synchronously with no request made.
			return;
		}
		
		final CloudItemsHelper helper = this;
		final Context fContext = context;
		final UrlManager fUrlManager = urlManager;
		final User fUser = user;
		final CloudItem fItem = cloudItem;
		
		String showCloudUrl = urlManager.getShowCloudUrl(user.getId(), user.getSession());
		GatewayClient client = new GatewayClient(new GatewayClient.Delegate() {
			@Override
			public void on_GatewayClient_PostExecute(JSONObject jsonResult) {
				JSONArray categories = null;
				try {
					categories = GatewayClient.getPayload(jsonResult, "categories");
				} catch (GatewayClient.GatewayClientException e) {
					for (Listener listener : helper.listeners)
					{
						try {
							listener.on_CloudItemsHelper_CloudSyncFailure(fItem, STATUS_CODES.GATEWAY_ERROR);
						} catch (Exception innerE) {
							Log.e(this.getClass().getName(), Log.getStackTraceString(innerE));
						}
					}
				}
				
				if (categories != null) {
					ArrayList<JSONObject> jItems = new ArrayList<JSONObject>();
					
					for (int i = 0; i < categories.length(); i++) {
		 	            JSONObject category = categories.optJSONObject(i);
		 	            
		 	            if (category != null && category != JSONObject.NULL)
		 	            {
		 		           	JSONArray jsonItems = category.optJSONArray("items");
		 		           	if (jsonItems != null && jsonItems != JSONObject.NULL)
		 		           	{
		 		           		for (int j = 0; j < jsonItems.length(); j++)
		 		           		{
		 		           			JSONObject jsonItem = jsonItems.optJSONObject(j);
		 	            
		 		           			if (jsonItem != null && jsonItem != JSONObject.NULL) {
		 		           				jItems.add(jsonItem);
		 		           			}
		 		           		}
		 		           	}
		 	            }
					}
					
					CloudItem syncItem = null;
					for (JSONObject jsonItem : jItems) {
						// optInt returns 0 when cid is absent, so an entry without cid matches an
						// item whose cid is 0; the first match wins.
						if (jsonItem.optInt("cid") == fItem.getCid()) {
							syncItem = CloudItem.create(new JsonObjectCursor(jsonItem));
							break;
						}
					}
					
					if (syncItem != null) {
						final CloudItem fSyncItem = syncItem;
						BinaryGatewayClient downloadClient = new BinaryGatewayClient(new BinaryGatewayClient.Delegate() {
							@Override
							public void on_BinaryGatewayClient_PostExecute(byte[] binaryResult) {
								try {
									fSyncItem.saveAppFile(fContext, binaryResult);
									// The row saved is built from the remote metadata (fSyncItem),
									// while failure callbacks still report the caller's fItem.
									CloudItem savedItem = helper.saveCloudItem(fContext, fSyncItem);
									
									for (Listener listener : helper.listeners) {
										try {
											listener.on_CloudItemsHelper_CloudSyncComplete(savedItem);
										} catch (Exception e) {
											Log.e(this.getClass().getName(), Log.getStackTraceString(e));
										}
									}
								} catch (Exception e) {
									Log.e(this.getClass().getName(), Log.getStackTraceString(e));
									for (Listener listener : helper.listeners) {
										try {
											listener.on_CloudItemsHelper_CloudSyncFailure(fItem, STATUS_CODES.CLIENT_ERROR);
										} catch (Exception ex) {
											Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
										}
									}
								}
							}
							
							@Override
							public void on_BinaryGatewayClient_Error(BinaryGatewayClient.ERRORS error_code) {
								for (Listener listener : helper.listeners) {
									try {
										listener.on_CloudItemsHelper_CloudSyncFailure(fItem, STATUS_CODES.GATEWAY_ERROR);
									} catch (Exception ex) {
										Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
									}
								}
							}
						});
						
						// The download URL uses the caller's item key, not a key read from the
						// matched remote entry.
						String downloadUrl = fUrlManager.getDownloadItemUrl(fUser.getId(), fUser.getSession(), fItem.getKey());
						downloadClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);
					} else {
						// No remote entry with that cid leads to ITEM_NOT_FOUND_ERROR and no
						// download.
						Log.e(this.getClass().getName(), String.format("Cloud item %s not found!", fItem.getKey()));
						for (Listener listener : helper.listeners)
						{
							try {
								listener.on_CloudItemsHelper_CloudSyncFailure(fItem, STATUS_CODES.ITEM_NOT_FOUND_ERROR);
							} catch (Exception e) {
								Log.e(this.getClass().getName(), Log.getStackTraceString(e));
							}
						}
					}
				}
			}
			
			@Override
			public void on_GatewayClient_Error(GatewayClient.ERRORS error_code) {
				for (Listener listener : helper.listeners)
				{
					try {
						listener.on_CloudItemsHelper_CloudSyncFailure(fItem, STATUS_CODES.GATEWAY_ERROR);
					} catch (Exception e) {
						Log.e(this.getClass().getName(), Log.getStackTraceString(e));
					}
				}
			}
		});
		client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, showCloudUrl);
	}
	
	/**
	 * Looks up one row by its key through the database helper.
	 */
	public CloudItem getCloudItem(Context context, String cloudItemKey)
	{
		HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
		return dbHelper.getCloudItem(cloudItemKey);
	}
	
	public void deleteCloudItem(Context context, CloudItem item)
	{
		HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
		dbHelper.deleteCloudItem(item);
	}
	
	/**
	 * Three cases. A cloud delete without a user fails at once. A server-backed item with
	 * fromCloud set is deleted remotely, and its row is removed afterwards only if fromLocal is
	 * set and the server succeeded. In every other case the row is deleted right away, whatever
	 * fromLocal says.
	 */
	public void startDelete(final Context context, UrlManager urlManager, User user, final CloudItem item, final boolean fromCloud, final boolean fromLocal)
	{
		final CloudItemsHelper helper = this;
		
		if (fromCloud && user == null) {
			for (Listener listener : listeners) {
				try {
					listener.on_CloudItemsHelper_CloudDeleteFailure(item.getKey(), STATUS_CODES.USER_ERROR);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), Log.getStackTraceString(e));
				}
			}
		} else {
			if (!(item instanceof LocalCloudItem) && fromCloud) {
				// Both user and urlManager are needed only on this branch; the null-user case was
				// already diverted above.
				String deleteCloudUrl = urlManager.getDeteteItemUrl(user.getId(), user.getSession(), item.getKey());
				GatewayClient deleteClient = new GatewayClient(new GatewayClient.Delegate() {
					@Override
					public void on_GatewayClient_PostExecute(JSONObject jsonResult) {
						int esito = jsonResult.optInt("esito", 0);
						
						if (esito > 0) {
							// The local row is removed only after a positive esito, so a server
							// refusal leaves local data intact.
							if (fromLocal) deleteCloudItem(context, item);
							for (Listener listener : helper.listeners) {
								try {
									listener.on_CloudItemsHelper_CloudDeleteSuccess(item.getKey());
								} catch (Exception ex) {
									Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
								}
							}
						} else {
							for (Listener listener : helper.listeners) {
								try {
									// The server message is logged inside the loop, so it appears
									// once per listener.
									Log.e(this.getClass().getName(), String.format("%s: %s", STATUS_CODES.SERVER_ERROR.toString(), jsonResult.optString("message", "")));
									listener.on_CloudItemsHelper_CloudDeleteFailure(item.getKey(), STATUS_CODES.SERVER_ERROR);
								} catch (Exception ex) {
									Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
								}
							}
						}
					}
					
					@Override
					public void on_GatewayClient_Error(GatewayClient.ERRORS error_code) {
						for (Listener listener : helper.listeners) {
							try {
								Log.e(this.getClass().getName(), String.format("%s: %s", "GatewayClient error:", error_code.toString()));
								// Unlike load and sync, a gateway transport error here is reported
								// as CLIENT_ERROR.
								listener.on_CloudItemsHelper_CloudDeleteFailure(item.getKey(), STATUS_CODES.CLIENT_ERROR);
							} catch (Exception ex) {
								Log.e(this.getClass().getName(), Log.getStackTraceString(ex));
							}
						}
					}
				});
				deleteClient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteCloudUrl);
			} else {
				// Local-only branch: runs synchronously on the calling thread, and success is
				// reported before this method returns.
				deleteCloudItem(context, item);
				for (Listener listener : listeners) {
					try {
						listener.on_CloudItemsHelper_CloudDeleteSuccess(item.getKey());
					} catch (Exception e) {
						Log.e(this.getClass().getName(), Log.getStackTraceString(e));
					}
				}
			}
		}
	}
	
	/**
	 * Returns whatever HTDatabaseHelper.updateCloudItem returns for the given item.
	 */
	public CloudItem updateCloudItem(Context context, CloudItem cloudItem)
	{
		HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
		return dbHelper.updateCloudItem(cloudItem);
	}
}
