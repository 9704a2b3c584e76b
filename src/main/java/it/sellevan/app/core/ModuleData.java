/*
 * Holds one module's binary payloads as NSData, together with the MetaProtocol describing them, a
 * note and a category. The first two constructors fill a single header and data block, with
 * optional anomalies and spikes. The third builds parallel lists of headers, data blocks and media
 * flags from groups of raw bytes keyed by group id, and leaves the single-block fields null.
 * Harmonics data and its phase are attached afterwards through setHarmonicsImplicitData.
 */
package it.sellevan.app.core;

import it.sellevan.app.database.models.CloudItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.xmlvm.iphone.NSData;

public class ModuleData {
	private MetaProtocol metaprotocol;
	private NSData headerData;
	private NSData datablockData;
	private NSData anomaliesData;
	private NSData spikesData;
	private NSData note;
	private String category;

	private NSData harmonicsImplicitData;
	private Phase harmonicsImplicitDataPhase;

	/**
	 * Filled only by the grouped constructor and always grown together, so index i in each of the
	 * three lists refers to the same group; null after the other constructors.
	 */
	private ArrayList<NSData> headerDataArray;
	private ArrayList<NSData> datablockDataArray;
	private ArrayList<VerifyMediaData> associatedMediaArray;
	private CloudItem cloudItem;

	/**
	 * Construct a ModuleData
	 * 
	 * @param meta
	 * @param header
	 * @param dbdata
	 * @param note
	 * @param category
	 */
	public ModuleData(MetaProtocol meta, NSData header, NSData dbdata, NSData note, final String category) {
		this.metaprotocol = meta;
		this.headerData = header;
		this.datablockData = dbdata;
		this.note = note;
		this.category = category;
	}

	/**
	 * Delegates to the five-argument constructor, then adds anomalies and spikes, which that
	 * constructor leaves null.
	 */
	public ModuleData(MetaProtocol meta, NSData header, NSData dbdata, NSData anomalies, NSData spikes, NSData note,
			final String category) {
		this(meta, header, dbdata, note, category);
		this.anomaliesData = anomalies;
		this.spikesData = spikes;

	}

	/**
	 * cloudItem is dereferenced for every group, so it must be non-null whenever dati has entries.
	 */
	public ModuleData(MetaProtocol meta, HashMap<String, HashMap<String, byte[]>> dati, NSData note, String category,
			CloudItem cloudItem) {

		this.metaprotocol = meta;
		this.note = note;
		this.category = category;
		this.cloudItem = cloudItem;

		this.headerDataArray = new ArrayList<NSData>();
		this.datablockDataArray = new ArrayList<NSData>();
		this.associatedMediaArray = new ArrayList<ModuleData.VerifyMediaData>();

		// Keys are sorted as zero-padded strings, so numeric keys come out in numeric order
		ArrayList<String> listKeys = new ArrayList<String>(dati.keySet());
		Collections.sort(listKeys, new Comparator<String>() {

			@Override
			public int compare(String s1, String s2) {
				// For example, keys "10" and "2" become "00000010" and "00000002", so group 2
				// comes first; keys longer than 8 characters are compared unpadded.
				String value1 = StringUtils.leftPad(s1, 8, '0');
				String value2 = StringUtils.leftPad(s2, 8, '0');
				return value1.compareTo(value2);
			}
		});

		for (String key : listKeys) {

			HashMap<String, byte[]> gruppo = dati.get(key);

			NSData headerDataWrapper;
			NSData datablockDataWrapper;
			// Solar items read their two payloads from "ivi" and "ivf"; every other category uses
			// "hed" and "dat".
			if (cloudItem.getCategory() == CloudItem.Category.solar) {
				headerDataWrapper = NSData.dataWithBytesOrNull(gruppo.get("ivi"));
				datablockDataWrapper = NSData.dataWithBytesOrNull(gruppo.get("ivf"));
			} else {
				headerDataWrapper = NSData.dataWithBytesOrNull(gruppo.get("hed"));
				datablockDataWrapper = NSData.dataWithBytesOrNull(gruppo.get("dat"));
			}

			byte[] mediaBytes = gruppo.get("media");
			VerifyMediaData verifyMedia = mediaBytes != null ? new VerifyMediaData(mediaBytes, cloudItem) : null;

			// A group missing its header, data block or media flags is dropped entirely, which
			// keeps the three lists aligned.
			if (headerDataWrapper != null && datablockDataWrapper != null && verifyMedia != null) {
				headerDataArray.add(headerDataWrapper);
				datablockDataArray.add(datablockDataWrapper);
				associatedMediaArray.add(verifyMedia);

			}
		}
	}

