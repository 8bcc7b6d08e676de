package app.lecture.perso;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Réceptacle universel d'Android : une application tierce nous envoie un document.
 * Le fichier est copié dans le cache appli puis mis à disposition du côté JS.
 */
@CapacitorPlugin(name = "PartageEntrant")
public class PartageEntrantPlugin extends Plugin {

    // Fichiers reçus par Android (copiés hors du thread principal). Gardés en mémoire
    // jusqu'à ce que le côté JS les oublie : si on les lui envoyait seulement en direct
    // (événement), un fichier reçu avant que le côté JS n'écoute serait perdu.
    private final List<JSObject> enAttente = new ArrayList<>();
    /**
     * A single thread copies the files one after another, so pending entries keep the order in
     * which they arrived.
     */
    private final ExecutorService copieur = Executors.newSingleThreadExecutor();

    private int compteurErreurs = 0;

    @Override
    protected void handleOnDestroy() {
        copieur.shutdown();
        super.handleOnDestroy();
    }

    @Override
    public void load() {
        // Cas où l'application est ouverte DIRECTEMENT via un partage (à froid).
        traiter(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Cas où l'application tournait déjà quand le partage arrive.
        super.handleOnNewIntent(intent);
        traiter(intent);
    }

    /** Retire d'éventuels fichiers contenus dans un Intent. */
    private void traiter(Intent intent) {
        // An intent with no action carries no share, so it is ignored.
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();
        List<Uri> uris = new ArrayList<>();

        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> liste = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (liste != null) uris.addAll(liste);
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            // Ouverture d'un fichier depuis une autre application.
            uris.add(intent.getData());
        }

        if (uris.isEmpty()) return;

        // On enlève l'intent pour qu'une rotation d'écran ne recopie pas le même fichier.
        getActivity().setIntent(new Intent());

        try {
            // After shutdown, execute throws and the catch below absorbs it.
            copieur.execute(() -> {
                for (Uri uri : uris) {
                    JSObject fichier = copier(uri);
                    synchronized (enAttente) { enAttente.add(fichier); }
                    // Signal en direct s'il y a déjà quelqu'un qui écoute, sans garantie.
                    notifyListeners("fichiersRecus", new JSObject(), true);
                }
            });
        } catch (Exception ignore) {
            // L'application s'est fermée entre-temps : rien à faire.
        }
    }

    private String nomDe(ContentResolver cr, Uri uri) {
        String nom = null;
        // The file name is taken first from the display name, then from the last path segment, and
        // finally falls back to "document".
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) nom = c.getString(0);
        } catch (Exception ignore) {
        }
        if (nom == null) nom = uri.getLastPathSegment();
        return nom == null ? "document" : nom;
    }

    /** Copie le flux reçu dans le cache appli et renvoie ses métadonnées. */
    private JSObject copier(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        String nom = nomDe(cr, uri);
        File dossier = new File(getContext().getCacheDir(), "partages");
        if (!dossier.exists() && !dossier.mkdirs()) return echec(nom);

        // The millisecond prefix keeps two shares with the same name from overwriting each other.
        // Characters that are illegal in file names become "_", so "a/b.pdf" is saved as
        // "…-a_b.pdf" and never creates a subfolder.
        File cible = new File(dossier, System.currentTimeMillis() + "-"
            + nom.replaceAll("[\\\\/:*?\"<>|]", "_"));

        try (InputStream entree = cr.openInputStream(uri);
             OutputStream sortie = new FileOutputStream(cible)) {
            // The FileOutputStream has already created an empty target file, so it is removed
            // here.
            if (entree == null) { cible.delete(); return echec(nom); }
            byte[] tampon = new byte[65536];
            int lus;
            while ((lus = entree.read(tampon)) != -1) sortie.write(tampon, 0, lus);
        } catch (Exception e) {
            cible.delete();
            return echec(nom);
        }

        JSObject fichier = new JSObject();
        fichier.put("chemin", cible.getAbsolutePath());
        fichier.put("nom", nom);
        fichier.put("type", cr.getType(uri));
        return fichier;
    }

    private JSObject echec(String nom) {
        JSObject fichier = new JSObject();
        int numero;
        // Each failure gets a distinct fake path such as "erreur:3", so oublier can drop that
        // entry alone. That path has no parent, so nothing is deleted.
        synchronized (enAttente) { numero = ++compteurErreurs; }
        fichier.put("chemin", "erreur:" + numero);
        fichier.put("nom", nom);
        fichier.put("erreur", true);
        return fichier;
    }

    /** Renvoie au côté JS les fichiers reçus encore en attente. */
    @PluginMethod
    public void recuperer(PluginCall call) {
        JSArray fichiers = new JSArray();
        synchronized (enAttente) {
            // The list is copied under the lock, and the entries stay pending until oublier
            // removes them.
            for (JSObject f : enAttente) fichiers.put(f);
        }
        JSObject resultat = new JSObject();
        resultat.put("fichiers", fichiers);
        call.resolve(resultat);
    }

    /** Le côté JS a intégré le fichier : on l'oublie et on efface la copie du cache. */
    @PluginMethod
    public void oublier(PluginCall call) {
        String chemin = call.getString("chemin");
        if (chemin != null) {
            synchronized (enAttente) {
                // The loop runs backwards so remove(i) does not skip the next element. Every entry
                // with that path is removed.
                for (int i = enAttente.size() - 1; i >= 0; i--) {
                    if (chemin.equals(enAttente.get(i).optString("chemin", ""))) {
                        enAttente.remove(i);
                    }
                }
            }
            File f = new File(chemin);
            // Garde-fou : on ne supprime que ce qui vit dans notre propre dossier de cache.
            if (f.getParentFile() != null && f.getParentFile().getName().equals("partages")) {
                f.delete();
            }
        }
        call.resolve();
    }
}
