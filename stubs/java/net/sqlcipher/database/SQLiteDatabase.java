// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (SQLCipher ships Android natives
// only and is not served). Only the members the app calls: a database file opened through the
// served sqlite-jdbc driver (which loads on Arm and x86), its path, whether it is open, and close.
package net.sqlcipher.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLiteDatabase {

    private final String path;
    private Connection connection;

    private SQLiteDatabase(String path, Connection connection) {
        this.path = path;
        this.connection = connection;
    }

    /**
     * Opens (creating it if needed) the database file at path.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path) {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try {
            return new SQLiteDatabase(path, DriverManager.getConnection("jdbc:sqlite:" + path));
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to open database " + path, e);
        }
    }

    public String getPath() {
        return path;
    }

    public synchronized boolean isOpen() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to close database " + path, e);
        } finally {
            connection = null;
        }
    }
}