	public MetaProtocol getMetaprotocol() {
		return metaprotocol;
	}

	public NSData getHeaderData() {
		return headerData;
	}

	public NSData getDatablockData() {
		return datablockData;
	}

	public NSData getNote() {
		return note;
	}

	public String getCategory() {
		return category;
	}

	public NSData getSpikesData() {
		return spikesData;
	}

	public NSData getAnomaliesData() {
		return anomaliesData;
	}

	/**
	 * This method gets the harmonics data associated to the module data.
	 */
	public NSData getHarmonicsImplicitData() {
		return this.harmonicsImplicitData;
	}

	public Phase getHarmonicsImplicitDataPhase() {
		return this.harmonicsImplicitDataPhase;
	}

	/**
	 * Sets the harmonics data associated to the module data.
	 * 
	 * @param data
	 * @param phase
	 */
	public void setHarmonicsImplicitData(NSData data, Phase phase) {
		// Data and phase are replaced together; passing null data makes hasHarmonicsImplicitData
		// false.
		this.harmonicsImplicitData = data;
		this.harmonicsImplicitDataPhase = phase;
	}

	/**
	 * This method validates the module, it returns true if the harmonicsData is
	 * set.
	 */
	public boolean hasHarmonicsImplicitData() {
		// Only the data is checked; a phase set alongside null data still yields false.
		return (this.getHarmonicsImplicitData() != null);
	}

	public ArrayList<NSData> getHeaderDataArray() {
		return headerDataArray;
	}

	public ArrayList<NSData> getDataBlockDataArray() {
		return datablockDataArray;
	}

	public ArrayList<VerifyMediaData> getAssociatedMediaArray() {
		return associatedMediaArray;
	}

	public CloudItem getCloudItem() {
		return cloudItem;
	}

	public static class VerifyMediaData {
		private boolean videoAvailable;
		private boolean audioAvailable;
		private boolean imageAvailable;
		private boolean noteAvailable;
		private CloudItem cloudItem;

		/**
		 * availables must hold at least four bytes, read as video, audio, image and note; a flag
		 * is true only for the exact value 1, so {1, 0, 2, 1} gives video and note but not audio
		 * or image.
		 */
		public VerifyMediaData(byte[] availables, CloudItem cloudItem) {
			this.videoAvailable = availables[0] == 1;
			this.audioAvailable = availables[1] == 1;
			this.imageAvailable = availables[2] == 1;
			this.noteAvailable = availables[3] == 1;
			this.cloudItem = cloudItem;
		}

		public boolean isImageAvailable() {
			return imageAvailable;
		}

		public void setImageAvailable(boolean isImageAvailable) {
			this.imageAvailable = isImageAvailable;
		}

		public boolean isAudioAvailable() {
			return audioAvailable;
		}

		public void setAudioAvailable(boolean isAvailable) {
			this.audioAvailable = isAvailable;
		}

		public boolean isVideoAvailable() {
			return videoAvailable;
		}

		public void setVideoAvailable(boolean isAvailable) {
			this.videoAvailable = isAvailable;
		}

		public boolean isNoteAvailable() {
			return noteAvailable;
		}

		public void setNoteAvailable(boolean isNoteAvailable) {
			this.noteAvailable = isNoteAvailable;
		}

		public CloudItem getCloudItem() {
			return cloudItem;
		}

	}
}
