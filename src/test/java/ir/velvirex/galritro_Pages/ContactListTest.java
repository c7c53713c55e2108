/*
 * Fills a local contacts provider with four phone rows, one of them repeating a number in another
 * format. It then checks the profile tab's contacts page: the repeat is merged, search filters by
 * name, and a selection survives cancelling the search. Continuing starts an SMS view intent to
 * the chosen numbers. The provider is registered before any insert, and the read permission is
 * granted before Home opens the page.
 */
package ir.velvirex.galritro_Pages;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.velvirex.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactListTest extends OnHome {

    @Test
    public void contactsAreListedSearchedSelectedAndInvitedBySms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registration must come before contact() runs, because each insert goes through the
        // content resolver to this authority.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        contact("مریم کریمی", "0912 111 2233");
        contact("رضا نوری", "09351234567");
        // The same number as the row above, written with spaces; the page lists it only once,
        // hence three rows.
        contact("رضا نوری", "0935 123 4567");
        contact("Ali", "09120000000");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        signIn(USER, PASSWORD);
        Home home = openHome(new Intent(app, Home.class));
        // Row 5 of the profile list opens the contacts page.
        clickRow(tab(home, 4).getView().findViewById(R.id.rcvPrifile), 5);
        View page = top(home).getView();
        RecyclerView list = page.findViewById(R.id.recyclerContacts);
        // the repeated number is listed once
        assertEquals("انتخاب همه (۳)", ((TextView) page.findViewById(R.id.txtSelectAll)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());

        ((EditText) page.findViewById(R.id.edtSearch)).setText("رضا");
        idle(600);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the only search result selects it; after cancelling, all three rows return and
        // the first row's checkbox adds a second selection, making two.
        row(list, 0).findViewById(R.id.lnrRoot).performClick();
        page.findViewById(R.id.search_cancel).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        row(list, 0).findViewById(R.id.checkBoxSelect).performClick();
        assertEquals("ادامه (۲)", ((TextView) page.findViewById(R.id.txtContinue)).getText().toString());

        page.findViewById(R.id.cardContinue).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The data URI lists both selected numbers separated by "; ".
        assertEquals("sms:09120000000; 09351234567", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("VLX1001"));
    }

    private static void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** The device's contacts provider: its phone rows, as Phone.CONTENT_URI serves them. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * An in-memory database, because the path passed is null, so each provider set-up starts
         * with no rows.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only the display name and number columns exist, so queries must ask for these
            // columns.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored: every query reads the one phones table, passing projection,
            // selection, arguments and sort order straight through.
            return db.query("phones", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the uri with the new row id appended; SQLiteDatabase.insert gives -1 when
            // the insert fails.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return Phone.CONTENT_TYPE;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing and reports zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates nothing and reports zero rows.
            return 0;
        }
    }
}
