package app.lecture.perso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.lecture.perso.stubs.FournisseurDocuments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DossierSauvegardePluginTest {

    private PontWeb web;
    private File stockage;

    @Before
    public void demarrer() {
        FournisseurDocuments.installer();
        web = PontWeb.demarrer(new Intent(Intent.ACTION_MAIN));
        stockage = FournisseurDocuments.dossier(web.activite);
        assertTrue(new File(stockage, "Lecture/sauvegardes").mkdirs());
        assertTrue(new File(stockage, "Lecture/autre").mkdirs());
    }

    private static Uri arbre(String dossier) {
        return DocumentsContract.buildTreeDocumentUri(FournisseurDocuments.AUTORITE, dossier);
    }

    /** choisir, le sélecteur système répondant par ce dossier (ou annulé pour null). */
    private JSONObject choisir(String options, Uri dossier) throws Exception {
        String id = web.poster("DossierSauvegarde", "choisir", options);
        PontWeb.laisserTourner();
        Intent selecteur = shadowOf(web.activite).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, selecteur.getAction());
        Intent reponse = dossier == null ? null : new Intent().setData(dossier).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(web.activite).receiveResult(selecteur,
                dossier == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, reponse);
        return web.attendre(id, 1).get(0);
    }

    private List<Uri> gardes() {
        List<Uri> uris = new ArrayList<>();
        for (UriPermission p : web.activite.getContentResolver().getPersistedUriPermissions()) {
            uris.add(p.getUri());
        }
        return uris;
    }

    private JSONObject appeler(String methode, String options) throws Exception {
        return web.appeler("DossierSauvegarde", methode, options);
    }

    @Test
    public void choisirGardeLeNouveauDossierEtRelacheLAncien() throws Exception {
        JSONObject r = choisir("{}", arbre("Lecture/sauvegardes")).getJSONObject("data");
        assertEquals(arbre("Lecture/sauvegardes").toString(), r.getString("dossier"));
        assertEquals("sauvegardes", r.getString("nom"));
        assertEquals(List.of(arbre("Lecture/sauvegardes")), gardes());

        choisir("{\"ancien\":\"" + arbre("Lecture/sauvegardes") + "\"}", arbre("Lecture/autre"));
        assertEquals(List.of(arbre("Lecture/autre")), gardes());
        choisir("{\"ancien\":\"" + arbre("Lecture/autre") + "\"}", arbre("Lecture/autre"));
        assertEquals(List.of(arbre("Lecture/autre")), gardes());

        assertTrue(choisir("{}", null).getJSONObject("data").getBoolean("annule"));
    }

    /** Le dossier choisi, pour les appels qui le demandent. */
    private String dossier() throws Exception {
        return choisir("{}", arbre("Lecture/sauvegardes")).getJSONObject("data").getString("dossier");
    }

    private static String code(JSONObject reponse) throws Exception {
        assertFalse(reponse.getBoolean("success"));
        return reponse.getJSONObject("error").getString("code");
    }

    @Test
    public void ecrireDepuisTexteOuFichier() throws Exception {
        String dossier = dossier();
        JSONObject r = appeler("ecrire", new JSONObject().put("dossier", dossier).put("nom", "a.json")
                .put("type", "application/json").put("texte", "{\"page\":12}").toString());
        assertEquals("a.json", r.getJSONObject("data").getString("nom"));
        assertEquals(11, r.getJSONObject("data").getLong("taille"));
        assertEquals("Lecture/sauvegardes/a.json", r.getJSONObject("data").getString("id"));
        assertEquals("{\"page\":12}", Files.readString(new File(stockage, "Lecture/sauvegardes/a.json").toPath()));

        // Un fichier plus grand que la fin relue (64 Kio), supprimé une fois copié.
        byte[] octets = new byte[100_000];
        new Random(7).nextBytes(octets);
        File source = new File(web.activite.getCacheDir(), "b.zip");
        Files.write(source.toPath(), octets);
        r = appeler("ecrire", new JSONObject().put("dossier", dossier).put("nom", "b.zip")
                .put("chemin", source.getPath()).put("taille", 100_000).toString());
        assertEquals(100_000, r.getJSONObject("data").getLong("taille"));
        assertArrayEquals(octets, Files.readAllBytes(new File(stockage, "Lecture/sauvegardes/b.zip").toPath()));
        assertFalse(source.exists());

        // Taille annoncée fausse : rien n'est créé, la source est supprimée quand même.
        Files.write(source.toPath(), new byte[10]);
        r = appeler("ecrire", new JSONObject().put("dossier", dossier).put("nom", "c.zip")
                .put("chemin", source.getPath()).put("taille", 12).toString());
        assertEquals("ecriture", code(r));
        assertFalse(new File(stockage, "Lecture/sauvegardes/c.zip").exists() || source.exists());

        assertEquals("acces", code(appeler("ecrire", "{\"texte\":\"x\"}")));
        web.activite.getContentResolver().releasePersistableUriPermission(Uri.parse(dossier),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals("acces", code(appeler("ecrire", new JSONObject().put("dossier", dossier)
                .put("nom", "d.json").put("texte", "x").toString())));
        assertFalse(new File(stockage, "Lecture/sauvegardes/d.json").exists());
    }

    @Test
    public void listerDonneChaqueDocument() throws Exception {
        String dossier = dossier();
        Files.writeString(new File(stockage, "Lecture/sauvegardes/a.json").toPath(), "abc");
        assertTrue(new File(stockage, "Lecture/sauvegardes/a.json").setLastModified(1_700_000_000_000L));
        JSONArray fichiers = appeler("lister", new JSONObject().put("dossier", dossier).toString())
                .getJSONObject("data").getJSONArray("fichiers");
        assertEquals(1, fichiers.length());
        JSONObject f = fichiers.getJSONObject(0);
        assertEquals("Lecture/sauvegardes/a.json", f.getString("id"));
        assertEquals("a.json", f.getString("nom"));
        assertEquals(3, f.getLong("taille"));
        assertEquals(1_700_000_000_000L, f.getLong("modifieLe"));
    }

    @Test
    public void supprimerRetireLeDocument() throws Exception {
        String dossier = dossier();
        Files.writeString(new File(stockage, "Lecture/sauvegardes/a.json").toPath(), "abc");
        JSONObject options = new JSONObject().put("dossier", dossier);
        assertEquals("ecriture", code(appeler("supprimer", options.toString())));
        assertTrue(appeler("supprimer", options.put("id", "Lecture/sauvegardes/a.json").toString())
                .getBoolean("success"));
        assertFalse(new File(stockage, "Lecture/sauvegardes/a.json").exists());
        assertEquals(0, appeler("lister", options.toString()).getJSONObject("data")
                .getJSONArray("fichiers").length());
    }
}
