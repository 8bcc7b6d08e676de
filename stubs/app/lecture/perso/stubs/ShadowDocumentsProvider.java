package app.lecture.perso.stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the system's query path to a documents provider. Robolectric's ContentResolver
 * hands a provider the old query form, which DocumentsProvider refuses ("Pre-Android-O query
 * format not supported"); on a device the current form arrives, so this shadow passes it on so.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {

    @RealObject private DocumentsProvider fournisseur;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                           String tri) {
        return fournisseur.query(uri, projection, (Bundle) null, null);
    }
}
