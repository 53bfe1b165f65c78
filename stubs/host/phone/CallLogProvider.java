/*
 * Stand-in for the phone's call log provider (authority call_log, content://call_log/calls),
 * with the columns that ViewList reads.
 */
package phone;

public class CallLogProvider extends TableProvider {
    public CallLogProvider() {
        // Only these columns exist in this stub; a query for any other platform call log column
        // fails here.
        super("calls", "number TEXT, date INTEGER, type INTEGER");
    }
}
