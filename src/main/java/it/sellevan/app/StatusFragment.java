/*
 * Shows an instrument's recording status as a list of label/value rows and lets the user start or
 * stop a recording from buttons inside the first row. While the fragment is shown, a scheduled
 * executor polls the instrument every 5 seconds through the InstrumentConnector. Each status reply
 * is posted to the UI thread and rebuilds the whole list. Start and stop commands pause the
 * polling, send the command, show a toast with the outcome and then restart polling. A
 * synchronized flag tells the polling task, the UI thread and the command callbacks whether
 * polling is on.
 */
package it.sellevan.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.StatusHeader;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.commands.CommandQueue;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.InstrumentStatusCommand;
import it.sellevan.app.instruments.commands.StartRecordingCommand;
import it.sellevan.app.instruments.commands.StopRecordingCommand;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class StatusFragment extends LeftDrawerMenuFragment {
	private SectionedListAdapter listAdapter;

	private ListView listView;
	
	private MainActivity currentActivity;
	
	/**
	 * Read and written only through the synchronized accessors, because the polling task, the UI
	 * thread and the command callbacks all use it.
	 */
	private boolean askRecordingInfoActive;
	
	private InstrumentConnector instrumentConnector;
	
	/**
	 * Queue returned by the most recent status request, kept so stopAskRecordingInfo can stop it.
	 */
	private CommandQueue commandQueue;
	
	/**
	 * Executor of the current polling session, or null when polling is off.
	 */
	private ScheduledThreadPoolExecutor askWorker;
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_list;
	}

	@Override
	protected String getActionBarText(String prevTitle) {
		// With an instrument the title is its name, a space and the status label, as "<name>
		// <label>". Without an instrument the previous title is kept. setInstrumentConnector must
		// have been called before this runs.
		return instrumentConnector.getInstrument() != null ? String.format("%s %s", instrumentConnector.getInstrument().getName(), getResources().getString(R.string.status_label)) : prevTitle;
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	public void setInstrumentConnector(InstrumentConnector instrumentConnector) {
		this.instrumentConnector = instrumentConnector;
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The cast assumes the view built by the superclass from getLayout is a ListView.
		listView = (ListView) super.onCreateView(inflater, container, savedInstanceState);

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setClickable(false);
		
		listAdapter = new SectionedListAdapter(getActivity(), R.layout.list_item_status, new String[] { "title" }, new int[] { R.id.list_item_status_title });
		listAdapter.setHideViewOnNull(true);
		// A row whose "button_start_show" or "button_stop_show" value is null hides that button,
		// so buildListItem controls visibility with "YES" or null.
		listAdapter.hideOnNullValues(new String[]{"button_start_show", "button_stop_show"}, new int[]{R.id.list_item_status_button_start, R.id.list_item_status_button_stop});
		final StatusFragment fragment = this;
		listAdapter.setOnInnerViewClickListener(new int[]{R.id.list_item_status_button_start, R.id.list_item_status_button_stop}, new SectionedListAdapter.OnInnerViewClickListener() {
			@Override
			public void onClick(View view, View itemView, HashMap<String, String> item) {
				// A button is disabled as soon as it is tapped and enabled again only in the
				// command callback, so taps made while a command is pending are ignored.
				if (view instanceof Button && !((Button) view).isEnabled())
					return;
				if (view.getId() == R.id.list_item_status_button_start) {
					((Button)view).setEnabled(false);
					fragment.sendStartRecording((Button)view);
				}
				else if (view.getId() == R.id.list_item_status_button_stop) {
					((Button)view).setEnabled(false);
					fragment.sendStopRecording((Button)view);
				}
			}
		});
		listView.setAdapter(listAdapter);

        // Cached so callbacks running on worker threads can reach the UI thread and resources.
        currentActivity = (MainActivity)this.getActivity();
		return listView;
	}

	@Override
	protected void onShow() {
		super.onShow();

		startAskRecordingInfo();
	}
	
	@Override
	protected void onHide() {
		super.onHide();
        stopAskRecordingInfo();
		// Replaces the list with one placeholder row with both buttons hidden, which stays until
		// the next status reply after the fragment is shown again.
		listAdapter.clear();

		HashMap<String, String> item = new HashMap<>();
		item.put("title", getActivity().getResources().getString(R.string.reading_status_message));
		item.put("button_start_show", null);
		item.put("button_stop_show", null);
		listAdapter.add(item);

		final StatusFragment fragment = this;
		getActivity().runOnUiThread(new Runnable() {
				
			@Override
			public void run() {
				fragment.listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The flag check makes repeated calls start only one executor. The task runs at once and then
	 * at a fixed rate of 5 seconds. Fixed-rate runs never overlap, and each run blocks until its
	 * reply arrives, so a slow reply delays the next poll rather than stacking requests.
	 */
	private void startAskRecordingInfo() {
        if (!isAskRecordingInfoActive()) {
        	this.setAskRecordingInfoActive(true);
        	final StatusFragment fragment = this;
            // A new executor is created on each start. stopAskRecordingInfo shuts it down.
            final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(5);
            askWorker = worker;
            Runnable task = new Runnable() {
            	
            	// The lock and the replied flag belong to the task instance and are reused by
            	// every run of this polling session.
            	private final Object lock = new Object();
            	
            	private boolean replied;
            	
                public void run() {
                	// Once the flag has been cleared, the next run shuts down its own executor
                	// instead of polling.
                	if (fragment.isAskRecordingInfoActive()) {
                		synchronized (lock) {
                			// Reset before sending so that a reply to an earlier run cannot end
                			// this run's wait.
                			replied = false;
                		}
                		fragment.commandQueue = instrumentConnector.askInstrumentStatus(new ICommandCallback<InstrumentStatusCommand>() {

    						@Override
    						public void call(InstrumentStatusCommand p) {
    							// Signalled before the result is handled, so the waiting poll is
    							// released for error replies too.
    							synchronized (lock) {
    								replied = true;
    								lock.notify();
    							}
    							if (p.inError()) {
    								Log.w(getClass().getSimpleName(), "Status request was in error!");
    							} else {
    								final StatusHeader statusHeader = (StatusHeader)p.getStatusHeader();
    								// The list adapter may only change on the UI thread.
    								currentActivity.runOnUiThread(new Runnable() {
    									@Override
    									public void run() {
    										onSamplingTick(statusHeader);
    									}
    								});
    							}
    						}
    					});
                		// block this poll until the status reply has arrived
                		synchronized (lock) {
                			try {
                				// Looping on the flag covers a reply that arrives before the wait
                				// starts, since the wait is then skipped, and spurious wake-ups.
                				while (!replied) {
                					lock.wait();
                				}
                			} catch (InterruptedException e) {
								// shutdownNow interrupts a waiting poll, and the run then ends
								// here after logging.
								Log.e(fragment.getClass().getName(), Log.getStackTraceString(e));
                			}
                    	}
                	} else if (!worker.isShutdown() && !worker.isTerminated() && !worker.isTerminating()) {
                		worker.shutdown();	
                	}
                	
                }
            };

            worker.scheduleAtFixedRate(task, 0, 5, TimeUnit.SECONDS);
        }
    }
	
	/**
	 * The int value is a string resource id resolved to its text. Both buttons are hidden.
	 */
	private HashMap<String, String> buildListItem(int messageResId, int value) {
		return buildListItem(messageResId, currentActivity.getResources().getString(value), false, false);
	}
	
	private HashMap<String, String> buildListItem(int messageResId, String messageValue) {
		return buildListItem(messageResId, messageValue, false, false);
	}
	
	private HashMap<String, String> buildListItem(int messageResId, int value, boolean startButtonVisible, boolean stopButtonVisible) {
		return buildListItem(messageResId, currentActivity.getResources().getString(value), startButtonVisible, stopButtonVisible);
	}
	
	/**
	 * The title joins the label resource and the value with a colon, e.g. label "A" and value "12"
	 * give "A: 12". A button key gets "YES" to show the button and null to hide it.
	 */
	private HashMap<String, String> buildListItem(int messageResId, String messageValue, boolean startButtonVisible, boolean stopButtonVisible) {
		HashMap<String, String> item = new HashMap<>();
		item.put("title", String.format("%s: %s", currentActivity.getResources().getString(messageResId), messageValue));
		item.put("button_start_show", startButtonVisible ? "YES" : null);
		item.put("button_stop_show", stopButtonVisible ? "YES" : null);
		return item;
	}
	
	/**
	 * Runs on the UI thread and does nothing until the view and activity exist. The list is cleared,
	 * refilled and notified there.
	 */
	private void onSamplingTick(StatusHeader statusHeader) {
		if (currentActivity != null && listAdapter != null) {
			Resources res = currentActivity.getResources();
			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yy HH:mm");
			
			listAdapter.clear();
			
			// An enabled or in-progress recording offers only Stop. A completed, force-stopped or
			// unrecognised state offers only Start, and the unrecognised state shows "-".
			if (statusHeader.isEnabled())
				listAdapter.add(buildListItem(R.string.stato_registrazione, R.string.stato_rec_enabled, false, true));
			else {
				if (statusHeader.isProgress())	
					listAdapter.add(buildListItem(R.string.stato_registrazione, R.string.stato_rec_progress, false, true));
				else if (statusHeader.isCompleted())
					listAdapter.add(buildListItem(R.string.stato_registrazione, R.string.stato_rec_completed, true, false));
				else if (statusHeader.isForcestopped())
					listAdapter.add(buildListItem(R.string.stato_registrazione, R.string.stato_rec_stopped, true, false));
				else
					listAdapter.add(buildListItem(R.string.stato_registrazione, "-", true, false));
            }
			
			listAdapter.add(buildListItem(R.string.stato_battery_label, statusHeader.isLowbattery() ?
					R.string.stato_battery_ko :
					R.string.stato_battery_ok));
			listAdapter.add(buildListItem(R.string.stato_numintperiods, String.valueOf(statusHeader.getNumIntegrationPeriods())));
			listAdapter.add(buildListItem(R.string.stato_intperiod, String.format("%d %s", statusHeader.getIntegrationPeriod(), res.getString(R.string.secondi))));
			// Autonomy in seconds is the number of remaining periods times the period length, e.g.
			// 100 periods of 10 seconds give 1000 seconds.
			listAdapter.add(buildListItem(R.string.stato_intperiodautonomy, String.format("%d %s", statusHeader.getIntegrationPeriodsAutonomy() * statusHeader.getIntegrationPeriod(), res.getString(R.string.secondi))));
			listAdapter.add(buildListItem(R.string.stato_memoria_disponibile, String.format("%d MB", statusHeader.getMemorysize())));
			listAdapter.add(buildListItem(R.string.stato_ordine, String.format("%d", statusHeader.getOrder())));
			listAdapter.add(buildListItem(R.string.stato_anomalie_enabled, String.format("%s", statusHeader.isAnomaliesEnabled() ? res.getString(R.string.si) : res.getString(R.string.no))));
			// The count rows for anomalies, spikes and inrush appear only when that feature is
			// enabled.
			if (statusHeader.isAnomaliesEnabled()) {
				listAdapter.add(buildListItem(R.string.stato_anomalie_numero, String.format("%d", statusHeader.getNumAnomalies())));
			}
			listAdapter.add(buildListItem(R.string.stato_spikes_enabled, String.format("%s", statusHeader.isVSpikesEnabled() ? res.getString(R.string.si) : res.getString(R.string.no))));
			if (statusHeader.isVSpikesEnabled()) {
				listAdapter.add(buildListItem(R.string.stato_spikes_numero, String.format("%d", statusHeader.getNumVspikes())));
			}
			listAdapter.add(buildListItem(R.string.stato_inrush_enabled, String.format("%s", statusHeader.isInrushEnabled() ? res.getString(R.string.si) : res.getString(R.string.no))));
			if (statusHeader.isInrushEnabled()) {
				listAdapter.add(buildListItem(R.string.stato_inrush_numero, String.format("%d", statusHeader.getNumInrush())));
			}
			// Manual start and stop show the manual label in place of a "dd-MM-yy HH:mm" date.
			listAdapter.add(buildListItem(R.string.stato_data_programstart, String.format("%s", statusHeader.isManualStart() ? res.getString(R.string.stato_manuale) : dateFormatter.format(statusHeader.getProgrammedStart()))));
			listAdapter.add(buildListItem(R.string.stato_data_programstop, String.format("%s", statusHeader.isManualStop() ? res.getString(R.string.stato_manuale) : dateFormatter.format(statusHeader.getProgrammedStop()))));
			listAdapter.add(buildListItem(R.string.stato_data_effective, String.format("%s", dateFormatter.format(statusHeader.getEffectiveStart()))));
			listAdapter.add(buildListItem(R.string.stato_data_attuale, String.format("%s", dateFormatter.format(statusHeader.getActualDate()))));
			
			final StatusFragment fragment = this;
			currentActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					fragment.listAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Stops the pending queue, shuts down the executor and clears the flag.
	 */
	private void stopAskRecordingInfo() {
		// Does nothing when polling is already off. Stopping the queue and interrupting the
		// executor release a poll that is blocked waiting for a reply.
		if (isAskRecordingInfoActive()) {
			if (commandQueue != null) {
				commandQueue.stopQueue();
			}
			if (askWorker != null) {
				askWorker.shutdownNow();
				askWorker = null;
			}
			
			this.setAskRecordingInfoActive(false);
		}
	}
	
	private void sendStartRecording(final Button button) {
		// Polling stops first so status requests do not run alongside the start command. The
		// callback restarts polling whether the command failed or succeeded.
		stopAskRecordingInfo();
		
		final StatusFragment fragment = this;
		
		instrumentConnector.startRecording(new Callback<StartRecordingCommand>() {

			@Override
			public void call(StartRecordingCommand p) {
				int toastMessage;
				if (p.inError()) {
					toastMessage = R.string.error_on_start_recording;
				} else {
					toastMessage = R.string.recording_successfully_started;					
				}
				final int i = toastMessage;
				
				fragment.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						button.setEnabled(true);
						Toast.makeText(fragment.currentActivity, i, Toast.LENGTH_SHORT).show();
					}
				});
				
				// Runs on the callback's thread. The synchronized flag check still ensures that
				// only one executor is started.
				startAskRecordingInfo();
			}
		});
	}

	private void sendStopRecording(final Button button) {
		// Same sequence as sendStartRecording: pause polling, send the command, re-enable the
		// button and toast on the UI thread, then resume polling.
		stopAskRecordingInfo();

		final StatusFragment fragment = this;
		
		instrumentConnector.stopRecording(new Callback<StopRecordingCommand>() {

			@Override
			public void call(StopRecordingCommand p) {
				int toastMessage;
				if (p.inError()) {
					toastMessage = R.string.error_on_stop_recording;
				} else {
					toastMessage = R.string.recording_successfully_stopped;
				}
				final int i = toastMessage;
				
				fragment.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						button.setEnabled(true);
						Toast.makeText(fragment.currentActivity, i, Toast.LENGTH_SHORT).show();
					}
				});
				
				startAskRecordingInfo();
			}
		});
	}

	/**
	 * Synchronized so a change made on one thread is seen by the polling task and the callbacks on
	 * other threads.
	 */
	synchronized void setAskRecordingInfoActive(boolean askRecordingInfoActive) {
		this.askRecordingInfoActive = askRecordingInfoActive;
	}

	public synchronized boolean isAskRecordingInfoActive() {
		return askRecordingInfoActive;
	}
}
