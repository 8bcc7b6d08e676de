/*
 * Lets the JS side pick a folder through the system document tree picker, keep a persisted
 * read/write grant on it, and then write, list and delete files inside it. choisir opens the
 * picker, and dossierChoisi takes the grant, releases the previous folder passed as "ancien", and
 * returns the folder URI string with a readable name. Every later call sends that string back as
 * "dossier", and arbreOuRejet checks that a persisted write grant still exists before any work is
 * done. ecrire copies text or a temporary file into a new document, checks byte counts, and
 * deletes the document on any failure. Rejections carry the codes "acces", "place" or "ecriture".
 */
package app.lecture.perso;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sauvegardes dans un dossier choisi par l'utilisateur via le sélecteur système (SAF).
 * L'accès au dossier est persisté, puis sert à écrire, lister et supprimer des fichiers.
 */
@CapacitorPlugin(name = "DossierSauvegarde")
public class DossierSauvegardePlugin extends Plugin {

    /**
     * Ouvre le sélecteur système de dossier. Renvoie l'URI persistée du dossier
     * et son nom lisible.
     */
    @PluginMethod
    public void choisir(PluginCall call) {
        // The tree URI this returns stays usable after a restart only if a persistable grant is
        // taken, and the persistable flag is what allows takePersistableUriPermission in the
        // callback.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The name must match the @ActivityCallback method below, which receives the same
        // PluginCall back with the picker result.
        startActivityForResult(call, intent, "dossierChoisi");
    }

    @ActivityCallback
    private void dossierChoisi(PluginCall call, ActivityResult resultat) {
        // Without a saved call there is nothing to answer, so the result is dropped.
        if (call == null) return;
        Intent donnees = resultat.getData();
        Uri uri = donnees == null ? null : donnees.getData();
        // No data or no URI means the picker was dismissed, so the call resolves with annule set
        // to true instead of rejecting.
        if (uri == null) {
            // Laisser tomber le sélecteur n'est pas une erreur.
            JSObject r = new JSObject();
            r.put("annule", true);
            call.resolve(r);
            return;
        }
        ContentResolver cr = getContext().getContentResolver();
        try {
            // If the grant is refused, the call is rejected before the old folder is released, so
            // the old folder keeps its access.
            cr.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            call.reject("Le dossier choisi ne peut pas être gardé.", "acces");
            return;
        }
        // On relâche l'accès à l'ancien dossier, pour ne pas empiler les accès persistés.
        String ancien = call.getString("ancien");
        // Picking the same folder again must not release it, or the grant just taken would be
        // lost.
        if (ancien != null && !ancien.equals(uri.toString())) {
            try {
                cr.releasePersistableUriPermission(Uri.parse(ancien),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignore) {
                // Déjà relâché, ou plus reconnu : rien à en faire.
            }
        }
        JSObject r = new JSObject();
        r.put("dossier", uri.toString());
        r.put("nom", nomDuDossier(uri));
        call.resolve(r);
    }

    /** Le nom lisible du dossier, ou à défaut le dernier segment de l'URI. */
    private String nomDuDossier(Uri arbre) {
        String nom = null;
        try {
            // A tree URI names the tree and not a document, so the root document URI is built
            // before its display name can be queried.
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(arbre,
                    DocumentsContract.getTreeDocumentId(arbre));
            try (Cursor c = getContext().getContentResolver().query(doc,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) nom = c.getString(0);
            }
        } catch (Exception ignore) {
            // Le nom n'est qu'un agrément.
        }
        return nom != null ? nom : arbre.getLastPathSegment();
    }

    /** Le dossier a-t-il encore un accès persisté en écriture ? */
    private boolean accesGarde(Uri arbre) {
        // The URI parsed from JS must equal the persisted one exactly, so callers should send back
        // the string that dossierChoisi returned.
        for (UriPermission p : getContext().getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(arbre) && p.isWritePermission()) return true;
        }
        return false;
    }

    /** L'URI de l'arbre, ou null après rejet de l'appel si le dossier manque ou l'accès a été perdu. */
    private Uri arbreOuRejet(PluginCall call) {
        String dossier = call.getString("dossier");
        if (dossier == null) {
            call.reject("Aucun dossier choisi.", "acces");
            return null;
        }
        Uri arbre = Uri.parse(dossier);
        if (!accesGarde(arbre)) {
            call.reject("L'accès au dossier a été perdu.", "acces");
            return null;
        }
        return arbre;
    }

