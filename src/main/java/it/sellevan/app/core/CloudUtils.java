/*
 * Turns a stored CloudItem into ModuleData using the MetaProtocol of the instrument that produced
 * it. openCloudItem finds the instrument by id and builds its protocol, then buildModuleData
 * dispatches on the item category. Recording, inrush and snapshot read separate header, data and
 * side files. Verify, solar and ivck walk the item's zip entries and group them per measurement.
 * Failures show a Toast on the UI thread and return null.
 */
package it.sellevan.app.core;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.chilkatsoft.CkString;
import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.Utils;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.helpers.InstrumentsHelper;
import it.sellevan.app.utils.UrlManagerBuilder;
import it.sellevan.app.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlvm.iphone.NSData;

public class CloudUtils {
	/**
	 * The Activity is used both for reading the item's files and for posting toasts on the UI
	 * thread.
	 */
	private final Activity context;
	
	public CloudUtils(Activity context) {
		super();
		this.context = context;
	}

	/**
	 * Groups zip entries by base name into a map from measurement index to its parts: hed and dat
	 * bytes plus a four-byte media flag array. The cmt entries of all measurements are
	 * concatenated into one comment buffer.
	 */
	public ModuleData buildVerifyModuleData(final CloudItem item, final MetaProtocol metaProtocol) {
		final ByteArrayOutputStream cmt = new ByteArrayOutputStream();
		final HashMap<String, HashMap<String, byte[]>> dati = new HashMap<>();
		
		// Extensions are compared case-sensitively here, unlike the solar builder, which
		// lowercases them first.
		final List<String> availableExtensions = Arrays.asList("hed","dat", "jpg", "m4v", "mp3", "txt");
				
		// iterateAllFiles calls this callback for each zip entry, and the callback fills the final
		// locals captured above.
		item.iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
					
			@Override
			public void run(CkZipEntry fileEntry) {
				if (!fileEntry.get_IsDirectory()) {
					CkString fName = new CkString();
					fileEntry.get_FileName(fName);

					String filename = fName.getString();
					String extension = Utils.getFileExtension(filename);
					String measureIndex = Utils.getFileBasename(filename);
					// Entries with no base name are skipped before any other check, including cmt
					// files.
					if (measureIndex==null || measureIndex.equals("")) {
						return;
					}

					// Comment bytes are appended in entry order; a read failure is logged and that
					// entry is skipped.
					if (extension.equals("cmt")) {
						try {
							cmt.write(ZipUtils.readEntryData(fileEntry));
						} catch (IOException e) {
							Log.e(getClass().getSimpleName(), e.getMessage(), e);
						}
						return;
					}

					// Unlisted extensions are dropped before a map entry is created, so a
					// measurement appears only if it has at least one listed file.
					if (availableExtensions.indexOf(extension)<0) {
						return;
					}

					if (!dati.containsKey(measureIndex))
					{
						HashMap<String, byte[]> content = new HashMap<>();
						// Media flags in slot order are m4v, mp3, jpg and txt. A matching file
						// sets its slot to 1, but its bytes are not kept.
						content.put("media", new byte[] { 0, 0, 0, 0 });
						dati.put(measureIndex, content);
					}
					

					HashMap<String, byte[]> content = dati.get(measureIndex);
					// A second hed or dat entry with the same base name replaces the earlier
					// bytes.
					if (extension.equals("dat"))
						content.put("dat", ZipUtils.readEntryData(fileEntry));
					else
						if (extension.equals("hed"))
							content.put("hed", ZipUtils.readEntryData(fileEntry));
						else
							if (extension.equals("m4v"))
								content.get("media")[0] = 1;
							else
								if (extension.equals("mp3"))
									content.get("media")[1] = 1;
								else
									if (extension.equals("jpg"))
										content.get("media")[2] = 1;
									else
										if (extension.equals("txt"))
											content.get("media")[3] = 1;
				}
			}
		});
		
		// The map-based constructor receives the grouped parts, the comment bytes, the category
		// name and the item itself.
		ModuleData md = new ModuleData(metaProtocol, dati, NSData.dataWithBytesOrNull(cmt.toByteArray()), CloudItem.Category.verify.toString(), item);
		
		return md;
	}
	
	/**
	 * Recording, inrush and snapshot take the header from the header file and the data from their
	 * own file. Verify, solar and ivck delegate to a zip builder, and any other category returns
	 * null.
	 */
	public ModuleData buildModuleData(CloudItem item, MetaProtocol metaProtocol) {
		NSData headerData = NSData.dataWithBytesOrNull(item.readHeaderFile(context));
		NSData dataData = null;
		ModuleData md = null;
		
		CloudItem.Category category = item.getCategory();
		switch (category) {
		case recording:
			dataData = NSData.dataWithBytesOrNull(item.readRecordingFile(context));
			break;
		case inrush:
			dataData = NSData.dataWithBytesOrNull(item.readInrushFile(context));
			break;
		// The snapshot header is replaced by the bin file when it is non-empty, and then by the
		// tsn file when that is non-empty, so tsn wins when both exist.
		case snapshot:
			byte[] binData = item.readBinFile(context);
			if (binData.length > 0) {
				headerData = NSData.dataWithBytesOrNull(binData);
			}
			byte[] tsnData = item.readTsnFile(context);
			if (tsnData.length > 0) {
				headerData = NSData.dataWithBytesOrNull(tsnData);
			}
			dataData = NSData.dataWithBytesOrNull(item.readSnapshotFile(context));
			break;
		case verify:
			md = buildVerifyModuleData(item, metaProtocol);
			break;
		case solar:
			md = buildIVModuleData(item, metaProtocol);
			break;
		case ivck:
			md = buildIVCKModuleData(item, metaProtocol);
			break;
		default:
			return null;
		}
		
		// Only the file-based categories reach here; they also load anomalies, spikes, notes and
		// harmonics, and the harmonics are attached after construction.
		if (md==null) {
			NSData anomaliesData = NSData.dataWithBytesOrNull(item.readAnomaliesFile(context));
			NSData spikesData = NSData.dataWithBytesOrNull(item.readSpikesFile(context));
			NSData noteData = NSData.dataWithBytesOrNull(item.readNoteFile(context));
			NSData harmonicsData = NSData.dataWithBytesOrNull(item.readHarmonicsFile(context));
			
			md = new ModuleData(metaProtocol, headerData, dataData, 
								anomaliesData, spikesData, noteData, item.getCategory().toString());
			md.setHarmonicsImplicitData(harmonicsData, null);
		}
		
		return md;
	}

	/**
	 * The device language picks the URL resources for the instrument lookup. Returns null with a
	 * toast when the instrument is unknown, the app file is missing or no protocol is built; a
	 * NumberFormatException is only logged.
	 */
	public ModuleData openCloudItem(final CloudItem item) {
		try {
			InstrumentsHelper instrumentsHelper = new InstrumentsHelper(UrlManagerBuilder.buildFromResources(Locale.getDefault().getLanguage(), context.getResources()));
			Instrument instrument = instrumentsHelper.get(context, item.getInstrumentId());
			
			if (instrument!=null) {
				File file = item.getAppFile(context);
				MetaProtocol mp = instrument.buildMetaProtocol(context);
				if (file.exists() && mp!=null) {
					return buildModuleData(item, mp);
				} else {
					final CloudUtils utils = this;
					// runOnUiThread posts the toast to the UI thread, so this also works when
					// called from another thread.
					context.runOnUiThread(new Runnable() {
						
						@Override
							public void run() {
								Toast.makeText(utils.context, "Impossibile caricare il file.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				final CloudUtils utils = this;
				context.runOnUiThread(new Runnable() {
					
					@Override
						public void run() {
							Toast.makeText(utils.context, "Non ho in memoria lo strumento  con il quale e' stato prodotto il file", Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (NumberFormatException e) {
			Log.e(getClass().getName(), Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Same grouping as the verify builder, but it keeps ivi and ivf bytes instead of hed and dat,
	 * and tags the result as solar.
	 */
	public ModuleData buildIVModuleData(final CloudItem item, final MetaProtocol metaProtocol) {
		final ByteArrayOutputStream cmt = new ByteArrayOutputStream();
		final HashMap<String, HashMap<String, byte[]>> dati = new HashMap<>();
		
		final List<String> availableExtensions = Arrays.asList("ivi", "ivf", "zst", "jpg", "m4v", "mp3", "txt");
		
		item.iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
					
			@Override
			public void run(CkZipEntry fileEntry) {
				if (!fileEntry.get_IsDirectory()) {
					CkString fName = new CkString();
					fileEntry.get_FileName(fName);

					String filename = fName.getString();
					// Lowercasing lets upper-case extensions such as .IVI match the list.
					String extension = Utils.getFileExtension(filename).toLowerCase();
					String measureIndex = Utils.getFileBasename(filename);
					if (measureIndex==null || measureIndex.equals("")) {
						return;
					}

					if (extension.equals("cmt")) {
						try {
							cmt.write(ZipUtils.readEntryData(fileEntry));
						} catch (IOException e) {
							Log.e(getClass().getSimpleName(), e.getMessage(), e);
						}
						return;
					}

					if (availableExtensions.indexOf(extension)<0) {
						return;
					}

					if (!dati.containsKey(measureIndex))
					{
						HashMap<String, byte[]> content = new HashMap<>();
						content.put("media", new byte[] { 0, 0, 0, 0 });
						dati.put(measureIndex, content);
					}
					

					HashMap<String, byte[]> content = dati.get(measureIndex);
					if (extension.equals("ivi"))
						content.put("ivi", ZipUtils.readEntryData(fileEntry));
					else
						if (extension.equals("ivf"))
							content.put("ivf", ZipUtils.readEntryData(fileEntry));
						else
							if (extension.equals("m4v"))
								content.get("media")[0] = 1;
							else
								if (extension.equals("mp3"))
									content.get("media")[1] = 1;
								else
									if (extension.equals("jpg"))
										content.get("media")[2] = 1;
									else
										if (extension.equals("txt"))
											content.get("media")[3] = 1;
				}
			}
		});
		
		ModuleData md = new ModuleData(metaProtocol, dati, NSData.dataWithBytesOrNull(cmt.toByteArray()), CloudItem.Category.solar.toString(), item);
		
		return md;
	}

	
	/**
	 * Same logic as the verify builder, with the result tagged with the ivck category.
	 */
	private ModuleData buildIVCKModuleData(final CloudItem item, final MetaProtocol metaProtocol) {
		final ByteArrayOutputStream cmt = new ByteArrayOutputStream();
		final HashMap<String, HashMap<String, byte[]>> dati = new HashMap<>();
		
		final List<String> availableExtensions = Arrays.asList("hed","dat", "jpg", "m4v", "mp3", "txt");
				
		item.iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
					
			@Override
			public void run(CkZipEntry fileEntry) {
				if (!fileEntry.get_IsDirectory()) {
					CkString fName = new CkString();
					fileEntry.get_FileName(fName);

					String filename = fName.getString();
					String extension = Utils.getFileExtension(filename);
					String measureIndex = Utils.getFileBasename(filename);
					if (measureIndex==null || measureIndex.equals("")) {
						return;
					}

					if (extension.equals("cmt")) {
						try {
							cmt.write(ZipUtils.readEntryData(fileEntry));
						} catch (IOException e) {
							Log.e(getClass().getSimpleName(), e.getMessage(), e);
						}
						return;
					}

					if (availableExtensions.indexOf(extension)<0) {
						return;
					}

					if (!dati.containsKey(measureIndex))
					{
						HashMap<String, byte[]> content = new HashMap<>();
						content.put("media", new byte[] { 0, 0, 0, 0 });
						dati.put(measureIndex, content);
					}
					

					HashMap<String, byte[]> content = dati.get(measureIndex);
					if (extension.equals("dat"))
						content.put("dat", ZipUtils.readEntryData(fileEntry));
					else
						if (extension.equals("hed"))
							content.put("hed", ZipUtils.readEntryData(fileEntry));
						else
							if (extension.equals("m4v"))
								content.get("media")[0] = 1;
							else
								if (extension.equals("mp3"))
									content.get("media")[1] = 1;
								else
									if (extension.equals("jpg"))
										content.get("media")[2] = 1;
									else
										if (extension.equals("txt"))
											content.get("media")[3] = 1;
				}
			}
		});
		
		ModuleData md = new ModuleData(metaProtocol, dati, NSData.dataWithBytesOrNull(cmt.toByteArray()), CloudItem.Category.ivck.toString(), item);
		
		return md;
	}
}
