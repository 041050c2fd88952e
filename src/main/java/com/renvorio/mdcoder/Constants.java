package com.renvorio.mdcoder;

import java.io.File;

/**
 * Build-wide values. The storage paths name the app's private files directory; setDataPath points
 * them at the running app's directory once its context is known.
 */
public class Constants {
	public static String DATA_PATH = "/data/data/com.renvorio.mdcoder/files";
	public static String DOWNLOAD_CACHE_PATH = DATA_PATH + File.separator + "download_cache";
	public static String UPLOAD_CACHE_PATH = DATA_PATH + File.separator + "upload_cache";

	/** Plain database, also bundled in the assets. */
	public static final String DB_OLD_NAME = "mdcoder.sqlite";
	/** Encrypted database. */
	public static final String DB_NEW_NAME = "mdcoder_secure.sqlite";

	/** File suffixes, without the dot. */
	public static final String DEFAULT_CAPTURE_IMAGE_FORMAT = "jpg";
	public static final String ALTERNATIVE_CAPTURE_IMAGE_FORMAT = "png";
	public static final String DEFAULT_CAPTURE_AUDIO_FORMAT = "m4a";

	public static final boolean ENABLE_SERVICE_GROUPS = true;
	public static final int PROGRESS_BAR_MAX_VALUE = 100;
	public static final long SHERPA_MAX_RESULTS = 100;
	/** Extra slots for field names listed in a visibility setting that are not on the form. */
	public static final int VISIBILITY_BUFFER = 100;

	public static final String purpleHexColor = "#800080";
	public static final String blackHexColor = "#000000";

	public static void setDataPath(String path) {
		DATA_PATH = path;
		DOWNLOAD_CACHE_PATH = DATA_PATH + File.separator + "download_cache";
		UPLOAD_CACHE_PATH = DATA_PATH + File.separator + "upload_cache";
	}

	/** Bits ORed into the result of the UDF updates; Undefined is no bit. */
	public enum EUdfUpdatedObjectTypeResultBit {
		eUdfUpdatedUndefinedObjectTypeResultBit(0),
		eUdfUpdatedChargeTypeResultBit(1),
		eUdfUpdatedVisitTypeResultBit(2),
		eUdfUpdatedCaseTypeResultBit(4),
		eUdfUpdatedPatientTypeResultBit(8);

		private final int type;

		EUdfUpdatedObjectTypeResultBit(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	public enum MipStatusType {
		eMipsIncomplete, eMipsPartial, eMipsComplete
	}
}
