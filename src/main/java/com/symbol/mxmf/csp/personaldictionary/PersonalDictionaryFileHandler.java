/*
 * Imports words into, or removes them from, the Android user dictionary, reading one word per line
 * from a file. addFromFile and deleteFromFile each start a worker thread (AddToDict or
 * DeleteDict), wait for it with join(), then rethrow whatever the worker stored in
 * workerException. The workers read the file in 4096-byte chunks and split each decoded chunk on
 * line breaks. A word cut off at a chunk's end is carried in partWord and joined to the start of
 * the next chunk. Words go to addWord, addWordWithoutDuplicate or deleteWord, which call the
 * UserDictionary provider with a null shortcut.
 */
package com.symbol.mxmf.csp.personaldictionary;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.UserDictionary;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

class PersonalDictionaryFileHandler 
{
	private Context ctx = null;
	private final String errorFile = Environment.getExternalStorageDirectory() + "/personaldictionaryerror.txt";
	/**
	 * Passed to each AddToDict: true makes it call addWord for each word, false makes it call
	 * addWordWithoutDuplicate, which deletes matching entries first.
	 */
	private boolean duplicate = true;
	/**
	 * Written by a worker's catch block and read by the calling method after join(); if closing
	 * the file then also fails, that IOException replaces the first exception.
	 */
	final AtomicReference<Exception> workerException = new AtomicReference<Exception>();
	private final String TAG = PersonalDictionaryFileHandler.class.getSimpleName();

	/**
	 * Line-break separators for split(); \r\n? comes first, so a CRLF pair counts as one break and
	 * yields no empty word between \r and \n.
	 */
	private final String REGEX = "\r\n?|\n|\r|\u0085|\u2028|\u2029|\\z|\\Z";
	public PersonalDictionaryFileHandler(Context context, boolean dup)
	{

		super();
		this.ctx = context;
		duplicate = dup;
	
	}

	/**
	 * Words are added under loc, or under the system locale when loc is null; a worker failure is
	 * rethrown here, and words handled before it stay in the dictionary.
	 */
	public void addFromFile(String fileName, Locale loc) throws Exception
	{
		AddToDict addThread = new AddToDict(fileName, loc, duplicate);
		addThread.start();
		// join() blocks until the worker finishes, so the call is synchronous and workerException is
		// settled before it is checked.
		addThread.join();
		if ( workerException.get() != null) {
			throw workerException.get();
	    }

	}
	
	/**
	 * Same flow as addFromFile, but each word read is removed instead of added.
	 */
	public void deleteFromFile(String fileName, Locale loc) throws Exception
	{
		DeleteDict deleteThread = new DeleteDict(fileName, loc);
		deleteThread.start();
		deleteThread.join();
		if ( workerException.get() != null) {
			throw workerException.get();
		}
	}

	
	/**
	 * Worker that removes each word read from the file, for current_locale, from rows with no
	 * shortcut.
	 */
	class DeleteDict extends Thread
	{
		FileInputStream in = null;
		String line = null;
		String fileName = "";
		private final int BYTE_CHUNK = 4096;
		byte buffer[] = new byte[BYTE_CHUNK];  
		byte [] newTemp = null;
		String[] str = null;
		String partWord = "";
		/**
		 * getSystem() is static, so this is the system configuration's locale; the constructor
		 * replaces it only when given a non-null locale.
		 */
		Locale current_locale = ctx.getResources().getSystem().getConfiguration().locale;
		int temp = 0;
		int count = 1;


		public DeleteDict(String fName, Locale locale)
		{
			fileName = fName;

			if( locale != null )
			{
				current_locale = locale;
			}

		}

