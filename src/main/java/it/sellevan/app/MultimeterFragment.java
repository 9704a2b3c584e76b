/*
 * Reads live multimeter samples from the connected instrument and keeps them in a rolling list.
 * The user can view any sample as RMS, phasor, harmonics or waveform, and can save a chosen sample
 * as a zipped snapshot. startMultimeterState sets the real-time flag, and startSampling schedules
 * a repeating task on a single-thread executor that asks the instrument connector for data.
 * Replies go to onSamplingTick, which on the UI thread stores the raw bytes in itemHolder, adds a
 * row to the sectioned list and selects it. Selecting a row sets currItem, and loadItem broadcasts
 * it to the view matching currentFunctionality; stopMultimeterState clears the flag, stops the
 * command queue and shuts the executor down.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.DataToken;
import it.sellevan.app.core.HeaderParser;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.core.ModuleData;
import it.sellevan.app.core.Phase;
import it.sellevan.app.core.SnapshotHeader;
import it.sellevan.app.core.Utils;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.LocalCloudItem;
import it.sellevan.app.events.ShowHarmonicsIntent;
import it.sellevan.app.events.ShowPhasorsIntent;
import it.sellevan.app.events.ShowRMSIntent;
import it.sellevan.app.events.ShowWaveFormIntent;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.CommandQueueHolder;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.ICommandQueue;
import it.sellevan.app.instruments.commands.IRealTimeCommand;
import it.sellevan.app.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlvm.iphone.NSData;

public class MultimeterFragment extends LeftDrawerMenuFragment {

	/**
	 * Read by the scheduler thread and written on the UI thread, so it is only touched through the
	 * synchronized accessors below; when false, the scheduled task shuts its own executor down
	 * instead of requesting data.
	 */
	private boolean _realTimeActive;
	/**
	 * Set on each sample when the decoded phase differs from lastSysType; the header/data path
	 * counts a first sample (lastSysType still null) as a change, while the combined path does
	 * not.
	 */
	private boolean phaseHasChanged;
	private Date _prevTimestamp;
	private InstrumentConnector instrumentConnector;
	/**
	 * Created anew by every startSampling call with one thread.
	 */
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Seconds between requests; startSampling converts this to milliseconds, so 5 gives a 5000 ms
	 * fixed rate.
	 */
	private Integer samplingPeriod = 5;
	/**
	 * Chosen once per startSampling: the implicit-data-block structure when the meta protocol has
	 * it, otherwise the plain snapshot structure, which selects the two-request header/data path
	 * for non-is9022 instruments.
	 */
	private String typeOfSnapshot;
	/**
	 * Upper bound on list rows, read from resources in onCreateView.
	 */
	private Integer maxItem;
	/**
	 * The four view-mode buttons; each click deselects all of them before selecting itself,
	 * keeping one selected.
	 */
	private ArrayList<Button> toolbar = new ArrayList<Button>();
	/**
	 * Raw byte arrays of the sample shown now; while null, loadItem does nothing.
	 */
	private HashMap<String, Object> currItem;
	/**
	 * Phase of the most recent sample, also passed to the harmonics decoding in loadItem.
	 */
	private Phase lastSysType;
	private ModuleConfigurator.Functionality currentFunctionality;
	/**
	 * Returned by the combined data request so stopMultimeterState can stop its queue; stays null
	 * on the header/data path.
	 */
	private CommandQueueHolder multimeterDataCommandQueueHolder;
	/**
	 * Sample store keyed by the HH:mm:ss title; list rows carry only strings and are mapped back
	 * here by title, so two samples in the same second share one key, the later replacing the
	 * earlier.
	 */
	private HashMap<String, HashMap<String, Object>> itemHolder = new HashMap<String, HashMap<String, Object>>();
	private ProgressBar progressBar;
	private TextView progressBarText;
	private SectionedListAdapter listAdapter;
	private ListView listView;
	private Button deleteAllButton;

	private Object askMultimeterDataLock = new Object();

	public MultimeterFragment() {
	}

	//
	// Getters & Setters
	//

	public synchronized Date getPrevTimestamp() {
		return _prevTimestamp;
	}

	public synchronized void setPrevTimestamp(Date prevTimestamp) {
		_prevTimestamp = prevTimestamp;
	}

	public synchronized boolean isRealTimeActive() {
		return _realTimeActive;
	}

	public synchronized void setRealTimeActive(boolean isRealTimeActive) {
		this._realTimeActive = isRealTimeActive;
	}

	//
	// Custom Superclass methods
	//

	@Override
	protected int getLayout() {
		return R.layout.fragment_multimeter;
	}

	@Override
	protected String getActionBarText(String prevTitle) {
		// Shows the instrument name when one is connected, otherwise keeps the title passed in.
		return this.instrumentConnector.getInstrument() != null ? String.format("%s", this.instrumentConnector.getInstrument().getName()) : prevTitle;
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	//
	// Getters & Setters
	//

	public void setInstrumentConnector(
			InstrumentConnector instrumentConnector) {
		this.instrumentConnector = instrumentConnector;
	}

	//
	// Event Handlers
	//

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
						     Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Row limit; onSamplingTick trims the list to this many rows, and the label shows the
		// number.
		this.maxItem = getResources().getInteger(R.integer.max_multimeter_item);
		TextView multimeterLastXItemLabel = (TextView) view.findViewById(R.id.multimeter_last_x_values_label);
		multimeterLastXItemLabel.setText(String.format(getResources().getString(R.string.ultimi_x_valori), this.maxItem));

		this.progressBar = (ProgressBar)view.findViewById(R.id.multimeter_progress);
		this.progressBarText = (TextView)view.findViewById(R.id.multimeter_progress_text);
		this.progressBarText.setText(R.string.realtime_disattivo);
		final MultimeterFragment fragment = this;
		// Tapping the progress indicator switches real-time sampling on or off.
		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.toggleMultimeterState();
			}
		});

		Button waveformButton = (Button)view.findViewById(R.id.multimeter_waveform_button);
		waveformButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Button button : fragment.toolbar) {
					button.setSelected(false);
				}
				view.setSelected(true);

				// Switching mode redraws the current sample in the new view without waiting for a
				// new reading.
				fragment.currentFunctionality = ModuleConfigurator.Functionality.WAVEFORM;
				fragment.loadItem();
			}
		});
		this.toolbar.add(waveformButton);

		Button harmonicsButton = (Button)view.findViewById(R.id.multimeter_harmonics_button);
		harmonicsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Button button : fragment.toolbar) {
					button.setSelected(false);
				}
				view.setSelected(true);

				fragment.currentFunctionality = ModuleConfigurator.Functionality.HARMONICS;
				fragment.loadItem();
			}
		});
		this.toolbar.add(harmonicsButton);

		Button phasorButton = (Button)view.findViewById(R.id.multimeter_phasor_button);
		phasorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Button button : fragment.toolbar) {
					button.setSelected(false);
				}
				view.setSelected(true);

				fragment.currentFunctionality = ModuleConfigurator.Functionality.PHASOR;
				fragment.loadItem();
			}
		});
		this.toolbar.add(phasorButton);

		Button rmsButton = (Button)view.findViewById(R.id.multimeter_rms_button);
		rmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (Button button : fragment.toolbar) {
					button.setSelected(false);
				}
				view.setSelected(true);

				fragment.currentFunctionality = ModuleConfigurator.Functionality.RMS;
				fragment.loadItem();
			}
		});
		// RMS is the initial mode, matching what onShow restores.
		rmsButton.setSelected(true);
		this.currentFunctionality = ModuleConfigurator.Functionality.RMS;
		this.toolbar.add(rmsButton);

		this.listView = (ListView)view.findViewById(R.id.multimeter_listView);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		this.listView.setClickable(true);
		// Rows are bound by the title and subtitle keys; the time key is used only by the
		// comparator below.
		this.listAdapter = new SectionedListAdapter(
				getActivity(),
				R.layout.list_item_multimeter,
				new String[] { "title", "subtitle" }, new int[] {
				R.id.list_item_title, R.id.list_item_subtitle });

		this.listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
			@Override
			public void onClick(ViewGroup parent, View view, HashMap<String, String> item, int itemPosition) {
				// Checks the row before handling it; onListItemClick with true also stops
				// real-time, so the picked sample stays on screen.
				fragment.listView.setItemChecked(itemPosition, true);
				fragment.onListItemClick(item, true);
			}
		});

		// Only the save button inside a row is routed; it opens the naming dialog for that row's
		// sample.
		this.listAdapter.setOnInnerViewClickListener(new int[] {
				R.id.list_item_button_save}, new SectionedListAdapter.OnInnerViewClickListener() {
			@Override
			public void onClick(android.view.View view, android.view.View cellView, HashMap<String, String> item) {
				if (view.getId() == R.id.list_item_button_save) {
					fragment.onListItemSaveButton(item);
				}
			}
		});

		this.listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				// Descending order of the stored request time lists the latest sample first,
				// also across midnight.
				return Long.valueOf(rhs.get("time")).compareTo(Long.valueOf(lhs.get("time")));
			}
		});
		this.listView.setAdapter(this.listAdapter);

		this.deleteAllButton = (Button)view.findViewById(R.id.multimeter_delete_all_button);
		this.deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Posts the clear and the refresh together to the UI thread.
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragment.listAdapter.clear();
						fragment.listAdapter.notifyDataSetChanged();
					}
				});
			}
		});

		return view;
	}

	@Override
	protected void onShow() {
		super.onShow();

		// Each time the screen shows, the selection resets to RMS before sampling restarts.
		for (Button button : this.toolbar) {
			if (button.getId() == R.id.multimeter_rms_button) {
				button.setSelected(true);
			}
			else { button.setSelected(false); }
		}
		this.currentFunctionality = ModuleConfigurator.Functionality.RMS;

		startMultimeterState();
	}

	@Override
	protected void onHide() {
		super.onHide();
		// Stops sampling before clearing rows, and posts the refresh to the UI thread so the list
		// redraws empty.
		stopMultimeterState();
		this.listAdapter.clear();

		final MultimeterFragment fragment = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragment.listAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Starts sampling as soon as the view exists; onShow starts it again on each show.
		startMultimeterState();
	}

	@Override
	public void onDestroyView() {
		// Only clears the flag; the next scheduled run sees it and shuts the executor down.
		setRealTimeActive(false);
		super.onDestroyView();
	}

	//
	// Private Methods
	//

	private void loadItem() {
		// Rebuilds ModuleData from the stored bytes on each call, so a mode switch or a row click
		// redraws from the same raw sample.
		if ( this.currItem != null ){
			ModuleData moduleData = new ModuleData(
					this.instrumentConnector.getInstrument().getMetaProtocol(),
					NSData.dataWithBytes((byte[])this.currItem.get("dump")),
					NSData.dataWithBytesOrNull((byte[])this.currItem.get("dataDump")),
					NSData.dataWithBytesOrNull(new byte[0]),
					"snapshot"
			);

			// Harmonics are attached only when the stored array is non-empty, which the
			// header/data path never supplies.
			byte[] harmonicsDumps = (byte[])this.currItem.get("harmonicsDump");
			if (harmonicsDumps.length > 0) {
				moduleData.setHarmonicsImplicitData(NSData.dataWithBytesOrNull(harmonicsDumps), this.lastSysType);
			}

			// One broadcast fires: the one matching the mode set by the toolbar.
			if (this.currentFunctionality == ModuleConfigurator.Functionality.RMS) {
				ShowRMSIntent.sendLocalBroadcast(getActivity(), moduleData);
			}

			if (this.currentFunctionality == ModuleConfigurator.Functionality.PHASOR) {
				ShowPhasorsIntent.sendLocalBroadcast(getActivity(), moduleData);
			}

			if (this.currentFunctionality == ModuleConfigurator.Functionality.HARMONICS) {
				ShowHarmonicsIntent.sendLocalBroadcast(getActivity(), moduleData);
			}

			if (this.currentFunctionality == ModuleConfigurator.Functionality.WAVEFORM) {
				ShowWaveFormIntent.sendLocalBroadcast(getActivity(), moduleData);
			}
		}
	}

	private void onListItemClick(HashMap<String, String> listItem, boolean userInteraction) {
		// Looks the sample up by the row title; see itemHolder.
		this.currItem = this.itemHolder.get(listItem.get("title"));
		loadItem();

		// Automatic selection from onSamplingTick passes false and keeps sampling; a user tap
		// passes true and stops it.
		if ( userInteraction == true ){
			stopMultimeterState();
		}
	}

	private void onListItemSaveButton(HashMap<String, String> listItem) {
		// Captured before the dialog opens, so the save uses this map even if a later sample
		// replaces the title's entry meanwhile.
		final HashMap<String, Object> item = this.itemHolder.get(listItem.get("title"));

		final MultimeterFragment fragment = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						fragment.getActivity());
				alertBuilder.setTitle(fragment.getResources().getString(R.string.salvataggioregistrazione_titolo));

				final EditText input = new EditText(fragment.getActivity());

				alertBuilder.setView(input);
				alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				alertBuilder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int whichButton) {

						Instrument instrument = fragment.instrumentConnector.getInstrument();
						Date now = new Date();
						// Strips backslashes, slashes and percent signs, then trims, so " a/b% "
						// becomes "ab"; an empty result falls back to the default name.
						String filename = input.getText().toString().
								replace("\\", "").
								replace("/", "").
								replace("%", "").
								trim();
						if ( filename.isEmpty() == true ){
							filename = "multim";
						}
						// The hash names every file in the archive, for example hash + ".tsn".
						String hash = CloudItem.buildHashTag(filename, now, instrument.getUniqueCode());
						String uuid = LocalCloudItem.generateLocalCid();
						// The record is saved with PUBLISHING status before the archive exists; an
						// IOException while building it makes the catch below delete the record
						// again.
						LocalCloudItem.Cursor cursor = new LocalCloudItem.Cursor(uuid,
								null, now, CloudItem.Category.snapshot, hash,
								instrument.getCid(), filename, "",
								CloudItem.Status.PUBLISHING);
						cursor.moveToFirst();

						CloudItemsHelper cloudItemHelper = new CloudItemsHelper();
						CloudItem savedItem = cloudItemHelper.saveCloudItem(
								fragment.getActivity(), CloudItem.create(cursor));
						try {
							ArrayList<ZipUtils.FileDataHolder> files = new ArrayList<ZipUtils.FileDataHolder>();

							ZipUtils.FileDataHolder tsnFile = new ZipUtils.FileDataHolder(hash + ".tsn", (byte[])item.get("dump"));
							if ( instrument.is9022() == true ){
								// NOTE - Per il modulino cambio l'estensione del file
								tsnFile.setFilename(hash + ".hed");
							}
							files.add(tsnFile);

							// Record length is the sum of the len fields of the
							// SNAPSHOTHEADER+DATABLOCK structure, with entries lacking one
							// counting 0, so lengths 4 and 12 give 16; it stays 0 when the
							// structure is absent.
							Integer byteLengthForSingleRecord = new Integer(0);
							JSONArray dataStructure = instrument.getMetaProtocol().getDataStructure("SNAPSHOTHEADER+DATABLOCK");
							if ( dataStructure != null ){
								for ( int i=0; i<dataStructure.length(); i++ ){
									JSONObject jsonObject = dataStructure.optJSONObject(i);
									if ( jsonObject != null ){
										byteLengthForSingleRecord += jsonObject.optInt("len", 0);
									}
								}
							}

							// The .tsi file holds four text values (name, serial number, firmware
							// and record length), each ended by a carriage return, so the last one
							// reads "16\r" in the example above.
							if ( instrument.is9022() == false ){
								ByteArrayOutputStream tsiOutputStream = new ByteArrayOutputStream();
								for (String value : new String[]{instrument.getName(), instrument.getSerialNumber(), instrument.getFirmware(), String.valueOf(byteLengthForSingleRecord)}) {
									tsiOutputStream.write(value.getBytes("UTF-8"));
									tsiOutputStream.write("\r".getBytes("UTF-8"));
								}
								tsiOutputStream.close();
								ZipUtils.FileDataHolder tsiFile = new ZipUtils.FileDataHolder(hash + ".tsi", tsiOutputStream.toByteArray());
								files.add(tsiFile);
							}

							// Non-is9022 instruments always get a .bhf file, even when the stored
							// harmonics array is empty.
							if ( instrument.is9022() == false ){
								byte[] harmonicsDumps = (byte[])item.get("harmonicsDump");
								ZipUtils.FileDataHolder bhfFile = new ZipUtils.FileDataHolder(hash + ".bhf",harmonicsDumps);
								files.add(bhfFile);
							}

							byte[] dataDumps = (byte[])item.get("dataDump");
							// The .dat file is added only for a non-null, non-empty data dump.
							if ( dataDumps != null && dataDumps.length>0 ){
								ZipUtils.FileDataHolder datFile = new ZipUtils.FileDataHolder(hash + ".dat", dataDumps);
								files.add(datFile);
							}

							ZipUtils.FileDataHolder[] fileDataHolder = new ZipUtils.FileDataHolder[files.size()];
							files.toArray(fileDataHolder);
							byte[] zipBytes = ZipUtils.createZipFile(fragment.getActivity(), fileDataHolder);
							savedItem.saveAppFile(fragment.getActivity(), zipBytes);
						} catch (IOException e) {
							// Removes the record created above so no entry is left without its
							// archive, then logs the error and shows a toast on the UI thread.
							cloudItemHelper.deleteCloudItem(fragment.getActivity(), savedItem);
							Log.e(fragment.getClass().getName(),
									Log.getStackTraceString(e));

							fragment.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											fragment.getActivity(),
											R.string.recording_saving_error_message,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						// The dialog closes on success and on failure alike.
						dialog.dismiss();
					}
				});
				alertBuilder.show();
			}
		});
	}

	private void startSampling() {
		if (this.instrumentConnector != null && this.instrumentConnector.getInstrument() != null) {
			// With one thread, runs of the task never overlap, and a blocked acquire delays later
			// runs rather than stacking them.
			this.executor = new ScheduledThreadPoolExecutor(1);
			// A one-permit fair lock, taken before each request and released when the first reply
			// arrives, so a new request waits for the previous one to answer.
			final Semaphore lock = new Semaphore(1, true);

			MetaProtocol metaProtocol = this.instrumentConnector.getInstrument().buildMetaProtocol(getActivity());
			// An index of 0 or more means the meta protocol describes the implicit-data-block
			// structure.
			if( Utils.indexForDataStructure(ModuleConfigurator.DATASTRUCTURE_SNAPSHOTWITHIMPLICITDATABLOCK_KEY, metaProtocol) >= 0) {
				this.typeOfSnapshot = ModuleConfigurator.DATASTRUCTURE_SNAPSHOTWITHIMPLICITDATABLOCK_KEY;
			} else {
				this.typeOfSnapshot = ModuleConfigurator.DATASTRUCTURE_SNAPSHOT_KEY;
			}
			Log.println(Log.ASSERT, getClass().getSimpleName(), "typeOfSnapshot: " + this.typeOfSnapshot);

			// Both flags shape the combined request; a .dat payload is requested for is9022 and
			// isGSC instruments.
			final boolean hasImplicitHarmonicsCalculation = metaProtocol.hasCapability("implicitHarmonicsCalculation");
			boolean hasDatFile = false;
			if ( this.instrumentConnector.getInstrument().is9022() ||
					this.instrumentConnector.getInstrument().isGSC()
					) {
				hasDatFile = true;
			}

			final MultimeterFragment fragment = this;

			// A final copy so the anonymous task can capture it.
			final boolean hasDatFile_temp = hasDatFile;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					Log.println(Log.ASSERT, getClass().getSimpleName(), "isRealTimeActive: " + fragment.isRealTimeActive());
					if (fragment.isRealTimeActive()) {
						// Taken before the request, so the row time is when the tick asked, not
						// when the reply came.
						final Date requestTime = new Date();
						// If the instrument has gone, sampling ends instead of sending a request.
						if (fragment.instrumentConnector.getInstrument() == null) {
							fragment.stopMultimeterState();
						}
						else {
							try {
								lock.acquire();
							}
							catch (InterruptedException e) {
								Log.e(getClass().getSimpleName(), e.getMessage(), e);
								// An interrupted wait skips this tick without sending.
								return;
							}

							// Two-step path: the header first, then the data block, both for the
							// plain snapshot structure.
							if ( fragment.typeOfSnapshot.equalsIgnoreCase(ModuleConfigurator.DATASTRUCTURE_SNAPSHOT_KEY) && fragment.instrumentConnector.getInstrument().is9022() == false ) {
								fragment.instrumentConnector.askMultimeterJustHeader(new ICommandCallback<ICommandQueue>() {
									@Override
									public void call(ICommandQueue c) {
										// Released once the header arrives, so the data block
										// request runs outside the lock.
										lock.release();
										final ArrayList<Command> headerCommands = new ArrayList<>(c.getExecutedCommands());
										// Only the first executed command's payload is used,
										// copied from offset 0 to its end.
										final byte[] instantHeaderDump = Utils.dataBlockFromPayloadArray(headerCommands.get(0).getPayloadRX(), 0, headerCommands.get(0).getPayloadRX().length);

										fragment.instrumentConnector.askMultimeterJustDataBlock(new ICommandCallback<ICommandQueue>() {
											@Override
											public void call(ICommandQueue c) {
												ArrayList<Command> dataBlockCommands = new ArrayList<>(c.getExecutedCommands());

												HeaderParser headerParser = new HeaderParser();
												// The header is parsed against the plain snapshot
												// structure to get the system type that decides the
												// phase.
												ArrayList<DataToken> parsedData = headerParser.parse(instantHeaderDump, fragment.instrumentConnector.getInstrument().getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SNAPSHOT_KEY));
												SnapshotHeader header = new SnapshotHeader(parsedData);

												Phase currSysType = Phase.decidePhase(header.getSysType());
												if (fragment.lastSysType != currSysType) {
													fragment.phaseHasChanged = true;
												} else {
													fragment.phaseHasChanged = false;
												}
												fragment.lastSysType = currSysType;

												// The data block is cut from the first command's
												// payload, starting at offset 6.
												final byte[] instantDataBlock = Utils.dataBlockFromPayloadArray(dataBlockCommands.get(0).getPayloadRX(), 6, dataBlockCommands.get(0).getPayloadRX().length);

												// This path has no harmonics, so an empty array is
												// passed, which loadItem skips.
												fragment.onSamplingTick(requestTime, instantHeaderDump, instantDataBlock, new byte[0], currSysType);
											}
										});
									}
								});
							}
							else {
								// la connessione ha un payload Implicito, la chiedo con tutte le altre connessioni
								fragment.multimeterDataCommandQueueHolder = fragment.instrumentConnector.askMultimeterData(hasDatFile_temp, hasImplicitHarmonicsCalculation, new ICommandCallback<IRealTimeCommand>() {
									@Override
									public void call(IRealTimeCommand c) {
										// Released before the error check, so a failed reply does
										// not block later ticks.
										lock.release();
										if (c.inError()) {
											Log.e(fragment.getClass().getSimpleName(), "RealTimeDataBlockCommand was in error!");
											// For an is9022 instrument, an error drops the
											// instrument, with the switch-to-online message when
											// the command reports busy. For other instruments,
											// only a not-available reply stops sampling and shows
											// an alert; other errors just skip this tick.
											if (fragment.instrumentConnector != null && fragment.instrumentConnector.getInstrument()
													!= null && fragment.instrumentConnector.getInstrument().is9022()) {
												if (c.isBusy() == true) {
													fragment.instrumentConnector
															.setInstrument(null, R.string.switch_to_online_mode);
												} else {
													fragment.instrumentConnector
															.setInstrument(null, false);
												}
											} else if (c.isNotAvailable() == true) {
												fragment.stopMultimeterState();
												((MainActivity) fragment.getActivity()).showAlert(null, R.string.feature_not_available);
											}
										} else {
											Phase currSysType = c.getSysType();
											if (fragment.lastSysType != null && fragment.lastSysType != currSysType) {
												fragment.phaseHasChanged = true;
											} else {
												fragment.phaseHasChanged = false;
											}
											fragment.lastSysType = currSysType;

											fragment.onSamplingTick(requestTime, c.getDump(), c.getDataDump(), c.getHarmonicsDump(), currSysType);
										}
									}
								});
							}
						}
					} else {
						// With the flag off, the task ends its own executor; the checks avoid
						// calling shutdown again.
						if (!fragment.executor.isShutdown() && !fragment.executor.isTerminated() && !fragment.executor.isTerminating()) {
							fragment.executor.shutdown();
						}
					}
				}
			};
			// The first run starts immediately, then one runs every samplingPeriod seconds.
			this.executor.scheduleAtFixedRate(task, 0, this.samplingPeriod * 1000, TimeUnit.MILLISECONDS);
		}
	}

	private void onSamplingTick(final Date timestamp, final byte[] dump, final byte[] dataDump, final byte[] harmonicsDump, final Phase phaseType) {
		// The title is the request time as HH:mm:ss, for example 14:03:07; it is both the row
		// label and the itemHolder key.
		final String title = String.format("%1$tH:%1$tM:%1$tS", timestamp);
		final MultimeterFragment fragment = this;
		// doInBackground is empty; the task exists so onPostExecute updates the store and the list
		// on the UI thread, since this method is called from command callbacks.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("dump", dump);
				item.put("dataDump", dataDump);
				item.put("harmonicsDump", harmonicsDump);
				item.put("phaseType", phaseType);
				item.put("title", title);
				item.put("subtitle", phaseType.toValue());

				fragment.itemHolder.put(title, item);

				HashMap<String, String> listItem = new HashMap<String, String>();
				listItem.put("title", title);
				listItem.put("subtitle", phaseType.toValue());
				listItem.put("time", String.valueOf(timestamp.getTime()));
				fragment.listAdapter.add(listItem);
				// The new row is checked and loaded with userInteraction false, so the display
				// follows the latest sample while sampling continues.
				fragment.listView.setItemChecked(fragment.listAdapter.getPosition(listItem), true);
				fragment.onListItemClick(listItem, false);

				// Removes rows at position maxItem and beyond; with maxItem 10 and 11 rows after
				// an add, index 10 is removed, the count drops to 10 and the loop ends.
				for (int i = fragment.maxItem; i < fragment.listAdapter.getCount(); i++) {
					fragment.listAdapter.remove(fragment.listAdapter.getItem(i));
				}
				fragment.listAdapter.notifyDataSetChanged();
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void stopMultimeterState() {
		final MultimeterFragment fragment = this;
		// Runs on the UI thread because it touches the progress views; it is also called from the
		// scheduler thread and from command callbacks.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragment.setRealTimeActive(false);
				// Stops the combined-request queue if one was started.
				if ( fragment.multimeterDataCommandQueueHolder != null ){
					fragment.multimeterDataCommandQueueHolder.stopQueue();
				}
				fragment.progressBar.setIndeterminate(false);
				fragment.progressBarText.setText(R.string.realtime_disattivo);

				// Shuts the executor down only if it is not already shutting down; a run still
				// queued would see the cleared flag and try the same.
				if (fragment.executor != null
						&& !fragment.executor.isShutdown()
						&& !fragment.executor.isTerminated() &&
						!fragment.executor.isTerminating()) {
					fragment.executor.shutdown();
				}
			}
		});
	}

	private void startMultimeterState() {
		final MultimeterFragment fragment = this;
		// The flag is set before startSampling, so the immediate first run sends a request.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragment.setRealTimeActive(true);
				fragment.startSampling();
				fragment.progressBar.setIndeterminate(true);
				fragment.progressBarText.setText(R.string.realtime_attivo);
			}
		});
	}

	private void toggleMultimeterState() {
		// Reads the synchronized flag; both branches post their work to the UI thread.
		if ( isRealTimeActive() ){
			stopMultimeterState();
		}
		else {
			startMultimeterState();
		}
	}
}
