package app.lecture.perso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.lecture.perso.stubs.FournisseurDocuments;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PartageEntrantPluginTest {

    private File envoi;

    /** Les documents de l'application qui partage, chez le fournisseur de documents. */
    @Before
    public void preparer() throws Exception {
        FournisseurDocuments.installer();
        envoi = new File(FournisseurDocuments.dossier(RuntimeEnvironment.getApplication()), "envoi");
        assertTrue(envoi.mkdirs());
        for (String nom : new String[]{"a.txt", "b.txt", "c.txt"}) {
            Files.writeString(new File(envoi, nom).toPath(), "contenu de " + nom);
        }
    }

    private static Uri document(String nom) {
        return DocumentsContract.buildDocumentUri(FournisseurDocuments.AUTORITE, "envoi/" + nom);
    }

    private static JSONArray recuperer(PontWeb web) throws Exception {
        return web.appeler("PartageEntrant", "recuperer", "{}").getJSONObject("data")
                .getJSONArray("fichiers");
    }

    /** L'activité à laquelle le système remet cet intent, d'après le manifeste. */
    private static String cible(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
    }

    /** Démarre l'application par un partage d'a.txt, et attend sa copie. */
    private PontWeb demarrerParUnPartage() throws Exception {
        Intent partage = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, document("a.txt"));
        assertEquals(MainActivity.class.getName(), cible(partage));
        PontWeb web = PontWeb.demarrer(partage);
        web.attendre(web.ecouter("PartageEntrant", "fichiersRecus"), 1);
        return web;
    }

    @Test
    public void recuPourUnDemarrageAFroid() throws Exception {
        JSONArray fichiers = recuperer(demarrerParUnPartage());
        assertEquals(1, fichiers.length());
        JSONObject f = fichiers.getJSONObject(0);
        assertEquals("a.txt", f.getString("nom"));
        assertEquals("text/plain", f.getString("type"));
        File copie = new File(f.getString("chemin"));
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "partages"),
                copie.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(envoi, "a.txt").toPath()),
                Files.readAllBytes(copie.toPath()));
    }

    @Test
    public void recuPendantQueLApplicationTourne() throws Exception {
        PontWeb web = PontWeb.demarrer(new Intent(Intent.ACTION_MAIN));
        // Une seule activité : un partage qui arrive pendant qu'elle tourne lui est remis.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, web.activite.getPackageManager()
                .getActivityInfo(web.activite.getComponentName(), 0).launchMode);
        assertEquals(MainActivity.class.getName(), cible(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("application/pdf")));
        assertEquals(MainActivity.class.getName(), cible(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(document("a.txt"), "text/plain")));
        String ecoute = web.ecouter("PartageEntrant", "fichiersRecus");
        web.controleur.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(document("b.txt"), document("c.txt")))));
        web.controleur.newIntent(new Intent(Intent.ACTION_VIEW, document("a.txt")));
        web.controleur.newIntent(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, document("absent.txt")));
        web.attendre(ecoute, 4);

        JSONArray fichiers = recuperer(web);
        assertEquals(4, fichiers.length());
        assertEquals("b.txt", fichiers.getJSONObject(0).getString("nom"));
        assertEquals("c.txt", fichiers.getJSONObject(1).getString("nom"));
        assertEquals("a.txt", fichiers.getJSONObject(2).getString("nom"));
        assertTrue(fichiers.getJSONObject(3).getBoolean("erreur"));
        assertEquals(3, new File(web.activite.getCacheDir(), "partages").list().length);
    }

    @Test
    public void oublierRetireLEntreeEtSaCopie() throws Exception {
        PontWeb web = demarrerParUnPartage();
        String chemin = recuperer(web).getJSONObject(0).getString("chemin");
        File ailleurs = new File(web.activite.getCacheDir(), "a.txt");
        Files.writeString(ailleurs.toPath(), "à garder");

        web.appeler("PartageEntrant", "oublier", new JSONObject().put("chemin", chemin).toString());
        web.appeler("PartageEntrant", "oublier",
                new JSONObject().put("chemin", ailleurs.getPath()).toString());
        assertEquals(0, recuperer(web).length());
        assertFalse(new File(chemin).exists());
        assertTrue(ailleurs.exists());
    }
}
