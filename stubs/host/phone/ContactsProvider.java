/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts): the data rows
 * that the phone picker returns (content://com.android.contacts/data/ID), with the columns that
 * ViewList and ContactAccessorEclair read.
 */
package phone;

public class ContactsProvider extends TableProvider {
    public ContactsProvider() {
        // Rows go in without raw_contact_id or mimetype, which the platform's contacts provider
        // requires when inserting a data row.
        super("data", "data1 TEXT, display_name TEXT, photo_id INTEGER");
    }
}