		@Override
		public void run()
		{
			try {

				in = new FileInputStream(fileName);


				while( (temp = in.read(buffer) ) != -1)
				{

					// A read shorter than BYTE_CHUNK is treated as the last chunk: it is decoded
					// whole, and every piece, the last one included, is processed, with partWord
					// joined to the first.
					if( (temp != BYTE_CHUNK) )
					{
						newTemp = Arrays.copyOf(buffer, temp);


						str = new String(newTemp).split(REGEX);


						for(int j = 0; j < str.length; j++)
						{
							if ( j == 0 ) {

								deleteWord(partWord+str[j], null, current_locale);


							}
							else {


								deleteWord(str[j], null , current_locale);

							}
						}
						partWord = "";

					}
					else {


						// Decodes the buffer with the platform default charset, up to a character that
						// the end of the chunk cuts in two.
						String org = decodeChunk(in, buffer);

						str = org.split(REGEX);



						for(int i = 0; i < str.length; i++)
						{


							if ( i == 0 ) {


								deleteWord(partWord+str[i], null, current_locale);

							}

							else if ( i == (str.length - 1)) {
								// the last piece may be cut off; it is handled after the loop
							}

							else {

								deleteWord(str[i] , null, current_locale);

							}

						}

						// split() drops trailing empty strings, so when the chunk ends in a line
						// break the last element is a complete word and is handled now; otherwise
						// it is held. E.g. "apple\nbana" holds "bana", and a next chunk "na\n"
						// then gives "banana".
						if( (org.endsWith("\n")) || (org.endsWith("\r\n"))|| (org.endsWith("\r"))|| (org.endsWith("\\z"))
								|| (org.endsWith("\\Z"))|| (org.endsWith("\u0085"))|| (org.endsWith("\u2028"))
								|| (org.endsWith("\u2029")) )
						{
							partWord = "";


							deleteWord(str[(str.length - 1)], null, current_locale);

						}
						else
						{

							partWord = str[( str.length - 1 )];

						}

					}

					count++;
				}
				// A file that ends with a full chunk leaves its last word held back.
				deleteWord(partWord, null, current_locale);

				buffer = null;

				in.close();


			} catch (Exception ex) {		
				// The normal close above was skipped by the exception, so the stream is closed
				// here.
				try {
					buffer = null;
					workerException.set(ex);
					if (in != null) {
						in.close();
					}
				} catch (IOException e1) {
					
					workerException.set(e1);
					
				}
				

			}

		}


	}
	
	/**
	 * All callers pass a null shortcut, so the first branch runs, removing every row with this
	 * word and locale whose shortcut is null or empty. The locale is matched by its toString()
	 * form, e.g. en_US.
	 */
	private void deleteWord(String word, String shortcut, Locale locale)
	{
		if (TextUtils.isEmpty(shortcut)) {
			ctx.getContentResolver().delete(
					UserDictionary.Words.CONTENT_URI,
					"word=? AND locale=? AND (shortcut is null OR shortcut='')",
					new String[] { word , locale.toString()});
		} else {
			ctx.getContentResolver().delete(
					UserDictionary.Words.CONTENT_URI,
					"word=? AND locale=? AND shortcut=?",
					new String[] { word , locale.toString(), shortcut});
		}

	}
	
	private void addWord(String word, String shortcut, Locale locale) {
		// Stores the word with frequency 0 and does no check of its own for an existing entry.
		UserDictionary.Words.addWord(ctx, word, 0, shortcut, locale);

	}
	
	private void addWordWithoutDuplicate(String word, String shortcut, Locale locale) {

		// Deleting first means earlier rows for this word, locale and shortcut give way to the
		// single row added next.
		deleteWord(word, shortcut, locale);
		UserDictionary.Words.addWord(ctx, word, 0, shortcut, locale);
	}

