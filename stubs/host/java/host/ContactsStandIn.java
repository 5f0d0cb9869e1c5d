/*
 * Stand-in for the host device's contacts provider, which the app reads for the e-mail suggestions of
 * a Makan Kaki invite. Device.setUp registers it on every start.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Three contacts with one e-mail address each, answering the contacts list and the e-mail rows of
 * one contact ("contact_id = N").
 */
public class ContactsStandIn extends ContentProvider {

	static final String[] EMAILS = { "ahmad@mail.example", "kavitha@mail.example", "jun@mail.example" };

	/** Registers the stand-in as the contacts authority of the running application. */
	public static void register() {
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().startsWith("/data/emails")) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID,
					ContactsContract.CommonDataKinds.Email.DATA });
			for (int id = 1; id <= EMAILS.length; id++) {
				if (selection == null || selection.replace(" ", "").equals(ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id))
					c.addRow(new Object[] { id, EMAILS[id - 1] });
			}
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
		for (int id = 1; id <= EMAILS.length; id++)
			c.addRow(new Object[] { id });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
