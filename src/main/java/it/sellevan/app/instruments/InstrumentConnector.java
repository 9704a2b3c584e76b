/*
 * Mediates between the app and a measuring instrument reached over Wi-Fi or Bluetooth. It runs
 * discovery on both connectors, asks for an unlock code for some device languages before accepting
 * a found instrument, and records which connector found each address. Selecting an instrument goes
 * through setInstrument, which clears the current one, remembers a candidate and resets that
 * instrument's connector; the candidate becomes current when a found-callback later reports the
 * same cid. Each request looks up a command schema in the instrument's meta-protocol by feature
 * and command name, wraps the commands in a CommandQueue, registers finished and progress
 * callbacks keyed by that queue object, and hands the queue to the active connector. The connector
 * observer methods route queue events back through those maps, and multi-step downloads start
 * their next queue from inside the previous queue's finished callback, mirroring progress into a
 * fake queue or into a shared byte list.
 */
package it.sellevan.app.instruments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.pelsavik.android.Callback;
import com.pelsavik.android.Utils;

import it.sellevan.app.MainActivity;
import it.sellevan.app.R;
import it.sellevan.app.core.BinaryFile;
import it.sellevan.app.core.GenericHeader;
import it.sellevan.app.core.IVPlant;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.ModuleData;
import it.sellevan.app.core.PayloadMeasureIdList;
import it.sellevan.app.core.PayloadNumberOfBlocks;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.events.InstrumentConnectorIntent;
import it.sellevan.app.events.InstrumentDisconnectedIntent;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.instruments.commands.AggregatedNumberOfRecordingsCommand;
import it.sellevan.app.instruments.commands.AnomalyBlockCommand;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.CommandInfo;
import it.sellevan.app.instruments.commands.CommandQueue;
import it.sellevan.app.instruments.commands.CommandQueueHolder;
import it.sellevan.app.instruments.commands.CommandSchema;
import it.sellevan.app.instruments.commands.DataBlockCommand;
import it.sellevan.app.instruments.commands.DataOfTestNumberCommand;
import it.sellevan.app.instruments.commands.DownloadRecordingFakeCommandQueue;
import it.sellevan.app.instruments.commands.FakeCommandQueue;
import it.sellevan.app.instruments.commands.HeaderOfTestNumberCommand;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.ICommandQueue;
import it.sellevan.app.instruments.commands.IRealTimeCommand;
import it.sellevan.app.instruments.commands.ImplicitHarmonicsCommand;
import it.sellevan.app.instruments.commands.InstrumentStatusCommand;
import it.sellevan.app.instruments.commands.InstrumentStatusCommandForMacrotest;
import it.sellevan.app.instruments.commands.ListOfStringsAssociatedToLevelMarkerCommand;
import it.sellevan.app.instruments.commands.NumAnomalyBlocksCommand;
import it.sellevan.app.instruments.commands.NumDataBlocksCommand;
import it.sellevan.app.instruments.commands.NumDataBlocksCommandForMacrotest;
import it.sellevan.app.instruments.commands.NumberOfInrushCommand;
import it.sellevan.app.instruments.commands.NumberOfRecordingsCommand;
import it.sellevan.app.instruments.commands.NumberOfRecordingsForMacrotestCommand;
import it.sellevan.app.instruments.commands.ProgramInstrumentCommand;
import it.sellevan.app.instruments.commands.ProgrammedHeaderCommand;
import it.sellevan.app.instruments.commands.ReadingDataForAnomaliesFakeCommand;
import it.sellevan.app.instruments.commands.RealTimeDataBlockCommand;
import it.sellevan.app.instruments.commands.RealTimeHedDatCommand;
import it.sellevan.app.instruments.commands.RecordingHeaderCommand;
import it.sellevan.app.instruments.commands.RecordingInfoCommand;
import it.sellevan.app.instruments.commands.RecordingInfoCommandForMacrotest;
import it.sellevan.app.instruments.commands.RecordingsDeleteAllCommand;
import it.sellevan.app.instruments.commands.RecordingsDeleteLastCommand;
import it.sellevan.app.instruments.commands.SetTimeCommand;
import it.sellevan.app.instruments.commands.StartRecordingCommand;
import it.sellevan.app.instruments.commands.StopRecordingCommand;
import it.sellevan.app.instruments.connectors.BaseConnector;
import it.sellevan.app.instruments.connectors.BluetoothConnector;
import it.sellevan.app.instruments.connectors.WiFiConnector;
import it.sellevan.app.utils.UrlManagerBuilder;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlvm.iphone.NSData;

/**
 * Implements both connector observer interfaces, so one object receives discovery, error and queue
 * events from either transport; the on_Connector_* queue methods serve both connectors through the
 * same callback maps.
 */