	/**
	 * Decodes a full chunk. The bytes of a character that the chunk's end cuts in two are left out,
	 * and the stream is moved back over them, so that the next chunk begins with the whole character.
	 */
	private String decodeChunk(FileInputStream in, byte[] chunk) throws IOException {
		ByteBuffer bytes = ByteBuffer.wrap(chunk);
		CharBuffer chars = CharBuffer.allocate(chunk.length);
		// With endOfInput false, decode() stops before an incomplete byte sequence at the end
		// instead of reporting it, leaving those bytes in bytes.remaining(); malformed or
		// unmappable bytes become the decoder's replacement character.
		Charset.defaultCharset().newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE).decode(bytes, chars, false);
		// The channel shares the stream's file position, so stepping back by the unread count
		// makes the next in.read() start at the split character. E.g. a UTF-8 chunk ending with 2
		// of a character's 3 bytes moves back 2.
		in.getChannel().position(in.getChannel().position() - bytes.remaining());
		return new String(chars.array(), 0, chars.position());
	}

	/**
	 * Worker that adds each word read from the file; its fields hold the reading state for one
	 * pass, and run() picks the add method from allowDup.
	 */
	class AddToDict extends Thread
	{
		FileInputStream in = null;
		String line = null;
		String fileName = "";
		private final int BYTE_CHUNK = 4096;
		byte buffer[] = new byte[BYTE_CHUNK];  
		byte [] newTemp = null;
		String[] str = null;
		String partWord = "";
		Locale current_locale = ctx.getResources().getSystem().getConfiguration().locale;
		boolean allowDup = true;

		public AddToDict(String fName, Locale locale, boolean dup)
		{
			fileName = fName;

			if( locale != null )
			{
				current_locale = locale;
			}

			allowDup = dup;

		}

		private void addWithDuplicate()
		{

			try {

				in = new FileInputStream(fileName);



				int temp = 0;
				int count = 1;

				while( ( temp = in.read(buffer) ) != -1)
				{

					// Same chunk handling as DeleteDict.run(), with addWord in place of
					// deleteWord.
					if( (temp != BYTE_CHUNK) )
					{
						newTemp = Arrays.copyOf(buffer, temp);

						str = new String(newTemp).split(REGEX);

						for(int j = 0; j < str.length; j++)
						{
							if ( j == 0 ) {

								addWord(partWord + str[j], null, current_locale);
							}
							else {

								addWord(str[j], null, current_locale);
							}
						}
						partWord = "";

					}
					else {


						String org = decodeChunk(in, buffer);
						str = org.split(REGEX);

						for(int i = 0; i < str.length; i++)
						{

							if ( i == 0 ) {

								addWord(partWord + str[i], null, current_locale);
							}

							else if ( i == (str.length - 1)) {
								// the last piece may be cut off; it is handled after the loop
							}

							else {

								addWord(str[i], null, current_locale);
							}

						}

						if( (org.endsWith("\n")) || (org.endsWith("\r\n"))|| (org.endsWith("\r"))|| (org.endsWith("\\z"))
								|| (org.endsWith("\\Z"))|| (org.endsWith("\u0085"))|| (org.endsWith("\u2028"))
								|| (org.endsWith("\u2029")) ) {

							partWord = "";

							addWord(str[(str.length - 1)], null, current_locale);

						}
						else
						{

							partWord = str[(str.length - 1)];

						}
					}

					count++;
				}
				// A file that ends with a full chunk leaves its last word held back.
				addWord(partWord, null, current_locale);

				buffer = null;
				in.close();

			} catch (Exception ex) {


				try {
					buffer = null;
					workerException.set(ex);
					if (in != null) {
						in.close();
					}
				} catch (IOException e1) {
					workerException.set(e1);
				}
			
			}
		}

		/**
		 * Same loop again, calling addWordWithoutDuplicate so each word replaces its existing
		 * no-shortcut entries for the locale.
		 */
		private void addWithOutDuplicate() 
		{
			try {

				in = new FileInputStream(fileName);
				int temp = 0;
				int count = 1;

				while( ( temp = in.read(buffer) ) != -1)
				{

					if( (temp != BYTE_CHUNK) )
					{
						newTemp = Arrays.copyOf(buffer, temp);

						str = new String(newTemp).split(REGEX);

						for(int j = 0; j < str.length; j++)
						{
							if ( j == 0 ) {

								addWordWithoutDuplicate(partWord + str[j], null, current_locale);

							}
							else {

								addWordWithoutDuplicate(str[j], null, current_locale);

							}
						}
						partWord = "";

					}
					else {


						String org = decodeChunk(in, buffer);
						str = org.split(REGEX);

						for(int i = 0; i < str.length; i++)
						{

							if ( i == 0 ) {

								addWordWithoutDuplicate(partWord + str[i], null, current_locale);
							}

							else if ( i == (str.length - 1)) {
								// the last piece may be cut off; it is handled after the loop
							}

							else {

								addWordWithoutDuplicate(str[i], null, current_locale);

							}

						}

						if( (org.endsWith("\n")) || (org.endsWith("\r\n"))|| (org.endsWith("\r"))|| (org.endsWith("\\z"))
								|| (org.endsWith("\\Z"))|| (org.endsWith("\u0085"))|| (org.endsWith("\u2028"))
								|| (org.endsWith("\u2029")) ) {

							partWord = "";
							addWordWithoutDuplicate(str[(str.length - 1)], null, current_locale);

						}
						else
						{

							partWord = str[(str.length - 1)];

						}
					}

					count++;
				}
				// A file that ends with a full chunk leaves its last word held back.
				addWordWithoutDuplicate(partWord, null, current_locale);

				buffer = null;
				in.close();

			} catch (Exception ex) {


				try {
					buffer = null;
					workerException.set(ex);
					if (in != null) {
						in.close();
					}
				} catch (IOException e1) {
					workerException.set(e1);
				}
			
			}

				
			
		}

		@Override
		public void run()
		{
			if( allowDup ) 
			{
				addWithDuplicate();
			}
			else 
			{
				
				addWithOutDuplicate();
			}

		}

	}


}
