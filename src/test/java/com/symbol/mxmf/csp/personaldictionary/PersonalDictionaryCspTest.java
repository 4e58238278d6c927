/*
 * Checks PersonalDictionaryCsp end to end through its binder, the way the framework reaches it.
 * Before each test the service is bound as the framework's package. Each test builds a
 * wap-provisioningdoc request from name and value pairs and sends it through processXmlRequest. It
 * then checks the answer XML, the rows read back from the user-dictionary provider, or both. Word
 * files and export targets live in a temporary folder that each test gets fresh.
 */
package com.symbol.mxmf.csp.personaldictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.UserDictionary;
import android.util.Log;

import com.symbol.mxmf.IMxFrameworkService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Each job sent through PersonalDictionaryCsp's binder as the framework calls it. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDictionaryCspTest {

	/**
	 * Files made here are removed after each test, so word files never carry over from one test to
	 * the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The binder proxy that every send goes through; callerNotNamedTheFrameworkChangesNothing
	 * replaces it with one bound as another package.
	 */
	private IMxFrameworkService framework;

	@Before
	public void bindAsFramework() {
		// Binding as the framework's package lets the service's caller check pass; any other name
		// gets a Permission Error.
		framework = FrameworkExample.bindAs(FrameworkExample.FRAMEWORK_PACKAGE);
	}

	/**
	 * Takes name, value, name, value and so on; an odd count throws at namesAndValues[i + 1].
	 * Values go into the attribute unescaped, so they must not hold quotes or ampersands. For
	 * example ("Action", "3", "Locale", "en") becomes <parm name="Action" value="3"/><parm
	 * name="Locale" value="en"/>.
	 */
	private String sendWithExtras(Map<String, String> extras, String... namesAndValues) throws Exception {
		StringBuilder parms = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parms.append("<parm name=\"").append(namesAndValues[i]).append("\" value=\"")
					.append(namesAndValues[i + 1]).append("\"/>");
		}
		return framework.processXmlRequest("<wap-provisioningdoc><characteristic type=\"PersonalDictionary\">"
				+ parms + "</characteristic></wap-provisioningdoc>", extras);
	}

	/**
	 * Null extras means the service receives no extras map at all.
	 */
	private String send(String... namesAndValues) throws Exception {
		return sendWithExtras(null, namesAndValues);
	}

	/** The locale's rows in insertion order, each as word or word/shortcut. */
	private static List<String> words(String locale) {
		List<String> rows = new ArrayList<String>();
		// Sorting by _id, which the provider autoincrements, gives the rows in insertion order;
		// try-with-resources closes the cursor.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				UserDictionary.Words.CONTENT_URI, new String[] { "word", "shortcut" }, "locale=?",
				new String[] { locale }, "_id")) {
			while (cursor.moveToNext()) {
				// isNull separates a row with no shortcut ("zebra") from one with a shortcut
				// ("zebra/zb").
				rows.add(cursor.getString(0) + (cursor.isNull(1) ? "" : "/" + cursor.getString(1)));
			}
		}
		return rows;
	}

	private String wordFile(String separator, List<String> words) throws Exception {
		File file = folder.newFile();
		// The separator goes only between words, so the file has no trailing separator and the
		// last word ends at end of file.
		Files.write(file.toPath(), String.join(separator, words).getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static List<String> numberedWords(int count) {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Fixed width gives w0000 to w0999, five ASCII bytes each; Locale.ROOT keeps the
			// digits ASCII whatever the default locale is.
			words.add(String.format(Locale.ROOT, "w%04d", i));
		}
		return words;
	}

	@Test
	public void versionQueryAnswersVersionNameAndRejectsOtherNames() throws Exception {
		String answer = framework.processXmlRequest("<wap-provisioningdoc><characteristic type=\"PersonalDictionary\">"
				+ "<parm-query name=\"Version\"/><parm-query name=\"Color\"/></characteristic></wap-provisioningdoc>", null);
		assertTrue(answer, answer.contains("<parm name=\"Version\" value=\"1.0\"/>"));
		assertTrue(answer, answer.contains("<parm-error desc=\"Unsupported parameter\" name=\"Color\"/>"));
	}

	@Test
	public void addWordReplacesAnEqualRow() throws Exception {
		send("Action", "1", "Locale", "en_US", "AddWord", "zebra");
		send("Action", "1", "Locale", "en_US", "AddWord", "zebra");
		String answer = send("Action", "1", "Locale", "en_US", "AddWord", "zebra", "Shortcut", "zb");
		assertFalse(answer, answer.contains("characteristic-error"));
		assertEquals(Arrays.asList("zebra", "zebra/zb"), words("en_US"));
	}

	@Test
	public void deleteWordWithoutShortcutKeepsShortcutRows() throws Exception {
		send("Action", "1", "Locale", "en_US", "AddWord", "zebra");
		send("Action", "1", "Locale", "en_US", "AddWord", "zebra", "Shortcut", "zb");
		send("Action", "2", "Locale", "en_US", "DeleteWord", "zebra");
		assertEquals(Arrays.asList("zebra/zb"), words("en_US"));
		send("Action", "2", "Locale", "en_US", "DeleteWord", "zebra", "Shortcut", "zb");
		assertEquals(Collections.emptyList(), words("en_US"));
	}

	@Test
	public void deleteAllWordsKeepsOtherLocales() throws Exception {
		send("Action", "1", "Locale", "en_US", "AddWord", "zebra");
		send("Action", "1", "Locale", "de_DE", "AddWord", "zebra");
		send("Action", "3", "Locale", "en_US");
		assertEquals(Collections.emptyList(), words("en_US"));
		assertEquals(Arrays.asList("zebra"), words("de_DE"));
	}

	@Test
	public void addWordsFromFileDoublesRowsUnlessDuplicateIsZero() throws Exception {
		String file = wordFile("\n", Arrays.asList("one", "two"));
		send("Action", "4", "Locale", "en_US", "AddWordsFromFile", file);
		send("Action", "4", "Locale", "en_US", "AddWordsFromFile", file);
		assertEquals(Arrays.asList("one", "two", "one", "two"), words("en_US"));
		send("Action", "4", "Locale", "en_US", "AddWordsFromFile", file, "Duplicate", "0");
		assertEquals(Arrays.asList("one", "two"), words("en_US"));
	}

	@Test
	public void wordFilesKeepAWordCutByTheChunkBoundaryWhole() throws Exception {
		// 6 bytes a word in UTF-8: byte 4096 is the second byte of the \u00e9 in w06\u00e9.
		List<String> words = numberedWords(1000);
		// Word 682 starts at byte 682 × 6 = 4092, so the two bytes of the é sit at 4095 and 4096.
		// A read of 4096 bytes ends between them.
		words.set(682, "w06\u00e9");
		String file = wordFile("\n", words);
		send("Action", "4", "Locale", "en_US", "AddWordsFromFile", file);
		assertEquals(words, words("en_US"));
		// "keep" is not in the file, so it must survive DeleteWordsFromFile; the empty rest proves
		// w06é was matched whole.
		send("Action", "1", "Locale", "en_US", "AddWord", "keep");
		send("Action", "5", "Locale", "en_US", "DeleteWordsFromFile", file);
		assertEquals(Arrays.asList("keep"), words("en_US"));
	}

	@Test
	public void exportWritesOneWordALine() throws Exception {
		send("Action", "1", "Locale", "en_US", "AddWord", "alpha");
		send("Action", "1", "Locale", "en_US", "AddWord", "beta");
		send("Action", "1", "Locale", "de_DE", "AddWord", "gamma");
		File export = new File(folder.getRoot(), "export.txt");
		send("Action", "6", "Locale", "en_US", "ExportWordsToFile", export.getPath());
		// Only en_US rows are written, joined by \n with no trailing newline; the de_DE row is
		// left out.
		assertEquals("alpha\nbeta", new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
		// The parent folder does not exist, so writing fails and the answer carries a
		// characteristic-error.
		String answer = send("Action", "6", "Locale", "en_US", "ExportWordsToFile", folder.getRoot() + "/missing/export.txt");
		assertTrue(answer, answer.contains("<characteristic-error"));
	}

	@Test
	public void localeIsReadInEachFormOrTakenFromTheDevice() throws Exception {
		// "en" is stored as is, "en-US" is stored as en_US and en_US_POSIX is kept whole.
		// UseCurrentLocale 1 stores under Locale.getDefault().toString(). UseCurrentLocale 0 with
		// no Locale is an error.
		send("Action", "1", "Locale", "en", "AddWord", "a");
		send("Action", "1", "Locale", "en-US", "AddWord", "b");
		send("Action", "1", "Locale", "en_US_POSIX", "AddWord", "c");
		send("Action", "1", "UseCurrentLocale", "1", "AddWord", "d");
		assertEquals(Arrays.asList("a"), words("en"));
		assertEquals(Arrays.asList("c"), words("en_US_POSIX"));
		assertTrue(words(Locale.getDefault().toString()).contains("d"));
		assertTrue(words("en_US").contains("b"));
		String answer = send("Action", "1", "UseCurrentLocale", "0", "AddWord", "e");
		assertTrue(answer, answer.contains("characteristic-error desc=\"Locale must be specified\""));
	}

	@Test
	public void callerNotNamedTheFrameworkChangesNothing() throws Exception {
		// Rebinding under another package name makes the service refuse the request, and no row
		// may appear.
		framework = FrameworkExample.bindAs("com.example.other");
		String answer = send("Action", "1", "Locale", "en_US", "AddWord", "zebra");
		assertTrue(answer, answer.contains("type=\"Permission Error\""));
		assertEquals(Collections.emptyList(), words("en_US"));
	}

	@Test
	public void versionAboveSupportedIsAnError() throws Exception {
		// A characteristic version of 6.4 is above what the service supports, so it rejects the
		// whole request before adding the word.
		String answer = framework.processXmlRequest("<wap-provisioningdoc><characteristic type=\"PersonalDictionary\" "
				+ "version=\"6.4\"><parm name=\"Action\" value=\"1\"/><parm name=\"Locale\" value=\"en\"/>"
				+ "<parm name=\"AddWord\" value=\"zebra\"/></characteristic></wap-provisioningdoc>", null);
		assertTrue(answer, answer.contains("desc=\"The DSD version is higher than current supported DSD\""));
		assertEquals(Collections.emptyList(), words("en"));
	}

	@Test
	public void logDExtraTurnsDebugLoggingOnAndOff() throws Exception {
		// This send turns debug logging off, and ShadowLog.clear drops its logs. The send with
		// null extras must then log nothing at DEBUG, so logging stays off when LogD is absent.
		sendWithExtras(Collections.singletonMap("LogD", "false"), "Action", "3", "Locale", "en");
		ShadowLog.clear();
		sendWithExtras(null, "Action", "3", "Locale", "en");
		assertTrue(ShadowLog.getLogsForTag("PersonalDictionaryCsp").stream().noneMatch(l -> l.type == Log.DEBUG));
		sendWithExtras(Collections.singletonMap("LogD", "true"), "Action", "3", "Locale", "en");
		assertTrue(ShadowLog.getLogsForTag("PersonalDictionaryCsp").stream().anyMatch(l -> l.type == Log.DEBUG));
	}

	@Test
	public void eachCheckedErrorIsAnErrorAnswer() throws Exception {
		String missing = new File(folder.getRoot(), "missing.txt").getPath();
		// Each row holds the expected desc first, then the name and value pairs. An empty AddWord
		// counts as missing. Action 7 is outside the handled range. A request with no Action at
		// all gives ERR_MSG_COULD_NOT_HANDLE.
		String[][] requests = {
				{ "AddWord must be specified", "Action", "1", "Locale", "en", "AddWord", "" },
				{ "DeleteWord must be specified", "Action", "2", "Locale", "en" },
				{ "AddWordsFromFile must be valid and readable", "Action", "4", "Locale", "en", "AddWordsFromFile", missing },
				{ "AddWordsFromFile must be valid and readable", "Action", "5", "Locale", "en", "DeleteWordsFromFile", missing },
				{ "AddWordsFromFile must be valid and writable", "Action", "6", "Locale", "en", "ExportWordsToFile", "" },
				{ "Invalid action", "Action", "7", "Locale", "en" },
				{ PersonalDictionaryCsp.ERR_MSG_COULD_NOT_HANDLE, "Locale", "en" } };
		for (String[] request : requests) {
			// Dropping the desc at index 0 leaves only the pairs for send.
			String answer = send(Arrays.copyOfRange(request, 1, request.length));
			assertTrue(answer, answer.contains("<characteristic-error desc=\"" + request[0] + "\""));
		}
		// A folder cannot be read as a word file, so this must also give an error; only the error
		// element is checked, not its desc.
		String answer = send("Action", "5", "Locale", "en", "DeleteWordsFromFile", folder.getRoot().getPath());
		assertTrue(answer, answer.contains("<characteristic-error"));
	}

	@Test
	public void wordFileSplitByLineSeparatorsKeepsWordsApartAtTheChunkBoundary() throws Exception {
		// 8 bytes a word with U+2028: the first chunk ends right after the separator behind w0511.
		List<String> words = numberedWords(512);
		// U+2028 is three bytes in UTF-8, so each numbered word takes 5 + 3 = 8 bytes and 512 × 8
		// = 4096. The two extra words fall in the next read.
		words.addAll(Arrays.asList("next1", "next2"));
		send("Action", "4", "Locale", "en_US", "AddWordsFromFile", wordFile("\u2028", words));
		List<String> rows = words("en_US");
		// Rows 510 to 513 must be w0510, w0511, next1 and next2. This shows that w0511 and next1
		// were neither joined nor lost across the boundary.
		assertEquals(words.subList(510, 514), rows.subList(510, rows.size()));
	}
}
