/*
 * Lists the recordings stored on the connected instrument, downloads one into a zipped local cloud
 * item, and deletes the last recording or all of them. onShow asks the connector for recording
 * info. The finished callback turns each RecordingInfoCommand result into a list row and a
 * payloadMap entry, and updateListView then swaps the progress bar for the list or the empty text.
 * Tapping a row starts a download: its progress callback drives a ProgressDialog, and its finished
 * callback reads the downloaded files, deletes them and passes their bytes to
 * saveCurrentSelectedRecording. The shared isDownloadActive flag lets the cancel button stop the
 * queue and makes the finished callback drop the result, while onHide resets the list so the next
 * onShow reloads it.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.DateUtils;
import com.pelsavik.android.FileUtils;
import com.pelsavik.android.Utils;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.PayloadRecInfo;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.LocalCloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.AnomalyBlockCommand;
import it.sellevan.app.instruments.commands.Command;
import it.sellevan.app.instruments.commands.DataBlockCommand;
import it.sellevan.app.instruments.commands.DataOfTestNumberCommand;
import it.sellevan.app.instruments.commands.DownloadRecordingFakeCommandQueue;
import it.sellevan.app.instruments.commands.HeaderOfTestNumberCommand;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.ICommandQueue;
import it.sellevan.app.instruments.commands.ListOfStringsAssociatedToLevelMarkerCommand;
import it.sellevan.app.instruments.commands.NumAnomalyBlocksCommand;
import it.sellevan.app.instruments.commands.NumDataBlocksCommand;
import it.sellevan.app.instruments.commands.NumberOfRecordingsForMacrotestCommand;
import it.sellevan.app.instruments.commands.ReadingDataForAnomaliesFakeCommand;
import it.sellevan.app.instruments.commands.RecordingHeaderCommand;
import it.sellevan.app.instruments.commands.RecordingInfoCommand;
import it.sellevan.app.instruments.commands.RecordingsDeleteAllCommand;
import it.sellevan.app.instruments.commands.RecordingsDeleteLastCommand;
import it.sellevan.app.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * This fragment shows the list of recordings present on the current instrument and allows the user to:
 * - download a recording
 * - delete the last recording or all recordings from the instrument
 */
public class RecordingsFragment extends LeftDrawerMenuFragment {

	private ListView listView;
	/**
	 * Holds one map per recording with the keys title, subtitle, timestamp and record_index, and
	 * orders rows with the comparator set in onCreateView.
	 */
	private SectionedListAdapter listAdapter;
	/**
	 * Must be set through setInstrumentConnector before the fragment is shown, since onShow and
	 * getActionBarText call it directly.
	 */
	private InstrumentConnector instrumentConnector;
	/**
	 * Maps each row's record_index string to the PayloadRecInfo it came from, so a tapped row can
	 * pass that recording's data type to the download; emptied in onHide.
	 */
	private HashMap<String, PayloadRecInfo> payloadMap = new HashMap<>();

	/**
	 * Visible while recording info is loading or a delete is running; updateListView hides it.
	 */
	private View progressBar;
	private TextView progressText;
	private View emptyText;

	//controlli per il dump
	private ProgressDialog progressDialog;
	/**
	 * True from the moment the user confirms a download until they confirm stopping it; once it is
	 * false the progress callback stops the queue and the finished callback drops the result.
	 */
	private boolean isDownloadActive;

	private View deleteLastButton;
	private View deleteAllButton;

	/**
	 * Imposta l'istanza di {@link InstrumentConnector} usata da questo fragment.
	 *
	 * @param connector istanza di {@link InstrumentConnector} dalla quale recuperare le informazioni
	 *                  dello strumento attualmente selezionato.
	 */
	public void setInstrumentConnector(InstrumentConnector connector) {
		instrumentConnector = connector;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_recordings;
	}