    /**
     * Écrit un fichier dans le dossier choisi, à partir du texte donné ou du fichier
     * au chemin donné. Ce fichier source est supprimé ensuite.
     */
    @PluginMethod
    public void ecrire(PluginCall call) {
        String chemin = call.getString("chemin");
        try {
            ecrireDansLeDossier(call, chemin);
        } finally {
            // The source file is deleted whether the write succeeded, was rejected or threw, and
            // even when texte was used instead of it.
            if (chemin != null) new File(chemin).delete();
        }
    }

    private void ecrireDansLeDossier(PluginCall call, String chemin) {
        Uri arbre = arbreOuRejet(call);
        if (arbre == null) return;

        String nom = call.getString("nom", "sauvegarde.json");
        String type = call.getString("type", "application/octet-stream");
        String texte = call.getString("texte");
        // The raw value is read so that any JSON number is accepted; a missing or non-numeric
        // value gives -1, which skips the length check.
        Object valeurTaille = call.getData().opt("taille");
        long attendue = valeurTaille instanceof Number ? ((Number) valeurTaille).longValue() : -1L;

        ContentResolver cr = getContext().getContentResolver();
        byte[] octets = null;
        Uri fichier = null;
        File source = null;
        try {
            // When both texte and chemin are given, the text wins and the file is only deleted.
            if (texte != null) octets = texte.getBytes(StandardCharsets.UTF_8);
            if (octets == null && chemin != null) source = new File(chemin);
            if (octets == null && source == null) throw new IOException("Rien à écrire.");

            long aEcrire = octets != null ? octets.length : source.length();
            // Example: taille 1000 with an 800-byte source file rejects the call here, before any
            // document is created.
            if (attendue >= 0 && aEcrire != attendue) {
                throw new IOException("Fichier à copier incomplet ("
                        + aEcrire + " octets sur " + attendue + ").");
            }

            // Création d'un nouveau document, puis écriture dedans.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(arbre,
                    DocumentsContract.getTreeDocumentId(arbre));
            // A null result becomes a FileNotFoundException and is therefore reported as "acces";
            // the name returned to JS is the requested one.
            fichier = DocumentsContract.createDocument(cr, parent, type, nom);
            if (fichier == null) throw new FileNotFoundException("createDocument");

            long ecrits = 0;
            try (OutputStream sortie = cr.openOutputStream(fichier, "w")) {
                if (sortie == null) throw new FileNotFoundException("openOutputStream");
                if (octets != null) {
                    sortie.write(octets);
                    ecrits = octets.length;
                } else {
                    try (InputStream entree = new FileInputStream(source)) {
                        // The copy uses a 256 KiB buffer, and ecrits counts the bytes actually
                        // read, so a source that changes length after aEcrire was taken fails the
                        // check below.
                        byte[] tampon = new byte[256 * 1024];
                        int lus;
                        while ((lus = entree.read(tampon)) != -1) {
                            sortie.write(tampon, 0, lus);
                            ecrits += lus;
                        }
                    }
                }
            }
            // On vérifie que tout a été écrit, puis on relit le document.
            if (ecrits != aEcrire) {
                throw new IOException("Fichier écrit incomplet (" + ecrits
                        + " octets sur " + aEcrire + ").");
            }
            // This runs after the output stream has been closed, so the reread sees the data as
            // written.
            verifierFichierEcrit(cr, fichier, octets, source, ecrits);

            JSObject r = new JSObject();
            r.put("nom", nom);
            r.put("taille", ecrits);
            // A missing document id does not fail an otherwise good save.
            try { r.put("id", DocumentsContract.getDocumentId(fichier)); }
            catch (Exception ignore) {}
            call.resolve(r);
        } catch (Exception erreur) {
            // Un document créé mais mal écrit ne doit pas rester dans le dossier.
            if (fichier != null) {
                // The delete is best effort, so its own failure cannot hide the original error.
                try { DocumentsContract.deleteDocument(cr, fichier); }
                catch (Exception ignore) {}
            }
            // A null message becomes the text "null" and falls through to the type checks.
            String message = String.valueOf(erreur.getMessage());
            // The space check comes first, so an out-of-space error of any exception type is
            // reported as "place".
            if (message.contains("ENOSPC") || message.toLowerCase().contains("no space")) {
                call.reject(message, "place");
            } else if (erreur instanceof SecurityException || erreur instanceof FileNotFoundException) {
                call.reject(message, "acces");
            } else {
                call.reject(message, "ecriture");
            }
        }
    }

    /**
     * Sur le stockage externe, relit le document écrit : compare sa taille, puis sa fin
     * (64 Kio au plus) à la source.
     */
    private void verifierFichierEcrit(ContentResolver cr, Uri fichier, byte[] octets,
                                      File source, long taille) throws IOException {
        // Only documents from the external storage provider are reread; every other provider
        // returns without any check.
        if (!"com.android.externalstorage.documents".equals(fichier.getAuthority())) return;
        ParcelFileDescriptor pfd = cr.openFileDescriptor(fichier, "r");
        if (pfd == null) return;
        try (FileInputStream entree = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            long tailleLue = pfd.getStatSize();
            // Some descriptors report no size (a negative value); the write is then accepted on
            // the byte count alone.
            if (tailleLue < 0) return; // Taille inconnue : pas de vérification.
            if (tailleLue != taille) {
                throw new IOException("Taille relue différente ("
                        + tailleLue + " octets sur " + taille + ").");
            }
            // Example: a 10 MiB file gives n = 65536, so the last 64 KiB are compared from offset
            // taille − 65536; a 1000-byte file gives n = 1000, so the whole file is compared.
            int n = (int) Math.min(taille, 64 * 1024L);
            if (n == 0) return;
            byte[] fin = new byte[n];
            // Moving the channel also moves the stream that shares it, so the reads start at
            // taille − n.
            entree.getChannel().position(taille - n);
            lireEntierement(entree, fin);
            byte[] attendu = new byte[n];
            if (octets != null) {
                // The offset fits in an int because octets is an array whose length is taille.
                System.arraycopy(octets, (int) (taille - n), attendu, 0, n);
            } else {
                try (RandomAccessFile acces = new RandomAccessFile(source, "r")) {
                    acces.seek(taille - n);
                    acces.readFully(attendu);
                }
            }
            if (!Arrays.equals(fin, attendu)) {
                throw new IOException("La fin du fichier écrit ne correspond pas à la sauvegarde.");
            }
        }
    }

    /**
     * A single read may return fewer bytes than asked, so the loop continues until the buffer is
     * full; an early end means the file is shorter than its reported size.
     */
    private static void lireEntierement(InputStream entree, byte[] tampon) throws IOException {
        int position = 0;
        while (position < tampon.length) {
            int lus = entree.read(tampon, position, tampon.length - position);
            if (lus < 0) throw new IOException("Fin du fichier écrit introuvable.");
            position += lus;
        }
    }

    /** Les fichiers présents dans le dossier : id, nom, taille et date de modification. */
    @PluginMethod
    public void lister(PluginCall call) {
        Uri arbre = arbreOuRejet(call);
        if (arbre == null) return;
        JSArray fichiers = new JSArray();
        try {
            Uri enfants = DocumentsContract.buildChildDocumentsUriUsingTree(arbre,
                    DocumentsContract.getTreeDocumentId(arbre));
            String[] colonnes = {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED };
            try (Cursor c = getContext().getContentResolver().query(enfants, colonnes, null, null, null)) {
                // A null cursor ends the loop at once, giving an empty list rather than an error.
                while (c != null && c.moveToNext()) {
                    JSObject fichier = new JSObject();
                    fichier.put("id", c.getString(0));
                    fichier.put("nom", c.getString(1));
                    // A null size or date is sent as 0, so JS always gets a number.
                    fichier.put("taille", c.isNull(2) ? 0 : c.getLong(2));
                    fichier.put("modifieLe", c.isNull(3) ? 0 : c.getLong(3));
                    fichiers.put(fichier);
                }
            }
        } catch (Exception erreur) {
            // Any failure while querying the children is reported as "acces", and no partial list
            // is returned.
            call.reject(String.valueOf(erreur.getMessage()), "acces");
            return;
        }
        JSObject r = new JSObject();
        r.put("fichiers", fichiers);
        call.resolve(r);
    }

    /** Supprime un fichier du dossier, désigné par son id. */
    @PluginMethod
    public void supprimer(PluginCall call) {
        Uri arbre = arbreOuRejet(call);
        if (arbre == null) return;
        String id = call.getString("id");
        if (id == null) {
            // A missing id is reported as "ecriture", not "acces", unlike a missing folder.
            call.reject("Fichier inconnu.", "ecriture");
            return;
        }
        try {
            // The id is expected to be a document id such as lister returns; it is combined with
            // the tree URI so the delete stays within the granted tree.
            DocumentsContract.deleteDocument(getContext().getContentResolver(),
                    DocumentsContract.buildDocumentUriUsingTree(arbre, id));
            call.resolve();
        } catch (Exception erreur) {
            call.reject(String.valueOf(erreur.getMessage()), "ecriture");
        }
    }
}