public class InstrumentConnector implements WiFiConnector.Observer,
		BluetoothConnector.Observer {

	private final static int REQUEST_ENABLE_BT = 66666;

	/**
	 * Public byte indices for data-block kinds, numbered 1 to 7 in declaration order.
	 */
	public static byte DATABLOCK_SNAPSHOT_INDEX = 1;
	public static byte DATABLOCK_VOLTAGEANOMALIES_INDEX = 2;
	public static byte DATABLOCK_INRUSH_INDEX = 3;
	public static byte DATABLOCK_SPIKES_INDEX = 4;
	public static byte DATABLOCK_REALTIME_PHASE1_INDEX = 5;
	public static byte DATABLOCK_REALTIME_PHASE2_INDEX = 6;
	public static byte DATABLOCK_REALTIME_PHASE3_INDEX = 7;
	/**
	 * Feature names passed as moduleName to commandSchemaForCommandName by the IV-curve, IV check
	 * and IV database requests below.
	 */
	public static String MODULE_IV_CURVE = "IVCURVE";
	public static String MODULE_IV_DATABASE = "IVMODULESDB";
	public static String MODULE_IV_CHECK = "IVCK";
	public static String MODULE_IV_MEASURESESSION = "IVMEASURESESSION";
	/**
	 * Command names inside those features; each must equal a "name" entry in the feature's
	 * "commands" array, or the schema lookup returns null.
	 */
	public static String COMMAND_IV_CURVE_NUM_DATASETS_IN_MEM = "getNumberOfRecordings";
	public static String COMMAND_IV_CURVE_GET_DATABLOCK = "getDataBlock";
	public static String COMMAND_IV_CURVE_GET_NUM_DATABLOCKS = "getNumberOfBlocks";
	public static String COMMAND_IV_CURVE_GET_PROGRAMMEDHEADER = "getProgrammedHeader";
	public static String COMMAND_IV_CURVE_GET_PLANTS_LIST = "getListOfPlants";
	public static String COMMAND_IV_CURVE_GET_PLANT_COMMENT = "getCommentforPlant";
	public static String COMMAND_IV_CURVE_GET_MEASURES_FOR_PLANT = "getListOfMeasuresForPlant";
	public static String COMMAND_IV_CURVE_GET_ACTUALHEADER = "getActualIVHeader";
	public static String COMMAND_IV_CURVE_SET_ACTUALHEADER = "setIVHeader";
	public static String COMMAND_IV_CURVE_GET_HEADER_AT_INDEX = "downloadIVHeaderAtIndex";
	public static String COMMAND_IV_CURVE_GET_IV_DATA = "downloadIVData";
	public static String COMMAND_IVCK_NUMBEROFIVCK_IN_PLANT = "getIVCKTestInPlanNumber";
	public static String COMMAND_IVCK_GET_BLOCK_FOR_PLANT = "getIVCKBlockForPlant";
	public static String COMMAND_IVCK_GET_HEADER_AT_INDEX = "getIVCKHeader";
	public static String COMMAND_IVCK_GET_IVCKDATA = "getIVCKData";
	public static String COMMAND_IV_DB_DOWNLOAD_NUMBER_OF_MODULES_LOADED = "numOfModulesInDB";
	public static String COMMAND_IV_DB_DOWNLOAD_MODULE_NUM = "downloadModuleNum";
	public static String COMMAND_IV_DB_UPLOAD_MODULE_NUM = "uploadModuleNum";
	public static String COMMAND_IV_DB_ERASEALL = "eraseAllModulesInDB";
	/**
	 * Labels given to the CommandQueue objects of the IV requests; the callback maps are keyed by
	 * the queue objects themselves, not by these names.
	 */
	public static String kQUEUE_IVCURVE_MEASURE = "IV_HEADERANDDATABLOCKS";
	public static String kQUEUE_IVCK_DATABLOCKS = "ivckdatablock";
	public static String kQUEUE_IVCK_MEASURE = "ivckdatameasure";
	public static String kQUEUE_NUMOFITEMS_DB = "iv_numitems_db";
	public static String kQUEUE_DOWNLOAD_DB = "iv_download_db";
	public static String kQUEUE_DELETE_DB = "iv_delete_db";
	public static String kQUEUE_UPLOAD_DB_ENTRY = "iv_upload_db";
	/**
	 * Gap in milliseconds between commands, passed to the active connector for every IV-curve, IV
	 * check and IV database queue sent through
	 * dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds.
	 */
	private static int IVCURVE_COMMANDS_DELAY = 30;
	/**
	 * Command, feature and queue names used by askMultimeterJustHeader and
	 * askMultimeterJustDataBlock.
	 */
	public static String COMMAND_GETRECORDINGHEADER = "getRecordingHeader";
	public static String MODULE_RECORDINGANALYSIS = "RECORDING_ANALYSIS";
	public static String QUEUE_MULTIMETER_JUSTHEADER = "queue_justheader";
	public static String COMMAND_GETDATABLOCK = "getDataBlock";
	public static String QUEUE_MULTIMETER_JUSTDATABLOCK = "queue_justdatablock";
	/**
	 * Capability keys published as strings for other code; nothing in this class reads them.
	 */
	public static String CAPABILITY_SHOULDPROCESSVALUES_USING_TVRATIO = "adjustValuesWithTVRatio";
	public static String CAPABILITY_TRACKSFREQUENCY = "tracksFrequency";

	/**
	 * Accumulates every payload byte of IV-curve and IVCK downloads in download order; it is
	 * shared across downloads and only replaced by clearDownloadedIVIData, so a second download
	 * without clearing appends after the first.
	 */
	ArrayList<Byte> downloadedData;
	/**
	 * Per-measure queues still to be sent in an IV-curve or IVCK download; tryToDownloadIVMeasures
	 * and tryToDownloadIVCKMeasures consume them from the front, one at a time.
	 */
	ArrayList<it.sellevan.app.instruments.commands.ICommandQueue> queuesForDownloadSequence;

	/**
	 * Activity used for resources, broadcasts and dialogs; the unlock-code path casts it to
	 * MainActivity, so that path needs a MainActivity here.
	 */
	private Activity context;
	/**
	 * Callbacks keyed by the queue object they belong to; every request registers its entries
	 * before dispatching, so a queue that finishes quickly still finds them, and
	 * on_Connector_QueueFinished removes both entries for a queue once it finishes.
	 */
	private HashMap<CommandQueue, Callback<ICommandQueue>> queueFinishedCallbacks;
	private HashMap<CommandQueue, Callback<ICommandQueue>> queueProgressCallbacks;
	/**
	 * Current instrument, non-null only after a found-callback matched the candidate; most
	 * requests read it and commandSchemaForCommandName dereferences it.
	 */
	private Instrument instrument;
	/**
	 * Instrument chosen through setInstrument but not yet confirmed by a found-callback with the
	 * same cid.
	 */
	private Instrument candidate;
	/**
	 * Flag kept only for callers through getLocked and setLocked; no logic here reads it.
	 */
	private Boolean locked;

	/**
	 * Model names from the available_intruments resource array; startSearch consults it to decide
	 * whether Bluetooth discovery runs.
	 */
	private final List<String> availableInstruments;

	private WiFiConnector wifiConnector;
	private BluetoothConnector bluetoothConnector;
	private InstrumentsHelper instrumentsHelper;
	/**
	 * Maps an instrument address to the connector that reported it, filled by both found handlers
	 * and read by setInstrument and disconnect.
	 */
	private HashMap<String, BaseConnector> connectorMap = new HashMap<>();

	/**
	 * Connector that dispatchCommandQueue and its delayed variant send through; set from
	 * connectorMap when an instrument is chosen and cleared on disconnection.
	 */
	private BaseConnector activeConnector;
	/**
	 * Handlers run on every setInstrument call and again when a found instrument matches the
	 * candidate; onInstrumentChange keeps the list free of duplicates.
	 */
	private ArrayList<Runnable> instrumentConnectedHandlers = new ArrayList<>();

	/**
	 * Builds both transports and registers this object as observer of each, so their discovery,
	 * error and queue events arrive in the methods below.
	 */
	public InstrumentConnector(Activity context) {
		downloadedData = new ArrayList<>();
		this.context = context;
		instrument = null;

		queueFinishedCallbacks = new HashMap<>();
		queueProgressCallbacks = new HashMap<>();

		// The URL manager is built from the device language and the app resources, and the same
		// helper is shared by both connectors.
		instrumentsHelper = new InstrumentsHelper(
				UrlManagerBuilder.buildFromResources(Locale.getDefault()
						.getLanguage(), context.getResources()));

		wifiConnector = new WiFiConnector(this.context, instrumentsHelper);
		wifiConnector.registerObserver(this);

		bluetoothConnector = new BluetoothConnector(this.context,
				instrumentsHelper);
		bluetoothConnector.registerObserver(this);

		String[] availableInstrumentsArray = this.context.getResources()
				.getStringArray(R.array.available_intruments);
		// Arrays.asList returns a fixed-size view backed by the resource array, which is enough
		// here because the list is only searched.
		availableInstruments = Arrays.asList(availableInstrumentsArray);

	}

	// Discovery

	private void startWiFiSearch() {
		wifiConnector.startDiscovery();
	}

	private void startBTSearch() {
		bluetoothConnector.startDiscovery();
	}

	/**
	 * Starts a fresh search: the current instrument is dropped silently first, then Wi-Fi
	 * discovery always starts and Bluetooth discovery starts only when one of the two model names
	 * checked here is in the available list.
	 */
	public void startSearch() {
		// Passing true suppresses the disconnection message, because clearing the instrument here
		// is part of starting a search rather than an unexpected loss.
		setInstrument(null, true);
		startWiFiSearch();
		if (availableInstruments.indexOf("HT9022") >= 0
				|| availableInstruments.indexOf("AK2303") >= 0) {
			startBTSearch();
		}
	}

	private void stopWiFiSearch() {
		wifiConnector.stopDiscovery();

	}

	private void stopBTSearch() {
		bluetoothConnector.stopDiscovery();
	}

	/**
	 * Stops both transports, whichever of them was running.
	 */
	public void stopSearch() {
		stopWiFiSearch();
		stopBTSearch();
	}

	public Instrument getInstrument() {
		return instrument;
	}

	/**
	 * Non-silent variant that lets the caller pick the message resource sent with the
	 * disconnection broadcast.
	 */
	public void setInstrument(Instrument instrument, int disconnectionMessageRes) {
		setInstrument(instrument, false, disconnectionMessageRes);
	}

	/**
	 * Variant that uses the default strumento_disconnesso message resource.
	 */
	public void setInstrument(Instrument instrument,
                              boolean silentDisconnection) {
		setInstrument(instrument, silentDisconnection,
				R.string.strumento_disconnesso);
	}

	/**
	 * Central state switch: the current instrument is always cleared and the handlers run first,
	 * then the argument becomes the candidate; null disconnects everything, while a non-null value
	 * selects and resets the connector that found that address.
	 */
	public void setInstrument(Instrument instrument,
			boolean silentDisconnection, int disconnectionMessageRes) {
		// Clearing before running the handlers means every handler sees getInstrument() return
		// null during this call, even when a new instrument was passed.
		this.instrument = null;
		for (Runnable handler : instrumentConnectedHandlers) {
			handler.run();
		}
		this.candidate = instrument;

		// A null argument ends the session: both connectors disconnect regardless of which one was
		// active, the disconnection broadcast carries the silent flag and message resource, and
		// activeConnector is cleared so later dispatches have no target.
		if (instrument == null) {
			// disconnected explicitly by user or some other "unexpected"
			// reason
			this.wifiConnector.disconnect();
			this.bluetoothConnector.disconnect();

			InstrumentDisconnectedIntent.sendLocalBroadcast(context,
					silentDisconnection, disconnectionMessageRes);
			this.activeConnector = null;
		} else {
			// The connector comes from the address recorded by the found handlers, so an
			// instrument has to be reported by discovery before it can be selected here.
			this.activeConnector = this.connectorMap.get(instrument
					.getAddress());

			// resetConnection runs on the thread-pool executor so the calling thread, often the UI
			// thread, does not wait for the reconnection.
			final BaseConnector connectorToReset = this.activeConnector;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					connectorToReset.resetConnection();
					return null;
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * True between choosing an instrument with setInstrument and the found-callback that confirms
	 * it by cid.
	 */
	public boolean waitingForInstrument() {
		return this.candidate != null && this.instrument == null;
	}

	public Boolean getLocked() {
		return locked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	// Public utils
	public void connect(Instrument instrument) {
		Log.e(getClass().getSimpleName(),
				String.format("Connessione strumento %s non implementata",
						instrument.getClass().getSimpleName()));
	}

	// Errors
	@Override
	public void on_Connector_AnswerError(Exception e) {
		// Looks for the first stack frame that belongs to this class, so the log shows which
		// method here and which source line raised the error; without such a frame the full
		// exception is logged instead.
		StackTraceElement cT = null;
		for (StackTraceElement t : e.getStackTrace()) {
			if (t.getClassName().equals(this.getClass().getName())) {
				cT = t;
				break;
			}
		}
		if (cT == null) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		} else {
			Log.e(getClass().getSimpleName(), String.format("%s [%d]: %s",
					cT.getMethodName(), cT.getLineNumber(), e.getMessage()));
		}

		// Output-stream-not-available errors are logged by message only; any other exception is
		// logged again with its stack trace.
		if (e instanceof BaseConnector.OutputStreamNotAvailableException) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		} else {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}

		// SocketException is a subclass of IOException, so every I/O failure drops the instrument
		// through setInstrument(null, false), which disconnects both connectors and broadcasts a
		// non-silent disconnection with the default message.
		if (e instanceof SocketException || e instanceof IOException) {
			this.setInstrument(null, false);
		}
	}

	@Override
	public void on_Connector_QueueProgress(CommandQueue commandQueue,
			Command command, int percentageProgress) {
		// Only the queue is passed on; progress callbacks read the command that just ran with
		// getLastExecutedCommand. Exceptions thrown by a callback are logged and swallowed, so one
		// failing callback does not break the connector's event delivery.
		if (queueProgressCallbacks.containsKey(commandQueue)) {
			try {
				queueProgressCallbacks.get(commandQueue).call(commandQueue);
			} catch (Exception e) {
				Log.e(this.getClass().getName(), Log.getStackTraceString(e));
			}
		}
	}

	@Override
	public void on_Connector_QueueFinished(CommandQueue q) {
		// The finally block removes both entries even when the finished callback throws, so a
		// failing callback cannot leave stale entries; the exception itself still propagates to
		// the connector.
		if (queueFinishedCallbacks.containsKey(q)) {
			try {
				queueFinishedCallbacks.get(q).call(q);
			} finally {
				queueProgressCallbacks.remove(q);
				queueFinishedCallbacks.remove(q);
			}
		}
	}

	/**
	 * Does nothing; a stopped queue's callbacks stay in both maps unless the queue also reports
	 * finished.
	 */
	@Override
	public void on_Connector_QueueStopped(CommandQueue queue) {

	}

	// WiFi Connector
	@Override
	public void on_WiFiConnector_wifiNotEnabled() {
		// Turns the connector event into a local broadcast so the UI can react; no state here
		// changes.
		InstrumentConnectorIntent.sendLocalBroadcast(this.context,
				InstrumentConnectorIntent.ErrorCode.WIFI_NOT_ENABLED);
	}

	@Override
	public void on_WiFiConnector_discoveryStarted() {
		// With both transports searching, only the first one to start broadcasts
		// DISCOVERY_STARTED, so the UI sees one start for the combined search.
		if (!bluetoothConnector.isDiscovering()) {
			InstrumentConnectorIntent.sendLocalBroadcast(this.context,
					InstrumentConnectorIntent.Status.DISCOVERY_STARTED, null);
		}
	}

	@Override
	public void on_WiFiConnector_discoveryFinished() {
		// Broadcast only when Bluetooth is not still searching, so DISCOVERY_FINISHED comes from
		// whichever transport ends last.
		if (!bluetoothConnector.isDiscovering()) {
			InstrumentConnectorIntent.sendLocalBroadcast(this.context,
					InstrumentConnectorIntent.Status.DISCOVERY_FINISHED, null);
		}
	}

	@Override
	public void on_WiFiConnector_unreachableAddress() {
		InstrumentConnectorIntent.sendLocalBroadcast(this.context,
				InstrumentConnectorIntent.ErrorCode.UNREACHABLE_ADDRESS);
	}

	@Override
	public void on_WiFiConnector_error(WiFiConnector.Observer.ERRORS error,
			String detailText) {
		// Maps Wi-Fi connector errors to broadcast error codes: instrument not found and discovery
		// timeout keep their meaning, a socket error becomes GENERIC_ERROR, and any other value is
		// ignored.
		switch (error) {
		case INSTRUMENT_NOT_FOUND:
			InstrumentConnectorIntent
					.sendLocalBroadcast(
							this.context,
							InstrumentConnectorIntent.Status.ERROR,
							null,
							InstrumentConnectorIntent.ErrorCode.INSTRUMENT_NOT_FOUND,
							detailText);
			break;
		case WIFI_DISCOVERY_TIMEOUT:
			InstrumentConnectorIntent
					.sendLocalBroadcast(
							this.context,
							InstrumentConnectorIntent.Status.ERROR,
							null,
							InstrumentConnectorIntent.ErrorCode.DISCOVERY_TIMEOUT,
							detailText);
			break;
		case SOCKET_ERROR:
			InstrumentConnectorIntent
					.sendLocalBroadcast(
							this.context,
							InstrumentConnectorIntent.Status.ERROR,
							null,
							InstrumentConnectorIntent.ErrorCode.GENERIC_ERROR,
							detailText);
			break;
		default:
			break;
		}
	}

	@Override
	public void on_WiFiConnector_instrumentFound(final Instrument instrument) {

		// An unlock code is required only when the device language is Chinese and the instrument
		// lacks the Chinese answer key, or Russian and it lacks the Russian one; every other
		// instrument is accepted at once.
		if ((Utils.deviceHasChineseLanguage() && !instrument
				.hasChineseAnswerKey())
				|| (Utils.deviceHasRussianLanguage() && !instrument
						.hasRussianAnswerKey())) {
			final MainActivity mainActivity = (MainActivity) context;
			// With no stored code for this serial number the user is asked for one; a valid entry
			// accepts the instrument, an invalid one stops both searches and shows the wrong-code
			// alert.
			if (mainActivity.readUnlockCodeFromPreferences(
					instrument.getSerialNumber()).isEmpty()) {
				final InstrumentConnector connector = this;
				mainActivity.showInsertUnlockCodeDialog(
						instrument.getSerialNumber(), new Callback<Boolean>() {
							@Override
							public void call(Boolean isValid) {
								if (isValid) {
									onWiFiConnectorInstrumentFound(instrument);
								} else {
									connector.stopSearch();
									mainActivity.showAlert(
											connector.context
													.getString(R.string.attenzione),
											connector.context
													.getString(R.string.wrong_code));
								}
							}
						});
			} else if (mainActivity.isValidUnlockCode(
					mainActivity.readUnlockCodeFromPreferences(instrument
							.getSerialNumber()),
					instrument.getSerialNumber())) {
				onWiFiConnectorInstrumentFound(instrument);
			} else {
				// A stored code that fails validation leads to the same prompt as having no code,
				// so the user can replace it.
				final InstrumentConnector connector = this;
				mainActivity.showInsertUnlockCodeDialog(
						instrument.getSerialNumber(), new Callback<Boolean>() {
							@Override
							public void call(Boolean isValid) {
								if (isValid) {
									onWiFiConnectorInstrumentFound(instrument);
								} else {
									connector.stopSearch();
									mainActivity.showAlert(
											connector.context
													.getString(R.string.attenzione),
											connector.context
													.getString(R.string.wrong_code));
								}
							}
						});
			}
		} else {
			onWiFiConnectorInstrumentFound(instrument);
		}
	}

	/**
	 * Accepts a Wi-Fi instrument: records Wi-Fi as its connector, stops Wi-Fi discovery, promotes
	 * it to current instrument if it matches the candidate, and always broadcasts FOUND.
	 */
	private void onWiFiConnectorInstrumentFound(final Instrument instrument) {

		// This entry is what setInstrument and disconnect later use to reach the instrument; an
		// address reported again overwrites its previous connector.
		this.connectorMap.put(instrument.getAddress(), this.wifiConnector);

		this.wifiConnector.stopDiscovery();

		// Matching is by cid, not by object identity, so a freshly discovered object for the
		// chosen instrument replaces the candidate and the handlers run with the new instrument
		// visible.
		if (candidate != null && instrument != null
				&& candidate.getCid().equals(instrument.getCid())) {
			this.instrument = instrument;
			candidate = null;
			for (Runnable handler : instrumentConnectedHandlers) {
				handler.run();
			}
		}

		// FOUND is broadcast for every accepted instrument, whether or not it matched the
		// candidate, so the UI can list it.
		InstrumentConnectorIntent.sendLocalBroadcast(this.context,
				InstrumentConnectorIntent.Status.FOUND, instrument);
	}

	// Bluetooth
	@Override
	public void on_BlueToothConnector_instrumentFound(
			final Instrument instrument) {

		// Same unlock-code gate as the Wi-Fi handler, differing only in routing accepted
		// instruments to the Bluetooth handler.
		if ((Utils.deviceHasChineseLanguage() && !instrument
				.hasChineseAnswerKey())
				|| (Utils.deviceHasRussianLanguage() && !instrument
						.hasRussianAnswerKey())) {
			final MainActivity mainActivity = (MainActivity) context;
			if (mainActivity.readUnlockCodeFromPreferences(
					instrument.getSerialNumber()).isEmpty()) {
				final InstrumentConnector connector = this;
				mainActivity.showInsertUnlockCodeDialog(
						instrument.getSerialNumber(), new Callback<Boolean>() {
							@Override
							public void call(Boolean isValid) {
								if (isValid) {
									onBluetoothConnectorInstrumentFound(instrument);
								} else {
									connector.stopSearch();
									mainActivity.showAlert(
											connector.context
													.getString(R.string.attenzione),
											connector.context
													.getString(R.string.wrong_code));
								}
							}
						});
			} else if (mainActivity.isValidUnlockCode(
					mainActivity.readUnlockCodeFromPreferences(instrument
							.getSerialNumber()),
					instrument.getSerialNumber())) {
				onBluetoothConnectorInstrumentFound(instrument);
			} else {
				final InstrumentConnector connector = this;
				mainActivity.showInsertUnlockCodeDialog(
						instrument.getSerialNumber(), new Callback<Boolean>() {
							@Override
							public void call(Boolean isValid) {
								if (isValid) {
									onBluetoothConnectorInstrumentFound(instrument);
								} else {
									connector.stopSearch();
									mainActivity.showAlert(
											connector.context
													.getString(R.string.attenzione),
											connector.context
													.getString(R.string.wrong_code));
								}
							}
						});
			}
		} else {
			onBluetoothConnectorInstrumentFound(instrument);
		}
	}

	/**
	 * Bluetooth twin of onWiFiConnectorInstrumentFound: records the Bluetooth connector for the
	 * address, stops Bluetooth discovery, promotes a cid match and broadcasts FOUND.
	 */
	private void onBluetoothConnectorInstrumentFound(
			final Instrument instrument) {

		this.connectorMap.put(instrument.getAddress(), this.bluetoothConnector);

		this.bluetoothConnector.stopDiscovery();

		if (candidate != null && instrument != null
				&& candidate.getCid().equals(instrument.getCid())) {
			this.instrument = instrument;
			candidate = null;
			for (Runnable handler : instrumentConnectedHandlers) {
				handler.run();
			}
		}

		InstrumentConnectorIntent.sendLocalBroadcast(this.context,
				InstrumentConnectorIntent.Status.FOUND, instrument);
	}

	/**
	 * Broadcast only when Wi-Fi is not already searching, keeping one DISCOVERY_STARTED for the
	 * combined search.
	 */
	@Override
	public void on_BlueToothConnector_discoveryStarted() {
		if (!wifiConnector.isDiscovering()) {
			InstrumentConnectorIntent.sendLocalBroadcast(this.context,
					InstrumentConnectorIntent.Status.DISCOVERY_STARTED, null);
		}
	}

	/**
	 * DISCOVERY_FINISHED is sent only when Wi-Fi discovery has also ended.
	 */
	@Override
	public void on_BlueToothConnector_discoveryFinished() {
		if (!wifiConnector.isDiscovering()) {
			InstrumentConnectorIntent.sendLocalBroadcast(this.context,
					InstrumentConnectorIntent.Status.DISCOVERY_FINISHED, null);
		}
	}

	@Override
	public void on_BlueToothConnector_bluetoothNotEnabled() {
		// Offers to turn Bluetooth on: OK enables the default adapter directly, Cancel leaves it
		// off and nothing else happens.
		new AlertDialog.Builder(context)
				.setMessage(
						this.context.getResources().getString(
								R.string.bluetooth_not_enabled))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								BluetoothAdapter bluetoothAdapter = BluetoothAdapter
										.getDefaultAdapter();
								bluetoothAdapter.enable();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	@Override
	public void on_BlueToothConnector_error(
            BluetoothConnector.Observer.ERRORS error, String detailText) {
		// Same mapping as the Wi-Fi error handler, with the Bluetooth timeout mapped to
		// DISCOVERY_TIMEOUT.
		switch (error) {
		case INSTRUMENT_NOT_FOUND:
			InstrumentConnectorIntent
					.sendLocalBroadcast(
							this.context,
							InstrumentConnectorIntent.Status.ERROR,
							null,
							InstrumentConnectorIntent.ErrorCode.INSTRUMENT_NOT_FOUND,
							detailText);
			break;
		case BT_DISCOVERY_TIMEOUT:
			InstrumentConnectorIntent
					.sendLocalBroadcast(
							this.context,
							InstrumentConnectorIntent.Status.ERROR,
							null,
							InstrumentConnectorIntent.ErrorCode.DISCOVERY_TIMEOUT,
							detailText);
			break;
		case SOCKET_ERROR:
			InstrumentConnectorIntent
					.sendLocalBroadcast(
							this.context,
							InstrumentConnectorIntent.Status.ERROR,
							null,
							InstrumentConnectorIntent.ErrorCode.GENERIC_ERROR,
							detailText);
			break;
		default:
			break;
		}
	}

	public boolean wifiSearching() {
		return this.wifiConnector.isDiscovering();
	}

	public boolean btSearching() {
		return this.bluetoothConnector.isDiscovering();
	}

	/**
	 * True while either transport is discovering.
	 */
	public boolean searching() {
		return this.wifiSearching() || this.btSearching();
	}

	/**
	 * Returns the first object in the feature's "commands" array whose "name" equals commandName,
	 * or null when the feature, the array or a matching entry is missing; it needs a current
	 * instrument because the meta-protocol comes from it.
	 */
	private JSONObject commandSchemaForCommandName(String commandName,
			String moduleName) {
		// The meta-protocol is rebuilt from the instrument on every lookup, so a builder that
		// issues several lookups repeats this work each time.
		MetaProtocol mp = instrument.buildMetaProtocol(context);
		JSONObject feature = mp.getFeature(moduleName);
		if (feature == null)
			return null;
		JSONArray commands = feature.optJSONArray("commands");
		if (commands == null)
			return null;
		JSONObject object;
		for (int i = 0; i < commands.length(); i++) {
			object = commands.optJSONObject(i);
			if (object != null) {
				String cName = object.optString("name");
				if (cName != null && cName.equals(commandName)) {
					return object;
				}
			}
		}
		object = null;
		return object;
	}

	/**
	 * Every non-delayed request ends here; it needs an active connector, which exists only after
	 * setInstrument chose an instrument whose address is in connectorMap.
	 */
	private void dispatchCommandQueue(CommandQueue q) {
		this.activeConnector.sendCommandQueue(q);
	}

	/**
	 * Asks for the instrument status and returns the queue sent, or null when there is no
	 * instrument or it is neither isPQA() nor isMacrotest().
	 */
	public CommandQueue askInstrumentStatus(
			final ICommandCallback<InstrumentStatusCommand> callback) {
		CommandQueue q = null;

		if (instrument != null && instrument.isPQA()) {
			q = new CommandQueue("getInstrumentStatus");
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					"getInstrumentStatus", "RECORDING_PROGRAMMING");
			CommandSchema schema = new CommandSchema(jsonCommand);
			InstrumentStatusCommand command = new InstrumentStatusCommand(
					schema);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					// Each queue holds one command, so the first executed command is the answer
					// handed to the caller.
					InstrumentStatusCommand command = (InstrumentStatusCommand) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});
			this.dispatchCommandQueue(q);
		} else if (instrument != null && instrument.isMacrotest()) {
			// For isMacrotest() instruments the status comes from the first-level marker list; the
			// finished callback casts the result to InstrumentStatusCommand, so
			// InstrumentStatusCommandForMacrotest has to be one for the cast to succeed.
			q = new CommandQueue("queue_firstlevelnodes");
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					"getListOfMarkerForFirstLevel", "SAFETY_TEST");
			CommandSchema schema = new CommandSchema(jsonCommand);
			InstrumentStatusCommandForMacrotest command = new InstrumentStatusCommandForMacrotest(
					schema);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					InstrumentStatusCommand command = (InstrumentStatusCommand) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});
			this.dispatchCommandQueue(q);
		}

		return q;
	}

	/**
	 * Reads the recording count. isPQA() instruments get one command without parameters; is9022()
	 * instruments get two commands sharing one schema, whose answers are folded into an
	 * AggregatedNumberOfRecordingsCommand.
	 */
	public void askNumberOfRecordings(
			final ICommandCallback<NumberOfRecordingsCommand> callback) {
		CommandQueue q = null;

		final Instrument instrument = this.getInstrument();
		if (instrument != null) {
			if (instrument.isPQA()) {
				String queueName = "getNumberOfRecordings";
				q = new CommandQueue(queueName);
				JSONObject jsonCommand = this.commandSchemaForCommandName(
						"getNumberOfRecordings", "RECORDING_ANALYSIS");
				CommandSchema schema = new CommandSchema(jsonCommand);
				NumberOfRecordingsCommand command = new NumberOfRecordingsCommand(
						schema, null);
				q.addCommand(command);
				this.queueFinishedCallbacks.put(q,
						new Callback<ICommandQueue>() {
							@Override
							public void call(ICommandQueue p) {
								NumberOfRecordingsCommand command = (NumberOfRecordingsCommand) p
										.getExecutedCommands().get(0);
								callback.call(command);
							}
						});

			} else if (instrument.is9022()) {
				String queueName = "getNumberOfRecordings";
				q = new CommandQueue(queueName);
				JSONObject jsonCommand = this.commandSchemaForCommandName(
						"getNumberOfRecordings", "RECORDING_ANALYSIS");
				CommandSchema schema = new CommandSchema(jsonCommand);
				// The two commands differ only in their single parameter byte, 0 for the
				// recordings command and 2 for the inrush command.
				ArrayList<Byte> params = new ArrayList<>();
				params.add((byte) 0);
				NumberOfRecordingsCommand commandRecording = new NumberOfRecordingsCommand(
						schema, params);
				q.addCommand(commandRecording);

				ArrayList<Byte> params1 = new ArrayList<>();
				params1.add((byte) 2);
				NumberOfInrushCommand commandInrush = new NumberOfInrushCommand(
						schema, params1);
				q.addCommand(commandInrush);

				this.queueFinishedCallbacks.put(q,
						new Callback<ICommandQueue>() {
							@Override
							public void call(ICommandQueue p) {
								// Only executed commands that are instances of
								// NumberOfRecordingsCommand are aggregated, and the first one's
								// schema is reused, so at least one of them has to be present.
								ArrayList<NumberOfRecordingsCommand> commands = new ArrayList<NumberOfRecordingsCommand>();
								for (Command command : p
										.getExecutedCommands()) {
									if (command instanceof NumberOfRecordingsCommand) {
										commands.add((NumberOfRecordingsCommand) command);
									}
								}
								AggregatedNumberOfRecordingsCommand command = new AggregatedNumberOfRecordingsCommand(
										commands.get(0).getSchema(), commands);
								callback.call(command);
							}
						});
			}
		}

		this.dispatchCommandQueue(q);
	}

	/**
	 * Two-step request: first the recording count, then one info command per recording index.
	 */
	public void askRecordingInfo(Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {

		final InstrumentConnector connector = this;
		final Callback<ICommandQueue> finishedCallbackIN = finishedCallback;
		final Callback<ICommandQueue> progressCallbackIN = progressCallback;
		this.askNumberOfRecordings(new ICommandCallback<NumberOfRecordingsCommand>() {
			@Override
			public void call(NumberOfRecordingsCommand command) {
				long numberOfRecordings = command.getNumberOfRecordings();
				// An error or a count of zero or less skips the second step: the count command is
				// wrapped in a FakeCommandQueue marked executed and passed to the finished
				// callback, so the caller gets a finished call either way; the progress callback
				// is not called on this path.
				if (command.inError() || numberOfRecordings <= 0) {
					FakeCommandQueue q = new FakeCommandQueue(
							"queue_recordinginfo");
					q.addCommand(command);
					q.setCommandExecuted(command);
					finishedCallbackIN.call(q);
				} else {
					// The index list comes from the count command, so the info request covers
					// exactly the recordings the instrument reported.
					connector.askRecordingInfo(command.getRecordIndexList(),
							finishedCallbackIN, progressCallbackIN);
				}
			}
		});
	}

	/**
	 * Sends one RecordingInfoCommand per index in list order, all sharing one schema, for isPQA()
	 * and is9022() instruments; either callback may be null and is then simply not registered.
	 */
	public void askRecordingInfo(short[] recordIndexList,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		CommandQueue q = null;

		if (instrument != null) {
			if (instrument.isPQA() || instrument.is9022()) {
				q = new CommandQueue("queue_recordinginfo");
				JSONObject jsonCommand = this.commandSchemaForCommandName(
						"getRecordingInfo", "RECORDING_ANALYSIS");
				CommandSchema schema = new CommandSchema(jsonCommand);
				for (short i : recordIndexList) {
					q.addCommand(new RecordingInfoCommand(i, schema));
				}
			}

			if (finishedCallback != null) {
				this.queueFinishedCallbacks.put(q, finishedCallback);
			}
			if (progressCallback != null) {
				this.queueProgressCallbacks.put(q, progressCallback);
			}

			this.dispatchCommandQueue(q);
		}
	}

	/**
	 * Command asking how many data blocks a recording of the given data type has; its payload
	 * later drives buildDataBlockListCommand.
	 */
	private NumDataBlocksCommand buildNumDataBlocksCommand(short recordIndex,
			it.sellevan.app.core.PayloadRecInfo.DataType dataType) {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getNumDataBlocks", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);
		NumDataBlocksCommand command = new NumDataBlocksCommand(recordIndex,
				dataType, schema);
		return command;
	}

	/**
	 * Uses the safety-test list-of-test-numbers schema but still returns a NumDataBlocksCommand,
	 * so the download code can handle both kinds through one type.
	 */
	private NumDataBlocksCommand buildNumDataBlocksCommandMacrotest(
			short recordIndex,
			it.sellevan.app.core.PayloadRecInfo.DataType dataType) {
		JSONObject jsonCommand = this
				.commandSchemaForCommandName(
						"downloadListOfTestNumberAssociatedToFirstLevelMarker",
						"SAFETY_TEST");
		CommandSchema schema = new CommandSchema(jsonCommand);
		NumDataBlocksCommand command = new NumDataBlocksCommandForMacrotest(
				recordIndex, dataType, schema);
		return command;
	}

	/**
	 * Queue with the single count command; the finished callback hands that same command, now
	 * executed, to the caller.
	 */
	private void askNumDataBlocks(NumDataBlocksCommand command,
			final ICommandCallback<NumDataBlocksCommand> callback) {
		CommandQueue q = new CommandQueue("getNumDataBlocks");
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				NumDataBlocksCommand command = (NumDataBlocksCommand) p
						.getExecutedCommands().get(0);
				callback.call(command);
			}
		});
		this.dispatchCommandQueue(q);
	}

	/**
	 * Public entry that builds the count command and sends it.
	 */
	public void askNumDataBlocks(short recordIndex,
			it.sellevan.app.core.PayloadRecInfo.DataType dataType,
			final ICommandCallback<NumDataBlocksCommand> callback) {

		this.askNumDataBlocks(
				this.buildNumDataBlocksCommand(recordIndex, dataType), callback);
	}

	private RecordingHeaderCommand buildRecordingHeaderCommand(short recordIndex) {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getRecordingHeader", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);
		RecordingHeaderCommand command = new RecordingHeaderCommand(
				recordIndex, schema);
		return command;
	}

	/**
	 * Returns the queue so a caller can keep hold of it while the header request runs.
	 */
	private CommandQueue askRecordingHeader(RecordingHeaderCommand command,
			final ICommandCallback<RecordingHeaderCommand> callback) {
		CommandQueue q = new CommandQueue("getRecordingHeader");
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				RecordingHeaderCommand command = (RecordingHeaderCommand) p
						.getExecutedCommands().get(0);
				callback.call(command);
			}
		});
		this.dispatchCommandQueue(q);
		return q;
	}

	public CommandQueue askRecordingHeader(short recordIndex,
			final ICommandCallback<RecordingHeaderCommand> callback) {
		return this.askRecordingHeader(
				this.buildRecordingHeaderCommand(recordIndex), callback);
	}

	/**
	 * Builds one DataBlockCommand per block with 1-based indices: 3 blocks give indices 1, 2 and
	 * 3, and 0 blocks give an empty list. All commands share one getDataBlock schema.
	 */
	public ArrayList<DataBlockCommand> buildDataBlockListCommand(
			short recordIndex,
			int numberOfBlocks,
			it.sellevan.app.core.PayloadRecInfo.DataType dataType,
			String dataFileExtension) {
		ArrayList<DataBlockCommand> commands = new ArrayList<>();

		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getDataBlock", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);

		for (int dataBlockIndex = 1; dataBlockIndex <= numberOfBlocks; dataBlockIndex++) {
			DataBlockCommand command = new DataBlockCommand(recordIndex,
					dataBlockIndex, dataType, dataFileExtension, schema);
			commands.add(command);
		}

		return commands;
	}

	/**
	 * Sends all block commands in one queue; the progress callback fires after each command, which
	 * is where the download code stores each block.
	 */
	private void askDataBlocks(ArrayList<DataBlockCommand> commands,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		CommandQueue q = new CommandQueue("queue_recordingdata");
		for (DataBlockCommand command : commands) {
			q.addCommand(command);
		}
		if (finishedCallback != null) {
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}
		if (progressCallback != null) {
			this.queueProgressCallbacks.put(q, progressCallback);
		}
		this.dispatchCommandQueue(q);
	}

	/**
	 * Public entry that takes recording index, block count, data type and file extension from a
	 * block-count payload.
	 */
	public void askDataBlocks(PayloadNumberOfBlocks dataBlockInfo,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		ArrayList<DataBlockCommand> commands = this.buildDataBlockListCommand(
				dataBlockInfo.getRecordingIndex(),
				dataBlockInfo.getNumberOfBlocks(),
				dataBlockInfo.getDataType(), dataBlockInfo.getDataFileExtension());
		this.askDataBlocks(commands, finishedCallback, progressCallback);
	}

	/**
	 * Built from the same getNumDataBlocks schema as the data-block count; only the command class
	 * differs.
	 */
	private NumAnomalyBlocksCommand buildNumAnomalyBlocksCommand(
			short recordIndex) {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getNumDataBlocks", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);
		NumAnomalyBlocksCommand command = new NumAnomalyBlocksCommand(
				recordIndex, schema);
		return command;
	}

	private void askNumAnomalyBlocks(NumAnomalyBlocksCommand command,
			final ICommandCallback<NumAnomalyBlocksCommand> callback) {
		CommandQueue q = new CommandQueue("queue_anomaliesnumberofblocks");
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				NumAnomalyBlocksCommand command = (NumAnomalyBlocksCommand) p
						.getExecutedCommands().get(0);
				callback.call(command);
			}
		});
		this.dispatchCommandQueue(q);
	}

	public void askNumAnomalyBlocks(short recordIndex,
			final ICommandCallback<NumAnomalyBlocksCommand> callback) {
		this.askNumAnomalyBlocks(
				this.buildNumAnomalyBlocksCommand(recordIndex), callback);
	}

	/**
	 * One AnomalyBlockCommand per block with 1-based indices, reusing the getDataBlock schema; a
	 * count of 0 yields an empty list.
	 */
	public ArrayList<AnomalyBlockCommand> buildAnomalyBlockListCommand(
			short recordIndex, int numberOfBlocks) {
		ArrayList<AnomalyBlockCommand> commands = new ArrayList<>();

		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getDataBlock", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);

		for (int anomalyBlockIndex = 1; anomalyBlockIndex <= numberOfBlocks; anomalyBlockIndex++) {
			AnomalyBlockCommand command = new AnomalyBlockCommand(recordIndex,
					anomalyBlockIndex, schema);
			commands.add(command);
		}

		return commands;
	}

	/**
	 * Anomaly-block twin of askDataBlocks, one queue for all blocks with optional callbacks.
	 */
	private void askAnomalyBlocks(ArrayList<AnomalyBlockCommand> commands,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		CommandQueue q = new CommandQueue("queue_anomaliesdata");
		for (AnomalyBlockCommand command : commands) {
			q.addCommand(command);
		}
		if (finishedCallback != null) {
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}
		if (progressCallback != null) {
			this.queueProgressCallbacks.put(q, progressCallback);
		}
		this.dispatchCommandQueue(q);
	}

	/**
	 * Releases the download's Wi-Fi lock and lets the screen turn off again.
	 */
	private static Runnable wifiUnlocker(final WifiManager.WifiLock wifiLock, final Activity context) {
		return new Runnable() {
			@Override
			public void run() {
				// The lock is released on the calling thread, while the window flag change is
				// posted to the UI thread with runOnUiThread, whatever thread runs this.
				wifiLock.release();
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						context.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				});
			}
		};
	}

	/**
	 * Downloads one safety-test recording in four chained queues: the list of measure ids, one
	 * header per id, one data block per stored header, then the marker labels. Each step's
	 * commands are mirrored into a fake queue that drives the caller's progress. A Wi-Fi lock and
	 * the keep-screen-on flag are held from the first request until the chain ends, and a stopped
	 * download ends without calling finishedCallback.
	 */
	public void startDownloadSafetyTests(
			final Activity context,
			final short recordIndex,
			final it.sellevan.app.core.PayloadRecInfo.DataType dataType,
			final Callback<DownloadRecordingFakeCommandQueue> finishedCallback,
			final Callback<DownloadRecordingFakeCommandQueue> progressCallback) {

		// A high-performance Wi-Fi lock keeps the radio fully active during the transfer; it is
		// created here but acquired only after the early stop check.
		WifiManager.WifiLock wifiLock = ((WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"HT-WIFI-LOCK");

		// The fake queue never goes to a connector; it aggregates every real command of the chain
		// so progress covers the whole download, and it collects the header and data bytes by
		// measure index.
		final DownloadRecordingFakeCommandQueue fakeQueue = new DownloadRecordingFakeCommandQueue(
				context, "download_recording_macrotest_queue",
				dataType.getCategory());

		// If the new fake queue already reports stopped, nothing is sent and nothing is acquired.
		if (fakeQueue.isStopped()) {
			return;
		}

		final NumDataBlocksCommand numDataBlocksCommand = this
				.buildNumDataBlocksCommandMacrotest(recordIndex, dataType);
		fakeQueue.addCommand(numDataBlocksCommand);
		// Progress is reported once with only the first command queued, before any request is
		// sent.
		progressCallback.call(fakeQueue);

		wifiLock.acquire();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				context.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		// Shared release action, so every exit path further down lets go of the lock and the
		// screen flag the same way.
		final Runnable unlockWifi = wifiUnlocker(wifiLock, context);

		final InstrumentConnector connector = this;

		this.askNumDataBlocks(numDataBlocksCommand,
				new ICommandCallback<NumDataBlocksCommand>() {
					@Override
					public void call(NumDataBlocksCommand command) {

						fakeQueue.moveToExecutedCommands(command);
						progressCallback.call(fakeQueue);

						// A failed id-list request still calls finishedCallback, while a stop
						// releases the lock and returns without it.
						if (command.inError()) {
							unlockWifi.run();
							finishedCallback.call(fakeQueue);
							return;
						} else if (fakeQueue.isStopped()) {
							unlockWifi.run();
							return;
						}

						// For safety tests the count command's payload is a list of measure ids,
						// one header command per id.
						PayloadMeasureIdList commandPayload = (PayloadMeasureIdList) command
								.getPayload();

						final ArrayList<HeaderOfTestNumberCommand> headerListCommands = connector
								.buildHeaderOfTestNumberListCommand(recordIndex,
										commandPayload.getMeasureIds());

						for (HeaderOfTestNumberCommand headerListCommand : headerListCommands) {
							fakeQueue.addCommand(headerListCommand);
						}
						progressCallback.call(fakeQueue);

						connector
								.askHeaderOfTestNumberList(
										headerListCommands,
										new Callback<ICommandQueue>() {
											@Override
											public void call(
													ICommandQueue realQueue) {
												// After all headers ran, the fake queue's
												// bookkeeping is advanced by one more command before
												// the stop check.
												fakeQueue
														.moveToExecutedCommands(fakeQueue
																.readNextCommand());

												if (fakeQueue.isStopped()) {
													unlockWifi.run();
													return;
												}

												// A null header map ends the download successfully;
												// otherwise its keys are the measure ids whose data
												// is requested next, so ids whose header failed get
												// no data command.
												HashMap<Short, File> headersFile = fakeQueue
														.getMacrotestHeaderFiles();
												if (headersFile == null) {
													unlockWifi.run();
													finishedCallback
															.call(fakeQueue);
													return;
												}
												// Keys come out in HashMap iteration order, which
												// need not match the order the headers arrived.
												ArrayList<Short> measureIds = new ArrayList<Short>();
												for (Short measureIdx : headersFile
														.keySet()) {
													measureIds.add(measureIdx);
												}

												final ArrayList<DataOfTestNumberCommand> dataListCommands = connector
														.buildDataOfTestNumberListCommand(
																recordIndex,
																measureIds);

												for (DataOfTestNumberCommand dataListCommand : dataListCommands) {
													fakeQueue
															.addCommand(dataListCommand);
												}
												progressCallback
														.call(fakeQueue);

												connector
														.askDataOfTestNumberList(
																dataListCommands,
																new Callback<ICommandQueue>() {
																	@Override
																	public void call(
																			ICommandQueue p) {
																		// Same advance and stop check as after the headers,
																		// then a null data map ends the download.
																		fakeQueue
																				.moveToExecutedCommands(fakeQueue
																						.readNextCommand());
																		if (fakeQueue
																				.isStopped()) {
																			unlockWifi
																					.run();
																			return;
																		}
																		HashMap<Short, File> dataFiles = fakeQueue
																				.getMacrotestDataFiles();
																		if (dataFiles == null) {
																			unlockWifi
																					.run();
																			finishedCallback
																					.call(fakeQueue);
																			return;
																		}

																		// The marker-label request is the last step; its
																		// payload is stored on the fake queue before
																		// finishedCallback runs.
																		final ListOfStringsAssociatedToLevelMarkerCommand stringsCommand = connector
																				.buildListOfStringsAssociatedToLevelMarkerCommandMacrotest();
																		fakeQueue
																				.addCommand(stringsCommand);
																		progressCallback
																				.call(fakeQueue);

																		connector
																				.askListOfStringsAssociatedToLevelMarker(
																						stringsCommand,
																						new ICommandCallback<ListOfStringsAssociatedToLevelMarkerCommand>() {
																							@Override
																							public void call(
																									ListOfStringsAssociatedToLevelMarkerCommand p) {
																								fakeQueue
																										.setMacrotestMarkerLabels(p
																												.getPayload());
																								fakeQueue
																										.moveToExecutedCommands(p);
																								unlockWifi
																										.run();
																								finishedCallback
																										.call(fakeQueue);
																							}
																						});
																	}
																},
																new Callback<ICommandQueue>() {
																	@Override
																	public void call(
																			ICommandQueue p) {
																		// Runs after each data command: a successful payload
																		// is stored under its measure index and then freed,
																		// so large payloads are not kept twice, and every
																		// command, failed or not, counts toward progress.
																		Command executedCommand = p
																				.getLastExecutedCommand();
																		if (executedCommand instanceof DataOfTestNumberCommand
																				&& !executedCommand
																						.inError()) {
																			DataOfTestNumberCommand dataOfTestNumberCommand = (DataOfTestNumberCommand) executedCommand;
																			fakeQueue
																					.setMacrotestDataDataBytes(
																							dataOfTestNumberCommand
																									.getMeasureIndex(),
																							dataOfTestNumberCommand
																									.getPayload());
																			dataOfTestNumberCommand
																					.freePayloadRX();
																		}
																		fakeQueue
																				.moveToExecutedCommands(executedCommand);
																		progressCallback
																				.call(fakeQueue);
																		if (fakeQueue
																				.isStopped()) {
																			// A stop requested through the fake queue is passed
																			// on to the real queue here, between commands.
																			p.stopQueue();
																		}
																	}
																});
											}
										}, new Callback<ICommandQueue>() {
											@Override
											public void call(ICommandQueue p) {
												// Header counterpart of the data progress callback:
												// store the header bytes by measure index, free the
												// command's payload, advance progress, and stop the
												// real queue if the fake one was stopped.
												Command executedCommand = p
														.getLastExecutedCommand();
												if (executedCommand instanceof HeaderOfTestNumberCommand
														&& !executedCommand
																.inError()) {
													HeaderOfTestNumberCommand headerOfTestNumberCommand = (HeaderOfTestNumberCommand) executedCommand;
													fakeQueue
															.setMacrotestHeaderDataBytes(
																	headerOfTestNumberCommand
																			.getMeasureIndex(),
																	headerOfTestNumberCommand
																			.getPayload());
													headerOfTestNumberCommand
															.freePayloadRX();
												}
												fakeQueue
														.moveToExecutedCommands(executedCommand);
												progressCallback
														.call(fakeQueue);
												if (fakeQueue.isStopped()) {
													p.stopQueue();
												}
											}
										});
					}
				});

	}

	/**
	 * One-command queue for the marker labels, answered through the typed callback.
	 */
	private void askListOfStringsAssociatedToLevelMarker(
			ListOfStringsAssociatedToLevelMarkerCommand command,
			final ICommandCallback<ListOfStringsAssociatedToLevelMarkerCommand> callback) {
		CommandQueue q = new CommandQueue("queue_measurename");
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				ListOfStringsAssociatedToLevelMarkerCommand command = (ListOfStringsAssociatedToLevelMarkerCommand) p
						.getExecutedCommands().get(0);
				callback.call(command);
			}
		});
		this.dispatchCommandQueue(q);
	}

	private ListOfStringsAssociatedToLevelMarkerCommand buildListOfStringsAssociatedToLevelMarkerCommandMacrotest() {
		JSONObject jsonCommand = this
				.commandSchemaForCommandName(
						"downloadListOfStringsAssociatedToLevelMarker",
						"SAFETY_TEST");
		CommandSchema schema = new CommandSchema(jsonCommand);
		ListOfStringsAssociatedToLevelMarkerCommand command = new ListOfStringsAssociatedToLevelMarkerCommand(
				schema);
		return command;
	}

	/**
	 * Sends all header commands in one queue; either callback may be null and is then skipped.
	 */
	private void askHeaderOfTestNumberList(
			ArrayList<HeaderOfTestNumberCommand> headerListCommands,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		CommandQueue q = new CommandQueue("queue_headerlist");
		for (HeaderOfTestNumberCommand command : headerListCommands) {
			q.addCommand(command);
		}
		if (finishedCallback != null) {
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}
		if (progressCallback != null) {
			this.queueProgressCallbacks.put(q, progressCallback);
		}
		this.dispatchCommandQueue(q);
	}

	/**
	 * Same pattern for the data commands; the parameter name is reused from the header variant but
	 * holds data commands.
	 */
	private void askDataOfTestNumberList(
			ArrayList<DataOfTestNumberCommand> headerListCommands,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		CommandQueue q = new CommandQueue("queue_datalist");
		for (DataOfTestNumberCommand command : headerListCommands) {
			q.addCommand(command);
		}
		if (finishedCallback != null) {
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}
		if (progressCallback != null) {
			this.queueProgressCallbacks.put(q, progressCallback);
		}
		this.dispatchCommandQueue(q);
	}

	/**
	 * Requests the header of the most recent test: a negative recording index selects the single
	 * command built with -1 for both indices.
	 */
	private ArrayList<HeaderOfTestNumberCommand> buildLastHeaderOfTestNumberCommand() {
		return this.buildHeaderOfTestNumberListCommand((short) -1,
				new short[] {});
	}

	private ArrayList<HeaderOfTestNumberCommand> buildHeaderOfTestNumberListCommand(
			short recordingIndex, short[] measureIds) {
		ArrayList<HeaderOfTestNumberCommand> commands = new ArrayList<HeaderOfTestNumberCommand>();

		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"downloadHeaderOfTestNumber", "SAFETY_TEST");
		CommandSchema schema = new CommandSchema(jsonCommand);

		HeaderOfTestNumberCommand command;
		// Any negative recording index produces exactly one command with measure id -1 and ignores
		// measureIds; otherwise there is one command per id, and an empty id array gives an empty
		// list.
		if (recordingIndex < 0) {
			command = new HeaderOfTestNumberCommand(recordingIndex, (short) -1,
					schema);
			commands.add(command);
		} else {
			for (short measureId : measureIds) {
				command = new HeaderOfTestNumberCommand(recordingIndex,
						measureId, schema);
				commands.add(command);
			}
		}

		return commands;
	}

	/**
	 * Unboxes the list into a short array for the array overload; a null element would throw
	 * during unboxing.
	 */
	private ArrayList<DataOfTestNumberCommand> buildDataOfTestNumberListCommand(
			short recordingIndex, ArrayList<Short> measureIds) {
		short[] shorts = new short[measureIds.size()];
		for (int i = 0; i < measureIds.size(); i++) {
			shorts[i] = measureIds.get(i);
		}
		return this.buildDataOfTestNumberListCommand(recordingIndex, shorts);
	}

	/**
	 * One DataOfTestNumberCommand per measure id, all sharing the downloaddataoftestnumber schema.
	 */
	private ArrayList<DataOfTestNumberCommand> buildDataOfTestNumberListCommand(
			short recordingIndex, short[] measureIds) {
		ArrayList<DataOfTestNumberCommand> commands = new ArrayList<DataOfTestNumberCommand>();

		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"downloaddataoftestnumber", "SAFETY_TEST");
		CommandSchema schema = new CommandSchema(jsonCommand);

		DataOfTestNumberCommand command;
		for (short measureId : measureIds) {
			command = new DataOfTestNumberCommand(recordingIndex, measureId,
					schema);
			commands.add(command);

		}

		return commands;
	}

	/**
	 * Downloads a recording in up to five chained steps: block count, header, data blocks,
	 * anomaly-block count and anomaly blocks. The last two run only when the parsed header reports
	 * at least one anomaly. Every real command is mirrored into the fake queue for progress; the
	 * Wi-Fi lock and keep-screen-on flag are held until the chain ends, and a stop ends it without
	 * calling finishedCallback.
	 */
	public void startDownloadRecording(
			final Activity context,
			final short recordIndex,
			final it.sellevan.app.core.PayloadRecInfo.DataType dataType,
			final Callback<DownloadRecordingFakeCommandQueue> finishedCallback,
			final Callback<DownloadRecordingFakeCommandQueue> progressCallback) {

		WifiManager.WifiLock wifiLock = ((WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"HT-WIFI-LOCK");

		// The fake queue receives the header bytes and writes data and anomaly blocks as they
		// arrive; its category comes from the data type.
		final DownloadRecordingFakeCommandQueue fakeQueue = new DownloadRecordingFakeCommandQueue(
				context, "downloa_drecording_queue", dataType.getCategory());

		if (fakeQueue.isStopped()) {
			return;
		}

		final NumDataBlocksCommand numDataBlocksCommand = this
				.buildNumDataBlocksCommand(recordIndex, dataType);
		fakeQueue.addCommand(numDataBlocksCommand);
		progressCallback.call(fakeQueue);

		wifiLock.acquire();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				context.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		final Runnable unlockWifi = wifiUnlocker(wifiLock, context);

		final InstrumentConnector connector = this;

		this.askNumDataBlocks(numDataBlocksCommand,
				new ICommandCallback<NumDataBlocksCommand>() {
					@Override
					public void call(NumDataBlocksCommand command) {

						fakeQueue.moveToExecutedCommands(command);
						progressCallback.call(fakeQueue);

						// On a failed block count the lock and flag are released inline and
						// finishedCallback still runs, so the caller can inspect the error.
						if (command.inError()) {
							wifiLock.release();
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									context.getWindow()
											.clearFlags(
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								}
							});
							finishedCallback.call(fakeQueue);
							return;
						} else if (fakeQueue.isStopped()) {
							unlockWifi.run();
							return;
						}

						// The block-count payload supplies recording index, block count, data type
						// and file extension for every later step, so those steps use the
						// instrument's answer rather than the recordIndex argument.
						final PayloadNumberOfBlocks dataBlockInfo = (PayloadNumberOfBlocks) command
								.getPayload();

						final RecordingHeaderCommand recordingHeaderCommand = connector
								.buildRecordingHeaderCommand(dataBlockInfo
										.getRecordingIndex());

						fakeQueue.addCommand(recordingHeaderCommand);
						progressCallback.call(fakeQueue);

						connector
								.askRecordingHeader(
										recordingHeaderCommand,
										new ICommandCallback<RecordingHeaderCommand>() {
											@Override
											public void call(
													RecordingHeaderCommand command) {

												// The header bytes are stored before the error
												// check, so the fake queue holds whatever payload
												// arrived even when the command failed.
												fakeQueue.setHeaderDataBytes(command
														.getPayloadRX());
												fakeQueue
														.moveToExecutedCommands(command);
												progressCallback
														.call(fakeQueue);

												if (command.inError()) {
													wifiLock.release();
													context.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															context.getWindow()
																	.clearFlags(
																			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
														}
													});
													finishedCallback
															.call(fakeQueue);
													return;
												} else if (fakeQueue
														.isStopped()) {
													unlockWifi.run();
													return;
												}

												// One command per block, numbered from 1 as in
												// buildDataBlockListCommand, all added to the fake
												// queue before dispatch so progress knows the total.
												ArrayList<DataBlockCommand> dataBlockCommands = connector
														.buildDataBlockListCommand(
																dataBlockInfo
																		.getRecordingIndex(),
																dataBlockInfo
																		.getNumberOfBlocks(),
																dataBlockInfo
																		.getDataType(),
																dataBlockInfo
																		.getDataFileExtension());

												for (DataBlockCommand dataBlockCommand : dataBlockCommands) {
													fakeQueue
															.addCommand(dataBlockCommand);
												}
												progressCallback
														.call(fakeQueue);

												connector
														.askDataBlocks(
																dataBlockCommands,
																new Callback<ICommandQueue>() {
																	@Override
																	public void call(
																			ICommandQueue realQueue) {

																		fakeQueue
																				.moveToExecutedCommands(fakeQueue
																						.readNextCommand());
																		// Placeholder command that represents header parsing
																		// and the anomaly check in the progress shown to the
																		// user.
																		ReadingDataForAnomaliesFakeCommand readingDataForAnomaliesFakeCommand = new ReadingDataForAnomaliesFakeCommand();
																		fakeQueue
																				.addCommand(readingDataForAnomaliesFakeCommand);
																		progressCallback
																				.call(fakeQueue);
																		// Data-block writing is closed before
																		// getDataFileBytes is read, so the bytes include
																		// every stored block.
																		fakeQueue
																				.closeDataBlocksBytes();

																		if (fakeQueue
																				.isStopped()) {
																			unlockWifi.run();
																			return;
																		}
																		byte[] bytes = fakeQueue
																				.getDataFileBytes();
																		// No data bytes means there is nothing to parse, so
																		// the download finishes here without the anomaly
																		// steps.
																		if (bytes.length == 0) {
																			wifiLock.release();
																			context.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					context.getWindow()
																							.clearFlags(
																									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
																				}
																			});
																			finishedCallback
																					.call(fakeQueue);
																			return;
																		}

																		Instrument instrument = connector
																				.getInstrument();
																		// The header payload, the data bytes and the
																		// category string are combined so ModuleConfigurator
																		// can parse the header; the header payload is freed
																		// only after this object has been built from it.
																		ModuleData md = new ModuleData(
																				instrument
																						.buildMetaProtocol(context),
																				recordingHeaderCommand
																						.getPayload(),
																				NSData.dataWithBytes(bytes),
																				null,
																				dataType.getCategory()
																						.toString());
																		recordingHeaderCommand
																				.freePayloadRX();

																		GenericHeader header = null;
																		// RECORDING and UNKNOWN use the recording parser and
																		// SNAPSHOT the snapshot parser; any other type
																		// leaves the header null, and a JSON error is only
																		// logged, which also leaves it null.
																		switch (dataType) {
																		case RECORDING:
																			try {
																				header = ModuleConfigurator.parseHeaderRecording(md);
																			} catch (JSONException e) {
																				Log.e(getClass()
																						.getName(),
																						Log.getStackTraceString(e));
																			}
																			break;
																		case SNAPSHOT:
																			try {
																				header = ModuleConfigurator.parseHeaderSnapshot(md);
																			} catch (JSONException e) {
																				Log.e(getClass()
																						.getName(),
																						Log.getStackTraceString(e));
																			}
																			break;
																		case UNKNOWN:
																			try {
																				header = ModuleConfigurator.parseHeaderRecording(md);
																			} catch (JSONException e) {
																				Log.e(getClass()
																						.getName(),
																						Log.getStackTraceString(e));
																			}
																			break;
																		default:
																			break;
																		}

																		fakeQueue
																				.moveToExecutedCommands(readingDataForAnomaliesFakeCommand);
																		progressCallback
																				.call(fakeQueue);

																		// Each 250 ms pause blocks the thread delivering
																		// this callback and ignores interruption; a download
																		// that goes through every anomaly step waits four
																		// times, one second in total.
																		try {
																			Thread.sleep(250);
																		} catch (InterruptedException e) {
																		}

																		int anomaliesOccurred = 0;
																		if (header != null) {
																			anomaliesOccurred = header
																					.getNumAnomaliesOccurred();
																		}

																		// A null header counts as zero anomalies, so an
																		// unparsed header also ends the download
																		// successfully here.
																		if (anomaliesOccurred <= 0) {
																			wifiLock.release();
																			context.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					context.getWindow()
																							.clearFlags(
																									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
																				}
																			});
																			finishedCallback
																					.call(fakeQueue);
																			return;
																		} else if (fakeQueue
																				.isStopped()) {
																			unlockWifi.run();
																			return;
																		}

																		// The anomaly-block count uses the recording index
																		// from the block-count payload, like the data-block
																		// steps.
																		NumAnomalyBlocksCommand numAnomalyBlocksCommand = connector
																				.buildNumAnomalyBlocksCommand(dataBlockInfo
																						.getRecordingIndex());
																		fakeQueue
																				.addCommand(numAnomalyBlocksCommand);
																		progressCallback
																				.call(fakeQueue);

																		try {
																			Thread.sleep(250);
																		} catch (InterruptedException e) {
																		}

																		connector
																				.askNumAnomalyBlocks(
																						numAnomalyBlocksCommand,
																						new ICommandCallback<NumAnomalyBlocksCommand>() {
																							@Override
																							public void call(
																									NumAnomalyBlocksCommand command) {
																								fakeQueue
																										.moveToExecutedCommands(command);
																								progressCallback
																										.call(fakeQueue);
																								if (fakeQueue
																										.isStopped()) {
																									unlockWifi.run();
																									return;
																								}

																								try {
																									Thread.sleep(250);
																								} catch (InterruptedException e) {
																								}

																								// The stop check runs before the error check, so a
																								// stopped download returns without calling
																								// finishedCallback even if this command failed.
																								if (command
																										.inError()) {
																									wifiLock.release();
																									context.runOnUiThread(new Runnable() {
																										@Override
																										public void run() {
																											context.getWindow()
																													.clearFlags(
																															WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
																										}
																									});
																									finishedCallback
																											.call(fakeQueue);
																								} else {
																									PayloadNumberOfBlocks payload = command
																											.getPayload();

																									// Block numbers 1 to N come from the anomaly count
																									// payload; a count of 0 gives an empty list and
																									// queue.
																									ArrayList<AnomalyBlockCommand> anomalyBlockCommands = connector
																											.buildAnomalyBlockListCommand(
																													dataBlockInfo
																															.getRecordingIndex(),
																													payload.getNumberOfBlocks());

																									for (AnomalyBlockCommand anomalyBlockCommand : anomalyBlockCommands) {
																										fakeQueue
																												.addCommand(anomalyBlockCommand);
																									}
																									progressCallback
																											.call(fakeQueue);

																									connector
																											.askAnomalyBlocks(
																													anomalyBlockCommands,
																													new Callback<ICommandQueue>() {
																														@Override
																														public void call(
																																ICommandQueue p) {

																															// Anomaly-block writing is closed only after the
																															// last block, then the lock and flag are released
																															// and finishedCallback receives the fake queue.
																															fakeQueue
																																	.moveToExecutedCommands(fakeQueue
																																			.readNextCommand());
																															progressCallback
																																	.call(fakeQueue);

																															try {
																																Thread.sleep(250);
																															} catch (InterruptedException e) {
																															}

																															fakeQueue
																																	.closeAnomalyBlocksBytes();
																															wifiLock.release();
																															context.runOnUiThread(new Runnable() {
																																@Override
																																public void run() {
																																	context.getWindow()
																																			.clearFlags(
																																					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
																																}
																															});
																															finishedCallback
																																	.call(fakeQueue);
																														}
																													},
																													new Callback<ICommandQueue>() {
																														@Override
																														public void call(
																																ICommandQueue p) {
																															// Stores each successful anomaly block, frees its
																															// payload, advances progress and passes a stop on to
																															// the real queue.
																															Command executedCommand = p
																																	.getLastExecutedCommand();
																															if (executedCommand instanceof AnomalyBlockCommand
																																	&& !executedCommand
																																			.inError()) {
																																NSData payload = ((AnomalyBlockCommand) executedCommand)
																																		.getPayload();
																																fakeQueue
																																		.writeAnomalyBlocksBytes(payload
																																				.getBytes());
																																executedCommand
																																		.freePayloadRX();
																															}
																															fakeQueue
																																	.moveToExecutedCommands(executedCommand);
																															progressCallback
																																	.call(fakeQueue);
																															if (fakeQueue
																																	.isStopped()) {
																																p.stopQueue();
																															}
																														}
																													});
																								}
																							}
																						});
																	}
																},
																new Callback<ICommandQueue>() {
																	@Override
																	public void call(
																			ICommandQueue p) {
																		// Each successful data block is written with its
																		// file extension and then freed, keeping memory use
																		// near one block at a time.
																		Command executedCommand = p
																				.getLastExecutedCommand();
																		if (executedCommand instanceof DataBlockCommand
																				&& !executedCommand
																						.inError()) {
																			DataBlockCommand dbc = (DataBlockCommand) executedCommand;
																			NSData payload = dbc
																					.getPayload();
																			fakeQueue
																					.writeDataBlocksBytes(
																							payload.getBytes(),
																							dbc.getDataFileExtension());
																			executedCommand
																					.freePayloadRX();
																		}

																		fakeQueue
																				.moveToExecutedCommands(executedCommand);
																		progressCallback
																				.call(fakeQueue);
																		if (fakeQueue
																				.isStopped()) {
																			p.stopQueue();
																		}
																	}
																});
											}
										});
					}
				});
	}

	/**
	 * Command that reads the header currently programmed on the instrument; programInstrument
	 * patches its bytes and sends them back.
	 */
	private ProgrammedHeaderCommand buildProgrammedHeaderCommand() {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getProgrammedHeader", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);
		ProgrammedHeaderCommand command = new ProgrammedHeaderCommand(schema);
		return command;
	}

	/**
	 * One-command queue whose executed command is handed to the typed callback.
	 */
	private void askProgrammedHeader(ProgrammedHeaderCommand command,
			final ICommandCallback<ProgrammedHeaderCommand> callback) {
		CommandQueue q = new CommandQueue("getProgrammedHeader");
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				ProgrammedHeaderCommand command = (ProgrammedHeaderCommand) p
						.getExecutedCommands().get(0);
				callback.call(command);
			}
		});
		this.dispatchCommandQueue(q);
	}

	public void askProgrammedHeader(
			final ICommandCallback<ProgrammedHeaderCommand> callback) {
		this.askProgrammedHeader(this.buildProgrammedHeaderCommand(), callback);
	}

	/**
	 * Real-time values reuse the getDataBlock schema, with the phase index selecting which phase
	 * is returned.
	 */
	private RealTimeDataBlockCommand buildRealTimeDataBlockCommand(
			RealTimeDataBlockCommand.PhaseIndex forPhase) {

		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getDataBlock", "RECORDING_ANALYSIS");
		CommandSchema schema = new CommandSchema(jsonCommand);
		RealTimeDataBlockCommand command = new RealTimeDataBlockCommand(
				forPhase, schema);
		return command;
	}

	/**
	 * Returns null when the meta-protocol has no getStoredHarmonics command, which the multimeter
	 * code treats as having no harmonics to fetch.
	 */
	private ImplicitHarmonicsCommand buildImplicitHarmonicsCommand(
			it.sellevan.app.core.Phase sysType) {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"getStoredHarmonics", "RECORDING_ANALYSIS");

		if (jsonCommand == null) {
			return null;
		}

		CommandSchema schema = new CommandSchema(jsonCommand);
		ImplicitHarmonicsCommand command = new ImplicitHarmonicsCommand(sysType,
				schema);
		return command;
	}

	/**
	 * Reads real-time values for phase 1, then, depending on the system type that answer reports,
	 * reads phases 2 and 3 and optionally stored harmonics, merging everything into the phase-1
	 * command before calling back. The callback is reached exactly once on each path, including
	 * errors.
	 */
	private CommandQueueHolder askMultimeterData(
			final boolean hasImplicitHarmonicsCalculation,
			final RealTimeDataBlockCommand command,
			final ICommandCallback<IRealTimeCommand> callback) {

		CommandQueue queueMultimeter = new CommandQueue("queue_multimeter");
		// The holder starts with the first queue and is pointed at each follow-up queue before it
		// is sent, so a caller keeping the returned holder always reaches the queue currently
		// running.
		final CommandQueueHolder qHolder = new CommandQueueHolder(
				queueMultimeter);

		queueMultimeter.addCommand(command);

		final InstrumentConnector connector = this;

		this.queueFinishedCallbacks.put(queueMultimeter,
				new Callback<ICommandQueue>() {
					@Override
					public void call(final ICommandQueue pQueueMultimeter) {
						final RealTimeDataBlockCommand realTimeDataBlockCommand = (RealTimeDataBlockCommand) pQueueMultimeter
								.getExecutedCommands().get(0);
						// A failed phase-1 read is returned as it is, without any follow-up
						// queues.
						if (realTimeDataBlockCommand.inError()) {
							callback.call(realTimeDataBlockCommand);
							return;
						}
						final it.sellevan.app.core.Phase sysType = realTimeDataBlockCommand
								.getSysType();
						// The number of phases is derived from the system type reported by phase
						// 1, so the instrument's answer, not the caller, decides how many phases
						// are read.
						Integer numberOfPhases = it.sellevan.app.core.Utils
								.numberOfPhasesForElectricalSystemType(sysType);

						// With one phase the result is complete, unless implicit harmonics were
						// requested; those are fetched only for PHASE_1ph or PHASE_3ph systems
						// whose meta-protocol has the harmonics command.
						if (numberOfPhases.intValue() == 1) {
							if (!hasImplicitHarmonicsCalculation) {
								callback.call(realTimeDataBlockCommand);
							} else {
								if (sysType == it.sellevan.app.core.Phase.PHASE_1ph
										|| sysType == it.sellevan.app.core.Phase.PHASE_3ph) {
									ImplicitHarmonicsCommand implicitHarmonicsCommand = connector
											.buildImplicitHarmonicsCommand(sysType);
									if (implicitHarmonicsCommand != null) {
										CommandQueue queueImplicitHarm = new CommandQueue(
												"queue_implicitharm");
										qHolder.setQueue(queueImplicitHarm);
										queueImplicitHarm
												.addCommand(implicitHarmonicsCommand);
										connector.queueFinishedCallbacks.put(
												queueImplicitHarm,
												new Callback<ICommandQueue>() {
													@Override
													public void call(
															ICommandQueue pQueueImplicitHarm) {
														ImplicitHarmonicsCommand implicitHarmonicsCommand = (ImplicitHarmonicsCommand) pQueueImplicitHarm
																.getExecutedCommands()
																.get(0);
														// A failed harmonics read leaves the phase-1 result
														// without a harmonics dump but still returns it
														// without an error flag.
														if (!implicitHarmonicsCommand
																.inError()) {
															realTimeDataBlockCommand
																	.setHarmonicsDump(implicitHarmonicsCommand
																			.getPayloadRX());
														}
														callback.call(realTimeDataBlockCommand);
													}
												});
										connector
												.dispatchCommandQueue(queueImplicitHarm);
									} else {
										callback.call(realTimeDataBlockCommand);
									}
								} else {
									callback.call(realTimeDataBlockCommand);
								}
							}
						} else if (numberOfPhases.intValue() == 3) {
							// Phases 2 and 3 go in one queue with commands built the same way as
							// phase 1, only the phase index differs.
							final CommandQueue queueMultimeterForOtherPhases = new CommandQueue(
									"queue_multimeter");
							qHolder.setQueue(queueMultimeterForOtherPhases);
							queueMultimeterForOtherPhases
									.addCommand(connector
											.buildRealTimeDataBlockCommand(RealTimeDataBlockCommand.PhaseIndex.PHASE2));
							queueMultimeterForOtherPhases
									.addCommand(connector
											.buildRealTimeDataBlockCommand(RealTimeDataBlockCommand.PhaseIndex.PHASE3));

							connector.queueProgressCallbacks.put(
									queueMultimeterForOtherPhases,
									new Callback<ICommandQueue>() {
										@Override
										public void call(
												ICommandQueue pQueueMultimeter) {
											RealTimeDataBlockCommand c = (RealTimeDataBlockCommand) pQueueMultimeter
													.getLastExecutedCommand();
											// Each further phase must report the same system type
											// as phase 1; a mismatch flags the whole result as a
											// runtime error, otherwise its dump is appended to the
											// phase-1 command in the order the queue runs.
											if (c.getSysType() != sysType) {
												realTimeDataBlockCommand
														.setRuntimeError(true);
											} else {
												realTimeDataBlockCommand
														.addDump(c.getDump());
											}

										}
									});
							connector.queueFinishedCallbacks.put(
									queueMultimeterForOtherPhases,
									new Callback<ICommandQueue>() {
										@Override
										public void call(
												ICommandQueue pQueueMultimeter) {
											// After phases 2 and 3 the same harmonics decision as
											// in the one-phase case applies.
											if (!hasImplicitHarmonicsCalculation) {
												callback.call(realTimeDataBlockCommand);
											} else {
												if (sysType == it.sellevan.app.core.Phase.PHASE_1ph
														|| sysType == it.sellevan.app.core.Phase.PHASE_3ph) {
													ImplicitHarmonicsCommand implicitHarmonicsCommand = connector
															.buildImplicitHarmonicsCommand(sysType);
													if (implicitHarmonicsCommand != null) {
														CommandQueue q = new CommandQueue(
																"queue_implicitharm");
														qHolder.setQueue(q);
														q.addCommand(implicitHarmonicsCommand);
														// In this path a failed harmonics read is also
														// flagged as a runtime error on the result, unlike
														// the one-phase path.
														connector.queueProgressCallbacks
																.put(q,
																		new Callback<ICommandQueue>() {
																			@Override
																			public void call(
																					ICommandQueue p) {
																				ImplicitHarmonicsCommand c = (ImplicitHarmonicsCommand) p
																						.getLastExecutedCommand();
																				if (c.inError()) {
																					realTimeDataBlockCommand
																							.setRuntimeError(true);
																				}
																			}
																		});
														connector.queueFinishedCallbacks
																.put(q,
																		new Callback<ICommandQueue>() {
																			@Override
																			public void call(
																					ICommandQueue p) {
																				ImplicitHarmonicsCommand implicitHarmonicsCommand = (ImplicitHarmonicsCommand) p
																						.getExecutedCommands()
																						.get(0);
																				if (!implicitHarmonicsCommand
																						.inError()) {
																					realTimeDataBlockCommand
																							.setHarmonicsDump(implicitHarmonicsCommand
																									.getPayloadRX());
																				}
																				callback.call(realTimeDataBlockCommand);
																			}
																		});
														connector
																.dispatchCommandQueue(q);
													} else {
														callback.call(realTimeDataBlockCommand);
													}
												} else {
													callback.call(realTimeDataBlockCommand);
												}
											}

										}
									});

							connector
									.dispatchCommandQueue(queueMultimeterForOtherPhases);
						} else {
							// A phase count other than 1 or 3 is reported as a runtime error on
							// the phase-1 result.
							realTimeDataBlockCommand.setRuntimeError(true);
							callback.call(realTimeDataBlockCommand);
						}
					}
				});

		// The finished callback is registered before this dispatch, so even an immediate answer is
		// routed correctly.
		this.dispatchCommandQueue(queueMultimeter);

		return qHolder;
	}

	/**
	 * Chooses between the phase-by-phase real-time read and the header-plus-data-blocks read;
	 * either way the returned holder follows the queue currently running.
	 */
	public CommandQueueHolder askMultimeterData(boolean hasDatFile,
			boolean hasImplicitHarmonicsCalculation,
			ICommandCallback<IRealTimeCommand> callback) {
		CommandQueueHolder holder;
		if (!hasDatFile) {
			RealTimeDataBlockCommand realTimeDataBlockCommand = this
					.buildRealTimeDataBlockCommand(RealTimeDataBlockCommand.PhaseIndex.PHASE1);
			// Resending is disabled on the phase-1 command exactly when implicit harmonics are
			// requested.
			realTimeDataBlockCommand
					.setResendCommandDisabled(hasImplicitHarmonicsCalculation);
			holder = this.askMultimeterData(hasImplicitHarmonicsCalculation,
					realTimeDataBlockCommand, callback);
		} else {
			holder = this.askMultimeterHedAndDat(callback);
		}
		return holder;
	}

	/**
	 * Reads the snapshot at recording index 0 as one header and all its data blocks, gathering the
	 * raw bytes into a RealTimeHedDatCommand that the callback receives once the queue finishes.
	 */
	private CommandQueueHolder askMultimeterHedAndDat(
			final ICommandCallback<IRealTimeCommand> callback) {

		final InstrumentConnector connector = this;
		final RealTimeHedDatCommand realTimeHedDatCommand = new RealTimeHedDatCommand();

		CommandQueue queueMultimeter = new CommandQueue("queue_multimeter");
		final CommandQueueHolder qHolder = new CommandQueueHolder(
				queueMultimeter);

		// The block count is requested for recording 0 with the SNAPSHOT type, and its payload
		// supplies the block count and file extension for the data commands.
		it.sellevan.app.core.PayloadRecInfo.DataType dataType = it.sellevan.app.core.PayloadRecInfo.DataType.SNAPSHOT;
		final NumDataBlocksCommand numDataBlocksCommand = this
				.buildNumDataBlocksCommand((short) 0, dataType);
		queueMultimeter.addCommand(numDataBlocksCommand);

		this.queueFinishedCallbacks.put(queueMultimeter,
				new Callback<ICommandQueue>() {
					@Override
					public void call(ICommandQueue q) {
						final NumDataBlocksCommand numDataBlocksCommand = (NumDataBlocksCommand) q
								.getLastExecutedCommand();
						// A failed count is returned as a runtime error, with the busy flag copied
						// from the count command so the caller can tell a busy instrument from
						// another failure.
						if (numDataBlocksCommand.inError()) {
							realTimeHedDatCommand.setRuntimeError(true);
							realTimeHedDatCommand
									.setRuntimeBusy(numDataBlocksCommand
											.isBusy());
							callback.call(realTimeHedDatCommand);
							return;
						}

						final PayloadNumberOfBlocks dataBlockInfo = (PayloadNumberOfBlocks) numDataBlocksCommand
								.getPayload();

						// Header and blocks share one queue: with 3 blocks it holds 4 commands,
						// and the progress callback runs after each one.
						CommandQueue hedDatQueue = new CommandQueue(
								"queue_hed_dat");
						qHolder.setQueue(hedDatQueue);

						RecordingHeaderCommand recordingHeaderCommand = connector
								.buildRecordingHeaderCommand((short) 0);
						hedDatQueue.addCommand(recordingHeaderCommand);

						ArrayList<DataBlockCommand> dataBlockCommands = connector
								.buildDataBlockListCommand((short) 0,
										dataBlockInfo.getNumberOfBlocks(),
										dataBlockInfo.getDataType(),
										dataBlockInfo.getDataFileExtension());
						for (DataBlockCommand dataBlockCommand : dataBlockCommands) {
							hedDatQueue.addCommand(dataBlockCommand);
						}

						connector.queueFinishedCallbacks.put(hedDatQueue,
								new Callback<ICommandQueue>() {
									@Override
									public void call(ICommandQueue q) {
										callback.call(realTimeHedDatCommand);
									}
								});

						// Any failed command flags the result as an error and copies its busy
						// flag; the header payload becomes the header dump and each block payload
						// is appended to the data dump in execution order.
						connector.queueProgressCallbacks.put(hedDatQueue,
								new Callback<ICommandQueue>() {
									@Override
									public void call(ICommandQueue q) {
										Command command = q
												.getLastExecutedCommand();
										if (command.inError()) {
											realTimeHedDatCommand
													.setRuntimeError(true);
											realTimeHedDatCommand
													.setRuntimeBusy(command
															.isBusy());
										}
										if (command instanceof RecordingHeaderCommand) {
											RecordingHeaderCommand c = (RecordingHeaderCommand) command;
											realTimeHedDatCommand
													.setHedDump(c.getPayload()
															.getBytes());
										} else if (command instanceof DataBlockCommand) {
											DataBlockCommand c = (DataBlockCommand) command;
											realTimeHedDatCommand.addDatDump(c
													.getPayload().getBytes());
										}
									}
								});

						connector.dispatchCommandQueue(hedDatQueue);

					}
				});

		this.dispatchCommandQueue(queueMultimeter);

		return qHolder;
	}

	/**
	 * Sets the instrument clock from the phone's local calendar with eight parameter bytes: year
	 * minus 2000, month, day, hour, minute, second and two zero bytes.
	 */
	public void sendCurrentTime(final ICommandCallback<SetTimeCommand> callback) {
		CommandQueue q = new CommandQueue("queue_programtime");
		JSONObject jsonCommand = this.commandSchemaForCommandName("setTime",
				"STANDARD");
		CommandSchema schema = new CommandSchema(jsonCommand);
		ArrayList<Byte> params = new ArrayList<Byte>();
		Calendar cal = Calendar.getInstance();
		params.add((byte) (cal.get(Calendar.YEAR) - 2000 + 0));
		// Calendar.MONTH is zero-based, so adding 1 sends months as 1 to 12.
		params.add((byte) (cal.get(Calendar.MONTH) + 1 + 0));
		params.add((byte) (cal.get(Calendar.DAY_OF_MONTH) + 0));
		params.add((byte) (cal.get(Calendar.HOUR_OF_DAY) + 0));
		params.add((byte) (cal.get(Calendar.MINUTE) + 0));
		params.add((byte) (cal.get(Calendar.SECOND) + 0));
		params.add((byte) 0);
		params.add((byte) 0);
		SetTimeCommand command = new SetTimeCommand(schema, params);
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				SetTimeCommand command = (SetTimeCommand) p
						.getExecutedCommands().get(0);
				callback.call(command);
			}
		});
		this.dispatchCommandQueue(q);
	}

	/**
	 * Programs a recording by reading the instrument's programmed header, patching selected byte
	 * offsets from values and writing the header back. Bytes not patched here keep the
	 * instrument's own values. When programming succeeds and the start is not manual, recording is
	 * started automatically afterwards.
	 */
	public void programInstrument(
			final ProgrammingValues values,
			final ICommandCallback<ProgramInstrumentCommand> callback)
			throws DataFormatException {

		// A scheduled start after a scheduled stop is rejected at once with DataFormatException,
		// before anything is sent; if either end is manual the dates are not compared.
		if (!values.isManualStart()
				&& !values.isManualEnd()
				&& values.getStartOfRecording().after(
						values.getStopOfRecording())) {
			throw new DataFormatException();
		}

		final InstrumentConnector connector = this;
		ICommandCallback<ProgrammedHeaderCommand> callback2 = new ICommandCallback<ProgrammedHeaderCommand>() {
			@Override
			public void call(ProgrammedHeaderCommand p) {
				// A failed read or a header too short for the highest offset written is reported
				// as an empty ProgramInstrumentCommand, and nothing is written to the instrument.
				if (p.inError()) {
					callback.call(new ProgramInstrumentCommand());
				} else {
					byte[] recHeader = p.getPayloadRX();
					// the header is written up to index 189
					if (recHeader == null || recHeader.length < 190) {
						callback.call(new ProgramInstrumentCommand());
						return;
					}
					// System type goes in the low four bits and clamp type in the high four:
					// system type 3 with clamp type 2 gives 3 + 2 × 0x10 = 0x23.
					recHeader[50] = new Integer(
							values.getSystemType().toInt().intValue()
									+ (values.getClampsType().toInt() * 0x10))
							.byteValue();
					// Two-byte values use shortToByteArray, and its first byte always goes to the
					// lower offset, here 52 then 53.
					byte[] tvRatio = it.sellevan.app.core.Utils
							.shortToByteArray(values.getTVRatio().shortValue());
					recHeader[52] = tvRatio[0];
					recHeader[53] = tvRatio[1];
					byte[] clampFullScale = it.sellevan.app.core.Utils
							.shortToByteArray(values.getClampFullScale()
									.shortValue());
					recHeader[54] = clampFullScale[0];
					recHeader[55] = clampFullScale[1];
					// A manual start writes 100 followed by four zeros in place of the start time
					// fields.
					if (values.isManualStart()) {
						recHeader[61] = new Integer(100).byteValue();
						recHeader[62] = 0;
						recHeader[63] = 0;
						recHeader[64] = 0;
						recHeader[65] = 0;
					} else {
						// A scheduled start is written as year minus 2000, month 1 to 12, day,
						// hour and minute in bytes 61 to 65, using the phone's local calendar.
						Date startOfRecording = values.getStartOfRecording();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(startOfRecording);
						recHeader[61] = new Integer(calendar
								.get(Calendar.YEAR) - 2000).byteValue();
						recHeader[62] = new Integer(calendar
								.get(Calendar.MONTH) + 1).byteValue();
						recHeader[63] = new Integer(calendar
								.get(Calendar.DAY_OF_MONTH)).byteValue();
						recHeader[64] = new Integer(calendar
								.get(Calendar.HOUR_OF_DAY)).byteValue();
						recHeader[65] = new Integer(calendar
								.get(Calendar.MINUTE)).byteValue();
					}
					// Stop time uses bytes 66 to 70 with the same rules as the start time.
					if (values.isManualEnd()) {
						recHeader[66] = new Integer(100).byteValue();
						recHeader[67] = 0;
						recHeader[68] = 0;
						recHeader[69] = 0;
						recHeader[70] = 0;
					} else {
						Date stopOfRecording = values.getStopOfRecording();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(stopOfRecording);
						recHeader[66] = new Integer(calendar.get(Calendar.YEAR) - 2000).byteValue();
						recHeader[67] = new Integer(calendar.get(Calendar.MONTH) + 1).byteValue();
						recHeader[68] = new Integer(calendar.get(Calendar.DAY_OF_MONTH)).byteValue();
						recHeader[69] = new Integer(calendar.get(Calendar.HOUR_OF_DAY)).byteValue();
						recHeader[70] = new Integer(calendar.get(Calendar.MINUTE)).byteValue();
					}

					byte[] integrationPeriod = it.sellevan.app.core.Utils
							.shortToByteArray(values.getIntegrationPeriod()
									.shortValue());
					recHeader[75] = integrationPeriod[0];
					recHeader[76] = integrationPeriod[1];

					// With anomalies enabled the flag is 1 and the nominal, minimum and maximum
					// voltages are written; with it disabled only the flag is cleared, and bytes
					// 136 to 139 keep their previous values.
					if (values.isAnomaliesEnabled()) {
						recHeader[77] = 1;
						byte[] nominalV = it.sellevan.app.core.Utils
								.shortToByteArray(values.getNominalV()
										.shortValue());
						recHeader[136] = nominalV[0];
						recHeader[137] = nominalV[1];
						recHeader[138] = values.getMinV().byteValue();
						recHeader[139] = values.getMaxV().byteValue();
					} else {
						recHeader[77] = 0;
					}

					// Masking with 0xff keeps only the low eight bits of the additional byte.
					recHeader[185] = (byte) (values
							.getAdditionalByteForNewElectricalSystems() & 0xff);
					recHeader[187] = values.getNeutralClampsType().toInt()
							.byteValue();

					byte[] neutralClampFullScale = it.sellevan.app.core.Utils
							.shortToByteArray(values.getNeutralClampFullScale()
									.shortValue());
					recHeader[188] = neutralClampFullScale[0];
					recHeader[189] = neutralClampFullScale[1];

					// The patched array is sent whole in a new queue; the same array object read
					// from the instrument is modified in place.
					ProgramInstrumentCommand command = connector
							.buildProgramInstrumentCommand(recHeader);
					final CommandQueue q = new CommandQueue(
							"queue_programrecording");
					q.addCommand(command);
					connector.queueFinishedCallbacks.put(q,
							new Callback<ICommandQueue>() {
								@Override
								public void call(ICommandQueue p) {
									ProgramInstrumentCommand command = (ProgramInstrumentCommand) p
											.getExecutedCommands().get(0);
									// The caller hears the programming result before any start
									// command is sent; the outcome of the automatic start is only
									// logged.
									callback.call(command);
									if (!command.inError()
											&& !values.isManualStart()) {
										connector
												.startRecording(new Callback<StartRecordingCommand>() {
													@Override
													public void call(
															StartRecordingCommand p) {
														if (p.inError()) {
															Log.e(connector
																	.getClass()
																	.getSimpleName(),
																	"There was error on start recording");
														} else {
															Log.i(connector
																	.getClass()
																	.getSimpleName(),
																	"Recording successfully started");
														}
													}
												});
									}
								}
							});
					connector.dispatchCommandQueue(q);
				}
			}
		};

		this.askProgrammedHeader(callback2);
	}

	/**
	 * Sends the start command through the manageRemoteRecording schema and returns the executed
	 * command to the caller.
	 */
	public void startRecording(final Callback<StartRecordingCommand> callback) {
		StartRecordingCommand startRecordingCommand = this
				.buildStartRecordingCommand();
		CommandQueue q = new CommandQueue("queue_startrecording");
		q.addCommand(startRecordingCommand);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				StartRecordingCommand c = (StartRecordingCommand) p
						.getExecutedCommands().get(0);
				callback.call(c);
			}
		});
		this.dispatchCommandQueue(q);
	}

	/**
	 * Start and stop share the manageRemoteRecording schema; only the command class differs.
	 */
	private StartRecordingCommand buildStartRecordingCommand() {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"manageRemoteRecording", "RECORDING_PROGRAMMING");
		CommandSchema schema = new CommandSchema(jsonCommand);
		StartRecordingCommand command = new StartRecordingCommand(schema);
		return command;
	}

	private ProgramInstrumentCommand buildProgramInstrumentCommand(byte[] header) {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"setProgramRecording", "RECORDING_PROGRAMMING");
		CommandSchema schema = new CommandSchema(jsonCommand);
		ProgramInstrumentCommand command = new ProgramInstrumentCommand(schema,
				header);
		return command;
	}

	/**
	 * Stop counterpart of startRecording, one command per queue.
	 */
	public void stopRecording(final Callback<StopRecordingCommand> callback) {
		StopRecordingCommand command = this.buildStopRecordingCommand();
		CommandQueue q = new CommandQueue("queue_stoprecord");
		q.addCommand(command);
		this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue p) {
				StopRecordingCommand c = (StopRecordingCommand) p
						.getExecutedCommands().get(0);
				callback.call(c);
			}
		});
		this.dispatchCommandQueue(q);
	}

	private StopRecordingCommand buildStopRecordingCommand() {
		JSONObject jsonCommand = this.commandSchemaForCommandName(
				"manageRemoteRecording", "RECORDING_PROGRAMMING");
		CommandSchema schema = new CommandSchema(jsonCommand);
		StopRecordingCommand command = new StopRecordingCommand(schema);
		return command;
	}

	/**
	 * Downloads the most recent safety test: one header request with index -1, then one data
	 * request per stored header, using the record index that header reports. It uses the same
	 * Wi-Fi lock, keep-screen-on flag and fake-queue progress as the other downloads.
	 */
	public void startDownloadLastMeasureMacrotest(
			final Activity context,
			final Callback<DownloadRecordingFakeCommandQueue> finishedCallback,
			final Callback<DownloadRecordingFakeCommandQueue> progressCallback) {

		WifiManager.WifiLock wifiLock = ((WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
						"HT-WIFI-LOCK");

		final DownloadRecordingFakeCommandQueue fakeQueue = new DownloadRecordingFakeCommandQueue(
				context, "download_last_measure_macrotest",
				CloudItem.Category.recording);

		if (fakeQueue.isStopped()) {
			return;
		}

		// The list holds exactly one command because buildLastHeaderOfTestNumberCommand passes a
		// negative recording index.
		final ArrayList<HeaderOfTestNumberCommand> headerOfTestNumberCommands = this
				.buildLastHeaderOfTestNumberCommand();
		for (HeaderOfTestNumberCommand headerOfTestNumberCommand : headerOfTestNumberCommands) {
			fakeQueue.addCommand(headerOfTestNumberCommand);
		}
		progressCallback.call(fakeQueue);

		wifiLock.acquire();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				context.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		final Runnable unlockWifi = wifiUnlocker(wifiLock, context);

		final InstrumentConnector connector = this;

		connector.askHeaderOfTestNumberList(headerOfTestNumberCommands,
				new Callback<ICommandQueue>() {
					@Override
					public void call(ICommandQueue p) {

						// The header is taken from the fake queue, where the progress callback has
						// already moved it into the executed commands, so that callback must have
						// run for this cast to see the header.
						HeaderOfTestNumberCommand command = (HeaderOfTestNumberCommand) fakeQueue
								.getLastExecutedCommand();

						fakeQueue.moveToExecutedCommands(command);

						if (fakeQueue.isStopped()) {
							unlockWifi.run();
							return;
						}

						HashMap<Short, File> headersFile = fakeQueue
								.getMacrotestHeaderFiles();
						if (headersFile == null) {
							unlockWifi.run();
							finishedCallback.call(fakeQueue);
							return;
						}
						ArrayList<Short> measureIds = new ArrayList<Short>();
						for (Short measureIdx : headersFile.keySet()) {
							measureIds.add(measureIdx);
						}

						// The record index comes from the downloaded header, because the request
						// itself asked only for the latest test.
						final ArrayList<DataOfTestNumberCommand> dataListCommands = connector
								.buildDataOfTestNumberListCommand(
										command.getRecordIndex(), measureIds);

						for (DataOfTestNumberCommand dataListCommand : dataListCommands) {
							fakeQueue.addCommand(dataListCommand);
						}
						progressCallback.call(fakeQueue);

						connector.askDataOfTestNumberList(dataListCommands,
								new Callback<ICommandQueue>() {
									@Override
									public void call(ICommandQueue p) {
										// Unlike the other downloads this final step has no stop
										// check: the lock is released and finishedCallback runs
										// once the data queue finishes.
										fakeQueue
												.moveToExecutedCommands(fakeQueue
														.readNextCommand());
										unlockWifi.run();
										finishedCallback.call(fakeQueue);
									}
								}, new Callback<ICommandQueue>() {
									@Override
									public void call(ICommandQueue p) {
										Command executedCommand = p
												.getLastExecutedCommand();
										if (executedCommand instanceof DataOfTestNumberCommand
												&& !executedCommand.inError()) {
											DataOfTestNumberCommand dataOfTestNumberCommand = (DataOfTestNumberCommand) executedCommand;
											fakeQueue
													.setMacrotestDataDataBytes(
															dataOfTestNumberCommand
																	.getMeasureIndex(),
															dataOfTestNumberCommand
																	.getPayload());
											dataOfTestNumberCommand
													.freePayloadRX();
										}
										fakeQueue
												.moveToExecutedCommands(executedCommand);
										progressCallback.call(fakeQueue);
										if (fakeQueue.isStopped()) {
											p.stopQueue();
										}
									}
								});
					}
				}, new Callback<ICommandQueue>() {
					@Override
					public void call(ICommandQueue p) {
						// Same per-header handling as in startDownloadSafetyTests: store the bytes
						// by measure index, free the payload, count progress and pass a stop on to
						// the real queue.
						Command executedCommand = p.getLastExecutedCommand();
						if (executedCommand instanceof HeaderOfTestNumberCommand
								&& !executedCommand.inError()) {
							HeaderOfTestNumberCommand headerOfTestNumberCommand = (HeaderOfTestNumberCommand) executedCommand;
							fakeQueue.setMacrotestHeaderDataBytes(
									headerOfTestNumberCommand.getMeasureIndex(),
									headerOfTestNumberCommand.getPayload());
							headerOfTestNumberCommand.freePayloadRX();
						}
						fakeQueue.moveToExecutedCommands(executedCommand);
						progressCallback.call(fakeQueue);
						if (fakeQueue.isStopped()) {
							p.stopQueue();
						}
					}
				});

	}

	/**
	 * Requests instrument info for isPQA() or isMacrotest() instruments and returns the queue
	 * sent, or null when no request was made.
	 */
	public CommandQueue askCommandInfo(
			final ICommandCallback<CommandInfo> callback) {
		CommandQueue q = null;

		final Instrument instrument = this.getInstrument();
		if (instrument != null
				&& (instrument.isPQA() || instrument.isMacrotest())) {
			String queueName = "getInstrumentInfo";
			q = new CommandQueue(queueName);

			CommandInfo command = new CommandInfo();
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					CommandInfo command = (CommandInfo) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});
			this.dispatchCommandQueue(q);
		}

		return q;

	}

	/**
	 * Disconnects only the connector that reported this address; a null instrument, a null address
	 * or an address never found is ignored.
	 */
	public void disconnect(Instrument instrument) {

		if (instrument == null || instrument.getAddress() == null) {
			return;
		}

		BaseConnector connector = this.connectorMap
				.get(instrument.getAddress());

		if (connector != null) {
			connector.disconnect();
		}

	}

	/**
	 * Adds a handler once; the same Runnable registered again is ignored, and null is ignored.
	 */
	public void onInstrumentChange(Runnable instrumentConnectedHandler) {
		if (instrumentConnectedHandler != null &&
				!this.instrumentConnectedHandlers.contains(instrumentConnectedHandler)) {
			this.instrumentConnectedHandlers.add(instrumentConnectedHandler);
		}
	}

	/**
	 * Removes a previously registered handler; unknown or null handlers are ignored.
	 */
	public void unInstrumentChange(Runnable instrumentConnectedHandler) {
		if (instrumentConnectedHandler != null &&
				this.instrumentConnectedHandlers.contains(instrumentConnectedHandler)) {
			this.instrumentConnectedHandlers.remove(instrumentConnectedHandler);
		}
	}

	/**
	 * Deletes the last recording through the deleteRemoteRecording schema, which it shares with
	 * askDeleteAllRecording; only the command class differs.
	 */
	public void askDeleteLastRecording(
			final ICommandCallback<RecordingsDeleteLastCommand> callback) {
		CommandQueue q = null;

		final Instrument instrument = this.getInstrument();
		if (instrument != null) {
			q = new CommandQueue("queue_deleterecording");
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					"deleteRemoteRecording", "RECORDING_PROGRAMMING");
			CommandSchema schema = new CommandSchema(jsonCommand);
			RecordingsDeleteLastCommand command = new RecordingsDeleteLastCommand(
					schema);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					RecordingsDeleteLastCommand command = (RecordingsDeleteLastCommand) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});
		}

		this.dispatchCommandQueue(q);
	}

	/**
	 * Deletes all recordings with the same schema as askDeleteLastRecording.
	 */
	public void askDeleteAllRecording(
			final ICommandCallback<RecordingsDeleteAllCommand> callback) {
		CommandQueue q = null;

		final Instrument instrument = this.getInstrument();
		if (instrument != null) {
			q = new CommandQueue("queue_deleterecording");
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					"deleteRemoteRecording", "RECORDING_PROGRAMMING");
			CommandSchema schema = new CommandSchema(jsonCommand);
			RecordingsDeleteAllCommand command = new RecordingsDeleteAllCommand(
					schema);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					RecordingsDeleteAllCommand command = (RecordingsDeleteAllCommand) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});
		}

		this.dispatchCommandQueue(q);
	}

	/**
	 * Requests the plant list for isSolar() instruments as a single generic Command without
	 * parameters; the caller decodes the payload in its finished callback.
	 */
	public void getIVPlantsList(Callback<ICommandQueue> finishedCallback) {

		final Instrument instrument = this.getInstrument();
		CommandQueue q = null;
		if (instrument != null && instrument.isSolar()) {
			q = new CommandQueue(COMMAND_IV_CURVE_GET_PLANTS_LIST);
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					COMMAND_IV_CURVE_GET_PLANTS_LIST, MODULE_IV_CURVE);
			CommandSchema schema = new CommandSchema(jsonCommand);
			Command command = new Command(schema, null);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}

		this.dispatchCommandQueue(q);
	}

	/**
	 * Downloads IV curves in two phases: first the list of measures stored for the plant, then one
	 * queue per measure sent one after another. initProgressCallback receives the full list of
	 * queues before the first one is sent; updateProgressCallback runs once per finished queue,
	 * and finishedCallback receives the shared downloadedData list.
	 */
	public void startDownloadIVCurve(
			IVPlant plant,
			final Callback<ArrayList<ICommandQueue>> initProgressCallback,
			final Callback<Boolean> updateProgressCallback,
			final Callback<ArrayList<Byte>> finishedCallback) {
		final InstrumentConnector connector = this;
		Callback<ICommandQueue> getMeasuresForPlantFinishedCallback = new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue queue) {
				Log.e(connector.getClass().getSimpleName(),
						"Start getting IVHeader and IVData");
				JSONObject jsonCommandSchemaForHeader = connector
						.commandSchemaForCommandName(
								COMMAND_IV_CURVE_GET_HEADER_AT_INDEX,
								MODULE_IV_CURVE);
				CommandSchema commandSchemaForHeader = new CommandSchema(
						jsonCommandSchemaForHeader);
				JSONObject jsonCommandSchemaForIVData = connector
						.commandSchemaForCommandName(
								COMMAND_IV_CURVE_GET_IV_DATA, MODULE_IV_CURVE);
				CommandSchema commandSchemaForIVData = new CommandSchema(
						jsonCommandSchemaForIVData);

				// A new pending list replaces any earlier one, while downloadedData is left as it
				// is.
				connector.queuesForDownloadSequence = new ArrayList<>();
				ArrayList<Command> commands = new ArrayList<>(
						queue.getExecutedCommands());
				// Each non-zero byte of the first command's payload is a measure number: a payload
				// of 3, 0, 7 yields two queues, for measures 3 and 7, with six commands each.
				for (byte i : commands.get(0).getPayloadRX()) {
					if (i != 0) {
						CommandQueue measureQueue = new CommandQueue(
								kQUEUE_IVCURVE_MEASURE);

						ArrayList<Byte> paramsForHeader = new ArrayList<>();
						paramsForHeader.add((byte) (i & 0xff));
						Command commandHeader = new Command(
								commandSchemaForHeader, paramsForHeader);

						ArrayList<Byte> paramsForIVData1 = new ArrayList<>();
						paramsForIVData1.add((byte) (i & 0xff));
						// The header command and five data commands differ only in their second
						// parameter byte, 0x30 to 0x34, and run in that order, which is the order
						// their payloads are appended.
						paramsForIVData1.add((byte) 0x30);
						Command commandIVData1 = new Command(
								commandSchemaForIVData, paramsForIVData1);

						ArrayList<Byte> paramsForIVData2 = new ArrayList<>();
						paramsForIVData2.add((byte) (i & 0xff));
						paramsForIVData2.add((byte) 0x31);
						Command commandIVData2 = new Command(
								commandSchemaForIVData, paramsForIVData2);

						ArrayList<Byte> paramsForIVData3 = new ArrayList<>();
						paramsForIVData3.add((byte) (i & 0xff));
						paramsForIVData3.add((byte) 0x32);
						Command commandIVData3 = new Command(
								commandSchemaForIVData, paramsForIVData3);

						ArrayList<Byte> paramsForIVData4 = new ArrayList<>();
						paramsForIVData4.add((byte) (i & 0xff));
						paramsForIVData4.add((byte) 0x33);
						Command commandIVData4 = new Command(
								commandSchemaForIVData, paramsForIVData4);

						ArrayList<Byte> paramsForIVData5 = new ArrayList<>();
						paramsForIVData5.add((byte) (i & 0xff));
						paramsForIVData5.add((byte) 0x34);
						Command commandIVData5 = new Command(
								commandSchemaForIVData, paramsForIVData5);

						measureQueue.addCommand(commandHeader);
						measureQueue.addCommand(commandIVData1);
						measureQueue.addCommand(commandIVData2);
						measureQueue.addCommand(commandIVData3);
						measureQueue.addCommand(commandIVData4);
						measureQueue.addCommand(commandIVData5);

						connector.queuesForDownloadSequence.add(measureQueue);
					}
				}
				// With no measures no callback is called at all, neither progress nor finished.
				if (connector.queuesForDownloadSequence.size() > 0) {
					initProgressCallback
							.call(connector.queuesForDownloadSequence);
					connector.tryToDownloadIVMeasures(updateProgressCallback,
							finishedCallback);
				}
			}
		};
		this.getMeasuresForPlant(plant, getMeasuresForPlantFinishedCallback);
	}

	/**
	 * Queue with one command whose only parameter is the low eight bits of the plant cardinality:
	 * a cardinality of 300 sends 300 & 0xff = 44.
	 */
	private void getMeasuresForPlant(IVPlant plant,
			Callback<ICommandQueue> finishedCallback) {

		final Instrument instrument = this.getInstrument();
		CommandQueue q = null;
		if (instrument != null && instrument.isSolar()) {
			Log.e(this.getClass().getSimpleName(),
					"Start getting list of measures for Plant "
							+ plant.getCardinality());
			q = new CommandQueue(COMMAND_IV_CURVE_GET_MEASURES_FOR_PLANT);
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					COMMAND_IV_CURVE_GET_MEASURES_FOR_PLANT, MODULE_IV_CURVE);
			CommandSchema schema = new CommandSchema(jsonCommand);
			ArrayList<Byte> params = new ArrayList<>();
			params.add((byte) (plant.getCardinality() & 0xff));
			Command command = new Command(schema, params);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}

		this.dispatchCommandQueue(q);
	}

	/**
	 * Sends the next pending measure queue with the IV command delay; its finished callback calls
	 * this method again until the list is empty, so measure queues never overlap.
	 */
	private void tryToDownloadIVMeasures(
			final Callback<Boolean> updateProgressCallback,
			final Callback<ArrayList<Byte>> finishedCallback) {
		// Taking the head keeps the measure order from the payload; this requires at least one
		// pending queue, which the callers check before the first call.
		CommandQueue queue = (CommandQueue) this.queuesForDownloadSequence.remove(0);
		Callback<ICommandQueue> getQueueForDownloadingIVCurveFinishedCallback = this
				.getQueueForDownloadingIVCurveFinishedCallback(
						updateProgressCallback, finishedCallback);
		this.queueFinishedCallbacks.put(queue,
				getQueueForDownloadingIVCurveFinishedCallback);
		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(
				queue, IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Builds the finished callback for one measure queue; it reads the queue's six executed
	 * commands by position and appends their payloads in that order.
	 */
	private Callback<ICommandQueue> getQueueForDownloadingIVCurveFinishedCallback(
			final Callback<Boolean> updateProgressCallback,
			final Callback<ArrayList<Byte>> finishedCallback) {
		final InstrumentConnector connector = this;
		Callback<ICommandQueue> getQueueForDownloadingIVCurveFinishedCallback = new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue queue) {
				Log.e(connector.getClass().getSimpleName(),
						"A queue for downloading IVHeader and IVData has finished. "
								+ connector.queuesForDownloadSequence.size()
								+ " left");
				// Progress is reported before the payloads are appended.
				updateProgressCallback.call(true);
				ArrayList<Command> commands = new ArrayList<>(
						queue.getExecutedCommands());
				byte[] payload0 = commands.get(0).getPayloadRX();
				byte[] payload1 = commands.get(1).getPayloadRX();
				byte[] payload2 = commands.get(2).getPayloadRX();
				byte[] payload3 = commands.get(3).getPayloadRX();
				byte[] payload4 = commands.get(4).getPayloadRX();
				byte[] payload5 = commands.get(5).getPayloadRX();
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload0)));
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload1)));
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload2)));
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload3)));
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload4)));
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload5)));
				// Either sends the next measure queue or, when none is left, passes downloadedData
				// itself to finishedCallback, not a copy.
				if (connector.queuesForDownloadSequence.size() > 0) {
					connector.tryToDownloadIVMeasures(updateProgressCallback,
							finishedCallback);
				} else {
					finishedCallback.call(connector.downloadedData);
				}
			}
		};
		return getQueueForDownloadingIVCurveFinishedCallback;
	}

	/**
	 * Delayed counterpart of dispatchCommandQueue, used by every IV request; it also needs an
	 * active connector.
	 */
	private void dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(
			CommandQueue q, int ms) {
		this.activeConnector.sendCommandQueueWithDelayBetweenCommandsInMilliseconds(q, ms);
	}

	/**
	 * Replaces the shared buffer, so later downloads start empty while a list already handed to a
	 * finishedCallback keeps its contents.
	 */
	public void clearDownloadedIVIData() {
		downloadedData = new ArrayList<>();
	}

	/**
	 * Sends one measure-list request per plant in a single delayed queue and returns the plants
	 * whose answer shows stored measures, in the order the commands ran.
	 */
	public void discardPlantsWithNoMeasures(ArrayList<IVPlant> plants,
			final Callback<ArrayList<IVPlant>> callback) {

		final Instrument instrument = this.getInstrument();
		// Links each command to its plant, so the finished callback can map answers back without
		// relying on position.
		HashMap<Command, IVPlant> plantsMap = new HashMap<>();
		CommandQueue q = null;
		if (instrument != null && instrument.isSolar()) {
			q = new CommandQueue(COMMAND_IV_CURVE_GET_MEASURES_FOR_PLANT);
			for (IVPlant plant : plants) {
				Log.e(this.getClass().getSimpleName(),
						"Start getting list of measures for Plant "
								+ plant.getCardinality());
				JSONObject jsonCommand = this.commandSchemaForCommandName(
						COMMAND_IV_CURVE_GET_MEASURES_FOR_PLANT, MODULE_IV_CURVE);
				CommandSchema schema = new CommandSchema(jsonCommand);
				ArrayList<Byte> params = new ArrayList<>();
				params.add((byte) (plant.getCardinality() & 0xff));
				Command command = new Command(schema, params);
				q.addCommand(command);
				plantsMap.put(command, plant);
			}
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue queue) {
					ArrayList<IVPlant> filteredPlants = new ArrayList<>();
					for (Command command : queue.getExecutedCommands()) {
						// A reply of exactly one byte is treated as no measures, so that plant is
						// dropped; any other length without an error keeps it.
						if (command.getPayloadRX().length != 1
                            && !command.inError()) {
							filteredPlants.add(plantsMap.get(command));
						}
					}
					callback.call(filteredPlants);
				}
			});
		}
		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(q,
				IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Asks each plant for its IVCK measure count in one delayed queue, stores the count on the
	 * plant and returns every plant whose request did not fail, whatever the count.
	 */
	public void discardPlantsWithNoIVCKMeasures(final ArrayList<IVPlant> plants,
			final Callback<ArrayList<IVPlant>> callback) {

		final Instrument instrument = this.getInstrument();
		HashMap<Command, IVPlant> plantsMap = new HashMap<>();

		CommandQueue q = null;
		if (instrument != null && instrument.isSolar()) {
			q = new CommandQueue(COMMAND_IVCK_NUMBEROFIVCK_IN_PLANT);
			for (final IVPlant plant : plants) {
				Log.e(this.getClass().getSimpleName(),
						"Start getting list of IVCK measures for Plant "
								+ plant.getCardinality());
				JSONObject jsonCommand = this.commandSchemaForCommandName(
						COMMAND_IVCK_NUMBEROFIVCK_IN_PLANT, MODULE_IV_CHECK);
				CommandSchema schema = new CommandSchema(jsonCommand);

				ArrayList<Byte> params = new ArrayList<>();
				params.add((byte) (plant.getCardinality() & 0xff));
				Command command = new Command(schema, params);
				q.addCommand(command);

				plantsMap.put(command, plant);
			}
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue queue) {
					ArrayList<IVPlant> filteredPlants = new ArrayList<>();
					for (Command command : queue.getExecutedCommands()) {

						if (!command.inError()) {
							IVPlant plantToAdd = plantsMap.get(command);
                            // The count is decoded from the payload with BinaryFile.word and saved
                            // on the plant, where getIVCKForPlant reads it to decide how many
                            // blocks to request.
                            plantToAdd.setNOfIVCKMeasures(BinaryFile.word(
									command.getPayloadRX()));
							filteredPlants.add(plantsMap.get(command));
						}
					}
					callback.call(filteredPlants);
				}
			});
		}
		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(q,
				IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Downloads IVCK measures: first the block list for the plant, then one header-and-data queue
	 * per listed measure, sent one after another. The callbacks play the same roles as in
	 * startDownloadIVCurve.
	 */
	public void startDownloadIVCK(
			IVPlant plant,
			final Callback<ArrayList<ICommandQueue>> initProgressCallback,
			final Callback<Boolean> updateProgressCallback,
			final Callback<ArrayList<Byte>> finishedCallback) {

		final InstrumentConnector connector = this;
		Callback<ICommandQueue> getIVCKForPlantFinishedCallback = new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue queue) {
				// Payloads of all executed block commands are joined in execution order before
				// being split, so an entry may span the end of one block and the start of the
				// next.
				ArrayList<Byte> dataArrayList = new ArrayList<>();
				for (Command command : queue.getExecutedCommands()) {
					dataArrayList.addAll(Arrays.asList(ArrayUtils
							.toObject(command.getPayloadRX())));
				}
				byte[] data = ArrayUtils.toPrimitive(dataArrayList
						.toArray(new Byte[dataArrayList.size()]));
				ArrayList<Integer> cardinalityList = new ArrayList<>();
				int i;
				// The joined bytes are read as consecutive two-byte words, each one measure
				// cardinality: 4 bytes give two cardinalities. Unlike the IV-curve path, zero
				// values are not skipped.
				for (i = 0; i < dataArrayList.size(); i = i + 2) {
					int c = BinaryFile.word(ArrayUtils.subarray(data, i, i + 2));
					cardinalityList.add(c);
				}
				Log.e(connector.getClass().getSimpleName(),
						"Start getting IVCK datablocks");
				JSONObject jsonCommandSchemaForIVCKHeader = connector
						.commandSchemaForCommandName(
								COMMAND_IVCK_GET_HEADER_AT_INDEX, MODULE_IV_CHECK);
				CommandSchema commandSchemaForIVCKHeader = new CommandSchema(
						jsonCommandSchemaForIVCKHeader);
				JSONObject jsonCommandSchemaForIVCKData = connector
						.commandSchemaForCommandName(
								COMMAND_IVCK_GET_IVCKDATA, MODULE_IV_CHECK);
				CommandSchema commandSchemaForIVCKData = new CommandSchema(
						jsonCommandSchemaForIVCKData);
				connector.queuesForDownloadSequence = new ArrayList<>();
				@SuppressWarnings("unused")
				ArrayList<Command> commands = new ArrayList<>(
						queue.getExecutedCommands());
				for (int cardinality : cardinalityList) {
					i = cardinality;
					CommandQueue measureQueue = new CommandQueue(
							kQUEUE_IVCK_MEASURE);

					ArrayList<Byte> paramsForIVCKHeader = new ArrayList<>();
					// The cardinality is split into two parameter bytes by masking: 0x2A gives
					// 0x20 and 0x0A, and bits above the low eight are dropped by the byte cast.
					paramsForIVCKHeader.add((byte) (i & 0xf0));
					paramsForIVCKHeader.add((byte) (i & 0x0f));
					Command commandIVCKHeader = new Command(
							commandSchemaForIVCKHeader, paramsForIVCKHeader);

					ArrayList<Byte> paramsForIVCKData = new ArrayList<>();
					paramsForIVCKData.add((byte) (i & 0xf0));
					paramsForIVCKData.add((byte) (i & 0x0f));
					Command commandIVCKData = new Command(
							commandSchemaForIVCKData, paramsForIVCKData);

					measureQueue.addCommand(commandIVCKHeader);
					measureQueue.addCommand(commandIVCKData);

					connector.queuesForDownloadSequence.add(measureQueue);
				}
				// With an empty block list nothing further is sent and no callback runs.
				if (connector.queuesForDownloadSequence.size() > 0) {
					initProgressCallback
							.call(connector.queuesForDownloadSequence);
					connector
							.tryToDownloadIVCKMeasures(updateProgressCallback,
									finishedCallback);
				}
			}
		};

		getIVCKForPlant(plant, getIVCKForPlantFinishedCallback);
	}

	/**
	 * Requests the IVCK blocks of a plant: block 1 always, plus one more block for each threshold
	 * of 125, 250 … 875 that the stored measure count exceeds, up to 8 blocks.
	 */
	private void getIVCKForPlant(final IVPlant plant,
			Callback<ICommandQueue> finishedCallback) {
		final Instrument instrument = this.getInstrument();
		CommandQueue q = null;
		if (instrument != null && instrument.isSolar()) {
			Log.e(this.getClass().getSimpleName(),
					"Start getting list of IVCK for Plant "
							+ plant.getCardinality());

			q = new CommandQueue(kQUEUE_IVCK_DATABLOCKS);

			JSONObject jsonCommand = this.commandSchemaForCommandName(
					COMMAND_IVCK_GET_BLOCK_FOR_PLANT, MODULE_IV_CHECK);

			CommandSchema schemaForIVCKSequence = new CommandSchema(jsonCommand);

			ArrayList<Byte> paramsForIVCKCommand1 = new ArrayList<>();
			paramsForIVCKCommand1.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand1.add((byte) 0x01);
			Command commandIVCK1 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand1);

			ArrayList<Byte> paramsForIVCKCommand2 = new ArrayList<>();
			paramsForIVCKCommand2.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand2.add((byte) 0x02);
			Command commandIVCK2 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand2);

			ArrayList<Byte> paramsForIVCKCommand3 = new ArrayList<>();
			paramsForIVCKCommand3.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand3.add((byte) 0x03);
			Command commandIVCK3 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand3);

			ArrayList<Byte> paramsForIVCKCommand4 = new ArrayList<>();
			paramsForIVCKCommand4.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand4.add((byte) 0x04);
			Command commandIVCK4 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand4);

			ArrayList<Byte> paramsForIVCKCommand5 = new ArrayList<>();
			paramsForIVCKCommand5.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand5.add((byte) 0x05);
			Command commandIVCK5 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand5);

			ArrayList<Byte> paramsForIVCKCommand6 = new ArrayList<>();
			paramsForIVCKCommand6.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand6.add((byte) 0x06);
			Command commandIVCK6 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand6);

			ArrayList<Byte> paramsForIVCKCommand7 = new ArrayList<>();
			paramsForIVCKCommand7.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand7.add((byte) 0x07);
			Command commandIVCK7 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand7);

			ArrayList<Byte> paramsForIVCKCommand8 = new ArrayList<>();
			paramsForIVCKCommand8.add((byte) (plant.getCardinality() & 0xff));
			paramsForIVCKCommand8.add((byte) 0x08);
			Command commandIVCK8 = new Command(schemaForIVCKSequence,
					paramsForIVCKCommand8);

			q.addCommand(commandIVCK1);
			// The thresholds are strict: 125 measures gives block 1 only, 126 or 250 gives blocks
			// 1 and 2, 300 gives blocks 1 to 3, and more than 875 gives all eight.
			if (plant.getNOfIVCKMeasures() > 125) {
				q.addCommand(commandIVCK2);
			}
			if (plant.getNOfIVCKMeasures() > 250) {
				q.addCommand(commandIVCK3);
			}
			if (plant.getNOfIVCKMeasures() > 375) {
				q.addCommand(commandIVCK4);
			}
			if (plant.getNOfIVCKMeasures() > 500) {
				q.addCommand(commandIVCK5);
			}
			if (plant.getNOfIVCKMeasures() > 625) {
				q.addCommand(commandIVCK6);
			}
			if (plant.getNOfIVCKMeasures() > 750) {
				q.addCommand(commandIVCK7);
			}
			if (plant.getNOfIVCKMeasures() > 875) {
				q.addCommand(commandIVCK8);
			}

			this.queueFinishedCallbacks.put(q, finishedCallback);
		}

		this.dispatchCommandQueue(q);

	}

	/**
	 * IVCK counterpart of tryToDownloadIVMeasures, one pending queue at a time with the IV command
	 * delay.
	 */
	private void tryToDownloadIVCKMeasures(
			final Callback<Boolean> updateProgressCallback,
			final Callback<ArrayList<Byte>> finishedCallback) {

		CommandQueue queue = (CommandQueue) this.queuesForDownloadSequence.remove(0);

		Callback<ICommandQueue> getQueueForDownloadingIVCKFinishedCallback = this
				.getQueueForDownloadingIVCKFinishedCallback(
						updateProgressCallback, finishedCallback);
		this.queueFinishedCallbacks.put(queue,
				getQueueForDownloadingIVCKFinishedCallback);

		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(
				queue, IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Each IVCK queue holds a header and a data command, and their two payloads are appended in
	 * that order.
	 */
	private Callback<ICommandQueue> getQueueForDownloadingIVCKFinishedCallback(
			final Callback<Boolean> updateProgressCallback,
			final Callback<ArrayList<Byte>> finishedCallback) {
		final InstrumentConnector connector = this;
		Callback<ICommandQueue> getQueueForDownloadingIVCKFinishedCallback = new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue queue) {
				Log.e(connector.getClass().getSimpleName(),
						"A queue for downloading IVCKHeader and IVCKData has finished. "
								+ connector.queuesForDownloadSequence.size()
								+ " left");
				updateProgressCallback.call(true);
				ArrayList<Command> commands = new ArrayList<>(
						queue.getExecutedCommands());
				byte[] payload0 = commands.get(0).getPayloadRX();
				byte[] payload1 = commands.get(1).getPayloadRX();
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload0)));
				connector.downloadedData.addAll(Arrays.asList(ArrayUtils
						.toObject(payload1)));
				if (connector.queuesForDownloadSequence.size() > 0) {
					connector.tryToDownloadIVCKMeasures(updateProgressCallback,
							finishedCallback);
				} else {
					finishedCallback.call(connector.downloadedData);
				}
			}
		};
		return getQueueForDownloadingIVCKFinishedCallback;
	}

	/**
	 * Asks an isSolar() instrument how many modules its database holds, with a single parameter
	 * byte of 1.
	 */
	public void getIVDB(Callback<ICommandQueue> finishedCallback) {
		CommandQueue q = null;
		final Instrument instrument = this.getInstrument();
		if (instrument != null && instrument.isSolar()) {
			q = new CommandQueue(kQUEUE_NUMOFITEMS_DB);
			JSONObject jsonCommand = this
					.commandSchemaForCommandName(
							COMMAND_IV_DB_DOWNLOAD_NUMBER_OF_MODULES_LOADED,
							MODULE_IV_DATABASE);
			CommandSchema schema = new CommandSchema(jsonCommand);
			ArrayList<Byte> params = new ArrayList<Byte>();
			params.add((byte) 1);
			Command command = new Command(schema, params);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, finishedCallback);
		}
		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(
				q, IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Requests database entries 1 to nOfDBEntry in one delayed queue, two parameter bytes each.
	 * The finished callback is registered inside the loop, so with nOfDBEntry of 0 the queue is
	 * empty and no callback is registered.
	 */
	public void downloadIVDB(int nOfDBEntry, Callback<ICommandQueue> finishedCallback) {
		Log.e(this.getClass().getSimpleName(), "Start downloading IVDB");
		JSONObject jsonCommandSchema = this.commandSchemaForCommandName(
				COMMAND_IV_DB_DOWNLOAD_MODULE_NUM, MODULE_IV_DATABASE);
		CommandSchema commandSchema = new CommandSchema(jsonCommandSchema);
		CommandQueue queue = new CommandQueue(kQUEUE_DOWNLOAD_DB);
		for (int i = 0; i < nOfDBEntry; i++) {
			ArrayList<Byte> params = new ArrayList<>();
			params.add((byte) 0x01);
			// The entry number is masked to four bits: for nOfDBEntry of 3 the second bytes are 1,
			// 2 and 3.
			params.add((byte) ((i + 1) & 0xf));
			Command command = new Command(commandSchema, params);
			queue.addCommand(command);
			this.queueFinishedCallbacks.put(queue, finishedCallback);
		}

		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(queue,
				IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Erases every module in the instrument's database with one command whose parameter is the
	 * byte 1.
	 */
	public void IVDeleteAllPanels(Callback<ICommandQueue> finishedCallback) {
		Log.e(this.getClass().getSimpleName(), "Start deleting all IV panels");
		JSONObject jsonCommandSchema = this.commandSchemaForCommandName(
				COMMAND_IV_DB_ERASEALL, MODULE_IV_DATABASE);

		CommandSchema commandSchema = new CommandSchema(jsonCommandSchema);
		CommandQueue queue = new CommandQueue(kQUEUE_DELETE_DB);
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add((byte) 0x01);
		Command command = new Command(commandSchema, params);
		queue.addCommand(command);
		this.queueFinishedCallbacks.put(queue, finishedCallback);
		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(queue,
				IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * Sends one new database entry: bytes 1 and 0 followed by the panel configuration bytes
	 * unchanged.
	 */
	public void IVUploadDBEntry(byte[] newPanelConfiguration,
			Callback<ICommandQueue> finishedCallback) {
		Log.e(this.getClass().getSimpleName(), "Start uploading new IVDB entry");
		JSONObject jsonCommandSchema = this.commandSchemaForCommandName(
				COMMAND_IV_DB_UPLOAD_MODULE_NUM, MODULE_IV_DATABASE);
		CommandSchema commandSchema = new CommandSchema(jsonCommandSchema);
		CommandQueue queue = new CommandQueue(kQUEUE_UPLOAD_DB_ENTRY);
		ArrayList<Byte> params = new ArrayList<>();
		params.add((byte) 1);
		params.add((byte) 0);
		params.addAll(Arrays.asList(ArrayUtils.toObject(newPanelConfiguration)));
		Command command = new Command(commandSchema, params);
		queue.addCommand(command);
		this.queueFinishedCallbacks.put(queue, finishedCallback);
		this.dispatchCommandQueueWithDelayBetweenCommandsInMilliseconds(queue,
				IVCURVE_COMMANDS_DELAY);
	}

	/**
	 * One-command queue reading the header at parameters 0, 0; the caller receives the whole queue
	 * and reads the result from it.
	 */
	public void askMultimeterJustHeader(
			ICommandCallback<ICommandQueue> callback) {

		JSONObject jsonCommandSchema = this.commandSchemaForCommandName(
				COMMAND_GETRECORDINGHEADER, MODULE_RECORDINGANALYSIS);
		CommandSchema commandSchema = new CommandSchema(jsonCommandSchema);

		CommandQueue queue = new CommandQueue(QUEUE_MULTIMETER_JUSTHEADER);
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add((byte) 0);
		params.add((byte) 0);
		Command command = new Command(commandSchema, params);
		queue.addCommand(command);
		this.queueFinishedCallbacks.put(queue, callback);
		this.dispatchCommandQueue(queue);

	}

	/**
	 * One-command queue reading a data block with parameters 0, 0, 1; the caller receives the
	 * queue as in askMultimeterJustHeader.
	 */
	public void askMultimeterJustDataBlock(
			ICommandCallback<ICommandQueue> callback) {

		JSONObject jsonCommandSchema = this.commandSchemaForCommandName(
				COMMAND_GETDATABLOCK, MODULE_RECORDINGANALYSIS);
		CommandSchema commandSchema = new CommandSchema(jsonCommandSchema);

		CommandQueue queue = new CommandQueue(QUEUE_MULTIMETER_JUSTDATABLOCK);
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add((byte) 0);
		params.add((byte) 0);
		params.add((byte) 1);
		Command command = new Command(commandSchema, params);
		queue.addCommand(command);
		this.queueFinishedCallbacks.put(queue, callback);
		this.dispatchCommandQueue(queue);

	}

	/**
	 * Safety-test status through the first-level marker list; unlike askInstrumentStatus it only
	 * needs some instrument, without checking its kind.
	 */
	public CommandQueue askInstrumentStatusForSafetyTests(
			final ICommandCallback<InstrumentStatusCommand> callback) {
		CommandQueue q = null;

		if (instrument != null) {
			String queueName = "queue_firstlevelnodes";
			q = new CommandQueue(queueName);
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					"getListOfMarkerForFirstLevel", "SAFETY_TEST");
			CommandSchema schema = new CommandSchema(jsonCommand);
			InstrumentStatusCommandForMacrotest command = new InstrumentStatusCommandForMacrotest(
					schema);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					InstrumentStatusCommand command = (InstrumentStatusCommand) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});
			this.dispatchCommandQueue(q);
		}

		return q;

	}

	/**
	 * Safety-test counterpart of askRecordingInfo: the count comes from the first-level marker
	 * list, and an error or a count of zero or less finishes at once with the count command
	 * wrapped in a FakeCommandQueue.
	 */
	public void askSafetyTestsInfo(
			final Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {

		Log.println(Log.ASSERT, this.getClass().getSimpleName(),
				"askSafetyTestsInfo");

		final InstrumentConnector connector = this;
		final Callback<ICommandQueue> finishedCallbackIN = finishedCallback;
		final Callback<ICommandQueue> progressCallbackIN = progressCallback;
		this.askNumberOfSafetyTests(new ICommandCallback<NumberOfRecordingsCommand>() {
			@Override
			public void call(NumberOfRecordingsCommand command) {
				long numberOfRecordings = command.getNumberOfRecordings();
				if (command.inError() || numberOfRecordings <= 0) {
					FakeCommandQueue q = new FakeCommandQueue(
							"queue_recordinginfo");
					q.addCommand(command);
					q.setCommandExecuted(command);
					finishedCallbackIN.call(q);
				} else {
					connector.askSafetyTestsInfo(command.getRecordIndexList(),
							finishedCallbackIN, progressCallbackIN);
				}
			}
		});
	}

	/**
	 * Counts safety tests on isMacrotest() instruments; the answer is handed to the caller as a
	 * NumberOfRecordingsCommand, so the macrotest command class has to be one for the cast to
	 * succeed.
	 */
	public void askNumberOfSafetyTests(
			final ICommandCallback<NumberOfRecordingsCommand> callback) {

		Log.println(Log.ASSERT, this.getClass().getSimpleName(),
				"askSafetyTestsInfo");

		CommandQueue q = null;

		final Instrument instrument = this.getInstrument();
		if (instrument != null && instrument.isMacrotest()) {
			String queueName = "queue_firstlevelnodes";
			q = new CommandQueue(queueName);
			JSONObject jsonCommand = this.commandSchemaForCommandName(
					"getListOfMarkerForFirstLevel", "SAFETY_TEST");
			CommandSchema schema = new CommandSchema(jsonCommand);
			NumberOfRecordingsForMacrotestCommand command = new NumberOfRecordingsForMacrotestCommand(
					schema, null);
			q.addCommand(command);
			this.queueFinishedCallbacks.put(q, new Callback<ICommandQueue>() {
				@Override
				public void call(ICommandQueue p) {
					NumberOfRecordingsCommand command = (NumberOfRecordingsCommand) p
							.getExecutedCommands().get(0);
					callback.call(command);
				}
			});

		}

		this.dispatchCommandQueue(q);
	}

	/**
	 * Requests the first-level marker string for each index in list order, one command per index,
	 * for isMacrotest() instruments; either callback may be null and is then not registered.
	 */
	public void askSafetyTestsInfo(short[] recordIndexList,
			Callback<ICommandQueue> finishedCallback,
			Callback<ICommandQueue> progressCallback) {
		CommandQueue q = null;

		if (instrument != null) {
			if (instrument.isMacrotest()) {
				q = new CommandQueue("queue_firstlevelnodesnames");
				JSONObject jsonCommand = this.commandSchemaForCommandName(
						"getStringOfFirstMarkerLevel", "SAFETY_TEST");
				CommandSchema schema = new CommandSchema(jsonCommand);
				for (short i : recordIndexList) {
					q.addCommand(new RecordingInfoCommandForMacrotest(i, schema));
				}
			}

			if (finishedCallback != null) {
				this.queueFinishedCallbacks.put(q, finishedCallback);
			}
			if (progressCallback != null) {
				this.queueProgressCallbacks.put(q, progressCallback);
			}

			this.dispatchCommandQueue(q);
		}
	}

}