	@Override
	protected String getActionBarText(String currentTitle) {
		// Prefixes the stored-data label with the instrument's name, so an instrument named X
		// gives "X <label>"; without an instrument the title is left unchanged.
		return instrumentConnector.getInstrument() != null ? String.format("%s %s", instrumentConnector.getInstrument().getName(), getResources().getString(R.string.data_stored_label)) : currentTitle;
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured for use inside the anonymous listeners below.
		final RecordingsFragment fragment = this;
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The view starts in the loading state, with the progress bar shown and the list and empty
		// text hidden, until updateListView decides which one to show.
		progressBar = view.findViewById(R.id.recordings_progress);
		progressBar.setVisibility(View.VISIBLE);
		progressText = (TextView) view.findViewById(R.id.recordings_progress_text);
		emptyText = view.findViewById(R.id.recordings_text_empty);
		emptyText.setVisibility(View.GONE);
		listView = (ListView) view.findViewById(R.id.recordings_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setClickable(true);
		listView.setVisibility(View.GONE);

		listAdapter = new SectionedListAdapter(getActivity(), R.layout.list_item_title_subtitle, new String[] {"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle});
		listAdapter.setHideViewOnNull(true);

		// Dated rows come first, ordered by their yyyyMMddHHmmss timestamp, whose string order
		// matches time order. Undated rows follow, ordered by record_index parsed as an integer,
		// so index 2 sorts before 10 even though "10" < "2" as strings.
		listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				if ((lhs.get("timestamp") == null) && (rhs.get("timestamp") != null)) {
					return 1;
				} else if ((lhs.get("timestamp") != null) && (rhs.get("timestamp") == null)) {
					return -1;
				} else if ((lhs.get("timestamp") == null) && (rhs.get("timestamp") == null)) {
					return (Integer.valueOf(lhs.get("record_index"))).compareTo(Integer.valueOf(rhs.get("record_index")));
				} else {
					return lhs.get("timestamp").compareTo(rhs.get("timestamp"));
				}
			}
		});
		// Forwards row taps, with the tapped row's map, to onItemClickListener.
		listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
			@Override
			public void onClick(ViewGroup parent, View view, HashMap<String, String> item, int position) {
				onItemClickListener(parent, view, item, position);
			}
		});
		listView.setAdapter(listAdapter);

		deleteLastButton = view.findViewById(R.id.fragment_recordings_deletelast);
		deleteLastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.deleteLast();
			}
		});
		deleteAllButton = view.findViewById(R.id.fragment_recordings_deleteall);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.deleteAll();
			}
		});

		return view;
	}

	@Override
	protected void onShow() {
		super.onShow();
		// The list is reloaded from the instrument each time the fragment is shown; the finished
		// callback fills the adapter and the progress callback updates the percent text.
		instrumentConnector.askRecordingInfo(getAskRecordingInfoFinishedCallback(), getAskRecordingInfoProgressCallback());
	}

	@Override
	protected void onHide() {
		// Resetting here puts the view back in its loading state, so old rows are not shown while
		// onShow asks again.
		payloadMap.clear();
		listAdapter.clear();
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		super.onHide();
	}

	private void onItemClickListener(ViewGroup parent, View view, HashMap<String, String> item, int position) {
		final RecordingsFragment fragment = this;
		// Marks the tapped row as the single selected one.
		listView.setItemChecked(position, true);
		// record_index was stored with String.valueOf of the recording index, so it parses back as
		// a short; the same string is the payloadMap key.
		final short recordIndex = Short.valueOf(item.get("record_index"));
		final PayloadRecInfo payloadRecInfo = payloadMap.get(item.get("record_index"));

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(getResources().getString(R.string.attenzione));
		alertBuilder.setMessage(getResources().getString(R.string.procedere_dump));
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// This runs on the UI thread, where runOnUiThread runs its task at once, so
				// progressDialog already exists if the else branch below dismisses it.
				fragment.initProgressDialog(fragment.getResources().getString(R.string.download_recording_started_message));
				// Set before the download starts so the first progress callback does not stop the
				// queue.
				isDownloadActive = true;
				if(instrumentConnector != null) {
					// Both callbacks are built fresh for each download, so the progress callback's
					// increment state starts empty every time.
					instrumentConnector.startDownloadRecording(fragment.getActivity(), recordIndex, payloadRecInfo.getDataType(), fragment.getDownloadRecordingFinishedCallback(), getDownloadRecordingProgressCallback());
				} else {
					isDownloadActive = false;
					progressDialog.dismiss();
				}
				dialog.dismiss();
			}
		});
		alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}

	//in modo da mostrare il progress (riusabile)
	private Callback<DownloadRecordingFakeCommandQueue> getDownloadRecordingProgressCallback() {
		// Maps the queue's next command to a progress message and step. Fixed phases (block
		// counts, header, anomaly read) advance the bar by 1000 of its 100000. Per-block phases
		// share what is left of the bar equally among the commands counted when the phase starts.
		final RecordingsFragment fragment = this;
		return new Callback<DownloadRecordingFakeCommandQueue>() {

			//controlli utilizzati nella gestione del progress, si riutilizza se in più parti del comando si rilevano
			//lo stesso comando, in particolare, quello relativo ai datablocks.
			private Integer progressIncrement;
			// Number of steps the current per-block phase shows as its total.
			private Integer totalCount;
			// Executed-command count when the phase began, subtracted so the shown index restarts
			// at 1 for each phase.
			private Integer offsetCounter;

			private void initProgressIncrement(DownloadRecordingFakeCommandQueue q) {
				initProgressIncrement(q, 0);
			}

			// Worked example: with progress at 3000 and 50 commands queued, remainProgress is
			// 100000 - 3000 - 500 = 96500, giving an increment of 1930 that fills the bar to about
			// 99500. When there are more commands than remaining units, the increment is floored
			// to 1.
			private void initProgressIncrement(DownloadRecordingFakeCommandQueue q, int offsetTotal) {
				Float total = Float.valueOf(q.count() + offsetTotal);
				Float remainProgress = Float.valueOf(fragment.progressDialog.getMax() - fragment.progressDialog.getProgress() - 500);
				progressIncrement = Math.max(Float.valueOf(remainProgress / total).intValue(), 1);
				totalCount = total.intValue();
				// With 12 commands already executed here, the first block shows as 1 and the next
				// as 2 (13 - 12 + 1).
				offsetCounter = q.getExecutedCommands().size();
			}

			@Override
			public void call(DownloadRecordingFakeCommandQueue commandQueue) {
				// Once the user has stopped the download the queue is told to stop; the dialog
				// update below still runs for this call.
				if(!isDownloadActive) {
					commandQueue.stopQueue();
				}
				// Progress is reported for the command about to run, not the one just finished.
				Command peekCommand = commandQueue.readNextCommand();
				if(peekCommand instanceof NumDataBlocksCommand) {
					updateProgressDialog(R.string.getting_number_of_datablock_message, 1000);
				} else if (peekCommand instanceof RecordingHeaderCommand) {
					updateProgressDialog(R.string.getting_recording_header_message, 1000);
				} else if (peekCommand instanceof DataBlockCommand) {
					// Computed on the first block command of the phase and reused for the rest of
					// it.
					if(progressIncrement == null) {
						initProgressIncrement(commandQueue);
					}
					updateProgressDialog(String.format(fragment.getResources().getString(R.string.getting_data_block_message_format),
							(commandQueue.getExecutedCommands().size() - offsetCounter + 1),
							totalCount), progressIncrement);
				} else if(peekCommand instanceof ReadingDataForAnomaliesFakeCommand) {
					updateProgressDialog(R.string.reading_anomalies_message, 1000);
					// Cleared so the anomaly blocks that follow get their own increment, total and
					// start offset instead of reusing the data-block ones.
					progressIncrement = null;
				} else if(peekCommand instanceof NumAnomalyBlocksCommand) {
					updateProgressDialog(R.string.getting_anomaly_blocks_message, 1000);
				} else if (peekCommand instanceof AnomalyBlockCommand) {
					if(progressIncrement == null) {
						initProgressIncrement(commandQueue);
					}
					updateProgressDialog(String.format(fragment.getResources().getString(R.string.getting_anomaly_block_message_format),
							(commandQueue.getExecutedCommands().size() - offsetCounter + 1),
							totalCount), progressIncrement);
				} else if(peekCommand instanceof HeaderOfTestNumberCommand) {
					if(progressIncrement == null) {
						// The queue's getTotal() is added to the queued count here, so the
						// increment and the shown total cover more steps than the commands
						// currently queued.
						initProgressIncrement(commandQueue, commandQueue.getTotal());
					}
					updateProgressDialog(String.format(fragment.getResources().getString(R.string.verify_downloadheaders),
							(commandQueue.getExecutedCommands().size() - offsetCounter + 1),
							totalCount), progressIncrement);
				} else if(peekCommand instanceof DataOfTestNumberCommand) {
					if(progressIncrement == null) {
						initProgressIncrement(commandQueue);
					}
					updateProgressDialog(String.format(fragment.getResources().getString(R.string.verify_downloaddatablocks),
							(commandQueue.getExecutedCommands().size() - offsetCounter + 1),
							totalCount), progressIncrement);
				} else if(peekCommand instanceof ListOfStringsAssociatedToLevelMarkerCommand) {
					if(progressIncrement == null) {
						initProgressIncrement(commandQueue);
					}
					updateProgressDialog(String.format(fragment.getResources().getString(R.string.verify_measuresname),
							(commandQueue.getExecutedCommands().size() - offsetCounter + 1),
							totalCount), progressIncrement);
				}
			}
		};
	}

	/**
	 * Runs when the download queue ends, and judges success only by the last executed command. If
	 * that command exists and is not in error, the header and data files, plus an anomaly file
	 * when present, are read into memory, deleted and offered for saving under their extensions.
	 * Otherwise the user gets an error toast.
	 */
	private Callback<DownloadRecordingFakeCommandQueue> getDownloadRecordingFinishedCallback() {
		final RecordingsFragment fragment = this;

		return new Callback<DownloadRecordingFakeCommandQueue>() {
			@Override
			public void call(final DownloadRecordingFakeCommandQueue commandQueue) {
				// A download stopped by the user is neither saved nor reported as an error.
				if (!fragment.isDownloadActive) {
					return;
				}
				//capire se non ci sono problemi...
				final Command lastCommand = commandQueue.getLastExecutedCommand();
				if ((lastCommand != null) && (!lastCommand.inError())) {
					// Incrementing by the whole max fills the bar whatever its current value,
					// since a ProgressBar clamps progress to its max.
					fragment.updateProgressDialog(null, fragment.progressDialog.getMax());
					fragment.progressDialog.dismiss();

					final DownloadRecordingFakeCommandQueue q = commandQueue;

					final Runnable showReadingError = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(fragment.getActivity(), R.string.message_device_reading_error, Toast.LENGTH_LONG).show();
						}
					};
					// Both the header file and the data file are required; without either there is
					// nothing to save.
					if((q.getHeaderFile() == null) || (q.getDataFile() == null)) {
						fragment.getActivity().runOnUiThread(showReadingError);
						return;
					}

					File[] files;
					// The anomaly file is optional, so files holds either two or three entries.
					if(q.getAnomalyFile() == null) {
						files = new File[]{q.getHeaderFile(), q.getDataFile()};
					} else {
						files = new File[]{q.getHeaderFile(), q.getDataFile(), q.getAnomalyFile()};
					}

					byte[][] datas = new byte[files.length][];
					String[] filenames = new String[files.length];

					// Tracks the file being read so the log names it if reading fails.
					String filePath = "";
					try {
						for (int i = 0; i < files.length; i++) {
							File f = files[i];
							filePath = f.getAbsolutePath();
							datas[i] = FileUtils.read(f);
							// Only the extension is kept; saveCurrentSelectedRecording prefixes it
							// with the item hash, so an extension x becomes <hash>.x inside the
							// zip.
							filenames[i] = Utils.getFileExtension(f.getName());
							// Each file is removed right after its bytes are read into datas.
							f.delete();
						}
					} catch (IOException e) {
						Log.e(getClass().getSimpleName(), String.format("Error on reading downloaded file %s", filePath), e);
						// On a read error the user is told and nothing is saved. Files already read
						// have been deleted; later ones are left on disk.
						fragment.getActivity().runOnUiThread(showReadingError);
						return;
					}

					fragment.saveCurrentSelectedRecording(q.getCloudItemCategory(), datas, filenames, true);
				} else {
					fragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(fragment.getActivity(), R.string.message_device_reading_error, Toast.LENGTH_LONG).show();
							fragment.progressDialog.dismiss();

							// For an instrument where is9022 holds, the connector's instrument is
							// cleared: with the switch_to_download_mode message when the last
							// command reported busy, otherwise with false.
							if((fragment.instrumentConnector != null) && (fragment.instrumentConnector.getInstrument() != null) && (fragment.instrumentConnector.getInstrument().is9022())) {
								if((lastCommand != null) && (lastCommand.isBusy())) {
									fragment.instrumentConnector.setInstrument(null, R.string.switch_to_download_mode);
								} else {
									fragment.instrumentConnector.setInstrument(null, false);
								}
							}
						}
					});
				}
			}
		};
	}

	/**
	 * Called once per recording-info load. The macrotest alert takes priority over the generic
	 * error toast, so at most one of them is shown.
	 */
	private void updateListView(final boolean errorOnGetRecordingInfo, final boolean showMacrotestBusyAlert) {
		final RecordingsFragment fragment = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rows were added to the adapter before this runs, so the notify makes the list
				// redraw them.
				fragment.listAdapter.notifyDataSetChanged();
				fragment.progressBar.setVisibility(View.GONE);

				// Exactly one of the list and the empty text ends up visible, depending on whether
				// any row was added.
				if(fragment.listAdapter.getCount() > 0) {
					fragment.emptyText.setVisibility(View.GONE);
					fragment.listView.setVisibility(View.VISIBLE);
				} else {
					fragment.emptyText.setVisibility(View.VISIBLE);
					fragment.listView.setVisibility(View.GONE);
				}

				if(showMacrotestBusyAlert) {
					((MainActivity) fragment.getActivity()).showAlert(null, R.string.verify_error_instrumentshouldbeindumpmode);
				} else if (errorOnGetRecordingInfo) {
					Toast.makeText(fragment.getActivity(), R.string.message_get_recording_info_error, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Replaces any previous dialog with a fresh horizontal one at 0 of 100000. The large max keeps
	 * per-block increments whole numbers even when there are many blocks.
	 */
	private void initProgressDialog(final String message) {
		final RecordingsFragment fragment = this;
		//rendo l'update sull'UIThread...
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
				}
				fragment.progressDialog = new ProgressDialog(getActivity());
				fragment.progressDialog.setMessage(message);
				fragment.progressDialog.setCancelable(false);
				fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				fragment.progressDialog.setIndeterminate(false);
				fragment.progressDialog.setProgressNumberFormat(null);
				fragment.progressDialog.setMax(100000);
				fragment.progressDialog.setProgress(0);

				//gestione del cancel: se in download, devo alzare un alert
				fragment.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, fragment.getResources().getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
				fragment.progressDialog.show();
				Button dialogButton = fragment.progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity)fragment.getActivity()).showConfirmDialog(R.string.attenzione, R.string.fermare_dump, new Runnable() {
							@Override
							public void run() {
								// This only clears the flag; the queue itself is stopped on the
								// next progress callback.
								fragment.stopDownloadRecording();
								fragment.progressDialog.dismiss();
							}
						}, new Runnable() {
							@Override
							public void run() {
								//non faccio niente
							}
						});
					}
				});
			}
		});
	}

	private void stopDownloadRecording() {
		isDownloadActive = false;
	}

	private void updateProgressDialog(int stringId, int increment) {
		String strMessage = getResources().getString(stringId);
		updateProgressDialog(strMessage, increment);
	}

	/**
	 * Posts both changes to the UI thread because the download callbacks call this from whatever
	 * thread they run on. The increment adds to the current progress rather than setting it.
	 */
	private void updateProgressDialog(final String message, final int increment) {
		//rendo l'update sull'UIThread...
		final RecordingsFragment fragment = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragment.progressDialog.setMessage(message);
				fragment.progressDialog.incrementProgressBy(increment);
			}
		});
	}

	/**
	 * Rebuilds the list from every executed command. Any command in error marks the load as
	 * failed, and a NumberOfRecordingsForMacrotestCommand in error also requests the dump-mode
	 * alert. Each successful RecordingInfoCommand that carries info becomes one row.
	 */
	private Callback<ICommandQueue> getAskRecordingInfoFinishedCallback() {
		final RecordingsFragment fragment = this;
		return new Callback<ICommandQueue>() {
			@Override
			public void call(final ICommandQueue commandQueue) {
				// The adapter the list shows is rebuilt on the UI thread only.
				if (Looper.myLooper() != Looper.getMainLooper()) {
					final Callback<ICommandQueue> callback = this;
					fragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.call(commandQueue);
						}
					});
					return;
				}
				boolean errorOccurredDuringQueueProcessing = false;
				boolean showMacrotestBusyAlert = false;
				// Cleared first so a reload after a delete does not keep the removed rows;
				// payloadMap entries are overwritten key by key.
				fragment.listAdapter.clear();
				for (Command command : commandQueue.getExecutedCommands()) {
					if (command.inError()) {
						errorOccurredDuringQueueProcessing = true;
						if (command instanceof NumberOfRecordingsForMacrotestCommand) {
							//l'errore in getting all'avvio del command, non permette di proseguire
							//e indica un errore sullo strumento dove nn si è in modalità corretta
							showMacrotestBusyAlert = true;
						}
					} else {
						if (command instanceof RecordingInfoCommand) {
							PayloadRecInfo item = ((RecordingInfoCommand) command).getInfo();
							if (item != null) {
								HashMap<String, String> itemMap = new HashMap<>();
								ArrayList<String> titleParts = new ArrayList<>();
								String titleLabel;
								// Any category not listed here falls back to the recording label.
								switch (item.getDataType().getCategory()) {
									case recording:
										titleLabel = fragment.getResources().getString(R.string.payloadrecinfo_recording);
										break;
									case snapshot:
										titleLabel = fragment.getResources().getString(R.string.payloadrecinfo_snapshot);
										break;
									case inrush:
										titleLabel = fragment.getResources().getString(R.string.payloadrecinfo_inrush);
										break;
									case unknown:
										titleLabel = fragment.getResources().getString(R.string.payloadrecinfo_unknown);
										break;
									default:
										titleLabel = fragment.getResources().getString(R.string.payloadrecinfo_recording);
										break;
								}
								titleParts.add(titleLabel);
								// The length in seconds is duration times number of integration
								// periods. For example, 10 and 6 give a title such as "<label> -
								// 60 s", while a product of zero or less leaves just the label.
								if(item.getIntegrationPeriodDuration()*item.getIntegrationPeriodNumber() > 0) {
									titleParts.add(String.format("%1$d s", item.getIntegrationPeriodDuration()*item.getIntegrationPeriodNumber()));
								}
								itemMap.put("title", StringUtils.join(titleParts, " - "));
								Date itemDate = item.getDate();
								// Without a date the row has no subtitle, which is hidden since
								// setHideViewOnNull is on, and no timestamp, so the comparator
								// places the row after the dated ones.
								if(itemDate == null) {
									itemMap.put("subtitle", null);
									itemMap.put("timestamp", null);
								} else {
									itemMap.put("subtitle", DateUtils.formatDate(itemDate, "dd/MM/yyyy HH:mm"));
									itemMap.put("timestamp", DateUtils.formatDate(itemDate, "yyyyMMddHHmmss"));
								}
								itemMap.put("record_index", String.valueOf(item.getRecordingIndex()));
								// The same string key is read back when the row is tapped.
								fragment.payloadMap.put(itemMap.get("record_index"), item);
								fragment.listAdapter.add(itemMap);
							}
						}
					}
				}
				fragment.updateListView(errorOccurredDuringQueueProcessing, showMacrotestBusyAlert);
			}
		};
	}

	/**
	 * Shows executed / (executed + still queued) as a whole percent; for example, 3 executed and 1
	 * queued gives 75%.
	 */
	private Callback<ICommandQueue> getAskRecordingInfoProgressCallback() {
		final RecordingsFragment fragment = this;
		return new Callback<ICommandQueue>() {
			@Override
			public void call(ICommandQueue commandQueue) {
				final int total = commandQueue.getExecutedCommands().size() + commandQueue.count();
				final Float progress = ((float) commandQueue.getExecutedCommands().size()) / ((float) total) * 100;
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragment.progressText.setText(String.format("%.0f%%", progress));
					}
				});
			}
		};
	}

	/**
	 * Asks the user for a name on the UI thread, then stores the downloaded files as one zip
	 * attached to a new local cloud item. When areFileExtension is true each filenames entry is an
	 * extension and becomes <hash>.<ext>; otherwise the names are used as given. files and
	 * filenames must have the same length.
	 */
	private void saveCurrentSelectedRecording(final CloudItem.Category category, final byte[][] files, final String[] filenames, final boolean areFileExtension) {
		final RecordingsFragment fragment = this;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
				alertBuilder.setTitle(getResources().getString(R.string.salvataggioregistrazione_titolo));

				final EditText input = new EditText(getActivity());
				alertBuilder.setView(input);
				alertBuilder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Backslash, slash and percent are removed and blanks are trimmed, so a
						// name such as " a/b% " becomes "ab".
						String filename = input.getText().toString().replace("\\", "").replace("/", "").replace("%", "").trim();

						Date now = new Date();
						if (filename.isEmpty()) {
							// An empty name falls back to "rec" followed by the save time as
							// day-month-year hour:minute:second.
							filename = String.format("rec %1$td-%1$tm-%1$tY %1$tH:%1$tM:%1$tS", now);
						}

						Instrument instrument = fragment.instrumentConnector.getInstrument();
						// The hash is built from the name, the save time and the instrument's
						// unique code, and it also names the files inside the zip.
						String hash = CloudItem.buildHashTag(filename, now, instrument.getUniqueCode());

						// The new item gets a generated local id, no cloud id, an empty note and
						// PUBLISHING status.
						LocalCloudItem.Cursor cursor = new LocalCloudItem.Cursor(
								LocalCloudItem.generateLocalCid(), //cidLocal
								null, //cid
								now,
								category,
								hash,
								instrument.getCid(), //instrument-cid
								filename,
								"", //note
								CloudItem.Status.PUBLISHING);
						// Positions the cursor on its single row so CloudItem.create can read it.
						cursor.moveToFirst();

						CloudItemsHelper cloudItemHelper = new CloudItemsHelper();
						// The item is saved before its file is written, so a failure below must
						// delete it again.
						CloudItem savedItem = cloudItemHelper.saveCloudItem(getActivity(), CloudItem.create(cursor));

						try {
							String[] vFileNames = new String[files.length];
							if(areFileExtension) {
								for(int i = 0; i < filenames.length; i++) {
									vFileNames[i] = String.format("%s.%s", hash, filenames[i]);
								}
							} else {
								for(int i = 0; i < filenames.length; i++) {
									vFileNames[i] = filenames[i];
								}
							}
							byte[] zipBytes = ZipUtils.createZipFile(getActivity(), files, vFileNames);
							savedItem.saveAppFile(getActivity(), zipBytes);
						} catch (IOException exception) {
							// Undoing the save means no item is kept without its zip.
							cloudItemHelper.deleteCloudItem(getActivity(), savedItem);

							Log.e(fragment.getClass().getName(), Log.getStackTraceString(exception));
							// This handler already runs on the UI thread, so the toast is shown at
							// once.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), R.string.recording_saving_error_message, Toast.LENGTH_LONG).show();
								}
							});
						}

						dialog.dismiss();
					}
				});
				alertBuilder.show();
			}
		});
	}

	/**
	 * Does nothing without a connector or when the list is empty. After confirmation it shows the
	 * progress bar, asks the instrument to delete its last recording, and reloads the list once
	 * the command's callback fires; updateListView then hides the bar again.
	 */
	private void deleteLast() {
		if ((instrumentConnector != null) && (listAdapter != null) && (listAdapter.getCount() > 0)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setTitle(getResources().getString(R.string.attenzione));
			alertBuilder.setMessage(getResources().getString(R.string.elimina_ultimaregistrazione_alert));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					progressBar.setVisibility(View.VISIBLE);
					instrumentConnector.askDeleteLastRecording(new ICommandCallback<RecordingsDeleteLastCommand>() {
						@Override
						public void call(RecordingsDeleteLastCommand command) {
							// The reload runs without checking the delete command's outcome; the
							// refreshed list shows what remains.
							instrumentConnector.askRecordingInfo(getAskRecordingInfoFinishedCallback(), getAskRecordingInfoProgressCallback());
						}
					});
					dialog.dismiss();
				}
			});
			alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alertBuilder.create().show();
		}
	}

	/**
	 * Same flow as deleteLast, but it asks the instrument to delete every recording before
	 * reloading the list.
	 */
	private void deleteAll() {
		if ((instrumentConnector != null) && (listAdapter != null) && (listAdapter.getCount() > 0)) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setTitle(getResources().getString(R.string.attenzione));
			alertBuilder.setMessage(getResources().getString(R.string.elimina_registrazioni_alert));
			alertBuilder.setCancelable(false);
			alertBuilder.setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					progressBar.setVisibility(View.VISIBLE);
					instrumentConnector.askDeleteAllRecording(new ICommandCallback<RecordingsDeleteAllCommand>() {
						@Override
						public void call(RecordingsDeleteAllCommand command) {
							instrumentConnector.askRecordingInfo(getAskRecordingInfoFinishedCallback(), getAskRecordingInfoProgressCallback());
						}
					});
					dialog.dismiss();
				}
			});
			alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alertBuilder.create().show();
		}
	}
}
