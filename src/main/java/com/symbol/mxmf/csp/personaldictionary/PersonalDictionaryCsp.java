/*
 * Bound service that answers XML requests from the MX framework to manage the Android user
 * dictionary. A caller binds and gets the IMxFrameworkService stub. processXmlRequest may switch
 * debug logging on or off, then hands the request to processXML. processXML checks the calling
 * package and the request's DSD version, then either answers parm queries (only Version is known)
 * or runs one dictionary Action on a locale. Validation errors travel through the static msError
 * field: validateCaller and validateDsd set it, and processXML reads it right after each call, so
 * the check and the read must stay together.
 */
package com.symbol.mxmf.csp.personaldictionary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.UserDictionary;
import android.text.TextUtils;
import android.util.Log;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class PersonalDictionaryCsp extends Service {

	public static final String ERR_MSG_COULD_NOT_HANDLE = "the exception for the operation is";
	private static final String DSD_VERSION = "6.3";
	/**
	 * Set by validateCaller or validateDsd when they reject a request, and read straight
	 * afterwards by processXML to build the reply.
	 */
	private static String msError = null;
	
	private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
	private static final String MX_CSP_TLC = "PersonalDictionary";
	private static final String TAG = "PersonalDictionaryCsp";

	public static final String DICTIONARY_PARM_USE_CURRENT_LOCALE = "UseCurrentLocale";
	public static final String DICTIONARY_PARM_LOCALE = "Locale";
	public static final String DICTIONARY_PARM_ADD_WORD = "AddWord";
	public static final String DICTIONARY_PARM_DELETE_WORD = "DeleteWord";
	public static final String DICTIONARY_PARM_SHORTCUT = "Shortcut";
	public static final String DICTIONARY_PARM_ADDWORDS_FROM_FILE = "AddWordsFromFile";
	public static final String DICTIONARY_PARM_DELETEWORDS_FROM_FILE = "DeleteWordsFromFile";
	public static final String DICTIONARY_PARM_ACTION = "Action";
	public static final String DICTIONARY_PARM_EXPORT_TO_FILE = "ExportWordsToFile";
	public static final String DICTIONARY_PARM_DUPLICATE = "Duplicate";
	/**
	 * Numeric values of the Action parm. processXML parses the Action text with Integer.valueOf
	 * and switches on these, so non-numeric text throws and becomes an error response.
	 */
	public static final int ACTION_ADD_WORD = 1;
	public static final int ACTION_DELETE_WORD = 2;
	public static final int ACTION_DELETE_ALL_WORDS = 3;
	public static final int ACTION_ADDWORDS_FROM_FILE = 4;
	public static final int ACTION_DELETEWORDS_FROM_FILE = 5;
	public static final int ACTION_EXPORT_TO_FILE = 6;

	private Context ctx = null;

	private static final String UNSUPPORTED_PARAMS = "Unsupported parameter";
	public enum SETTINGS_NAMES {
		VERSION;
	};
	/**
	 * Position i here must name SETTINGS_NAMES.values()[i], because processXML maps a query to the
	 * enum by that shared index.
	 */
	public static final String SETTINGS_PARM_NAMES[] = {
			"Version",
	};

	@Override
	public void onCreate() {
		if (MXDebug.D) {
			Log.d(TAG, "onCreate()");
		}
		super.onCreate();
		this.ctx = this.getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (MXDebug.D) {
			Log.d(TAG, "onBind(): intent = " + intent);
		}
		return mMxKeyboardDictionaryCspBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (MXDebug.D) {
			Log.d(TAG, "onStartCommand: flags=" + flags 
					+ " startId=" + startId 
					+ " intent=" + intent);
		}
		// All work arrives through the binder, so a started command is not recreated if the
		// process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (MXDebug.D) {
			Log.d(TAG, "onDestroy()");
		}
	}
	
	private final IMxFrameworkService.Stub mMxKeyboardDictionaryCspBinder = new IMxFrameworkService.Stub() {
		
		public String processXmlRequest(String sRequest, Map mapExtra) {

			if (MXDebug.D) {
				Log.d(TAG, "Stub-processXmlRequest()");
			}
			
			// LogD is a string: "true" in any case turns debug logging on, any other non-null
			// value turns it off, and a missing key leaves the setting unchanged.
			if (mapExtra != null) {
				String sLogD = (String)mapExtra.get("LogD");
				if ((sLogD != null) && (Boolean.parseBoolean(sLogD))) {
					MXDebug.D = true;
				} else if ((sLogD != null) && (Boolean.parseBoolean(sLogD) == false)) {
					MXDebug.D = false;
				}				
			}
		
			if (MXDebug.D) {
				Log.d(TAG, "processXmlRequest: received Mx framework request: "
					+ "sRequest=" + sRequest + ", "
					+ "mapExtra=" + mapExtra);
			}
			
			return processXML(sRequest);
		}	

		public String processXML(String sRequest) {

			if (MXDebug.D) {
				Log.d(TAG, "processXML: received Mx framework request: "
					+ "sRequest=" + sRequest);
			}
			
			String sError = null;

			// The caller is checked before parsing, so a request from any other package is
			// rejected without being read.
			if (validateCaller() == false) {
				sError = msError;
			} else {
				XmlDoc xdRequest = new XmlDoc(sRequest);
				if (validateDsd(xdRequest) == false) {
					// The reply is built from msError, which validateDsd has just filled, and is
					// stamped with this service's DSD version.
					xdRequest = new XmlDoc(msError);
					return XmlHelper.addOrChangeDSDVersion(xdRequest, MX_CSP_TLC, DSD_VERSION).toString();
				} else {
					final String[] parmQueries = XmlHelper.getParmQueryTypes(xdRequest, MX_CSP_TLC);
					
					// A request with parm queries is answered as a query; otherwise it is handled
					// as a set request that carries parm values.
					if (parmQueries != null && parmQueries.length > 0) {
						try {
							String[] parmValues = new String[parmQueries.length];
							String[] parmErrDesc = new String[parmQueries.length];
							int parmValueCount = 0;
							
							// parmValues and parmErrDesc stay parallel to parmQueries because each
							// query advances parmValueCount once. For example, the queries
							// {Version, Foo} give values {versionName, null} and errors {null,
							// Unsupported parameter}.
							for (String parmQuery : parmQueries) {
								int settingIndex = 
										Arrays.asList(SETTINGS_PARM_NAMES).indexOf(parmQuery);

								if (-1 == settingIndex) {
									parmErrDesc[parmValueCount++] = UNSUPPORTED_PARAMS;
								} else {
									parmErrDesc[parmValueCount] = null;

									SETTINGS_NAMES setting = SETTINGS_NAMES.values()[settingIndex];
									parmValues[parmValueCount++] = getSettingValueAsString(setting);
								}
							}
							
							XmlDoc response = XmlHelper.genReturnXMLDoc(null,
									MX_CSP_TLC, null, parmQueries,
									parmValues, parmErrDesc);
							return XmlHelper.addOrChangeDSDVersion(response, MX_CSP_TLC, DSD_VERSION)
									.toString();
						} catch (Exception e) {
							sError = generateErrorResponse(xdRequest, (e.getMessage() == null) ? ERR_MSG_COULD_NOT_HANDLE : e.getMessage());
						}
					} else {
						
						final String[] parmNames = 
								XmlHelper.getParmNamesByCharacteristic(xdRequest, MX_CSP_TLC);

						if (parmNames != null) {
							final String[] parmValues =
									XmlHelper.getParmValueByCharacteristic(xdRequest, MX_CSP_TLC);
							String actionString = getValueOfName(DICTIONARY_PARM_ACTION, parmNames, parmValues);
							// With no Action parm, or with no parms at all, control falls through
							// to the generic error below.
							if(actionString != null) {
								try {
									String localeString = getValueOfName(DICTIONARY_PARM_LOCALE, parmNames, parmValues);
									String useCurrentLocale = getValueOfName(DICTIONARY_PARM_USE_CURRENT_LOCALE, parmNames, parmValues);
									Locale locale;
									// UseCurrentLocale set to "1" overrides any Locale parm with
									// the device default; otherwise a Locale parm is required.
									if(useCurrentLocale != null && useCurrentLocale.equals("1")) {
										locale = Locale.getDefault();
									} else {
										if(TextUtils.isEmpty(localeString)) {
											throw new Exception("Locale must be specified");
										}
										locale = constructLocaleFromString(localeString);
									}

									String shortcutString = getValueOfName(DICTIONARY_PARM_SHORTCUT, parmNames, parmValues);

									// Each case either finishes and falls to the success reply, or
									// throws, and the catch below turns the exception into an
									// error reply.
									switch(Integer.valueOf(actionString)) {
									case ACTION_ADD_WORD:
										String addWord = getValueOfName(DICTIONARY_PARM_ADD_WORD, parmNames, parmValues);
										if(TextUtils.isEmpty(addWord)) {
											throw new Exception("AddWord must be specified");
										}
										addWord(addWord, shortcutString, locale);
										break;
									case ACTION_DELETE_WORD:
										String deleteString = getValueOfName(DICTIONARY_PARM_DELETE_WORD, parmNames, parmValues);
										if(TextUtils.isEmpty(deleteString)) {
											throw new Exception("DeleteWord must be specified");
										}
										deleteWord(deleteString, shortcutString, locale);
										break;
									case ACTION_DELETE_ALL_WORDS:
										deleteAllWords(locale);
										break;
									case ACTION_ADDWORDS_FROM_FILE:
										String path = getValueOfName(DICTIONARY_PARM_ADDWORDS_FROM_FILE, parmNames, parmValues);
										// A null path becomes an empty string only so that File
										// can be built; the isEmpty test then rejects it.
										File file = new File(path == null ? "" : path);
										if(TextUtils.isEmpty(path) || !file.exists() || !file.canRead()) {
											throw new Exception("AddWordsFromFile must be valid and readable");
										}
										String dupVal = getValueOfName(DICTIONARY_PARM_DUPLICATE, parmNames, parmValues); 
										// Duplicate defaults to true; only an explicit "0" turns
										// it off before it is passed to the file handler.
										boolean duplicate = true;
										if(dupVal != null && dupVal.equals("0"))
											duplicate = false;
										PersonalDictionaryFileHandler fileHandler = new PersonalDictionaryFileHandler(PersonalDictionaryCsp.this.ctx,duplicate);
										fileHandler.addFromFile(path, locale);
										break;
									case ACTION_DELETEWORDS_FROM_FILE:
										String deleteFromFile = getValueOfName(DICTIONARY_PARM_DELETEWORDS_FROM_FILE, parmNames, parmValues);
										File deleteFile = new File(deleteFromFile == null ? "" : deleteFromFile);
										if(TextUtils.isEmpty(deleteFromFile) ||
												!deleteFile.exists() || !deleteFile.canRead()) {
											throw new Exception("AddWordsFromFile must be valid and readable");
										}
										PersonalDictionaryFileHandler deletehandler = 
												new PersonalDictionaryFileHandler(PersonalDictionaryCsp.this.ctx, true);
										deletehandler.deleteFromFile(deleteFromFile,locale);
										break;
									case ACTION_EXPORT_TO_FILE:
										String exportFile = getValueOfName(DICTIONARY_PARM_EXPORT_TO_FILE, parmNames, parmValues);
										if ((TextUtils.isEmpty(exportFile))) {
											throw new Exception("AddWordsFromFile must be valid and writable");
										}
										ExportPd epd = new ExportPd(PersonalDictionaryCsp.this.ctx, exportFile);
										// export blocks until its worker thread ends and rethrows
										// a file error, so a failed write lands in the catch
										// below. A locale with no words writes no file and still
										// succeeds.
										epd.export(locale);
										break;
									default:
										throw new Exception("Invalid action");
									}

									return generateSetResponse(xdRequest).toString();
								} catch(Exception e) {
									// An exception with no message falls back to
									// ERR_MSG_COULD_NOT_HANDLE, so the reply always carries some
									// text.
									return generateErrorResponse(xdRequest, (e.getMessage() == null) ? ERR_MSG_COULD_NOT_HANDLE : e.getMessage());
								}
							}
						}
						sError = generateErrorResponse(xdRequest, ERR_MSG_COULD_NOT_HANDLE);
					}
				}
			}
			return sError;
		}
	};

	private boolean validateCaller() {
		if (MXDebug.D) {
			Log.d(TAG, "validateCaller()");
		}

		boolean bRetValue = false;

		int callingUid = Binder.getCallingUid();
		String sCallerName = getPackageManager().getNameForUid(callingUid);
		// The only caller accepted is the uid whose package name matches MX_FRAMEWORK_PKG,
		// ignoring case.
		if (sCallerName.equalsIgnoreCase(MX_FRAMEWORK_PKG)) {
			bRetValue = true;
			
			if (MXDebug.D) {
				Log.d(TAG, "validateCaller() returns " + bRetValue);
			}
			return bRetValue;		
		}
		
		String[] saParm = new String[0];
		String[] saValue = new String[0];
		String[] saError = new String[0];

		// On rejection, the permission error XML is left in msError for processXML to return
		// unchanged.
		msError = XmlHelper.genReturnXMLString(null, "Permission Error",
				TAG + sCallerName + " is Unauthorized!", saParm, saValue, saError);
		Log.e(TAG, "return sError=" + msError);
		
		if (MXDebug.D) {
			Log.d(TAG, "validateCaller() returns " + bRetValue);
		}
		
		return bRetValue;		
	}

	private boolean validateDsd(XmlDoc xdRequest) {
		if (MXDebug.D) {
			Log.d(TAG, "validateDsd()");
		}
		
		boolean bRetValue = false;
		
		String xmlDsdVersion = XmlHelper.getDSDVersion(xdRequest,
				MX_CSP_TLC);
		// A request with no DSD version is accepted. A given version must be numerically no higher
		// than DSD_VERSION, so "6.3" and "5.0" pass while "7.0" fails. Non-numeric text makes
		// Float.valueOf throw before any error is stored.
		if ((xmlDsdVersion != null) && !(Float.valueOf(xmlDsdVersion) <= Float.valueOf(DSD_VERSION))) {
			msError = XmlHelper.createCharErrorString(xdRequest,
					MX_CSP_TLC, "The DSD version is higher than current supported DSD");
			Log.e(TAG, "processXmlRequest: sError = " + msError);
			bRetValue = false;
		} else {
			bRetValue = true;
		}
		
		return bRetValue;
	}
	
	private String generateVersionErrorResponse(XmlDoc xdRequest, String[] parmQueries) {
		String[] parmValue = { "" };
		XmlDoc xdResponse = XmlHelper.convertParmQueriesDoc(xdRequest,
				parmQueries, parmValue);
		xdResponse = XmlHelper.createCharErrorDoc(xdResponse, MX_CSP_TLC,
				"Could not return version");
		String sError =
				XmlHelper.createParmErrorString(xdResponse, MX_CSP_TLC,
						"Version", "", "Could not return version");
		if (MXDebug.D) {
			Log.d(TAG, "processXML: sError = " + sError);
		}
		xdResponse = new XmlDoc(sError);
		return XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC,
				DSD_VERSION).toString();
	}

	/**
	 * Wraps errorMessage as a characteristic error for this CSP and stamps the DSD version on it;
	 * the error string is logged as well.
	 */
	private String generateErrorResponse(XmlDoc xdRequest, String errorMessage) {
		String sError = XmlHelper.createCharErrorString(xdRequest,
				MX_CSP_TLC, errorMessage);
		Log.e(TAG, "processXML: sError = " + sError);
		XmlDoc xdResponse = new XmlDoc(sError);
		return XmlHelper.addOrChangeDSDVersion(xdResponse, MX_CSP_TLC,
				DSD_VERSION).toString();
	}
	
	/**
	 * A successful set echoes the request back with the DSD version added or changed.
	 */
	private XmlDoc generateSetResponse(XmlDoc xdRequest) throws Exception {
		XmlDoc xdResponse = XmlHelper.addOrChangeDSDVersion(xdRequest, MX_CSP_TLC,
				DSD_VERSION);
		return xdResponse;
	}	
	
	private void addWord(String newWord, String shortcut, Locale locale) {
		// Deleting first removes an entry with the same word, locale and shortcut, so adding it
		// again leaves one row, not two. Frequency 0 is passed on the insert.
		deleteWord(newWord, shortcut, locale);
		UserDictionary.Words.addWord(this, newWord, 0, shortcut, locale);
	}

	private void deleteWord(String word, String shortcut, Locale locale) {
		// With no shortcut given, only rows whose shortcut is null or empty match, so the same
		// word stored with a shortcut is kept.
		if (TextUtils.isEmpty(shortcut)) {
			getContentResolver().delete(UserDictionary.Words.CONTENT_URI,
					UserDictionary.Words.WORD + "=? AND " +
							UserDictionary.Words.LOCALE + "=? AND (" +
							UserDictionary.Words.SHORTCUT + " is null OR " +
							UserDictionary.Words.SHORTCUT + "='')",
							new String [] {word, locale.toString()});
		} else {
			getContentResolver().delete(UserDictionary.Words.CONTENT_URI,
					UserDictionary.Words.WORD + "=? AND " +
							UserDictionary.Words.LOCALE + "=? AND " +
							UserDictionary.Words.SHORTCUT + "=?",
							new String [] {word, locale.toString(), shortcut});
		}
	}

	private void deleteAllWords(Locale locale) {
		// Matches every row of the locale that has a word, which clears that locale's whole
		// dictionary.
		getContentResolver().delete(UserDictionary.Words.CONTENT_URI,
				UserDictionary.Words.WORD + 
				" is NOT null AND " +
						UserDictionary.Words.LOCALE + "=?",
						new String [] {locale.toString()});
	}

	private static Locale constructLocaleFromString(String localeStr) {
		// Splits on '-' or '_' into at most three parts, so "en-US" gives language en and country
		// US. Any further separators stay in the variant, so "a_b_c_d" gives the variant "c_d".
		String[] localeParams = localeStr.split("[-_]", 3);
		if (localeParams.length == 1) {
			return new Locale(localeParams[0]);
		} else if (localeParams.length == 2) {
			return new Locale(localeParams[0], localeParams[1]);
		} else {
			return new Locale(localeParams[0], localeParams[1], localeParams[2]);
		}
	}

	private String getSettingValueAsString(SETTINGS_NAMES name)
			throws PackageManager.NameNotFoundException {
		// VERSION returns this package's versionName; a NameNotFoundException propagates to
		// processXML's catch and becomes an error reply.
		String ret = "";
		
		switch (name) {
		case VERSION:
			PackageInfo pInfo = 
			 getApplicationContext().getPackageManager()
					.getPackageInfo(getPackageName(), 0);

			ret = pInfo.versionName;
			break;
		default:
			break;
		};
		return ret;
	}

	private String getValueOfName(String param, String[] parmNames, String[] parmValues) {
		String ret = null;

		// Finds the first parm with exactly this name, and parmValues must be parallel to
		// parmNames. A name that is absent gives null.
		final int index = Arrays.asList(parmNames).indexOf(param);
		if (-1 != index) {
			ret = parmValues[index];
		}
		return ret;
	}
}
