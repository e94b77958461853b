/*
 * Stand-in for the device's document storage behind the system folder picker: a DocumentsProvider
 * over the external storage folder. Document ids are "root" and paths below it ("root/Download/a").
 * Android registers such a provider; a run registers this one as the host's part.
 */
package storage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "storage.folder.documents";
    public static final String ROOT = "root";

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Roots in this stub have no title or icon, whereas Android's external storage provider
        // gives each root both.
        MatrixCursor cursor = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS});
        cursor.addRow(new Object[]{ROOT, ROOT, Root.FLAG_SUPPORTS_CREATE});
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        // This stub ignores the projection and always returns all five columns, whereas Android's
        // storage provider returns the requested ones.
        MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
        String[] names = file(parentDocumentId).list();
        for (String name : names == null ? new String[0] : names)
            addRow(cursor, parentDocumentId + "/" + name);
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        cursor.addRow(new Object[]{documentId, file.getName(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", file.length(),
                Document.FLAG_SUPPORTS_WRITE | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0)});
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** A name already taken gets " (n)" before its extension, as the device's storage does. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File folder = file(parentDocumentId);
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        String name = displayName;
        for (int n = 1; new File(folder, name).exists(); n++)
            name = base + " (" + n + ")" + extension;
        File file = new File(folder, name);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdirs() : !file.createNewFile())
                throw new FileNotFoundException("Cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + "/" + name;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }
}
