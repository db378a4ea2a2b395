/*
 * Describes the content provider's address scheme and database schema for two tables, account and
 * widget. URI_MATCHER maps each registered path to an integer token, so a caller can turn an
 * incoming Uri into a table or query choice. Each table's CONTENT_URI carries its table name as a
 * query parameter. The two tables share a code column, and the WIDGETS_WITH_HASH join uses it to
 * attach account data to widgets.
 */
package org.fendarel.satellite.db;

import android.content.UriMatcher;
import android.net.Uri;

public class ContentDescriptor {
    public static final String AUTHORITY = "org.fendarel.satellite";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final String QUERY_PARAM_TABLE = "table_name";
    /**
     * Built once during class initialization. The paths and tokens it reads are compile-time
     * constants, so building it does not depend on the nested classes being initialized first.
     */
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Any Uri that was not registered matches as NO_MATCH (-1). The three tokens, 100, 200 and
     * 201, are distinct, so a switch on the match result can tell the paths apart.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        addMatch(matcher, Account.PATH, Account.TOKEN);
        addMatch(matcher, Widgets.PATH, Widgets.TOKEN);
        addMatch(matcher, Widgets.PATH_WITH_HASH, Widgets.TOKEN_WIDGETS_WITH_HASH);

        return matcher;
    }

    /**
     * Every path is registered under the single AUTHORITY, so a Uri with any other authority never
     * matches.
     */
    private static void addMatch(final UriMatcher matcher, final String path, final int token) {
        matcher.addURI(AUTHORITY, path, token);
    }

    public static class Account {
        public static final Uri CONTENT_URI = BASE_URI
                .buildUpon()
                .appendPath(Account.PATH)
                .appendQueryParameter(QUERY_PARAM_TABLE, Account.TABLE_NAME)
                .build();
        public static final String PATH = "account";
        public static final int TOKEN = 100;
        public static final String TABLE_NAME = PATH;

        public static class Cols {
            public static final String ID = "_id";
            public static final String CODE = "code";
            public static final String TYPE = "accountTypeTitle";
            public static final String HASH = "hash";
            public static final String SERVER_TITLE = "serverTitle";
            public static final String BALANCE = "balance";
        }

        public static class Queries {
            /**
             * _id is the autoincrement key. code is the column that widget rows join on in
             * WIDGETS_WITH_HASH.
             */
            public static final String CREATE =
                    "CREATE TABLE " + TABLE_NAME + "(" +
                            Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            Cols.CODE + " INTEGER, " +
                            Cols.TYPE + " TEXT, " +
                            Cols.HASH + " TEXT, " +
                            Cols.SERVER_TITLE + " TEXT, " +
                            Cols.BALANCE + " INTEGER " + ");";
            public static final String DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        }
    }

    public static class Widgets {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon()
                .appendPath(Widgets.PATH)
                .appendQueryParameter(QUERY_PARAM_TABLE, Widgets.TABLE_NAME)
                .build();

        public static final String PATH = "widget";
        public static final String PATH_WITH_HASH = "widgetWithHash";

        public static final int TOKEN = 200;
        /**
         * Evaluates to 201.
         */
        public static final int TOKEN_WIDGETS_WITH_HASH = TOKEN + 1;
        /**
         * Unlike CONTENT_URI, this one carries no table_name parameter. It matches
         * TOKEN_WIDGETS_WITH_HASH.
         */
        public static final Uri CONTENT_URI_WIDGETS_WITH_HASH = BASE_URI.buildUpon()
                .appendPath(PATH_WITH_HASH)
                .build();

        public static final String TABLE_NAME = "widget";

        public static class Cols {
            public static final String ID = "_id";
            public static final String CODE = "code";
            /**
             * Uses the same column name, hash, as Account.Cols.HASH, so both tables in the join
             * contain a hash column.
             */
            public static final String ACCOUNT_HASH = "hash";
            public static final String USER_ID = "userId";
            public static final String WIDGET_ID = "widgetId";
        }

        public static class Queries {
            public static final String CREATE =
                    "CREATE TABLE " + TABLE_NAME + "(" +
                            Cols.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            Cols.CODE + " INTEGER, " +
                            Cols.ACCOUNT_HASH + " text, " +
                            Cols.USER_ID + " text, " +
                            Cols.WIDGET_ID + " INTEGER " + ");";
            public static final String DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME;

            /**
             * The LEFT JOIN keeps every widget row, and a widget whose code matches no account
             * gets null account columns. The text ends with "IN ", so the caller must append a
             * parenthesised list of widget ids, for example "(3, 7)", before running it.
             */
            public static final String WIDGETS_WITH_HASH = "SELECT * FROM ( " +
                    "SELECT * FROM " + TABLE_NAME + " LEFT JOIN  " + Account.TABLE_NAME + " ON " + TABLE_NAME + "." + Widgets.Cols.CODE + "=" + Account.TABLE_NAME + "." + Account.Cols.CODE + " ) WHERE " +
                    Widgets.Cols.WIDGET_ID + " IN ";
        }
    }
}
