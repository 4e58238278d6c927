/*
 * Writes the user dictionary words stored for one locale to a file, one word per line, by querying
 * the UserDictionary content provider on a worker thread. export starts an ExportThread, waits for
 * it with join, and then rethrows any IOException that queryWord stored in the shared exportError
 * field, so the caller sees a file failure as if the work had run on its own thread.
 */
package com.symbol.mxmf.csp.personaldictionary;

import android.content.Context;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.symbol.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ExportPd {

	Context ctx = null;
	private final String TAG = ExportPd.class.getSimpleName();
	private String exportFileName = null;
	private IOException exportError = null;

	public ExportPd(Context context, String expFile) {
		this.ctx = context;
		this.exportFileName = expFile;
	}

	/**
	 * Reads only the WORD column of rows whose LOCALE equals locale.toString(), for example
	 * "en_US". An existing export file is deleted and recreated, so the output holds only this
	 * run's words; when the cursor is null or has no rows, the file is not touched at all.
	 */
	private void queryWord(Locale locale) {
		String[] mProjection = new String[] { UserDictionary.Words.WORD };
		String[] mSelectionArgs = { "" };
		String mSelectionClause = UserDictionary.Words.LOCALE + " = ?";
		mSelectionArgs[0] = locale.toString();

		String newWord = null;
		FileOutputStream outputStream = null;
		Cursor mCursor = this.ctx.getContentResolver().query(
				UserDictionary.Words.CONTENT_URI, mProjection,
				mSelectionClause, mSelectionArgs, null);
		if (mCursor != null && mCursor.getCount() != 0) {
			File file = new File(this.exportFileName);
			if (file.exists()) {
		        file.delete();
		    }
			try {
				file.createNewFile();
				outputStream = new FileOutputStream(file);
			}
			catch (IOException e){
				Log.d(TAG, e.getMessage());
				// Storing the exception lets export rethrow it once join returns.
				exportError = e;
			}
			// The export file could not be opened, so there is nothing to write to
			if (outputStream == null) {
				mCursor.close();
				return;
			}

			int index = mCursor.getColumnIndex(UserDictionary.Words.WORD);
			while (mCursor.moveToNext()) {
				String word_tobe_added;
				newWord = mCursor.getString(index);
				// The last row gets no trailing newline, so the words a, b and c are written as
				// "a\nb\nc".
				if (mCursor.isLast()) {
					word_tobe_added = newWord;
				}
				else {
					word_tobe_added = newWord + "\n";
				}

				try {
					outputStream.write(word_tobe_added.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
					exportError = e;
				}
			}
			try {
				outputStream.close();
				mCursor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (mCursor != null) {
			mCursor.close();
		}
	}

	class ExportThread extends Thread {

		Locale current_locale;

		public ExportThread(Locale loc) {
			current_locale = ctx.getResources().getSystem().getConfiguration().locale;
			current_locale = loc;
		}

		@Override
		public void run() {
			queryWord(current_locale);
		}
	}

	public void export (Locale locale)throws InterruptedException, IOException {
		ExportThread eth = new ExportThread(locale);
		eth.start();
		eth.join();
		if (exportError != null) {
			throw exportError;
		}
	}
}
